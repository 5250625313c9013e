/*
 * Builds an HTML table that shows the answer to a query assembled from the request parameters. The
 * constructor reads the $Content and $Attribute parameters, turns the values of the parameter
 * named by $Content into a content request and every other parameter not starting with '$' into a
 * parameter request, then calls fill. fill wraps both requests in a $pt(...) query, runs it
 * through the session with a report printer installed, and keeps the report text and the session
 * warnings. show is called afterwards and writes one table row per report line after the header
 * line, stopping early when the session's commutator is off.
 */
package Sav.Server.Outfit;

import Sav.Server.Navigator;
import Sav.TParser.Code;
import Sav.TParser.Fielder;
import Sav.script.Session;
import Sav.script.Warning;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class
 View {
    Session                 ss;
    HttpServletRequest      req;
    HttpServletResponse     res;
    String                  content;
    String []               attributes;
    StringBuffer            contentRequest;
    StringBuffer            paramRequest;
    String                  text;
    Warning []              warnings;
    ServletContext          context;
    public View(ServletContext context, Session ss,HttpServletRequest req,HttpServletResponse res)
     throws IOException {
        this.context    = context;
        this.ss=ss;
        this.req=req;
        this.res=res;
        content = req.getParameter("$Content");
        attributes = req.getParameterValues("$Attribute");
        contentRequest=new StringBuffer();
        // With content Color and values red and blue, this becomes the Color operand, a colon,
        // then "[" red "," blue "]" and "():"; a single value gets no brackets, and no values
        // leaves just the operand and colon.
        contentRequest.append(HI.operand(content)).append(":");
        String[] values = req.getParameterValues(content);
        if(values!=null){
          if(values.length>1) contentRequest.append("[");
          contentRequest.append(HI.operand(values[0]));
          for(int i=1;i<values.length;i++){
            contentRequest.append(",").append(HI.operand(values[i]));
          }
          if(values.length>1) contentRequest.append("]");
          contentRequest.append("():");
        }
        // paramRequest is created only when a second parameter appears, so it stays null when the
        // content parameter is the only one, which fill tests.
        boolean first=true;
        boolean skipContent=true;
        for(Enumeration e=req.getParameterNames();e.hasMoreElements();){
          String name=(String)e.nextElement();
          // Parameters starting with '$' are control parameters such as $Content and $Attribute
          // and never become query terms.
          if(name.charAt(0)=='$') continue;
          // The content parameter already went into contentRequest, so it is skipped here.
          if(skipContent&&name.equals(content)){
            skipContent=false;
            continue;
          }
          if (first){
            first=false;
            paramRequest=new StringBuffer();
          }
          else{
             paramRequest.append(",");
          }
          String[] eValues = req.getParameterValues(name);
          paramRequest.append(HI.operand(name)).append(":");
          if(eValues.length>1) paramRequest.append("[");
          paramRequest.append(HI.operand(eValues[0]));
          for(int i=1;i<eValues.length;i++){
            paramRequest.append(",").append(HI.operand(eValues[i]));
          }
          if(eValues.length>1) paramRequest.append("]");
        }
        fill();
    }
    public void show()throws IOException{
        PrintWriter writer;
        req.getServletPath();
        writer = res.getWriter();
        writer.println("<HTML>");
        writer.println( "<HEAD>" );
        writer.println(" <TITLE>View</TITLE>");
        writer.println(" <META NAME='Author' CONTENT='Sav ZServer'>" );
        writer.println( "</HEAD>" );
        writer.println("<BODY>");
        try {
           writer.println("<TABLE RULES=ALL BORDER=1>");
           // The return still runs the finally block, so an empty answer yields an empty table
           // followed by any warnings.
           if (text.length() == 0) { return;}
           writer.println("<TR ALIGN=LEFT VALIGN=BOTTOM>");
           writer.print("<TD><B>");
           writer.println(Code.toHTMLText(content));
           writer.println("</B></TD>");
           if(attributes!=null){
             for (int i = 0;i < attributes.length; i++) {
               writer.print("<TD>");
               writer.println(Code.toHTMLText(attributes[i]));
               writer.println("</TD>");
             }
           }
           writer.println("</TR>");
           LineNumberReader r = new LineNumberReader(new StringReader(text));
           String l;
           boolean href = false;
           boolean web = false;
           l = r.readLine();
           // the header line tells whether $WebPage and $HRef columns follow the name
           Fielder f = new Fielder(l);
           // The first header field is the name column, and the second is tested for $WebPage; if
           // it matches, the third is tested for $HRef, otherwise the second is. Header fields
           // name, $WebPage, $HRef set both flags.
           if(f.hasNext()) {
             f.nextField();
             if(f.hasNext()){
               l = f.nextField();
               web = l.regionMatches(0, "$WebPage", 0, 8);
               if (web && f.hasNext()) {l = f.nextField(); }
               href = l.regionMatches(0, "$HRef", 0, 5);
             }
           }
           for (int nRows = 0;true;) {
              l = r.readLine();
              if (l == null) { break;}
              // Stopping here lets the finally block add the note that retrieval may be
              // incomplete.
              if (ss.getCommutator().isOff())break ;
              writer.println("<TR ALIGN=LEFT VALIGN=TOP>");
              f = new Fielder(l);
              if (f.hasNext()) {
                 int nVals = 0;
                 writer.println("<TD>");
                 String name = f.nextField();
                 if(!web && !href)writer.println(Code.toHTMLText(name));
                 else{
                    // With either flag set, the field after the name is the first link column;
                    // only with both set is there a second one, so with $HRef alone httpUrl holds
                    // the $HRef value.
                    String httpUrl = f.nextField();
                    String fileUrl = "";
                    if (web && href) {
                      fileUrl = f.nextField();
                    }
                    String targetUrl = null;
                    // The first non-empty link column wins; if both are empty the name is written
                    // as plain text.
                    if (httpUrl.length() > 0) {
                      targetUrl = httpUrl;
                    }else if (fileUrl.length() > 0) {
                      targetUrl = fileUrl;
                    }
                    // A link starting with javascript:, in any case and after trimming, is dropped
                    // and the name is shown without a link.
                    if (targetUrl != null
                        && targetUrl.trim().toLowerCase().startsWith("javascript:")) {
                      targetUrl = null;
                    }
                    if (targetUrl != null) {
                      writer.print("<A HREF=\"" + attrText(targetUrl) + "\"");
                      writer.print(" TARGET='_blank'");
                      writer.print("> ");
                      writer.print(Code.toHTMLText(name));
                      writer.println("</A>");
                    } else {
                      writer.println(Code.toHTMLText(name));
                    }
                 }
                 writer.println("</TD>");
                 nVals++;
                 while (f.hasNext()) {
                    l = f.nextField();
                    writer.print("<TD>");
                    // Each remaining field is split on commas and each piece is written
                    // separately, with the commas put back between them.
                    Fielder g = new Fielder(l, ',');
                    boolean first = true;
                    while (g.hasNext()) {
                       if (first) {
                          first = false;
                       }
                       else {
                          writer.print(",");
                       }
                       writer.print(HI.toHTMLLink(g.nextField()));
                    }
                    writer.println();
                    writer.println("</TD>");
                    nVals++;
                 }
                 writer.println("</TR>");
                 nRows++;
              }
         }
        }
        finally {
            // Runs after a normal end, an early return or an exception, so the table and page are
            // always closed.
            writer.println("</TABLE>");
            if (ss.getCommutator().isOff()) {
              writer.println(
               "Process was interrupted and retrieval is not complete possibly.");
            }
            HI.warn(writer,warnings);
            writer.println("</BODY>");
            writer.println("</HTML>");
            writer.close();
        }
    }
    private static String attrText(String s) {
      return Code.toHTMLText(s);
    }
    void fill() throws IOException { 
      // The report printer is installed before the query runs so that its output is captured into
      // text.
      ReportString report=new ReportString(Navigate.outLimit);
      ss.setReportPrinter(report);
      // query
      StringBuffer queryb = new StringBuffer();
      // For content C with value v, parameter p=x and attribute A, the query is
      // $pt(C:v():(p:x):,C,$WebPage,$HRef,A) with each name and value passed through HI.operand.
      // The column order matches what show expects: name, $WebPage, $HRef, then the attributes.
      queryb.append("$pt(").append(contentRequest);
      if(paramRequest!=null){
        queryb.append("(").append(paramRequest).append(")");
        queryb.append(":");
      }
      queryb.append(",");
      queryb.append(HI.operand(content));
      queryb.append(",$WebPage");
      queryb.append(",$HRef");
      if(attributes!=null){
        for(int i=0;i<attributes.length;i++){
          queryb.append(",");
          queryb.append(HI.operand(attributes[i]));
        } 
      }
      queryb.append(")");
      String query=queryb.toString();
      if(Navigator.debug){
         String agent = ((Context)ss.getContext()).getAgent();
         context.log("ZNAVIGATOR VIEW:(agent="+agent+",request="+query+")");
      }
      try {
        ss.z(query);
        text = report.take();
      } finally {
        ss.clearReportPrinter();
        warnings = ss.warnings();
        ss.close(); // also when the query throws
      }
    }
}
