/*
 * Builds a modal dialog that shows the given text as one centered label per line. The dialog is
 * owned by a new hidden frame and is disposed when closed.
 */
package Sav.Base.I;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

class Reminder extends Dialog
{
  Reminder(String title, String text)
  {
    super(new Frame(), title, true);
    // Tokenizing on line breaks skips empty lines, so blank lines in the text produce no label.
    StringTokenizer s = new StringTokenizer(text, "\n\r");
    int n = s.countTokens();
    // At most 20 lines are shown; later tokens are never read.
    if(n > 20) n = 20;
    
    enableEvents(WindowEvent.WINDOW_EVENT_MASK);
    Container cp = new Panel();
    cp.setLayout(new GridLayout(n, 1));
    int l, maxl = 0; String t;
    for(int i=0; i < n; i++)
    {
      t = s.nextToken();
      l = t.length();
      // Estimates 7 pixels per character, e.g. a 50-character line asks for 350 pixels; the width
      // never drops below 300.
      if(l*7 > maxl) maxl = l*7;
      cp.add(new Label(t, Label.CENTER));
    }
    if(maxl < 300) maxl = 300;
    add(cp, "Center");
    
    // Example: 5 lines give 20 + 150 = 170 pixels, placed at y = (480 - 170) / 2 = 155.
    int maxh = 20 + n*30;
    setBounds(150, (480-maxh)/2, maxl, maxh);
    setResizable(false);
    // pack() resets the size to the layout's preferred size, so from setBounds only the location
    // remains in effect.
    pack();
  }

  protected void processWindowEvent(WindowEvent e)
  {
    // With no window listener added, closing is handled here; the super call still dispatches the
    // event to any listeners.
    if(e.getID() == WindowEvent.WINDOW_CLOSING) dispose();
    super.processWindowEvent(e);
  }
}
