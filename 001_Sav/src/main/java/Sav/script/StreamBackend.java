/*
 * Command-line backend that turns an XML file into RowTableBuilder tables under an output
 * directory. Each element adds a row to its parent's table and opens a child table whose levels
 * path is made of element names. Each table is loaded before use and saved by endElement or
 * endDocument. Names made of an underscore and an integer are first turned into the bare number.
 */
package Sav.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class StreamBackend extends Backend {

    /**
     * Expects the input XML file and the output directory; further arguments are ignored. Prints
     * the start time, end time and elapsed milliseconds. Exits with status 1 on too few arguments
     * or a parse error.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
          {
            System.err.println(decodeString(""));
            System.err.println(decodeString(""));
            System.exit(1);
          }
        }
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        long millis1 = date.getTime();
        System.out.println(decodeString("")+date);
        File root = new File(args[1]);
        Backend be = new StreamBackend(root);
        be.setStatus(new ConsoleStatus());
        be.setLineStatus(new ConsoleLineStatus(100));
        try {
          {
            FileReader fr = new FileReader(args[0]);
            be.convertReader(new BufferedReader(fr));
          }
        }
        catch (SAXException se) {
          {
            Throwable th = se;
            if (se.getException() != null)
              th = se.getException();
            th.printStackTrace();
            System.exit(1);
          }
        }
        System.out.println(decodeString(""));
        cal = Calendar.getInstance();
        date = cal.getTime();
        System.out.println(decodeString("")+date);
        long millis2 = date.getTime();
        long deltaMillis = millis2-millis1;
        System.out.println(decodeString("")+deltaMillis+decodeString(""));
    }
    private static String decodeString(String s) {
        char[] b = s.toCharArray();
        for(int i=0,n=b.length; i<n; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 33;
                    break;
            }
            b[i] = (char)(b[i]^key);
        }
        return new String(b);
    }

    StreamBackend(File root) {
        this.root = root;
        root.mkdirs();
        setDelegate(this);
    }

    public void startDocument() throws SAXException {
        super.startDocument();
        // The root table's levels hold only rootName at this point.
        current = new RowTableBuilder(root, levels);
        try {
            current.load();
        }
        catch (IOException ex) {
            final String msg = formatError(ex);
            throw new SAXException(msg);
        }
    }

    public void startElement(String uri, String raw, String name,
            Attributes attr) throws SAXException {
        // The name is normalized first, so the same form goes into the parent's row and into
        // levels.
        raw = normalizeNumericName(raw);
        flushText();
        // Until a newline in character data has been counted, lineNo is taken from the locator,
        // and it stays 1 when the locator reports no line.
        if (lineNo <= 1) {
            if (locator != null)
                lineNo = locator.getLineNumber();
            if (lineNo <= 0)
                lineNo = 1;
        }
        current.handleElement(null, raw, attr);
        stack.push(current);
        levels.addElement(raw);
        // Unlike FileBackend, the child table is loaded right away, so a load failure is reported
        // at the element's start.
        current = new RowTableBuilder(root, levels);
        try {
            current.load();
        }
        catch (IOException ex) {
            String msg = formatError(ex);
            throw new SAXException(msg);
        }
    }

    /**
     * Turns a name whose last underscore is its first character into the decimal form of the
     * integer after it: "_007" becomes "7" and "_-3" becomes "-3". Names with no underscore, with
     * an underscore elsewhere ("a_1"), or with a suffix that is not an integer ("_x", "_") come
     * back unchanged.
     */
    String normalizeNumericName(String raw) {
        int k = raw.lastIndexOf('_');
        if (k != 0)
            return raw;
        boolean ok = true;
        String suffix = raw.substring(k+1);
        int num = 0;
        try {
          {
            num = Integer.parseInt(suffix);
          }
        }
        catch (NumberFormatException ex) {
          {
            ok = false;
          }
        }
        if (ok) {
            raw = ""+num;
        }
        return raw;
    }

}
