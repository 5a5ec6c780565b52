/*
 * Produces MySQL SQL fragments for a ciphertext column type: values pass through unchanged for
 * encryption, decryption, comparison and case handling, the column type is picked from the
 * declared maximum length, and index columns are backquoted with an optional prefix size.
 */
package com.zoho.ear.dbencryptagent.udt;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.DTSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.ds.query.Column;

public class CipherTextMysqlUDTSQLGenerator implements DTSQLGenerator {

	private static final int BYTE_LENGTH = 12;

	@Override
	public String getDTSpecificDecryptionString(Column column, String value) {
		return value;
	}

	@Override
	public String getDTSpecificEncryptionString(Column column, String value) {
		return value;
	}

	@Override
	public String getDefaultValue(Object defaultValue) {
		return "'" + defaultValue + "'";
	}

	@Override
	public String getValue(Object value, int comparator, boolean isCaseSensitive) {
		return String.valueOf(value);
	}

	@Override
	public String getDBDataType(ColumnDefinition col) {
		// The match ignores case, so this type name in any casing is refused before any length is
		// worked out.
		if (col.getDataType().equalsIgnoreCase("CIPHERTEXT_OEK")) {
			throw new IllegalArgumentException("DataType CIPHERTEXT_OEK is Deprecated");
		}
		// Estimated stored length of the encrypted value; TEXT holds at most 65535 bytes
		int maxLength = (col.getMaxLength() * BYTE_LENGTH) + 32 + 24;
		// For a max length of 100, 100*12+56 = 1256 gives TEXT; 5500 gives 66056, so LONGTEXT. A
		// negative max length also falls to LONGTEXT.
		if (maxLength <= 65535 && col.getMaxLength() >= 0) {
			return "TEXT";
		}
		return "LONGTEXT";
	}

	@Override
	public String handleCaseSensitive(String value, boolean isCaseSensitive, boolean isColumn, Ansi92SQLGenerator.Clause clause) {
		return value;
	}

	@Override
	public String getSQLForIndexColumn(IndexColumnDefinition icd) {
		StringBuilder indexBuffer = new StringBuilder();
		indexBuffer.append("`" + icd.getColumnName() + "`");
		// A size of -1 indexes the whole column; size 20 on column c yields `c`(20).
		if (icd.getSize() != -1) {
			indexBuffer.append('(');
			indexBuffer.append(icd.getSize());
			indexBuffer.append(')');
		}
		return indexBuffer.toString();
	}

}
