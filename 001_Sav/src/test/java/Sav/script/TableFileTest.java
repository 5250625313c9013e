/*
 * Checks that a row table reads multi-byte text into rows and leaves no file open after repeated
 * loads, and that an XML table with no file yet numbers its rows from one and fills a row from an
 * element's text, name and attributes.
 */
package Sav.script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.helpers.AttributesImpl;

// The table files that the XML back ends write and read again
public class TableFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static Vector headers(String name) {
        Vector headers = new Vector();
        headers.addElement(name);
        return headers;
    }

    /**
     * Takes names and values in turns, so the array length must be even; each pair becomes a CDATA
     * attribute.
     */
    static AttributesImpl attributes(String... pairs) {
        AttributesImpl attr = new AttributesImpl();
        for (int i = 0; i < pairs.length; i += 2)
            attr.addAttribute("", pairs[i], pairs[i], "CDATA", pairs[i + 1]);
        return attr;
    }

    @Test
    public void loadReadsTheRowsOfMultiByteTextAndClosesTheFile() throws Exception {
        try (FileWriter out = new FileWriter(new File(folder.getRoot(), "city"))) {
            out.write("city\nZürich;Genève\n");
        }
        // /proc/self/fd lists this process's open descriptors on Linux; the same count after three
        // loads means each load closed its file.
        File fds = new File("/proc/self/fd");
        int open = fds.list().length;
        RowTableBuilder table = new RowTableBuilder(folder.getRoot(), headers("city"));
        for (int i = 0; i < 3; i++)
            table.load();
        assertEquals(open, fds.list().length);
        assertEquals(2, table.rowCount());
        assertEquals("Genève", ((Vector) table.rows.elementAt(1)).elementAt(1));
    }

    @Test
    public void newTableStartsAtOneAndATextRowWithAttributesKeepsTheColumns() throws Exception {
        XmlTableFile table = new XmlTableFile(folder.getRoot(), headers("people"));
        table.load(); // no file yet
        table.handleElement(null, "person", attributes("name", "Ann", "age", "30"));
        table.handleElement("Hello", "person", attributes("age", "40"));
        Vector row = (Vector) table.rows.elementAt(2);
        // This is row 2, after the first; its name column stays null because this element has no
        // name attribute.
        assertArrayEquals(new Object[] {"2", "Hello", "person", null, "40"}, row.toArray());
    }
}
