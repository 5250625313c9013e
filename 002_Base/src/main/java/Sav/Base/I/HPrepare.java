/*
 * Shows a fixed, read-only guide for importing table data in a dialog that hides on close instead
 * of being disposed. The two-argument constructor builds the dialog, fills its text and places it
 * at the lower right of the screen. The titled constructor only replaces the title afterwards.
 */
package Sav.Base.I;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class HPrepare extends Dialog
{
  /**
   * The default constructor gives the area both scroll bars, unlike the help text area with none.
   */
  TextArea textArea = new TextArea();

  class SymWindow extends WindowAdapter 
  {
    public void windowClosing(WindowEvent e)
    {
      setVisible(false);
    }
  }

  public HPrepare(Frame parent, boolean modal) 
  {
    super(parent, modal);
    setLayout(new BorderLayout(0,0));
	setFont(new Font("SansSerif", Font.PLAIN, 11));
    setSize(400,250);
    setVisible(false);
		
	textArea.setEditable(false);
    add("Center", textArea);
	textArea.setBackground(Color.cyan);
	textArea.setFont(new Font("Dialog", Font.PLAIN, 12));
    textArea.setBounds(0,0,400,250);
    
    setTitle("Prepare navigation");
	textArea.setText("\tPREPARE NAVIGATION\n\n"+
" If you need to import table data for navigation, you can do it\n"+
" without knowledge of Zigzag language.\n\n"+
" 1. Generate Zigzag statements via the Script>Insert... menu.\n"+
" - To declare database, select existent *.ass file or enter\n"+
"   in the \"File name\" field a new name, for example MyDB.ass .\n"+
" - To read table data, select the *.tab file.\n"+
" 2. Execute generated statements.\n\n"+
" See and try to import the *.tab files from Demo/Common/ example.");
    addWindowListener(new SymWindow());
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // Flush with the right screen edge and 70 pixels above the bottom; with the 400x250 size on a
    // 1024x768 screen the corner is at (624, 448).
    setLocation(d.width-getBounds().width, 
      d.height-getBounds().height-70);
  }

  public HPrepare(Frame parent, String title, boolean modal)
  {
    this(parent, modal);
    setTitle(title);
  }
}
