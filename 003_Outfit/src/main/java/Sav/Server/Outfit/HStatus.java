package Sav.Server.Outfit;

import Sav.script.Status;

import java.io.PrintWriter;

// Process status written into the page, each line as it comes
public class HStatus extends Status
{
	HPrinter printer;

	public HStatus(PrintWriter writer){printer = new HPrinter(writer);}

	/**
	 * Escaped and flushed line by line through HPrinter, as HLineStatus does.
	 */
	public void println(String line){printer.println(line);}

	public void flush(){printer.flush();}
}
