/*
 * Supplies SQL Server fragments for this text type: the column type, the literal form and the
 * index column syntax. Values and encryption or decryption expressions pass through unchanged, and
 * the column type is chosen from an estimated stored size.
 */
package com.zoho.ear.dbencryptagent.me.udt;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.DTSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.ds.query.Column;

public class CTextMssqlUDTSQLGenerator implements DTSQLGenerator {
	/**
	 * Per-character multiplier that getDBDataType uses to estimate stored size.
	 */
	private static final int BYTE_LENGTH = 12;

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
		// Wraps the value's text in single quotes as a SQL literal, leaving the characters inside
		// unaltered.
		return "'" + String.valueOf(value) + "'";
	}

	@Override
	public String getValue(Object value, int comparator, boolean isCs) {
		return (String.valueOf(value));
	}

	@Override
	public String getDBDataType(ColumnDefinition col) {
		// estimated storage size of the encrypted value
		int maxLength=(col.getMaxLength()*BYTE_LENGTH+32);
		 // Max length 330 gives 330*12+32 = 3992, which fits NVARCHAR(4000); 331 gives 4004, which
		 // needs NVARCHAR(MAX). A negative max length also picks MAX.
		 if (maxLength <= 4000 && col.getMaxLength()>=0)
		 {
			  return "NVARCHAR(4000)";
		 }
		 else
		 {
		  return "NVARCHAR(MAX)";
		 }
	}

	@Override
	public String handleCaseSensitive(String q, boolean isCs, boolean isRHS,Ansi92SQLGenerator.Clause clause) {
		return q;
	}
	
	@Override
	public String getSQLForIndexColumn(IndexColumnDefinition icd) {
		StringBuilder indexBuffer = new StringBuilder();
		indexBuffer.append("[" + icd.getColumnName() + "]");
		// SQL Server index columns take no prefix length.
		return indexBuffer.toString();
	}

}
