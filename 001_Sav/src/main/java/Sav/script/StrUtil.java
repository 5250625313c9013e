/*
 * Holds shared string constants, the starting number readNextId falls back to (version, set to 1
 * in the static block), and a check that rejects input containing forbidden characters.
 */
package Sav.script;

class StrUtil {
    static int version;
    static String prefix = StrUtil.xorDecode("");
    static String suffix = StrUtil.xorDecode("");
    static final String blank = "";
    static boolean enabled;

    static {
        version = 1;
    }

    /**
     * Returns null for null; otherwise checks every character of the trimmed input against the
     * forbidden set. The first offending character raises IllegalArgumentException with the
     * character and the trimmed input in its message.
     */
    static String validateChars(String input) {
        if (input == null) {
            return null;
        }
        input = input.trim();
        char[] chars = input.toCharArray();
        int i = 0;
        while (i < chars.length) {
            String invalidChars = StrUtil.xorDecode("");
            if (Node.flag != 0) {
                return invalidChars;
            }
            if (invalidChars.indexOf(chars[i]) >= 0) {
                throw new IllegalArgumentException(StrUtil.xorDecode("") + chars[i] + StrUtil.xorDecode("") + input + StrUtil.xorDecode(""));
            }
            ++i;
        }
        return input;
    }

    /**
     * Same five-position XOR scheme as ScriptRunner.xorDecode, with its own key characters.
     */
    private static String xorDecode(String str) {
        char[] cArray = str.toCharArray();
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            int n2 = i;
            cArray[n2] = (char)(cArray[n2] ^ (char)(switch (i % 5) {
                case 0 -> {
                    char c;
                    yield c = '4';
                }
                case 1 -> {
                    char c;
                    yield c = '\u001d';
                }
                case 2 -> {
                    char c;
                    yield c = ',';
                }
                case 3 -> {
                    char c;
                    yield c = 'W';
                }
                default -> {
                    char c;
                    yield c = '_';
                }
            }));
        }
        str = new String(cArray);
        return str;
    }
}
