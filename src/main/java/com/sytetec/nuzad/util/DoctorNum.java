/*
 * Converts a doctor number from 1 to 99,999,999 to and from a 13-character code. Encoding puts
 * "nuzad" before the zero-padded number and swaps each character for a randomly chosen entry from
 * that character's table plus an offset of 33. Decoding subtracts the offset and looks each code
 * up in one reverse table. One shared instance holds the current number and code in two fields.
 * The public wrappers set one field, run the conversion, then read the other, and the
 * int-returning methods report 0 on success and a negative value on failure, which the wrappers
 * turn into null.
 */
package com.sytetec.nuzad.util;

import java.text.DecimalFormat;
import java.util.Random;

public class DoctorNum {
	/**
	 * Created lazily by getInstance; every caller shares this object and its two working fields.
	 */
	private static DoctorNum sInstance;
	/**
	 * Plain number; the accepted range 1 to 99,999,999 keeps it within the eight padded digits.
	 */
	private int m_iDoctorNum;
	/**
	 * Encoded form, always 13 characters once set.
	 */
	private String m_strCodeDoctorNum;
	/**
	 * Added to each table entry when encoding and subtracted when decoding, so encoded characters
	 * start at code 33.
	 */
	private final static int iCharOffset = 33;
	
	// Maps (encoded char - iCharOffset) back to the plain character
	private static final char[] szDecodeTable = {
		'6', '8', 'z', 'd', '0', '0', '0', '5', '0', '7', '#', 'a', 'z', '#', '#', 'n',
		'0', '5', 'n', '0', '#', '7', 'u', '#', '#', '#', '0', '3', '0', 'n', 'd', '1',
		'0', 'u', '2', 'n', '#', 'u', '0', '#', '3', 'a', 'a', '9', '0', '0', '5', '4',
		'2', '0', '0', 'd', '#', '6', '#', '0', 'n', '0', '0', '0', '0', '#', '9', '8',
		'z', '9', 'z', 'd', '0', 'a', '1', '0', '#', '2', 'u', '4', '4', 'd', 'z', '6',
		'0', '0', '0', '7', '#', '0', '3', 'u', '0', '#', '1', '8', '#', 'a' };
	
	/**
	 * Each prefix letter and digit has its own list, and the encoder picks one entry at random, so
	 * the bound passed to nextInt must equal the list length.
	 */
	private static final char[] szNum_n = {35, 18, 56, 15, 29};
	private static final char[] szNum_u = {74, 87, 33, 37, 22};
	private static final char[] szNum_z = {66, 2, 64, 78, 12};
	private static final char[] szNum_a = {41, 42, 93, 11, 69};
	private static final char[] szNum_d = {51, 3, 77, 67, 30};
	
	private static final char[] szNum_1 = {31, 70, 90};
	private static final char[] szNum_2 = {73, 48, 34};
	private static final char[] szNum_3 = {27, 86, 40};
	private static final char[] szNum_4 = {47, 75, 76};
	private static final char[] szNum_5 = {7, 17, 46};
	private static final char[] szNum_6 = {0, 53, 79};
	private static final char[] szNum_7 = {21, 9, 83};
	private static final char[] szNum_8 = {63, 91, 1};
	private static final char[] szNum_9 = {62, 43, 65};
	/**
	 * Zero has 26 choices against three for the other digits, matching nextInt(26) below.
	 */
	private static final char[] szNum_0 = {
		68, 6, 5, 49, 50, 45, 59, 44, 8, 38, 58, 71, 81,
		60, 32, 28, 85, 88, 80, 4, 16, 19, 55, 26, 82, 57 };
		
	private DoctorNum(){}

	/**
	 * Synchronized so two simultaneous first calls cannot create two instances.
	 */
	public static synchronized DoctorNum getInstance() {
		if (sInstance == null) {
			sInstance = new DoctorNum();
		}
		return sInstance;
	}

	/**
	 * An empty id or one outside the range gives null, while a non-numeric string throws
	 * NumberFormatException from Integer.valueOf. Example: "123" is stored, encoded from
	 * "nuzad00000123", and the new code is returned.
	 */
	public String encryptDoctorID(String strDocId){
		int iNum = -1;
		
		if( Util.isEmpty(strDocId) )
			return null;
		
		iNum = Integer.valueOf(strDocId).intValue();
		
		if( setDoctorNum(iNum) != 0 )
			return null;
			
		if( CodeDoctorNum() != 0)
			return null;
		
		return getCodeDoctorNum();
	}
	
