/*
 * Command-line backend that writes element content into XmlTableFile tables under an output
 * directory. Each child table gets a numeric level taken from its parent's next id. When the first
 * id is above zero, output files already in the directory are deleted and the root table starts
 * from that id instead of being loaded. Child tables are created without being loaded.
 */
package Sav.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class FileBackend extends Backend {

    /**
     * First id for numbering. At 0 or below, the root table is loaded from existing output
     * instead.
     */
    int firstId;

    /**
     * Expects an input XML file and an output directory, with a first id read only when exactly
     * three arguments are given. Prints the start time, end time and elapsed milliseconds. Exits
     * with status 1 on too few arguments or a parse error.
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
        FileBackend be = new FileBackend(root);
        be.setStatus(new ConsoleStatus());
        be.setLineStatus(new ConsoleLineStatus(100));
        int firstId = 0;
        if (args.length == 3) {
            firstId = Integer.parseInt(args[2]);
        }
        try {
          {
            FileReader fr = new FileReader(args[0]);
            be.convertReaderFromId(new BufferedReader(fr), firstId);
          }
        }
        catch (SAXException se) {
          {
            // Prints the trace of the wrapped exception when the SAXException has one, otherwise
            // of the SAXException itself.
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
                    key = 64;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 76;
                    break;
            }
            b[i] = (char)(b[i]^key);
        }
        return new String(b);
    }

    FileBackend(File root) {
        this.root = root;
        root.mkdirs();
        setDelegate(this);
    }

    /**
     * Output files are deleted once here for the whole path, and again by startDocument for each
     * document while firstId stays above zero.
     */
    void convertFileFromId(File path, int firstId)
            throws IOException, ParserConfigurationException, SAXException {
        this.firstId = firstId;
        if (firstId > 0) {
            deleteOutputFiles();
        }
        convertPath(path);
    }

    void convertReaderFromId(Reader reader, int firstId)
    throws IOException, ParserConfigurationException, SAXException {
        this.firstId = firstId;
        convertReader(reader);
    }

    /**
     * The root table is given levels, which at this point holds only rootName. With firstId above
     * zero, old output is deleted, the pending id is set and loading is skipped.
     */
    public void startDocument() throws SAXException {
        super.startDocument();
        current = new XmlTableFile(root, levels);
        if (firstId > 0) {
            deleteOutputFiles();
            ((XmlTableFile) current).setPendingId(firstId);
            return;
        }
        try {
            current.load();
        }
        catch (IOException ex) {
            String msg = formatError(ex);
            throw new SAXException(msg);
        }
    }

    /**
     * Unlike Backend.flushText, current is used without a null check; during a parse startDocument
     * has already set it.
     */
    void flushText() {
        int n = text.length();
        if (n > 0) {
            // remove trailing space if present
            if (lastChar == ' ')
                text.deleteCharAt(n-1);
            text.append("");
            current.handleElement(text.toString(), null, null);
            text = new StringBuffer();
        }
    }

    public void startElement(String uri, String name, String name2,
            Attributes attr) throws SAXException {
        flushText();
        // lineNo is still 1 or less until a newline in character data has been counted, so the
        // first element takes its line from the locator. It stays 1 when the locator reports no
        // line.
        if (lineNo <= 1) {
            if (locator != null)
                lineNo = locator.getLineNumber();
            if (lineNo <= 0)
                lineNo = 1;
        }
        // The parent records the element first. The number from its getNextId then becomes this
        // child's level, so each child table's path ends with a number rather than the element
        // name.
        current.handleElement(null, name, attr);
        stack.push(current);
        Number num = new Integer(((XmlTableFile) current).getNextId());
        levels.addElement(num);
        current = new XmlTableFile(root, levels);
    }

}
