/*
 * Runs an import into the session's database and streams its progress into the page. call builds a
 * $rt command for the file, attaches process, data-line and message printers, runs it, detaches
 * them and reports success only with no errors and no current statement left. The session is
 * closed at the end.
 */
package Sav.Server.Outfit;

import Sav.script.Session;

import java.io.IOException;
import java.io.PrintWriter;

//=================================================================
public class Import implements Service
{
	Session ss;
	String file;
	
	public Import(Session ss)
	{  this.ss = ss;
	   // Default file until setFile changes it.
	   file = "tab/Common";    
	}//constructor

	public void setFile(String file){this.file = file;}
	public String getFile(){return file;}
	
//---------------------------------------------------------------------
	public void call(HPage page) throws IOException
	{	page.setTitle("Import");
		page.open();		
		PrintWriter writer = page.writer();
		
		writer.println( "DATABASE: " + ss.database() );
		writer.println( "<BR />" );
		
		writer.println( "SERVICE: import" );
		writer.println( "<BR />" );
		
		StringBuffer buf = new StringBuffer();
		buf.append("$file ");
		// The name is quoted as is, so the default gives $rt($file "tab/Common");.
		buf.append( "\"" + file + '"' );
		String cmd = "$rt(" + buf + ");";
		
		HStatus status = new HStatus( writer );
		// Data-line progress is reported through an HLineStatus built with 1000.
		HLineStatus datalinestatus = new HLineStatus(writer, 1000);
		HPrinter printer = new HPrinter(writer);
		
		ss.setProcessStatus( status );
		ss.setDataLineStatus( datalinestatus );
		ss.setMessagePrinter( printer );
		
		ss.z( cmd );
		
		ss.clearProcessStatus();
		ss.clearDataLineStatus();
		ss.clearMessagePrinter();		
		
		if ( !ss.hasErrors() && ss.curStatement() == null ) //successful
			writer.println( "Execution successful!" );
		else writer.println( "Execution unsuccessful!" );

		page.close();
		ss.close(); //release session 
	}//call

}
