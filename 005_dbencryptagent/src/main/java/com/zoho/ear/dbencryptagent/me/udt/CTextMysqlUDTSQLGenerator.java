/*
 * Supplies MySQL fragments for this text type: the column type, the literal form and the index
 * column syntax. Values and encryption or decryption expressions pass through unchanged. The
 * column type is TEXT or LONGTEXT, chosen from an estimated stored size, and index columns can
 * carry a prefix length.
 */
package com.zoho.ear.dbencryptagent.me.udt;

import com.adventnet.db.adapter.Ansi92SQLGenerator;
import com.adventnet.db.adapter.DTSQLGenerator;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.IndexColumnDefinition;
import com.adventnet.ds.query.Column;

public class CTextMysqlUDTSQLGenerator implements DTSQLGenerator {
	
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
		// Wraps the value's text in single quotes as a SQL literal.
		return "'" + String.valueOf(value) + "'";
	}

	@Override
	public String getValue(Object value, int comparator, boolean isCs) {
		return (String.valueOf(value));
	}

	@Override
	public String getDBDataType(ColumnDefinition col) {
		// estimated storage size of the encrypted value
		int maxLength= (col.getMaxLength() * BYTE_LENGTH +32);
		// 65535 is the byte capacity of a MySQL TEXT column. Max length 5458 gives 65528 and stays
		// TEXT, while 5459 gives 65540 and becomes LONGTEXT. A negative max length picks LONGTEXT.
		if(maxLength <= 65535 && col.getMaxLength()>=0)
		{
			return "TEXT";
		}
		else
		{
			return "LONGTEXT";
		}
		
	}

	@Override
	public String handleCaseSensitive(String q, boolean isCs, boolean isRHS,Ansi92SQLGenerator.Clause clause) {
		return q;
	}
	
	@Override
	public String getSQLForIndexColumn(IndexColumnDefinition icd) {
		StringBuilder indexBuffer = new StringBuilder();
		indexBuffer.append("`" + icd.getColumnName() + "`");
		// A size other than -1 becomes a prefix length, so column name with size 100 gives
		// `name`(100); -1 adds no prefix.
		if(icd.getSize() != -1){
				indexBuffer.append('(');
				indexBuffer.append(icd.getSize());
				indexBuffer.append(')');
		}
		return indexBuffer.toString();
	}

}
