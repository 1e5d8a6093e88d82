package com.rensavel.shop.util;

public class StringUtils {

	/** URLEncoder writes a space as "+"; the server URL-decodes "%20". */
	public static String replaceSymbol(String str) {
		return str.replace("+", "%20");
	}
}
