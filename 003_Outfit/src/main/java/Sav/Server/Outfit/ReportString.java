/*
 * Collects report lines in an in-memory buffer; take returns the text gathered so far and starts
 * an empty buffer.
 */
package Sav.Server.Outfit;

import Sav.script.Printer;

import java.io.PrintWriter;
import java.io.StringWriter;

// Report printing support class
public class ReportString implements Printer {
StringWriter sw;
PrintWriter pw;
int outLimit;
/**
 * Counts the characters of every printed line, without separators, across all take calls and is
 * never reset. Once it exceeds a positive limit, println throws OutLimitException; a limit of 0
 * means no check.
 */
int outSize;
public ReportString()
    { sw = new StringWriter(); pw = new PrintWriter(sw); }
public ReportString(int max_out_size)
    { this.outLimit = max_out_size;
      sw = new StringWriter();
      pw = new PrintWriter(sw);
}
public void println(String s)
    { pw.println(s);
      outSize += s.length();
      if (outLimit>0 && outSize > outLimit) throw new OutLimitException("Out size > out limit, "+outLimit);
}
public void flush()
    { }
public String take()
    { String r = sw.toString();
      sw = new StringWriter();
      pw = new PrintWriter(sw);
      return r;
}}
