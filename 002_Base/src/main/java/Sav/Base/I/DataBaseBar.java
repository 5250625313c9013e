/*
 * Status sink that writes each message into a StatusBar, shortening long ones, and clears the bar
 * on flush.
 */
package Sav.Base.I;

import Sav.script.Status;

import java.beans.PropertyVetoException;

import symantec.itools.awt.StatusBar;

public class DataBaseBar extends Status
{
  StatusBar sb;

  DataBaseBar (StatusBar sb)
  {
    this.sb = sb;
  }

  public void println (String message)
  {
    if (message.length() > 40) 
    {
      // A 50-character message keeps characters from index 13 on (50 - 40 + 3), so "..." plus 37
      // characters gives exactly 40.
      message = "..." + message.substring (message.length() - 40 + 3);
    }

    try 
    {
      sb.setStatusText (message);
    } 
    catch (PropertyVetoException ignore) 
    {
    }
  }

  public void flush() 
  { 
    sb.clear(); 
  }
}
