/*
 * Provides the main navigator window: an Open and Help bar above a list of a base's contents.
 * Opening a base runs prepare, which stores the path and clears the list and schema, and then
 * fill, which runs a script session that logs in and lists the content objects. Double-clicking an
 * item reuses the one VSchema window, prepares it with that item and places it below this frame.
 * The Commutator is shared with child windows: it is switched on before each session and switched
 * off when the window is disposed. Closing the frame exits the JVM only when no parent frame was
 * given.
 */
package Sav.Base.N;

import Sav.script.Commutator;
import Sav.script.Session;
import Sav.script.Warning;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.StringTokenizer;

public class VClass extends Frame {
// attributes
Frame parent;
/**
 * Stays null until prepare runs; main exits if it is still null after the open dialog.
 */
String basePath;	// base full path name
VSchema vs;		// opened in right screen part
KeyAdapter1 ka;
Help hlp;
Dimension dim;
/**
 * Shared with VInstance sessions. Disposing this frame, or an active VInstance, switches it off,
 * and VInstance.fill1 checks it to stop loading.
 */
Commutator comm = new Commutator();

/**
 * Kept as quoted literals because they are pasted straight into the "$l(service,password,user);"
 * login statement.
 */
String service = "\"navigate\"", password = "\"\"", user = "\"\"";	// symbol string literals

Panel panel1 = new Panel();
Button bOpen = new Button();
Button bHelp = new Button();
List list = new List(4);
FileDialog openFileDialog = new FileDialog(this);

//-------------------------------------------------------------------
public static void main(String[] args) {
	String path = null;
	if(args.length > 0) path = args[0];
	VClass frame = new VClass();
	try {
		// With no argument the file dialog is shown, and a cancelled dialog leaves basePath null,
		// which ends the program.
		if(path == null) { frame.openAction(); if(frame.basePath == null) System.exit(0); }
		else { frame.prepare(path); frame.fill(); }
	} 
	catch(Exception e) {e.printStackTrace(); frame.dispose(); System.exit(0);}
}

//-------------------------------------------------------------------
// fill List target by items obtained by expression
void fillList(String expression, List target) throws Exception {
// Each call opens its own session, runs the login line followed by the given expression, reads the
// report, and closes the session before parsing the output.
Session session = new Session(); session.setContext(this);
session.useBase( basePath.replace('\\','/') );
// commutator
comm.setOff(false);
session.setCommutator(comm);
// run service
String expr = "$l("+service+","+password+","+user+");";
// Example: with default credentials, in = "$l(\"navigate\",\"\",\"\");\n$po($Content/)\n".
String in = expr + "\n" + expression + "\n";
// A failed script still closes the session, so the base it opened is released.
try { session.z(in); } catch (Exception e) { session.close(); throw e; }
String out = session.report();
// warnings ?
Warning[] warns = new Warning[0];
// Warnings are read only when the session has a current statement. Only the first warning is
// shown, and the list is then left unfilled.
if(session.curStatement() != null) warns = session.warnings();
session.close();
StringTokenizer st;
// warnings ?
if( warns.length > 0 ) { 
	new WMessage("Warning",in,warns[0].toString()).show();
	return;
}
if( out.length() == 0 ) return;
// filling
st = new StringTokenizer(out,"\n\r");

int n=0;
while( st.hasMoreTokens() ) {
	// Each output line becomes one list item, except tokens that isSpecific accepts, which are
	// skipped.
	String token = st.nextToken();
	// specific ?
	if( isSpecific(token) ) continue;
	// load like a string excluding specific tokens
	target.add(token); n++;  
}
// reminder
(new Reminder("Sav ZBase   Reminder",
	"This is a trial software with limited speed and database size.\n PLEASE REGISTER.")).show();
} 

//-------------------------------------------------------------------
// is handle a '$' followed only by latin letters ?
boolean isSpecific(String handle) {
// Example: "$Content" gives true; "$", "$a1" and "Content" give false.
int len = handle.length();
// too short
if( len == 0 ) return false;
// short
if( handle.charAt(0) == '$' ) {
	if( len == 1 ) return false;
	char c = handle.charAt(1);
	for(int i=1; i < len; i++ ) {
		c = handle.charAt(i);
		// && binds tighter than ||, so this rejects characters below 'A', between 'Z' and 'a', or
		// above 'z'.
		if( c < 'A' || c > 'Z' && c < 'a' || c > 'z' ) return false;
	}
	return true;
}
else return false;
}

//-------------------------------------------------------------------
// selected items as a single item or a bracketed list
String listToString( List list, int[] selected ) {
// Example: items "red" and "blue" selected give "[red,blue]"; one item gives "red"; none gives "".
StringBuffer sbr = new StringBuffer();
// no element selected ?
if( selected.length == 0 ) return "";
// more than one element selected ?
if( selected.length > 1 ) sbr.append("[");
for(int i=0; i < selected.length; i++) { 
	if( i > 0 ) sbr.append(",");
	sbr.append( list.getItem(selected[i]) );
}
if( selected.length > 1 ) sbr.append("]");
return sbr.toString();
}

//-------------------------------------------------------------------
// number of occurrences of c in encode
int countChar(String encode, char c) {
int len = encode.length(), n=0;
// Each pass counts one hit and searches again after it, so "a,b,c" with ',' gives 2, and a string
// without c gives 0.
for(int from=0, ind = encode.indexOf(c,from); ind < len && ind >= 0; n++) {
	ind = encode.indexOf(c,ind+1);
}
return n;
}

//-----------------------------------------------------------
public VClass(Frame parent, String password, String user) {
	this();
	this.parent = parent;
	// Each value is wrapped in double quotes so it forms a script string literal: user bob becomes
	// "bob" with the quotes included.
	this.password = "\""+password+'"'; this.user = "\""+user+'"';
}

//-----------------------------------------------------------
// for direct call from console
public VClass(String password, String user) {
	this();
	this.password = "\""+password+'"'; this.user = "\""+user+'"';
}

//-----------------------------------------------------------
public VClass(String title) {
	this();
	setTitle(title);
}

//----------------included-----------------------------------
public VClass() {
// Builds the layout by absolute bounds, wires mouse, key and action listeners, creates the one
// VSchema reused for every item, and parks the help dialog.
ka = new KeyAdapter1();
hlp = new Help(this, false);
dim = Toolkit.getDefaultToolkit().getScreenSize();

 
setLayout(new BorderLayout(0,0));
setFont(new Font("Dialog",Font.PLAIN,11));
setSize(116,200);
setVisible(false);
panel1.setLayout(null);

add("North",panel1);
panel1.setBackground(Color.lightGray);
panel1.setBounds(0,0,116,20);
bOpen.setLabel("Open");
panel1.add(bOpen);
bOpen.setBounds(0,0,54,20);
bHelp.setLabel("Help");
panel1.add(bHelp);
bHelp.setBounds(54,0,54,20);
add("Center",list);
list.setBounds(0,20,116,180);
openFileDialog.setMode(FileDialog.LOAD);
openFileDialog.setTitle("Base Open");

addWindowListener( new WindowCloseListener() ); 
MouseAdapter1 mouseAdapter1 = new MouseAdapter1();
bOpen.addMouseListener(mouseAdapter1);
bHelp.addMouseListener(mouseAdapter1);
openFileDialog.setDirectory(".");
ActionListener1 action = new ActionListener1();
list.addActionListener(action);
list.addKeyListener(ka);
vs = new VSchema(this,false);
// Places help at the bottom-right, 100 px above the screen bottom; a 1024x768 screen and a 280x300
// dialog give (744, 368).
int x = dim.width - hlp.getBounds().width, y = dim.height - hlp.getBounds().height - 100;
hlp.setLocation(x,y);
};

//-------------------------------------------------------------------
final class WindowCloseListener extends WindowAdapter {
	private final VClass owner;
	WindowCloseListener() { owner = VClass.this; }
	public void windowClosing( WindowEvent e ) {
		owner.setVisible(false); owner.dispose();
		// Exits the JVM only when this frame was started on its own without a parent.
		if( owner.parent == null ) System.exit(0);
	}
}

//-------------------------------------------------------------------
// also switches the commutator off
public void dispose() { super.dispose(); comm.setOff(true); }

//-------------------------------------------------------------------
final class KeyAdapter1 extends KeyAdapter {
	private final VClass owner;
	KeyAdapter1() { owner = VClass.this; }
	public void keyReleased(KeyEvent e) {
		if( e.getKeyCode() == KeyEvent.VK_F1 )  owner.helpAction(); 
	};
};

//-------------------------------------------------------------------
final class ActionListener1 implements ActionListener {
	private final VClass owner;
	ActionListener1() { owner = VClass.this; }
	public void actionPerformed(ActionEvent e) { 
		try { owner.makeVSchema(); }
		catch(Exception ex) { ex.printStackTrace(); }
	}
};

//-----------------------------------------------------------
void makeVSchema() throws Exception {
// The item is deselected before it is read, so the list shows no lasting selection after
// activation.
int ind = list.getSelectedIndex(); list.deselect(ind);
String title = list.getItem(ind);
vs.prepare(title);
addVSchema(vs);
vs.fill();
}

//-----------------------------------------------------------
void addVSchema(VSchema target) throws Exception {
Rectangle bnds = getBounds();
Rectangle tBnds = target.getBounds();
// Only a schema still at y = 0 is placed. On a 768 px screen with this frame at y = 100 and height
// 200, 768-100-200-30 = 438; a 300 px schema then goes at y = 300, and otherwise its bottom is
// kept 30 px above the screen edge.
if(tBnds.y == 0) {
	if( dim.height - bnds.y - bnds.height - 30 > tBnds.height)
		target.setLocation(bnds.x, bnds.y + bnds.height);
	else
		target.setLocation(bnds.x, dim.height - tBnds.height - 30);
}
}

//-------------------------------------------------------------------
final class MouseAdapter1 extends MouseAdapter {
	private final VClass owner;
	MouseAdapter1() { owner = VClass.this; }
	public void mouseClicked(MouseEvent e) {
		Object source = e.getSource();
		if(source == owner.bOpen) try { owner.openAction(); }
			catch(Exception ex) { ex.printStackTrace(); }
		else if(source == owner.bHelp) owner.helpAction();
	}
};

//-----------------------------------------------------------
public void openAction() throws Exception {
// The modal dialog blocks until closed, and getFile is null on cancel, so nothing is reloaded
// then.
openFileDialog.setFile("*.ass");
openFileDialog.show();
String fname = openFileDialog.getFile();
String fpath = openFileDialog.getDirectory();
if(fname != null) { 
	prepare(fpath+fname);
	fill();
}
}

//-----------------------------------------------------------
void helpAction() { hlp.show(); }

//-----------------------------------------------------------
// title, vs, list are prepared
public void prepare(String path) throws IOException {
// Clears the previous schema and items so a newly opened base does not mix with the old one.
basePath = path; if(vs != null) vs.clear(); list.removeAll();
// in title of VClass
setTitle("Content-"+basePath.replace('\\','/'));
}

//-----------------------------------------------------------
// list is filled with the base contents
public void fill() throws Exception {
// expression
String expr = "$po($Content/)";
// filling
fillList(expr, list);
// The frame is shown only after the synchronous fill, including any warning or reminder dialogs.
show();
}
}
