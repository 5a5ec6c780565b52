/*
 * Produces MySQL SQL fragments for the CIPHERTEXT type: values and column expressions pass through
 * unchanged, defaults are single-quoted, and getDBDataType picks TEXT or LONGTEXT from the
 * declared length.
 */
package com.zoho.ear.dbencryptagent.udt;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.DTSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.ds.query.Column;

public class CipherTextMysqlUDTSQLGenerator implements DTSQLGenerator {
	
	/**
	 * Bytes budgeted per declared character when sizing the column.
	 */
	private static final int BYTE_LENGTH = 12;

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
		if(dt.equalsIgnoreCase("CIPHERTEXT_OEK"))
		{
			throw new IllegalArgumentException("DataType CIPHERTEXT_OEK is Deprecated");
		}
		// Each character gets 12 bytes plus a fixed 32, so length 50 gives 632 bytes and TEXT,
		// whose limit is 65535 bytes. Length 5458 still fits at 65528 bytes. Length 5459 gives
		// 65540 and becomes LONGTEXT, as does any negative length.
		int maxBytesLength = ( col.getMaxLength() * BYTE_LENGTH ) + 32;

		String sqlType = "";

		if ( (maxBytesLength <= 65535) && (col.getMaxLength() >= 0) ) {

			sqlType = "TEXT";
		}
		else {
			sqlType = "LONGTEXT";
		}
		return sqlType;
	}
	
	public String handleCaseSensitive(String value, boolean isCaseSensitive,
			boolean isArgumentValue,
			Ansi92SQLGenerator.Clause clause) {
		
		return value;
	}
	
	/**
	 * Backtick-quotes the column name and adds a prefix length unless size is -1, e.g.
	 * `name`(100).
	 */
	public String getSQLForIndexColumn(IndexColumnDefinition icd){
		StringBuilder indexBuffer = new StringBuilder();
		indexBuffer.append("`"+icd.getColumnName()+"`");
		if(icd.getSize() != -1) {
			indexBuffer.append('(');
			indexBuffer.append(icd.getSize());
			indexBuffer.append(')');
		}
		return indexBuffer.toString();
	}
	
}
