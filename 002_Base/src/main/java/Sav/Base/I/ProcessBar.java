/*
 * Adapts a status bar to Status: each printed line replaces the bar's text, a vetoed change is
 * ignored, and flush clears the bar.
 */
package Sav.Base.I;

import Sav.script.Status;

import java.beans.PropertyVetoException;

import symantec.itools.awt.StatusBar;

public class ProcessBar extends Status
{
  StatusBar sb;

  ProcessBar(StatusBar sb)
  {
    this.sb=sb;
  }

  public void println(String str)
  {
    try {sb.setStatusText(str);}
    catch (PropertyVetoException e) {}
  }
  
  public void flush()
  {
    sb.clear();
  }
}
