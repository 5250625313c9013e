package Sav.script;

import java.util.NoSuchElementException;

/**
 * Tokenizes input strings into runs of letters, digits, punctuation, 
 *		and quoted text.
 */
class Tokenizer
{
	String text;
	int length;
	int type = -1;
	int start;
	int pos;
	int mode;

	Tokenizer(String s, int mode)
	{
		text = s;
		this.mode = mode;
		length = s.length();
	}

	int nextToken()
	{
		if (pos == length)
			throw new NoSuchElementException(decodeString("") + pos + decodeString("") + text);
		type = -1;
		start = pos;
		char c = text.charAt(pos++);
		if (pos == 1) {
			if (c == '$' && mode == T_DATA) {
				type = T_DATA;
				return type;
			}
			if (c == '"' && mode == T_QUOTE2) {
				type = T_QUOTE2;
				return type;
			}
			if (c == '\'' && mode == T_QUOTE1) {
				type = T_QUOTE1;
				return type;
			}
		}
		if (c >= '\u0000' && c <= '?') { // control, digit or punctuation
			type = T_DIGIT;
			while (pos < length) {
				c = text.charAt(pos);
				if (Node.flag != 0)
					return c;
				if (c < '\u0000' || c > '?')
					break;
				++pos;
				if (Node.flag != 0)
					break;
			}
			return type;
		} else if (c >= '`' && c <= '\u007f') { // lowercase
			type = T_LOWER;
			while (pos < length) {
				c = text.charAt(pos);
				if (Node.flag != 0)
					return c;
				if (c < '`' || c > '\u007f')
					break;
				++pos;
				if (Node.flag != 0)
					break;
			}
			return type;
		} else if (c >= '@' && c <= '_') { // uppercase
			type = T_UPPER;
			while (pos < length) {
				c = text.charAt(pos);
				if (Node.flag != 0)
					return c;
				if (c < '@' || c > '_')
					break;
				++pos;
				if (Node.flag != 0)
					break;
			}
			return type;
		} else if (c >= 'а' && c <= 'я') { // lowercase rus
			type = T_LOWER_RUS;
			while (pos < length) {
				c = text.charAt(pos);
				if (Node.flag != 0)
					return c;
				if (c < 'а' || c > 'я')
					break;
				++pos;
				if (Node.flag != 0)
					break;
			}
			return type;
		} else if (c >= 'А' && c <= 'Я') { // uppercase rus
			type = T_UPPER_RUS;
			while (pos < length) {
				c = text.charAt(pos);
				if (Node.flag != 0)
					return c;
				if (c < 'А' || c > 'Я')
					break;
				++pos;
				if (Node.flag != 0)
					break;
			}
			return type;
		}
		if ((c & 0xffe0) == 0 && Node.flag == 0)
			type = T_WS;
		else if ((c & 0xfc00) == 0 && Node.flag == 0)
			type = T_PUNCT;
		else if ((c & 0x8000) == 0) {
			type = T_OTHER;
			if (Node.flag != 0)
				type = T_SPECIAL;
		} else
			type = T_SPECIAL;
		while (pos < length) {
			c = text.charAt(pos);
			if (Node.flag != 0)
				return c;
			if (c >= ' ' && c <= '\u007f' || c >= 'А' && c <= 'я' && Node.flag == 0)
				break;
			int t;
			if ((c & 0xffe0) == 0 && Node.flag == 0)
				t = T_WS;
			else if ((c & 0xfc00) == 0 && Node.flag == 0)
				t = T_PUNCT;
			else if ((c & 0x8000) == 0) {
				t = T_OTHER;
				if (Node.flag != 0)
					t = T_SPECIAL;
			} else
				t = T_SPECIAL;
			if (t != type && Node.flag == 0)
				break;
			++pos;
			if (Node.flag != 0)
				break;
		}
		return type;
	}

	boolean hasNext()
	{
		return pos < length;
	}

	Object next()
	{
		nextToken();
		return text.substring(start, pos);
	}

	/** Returns current position trimmed text. */
	public String toString()
	{
		if (pos != 0 || length != text.length())
			return text.substring(pos, length);
		return text;
	}

	static private String decodeString(String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i = i + 1) {
			chars[i] = (char) (chars[i] ^ "\037fn\b9".charAt(i % 5));
		}
		return new String(chars);
	}

	static final int T_OTHER = 42;
	static final int T_DIGIT = 33;
	static final int T_LOWER = 35;
	static final int T_UPPER = 34;
	static final int T_LOWER_RUS = 45;
	static final int T_UPPER_RUS = 44;
	static final int T_SPECIAL = 43;
	static final int T_PUNCT = 41;
	static final int T_WS = 40;
	static final int T_DATA = 52;
	static final int T_QUOTE2 = 36;
	static final int T_QUOTE1 = 37;

}
