/*
 * Builds a non-resizable help dialog that holds a read-only cyan text area with key bindings and
 * usage steps for the navigator. The first constructor lays out the area, sets the title from the
 * class constants and the help text, and registers a listener that hides the dialog on close. The
 * second constructor runs the first and then replaces that title. The dialog starts hidden, and
 * callers show it when needed.
 */
package Sav.Base.N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Help extends Dialog {
static final String VERSION = "6.0", VERSION_DATE = "2003/09", COPYRIGHT_YEARS = "1998-2003";

public Help(Frame parent, boolean modal) {
	super(parent,modal); 
	setLayout(new BorderLayout(0,0));
	setFont(new Font("Dialog",Font.PLAIN,12));
	setSize(280,300);
	setVisible(false);
	textArea.setEditable(false);
	add("Center",textArea);
	textArea.setBackground(Color.cyan);
	textArea.setFont(new Font("Dialog",Font.PLAIN,11));
	textArea.setBounds(0,0,280,300);

	setTitle("Sav ZNavigator "+VERSION+" "+VERSION_DATE+", (c) "+COPYRIGHT_YEARS+" Example Soft"); 
	textArea.setText(" Arrow, Space      - Selecting\n LMouseClick       - Selecting\n"
	+ " LMouseDblClick        - Activating\n\n Imaging table of objects featured\n some attribute values.\n ------------------------------------------\n"
	+ " 1.Activate item in Contents window.\n 2.To define source attribute values,\n - Activate items in Attributes window.\n   You must look lists of attribute values.\n"
	+ " - Select the wanted attribute values.\n   Conjunction of values: \n   OR for one list, AND for different lists.\n"
	+ " 3.To image target table,\n - Select items in Attributes window.\n - Click View button.");
	// Closing only hides the dialog and does not dispose it, so the owner can show the same
	// instance again.
	addWindowListener( new CloseListener() );
};

public Help(Frame parent, String title, boolean modal) {
	// The chained constructor has already set the default title, so this call replaces it.
	this(parent, modal);
	setTitle(title);
}

//-------------------------------------------------------------------
TextArea textArea = new TextArea();

//-------------------------------------------------------------------
class CloseListener extends WindowAdapter {
	public void windowClosing( WindowEvent e ) { setVisible(false); }
}
}
