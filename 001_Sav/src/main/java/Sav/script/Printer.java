package Sav.script;

// Output of messages and reports independently of the GUI
public interface Printer {
    void println(String line);

    /**
     * Hands on whatever a buffering implementation still holds.
     */
    void flush();
}
