package com.garbevan.api.util;

import java.util.Arrays;
import java.util.List;

public class StringUtil {

	/**
	 * Joins with ",", the separator the server reads in list parameters, e.g. [1, 2] gives "1,2".
	 */
	public static String join(List<?> list) {
		return join(list, ",");
	}

	public static String join(Object[] array) {
		return join(Arrays.asList(array), ",");
	}

	public static String join(List<?> list, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	/**
	 * Cuts str to length characters and marks the cut with "...". A null or short enough str is
	 * returned as is.
	 */
	public static String truncateString(String str, int length) {
		if (str == null || str.length() <= length) {
			return str;
		}
		return str.substring(0, length) + "...";
	}
}
