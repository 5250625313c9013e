/*
 * Command-line import tool. An optional -r/-read or -a/-analyse switch is parsed first, then the
 * next argument names the database, which is opened with modifyBase. A script that loads the
 * import library and calls its table-reading statement is built from the remaining arguments. In
 * analyse mode the script is only analysed; otherwise it is executed. The closing message reports
 * failure if the session has errors or a statement is still pending.
 */
package Sav.Base;

import Sav.script.ConsoleLineStatus;
import Sav.script.ConsolePrinter;
import Sav.script.ConsoleStatus;
import Sav.script.Script;
import Sav.script.Session;

import java.io.IOException;
import java.io.PrintStream;

public class Importer
{
  /** @param argv
   *   Waiting for arguments: [<options>] <db_path> [<file_name>|<directory>] 
   *                                          [<key_column_number> [<column_number> ...]]
   * Where:
   * <options> ::= -r[ead] | -a[nalyse]
   */
  public static void main (String [] argv) throws IOException
  {
    (new Importer()).execute(argv);
  }

  void execute (String [] argv) throws IOException
  {
    // check arguments
    boolean doExecuting = true;
    boolean doAnalysing = false;
    boolean doUsageMessage = false;

    PrintStream p = System.out;
    int argc = argv.length;
    int argn = 0;

    // The switch counts as an argument, so three are needed with it and two without; either
    // shortage prints usage and exits with status 0.
    if (argc < 2 || (argv[argn].charAt(0) == '-' && argc < 3)) 
    {
      p.println ("Error: missing argument");
      doUsageMessage = true;
    }
    else if (argv[argn].charAt(0) == '-') 
    {
      // Only the exact spellings r, read, a and analyse are accepted after the dash; anything
      // else, such as -rd, prints usage.
      String option = argv[argn].substring(1);
      if (option.equals("r") || option.equals("read"))
      {
        doExecuting = true;
        doAnalysing = false;
      }
      else if (option.equals("a") || option.equals("analyse"))
      {
        doExecuting = false;
        doAnalysing = true;
      }
      else
      {
        p.println ("Error: unrecognized table options");
        doUsageMessage = true;
      }
      argn++;
    }

    if (doUsageMessage) {
      p.println ("Usage: ");
      p.println ("java [<options>] Sav.Base.Importer [<options>] <db_path> <file_path> [<key_column_number> [<column_number> ...]]");
      p.println("Where:");
      p.println ("<options> ::= -r[ead] | -a[nalyse]");
      p.println ("<file_path> ::= <directory> | <.tab file>");
      p.println();
      p.println ("Example: ");
      p.println ("java Sav.Base.Importer Common.ass Common");
      p.println ("or");
      p.println ("java Sav.Base.Importer -a Common.ass Common/DS.tab");

      System.exit(0);
    }

    Session session = new Session();
    session.setContext(this);
    session.modifyBase(argv[argn++]);

    // set up interface objects
    ConsoleStatus ps = new ConsoleStatus ();
    ConsoleLineStatus ds = new ConsoleLineStatus (1000);
    ConsolePrinter wp = new ConsolePrinter ();

    session.setProcessStatus(ps);
    session.setDataLineStatus(ds);
    session.setMessagePrinter(wp);

    StringBuffer sb = new StringBuffer();
    
    // Same quoting as the export tool: a plain path is wrapped as $file "path", a quoted one is
    // kept, and one starting with '$' is passed as is.
    if (argv[argn].charAt(0) != '$') {
      sb.append ("$file ");
      switch (argv[argn].charAt (0)) {
      case '"':
      case '\'':
        sb.append (argv[argn]);
        break;
      default:
        sb.append ('"').append (argv[argn]).append ('"');
      }
    } else {
      sb.append(argv[argn]);
    }
    argn++;

    // copy other arguments; non-negative numbers are normalized, anything else is passed as is
    for( ; argn < argc; argn ++) 
    {
      sb.append(",");
      try {
        // parseInt drops leading zeros and a plus sign, so "007" is emitted as 7, while "-1" or a
        // column name such as "A" is appended verbatim.
        int x = Integer.parseInt(argv[argn]);
        if (x < 0) {
          throw new NumberFormatException();
        }
        sb.append(x);
      }
      catch(NumberFormatException e) {
        sb.append(argv[argn]);
      }
    }
    
    String stringScript = 
      "$l(\"import\"); $rt("
      + sb
      + ");";

    Script script = new Script(stringScript);

    // In analyse mode doExecuting is false, so the execute call below is skipped and the final
    // check reflects only the analysis.
    if (doAnalysing)
    {
      session.analyse(script);
      if (!session.hasErrors()) p.println ("Analysis successful!");
      else                      p.println ("Analysis unsuccessful!");
    }
    
    // In the default read mode analyse is never called, so execution runs unless the session
    // already has errors.
    if (!session.hasErrors() && doExecuting) session.execute(script);

    if (session.hasErrors() || session.curStatement() != null) {
      p.println ("Execution unsuccessful!");
    }
    else {
      p.println ("Execution successful!");
    }

    session.close();
  } // end of 'execute'
}
