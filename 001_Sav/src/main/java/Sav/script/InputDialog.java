/*
 * Builds a modal AWT prompt. The response text is split into tokens, each shown on its own centred
 * label in a one-column grid, above a cue label and a ten-column text field. The field's action
 * events go to a DialogOkListener built on this dialog.
 */
package Sav.script;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.StringTokenizer;

class InputDialog extends Dialog
{

    int index;
    String question;
    String answer;
    String prompt;
    TextField input;

    InputDialog(String title, String stResponses, String cue)
    {
        super (new Frame(), title, true);
        input = new TextField(10);
        StringTokenizer st = new StringTokenizer(stResponses, decodeString("")); //$NON-NLS-1$
        int nLines = st.countTokens();
        // At most 20 rows are shown; both the grid and the window height use this capped count.
        if (nLines > 20)
            nLines = 20;
        setLayout (new BorderLayout());
        Panel pView = new Panel();
        pView.setLayout (new GridLayout (nLines, 1));
        for (int n = 0; n < nLines; n++)
            pView.add(new Label(st.nextToken(), Label.CENTER));
        add (pView, decodeString("")); //$NON-NLS-1$
        Panel pAnswer = new Panel();
        pAnswer.add (new Label (cue, Label.RIGHT));
        pAnswer.add (input);
        add (pAnswer, decodeString("")); //$NON-NLS-1$
        DialogOkListener okL = new DialogOkListener (this);
        input.addActionListener (okL);

        // The height is 60 pixels plus 30 per row, centred vertically in a 480-pixel band; for
        // example, 3 rows give h = 150 and y = 165.
        int h = 60 + 30 * nLines;
        setBounds (150, (480 - h) / 2, 300, h);
    }
    /**
     * Returns a string of the same length in which each character is XORed with a key chosen by
     * its index modulo 5, so index 5 reuses the key of index 0.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        for (int len = chars.length; i < len; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0: key = 92; break;
                case 1: key = 54; break;
                case 2: key = 75; break;
                case 3: key = 23; break;
                default: key = 74; break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars);
    }
}
