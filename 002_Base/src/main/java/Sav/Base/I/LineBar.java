/*
 * Adapts a status bar to LineStatus: each printed line replaces the bar's text, and flush clears
 * it.
 */
package Sav.Base.I;

import Sav.script.LineStatus;

import java.beans.PropertyVetoException;

import symantec.itools.awt.StatusBar;

public class LineBar extends LineStatus
{
  StatusBar sb;

  LineBar(StatusBar sb)
  {
    // Defaults the log interval to 1.
    this(sb, 1);
  }

  LineBar(StatusBar sb, int logInterval) 
  {
    this.sb=sb;
    setLogInterval(logInterval);
  }

  public void println(String str)
  {
    // A vetoed change is ignored, leaving the previous text showing.
    try {sb.setStatusText(str);}
    catch (PropertyVetoException e) {}
  }
  
  public void flush()
  {
    sb.clear();
  }
}
