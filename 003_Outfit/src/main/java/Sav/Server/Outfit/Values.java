/*
 * Builds an HTML form listing a content's attributes and the values of chosen attributes. The
 * constructor reads $Content, $Attribute0 and $Attribute, then fill passes one $po statement at a
 * time to ss.z with a ReportString as the session's report printer. After each statement it takes
 * that printer's text. fill also stores the warnings and closes the session, so show only writes
 * the page from the collected strings.
 */
package Sav.Server.Outfit;

import Sav.TParser.Code;
import Sav.script.Session;
import Sav.script.Warning;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Shows the attribute values of a content. */
public class Values {
Session ss;
HttpServletRequest req;
HttpServletResponse res;
/**
 * attribute0 is queried as "$po(attr/)" without the content; each attribute[i] is queried
 * restricted to the content.
 */
String content, attribute0;
String[] attribute;
String sAttrList, value0;
/**
 * value[i] matches attribute[i]; it stays null when the output was empty or the commutator stopped
 * the loop early.
 */
String[] value;
/**
 * Captured in fill before the session is closed, so show can still report them afterwards.
 */
Warning[] warnings;

public Values(Session ss, HttpServletRequest req, HttpServletResponse res)
          throws IOException
    {   this.ss = ss;
        this.req = req;
        this.res = res;

        // Read parameters
        content = req.getParameter("$Content");
        attribute0 = req.getParameter("$Attribute0");
        attribute = req.getParameterValues("$Attribute");

        // Fill the arrays above
        fill();
}

/**
 * indexOf returns -1 when no more matches remain, which ends the loop; for example, "a;b;c" with
 * ';' gives 2.
 */
int countChar(String source, char p)
    {   int r=0, len = source.length();
        int pos = source.indexOf(p);
        while (pos < len && pos >= 0) {
            r += 1;
            pos = source.indexOf(p,pos+1);
        }
        return r;
}

/** Displays attribute values */
public void show() throws IOException
    {   String URLPath = req.getServletPath();
        // HTML-screen
        PrintWriter out = res.getWriter();
        out.println("<HTML>");
        out.println("<HEAD>");
        out.println(" <TITLE>Values</TITLE>");
        out.println(" <META NAME='Author' CONTENT='Sav ZServer'>");
        out.println("</HEAD>");
        out.println("<BODY>");
        // Write Select form
        out.print("<FORM ACTION='");
        out.print(URLPath);
        out.println("' METHOD='POST' TARGET='View'>");
        out.println("<INPUT TYPE=HIDDEN NAME='$Source' VALUE='Values'>");
        out.print("<INPUT TYPE=HIDDEN NAME='$Content' VALUE='");
        out.print(Code.toHTMLText(content));
        out.println("'>");

        // Table with values
        out.println("<TABLE NOWRAP>");
        out.println("<TR VALIGN=BOTTOM ALIGN=LEFT>");
        out.print("<TD><B>");
        out.print(Code.toHTMLText(content));
        out.println("</B></TD>");
        if (attribute0 != null) {
            out.print("<TD>");
            out.print(Code.toHTMLText(attribute0));
            out.println(":");
            out.println("</TD>");
        }
        if (attribute != null) {
           for (int i=0; i<attribute.length; ++i) {
               out.print("<TD>");
               out.print(Code.toHTMLText(attribute[i]));
               out.println(":");
               out.println("</TD>");
        }  }
        out.println("</TR>");

        // Values
        out.println("<TR VALIGN=TOP ALIGN=LEFT>");
        // Attribute list
        out.print("<TD>");
        HPage hp = new HPage(out);
        // The list is named $Attribute, the parameter the constructor reads, so selected
        // attributes are requested on the next submission.
        hp.writeList("$Attribute", HI.vector(sAttrList), 7, true);
        out.println("</TD>");
        // Single value
        if (attribute0 != null) {
            out.println("<TD>");
            hp.writeList(attribute0, HI.vector(value0), 7, true);
            out.println("</TD>");
        }
        // Composite values
        if (attribute != null) {
            for (int i=0; i<attribute.length; ++i) {
                out.println("<TD>");
                hp.writeList(attribute[i], HI.vector(value[i]), 7, true);
                out.println("</TD>");
        }  }
        out.println("</TR>");


        out.println("</TABLE>");
        out.println("<INPUT TYPE=SUBMIT NAME='$Submit' VALUE='View'>");
        out.println("<INPUT TYPE=RESET VALUE='Reset'>");
        out.println("<INPUT TYPE=SUBMIT NAME='$Submit' VALUE='Help'>");
        out.println("</FORM>");

        // If the commutator went off during fill, later queries were skipped and their lists left
        // null.
        if (ss.getCommutator().isOff())
            out.println("Process was interrupted and retrieval is not complete possibly.");

        // Error reporting
        HI.warn(out, warnings);

        out.println("</BODY>");
        out.println("</HTML>");
        out.close();
}

void fill() throws IOException
    {   // Run database server
        // Exceeding the limit throws OutLimitException from println out of fill; the finally block
        // still runs.
        ReportString rps = new ReportString(Navigate.outLimit);  // Output limited to Navigate.outLimit
        ss.setReportPrinter(rps);
        try {
        // Collect attribute list
        sAttrList = null;
        // The commutator is checked before each statement, so once it is off, the remaining
        // results keep their null values.
        if (!ss.getCommutator().isOff()) {
            String stm = "$po($Attribute/($Content:"+HI.operand(content)+"():))";
            ss.z(stm);
            // Taking the text after each statement keeps every result limited to that statement's
            // output; empty output leaves the field null.
            String result = rps.take();
            if (result.length() != 0) {
                sAttrList = result;
            }
        }

        // Single attribute value
        if (attribute0 != null && !ss.getCommutator().isOff()) {
            // Collect values
            String stm = "$po("+HI.operand(attribute0)+"/)";
            ss.z(stm);
            String result = rps.take();
            if (result.length() != 0) value0 = result;
        }

        // Multiple attribute values
        if (attribute != null) {
            // Allocated before the loop so show can index value[i] even when the loop stops early.
            value = new String[attribute.length];
            for (int i=0; i<attribute.length && !ss.getCommutator().isOff(); ++i) {
                // Collect values
                String stm = HI.operand(attribute[i])+"/("+HI.operand(content)+":)";
                stm = "$po("+stm+")";
                ss.z(stm);
                String result = rps.take();
                if (result.length() != 0) value[i] = result;
        }  }
        } finally {
        // The printer is detached and the warnings read before close, so they are captured whether
        // or not a statement threw.
        ss.clearReportPrinter();
        warnings = ss.warnings();
        ss.close(); // also when a command throws
        }
}

}
