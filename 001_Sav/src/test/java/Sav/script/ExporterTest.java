package Sav.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The core's base-to-XML program, from its command line
public class ExporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsAndReportsTheBaseItCouldNotOpen() throws Exception {
        File out = new File(folder.getRoot(), "out.xml");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            // the statement that opens the base is the base path between hidden strings, so it
            // is analysed as a name to write without a base and refused
            Exporter.main(new String[] {"-", new File(folder.getRoot(), "b.ass").getPath(), out.getPath()});
        } finally {
            System.setOut(console);
        }
        String[] lines = printed.toString().split("\n");
        assertEquals(5, lines.length); // start, the warning, the outcome, end, duration
        assertEquals("11)", lines[1]); // line 1, column 1 of the script; its texts are hidden
        assertFalse(out.exists());
    }
}
