/*
 * Defines a CIPHERTEXT column type for the persistence layer: it reports itself as encrypted,
 * takes strings unchanged and evaluates criteria against column values in memory. The public
 * matches settles null operands first, then passes the string form of the left value to the
 * private matches, which dispatches on the comparator code. Glob patterns go through checkForLike
 * and convertGlobToRegEx. validateCriteriaInput rejects unsupported comparators and mismatched
 * operands, and validate checks stored values against CHAR rules and the column's maximum length.
 */
package com.zoho.ear.dbencryptagent.udt;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeMetaInfo;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.CriteriaUtil;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CipherTextDataType implements DataTypeMetaInfo {

	private static final Logger LOGGER = Logger.getLogger(CipherTextDataType.class.getName());

	public Object convert(String str)
	{
		return str;
	}

	public boolean isEncrypted()
	{
		return true;
	}

	public boolean matches(int comparator,Object lhsValue,Object rhsValue,boolean isCaseSensitive){		 

		// In the private overload, comparators 1 and 3 are the negated comparisons, so exactly one
		// null operand counts as a match for them.
		if ( ( ( comparator == 3 ) || ( comparator == 1 ) ) && ( ( ( lhsValue == null ) && ( rhsValue != null ) ) || ( ( rhsValue == null ) && ( lhsValue != null ) ))){
			return true;
		}  

		if ( (lhsValue == null ) && ( rhsValue != null )){
			return false;
		}

		// With a null right value, 0 and 2 match only when the left is also null, 1 and 3 only
		// when it is not, and 8 to 13 never match.
		if ( rhsValue == null ){
			switch ( comparator ){
			case 0:
			case 2:
				return lhsValue == rhsValue;
			case 1:
			case 3:
				return lhsValue != rhsValue;
			case 8:
			case 9:			
			case 10:				
			case 11:				
			case 12:
			case 13:
				return false;
			default:
			}
		}

		// The left value is compared by its String.valueOf form, so the number 42 is compared as
		// "42".
		return matches(String.valueOf(lhsValue) , rhsValue , comparator , java.sql.Types.VARCHAR , isCaseSensitive );
	}
	/**
	 * Each comparator is its own case: 0 tests equality, 2 a whole-string glob match, 8 array
	 * membership, and 10, 11 and 12 test prefix, suffix and substring. Comparators 1, 3, 9 and 13
	 * negate 0, 2, 8 and 12. Case-insensitive modes upper-case with Locale.ENGLISH, and unknown
	 * comparators give false.
	 */
	private boolean matches ( String mapValue, Object rhsValue, int comparator, int type, boolean isCaseSensitive )
	{
		boolean result = false;

		// Only 8 and 9 may take an array; any other comparator given an Object[] fails here
		// instead of comparing the array's toString.
		if( ( comparator != 8 ) && ( comparator != 9 ) )
		{
			if(rhsValue instanceof Object[])
			{
				throw new IllegalArgumentException ("Criteria ObjectValue String[] received, cannot use with QueryConstants " + comparator);
			}
		}

		switch( comparator ) {
		case 0 :
			if(isCaseSensitive)
			{
				result = ( mapValue.equals( rhsValue.toString() ) );
			}
			else
			{
				result = ( mapValue.equalsIgnoreCase( rhsValue.toString() ) );
			}
			break;
		case 1 :
			if(isCaseSensitive)
			{
				result = !( mapValue.equals( rhsValue.toString() ) );
			}
			else
			{
				result = !( mapValue.equalsIgnoreCase( rhsValue.toString() ) );
			}	
			break;

		case 2 : 
			if(isCaseSensitive)
			{
				result = ( checkForLike(mapValue,rhsValue,isCaseSensitive)  );
			}
			else
			{
				// Only the left side is upper-cased here; checkForLike upper-cases the pattern
				// itself when isCaseSensitive is false.
				result =  ( checkForLike(mapValue.toUpperCase(Locale.ENGLISH),rhsValue,isCaseSensitive)  );
			}
			break;
		case 3 : 
			if(isCaseSensitive)
			{
				result = !( checkForLike(mapValue,rhsValue,isCaseSensitive) ) ;
			}
			else
			{
				result = ! ( checkForLike(mapValue.toUpperCase(Locale.ENGLISH),rhsValue,isCaseSensitive) ) ;
			}
			break;
		case 8:
			if(isCaseSensitive)
			{
				// List.contains compares with String.equals, so only String elements equal to the
				// left value can match.
				result =  ( Arrays.asList((Object[])rhsValue).contains(mapValue) );
			}
			else
			{
				// Returns on the first element equal ignoring case, e.g. left "abc" against {"X",
				// "ABC"} is true at the second element.
				for(Object rhsObject : (Object[])rhsValue )
				{
					if(rhsObject.toString().equalsIgnoreCase(mapValue))
					{
						return true;
					}
				}
				result =  false;
			}
			break;
		case 9:
			if(isCaseSensitive)
			{
				result =  !( Arrays.asList((Object[])rhsValue).contains(mapValue) );
			}
			else
			{
				for(Object rhsObject : (Object[])rhsValue )
				{
					if(rhsObject.toString().equalsIgnoreCase(mapValue))
					{
						return false;
					}
				}
				result = true;
			}
			break;
		case 10 :
			if(isCaseSensitive)
			{
				result = ( mapValue.startsWith( rhsValue.toString() ) );
			}
			else
			{
				result =  (mapValue.toUpperCase(Locale.ENGLISH).startsWith(rhsValue.toString().toUpperCase(Locale.ENGLISH)));
			}
			break;
		case 11 :
			if(isCaseSensitive)
			{
				result = ( mapValue.endsWith( rhsValue.toString() ) ) ;			
			}
			else
			{
				result = ( mapValue.toUpperCase(Locale.ENGLISH).endsWith( rhsValue.toString().toUpperCase(Locale.ENGLISH) ) );
			}
			break;
		case 12 :
			if(isCaseSensitive)
			{
				result = ( mapValue.contains( rhsValue.toString() ) );
			}
			else
			{
				result = ( mapValue.toUpperCase(Locale.ENGLISH).contains( rhsValue.toString().toUpperCase(Locale.ENGLISH) ) ) ;
			}
			break;
		case 13 :
			if(isCaseSensitive)
			{
				result = !( mapValue.contains( rhsValue.toString() ) ) ;
			}
			else
			{
				result = !( mapValue.toUpperCase(Locale.ENGLISH).contains( rhsValue.toString().toUpperCase(Locale.ENGLISH) ) );
			}
			break;
		default : 
		}
		return result;        
	}


	/**
	 * The whole left string must match (Matcher.matches, not find), so "ab*" matches "abc" but not
	 * "xabc". DOTALL lets wildcards span line breaks.
	 */
	private boolean checkForLike ( String lhsValue, Object rhsValue,boolean isCaseSensitive) {
		String convertedCriteriaValue = rhsValue.toString();
		if(!isCaseSensitive)
		{
			convertedCriteriaValue = convertedCriteriaValue.toUpperCase(Locale.ENGLISH);
		}
		convertedCriteriaValue = convertGlobToRegEx(convertedCriteriaValue);
		Pattern p = Pattern.compile(convertedCriteriaValue,Pattern.DOTALL|Pattern.MULTILINE);
		Matcher m = p.matcher(lhsValue);
		return (m.matches()? true : false);
	}


	/**
	 * Turns a glob into a regex. A * becomes .* and a ? becomes a dot. The listed metacharacters,
	 * including % and @, are escaped so they match literally. A backslash makes a following * or ?
	 * literal. Before an ordinary character, a doubled backslash or at the end, it becomes a
	 * literal backslash. Example: a\*b? gives a\*b., which matches "a*bc".
	 */
	private String convertGlobToRegEx(String critValue)
	{
		LOGGER.log(Level.FINE, "Value [{0}]", critValue );

		// Surrounding whitespace in the pattern is dropped, so " ab " matches only "ab".
		critValue = critValue.trim();

		int strLen = critValue.length();
		StringBuilder sb = new StringBuilder(strLen);
		boolean escaping = false;

		for (char currentChar : critValue.toCharArray())
		{
			switch (currentChar)
			{
			case '*':

				if ( escaping )
				{
					sb.append("\\*");
				}
				else
				{
					sb.append(".*");
				}
				escaping = false;

				break;
			case '?':

				if ( escaping )
				{
					sb.append("\\?");
				}
				else
				{
					sb.append('.');
				}
				escaping = false;

				break;
			case '.':
			case '(':
			case ')':
			case '+':
			case '|':
			case '^':
			case '$':
			case '@':
			case '%':
			case '{':
			case '}':
			case '[':
			case ']':
				sb.append('\\');
				sb.append(currentChar);
				escaping = false;

				break;
			case '\\':

				if ( escaping )
				{
					sb.append("\\\\");
				}
				escaping = !escaping;

				break;
			default:
				if ( escaping )
				{
					sb.append("\\\\");
				}
				sb.append(currentChar);
				escaping = false;

				break;
			}
		}
		// A lone trailing backslash would otherwise be lost; it is kept as a literal backslash.
		if ( escaping )
		{
			sb.append("\\\\");
		}

		LOGGER.log(Level.FINE, "Converted Criteria value [{0}]", sb.toString() );    	

		return sb.toString();
	}


	public boolean processInput()
	{
		return true;
	}

	public boolean isPartialIndexSupported()
	{
		return true;
	}

	/**
	 * A maximum length of 0 is read as unset and becomes 50; any other value, negatives included,
	 * is returned as given.
	 */
	public int getMaxLength(int maxLength)
	{
		if(maxLength == 0)
		{
			return 50;
		}

		return maxLength;
	}

	/**
	 * Comparators 4 to 7, 14 and 15 are rejected outright. A Column value must share this column's
	 * type or be VARCHAR. The one exception is a derived column whose subquery's first select
	 * column is CHAR. Comparators 8 and 9 need a non-null array, and all others reject Object[]
	 * values.
	 */
	public void validateCriteriaInput(Column self , Object value , int comparator , boolean isCaseSensitive )
	{
		// comparators not supported for this datatype
		if( (comparator == 14)        ||
				(comparator == 15)     ||
				(comparator == 4)            ||
				(comparator == 5)         ||
				(comparator == 6)      ||
				(comparator == 7)        )
		{
			throw new IllegalArgumentException("Comparator " +  CriteriaUtil.getComparatorString(comparator) + " is not supported for datatype CIPHERTEXT");
		}
		//column to column comparison
		if( value instanceof Column)
		{
			Column valueColumn = (Column) value;
			
			if( (valueColumn.getType() != self.getType()) && (valueColumn.getType() != java.sql.Types.VARCHAR) )
			{
				if(value instanceof DerivedColumn ) {
					DerivedColumn dc = (DerivedColumn) value;
					// Expects the derived column to wrap a SelectQuery with at least one select
					// column; otherwise the cast or get(0) throws.
					SelectQuery query = (SelectQuery) dc.getSubQuery();
					Column selectColumn = (Column) query.getSelectColumns().get(0);
					String dataype = selectColumn.getDataType();
					if(dataype.equals("CHAR")) {
						return;
					}
				}
				throw new IllegalArgumentException("Both the Column :: " + self + " and valueColumn :: " + valueColumn +  " should be of same type in the criteria");
			}
		}
		// IN and NOT IN
		else if((comparator == 8) || (comparator == 9) ){
			if( value == null )
			{
				throw new IllegalArgumentException( "Null value cannot be set in the criteria when the comparator is IN/NOT_IN" );
			}
			try{
				// Array.getLength throws IllegalArgumentException for a non-array, which is
				// rewrapped with an IN/NOT_IN message; primitive arrays pass this check.
				Array.getLength(value);
			}catch(Exception e){
				throw new IllegalArgumentException("Value for IN/NOT_IN comparator is not an array" , e);
			}
		}
		else
		{
			if(value instanceof Object[])
			{
				throw new IllegalArgumentException("For comparator " + CriteriaUtil.getComparatorString(comparator) + " the input should not be of array format" );
			}
		}
	}

	/**
	 * value must be non-null, since toString is called first. The CHAR check runs before the
	 * length check. A max length of 0 or less skips the length check; a 51-character value in a
	 * 50-length column is rejected.
	 */
	public void validate(Object value, ColumnDefinition colDefn)
	{
		String val = value.toString();
		try
		{
			MetaDataUtil.validate(value, "CHAR");
		}
		catch(MetaDataException e)
		{
			LOGGER.log(Level.SEVERE, "::::DBEncryptAgent::::CHAR Validation Check Failed::",e);
			// The MetaDataException is logged with its stack trace but not chained into the thrown
			// exception.
			throw new IllegalArgumentException("::::DBEncryptAgent::::CHAR Validation Check Failed::");
		}

		if(colDefn.getMaxLength() > 0)
		{
			if(val.length() > colDefn.getMaxLength())
			{
				LOGGER.log(Level.SEVERE, "::::DBEncryptAgent::::Max Length Validation Check Failed:::Given Length::{0}:::Max Length::{1}",new Object[]{val.length(),colDefn.getMaxLength()});
				throw new IllegalArgumentException("::::DBEncryptAgent::::Max Length Validation Check Failed");
			}
		}
	}
}
