/*
 * Shows a fixed, read-only help text in a dialog. Closing the dialog hides it rather than
 * disposing it, so the same instance can be shown again. The two-argument constructor builds the
 * whole dialog, sets its text and places it at the bottom-right of the screen. The titled
 * constructor only replaces the title afterwards.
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

public class HAdvices extends Dialog
{
  /**
   * Zero rows and columns with no scroll bars: the size comes from the center region of the border
   * layout, and text longer than the area is not scrollable.
   */
  TextArea textArea = new TextArea("",0,0,TextArea.SCROLLBARS_NONE);

  class SymWindow extends WindowAdapter 
  {
    public void windowClosing(WindowEvent e)
    {
	  // Only hides the dialog, so its text and position are kept for the next showing.
	  setVisible(false);
    }
  }

public HAdvices(Frame parent, boolean modal) 
{
	super(parent, modal);
    setLayout(new BorderLayout(0,0));
	this.setBackground(Color.white);
	this.setFont(new Font("Dialog", Font.PLAIN, 11));
    this.setSize(300,260);
    this.setVisible(false);
		
	textArea.setEditable(false);
    add("Center", textArea);
	textArea.setBackground(Color.cyan);
	textArea.setFont(new Font("Dialog", Font.PLAIN, 12));
    textArea.setBounds(0,0,300,260);
    
    this.setTitle("General advices");
    textArea.setText("\tGENERAL ADVICES\n\n" +
    " Full description of Zigzag Language is in the \n Doc/Index.html.\n\n"+
    " Simple *.z Zigzag programs are in the Demo/Notes\n"+
    " directory, use File>Open... menu.\n\n"+
    " Text area is editable in Entry, History, and Report\n"+
    " windows, use standard keyboard:\n"+
    " Shift+arrow - Select,\n"+
    " Ctrl+C (Ctrl+Ins) - Copy,\n"+
    " Ctrl+X (Shift+Del) - Cut,\n"+
    " Ctrl+V (Shift+Ins) - Paste,\n"+
    " Ctrl+Z - Undo.");
	addWindowListener(new SymWindow());
	// Aligns the right edge with the screen and leaves 40 pixels above the bottom, using the
	// 300x260 size set earlier; on a 1024x768 screen the corner lands at (724, 468).
	Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
	setLocation(d.width-getBounds().width, 
	  d.height-getBounds().height-40);
}

public HAdvices(Frame parent, String title, boolean modal)
{
  this(parent, modal);
  setTitle(title);
}
}
