/*
 * Turns XML input into table files by running a SAX parser whose content handler is the delegate,
 * which the subclasses set to themselves. convertPath, convertFile and convertReader set up each
 * parse and rethrow failures as SAXExceptions whose text comes from formatError. The handler
 * callbacks then share the levels, stack, current, text and lineNo state. startDocument must run
 * first, because it resets that state and puts rootName in as the first level before a subclass
 * creates the root table. Character data is buffered with white space squeezed, and flushText
 * hands it to current before each element boundary. endElement then saves the finished table and
 * pops its parent back.
 */
package Sav.script;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Stack;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

abstract class Backend implements ContentHandler {

    void setDelegate(ContentHandler del) {
        delegate = del;
    }
    /**
     * Saves the current status text and converts the file, or each entry of the directory that
     * SuffixFilter accepts. It then clears the status and puts the saved text back if there was
     * any. Entries come from File.list, so only names directly inside the directory are visited.
     */
    void convertPath(File path)
            throws IOException, ParserConfigurationException, SAXException {
        String s = getStatusText();
        if (path.isDirectory()) {
            String[] paths = path.list(new SuffixFilter(this));
            for (int i = 0; i < paths.length; ++i) {
              {
                convertFile(new File(path, paths[i]));
              }
            }
        }
        else {
          {
            convertFile(path);
          }
        }
        clearStatus();
        if (s != null) {
            setStatusText(s);
        }
    }

    /**
     * fileName is set before parsing so that formatError can prefix messages with it. The reader
     * is closed in the finally block even when parsing fails, but the line status and lineNo are
     * reset only after a successful parse.
     */
    void convertFile(File file)
            throws IOException, ParserConfigurationException, SAXException {
        fileName = file.getName();
        setStatusText(decodeString("")+fileName+decodeString(""));
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        InputSource is = new InputSource(br);
        // A new factory is built for every file, so the feature settings below apply to this parse
        // only.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // do not resolve external entities
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = spf.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        reader.setContentHandler(delegate);

        try {
            reader.parse(is);
        }
        catch (SAXException se) {
            if (StrUtil.enabled) {
                se.printStackTrace();
            }
            Exception ex = se.getException();
            if (ex == null)
                ex = se;
            String s = formatError(ex);
            throw new SAXException(s);
        }
        finally {
            br.close();
        }

        clearLineStatus();
        lineNo = 0;
    }

    /**
     * Does the same parse as convertFile but reads from a Reader supplied by the caller, which is
     * not closed here. Unlike convertFile, it saves and restores the status text itself.
     */
    void convertReader(Reader reader)
    throws IOException, ParserConfigurationException, SAXException {
        String s = getStatusText();
        setStatusText(decodeString(""));
        InputSource is = new InputSource(reader);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // do not resolve external entities
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = spf.newSAXParser();
        XMLReader xreader = parser.getXMLReader();
        xreader.setContentHandler(delegate);

        try {
            xreader.parse(is);
        }
        catch (SAXException se) {
            if (StrUtil.enabled) {
                se.printStackTrace();
            }
            Exception ex = se.getException();
            if (ex == null)
                ex = se;
            String loc = formatError(ex);
            throw new SAXException(loc);
        }

        clearLineStatus();
        lineNo = 0;
        clearStatus();
        if (s != null) {
            setStatusText(s);
        }
    }

    public void skippedEntity(String name) throws SAXException {
        // NOP
    }

    public void processingInstruction(String target, String data)
            throws SAXException {
        // NOP
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
        // NOP
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        // NOP
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
        // NOP
    }

    /**
     * Resets all per-document state, so one handler can serve several documents in turn. levels
     * always starts with rootName, which stays null unless setRootName was called.
     */
    public void startDocument() throws SAXException {
        levels = new Vector();
        stack = new Stack();
        text = new StringBuffer();
        lineNo = 1;
        levels.addElement(rootName);
    }

