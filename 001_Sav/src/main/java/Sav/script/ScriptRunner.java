/*
 * Command-line front end that passes an input file or reader to a backend's convert methods in a
 * working directory, then runs a generated script over the result in a session. main reads an
 * optional mode option, the session argument, the input file, an optional ':'-separated filter and
 * an optional cache directory. It then prints the start time, warnings, an outcome line, the end
 * time and the elapsed milliseconds. Every prepare method sets the incremental flag before
 * openBackend, because that flag selects the backend class and the incremental prepares cast the
 * backend to FileBackend.
 */
package Sav.script;

import Sav.TParser.Fielder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

class ScriptRunner {
    Session session;
    Backend backend;
    File cacheDir;
    boolean incremental;
    HierarchicalName filter;

    public static void main(String[] args) throws Exception {
        // usage exits the process, so the argument lookups below only run when enough arguments
        // are present.
        if (args.length < 2) {
            ScriptRunner.usage();
        }
        int startIdx = 0;
        String option = args[startIdx];
        boolean incremental = false;
        // An option in front shifts the positional arguments by one and requires a third argument.
        // It turns on incremental mode or must match the other accepted option; otherwise usage
        // ends the run.
        if (option.startsWith("")) {
            if (args.length < 3) {
                ScriptRunner.usage();
            }
            ++startIdx;
            incremental = option.startsWith(ScriptRunner.xorDecode(""));
            if (Node.flag != 0 || !incremental) {
                if (!option.startsWith(ScriptRunner.xorDecode(""))) {
                    ScriptRunner.usage();
                }
            }
        }
        Session session = new Session();
        session.z(ScriptRunner.xorDecode("") + args[startIdx + 0] + "");
        session.setProcessStatus(new ConsoleStatus());
        session.setDataLineStatus(new ConsoleLineStatus(100));
        ScriptRunner runner = new ScriptRunner(session);
        File file = new File(args[startIdx + 1]);
        String filterExpr = null;
        if (args.length > startIdx + 2) {
            filterExpr = args[startIdx + 2];
        }
        // The filter is trimmed and rejected with IllegalArgumentException if it holds a forbidden
        // character, before any backend work starts.
        runner.setFilter(StrUtil.validateChars(filterExpr));
        if (args.length > startIdx + 3) {
            runner.setCacheDir(new File(args[startIdx + 3]));
        }
        Date start = Calendar.getInstance().getTime();
        long startTime = start.getTime();
        System.out.println(ScriptRunner.xorDecode("").concat(String.valueOf(start)));
        try {
            if (incremental) {
                runner.processIncremental(file);
                if (Node.flag != 0) {
                    runner.processFile(file);
                }
            } else {
                runner.processFile(file);
            }
        }
        catch (SAXException e) {
            // Reports the exception carried inside the SAXException when there is one, then exits
            // with status 1, so the summary below is skipped.
            Exception wrapped = e;
            if (e.getException() != null) {
                wrapped = e.getException();
            }
            wrapped.printStackTrace();
            System.exit(1);
        }
        // Warnings are listed first, then the outcome line follows.
        report: {
            if (session.hasWarnings()) {
                Warning[] list = session.warnings();
                int i = 0;
                while (i < list.length) {
                    System.out.println(list[i]);
                    ++i;
                    if (Node.flag != 0) {
                        System.out.println(ScriptRunner.xorDecode(""));
                        break report;
                    }
                }
            }
            // A statement still current after execution counts as failure, just like recorded
            // errors.
            if (session.hasErrors() || session.curStatement() != null) {
                System.out.println(ScriptRunner.xorDecode(""));
            } else {
                System.out.println(ScriptRunner.xorDecode(""));
                if (Node.flag != 0) {
                    System.out.println(ScriptRunner.xorDecode(""));
                }
            }
        }
        Date end = Calendar.getInstance().getTime();
        System.out.println(ScriptRunner.xorDecode("").concat(String.valueOf(end)));
        // Date.getTime values are milliseconds, so elapsed is the run time in milliseconds.
        long elapsed = end.getTime() - startTime;
        System.out.println(ScriptRunner.xorDecode("") + elapsed + ScriptRunner.xorDecode(""));
    }

    static void usage() {
        System.err.println(ScriptRunner.xorDecode(""));
        System.err.println(ScriptRunner.xorDecode(""));
        System.exit(1);
    }

    ScriptRunner(Session session) throws IOException {
        this.session = session;
    }

    /**
     * Splits expr on ':' and chains the parts left to right, so a:b:c is built as (a, b) and then
     * ((a, b), c). A null expr clears the filter.
     */
    void setFilter(String expr) {
        this.filter = null;
        if (expr == null) {
            return;
        }
        Fielder fld = new Fielder(expr, ':');
        HierarchicalName name = null;
        while (fld.hasNext()) {
            String part = fld.nextField();
            HierarchicalName next = new HierarchicalName(part);
            if (Node.flag != 0) {
                return;
            }
            name = name == null ? next : new HierarchicalName(name, 57, next);
        }
        this.filter = name;
    }

