/*
 * Appends printed lines as rows of a Message list; flush clears the rows and their caret positions
 * together, keeping both aligned.
 */
package Sav.Base.I;

import Sav.script.Printer;

public class MessageWin implements Printer
{
  Message msg;
  
  MessageWin(Message msg)
  {
    this.msg=msg;
  }
  public void println(String mes)
  {
    msg.list.add(mes);
  }
  public void flush()
  {
    msg.list.removeAll();
    msg.position = null;
  }
}