    /**
     * Flushes any text left after the last element and saves the root table, then sets current to
     * null.
     */
    public void endDocument() throws SAXException {
        flushText();
        try {
            current.save();
        }
        catch (IOException ex) {
            String msg = formatError(ex);
            throw new SAXException(msg);
        }
        current = null;
        clearLineStatus();
    }

    /**
     * Hands buffered character data to current as a text-only element, with name and attributes
     * null, and starts a fresh buffer. characters() adds a space only after a non-space character,
     * so at most one trailing space can be left, and it is removed here: "a b " becomes "a b".
     * Nothing happens on an empty buffer, and the text is dropped if current is null.
     */
    void flushText() {
        int n = text.length();
        if (n > 0) {
            // remove trailing space if present
            if (lastChar == ' ')
                text.deleteCharAt(n-1);
            text.append("");
            if (current != null) {
                current.handleElement(text.toString(), null, null);
            }
            text = new StringBuffer();
        }
    }

    public void startElement(String uri, String localName,
                             String name, Attributes attributes)
            throws SAXException {
        // NOP
    }

    /**
     * The closing element's text is flushed and its table saved before the parent table is popped
     * back into current. In both subclasses each startElement pushes one table and adds one level,
     * so this keeps levels exactly one entry longer than stack.
     */
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        flushText();
        try {
            current.save();
        }
        catch (IOException ex) {
            String msg = formatError(ex);
            throw new SAXException(msg);
        }
        int i = levels.size()-1;
        levels.remove(i);
        current = (TableFile) stack.pop();
    }

    /**
     * Collapses every run of characters at or below the space character, including tabs and
     * newlines, into a single space. Such runs are dropped while nothing is buffered yet. Example:
     * "  a \n\t b" buffers "a b" and raises lineNo by one. lastChar survives across calls, so a
     * run split over two calls still yields one space.
     */
    public void characters(char[] ch, int start, int count)
    throws SAXException {
        for (int i = start; i < start+count; ++i) {
          {
            if (ch[i] <= ' ') {
                // compress white space
                if (ch[i] == '\n') {
                    // lineNo counts only newlines that reach character data; newlines inside tags
                    // are never seen here.
                    ++lineNo;
                    setLineNumber(lineNo);
                }
                if (lastChar != ' ' && text.length() > 0) {
                    // may be trailing
                    lastChar = ' ';
                    text.append(lastChar);
                }
            }
            else {
              {
                lastChar = ch[i];
                if (text.length() == 0)
                    text.append("");
                text.append(lastChar);
              }
            }
          }
        }
    }

    void setRootName(String name) {
        rootName = name;
    }

    File getRoot() {
        return root;
    }

    /**
     * Deletes each file in root whose name OutputFileFilter accepts. The results of File.delete
     * are ignored, so a file that cannot be removed stays without notice.
     */
    void deleteOutputFiles() {
        String[] files = root.list(new OutputFileFilter(this));
        for (int i = 0; i < files.length; ++i) {
            File f = new File(root, files[i]);
            f.delete();
        }
    }

    /**
     * File.delete removes a directory only when it is empty, so root remains if other files are
     * left in it.
     */
    void deleteOutputDir() {
        deleteOutputFiles();
        root.delete();
    }

    void setStatus(Status status) {
        this.status = status;
    }

    Status getStatus() {
        return status;
    }

    void setLineStatus(LineStatus lineStatus) {
        this.lineStatus = lineStatus;
    }

    LineStatus getLineStatus() {
        return lineStatus;
    }

    /**
     * These status and line-status helpers do nothing, or return null, when no Status or
     * LineStatus has been set, so conversion also runs without a progress display.
     */
    void setStatusText(String s) {
        if (status != null) {
            status.set(s);
        }
    }

    String getStatusText() {
        if (status != null) {
            return status.get();
        }
        else {
            return null;
        }
    }

    void clearStatus() {
        if (status != null) {
            status.clear();
        }
    }

    void setLineNumber(int num) {
        if (null != lineStatus) {
            lineStatus.set(num);
        }
    }

    String getLineText() {
        if (null != lineStatus) {
            return lineStatus.get();
        }
        else {
            return null;
        }
    }

    void clearLineStatus() {
        if (null != lineStatus) {
            lineStatus.clear();
        }
    }

    /**
     * Builds the file name, then a location, then the message. The location comes from a
     * SAXParseException when there is one, otherwise from the document locator. With neither, only
     * the file name and message are returned. Parts of the location are joined with a separator
     * only after the first part is written.
     */
    String formatError(Exception ex) {
        StringBuffer sb = new StringBuffer();
        sb.append(fileName).append(decodeString(""));
        String msg = ex.getMessage();
        Locator loc = getLocator();
        String publicId = null;
        String systemId = null;
        int line = -1;
        int col = -1;
        if (ex instanceof SAXParseException) {
          {
            SAXParseException spe = (SAXParseException) ex;
            line = spe.getLineNumber();
            col = spe.getColumnNumber();
            publicId = spe.getPublicId();
            systemId = spe.getSystemId();
          }
        }
        else if (loc == null) {
          {
            sb.append(msg);
            return sb.toString();
          }
        }
        else {
          {
            line = loc.getLineNumber();
            col = loc.getColumnNumber();
            publicId = loc.getPublicId();
            systemId = loc.getSystemId();
          }
        }
        sb.append("");
        StringBuffer id = new StringBuffer();
        if (systemId != null)
            id.append(systemId).append(decodeString(""));
        if (publicId != null) {
          {
            if (id.length() > 0) {
                id.append("");
            }
            id.append(publicId).append(decodeString(""));
          }
        }
        // lineNo is 0 before startDocument and after a successful parse, so the parser's own line
        // is used only then. A negative line or column is left out.
        if (lineNo >= 1) {
          {
            if (id.length() > 0) {
                id.append("");
            }
            id.append(lineNo).append(decodeString(""));
          }
        }
        else if (line >= 0) {
          {
            if (id.length() > 0) {
                id.append("");
            }
            id.append(line).append(decodeString(""));
          }
        }
        if (col >= 0) {
          {
            if (id.length() > 0) {
                id.append("");
            }
            id.append(col).append(decodeString(""));
          }
        }
        sb.append(id);
        sb.append(decodeString(""));
        sb.append(msg);
        return sb.toString();
    }

    /**
     * SAX calls this before startDocument. The locator later seeds lineNo and locates errors.
     */
    public void setDocumentLocator(Locator locate) {
        locator = locate;
    }

    Locator getLocator() {
        return locator;
    }
    /**
     * XORs each character with a key picked by its index modulo 5.
     */
    private static String decodeString(String s) {
        char[] b = s.toCharArray();
        for(int i=0,n=b.length; i<n; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 93;
                    break;
            }
            b[i] = (char)(b[i]^key);
        }
        return new String(b);
    }

    /**
     * Output directory that tables are written to and that output files are deleted from.
     */
    File root;

    /**
     * Character data not yet handed to current.
     */
    StringBuffer text;

    /**
     * Set to 1 by startDocument, seeded from the locator by subclasses and raised by each newline
     * in character data.
     */
    int lineNo;

    /**
     * Last character appended to text, used to avoid doubled and trailing spaces.
     */
    char lastChar;

    /**
     * Path of the open elements: rootName first, then one entry per element that a subclass adds.
     */
    Vector levels;

    /**
     * Parent tables of the open elements; endElement pops one back into current.
     */
    Stack stack; // of TableFile

    /**
     * Table that receives the text and child elements of the innermost open element.
     */
    TableFile current;

    ContentHandler delegate;

    String rootName;

    LineStatus lineStatus;

    Status status;

    String fileName = "";

    Locator locator;

    String systemProperty = System.getProperty(decodeString(""));

}