	/**
	 * The result comes from the int field, so leading zeros are dropped, and a code of the wrong
	 * length gives null.
	 */
	public String decodeDoctorID(String strEncryptDocId){
		
		if( setCodeDoctorNum(strEncryptDocId) != 0 )
			return null;
		
		if( DeCodeDoctorNum() != 0 )
			return null;
		
		return m_iDoctorNum + "";
	}
	public int setDoctorNum( int _iDoctorNum )
	{
		if( _iDoctorNum <= 0 || _iDoctorNum >= 100000000 )
			return -1;
		
		m_iDoctorNum = _iDoctorNum;
		return 0;
	}
	
	public int getDoctorNum( )
	{
		return m_iDoctorNum;		
	}
	
	/**
	 * Only the length is checked here; the characters are checked during decoding.
	 */
	public int setCodeDoctorNum( String _strCodeDoctorNum ){
		
		if( _strCodeDoctorNum.length() != 13 )
			return -1;
		
		m_strCodeDoctorNum = _strCodeDoctorNum;
		return 0;
	}
	
	public String getCodeDoctorNum( )
	{
		return m_strCodeDoctorNum;
	}
	/**
	 * Returns -1 if no valid number was ever set, since the field starts at 0.
	 */
	public int CodeDoctorNum()
	{
		if( m_iDoctorNum <= 0 || m_iDoctorNum >= 100000000 )
			return -1;
		
		return s_CodeDoctorString();
	}
	
	public int DeCodeDoctorNum()
	{
		if( m_strCodeDoctorNum.length() != 13 )
			return -1;
		
		
		return s_DecodeDoctorString();
	}
	// Replaces each character of "nuzad" + 8-digit number with a random entry of its substitution table
	private int s_CodeDoctorString()
	{
		if( m_iDoctorNum <= 0 || m_iDoctorNum >= 100000000 )
			return -1;
		
		// DecimalFormat pads to eight digits, so 123 gives "nuzad00000123", exactly the 13
		// characters the loop walks.
		String strDoctorNum = "nuzad" + (new DecimalFormat("00000000")).format(m_iDoctorNum);
		
		// Each position picks its entry afresh, so repeated calls for one number can give
		// different codes.
		Random rand = new Random();
		char szCodeDoctorString[] = new char[13];
		
		boolean bDecodeCharTypeErrID = false;
		int iSubTableIndex = 0;
		
		for( int i=0; i<13; i++ )
		{
			switch( strDoctorNum.charAt(i) )
			{
			case '0':
				iSubTableIndex = rand.nextInt(26);
				szCodeDoctorString[i] = (char)(szNum_0[iSubTableIndex] + iCharOffset);
				break;
			case '1':
				iSubTableIndex = rand.nextInt(3);
				szCodeDoctorString[i] = (char)(szNum_1[iSubTableIndex] + iCharOffset);
				break;	
			case '2':
				iSubTableIndex = rand.nextInt(3);
				szCodeDoctorString[i] = (char)(szNum_2[iSubTableIndex] + iCharOffset);
				break;	
			case '3':
				iSubTableIndex = rand.nextInt(3);
				szCodeDoctorString[i] = (char)(szNum_3[iSubTableIndex] + iCharOffset);
				break;	
			case '4':
				iSubTableIndex = rand.nextInt(3);
				szCodeDoctorString[i] = (char)(szNum_4[iSubTableIndex] + iCharOffset);
				break;	
			case '5':
				iSubTableIndex = rand.nextInt(3);
				szCodeDoctorString[i] = (char)(szNum_5[iSubTableIndex] + iCharOffset);
				break;	
			case '6':
				iSubTableIndex = rand.nextInt(3);
				szCodeDoctorString[i] = (char)(szNum_6[iSubTableIndex] + iCharOffset);
				break;	
			case '7':
				iSubTableIndex = rand.nextInt(3);
				szCodeDoctorString[i] = (char)(szNum_7[iSubTableIndex] + iCharOffset);
				break;	
			case '8':
				iSubTableIndex = rand.nextInt(3);
				szCodeDoctorString[i] = (char)(szNum_8[iSubTableIndex] + iCharOffset);
				break;	
			case '9':
				iSubTableIndex = rand.nextInt(3);
				szCodeDoctorString[i] = (char)(szNum_9[iSubTableIndex] + iCharOffset);
				break;
			case 'n':
			case 'u':
			case 'z':
			case 'a':
			case 'd':
				switch( strDoctorNum.charAt(i) )
				{
				case 'n':
					iSubTableIndex = rand.nextInt(5);
					szCodeDoctorString[i] = (char)(szNum_n[iSubTableIndex] + iCharOffset);
					break;
				case 'u':
					iSubTableIndex = rand.nextInt(5);
					szCodeDoctorString[i] = (char)(szNum_u[iSubTableIndex] + iCharOffset);
					break;
				case 'z':
					iSubTableIndex = rand.nextInt(5);
					szCodeDoctorString[i] = (char)(szNum_z[iSubTableIndex] + iCharOffset);
					break;
					
				case 'a':
					iSubTableIndex = rand.nextInt(5);
					szCodeDoctorString[i] = (char)(szNum_a[iSubTableIndex] + iCharOffset);
					break;
					
				case 'd':
					iSubTableIndex = rand.nextInt(5);
					szCodeDoctorString[i] = (char)(szNum_d[iSubTableIndex] + iCharOffset);
					break;
				}
				break;
				
			default:
				bDecodeCharTypeErrID = true;
				break;
			}
		}
		
		if( bDecodeCharTypeErrID == true )
			return -2;
		
		// The code is stored only when every character was mapped, so on -2 the previous code
		// stays in place.
		m_strCodeDoctorNum = String.valueOf(szCodeDoctorString);
		
		return 0;
	}
	
	

