package Sav.script;

// Status shown on the console
public class ConsoleStatus extends Status {
    public ConsoleStatus() {
    }

    public void println(String line) {
        System.out.println(line);
    }

    public void flush() {
        // Makes the buffered console lines appear now.
        System.out.flush();
    }
}
