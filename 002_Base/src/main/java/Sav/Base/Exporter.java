/*
 * Command-line export tool. It opens the database named by the first argument with useBase and
 * attaches console status and message objects to the Session. It then builds a one-line script
 * that loads the export library and calls its table-writing statement with the remaining
 * arguments. The second argument becomes a quoted $file operand, while each later argument is
 * appended after a comma unchanged. After execution, the result is judged from the session's error
 * flag and its current statement.
 */
package Sav.Base;

import Sav.script.ConsoleLineStatus;
import Sav.script.ConsolePrinter;
import Sav.script.ConsoleStatus;
import Sav.script.Script;
import Sav.script.Session;

import java.io.IOException;
import java.io.PrintStream;

public class Exporter
{
  public static void main (String [] argv) throws IOException
  {
    (new Exporter()).execute(argv);
  }

  /** 
   * Waiting for arguments: <db_path> [<file_name>|<directory>] 
   * [ [<request>] [<key_name>]
   * [<field(s)>] ].
   */
  void execute (String [] argv) throws IOException
  {
    // check arguments
    boolean doUsageMessage = false;

    PrintStream p = System.out;
    int argc = argv.length;
    int argn = 0;

    // Note! Request <request> is a Zigzag expression, for example R:r.

    
    if (argc < 2) {
      // With fewer than two arguments the usage text is printed and the process exits with status
      // 0, so argv[0] and argv[1] below are always present.
      p.println ("Error: missing argument");
      doUsageMessage = true;
    }

    if (doUsageMessage) {
      p.println ("Usage: ");
      p.println ("java Sav.Base.Exporter <db_path> <file_path> [<request> [<key_column_name> [<column_name> ...]]]");
      p.println("Where:");
      p.println ("<file_path> ::= <directory> | <.tab file>");
      p.println ("<request> ::= <Zigzag expression (for example R:r)>");
      p.println ("<key_column_name> ::= <class name (for example R)>");
      p.println ("<column_name> ::= <Zigzag expression, perhaps many of names (for example (R)~A1)>");
      p.println();
      p.println ("Example: ");
      p.println ("java Sav.Base.Exporter Common.ass Common");
      p.println ("or");
      p.println ("java Sav.Base.Exporter Common.ass Common/DS.tab \"database system:*\"");

      System.exit(0);
    }

    Session session = new Session();
    session.setContext(this);
    session.useBase(argv[argn++]);

    // set up interface objects
    ConsoleStatus ps = new ConsoleStatus ();
    ConsoleLineStatus ds = new ConsoleLineStatus (1000);
    ConsolePrinter wp = new ConsolePrinter ();

    session.setProcessStatus(ps);
    session.setDataLineStatus(ds);
    session.setMessagePrinter(wp);


    StringBuffer sb = new StringBuffer();
    
    // Example: Common/DS.tab becomes $file "Common/DS.tab". An argument that already starts with a
    // quote is kept as typed, and one starting with '$' is passed without the $file prefix.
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

    // copy other arguments
    for( ; argn < argc; argn ++) {
      sb.append(",");
      sb.append(argv[argn]);
    }

    // With arguments Common.ass, Common/DS.tab and database system:* the script reads
    // $l("export"); $pt($file "Common/DS.tab",database system:*);
    String stringScript = 
      "$l(\"export\"); $pt("
      + sb
      + ");";
    
    session.execute(new Script
                    (stringScript));

    // A current statement left non-null after execute is reported as unsuccessful, just as
    // recorded errors are.
    if (session.hasErrors() || session.curStatement() != null) {
      p.println ("Execution unsuccessful!");
    }
    else {
      p.println ("Execution successful!");
    }

    session.close();
  } // end of 'execute'
}
