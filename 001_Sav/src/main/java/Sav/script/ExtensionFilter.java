/*
 * Accepts a directory entry only when its name ends with a suffix held in encoded form and decoded
 * at each call: each character is XORed with one of five constants chosen by its position modulo
 * five.
 */
package Sav.script;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionFilter implements FilenameFilter
{
	ExtensionFilter(ScriptLoader loader) {}

	public boolean accept(File directory, String name) {
		if (name.endsWith(decode("")))
			return true;
		else
			return false;
	}

	private static String decode(String text) {
		char[] value = text.toCharArray();
		for (int n = 0, i = 0, t = value.length; i < t; i++, n = i % 5) {
			value[i] ^= (
				n == 3? 44 : n == 2? 92 : n == 1? 95 : n == 0? 27 : 86
			);
		}
		return new String(value);
	}
}