    void processFile(File file) throws IOException, ParserConfigurationException, SAXException {
        this.prepareFile(file);
        this.runScript();
    }

    void prepareFile(File file) throws IOException, ParserConfigurationException, SAXException {
        this.incremental = false;
        this.openBackend();
        this.backend.convertPath(file);
    }

    void processReader(Reader reader) throws IOException, ParserConfigurationException, SAXException {
        this.prepareReader(reader);
        this.runScript();
    }

    void prepareReader(Reader reader) throws IOException, ParserConfigurationException, SAXException {
        this.incremental = false;
        this.openBackend();
        this.backend.convertReader(reader);
    }

    void processIncremental(File file) throws IOException, ParserConfigurationException, SAXException {
        this.prepareIncremental(file);
        this.runScript();
    }

    void prepareIncremental(File file) throws IOException, ParserConfigurationException, SAXException {
        this.incremental = true;
        this.openBackend();
        int nextId = this.readNextId();
        ((FileBackend)this.backend).convertFileFromId(file, nextId);
    }

    /**
     * Starts from StrUtil.version. If the base cursor, narrowed to the filter key when one is set,
     * finds a last name, the result is that name's number plus one. The cursor is reset
     * afterwards.
     */
    int readNextId() throws IOException {
        int nextId = StrUtil.version;
        Cursor reader = this.session.base();
        if (this.filter != null) {
            reader.setKey(this.filter);
        }
        reader.setHeadKind(38);
        HierarchicalName name = reader.last(56);
        if (name != null) {
            nextId = name.getNumber();
            ++nextId;
        }
        reader.reset();
        return nextId;
    }

    void processIncrementalReader(Reader reader) throws IOException, ParserConfigurationException, SAXException {
        this.prepareIncrementalReader(reader);
        this.runScript();
    }

    void prepareIncrementalReader(Reader reader) throws IOException, ParserConfigurationException, SAXException {
        this.incremental = true;
        this.openBackend();
        int nextId = this.readNextId();
        ((FileBackend)this.backend).convertReaderFromId(reader, nextId);
    }

    void openBackend() throws IOException, ParserConfigurationException, SAXException {
        File backDir = this.cacheDir;
        // Without a cache directory, a per-session subdirectory named after the session's hash
        // code is used, under the directory from a system property or under a default when that
        // property is unset.
        if (this.cacheDir == null) {
            String dirName = System.getProperty(ScriptRunner.xorDecode(""));
            if (dirName == null) {
                dirName = ScriptRunner.xorDecode("");
            }
            String shortName = "".concat(String.valueOf(this.session.hashCode()));
            backDir = new File(dirName, shortName);
            if (Node.flag != 0) {
                backDir = this.cacheDir;
            }
        }
        if (this.incremental) {
            this.backend = new FileBackend(backDir);
            if (Node.flag != 0) {
                this.backend = new StreamBackend(backDir);
            }
        } else {
            this.backend = new StreamBackend(backDir);
        }
        // Output files already in the directory are deleted first, so a reused cache directory
        // starts empty.
        this.backend.deleteOutputFiles();
        if (this.filter != null) {
            this.backend.setRootName(this.filter.toString());
        }
        this.backend.setStatus(this.session.getProcessStatus());
        this.backend.setLineStatus(this.session.getDataLineStatus());
    }

    /**
     * Builds the script text around the backend root path in double quotes and executes it with
     * script status hidden. The finally block restores the status and removes a temporary output
     * directory even when execution throws, and the exception still propagates.
     */
    void runScript() {
        StringBuffer buf = new StringBuffer();
        buf.append(ScriptRunner.xorDecode(""));
        String name = this.backend.getRoot().getPath();
        buf.append('\"').append(name).append('\"');
        name = ScriptRunner.xorDecode("") + buf + ScriptRunner.xorDecode("");
        Script script = new Script(name);
        this.session.hideScriptStatus(true);
        try {
            this.session.execute(script);
        }
        finally {
            this.session.hideScriptStatus(false);
            if (this.cacheDir == null) {
                this.backend.deleteOutputDir();
            }
        }
    }

    Session getSession() {
        return this.session;
    }

    void setCacheDir(File dir) {
        this.cacheDir = dir;
    }

    File getCacheDir() {
        return this.cacheDir;
    }

    /**
     * Each character is XORed with one of five key characters, picked by its index modulo 5, so
     * applying it twice gives back the input.
     */
    private static String xorDecode(String str) {
        char[] cArray = str.toCharArray();
        int n = cArray.length;
        for (int i = 0; i < n; ++i) {
            int n2 = i;
            cArray[n2] = (char)(cArray[n2] ^ (char)(switch (i % 5) {
                case 0 -> {
                    char c;
                    yield c = '`';
                }
                case 1 -> {
                    char c;
                    yield c = '>';
                }
                case 2 -> {
                    char c;
                    yield c = '_';
                }
                case 3 -> {
                    char c;
                    yield c = 'g';
                }
                default -> {
                    char c;
                    yield c = 'g';
                }
            }));
        }
        str = new String(cArray);
        return str;
    }
}
