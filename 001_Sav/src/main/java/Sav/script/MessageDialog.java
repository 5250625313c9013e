/*
 * Shows a modal AWT message with its text split into tokens, at most 20, each on a centred label
 * in a one-column grid. The width is estimated at 7 pixels per character of the longest line, but
 * never less than 300. Closing the window disposes both the dialog and its owner frame.
 */
package Sav.script;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

class MessageDialog extends Dialog
{

MessageDialog ( String title, String stResponses )
{
    super ( new Frame(), title, true );

    StringTokenizer st =
          new StringTokenizer ( stResponses, decodeString ( "" ) ); //$NON-NLS-1$
    int nLines = st.countTokens();

    if ( nLines > 20 )
         nLines = 20;

    // Window events must be enabled so that processWindowEvent below receives the closing event
    // without a registered listener.
    enableEvents ( AWTEvent.WINDOW_EVENT_MASK );

    Panel pView = new Panel();
    pView . setLayout ( new GridLayout ( nLines, 1 ) );
    int   maxlen = 0;
    for ( int n = 0; n < nLines; n++ )
    {
        String line = st.nextToken();
        int len = line.length()*7;
        if ( len > maxlen )
            maxlen = line.length()*7;
        pView . add ( new Label ( line, Label.CENTER ) );
    }
    // For example, a 50-character longest line gives 350 pixels, while a 20-character one gives
    // 140, which is raised to 300.
    if ( maxlen < 300 )
        maxlen = 300;
    add ( pView, decodeString ( "" ) ); //$NON-NLS-1$
    // The height is 20 pixels plus 30 per row, centred in a 480-pixel band; 4 rows give h = 140
    // and y = 170.
    int h = 20 + 30 * nLines;
    setBounds ( 150, (480 - h) / 2, maxlen, h );
    setResizable ( false );
    // pack runs after setBounds, so the final size follows the layout's preferred size; the
    // computed location is kept.
    pack();
}

protected void processWindowEvent ( WindowEvent event )
{
     if ( event.getID() == WindowEvent.WINDOW_CLOSING )
     {
          dispose();
          // The owner is the Frame created in the constructor's super call, so that frame is
          // released along with the dialog.
          getOwner().dispose();
     }

     super.processWindowEvent ( event );
}
/**
 * Returns a string of the same length with each character XORed by a key chosen from its index
 * modulo 5.
 */
private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        for (int len = chars.length; i < len; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0: key = 23; break;
                case 1: key = 65; break;
                case 2: key = 25; break;
                case 3: key = 3; break;
                default: key = 84; break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars);
    }

}
