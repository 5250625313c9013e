package Sav.Server.Outfit;

import Sav.script.LineStatus;

import java.io.PrintWriter;

// Line counter written into the page every logInterval lines
public class HLineStatus extends LineStatus
{
	HPrinter printer;

	public HLineStatus(PrintWriter writer, int logInterval)
	{	printer = new HPrinter(writer);
		setLogInterval(logInterval);
	}

	/**
	 * Each line goes through HPrinter, so it is HTML-escaped and flushed at once.
	 */
	public void println(String line){printer.println(line);}

	public void flush(){printer.flush();}
}
