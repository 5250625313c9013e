/*
 * Provides an editable text window half the screen wide and 190 pixels high, hidden rather than
 * disposed on close. It sets no location and no initial text. dirName starts null and fileName
 * holds a default name; neither is read in this class.
 */
package Sav.Base.I;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class History extends Dialog
{
  String dirName;
  String fileName = "History.z";

  TextArea textArea = new TextArea();

  class SymWindow extends WindowAdapter 
  {
    public void windowClosing(WindowEvent e)
    {
	  setVisible(false);
    }
  }

public History(Frame parent, boolean modal) 
{
	super(parent, modal);
	// Half the screen width, e.g. 640 on a 1280-wide screen, while the height stays fixed at 190.
	int width=(Toolkit.getDefaultToolkit().getScreenSize()).width/2;
	int height=190;
    setLayout(new BorderLayout(0,0));
	this.setBackground(Color.white);
	this.setForeground(Color.black);
	this.setFont(new Font("Dialog", Font.PLAIN, 11));
    this.setSize(width,height);
		
    // Left editable, and set in a fixed-width font so columns of text line up.
    add("Center", textArea);
	textArea.setFont(new Font("Courier", Font.PLAIN, 11));
    textArea.setBounds(0,0,width,height);
    
    this.setTitle("History");
	addWindowListener(new SymWindow());
}

public History(Frame parent, String title, boolean modal)
{
  this(parent, modal);
  setTitle(title);

}
}
