/*
 * Builds the Attributes frame for one content item. The constructor takes the item from request
 * parameter c and at once runs a script query on the session, capturing its report output as text
 * and collecting the session warnings before the session is closed. show then renders the captured
 * text as an HTML form that posts back to the same servlet into the Values frame, with the item in
 * a one-row list and its attribute lines in a list below.
 */
package Sav.Server.Outfit;

import Sav.TParser.Code;
import Sav.script.Session;
import Sav.script.Warning;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//=================================================================
public class Attributes
{
	Session ss; HttpServletRequest req; HttpServletResponse res;	
	String content, text; Warning[] warnings;
	

	public Attributes(Session ss, HttpServletRequest req, HttpServletResponse res) throws IOException
	{	this.ss = ss; this.req = req;  this.res = res;
		// Null when the request has no c parameter; the same value is the query operand in fill
		// and the hidden $Content field written by show.
		content = req.getParameter("c");
		// Runs during construction, so text and warnings are already set when show is called.
		fill();
	}//constructor

//---------------------------------------------------------------------
	public void show() throws IOException
	{	
		String servlet = req.getServletPath();
		PrintWriter writer = res.getWriter();
		writer.println("<HTML>");
		
		writer.println("<HEAD>");
		writer.println(" <TITLE>Attributes</TITLE>");
		writer.println(" <META NAME='Author' CONTENT='Sav ZServer'>");
		writer.println("</HEAD>");
		
		writer.println("<BODY>");	
		
		writer.print("<FORM ACTION='" + servlet + "' METHOD='POST'"); 
		                                       writer.println(" TARGET='Values'>");
		writer.println("<INPUT TYPE=HIDDEN NAME='$Source' VALUE='Attributes'>");
		// Echoes the item back in the post, so the request for values carries which item the
		// chosen attributes belong to.
		writer.print("<INPUT TYPE=HIDDEN NAME='$Content' VALUE='" + Code.toHTMLText(content)); 
		                                                                   writer.println("'>");
		
		writer.println("<TABLE>");
			writer.println("<TR>");
				writer.println("<TD>");
				HPage page = new HPage(writer);
				// HI.vector splits on line breaks and drops lines of $ followed only by letters,
				// so "$Name" is dropped while "$x1" is kept.
				page.writeList("$Attribute0", HI.vector(content), 1, true);
				writer.println("</TD>");
			writer.println("</TR>");
			writer.println("<TR>");
				writer.println("<TD>");
				Vector v;
				v = HI.vector(text);
				// The list is given as many rows as the report has lines.
				page.writeList("$Attribute", v, v.size(), true);
				writer.println("</TD>");
			writer.println("</TR>");
		writer.println("</TABLE>");
	
		writer.println("<INPUT TYPE=SUBMIT NAME='$Submit' VALUE='Values'>");
		writer.println("<INPUT TYPE=RESET VALUE='Reset'>");
		writer.println("<INPUT TYPE=SUBMIT NAME='$Submit' VALUE='Help'>");
		writer.println("</FORM>");
		
		if ( ss.getCommutator().isOff() ) //was interrupted
			writer.println("Process was interrupted and retrieval is not complete possibly.");
		HI.warn(writer, warnings);		
		
		writer.println("</BODY>");
		writer.println("</HTML>");
		writer.close();
	}//show

//---------------------------------------------------------------------
	void fill() throws IOException
	{
		ReportString report = new ReportString(Navigate.outLimit);
		ss.setReportPrinter(report);
		try {
			// For content "red shirt" the command is $po($Attribute/($Content:red shirt():));
			// content "a/b" is quoted by HI.operand as "a/b".
			ss.z( "$po($Attribute/($Content:"+ HI.operand(content) + "():))" );
			
			text = report.take();
		} finally {
			// Runs in finally, so the printer is detached, warnings are read and the session is
			// released even when the command throws; warnings are taken before close.
			ss.clearReportPrinter();
			warnings = ss.warnings();
			ss.close(); //release session, also when the command throws
		}
	}//fill
}
