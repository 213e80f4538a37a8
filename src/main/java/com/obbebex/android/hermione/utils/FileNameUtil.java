/*
 * Checks and repairs file names against one character class: colon, both slashes, percent,
 * asterisk, question mark, pipe, double quote and angle brackets.
 */
package com.obbebex.android.hermione.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileNameUtil {
	static final String ILLEGAL_EXP ="[:\\\\/%*?:|\"<>]";
	
	public static boolean isValidFileName(String val) {
		if(val==null)return false;
		if(val.trim().length()==0)return false;

		Pattern p = Pattern.compile(ILLEGAL_EXP);
		Matcher m = p.matcher(val);

		if(m.find())return false;

		return true;
	}

	public static String makeValidFileName(String val, String replace) {
		// Null or blank input, or a null replacement, yields the current epoch milliseconds as the
		// name instead.
		if(val==null)return String.valueOf(System.currentTimeMillis());;
		if(val.trim().length()==0)return String.valueOf(System.currentTimeMillis());;

		if(replace==null)return String.valueOf(System.currentTimeMillis());;

		String result = val.replaceAll(ILLEGAL_EXP, replace);

		return result;

	}
}
