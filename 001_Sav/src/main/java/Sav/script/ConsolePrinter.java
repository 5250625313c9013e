/*
 * Prints each line to standard output and flushes it on request, keeping no state.
 */
package Sav.script;

// Printer writing on the console
public class ConsolePrinter implements Printer {
    public ConsolePrinter() {
    }

    public void println(String line) {
        System.out.println(line);
    }

    /**
     * Pushes buffered console output out at once.
     */
    public void flush() {
        System.out.flush();
    }
}
