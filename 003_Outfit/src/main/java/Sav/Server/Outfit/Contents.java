/*
 * Builds the Contents frame. The constructor runs a script query that lists the content items of
 * the session's database, captures the report as text and closes the session. show writes each
 * line as a link back to the servlet with s=Contents and the line as c, opened in the Attributes
 * frame, and ends with a notice when the list is empty or the run was interrupted.
 */
package Sav.Server.Outfit;

import Sav.TParser.Code;
import Sav.script.Session;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//=================================================================
public class Contents
{
	Session ss; HttpServletRequest req; HttpServletResponse res;	
	String text;


	public Contents(Session ss, HttpServletRequest req, HttpServletResponse res) throws IOException
	{	this.ss = ss; this.req = req;  this.res = res;
		fill();
	}//constructor

//---------------------------------------------------------------------
	public void show() throws IOException
	{	
		String servlet = req.getServletPath();
		PrintWriter writer = res.getWriter();
		writer.println("<HTML>");
		
		writer.println("<HEAD>");
		writer.println(" <TITLE>Contents</TITLE>");
		writer.println(" <META NAME='Author' CONTENT='Sav ZServer'>");
		writer.println("</HEAD>");
		
		writer.println("<BODY NOWRAP>");	
		writer.println("<small>Sav ZServer is trial and restricted.<BR/>");
		writer.println("Please register to use commercial copy.<BR/></small>");
		try{
		if ( text.length()==0 ) {}
		else
		{
			// Both \n and \r are delimiters, so CRLF endings yield no empty tokens.
			StringTokenizer st = new StringTokenizer(text, "\n\r");
			while ( st.hasMoreTokens() )
			{
				// Stops writing links as soon as the commutator is off, leaving a partial list.
				if ( ss.getCommutator().isOff() ) break; //was interrupted
				
				String content = st.nextToken();
				// Only the second character is checked: "$Name" is skipped, "$name" is kept.
				if ( content.length()>=2 && content.charAt(0) =='$' &&
					 content.charAt(1) >= 'A' &&  content.charAt(1) <= 'Z' ) continue; //for $...
				
				writer.print("<A HREF = '" + servlet + "?s=Contents&c=");
				writer.print( Code.toQueryString(content) );
				writer.print("' TARGET='Attributes'" );
				writer.print( ">" ); 
				writer.print( Code.toHTMLText(content) );
				writer.println( "</A><BR>" );
		}	}
		}finally{
		// Inside finally, so the empty notice and closing tags are written even if writing a link
		// throws.
		if ( text.length()==0 )
			writer.println( "Contents of the " + ss.database() +" are not.");
					
		if ( ss.getCommutator().isOff() ) //was interrupted
			writer.println( "Process was interrupted and retrieval is not complete possibly.");

		writer.println("</BODY>");
		writer.println("</HTML>");
		writer.close();
		}
	}//show

//---------------------------------------------------------------------
	void fill() throws IOException
	{
		ReportString report = new ReportString(Navigate.outLimit);
		ss.setReportPrinter(report);
		try {
			ss.z( "$po($Content/)" );
			
			text = report.take();
		} finally {
			ss.clearReportPrinter();
			ss.close(); //release session, also when the command throws
		}
	}//fill
}
