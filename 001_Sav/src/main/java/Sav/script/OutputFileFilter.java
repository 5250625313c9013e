/*
 * Accepts exactly the file names that end with one fixed suffix; Backend uses it to pick which
 * files in the output directory it deletes.
 */
package Sav.script;

import java.io.File;
import java.io.FilenameFilter;

class OutputFileFilter implements FilenameFilter {

    /**
     * The backend argument is not kept, so the filter has no state.
     */
    OutputFileFilter(Backend be) {
        // NO-OP
    }

    public boolean accept(File dir, String name) {
        if (name.endsWith(decodeString(""))) {
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * XORs each character with a key picked by its index modulo 5.
     */
    private static String decodeString(String s) {
        char[] b = s.toCharArray();
        for(int i=0,n=b.length; i<n; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 73;
                    break;
            }
            b[i] = (char)(b[i]^key);
        }
        return new String(b);
    }

}
