package Sav.script;

// Line counter shown on the console every logInterval lines
public class ConsoleLineStatus extends LineStatus {
    public ConsoleLineStatus(int logInterval) {
        // The interval is set before any line is counted.
        setLogInterval(logInterval);
    }

    public void println(String line) {
        System.out.println(line);
    }

    public void flush() {
        // Makes the buffered console lines appear now.
        System.out.flush();
    }
}
