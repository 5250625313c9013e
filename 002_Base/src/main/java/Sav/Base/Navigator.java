/*
 * Starts the VClass navigator window. With no argument it runs openAction and exits if no window
 * became visible; with a path it prepares and fills the window directly. Any exception prints its
 * stack trace, disposes the window and exits with status 0.
 */
package Sav.Base;

import Sav.Base.N.VClass;

public class Navigator 
{
  public static void main (String[] argv) 
  {
    (new Navigator()).execute(argv);
  }
    
  void execute (String[] argv) 
  {
    String path = null;
    if (argv.length > 0) 
    {
      path = argv[0];
    }

    VClass w = new VClass();
    
    try 
    {

      if (path == null) 
      {
        w.openAction();
        if (!w.isVisible()) System.exit(0);
      } 
      else 
      {
        w.prepare(path);
        w.fill();
      }

    } 
    catch (Exception e) 
    {
      e.printStackTrace();
      w.dispose();
      System.exit(0);
    }
  } // end of 'execute'


} // end of Navigator
