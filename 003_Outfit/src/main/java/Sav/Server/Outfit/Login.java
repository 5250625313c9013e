/*
 * Renders the login form for the session's database and service: a centered table showing both
 * names with User and Password inputs, posting back to the servlet path with hidden $Source=Login.
 * The three-argument constructor sets repeate, which adds a request to enter a correct login below
 * the form after a failed attempt.
 */
package Sav.Server.Outfit;

import Sav.script.Session;

import java.io.IOException;
import java.io.PrintWriter;

public class Login
{
	Session ss;

	String serPath; //servlet path 
	/**
	 * False unless the three-argument constructor sets it, so the plain constructor gives the form
	 * without the retry message.
	 */
	boolean repeate = false;

//---------------------------------------------------------------------
	public Login(Session ss, String serPath)
	{  this.ss = ss;
	   this.serPath = serPath;
	}//constructor

//---------------------------------------------------------------------
	public Login(Session ss, boolean repeate, String serPath)
	{  this.ss = ss;
	   this.repeate = repeate;
	   this.serPath = serPath;
	}//constructor

//---------------------------------------------------------------------
	public void call(HPage page) throws IOException
	{
		page.setTitle("Login");
		page.open();		
		
		PrintWriter writer = page.writer();
		
		writer.println("<BR /> <BR />");
		writer.println("<CENTER>");
		
		// Posts back to the same servlet path; $Source=Login marks the post as a login submission.
		writer.println("  <FORM action='" + serPath + "' method='post'>");
		writer.println("  <INPUT type='hidden' name='$Source' value='Login' />");
		writer.println("  <TABLE border=0 nowrap>");
		
		writer.println("    <TR>");
		writer.println("      <TD>Database:</TD>");
		writer.println("      <TD>" + ss.database() + "</TD>");
		writer.println("    </TR>");
		
		writer.println("    <TR>");
		writer.println("      <TD>Service:</TD>");
		writer.println("      <TD>" + ss.service() + "</TD>");
		writer.println("    </TR>");
		
		writer.println("    <TR>");
		writer.println("      <TD>User:</TD>");
		// User names are limited to 25 characters in the form.
		writer.println("      <TD><INPUT type='text' name='$User' size=12 maxlength=25 /></TD>");
		writer.println("    </TR>");
		
		writer.println("    <TR>");
		writer.println("      <TD>Password:</TD>");
		writer.println("      <TD><INPUT type='password' name='$Password' size=12 maxlenght=12 /></TD>");
		writer.println("    </TR>");
     		                   
		writer.println("    <TR>");
		writer.println("      <TD colspan=2 align='center'><INPUT type='submit' name='$Submit' value='Enter' /></TD>");
		writer.println("    </TR>");
		
		writer.println("  </TABLE>");
		writer.println("  </FORM>");
		
		// Written after the form, inside the centered block.
		if ( repeate ) writer.println("Please enter correct login.<BR />");
			   
		writer.println("</CENTER>");

		page.close();
	}//call

}
