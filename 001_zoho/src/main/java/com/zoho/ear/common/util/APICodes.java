/*
 * Holds string code constants grouped by prefix, each value spelled exactly like its field name,
 * so a code string maps straight back to the field that defines it.
 */
package com.zoho.ear.common.util;

/**
 * A holder of constants only, with no methods or state. The values are Strings, so comparisons
 * against them must use equals rather than ==.
 */
public class APICodes {

	/**
	 * ENC_EA runs from 01 to 33 with no gaps. A new code should take the next number and a value
	 * identical to its name, keeping the rule that name and value match.
	 */
	public static final String ENC_EA01 = "ENC_EA01";
	public static final String ENC_EA02 = "ENC_EA02";
	public static final String ENC_EA03 = "ENC_EA03";
	public static final String ENC_EA04 = "ENC_EA04";
	public static final String ENC_EA05 = "ENC_EA05";
	public static final String ENC_EA06 = "ENC_EA06";
	public static final String ENC_EA07 = "ENC_EA07";
	public static final String ENC_EA08 = "ENC_EA08";
	public static final String ENC_EA09 = "ENC_EA09";
	public static final String ENC_EA10 = "ENC_EA10";
	public static final String ENC_EA11 = "ENC_EA11";
	public static final String ENC_EA12 = "ENC_EA12";
	public static final String ENC_EA13 = "ENC_EA13";
	public static final String ENC_EA14 = "ENC_EA14";
	public static final String ENC_EA15 = "ENC_EA15";
	public static final String ENC_EA16 = "ENC_EA16";
	public static final String ENC_EA17 = "ENC_EA17";
	public static final String ENC_EA18 = "ENC_EA18";
	public static final String ENC_EA19 = "ENC_EA19";
	public static final String ENC_EA20 = "ENC_EA20";
	public static final String ENC_EA21 = "ENC_EA21";
	public static final String ENC_EA22 = "ENC_EA22";
	public static final String ENC_EA23 = "ENC_EA23";
	public static final String ENC_EA24 = "ENC_EA24";
	public static final String ENC_EA25 = "ENC_EA25";
	public static final String ENC_EA26 = "ENC_EA26";
	public static final String ENC_EA27 = "ENC_EA27";
	public static final String ENC_EA28 = "ENC_EA28";
	public static final String ENC_EA29 = "ENC_EA29";
	public static final String ENC_EA30 = "ENC_EA30";
	public static final String ENC_EA31 = "ENC_EA31";
	public static final String ENC_EA32 = "ENC_EA32";
	public static final String ENC_EA33 = "ENC_EA33";
	
	/**
	 * DEC_EA runs from 01 to 16 and is numbered on its own, apart from the ENC_EA series, so
	 * ENC_EA05 and DEC_EA05 are two distinct codes.
	 */
	public static final String DEC_EA01 = "DEC_EA01";
	public static final String DEC_EA02 = "DEC_EA02";
	public static final String DEC_EA03 = "DEC_EA03";
	public static final String DEC_EA04 = "DEC_EA04";
	public static final String DEC_EA05 = "DEC_EA05";
	public static final String DEC_EA06 = "DEC_EA06";
	public static final String DEC_EA07 = "DEC_EA07";
	public static final String DEC_EA08 = "DEC_EA08";
	public static final String DEC_EA09 = "DEC_EA09";
	public static final String DEC_EA10 = "DEC_EA10";
	public static final String DEC_EA11 = "DEC_EA11";
	public static final String DEC_EA12 = "DEC_EA12";
	public static final String DEC_EA13 = "DEC_EA13";
	public static final String DEC_EA14 = "DEC_EA14";
	public static final String DEC_EA15 = "DEC_EA15";
	public static final String DEC_EA16 = "DEC_EA16";

	
	/**
	 * The ENC_CK series has two codes, 01 and 02.
	 */
	public static final String ENC_CK01 = "ENC_CK01";
	public static final String ENC_CK02 = "ENC_CK02";

	
	/**
	 * DEC_CK likewise has two codes, matching ENC_CK in count.
	 */
	public static final String DEC_CK01 = "DEC_CK01";
	public static final String DEC_CK02 = "DEC_CK02";

	
	/**
	 * ENC_DB has six codes while DEC_DB below has seven, so these two series do not pair one to
	 * one.
	 */
	public static final String ENC_DB01 = "ENC_DB01";
	public static final String ENC_DB02 = "ENC_DB02";
	public static final String ENC_DB03 = "ENC_DB03";
	public static final String ENC_DB04 = "ENC_DB04";
	public static final String ENC_DB05 = "ENC_DB05";
	public static final String ENC_DB06 = "ENC_DB06";
	
	
	/**
	 * DEC_DB runs from 01 to 07, one more than ENC_DB.
	 */
	public static final String DEC_DB01 = "DEC_DB01";
	public static final String DEC_DB02 = "DEC_DB02";
	public static final String DEC_DB03 = "DEC_DB03";
	public static final String DEC_DB04 = "DEC_DB04";
	public static final String DEC_DB05 = "DEC_DB05";
	public static final String DEC_DB06 = "DEC_DB06";
	public static final String DEC_DB07 = "DEC_DB07";

	
	/**
	 * ENC_FE runs to 11, while DEC_FE below runs to 13.
	 */
	public static final String ENC_FE01 = "ENC_FE01";
	public static final String ENC_FE02 = "ENC_FE02";
	public static final String ENC_FE03 = "ENC_FE03";
	public static final String ENC_FE04 = "ENC_FE04";
	public static final String ENC_FE05 = "ENC_FE05";
	public static final String ENC_FE06 = "ENC_FE06";
	public static final String ENC_FE07 = "ENC_FE07";
	public static final String ENC_FE08 = "ENC_FE08";
	public static final String ENC_FE09 = "ENC_FE09";
	public static final String ENC_FE10 = "ENC_FE10";
	public static final String ENC_FE11 = "ENC_FE11";

	public static final String DEC_FE01 = "DEC_FE01";
	public static final String DEC_FE02 = "DEC_FE02";
	public static final String DEC_FE03 = "DEC_FE03";
	public static final String DEC_FE04 = "DEC_FE04";
	public static final String DEC_FE05 = "DEC_FE05";
	public static final String DEC_FE06 = "DEC_FE06";
	public static final String DEC_FE07 = "DEC_FE07";
	public static final String DEC_FE08 = "DEC_FE08";
	public static final String DEC_FE09 = "DEC_FE09";
	public static final String DEC_FE10 = "DEC_FE10";
	public static final String DEC_FE11 = "DEC_FE11";
	public static final String DEC_FE12 = "DEC_FE12";
	public static final String DEC_FE13 = "DEC_FE13";
	
	
	/**
	 * Single-code groups follow: GET_FE, DEC_RD, ENC_CS and DEC_CS each define only 01.
	 */
	public static final String GET_FE01 = "GET_FE01";
	
	public static final String DEC_RD01 = "DEC_RD01";
	
	public static final String ENC_CS01 = "ENC_CS01";
	
	public static final String DEC_CS01 = "DEC_CS01";
	
	/**
	 * DEL and ARC codes put a two-digit number straight after one underscore. Every other code has
	 * two prefix parts before its number.
	 */
	public static final String DEL_01 = "DEL_01";
	public static final String DEL_02 = "DEL_02";
	public static final String DEL_03 = "DEL_03";
	
	/**
	 * ARC has three codes, 01 to 03, the same count as DEL.
	 */
	public static final String ARC_01 = "ARC_01";
	public static final String ARC_02 = "ARC_02";
	public static final String ARC_03 = "ARC_03";
	
}
