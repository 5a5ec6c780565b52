/*
 * Produces PostgreSQL SQL fragments for the CIPHERTEXT type, passing values and column expressions
 * through unchanged and wrapping defaults in single quotes.
 */
package com.zoho.ear.dbencryptagent.udt;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.DTSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;

public class CipherTextPostgresUDTSQLGenerator implements DTSQLGenerator {

	public String getDTSpecificDecryptionString(Column col, String columnStr) {
	
		return columnStr;
	}

	public String getDTSpecificEncryptionString(Column col, String columnStr) {
	
		return columnStr;
	}

	public String getDefaultValue(Object value) {
	
		return "'" + String.valueOf(value) + "'";
	}

	public String getValue(Object value, int compvalue, boolean isCaseSensitive) {
	
		return String.valueOf(value);
	}

	public String getDBDataType(ColumnDefinition col) {
		String dt = col.getDataType();
		// CIPHERTEXT_OEK is refused in any letter case with an IllegalArgumentException.
		if(dt.equalsIgnoreCase("CIPHERTEXT_OEK"))
		{
			throw new IllegalArgumentException("DataType CIPHERTEXT_OEK is Deprecated");
		}
		// Every other CIPHERTEXT column maps to citext whatever its length. citext compares
		// case-insensitively in PostgreSQL, and handleCaseSensitive below returns values
		// unchanged.
		String sqlType = "citext";
		return sqlType;
	}
	
	public String handleCaseSensitive(String value, boolean isCaseSensitive,
			boolean isArgumentValue,
			Ansi92SQLGenerator.Clause clause) {
		
		return value;
	}
	
}
