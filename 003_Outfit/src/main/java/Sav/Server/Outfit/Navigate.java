/*
 * Writes the top-level frameset of the browser interface and holds outLimit, the output limit
 * given to report buffers. An 18% left column holds a 56-pixel title image above a Contents frame
 * loaded from the servlet with s=Navigation and an Attributes frame; the right column holds a
 * 180-pixel Values frame above a View frame. Attributes, Values and View start from a blank help
 * page under serverBase.
 */
package Sav.Server.Outfit;

import java.io.IOException;
import java.io.PrintWriter;

//=================================================================
public class Navigate implements Service
{
	/**
	 * Size given to the ReportString buffers in Attributes and Contents.
	 */
	static public int outLimit = 100000;
	
	String serverBase, servletPath;
	
//---------------------------------------------------------------------
	public Navigate(String serverBase, String servletPath) throws IOException
	{
		// Backslashes become slashes so the base works inside URLs: "web\zs" becomes "web/zs".
		this.serverBase =  serverBase.replace('\\', '/');
		this.servletPath = servletPath;
	}//constructor

//---------------------------------------------------------------------
	public void call( HPage page ) throws IOException
	{
		PrintWriter writer = page.writer();

		writer.println("<HTML>");
		
		writer.println("<HEAD>");
		writer.println(" <TITLE>Navigation</TITLE>");
		writer.println(" <META NAME='Author' CONTENT='Sav ZServer'>");
		writer.println("</HEAD>");
		
		// Frame names are targets: Contents links open in Attributes, and the Attributes form
		// posts into Values.
		writer.println("<FRAMESET cols='18%,82%' frameborder=1>"); //start main
		
		writer.println("  <FRAMESET rows='56,*'>"); //start columnes
		
		// Paths are relative: one level up from the servlet, then into serverBase.
		writer.println("    <FRAME name='Label' marginheight=5 marginwidth=5" +
				       " src='" + "../" + serverBase + "/images/ZServerTitle.gif'>");
		
		writer.println("    <FRAMESET rows='30%,70%'>"); //start row
		
		writer.println("      <FRAME name='Contents' src='" +
				       servletPath + "?s=Navigation" + "'>");
		
		writer.println("      <FRAME name='Attributes' src='" +
				       "../" + serverBase + "/help/blank.html'>");
		writer.println("    </FRAMESET>"); //end row
		
		writer.println("  </FRAMESET>"); //end columnes
		
		writer.println("  <FRAMESET rows='180,*'>"); //start columnes

		writer.println("    <FRAME name='Values' src='" +
				       "../" + serverBase + "/help/blank.html" + "'>");
		writer.println("    <FRAME name='View' src='" +
				       "../" + serverBase + "/help/blank.html" + "'>");
			       
		writer.println("  </FRAMESET>"); //end columnes
		
		writer.println("</FRAMESET>"); //end main
		
		//Browser without frames cannot read the above
		writer.println("<NOFRAMES>");
		
		writer.println("<BODY>");
		writer.println("<P>This document is designed to be viewed using the frames feature. If you see this message, ");
		writer.println("you are using a non-frame-capable web client.<BR>");
		        
		writer.println("</BODY>");
		writer.println("</NOFRAMES>");
		
		writer.println("</HTML>");
		writer.close();
	}//call
}
