package me.ixvera.chatbase.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LangUtil {

	/**
	 * The given group of the first match of regex in input, or null when it does not match.
	 */
	public static String reg(String input, String regex, int group) {
		Matcher m = Pattern.compile(regex).matcher(input);
		if (m.find()) {
			return m.group(group);
		}
		return null;
	}
}
