/*
 * Filename filter for directory listings: accept keeps a name only when it ends with the string
 * that suffix decodes by XOR with a repeating 5-character key.
 */
package Sav.script;

import java.io.File;
import java.io.FilenameFilter;

class SuffixFilter implements FilenameFilter {
    SuffixFilter(Backend scanner) {}

    public boolean accept(File dir, String name) {
        if (name.endsWith(suffix(""))) {
            return true;
        }
        return false;
    }

    private static String suffix(final String string) {
        char[] chars = string.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= (char) ("K\u001ccHo".charAt(i % 5));
        }
        return new String(chars);
    }
}
