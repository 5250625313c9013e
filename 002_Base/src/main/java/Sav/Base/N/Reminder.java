/*
 * Shows a modal dialog with one centred label per line of text, using at most the first 20 lines.
 * It has its own hidden frame as owner, so it needs no parent window. Closing the window disposes
 * it.
 */
package Sav.Base.N;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

class Reminder extends Dialog {

Reminder(String title, String text) {
	super( new Frame(), title, true );

	StringTokenizer st = new StringTokenizer(text,"\n\r");
	int used, widthMax = 0;
	int n = st.countTokens();
	if(n > 20) n = 20;

	enableEvents( AWTEvent.WINDOW_EVENT_MASK );
// text
	Container panel = new Panel();
	panel.setLayout(new GridLayout(n,1));
	for(int i=0; i < n; i++) {
		String token = st.nextToken();
		if( 7*token.length() > widthMax) widthMax = 7*token.length();
		panel.add(new Label(token,Label.CENTER));
	}
// adjust width of frame
	if(widthMax < 300) widthMax = 300;
	add(panel,"Center");
	used = n*30+20; 
	// Width allows 7 px per character with a 300 px minimum, and height allows 30 px per line plus
	// 20. For two lines, used = 80 and y = (480-80)/2 = 200. pack() then resizes the dialog to its
	// preferred size and keeps this location.
	setBounds( 150, (480 - used)/2, widthMax, used );
	setResizable(false);
	pack();
};

// for exit
protected void processWindowEvent( WindowEvent e ) {
        // enableEvents in the constructor routes window events here without a listener, so closing
        // the dialog disposes it.
        if( e.getID() == WindowEvent.WINDOW_CLOSING) dispose();
        super.processWindowEvent( e );
};
}
