/*
 * Describes a text column type whose values are reported as encrypted: it evaluates criteria
 * against in-memory string values and validates criteria operands and stored values. The public
 * matches settles the null cases itself, then passes the value as text to a private matcher that
 * dispatches on the numeric comparator. The pattern comparators go through checkForLike, which
 * turns a glob-style pattern into a whole-string regular expression via convertGlobToRegEx.
 * validateCriteriaInput rejects unsupported comparators and badly shaped operands. The three
 * validate overloads apply the framework's CHAR rules and a length limit, and report any failure
 * as IllegalArgumentException.
 */
package com.zoho.ear.dbencryptagent.me.udt;

import com.adventnet.db.persistence.metadata.AllowedValues;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeMetaInfo;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.CriteriaUtil;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;

import java.lang.reflect.Array;
import java.sql.Types;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CTextDataType implements DataTypeMetaInfo {

	private static final Logger LOGGER = Logger.getLogger(CTextDataType.class.getName());
	
	/**
	 * Text needs no parsing, so the string is returned as the column value unchanged.
	 */
	public Object convert(String str) {
		return str;
	}
	/**
	 * Always true, so columns of this type are reported as holding encrypted data.
	 */
	@Override
	public boolean isEncrypted() {
		return true;
	}
	
	/**
	 * Settles the null cases before any string comparison. mapValue is the stored value and
	 * valueObj the criteria value; the private overload treats only the second as a pattern or
	 * array.
	 */
	@Override
	public boolean matches(int comparator, Object mapValue, Object valueObj, boolean isCaseSensitive) {
		// With exactly one side null, the two negating comparators 1 and 3 count as a match, since
		// a null value differs from any non-null one.
		if((comparator == 3 || comparator == 1) && ((mapValue == null && valueObj != null) || (valueObj == null && mapValue != null))) {
			return true;
		}
		// Under any other comparator, a null stored value never matches a non-null criteria value.
		if(mapValue == null && valueObj != null) {
			return false;
		}
		// Here the criteria value is null. Comparators 0 and 2 match only if the stored value is
		// also null, and comparators 8 through 13 never match.
		if(valueObj == null) {
			switch (comparator) {
			case 0:
			case 2:
				return mapValue == valueObj;
			case 1:
			case 3:
				return mapValue != valueObj;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				return false;
			default:
				break;
			}
		}
		// Every remaining case is compared as text: the stored value goes through String.valueOf
		// and is treated as VARCHAR.
		return matches(String.valueOf(mapValue), valueObj, comparator, Types.VARCHAR, isCaseSensitive);
	}
	
	/**
	 * Comparators without a case fall to default and yield false. Case-insensitive branches
	 * upper-case with Locale.ENGLISH, so results do not depend on the default locale.
	 */
	private boolean matches(String mapValue, Object valueObj, int comparator, int type,boolean isCaseSensitive) 
	{
		boolean valueMatching = false;
		// only IN (8) and NOT_IN (9) accept an array value
		if(((8 != comparator) && (9 != comparator)) && (valueObj instanceof Object[])) 
		{
			throw new IllegalArgumentException("Criteria ObjectValue String[] received, cannot use with QueryConstants "+comparator);
		}
		switch (comparator) {
		case 0:
			if (isCaseSensitive) {
				valueMatching = mapValue.equals(valueObj.toString());
			} else {
				valueMatching = mapValue.equalsIgnoreCase(valueObj.toString());
			}
			break;
		case 1:
			if (isCaseSensitive) {
				valueMatching = !mapValue.equals(valueObj.toString());
			} else {
				valueMatching = !mapValue.equalsIgnoreCase(valueObj.toString());
			}
			break;
		case 2:
			if (isCaseSensitive) {
				valueMatching = checkForLike(mapValue, valueObj, isCaseSensitive);
			} else {
				// Only the stored value is upper-cased here; checkForLike upper-cases the pattern
				// itself, so both sides end up in the same case.
				valueMatching = checkForLike(mapValue.toUpperCase(Locale.ENGLISH), valueObj, isCaseSensitive);
			}
			break;
		case 3:
			if (isCaseSensitive) {
				valueMatching = !checkForLike(mapValue, valueObj, isCaseSensitive);
			} else {
				valueMatching = !checkForLike(mapValue.toUpperCase(Locale.ENGLISH), valueObj, isCaseSensitive);
			}
			break;
		case 8:
			if (isCaseSensitive) {
				// The case-sensitive test relies on equals between the string stored value and
				// each array element.
				valueMatching = Arrays.asList((Object[]) valueObj).contains(mapValue);
			} else {
				// Returns as soon as any element's text equals the stored value ignoring case;
				// stored "abc" against {"X", "ABC"} gives true on the second element.
				for (Object val : (Object[]) valueObj) {
					if (val.toString().equalsIgnoreCase(mapValue)) {
						return true;
					}
				}
				valueMatching =  false;
			}
			break;
		case 9:
			if (isCaseSensitive) {
				valueMatching = !Arrays.asList((Object[]) valueObj).contains(mapValue);
			} else {
				// Mirrors comparator 8: any case-insensitive hit makes the result false at once.
				for (Object val : (Object[]) valueObj) {
					if (val.toString().equalsIgnoreCase(mapValue)) {
						return false;
					}
				}
				valueMatching =  true;
			}
			break;
		case 10:
			if (isCaseSensitive) {
				valueMatching = mapValue.startsWith(valueObj.toString());
			} else {
				valueMatching = mapValue.toUpperCase(Locale.ENGLISH).startsWith(valueObj.toString().toUpperCase(Locale.ENGLISH));
			}
			break;
		case 11:
			if (isCaseSensitive) {
				valueMatching = mapValue.endsWith(valueObj.toString());
			} else {
				valueMatching = mapValue.toUpperCase(Locale.ENGLISH).endsWith(valueObj.toString().toUpperCase(Locale.ENGLISH));
			}
			break;
		case 12:
			if (isCaseSensitive) {
				valueMatching = mapValue.contains(valueObj.toString());
			} else {
				valueMatching = mapValue.toUpperCase(Locale.ENGLISH).contains(valueObj.toString().toUpperCase(Locale.ENGLISH));
			}
			break;
		case 13:
			if (isCaseSensitive) {
				valueMatching = !mapValue.contains(valueObj.toString());
			} else {
				valueMatching = !mapValue.toUpperCase(Locale.ENGLISH).contains(valueObj.toString().toUpperCase(Locale.ENGLISH));
			}
			break;
		default:
			break;
		}
		return valueMatching;
	}
	
	/**
	 * Matcher.matches succeeds only if the converted regex covers the entire stored value, not
	 * just a substring of it.
	 */
	private boolean checkForLike(String mapValue, Object valueObj, boolean isCaseSensitive){
		String criValueStr = valueObj.toString();
		if(!isCaseSensitive) {
			criValueStr = criValueStr.toUpperCase(Locale.ENGLISH);
		}
		criValueStr = convertGlobToRegEx(criValueStr);
		// DOTALL lets the wildcards span line breaks in multi-line stored text.
		Pattern cripattern= Pattern.compile(criValueStr,Pattern.DOTALL | Pattern.MULTILINE);
		Matcher matcher = cripattern.matcher(mapValue);
		return matcher.matches();
	}

	/**
	 * Turns a glob pattern into Java regex syntax: * becomes .*, ? becomes one ., a backslash
	 * escapes the next character, and regex metacharacters are escaped. For example, a*b?c becomes
	 * a.*b.c, and a\*b stays a\*b, so the asterisk is matched literally.
	 */
	private String convertGlobToRegEx(String criValue) {
		LOGGER.log(Level.FINE,"Value [{0}]",criValue);
		// Leading and trailing spaces are dropped, so a pattern cannot require surrounding
		// whitespace.
		criValue = criValue.trim();
		int strLen = criValue.length();
        StringBuilder sb = new StringBuilder(strLen);
        boolean escaping = false;
        char currentChar;
        for (char c : criValue.toCharArray()) {
        	currentChar = c;
            switch (currentChar) {
            case '*':
                if (escaping) {
					sb.append("\\*");
                } else {
                	sb.append(".*");
                }
                escaping = false;
                break;
            case '?':
                if (escaping) {
                	sb.append("\\?");
                } else {
                	sb.append('.');
                }
                escaping = false;
                break;
            // Each of these is prefixed with a backslash so it matches itself instead of acting as
            // regex syntax.
            case '.':
            case '(':
            case ')':
            case '+':
            case '|':
            case '^':
            case '$':
            case '@':
            case '%':
            case '[':
            case ']':
            case '{':
            case '}':
                sb.append('\\');
				sb.append(currentChar);
				escaping = false;
                break;
            // A backslash emits nothing by itself but toggles escaping, so two backslashes in a
            // row produce one literal backslash.
            case '\\':
                if (escaping) {
                	sb.append("\\\\");
                }
                    escaping = !escaping;
                    break;
            default:
                // A backslash before an ordinary character is kept as a literal backslash followed
                // by that character, so \n in the pattern matches a backslash and the letter n.
                if (escaping) {
                	sb.append("\\\\");
                }
                sb.append(currentChar);
                escaping = false;
                break;
            }
        }
        // A trailing lone backslash becomes a literal backslash rather than a dangling escape at
        // the end of the regex.
        if (escaping) {
        	sb.append("\\\\");
        }
        LOGGER.log(Level.FINE,"Converted Criteria value [{0}]",sb.toString());
        return sb.toString();
	}
	
	/**
	 * Checks only the shape of the criteria operands, not their content, and signals failure by
	 * throwing IllegalArgumentException.
	 */
	@Override
	public void validateCriteriaInput(Column column, Object value, int comparator, boolean isCaseSensitive) {
		// Comparators 4 to 7, 14 and 15 are refused outright for this type.
		if(comparator == 14 || comparator == 15 || comparator == 4 || comparator == 5 || comparator == 6 || comparator == 7) {
			throw new IllegalArgumentException("Comparator "+CriteriaUtil.getComparatorString(comparator)+" is not supported for datatype CTEXT");
		}
		
		if(value instanceof Column) {
			Column valueColumn = (Column)value;
			// A column operand must share the criteria column's type or be VARCHAR. The one
			// exception is a derived column whose subquery's first select column has data type
			// CHAR.
			if((valueColumn.getType() != column.getType()) && valueColumn.getType() != Types.VARCHAR){
				if (value instanceof DerivedColumn){
					DerivedColumn dc = (DerivedColumn) value;
					SelectQuery query = (SelectQuery) dc.getSubQuery();
					Column selectColumn = (Column) query.getSelectColumns().get(0);
					String dataype = selectColumn.getDataType();
					if (dataype.equals("CHAR"))
						return;
				
				}
				throw new IllegalArgumentException("Both the Column :: "+column+ " and valueColumn :: "+valueColumn+" should be of same type in the criteria");
			}
		}
		else if(comparator == 8 || comparator == 9) {
			if(value == null) {
				throw new IllegalArgumentException("Null value cannot be set in the criteria when the comparator is IN/NOT_IN");
			}
			// Array.getLength throws for any non-array object, so arrays of any component type,
			// primitive ones included, pass while other values are rejected.
			try {
				//checks if the value is an instance of array
				Array.getLength(value);
			}
			catch(Exception e) {
				throw new IllegalArgumentException("Value for IN/NOT_IN comparator is not an array", e);
			}
		}
		else if(value instanceof Object[]) {
			throw new IllegalArgumentException("For comparator "+CriteriaUtil.getComparatorString(comparator)+" the input should not be of array format");
		}		
	}
	
	/**
	 * Validates a value to be stored: first the framework's CHAR rules, then the column's maximum
	 * length in characters.
	 */
	@Override
	public void validate(Object value, ColumnDefinition colDefn) 
	{
		String val = value.toString();
		try
		{
			MetaDataUtil.validate(value, "CHAR");
		}
		catch(MetaDataException m)
		{
			LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent::::CHAR Validation Check Failed::",m);
			throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::CHAR Validation Check Failed::");
		}
		
		// A maximum length of 0 or less turns the length check off; with a limit of 50, a
		// 51-character value is rejected.
		if (colDefn.getMaxLength() > 0 && val.length() > colDefn.getMaxLength())
		{		
			LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent::::Max Length Validation Check Failed:::Given Length::{0}:::Max Length::{1}",new Object[]{val.length(),colDefn.getMaxLength()});		
		    throw new IllegalArgumentException ("KMSAgent::::DBEncryptAgent::::Max Length Validation Check Failed");
		}
	}
	
	@Override
	public boolean processInput() {
		return true;
	}
	@Override
	public boolean isPartialIndexSupported(){
		return true;
	}
	/**
	 * An unspecified length of 0 defaults to 50; any other value, negative included, is returned
	 * as is.
	 */
	@Override
	public int getMaxLength(int maxLength) {
		return maxLength == 0 ? 50 : maxLength;
	}
	
	/**
	 * Same two checks as the ColumnDefinition overload, with size as the character limit and no
	 * length check when size is 0 or less.
	 */
	@Override
	public void validate(Object value, int size, int precision)
	{
		String val = value.toString();
		try
		{
			MetaDataUtil.validate(value, "CHAR");
		}
		catch(MetaDataException m)
		{
			LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent::::CHAR Validation Check Failed::",m);
			throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::CHAR Validation Check Failed::");
		}
	
		if (size > 0 && val.length() > size)
		{
			LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent::::Max Length Validation Check Failed:::Given Length::{0}:::Max Length::{1}",new Object[]{val.length(),size});
			throw new IllegalArgumentException ("KMSAgent::::DBEncryptAgent::::Max Length Validation Check Failed");
		}
	
	}
	
	/**
	 * Runs only the CHAR rules, with no length limit.
	 */
	@Override
	public void validate(Object value)
	{
		try
		{
			MetaDataUtil.validate(value, "CHAR");
		}
		catch(MetaDataException m)
		{
			LOGGER.log(Level.SEVERE,"KMSAgent::::DBEncryptAgent::::CHAR Validation Check Failed::",m);
			throw new IllegalArgumentException("KMSAgent::::DBEncryptAgent::::CHAR Validation Check Failed::");
		}
	}
	
	/**
	 * Both allowed-value hooks accept every input without checks.
	 */
	@Override
	public void validateAllowedValues(AllowedValues allowedValue) {		
	}

	
	@Override
	public void validateValueForAllowedValues(AllowedValues allowedValue, Object value) {
	}
}
