package Sav.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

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
        // Kept so the finally block can put it back; otherwise later tests would print into the
        // buffer.
        PrintStream console = System.out;
        // Autoflush, so every line is in the buffer before it is split.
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
        // The refused statement writes nothing, so no output file is made.
        assertFalse(out.exists());
    }

    @Test
    public void closesTheFileOfEachNode() throws Exception {
        Session session = new Session();
        session.db.tree.addValue("ant");
        session.db.tree.addValue("bee");
        session.db.tree.reset();
        Exporter exporter = new Exporter(session);
        exporter.load(null);
        File dir = new File(folder.getRoot(), "nodes"); // a name without '.': one file a node
        // Two nodes, so a file left open after the first would still show under dir.
        exporter.exportFileTree(dir, CursorTest.set("ant", "bee"));
        assertEquals("bee", Files.readAllLines(new File(dir, "bee").toPath()).get(0));
        // Reading /proc/self/fd works on Linux only.
        for (File fd : new File("/proc/self/fd").listFiles()) // the files this process holds open
            assertFalse(fd.getCanonicalPath().startsWith(dir.getCanonicalPath()));
    }
}
