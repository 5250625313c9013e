package Sav.Server.Outfit;

import Sav.script.LineStatus;

import java.io.PrintWriter;

// Line counter written into the page every logInterval lines
public class HLineStatus extends LineStatus
{
	PrintWriter writer;

	public HLineStatus(PrintWriter writer, int logInterval)
	{	this.writer = writer;
		setLogInterval(logInterval);
	}

	public void println(String line)
	{	writer.println(HPage.toHTML(line) + "<BR />");
		writer.flush();
	}

	public void flush(){writer.flush();}
}
