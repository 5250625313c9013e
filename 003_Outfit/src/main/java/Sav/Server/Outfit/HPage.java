/*
 * Writes an HTML page to the given writer. open emits the head, with the escaped title, and the
 * body start; writeMessage calls open before each message, so the page opens lazily. close ends
 * the page, and writeList adds a select element. Every text passes through toHTML first.
 */
package Sav.Server.Outfit;

import Sav.TParser.Code;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

//=================================================================
public class HPage
{
	PrintWriter writer;
	String title = "";
	boolean opened, closed;

	public HPage(PrintWriter writer)
	{	this.writer = writer;
	}//constructor

	public void setTitle(String title){this.title = title;}
	public PrintWriter writer(){return writer;}

//---------------------------------------------------------------------
	public void open() throws IOException
	{
		// The flag makes repeated opens harmless, so setTitle must come before the first open or
		// message.
		if ( opened ) return;
		opened = true;
		writer.println("<HTML>");
		writer.println("<HEAD>");
		writer.println(" <TITLE>" + toHTML(title) + "</TITLE>");
		writer.println(" <META NAME='Author' CONTENT='Sav ZServer'>");
		writer.println("</HEAD>");
		writer.println("<BODY>");
	}//open

//---------------------------------------------------------------------
	public void close() throws IOException
	{
		// A page never opened gets no end tags and its writer stays open; a second close does
		// nothing.
		if ( !opened || closed ) return;
		closed = true;
		writer.println("</BODY>");
		writer.println("</HTML>");
		writer.close();
	}//close

//---------------------------------------------------------------------
	public void writeMessage(String msg) throws IOException
	{
		open();
		writer.println(toHTML(msg) + "<BR />");
	}//writeMessage

//---------------------------------------------------------------------
	public void writeList(String name, Vector values, int size, boolean multiple)
	{
		writer.print("<SELECT NAME='" + toHTML(name) + "' SIZE=" + size);
		if ( multiple ) writer.print(" MULTIPLE");
		writer.println(">");
		// writeList never calls open itself; each value, null included, becomes escaped text via
		// String.valueOf.
		for ( Object value : values )
		{
			String text = toHTML(String.valueOf(value));
			writer.println("<OPTION VALUE='" + text + "'>" + text);
		}
		writer.println("</SELECT>");
	}//writeList

//---------------------------------------------------------------------
	public static String toHTML(String s){return Code.toHTMLText(s);}
}
