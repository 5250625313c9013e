/*
 * Adapts a PrintWriter to Printer: each line goes to its println, and flush pushes the writer's
 * buffered output through.
 */
package Sav.script;

import java.io.PrintWriter;

// Printer writing into a PrintWriter
public class WPrinter implements Printer {
    PrintWriter writer;

    public WPrinter(PrintWriter writer) {
        this.writer = writer;
    }

    public void println(String line) {
        writer.println(line);
    }

    public void flush() {
        writer.flush();
    }
}
