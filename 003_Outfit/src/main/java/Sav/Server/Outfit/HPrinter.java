package Sav.Server.Outfit;

import Sav.script.Printer;

import java.io.PrintWriter;

// Messages written into the page, each line as it comes
public class HPrinter implements Printer
{
	PrintWriter writer;

	public HPrinter(PrintWriter writer){this.writer = writer;}

	public void println(String line)
	{	writer.println(HPage.toHTML(line) + "<BR />");
		// Flushed after every line so the page shows each message as it is written.
		writer.flush();
	}

	public void flush(){writer.flush();}
}
