package Sav.Server.Outfit;

import Sav.script.Status;

import java.io.PrintWriter;

// Process status written into the page, each line as it comes
public class HStatus extends Status
{
	PrintWriter writer;

	public HStatus(PrintWriter writer){this.writer = writer;}

	public void println(String line)
	{	writer.println(HPage.toHTML(line) + "<BR />");
		writer.flush();
	}

	public void flush(){writer.flush();}
}
