/*
 * Starts the interactive interpreter window by constructing Entry with the database path. The path
 * comes from the first argument, or is Common.ass when the argument is missing or null.
 */
package Sav.Base;

import Sav.Base.I.Entry;

import java.io.IOException;

public class Interpreter 
{
  public static void main (String[] argv) throws 
  IOException 
  {
    (new Interpreter()).execute(argv);
  }
    
  void execute (String[] argv) throws 
  IOException 
  {
    // check arguments
    String path = null;
    if (argv.length > 0 && argv[0] != null)
    {
      path = argv[0];
    }

    if (path == null)
    {
      path = "Common.ass";
    }

    new Entry (path);
  } // end of 'execute'


} // end of Interpreter
