/*
 * Lists messages in a dialog and lets a maintainer jump from a message to its place in the owning
 * Entry window's text. The parent must be an Entry, because the constructor casts it. The position
 * array runs parallel to the list rows and may be null. When it is null, activating a row only
 * brings the Entry window forward. A bottom panel with a null layout holds two status bars side by
 * side.
 */
package Sav.Base.I;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;

import symantec.itools.awt.StatusBar;

public class Message extends Dialog
{
  List list = new List(4);
  Panel panel1 = new Panel();
  StatusBar sbLine = new StatusBar();
  StatusBar sbDataLine = new StatusBar();

  Entry entry;
  /**
   * Caret offset last set from a list row; it is kept after the jump.
   */
  int selectedPosition;
  /**
   * Offsets into entry.text, one per list row; a negative value means that row has no position.
   */
  int[] position;

  class Action implements ActionListener 
  {
    public void actionPerformed(ActionEvent event)
    {
      // Is -1 when no row is selected, which the bounds check below rejects.
      int i = list.getSelectedIndex();

      if (position != null && i >= 0 && i<position.length
        && position[i] >= 0)
      {
        // Positions refer to entry.text, so text added to the text area since then shifts them;
        // the difference is added to keep the caret aligned, and text deleted since then may
        // take it below the start, where it stops.
        int offset = entry.textArea.getText().length() - entry.text.length();
        // Example: a recorded position of 50 with 10 characters typed since gives 60; with 80
        // characters removed, 50 - 80 = -30 becomes 0.
        selectedPosition = Math.max(0, position[i] + offset);
        entry.textArea.setCaretPosition(selectedPosition);
      }

      // Runs even when no position matched, so activating any row brings the Entry window forward.
      entry.show();
      entry.textArea.requestFocus();
    }
  }

  class SymWindow extends WindowAdapter 
  {
    public void windowClosing(WindowEvent e)
    {
	  setVisible(false);
    }
  }

public Message(Frame parent, boolean modal) 
  {
  super(parent, modal);
  // Throws ClassCastException when the parent is not an Entry.
  entry = (Entry)parent;
    
  int width=(Toolkit.getDefaultToolkit().getScreenSize()).width/2;
  int height=100;

  setLayout(new BorderLayout(0,0));
  setFont(new Font("Dialog", Font.PLAIN, 11));
  setSize(width,height);
  add("Center", list);
  // The list gets all but the bottom 20 pixels, which the status bar panel below takes.
  list.setBounds(0,0,width,height-20);
  // With no layout manager, the setBounds calls on the two status bars alone decide where they
  // sit.
  panel1.setLayout(null);
  add("South", panel1);
  panel1.setBackground(Color.lightGray);
  panel1.setBounds(0,height-20,width,20);

  {try {sbLine.setBevelStyle(0);}
    catch (PropertyVetoException e) {}}
  {try {sbLine.setIPadBottom(0);}
    catch (PropertyVetoException e) {}}
  {try {sbLine.setPaddingRight(1);}
    catch (PropertyVetoException e) {}}
  {try {sbLine.setPaddingBottom(1);}
    catch (PropertyVetoException e) {}}
  {try {sbLine.setPaddingTop(1);}
    catch (PropertyVetoException e) {}}
  {try {sbLine.setIPadTop(0);}
    catch (PropertyVetoException e) {}}
  {try {sbLine.setPaddingLeft(1);}
    catch (PropertyVetoException e) {}}
  // Each setter above has its own try, so a veto of one style setting leaves the others applied.
  panel1.add(sbLine);
  sbLine.setBounds(0,0,100,20);
  
  {try {sbDataLine.setBevelStyle(0);}
    catch (PropertyVetoException e) {}}
  {try {sbDataLine.setIPadBottom(0);}
    catch (PropertyVetoException e) {}}
  {try {sbDataLine.setPaddingRight(1);}
    catch (PropertyVetoException e) {}}
  {try {sbDataLine.setPaddingBottom(1);}
    catch (PropertyVetoException e) {}}
  {try {sbDataLine.setPaddingTop(1);}
    catch (PropertyVetoException e) {}}
  {try {sbDataLine.setIPadTop(0);}
    catch (PropertyVetoException e) {}}
  {try {sbDataLine.setPaddingLeft(1);}
    catch (PropertyVetoException e) {}}
  panel1.add(sbDataLine);
  // Starts at x = 100, right after the first bar's 100-pixel width.
  sbDataLine.setBounds(100,0,100,20);
    
  setTitle("Message");
  addWindowListener(new SymWindow());
  Action action = new Action();
  // A List fires action events on a double-click or Enter on a row.
  list.addActionListener(action);
  }
public Message(Frame parent, String title, boolean modal)
{
  this(parent, modal);
  setTitle(title);
}
}
