/*
 * Computes and checks a trailing check character for identifier strings whose alphabet is inferred
 * from the string itself. getRadixChars picks an alphabet by trying, in a fixed order, digits,
 * uppercase letters, hex, base 36 and a 64-symbol set. getCheckChar weights each symbol's index
 * alternately 2 and 1 from the right and takes the complement of the sum modulo the alphabet size.
 * replaceLastCharWithCheckChar and validate both apply getCheckChar to everything except the last
 * character.
 */
package com.lorroro.lime.client.impl.utils;

import java.util.regex.Pattern;

public class CheckChar {

	// Constants
	private final static String base10chars = "0123456789";
	private final static String base26chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private final static String base16chars = "0123456789ABCDEF";
	private final static String base36chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String base64chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$_";
	
	
	/**
	 * The tests run in order, so a string that fits several alphabets gets the first one: "12A"
	 * fails base 10 and base 26 and matches hex. Single hyphens may separate symbol runs. A string
	 * that matches nothing, including the empty string, yields "".
	 */
	public static String getRadixChars(final String str){
		
		if (Pattern.matches("^([0123456789]+-?)+$", str))
		{
			return base10chars;
		}
		if (Pattern.matches("^([ABCDEFGHIJKLMNOPQRSTUVWXYZ]+-?)+$", str))
		{
			return base26chars;
		}
		if (Pattern.matches("^([0123456789ABCDEF]+-?)+$", str))
		{
			return base16chars;
		}
		if (Pattern.matches("^([0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ]+-?)+$", str))
		{
			return base36chars;
		}
		if (Pattern.matches("^([ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$_]+-?)+$", str))
		{
			return base64chars;
		}

		return "";
	}
	
	/**
	 * Returns 0 when no alphabet matches.
	 */
	public static int getRadix(final String str){
		return getRadixChars(str).length();
	}

	public static char getCheckChar(final String str)
	{
		if (str.length() < 1) throw new IllegalArgumentException("String length of '" + str +"' must be > 0");
		final String radixChars = getRadixChars(str);

		final int radix = radixChars.length();
		if (0 == radix) throw new IllegalArgumentException("Unknown radix for '" + str + "'.");

		int chksum = 0;
		int factor = 2;
		// Walks right to left, starting with factor 2. For "12" in base 10, '2' adds 2*2=4 and '1'
		// adds 1*1=1, giving a sum of 5.
		for (int pos = str.length(); pos > 0; )
		{
			final char ch = str.charAt(--pos);
		    final int chValue = radixChars.indexOf(ch);
			// Hyphens accepted by the alphabet patterns end up here and so do not affect the sum
			// or the alternation of weights.
			if (-1 == chValue) continue; // ignore chars not in radixChars
			chksum += factor*chValue;
			factor = 3 - factor; // 2 -> 1, 1 -> 2
		}
		
		
		// complement of the checksum modulo radix
		chksum %= radix;
		// For the sum 5 in base 10: 5%10=5, 10-5=5, 5%10=5, so the check char is '5'. The final
		// modulo maps a zero remainder, which gives radix-0=radix, back to index 0.
		chksum = radix - chksum;
		chksum %= radix;

		return radixChars.charAt(chksum);
	}



	public static String replaceLastCharWithCheckChar(final String str) {
		if (str.length() < 2) throw new IllegalArgumentException("String length of '" + str +"' must be > 1");
		final String baseStr = str.substring(0, str.length() - 1);
		// The alphabet is inferred from the base alone, so the character being replaced plays no
		// part in the result.
		final char chkChar = getCheckChar(baseStr);
		return baseStr + chkChar;
	}

	public static boolean validate(final String str) {
		if (str.length() < 2) throw new IllegalArgumentException("String length of '" + str +"' must be > 1");
		final String baseStr = str.substring(0, str.length() - 1);
		// A base that matches no alphabet makes getCheckChar throw IllegalArgumentException
		// instead of returning false.
		final char chkChar = getCheckChar(baseStr);
		return chkChar == str.charAt(str.length() - 1);
	}
}
