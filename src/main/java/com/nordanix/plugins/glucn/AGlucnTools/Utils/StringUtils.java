package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Packs string elements into one string with a separator, and back. Packed with
 * allowSeparatorInElements, an element may hold the separator: it is escaped with a backslash,
 * and so is a backslash, so a packed string can itself be one element of another.
 */
public class StringUtils
{
	private static final char ESCAPE = '\\';

	public static boolean IsNullOrEmpty(String str)
	{
		return (str == null) || (str.length() == 0);
	}

	/**
	 * Returns null for a null string and an empty array for an empty one.
	 */
	public static String[] UnpackParamsString(String str, String separator, boolean allowSeparatorInElements)
	{
		if (str == null)
		{
			return null;
		}
		if (str.length() == 0)
		{
			return new String[0];
		}
		if (!allowSeparatorInElements)
		{
			return str.split(Pattern.quote(separator), -1);
		}

		ArrayList<String> elements = new ArrayList<String>();
		StringBuilder element = new StringBuilder();
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if ((c == ESCAPE) && (i + 1 < str.length()))
			{
				i++;
				element.append(str.charAt(i));
			}
			else if (str.startsWith(separator, i))
			{
				elements.add(element.toString());
				element.setLength(0);
				i += separator.length() - 1;
			}
			else
			{
				element.append(c);
			}
		}
		elements.add(element.toString());

		return elements.toArray(new String[elements.size()]);
	}

	/**
	 * Returns null where the result would not unpack to the same elements: a null element, a
	 * single empty element, or without allowSeparatorInElements an element that holds the
	 * separator.
	 */
	public static String PackParamsString(String[] strs, String separator, boolean allowSeparatorInElements)
	{
		if ((strs == null) || ((strs.length == 1) && IsNullOrEmpty(strs[0])))
		{
			return null;
		}

		StringBuilder packed = new StringBuilder();
		for (int i = 0; i < strs.length; i++)
		{
			String element = strs[i];
			if ((element == null) || (!allowSeparatorInElements && element.contains(separator)))
			{
				return null;
			}
			if (i > 0)
			{
				packed.append(separator);
			}
			for (char c : element.toCharArray())
			{
				if (allowSeparatorInElements && ((c == ESCAPE) || (separator.indexOf(c) >= 0)))
				{
					packed.append(ESCAPE);
				}
				packed.append(c);
			}
		}

		return packed.toString();
	}
}
