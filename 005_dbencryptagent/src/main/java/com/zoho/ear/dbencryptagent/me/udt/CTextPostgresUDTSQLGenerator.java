/*
 * Supplies PostgreSQL fragments for this text type. Every column maps to citext whatever its
 * length, and values and encryption or decryption expressions pass through unchanged.
 */
package com.zoho.ear.dbencryptagent.me.udt;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.DTSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;

public class CTextPostgresUDTSQLGenerator implements DTSQLGenerator {

	@Override
	public String getDTSpecificDecryptionString(Column column, String defaultString) {
		return defaultString;
	}

	@Override
	public String getDTSpecificEncryptionString(Column column, String defaultString) {
		return defaultString;
	}
	
	@Override
	public String getDefaultValue(Object value) {
		// Quotes the value's text as a SQL string literal.
		return "'" + String.valueOf(value) + "'";
	}

	@Override
	public String getValue(Object value, int comparator, boolean isCs) {
		return (String.valueOf(value));
	}

	@Override
	public String getDBDataType(ColumnDefinition col) {
		// The column definition's max length plays no part here; citext is PostgreSQL's
		// case-insensitive text type.
		return "citext";
	}

	@Override
	public String handleCaseSensitive(String q, boolean isCs,boolean isRHS,Ansi92SQLGenerator.Clause clause) {
		return q;
	}

}
