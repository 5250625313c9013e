package Sav.Server.Outfit;

import Sav.script.Warning;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

//=================================================================
public class HI
{
	/**
	 * Splits on CR and LF and drops empty lines and lines isSpecific accepts: "a\r\n\r\n$B\r\nc"
	 * gives [a, c]. Null gives an empty vector.
	 */
	static Vector vector(String text)
	{
		Vector vector = new Vector();
		if ( text == null ) return vector;
		
		StringTokenizer st = new StringTokenizer(text, "\n\r");
		while ( st.hasMoreTokens() )
		{
			String content = st.nextToken();
			if ( isSpecific(content) ) continue;
			vector.addElement(content);
		}
		return vector;
	}//vector

//---------------------------------------------------------------------
	static boolean isSpecific( String content )
	{
		int len = content.length();
		if ( len == 0 ) return false;
		
		if ( content.charAt(0) !='$' || len == 1 ) return false;
		char c = content.charAt(1);
		for (int i = 1; i < len; ++i)
		{
			c = content.charAt(i);
			// && binds first, so this reads c < 'A' || (c > 'Z' && c < 'a') || c > 'z'.
			if ( c < 'A' || c > 'Z' && c < 'a' || c > 'z' ) return false;
		}
		return true;
	}//isSpecific	

//---------------------------------------------------------------------
	// A name or value as one operand of a statement: a text already in quotes, and plain words
	// (letters, digits, blanks, '.', '#'), stand as they are; any other text is quoted. A line
	// break would end the line of a data block, so it becomes a blank
	static String operand(String s)
	{
		if ( s == null ) return s;
		s = s.replace('\r', ' ').replace('\n', ' ');
		// The text is kept as it is only if the first repeat of the opening quote is the last
		// character: "'ab'" is kept, and "'a'b'" is quoted again.
		if ( s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'') &&
		     s.indexOf(s.charAt(0), 1) == s.length() - 1 ) return s;
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			if ( !Character.isLetterOrDigit(c) && " .#".indexOf(c) < 0 ) return quote(s);
		}
		return s;
	}//operand

	// A quoted operand runs to the next same quote, with no escape: a text goes in double quotes,
	// or, if it holds one, in single quotes with its own single quotes made double, as the core
	// does with the attribute values it reads into a table
	static String quote(String s)
	{
		// a'b gives "a'b"; a"b'c gives 'a"b"c'.
		if ( s.indexOf('"') < 0 ) return '"' + s + '"';
		return "'" + s.replace('\'', '"') + "'";
	}//quote

//---------------------------------------------------------------------
	static void warn(PrintWriter writer, Warning[] warnings)
	{
		// warnings must not be null; each is printed by its toString, with a break after it.
		for ( Warning warning : warnings )
		{
			writer.println( warning );
			writer.println( "<BR>" );
	}	}//warn	

//---------------------------------------------------------------------
	public static void showErrors(PrintWriter writer, String params) throws IOException
	{
		writer.println("<HTML>");
		
		writer.println(" <TITLE>Errors</TITLE>");
		writer.println(" <META NAME='Author' CONTENT='Sav ZServer' />");
		
		writer.println("<BODY>");
			writer.print("Error parameters: " + HPage.toHTML(params));
			writer.println("<BR>");
			writer.println("Possible causes:<BR>");
			writer.println("web browser < 4.0<BR>");
			writer.println("other ...<BR>");
			
		writer.println("</BODY>");
		writer.println("</HTML>");
		// The writer is closed, so nothing may be written after this.
		writer.close();
	}

//---------------------------------------------------------------------
	public static String toHTMLLink(String str)
	{
		String link;
		link=null;
		if ( str.startsWith("http://") ) link = str;
		else
		if ( str.startsWith("\"http://") ) link = str.substring(1, str.length() -1);
		else
		if ( str.startsWith("'http://") ) link = str.substring(1, str.length() -1);

		if ( link == null )
			return HPage.toHTML(str);

		StringBuffer buf = new StringBuffer();
		buf.append("<A HREF='" + link + "'");
		buf.append(" TARGET='_blank'");
		buf.append( "> " );
		buf.append( HPage.toHTML(str) );
		buf.append( "</A>" );
		return buf.toString();
	}//toHTMLLink	
}
