/*
 * Dialog showing text in a single non-editable TextArea that fills it, sized to half the screen
 * width and 90 pixels high. The caller fills textArea, and closing the window only hides the
 * dialog.
 */
package Sav.Base.I;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class Correction extends Dialog
{
  TextArea textArea = new TextArea ();

  public Correction (Frame parent, boolean modal)
  {
    super (parent, modal);

    // Width is fixed from the screen size at construction time, for example 640 on a screen 1280
    // pixels wide.
    int width = Toolkit.getDefaultToolkit ().getScreenSize ().width / 2;
    int height = 90;

    setLayout (new BorderLayout(0,0));
    setFont (new Font ("Dialog", Font.PLAIN, 11));
    {
      setSize (width, height);
    }

    textArea.setEditable (false);
    add ("Center", textArea);
    {
      textArea.setBounds (0,0,width,height);
    }

    setTitle ("Allowable Correction");

    addWindowListener (new SymWindow ());
  }

  public Correction (Frame parent, String title, boolean modal)
  {
    this (parent, modal);
    setTitle (title);
  }


  class SymWindow extends WindowAdapter
  {
    public void windowClosing (WindowEvent event)
    {
      Object object = event.getSource ();
      // Hides rather than disposes, so the same instance keeps its text and can be shown again.
      if (object == Correction.this)
        setVisible (false);
    }
  }
}
