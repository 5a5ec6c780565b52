/*
 * Asks the two encrypted data types, as the persistence framework would, whether a value fits a
 * column. It also asks the MySQL, SQL Server and PostgreSQL generators for the column type and
 * index SQL. Both data types accept text up to the column's max length, treat -1 as no limit and
 * refuse non-text values. The MySQL generators move from TEXT to LONGTEXT at a length threshold
 * that is two lower for the cipher-text generator. SQL Server moves from NVARCHAR(4000) to
 * NVARCHAR(MAX), and PostgreSQL gives citext in the cases shown. CIPHERTEXT_OEK is refused by both
 * cipher-text generators.
 */
package com.zoho.ear.dbencryptagent;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.db.adapter.DTSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeMetaInfo;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.zoho.ear.dbencryptagent.me.udt.CTextDataType;
import com.zoho.ear.dbencryptagent.me.udt.CTextMssqlUDTSQLGenerator;
import com.zoho.ear.dbencryptagent.me.udt.CTextMysqlUDTSQLGenerator;
import com.zoho.ear.dbencryptagent.me.udt.CTextPostgresUDTSQLGenerator;
import com.zoho.ear.dbencryptagent.udt.CipherTextDataType;
import com.zoho.ear.dbencryptagent.udt.CipherTextMysqlUDTSQLGenerator;
import com.zoho.ear.dbencryptagent.udt.CipherTextPostgresUDTSQLGenerator;

import org.junit.jupiter.api.Test;

/** The encrypted data types as the persistence framework asks them about values, and their column SQL per database. */
class EncryptedColumnTypesTest {

  /**
   * Registers the type name before setDataType uses it, so a name outside the built-in types is
   * accepted.
   */
  private static ColumnDefinition column(String dataType, int maxLength) throws MetaDataException {
    ColumnDefinition column = new ColumnDefinition();
    ColumnDefinition.addUserDataType(dataType);
    column.setDataType(dataType);
    column.setMaxLength(maxLength);
    return column;
  }

  @Test
  void dataTypesValidateAValue() throws Exception {
    ColumnDefinition card = column("CTEXT", 10);
    // The same column and cases run against the on-premise and the cloud data type, so the two
    // must agree on every rule below.
    for (DataTypeMetaInfo type : new DataTypeMetaInfo[] {new CTextDataType(), new CipherTextDataType()}) {
      assertDoesNotThrow(() -> type.validate("4111 1111", card));
      assertThrows(IllegalArgumentException.class, () -> type.validate("4111 1111 1111", card), "longer than 10");
      assertThrows(IllegalArgumentException.class, () -> type.validate(new byte[] {1}, card), "not text");
      // A max length of -1 means no limit, so the 14-character value that failed against 10 now
      // passes.
      assertDoesNotThrow(() -> type.validate("4111 1111 1111", column("CTEXT", -1)), "no max length");
      // This overload takes two numbers instead of a column, and with 10 and 0 the same
      // 14-character value is refused.
      assertThrows(IllegalArgumentException.class, () -> type.validate("4111 1111 1111", 10, 0));
      assertEquals(50, type.getMaxLength(0));
    }
  }

  @Test
  void generatorsGiveTheColumnSql() throws Exception {
    DTSQLGenerator mysql = new CTextMysqlUDTSQLGenerator();
    // 5458 is the largest length still mapped to TEXT; 5459 gives LONGTEXT, and so does -1.
    assertEquals("TEXT", mysql.getDBDataType(column("CTEXT", 5458)));
    assertEquals("LONGTEXT", mysql.getDBDataType(column("CTEXT", 5459)));
    assertEquals("LONGTEXT", mysql.getDBDataType(column("CTEXT", -1)));
    // An index length becomes a prefix length after the backtick-quoted name, as in `Email`(20),
    // while -1 indexes the whole column.
    assertEquals("`Email`(20)", mysql.getSQLForIndexColumn(new IndexColumnDefinition("Email", 20)));
    assertEquals("`Email`", mysql.getSQLForIndexColumn(new IndexColumnDefinition("Email", -1)));
    DTSQLGenerator mssql = new CTextMssqlUDTSQLGenerator();
    // The switch falls between 330 and 331: up to 330 fits NVARCHAR(4000), and anything longer
    // needs NVARCHAR(MAX).
    assertEquals("NVARCHAR(4000)", mssql.getDBDataType(column("CTEXT", 330)));
    assertEquals("NVARCHAR(MAX)", mssql.getDBDataType(column("CTEXT", 331)));
    assertEquals("citext", new CTextPostgresUDTSQLGenerator().getDBDataType(column("CTEXT", 5459)));

    DTSQLGenerator cipherMysql = new CipherTextMysqlUDTSQLGenerator();
    // The cipher-text generator's TEXT limit of 5456 sits two below the on-premise 5458.
    assertEquals("TEXT", cipherMysql.getDBDataType(column("CTEXT_CEK", 5456)), "room for the zkms prefix");
    assertEquals("LONGTEXT", cipherMysql.getDBDataType(column("CTEXT_CEK", 5457)));
    DTSQLGenerator cipherPostgres = new CipherTextPostgresUDTSQLGenerator();
    assertEquals("citext", cipherPostgres.getDBDataType(column("SEARCHABLE_CTEXT", 100)));
    assertThrows(IllegalArgumentException.class, () -> cipherPostgres.getDBDataType(column("CIPHERTEXT_OEK", 100)), "deprecated");
    assertThrows(IllegalArgumentException.class, () -> cipherMysql.getDBDataType(column("CIPHERTEXT_OEK", 100)));
  }
}