	private int s_DecodeDoctorString()
	{
		if( m_strCodeDoctorNum.length() != 13 )
			return -1;
		
		String strDeCodeDoctorNum = "";
		int iCharIndexInDecodeTable = 0;
		
		boolean bError = false;
				
		for( int i=0; i<13; i++ )
		{
			// Accepts character codes 33 to 126, the 94 slots of szDecodeTable, and anything else
			// stops the loop with -2.
			if( (iCharIndexInDecodeTable = m_strCodeDoctorNum.charAt(i) - iCharOffset) >= 0 && iCharIndexInDecodeTable < 94 )
			{
				strDeCodeDoctorNum += szDecodeTable[iCharIndexInDecodeTable];
			}
			else{
				bError = true;
				break;
			}
		}
		
		if( bError == true )
			return -2;
		
		
		// The decoded text must start with the prefix the encoder adds, and the remaining eight
		// characters go to parseInt, which drops leading zeros.
		if( strDeCodeDoctorNum.substring(0,5).equals("nuzad") == false )
			return -3;
		
		m_iDoctorNum = Integer.parseInt(strDeCodeDoctorNum.substring(5));
		
		return 0;
	}
	
	/**
	 * Uses the same lookup as s_DecodeDoctorString but leaves the shared fields untouched and does
	 * not parse the digits, so it checks only null, length, character range and prefix.
	 */
	public boolean bIsValidCodeDoctorNum( String _strCodeDoctorNum )
	{
		if(   _strCodeDoctorNum == null ||
			  _strCodeDoctorNum.length() != 13 )
			return false;
		
		int iCharIndexInDecodeTable = 0;
		boolean bError = false;

		String strDeCodeDoctorNum = "";

		for( int i=0; i<13; i++ )
		{
			if( (iCharIndexInDecodeTable = _strCodeDoctorNum.charAt(i) - iCharOffset) >= 0 && iCharIndexInDecodeTable < 94 )
			{
				strDeCodeDoctorNum += szDecodeTable[iCharIndexInDecodeTable];
			}
			else{
				bError = true;
				break;
			}
		}
		
		if( bError == true )
			return false;
		
		
		if( strDeCodeDoctorNum.substring(0,5).equals("nuzad") == false )
			return false;

		return true;
	}

}
