/*
 * Reads a table of whitespace-separated fields and turns it into calls on the database tree. The
 * table comes from the text between < and > after the load command, or from a named file, or from
 * each accepted file in a directory. The first non-blank line is the header: scanFields and
 * buildStatements pick the selected and pivot columns and analyse each into an Expression. Later
 * lines are analysed field by field against those headers. execute only parses, while
 * executeSafely also binds and, for each line, emits assignments and a call through emitter; all
 * steps share the mutable scan state.
 */
package Sav.script;

import Sav.Auxiliary.DataList;
import Sav.Auxiliary.Long1;
import Sav.TParser.Fielder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

class ScriptLoader implements Codes {

    public static char separator = '-';

    /**
     * Supplies the command expression, the files, the optional key column and the listed columns.
     */
    LoadJob job;

        // Transient construction data:
    Session session; // Used also to raise error messages
    ScriptFile database;
    Cursor emitter; // Generates the calls

    /**
     * Set from job.shownFile only when the job names a file; during a directory pass outputFile
     * names the current entry, and it is used in messages and the process status.
     */
    File outputRoot;
    File outputFile;
    /**
     * Null when the data is inline in the statement text, which makes tryParse and
     * parseWithHandler read body instead of a file.
     */
    File sourceRoot;
    File sourceFile;
    /**
     * Taken from origin.startOffset only in the file case; otherwise it stays 0. It is passed to
     * every Statement and error report.
     */
    int fileId;
    /**
     * Offset in the statement text where the inline body starts; position is reset to it per pass
     * and grows by each line's length plus one.
     */
    int startPos;
    int position;
    String body;
    /**
     * origin is the load command; pivot is the header expression of the key column, or of field 1
     * when no key column is given.
     */
    Expression origin, pivot;

    String currentLine; // Contents of the line being parsed
    DataList statements; // Expressions parsed from the header line

    DataList alternatives; // Expressions parsed from the current data line

    int lineNumber; // The # of the first line
    /**
     * Number of the line just read; each pass starts it at lineNumber - 1 and advanceLine
     * increments it before each read.
     */
    int lineIndex;
    int indent, column; // During line scan

    /**
     * The header loop leaves fieldCount one above the number of successful hasNext calls, so
     * fields are numbered from 1. Element 0 of selected is never set, while slots uses element 0
     * for the pivot's value.
     */
    boolean[] selected;
    /**
     * Carries values across data lines: matchSlots keeps an earlier expression when the new one is
     * equivalent, which preserves the cursor already bound to it.
     */
    Expression[] slots;
    int fieldCount;
    int index; // Field of the pivot expression
    /**
     * 0x20000 is 131072 characters, used both as the reader's buffer size and as its mark limit.
     */
    static int BUFFER_SIZE = 0x20000;
    LineNumberReader reader;
    /**
     * While true, analysis errors are left in the session instead of thrown at each check; only
     * execute sets it.
     */
    boolean recovering;

    /**
     * Either takes the files from the job and stops, or locates the inline body after the command
     * and computes its first line number.
     */
    ScriptLoader (LoadJob job)
    throws IOException
    {
        this.job = job;
        origin = job.command;
        this.session = origin.statement.ss;
        this.database = session.db;
        this.emitter = database.tree;
        // In the file case the command text is not scanned; lines count from 1 within each file.
        if (job.namedFile != null) {
            this.outputRoot = job.shownFile;
            this.outputFile = outputRoot;
            sourceRoot = job.tableFile;
            sourceFile = sourceRoot;
            fileId = origin.startOffset;
            lineNumber = 1;
            return;
        }
        String contents = origin.statement.text;
        int length = contents.length(),
            start, startList;
        char x = 0;

        // Skips characters up to and including space, leaving x as the first visible character
        // after the command, or unchanged at the end of the text.
        for (start = origin.end; true; start++) {
            if (start >= length)
                break;
            x = contents.charAt(start);
            if (x > ' ') {
                break;
            }
        }
        // Worked example: with '<' at offset 10, startList is 11; if passQuote returns 14 and the
        // text is longer, length becomes 13 and body is substring(11, 13).
        if (x == '<') {
            startList = start + 1; // To pass <
            start = Fielder.passQuote(contents, start, '>');
            if (start < length) {
                length = start - 1;
            }
            else {
                length = start;
            }
        }
        else {
            // Without '<' both bounds equal start, so body is empty and the pass sees no lines.
            startList = start;
            length = start;
        }
        // Adds the newlines between the statement's start and the body so reported line numbers
        // match where the body sits in the text.
        lineNumber = origin.statement.getLineNumber();
        for (int i = origin.statement.begin(); i < startList; i++) {
            if (contents.charAt(i) == '\n')
                this.lineNumber++;
        }
        startPos = startList;
        position = startPos;
        body = contents.substring(startList, length);
    }

    /**
     * Checking pass: it parses the header and every data line but binds and emits nothing, and it
     * throws ZException after cleanup if any file failed.
     */
    void execute ()
    {
        // Lets the header and data-line checks collect errors in the session instead of stopping
        // at the first one.
        recovering = true;
        String savedStatus = session.getProcess();
        boolean success = true;

        if (sourceRoot == null) {
            success = tryParse();
        }
        else if (!sourceRoot.exists()) {
            // A missing source root ends the pass silently here, unlike executeSafely, which
            // reports it.
            return;
        }
        else if (sourceRoot.isDirectory()) {
            // The loader passed in is not kept by ExtensionFilter; only names with its suffix are
            // listed, in the order File.list returns them, which is unspecified.
            String[] sources = sourceRoot.list(new ExtensionFilter(this));

            // The first failing file ends the loop, so later entries are not checked.
            for (int i = 0; i < sources.length; i++) {
                outputFile = new File(outputRoot, sources[i]);
                sourceFile = new File(sourceRoot, sources[i]);
                success = tryParse();
                if (!success) {
                    break;
                }
            }
        }
        else {
            success = tryParse();
        }
        // Restores the roots so a later pass over a directory starts again from the root.
        sourceFile = sourceRoot;
        outputFile = outputRoot;
        if (savedStatus != null) {
            session.setProcess(savedStatus);
        }
        recovering = false;
        if (!success) {
            throw new ZException();
        }
    }

    /**
     * Runs one parse over the current source and returns true only when no exception escaped; the
     * reader is always closed and the session's line and process status cleared.
     */
    boolean tryParse ()
    {
        // Resets the scan state so each file in a directory starts at the body offset and line.
        position = startPos;
        column = 0;
        lineIndex = lineNumber - 1;
        Exception error = null;

        try {
            if (sourceFile == null) {
                reader = new LineNumberReader(new StringReader(body));
            }
            else {
                // FileReader decodes with the platform default charset.
                FileReader subject = new FileReader(sourceFile);

                reader = new LineNumberReader(subject, BUFFER_SIZE);
                reader.mark(BUFFER_SIZE);
            }
            parseLines();
        }
        catch (ZException e) {
            // A ZException means the error was already reported, so it is only recorded.
            error = e;
        }
        catch (Exception e) {
            // Any other exception is printed and reported with the current offset, line and
            // 1-based column.
            e.printStackTrace();
            new Error(
                session, e, fileId, outputFile, position, lineIndex,
                column + 1);
            error = e;
        }
        close();
        session.clearDataLine();
        session.clearProcess();
        return (error == null);
    }

    /**
     * Parses the header, then each remaining non-blank line; errors on data lines do not stop the
     * loop here.
     */
    void parseLines ()
    throws IOException
    {
        // Compares error counts so that only errors raised by this header count as failure.
        int errors = session.countErrors();

        scanFields();
        if (session.countErrors() > errors) {
            return;
        }
        // Input with no non-blank line has no header and no data, which is not an error.
        if (currentLine == null) {
            return;
        }
        session.setProcess(decode("") + outputFile + decode(""));
        advanceLine();
        while (currentLine != null) {
            session.setDataLine(lineIndex);
            parseStatements();
            advanceLine();
        }
    }

    /**
     * Reads the first non-blank line as the header, counts its fields, marks the selected columns
     * and analyses them.
     */
    void scanFields ()
    throws IOException
    {
        advanceLine();
        if (currentLine == null) {
            return;
        }
        Fielder cursor;

        // The empty loop body only counts; e.g. with three fields hasNext succeeds three times and
        // fieldCount ends at 4, so valid column numbers are 1 to 3.
        for (fieldCount = 1,
             cursor = new Fielder(currentLine.substring(indent));
             cursor.hasNext();
             cursor.nextPos(),
             fieldCount++);
        selected = new boolean[fieldCount];
        slots = new Expression[fieldCount];
        if (job.keyColumn != null) {
            index = job.keyColumn.name.getNumber();
            // Column 0 and numbers past the last field are rejected; in recovering mode this
            // returns before buildStatements, leaving statements unbuilt.
            if (index >= fieldCount || index == 0) {
                job.keyColumn.error(decode(""));
                if (!recovering)
                    throw new ZException();
                return;
            }
        }
        else {
            // Without a key column, field 1 serves as the pivot.
            index = 1;
        }
        selected[index] = true;
        Expression step = (Expression) job.columns.getFirst();

        // With neither a key column nor listed columns, every field is selected.
        if (step == null && job.keyColumn == null) {
            for (int i = 1; i < fieldCount; i++) {
                selected[i] = true;
            }
        }
        for (; step != null; step = (Expression) job.columns.getNext()) {
            int ix = step.name.getNumber();

            // A listed column that is out of range or equal to the pivot field is reported and
            // skipped.
            if (ix >= fieldCount || ix == 0 || ix == index) {
                step.error(decode(""));
                if (!recovering)
                    throw new ZException();
                continue;
            }
            selected[ix] = true;
        }
        buildStatements();
    }

    /**
     * Builds statements with one entry per header field: null for unselected or type -10 fields,
     * otherwise the analysed expression, with the pivot's expression kept in pivot.
     */
    void buildStatements ()
    {
        statements = new DataList();

        Statement step;
        // The local index counts fields from 1 and shadows the field this.index, which holds the
        // pivot's number.
        int eolx = currentLine.length(),
            index = 1;

        for (column = indent; column < eolx; index++) {
            step = new Statement(
                origin.statement, fileId, outputFile, position, lineIndex, currentLine,
                column);
            // Unselected fields are not analysed, yet their end still moves column to the next
            // field.
            if (!selected[index]) {
                statements.add(null);
            }
            else {
                step.analyse(session, null, 192);
                if (origin.statement.hasErrors() && !recovering)
                    throw new ZException();
                Expression expr = step.expression;

                if (index == this.index) {
                    pivot = expr;
                    statements.add(pivot);
                }
                else if (expr.type == -10){
                    // A non-pivot field of type -10 is dropped from the selection, so later loops
                    // see null for it; the pivot is kept whatever its type.
                    selected[index] = false;
                    statements.add(null);
                }
                else {
                    statements.add(59, expr);
                }
            }
            // The next field starts where this statement's analysis ended.
            column = step.end();
        }
        Expression first = (Expression) statements.getFirst();

        // Looks for any non-null entry; a header with none is an error and statements becomes
        // null.
        while (first == null && statements.hasCurrent()) {
            first = (Expression) statements.getNext();
        }
        if (first == null) {
            statements = null;
            new Error(
                session, fileId, outputFile, position, lineIndex, indent,
                decode(""));
            if (!recovering)
                throw new ZException();
        }
    }

    /**
     * Full pass: parses, binds and emits for the inline body, one file, or each accepted file in a
     * directory, then restores the roots and status and rethrows any ZException.
     */
    void executeSafely ()
    {
        String savedStatus = session.getProcess();
        ZException error = null;

        try {
            if (sourceRoot == null) {
                parseWithHandler();
            }
            else if (!sourceRoot.exists()) {
                ((Expression) origin.children.getFirst()).error(decode(""));
                // A missing source root is reported against the command's first child expression
                // and ends the pass without throwing.
                return;
            }
            else if (sourceRoot.isDirectory()) {
                String[] sources = sourceRoot.list(new ExtensionFilter(this));

                // Any file's ZException jumps to the catch, so later files are skipped.
                for (int i = 0; i < sources.length; i++) {
                    outputFile = new File(outputRoot, sources[i]);
                    sourceFile = new File(sourceRoot, sources[i]);
                    parseWithHandler();
                }
            }
            else {
                parseWithHandler();
            }
        }
        catch (ZException e) {
            error = e;
        }
        sourceFile = sourceRoot;
        outputFile = outputRoot;
        if (savedStatus != null) {
            session.setProcess(savedStatus);
        }
        if (error != null) {
            throw error;
        }
    }

    /**
     * Like tryParse, but it binds the header, emits per line and rethrows: a ZException as is, any
     * other exception as a new ZException with its text.
     */
    void parseWithHandler ()
    {
        position = startPos;
        column = 0;
        lineIndex = lineNumber - 1;
        ZException zError = null;
        Throwable failure = null;

        try {
            // The process status names the output file only when there is one.
            if (outputFile == null) {
                session.setProcess(decode(""));
            }
            else {
                session.setProcess(decode("") + outputFile + decode(""));
            }
            if (sourceFile == null) {
                reader = new LineNumberReader(new StringReader(body));
            }
            else {
                FileReader subject = new FileReader(sourceFile);

                reader = new LineNumberReader(subject, BUFFER_SIZE);
                reader.mark(BUFFER_SIZE);
            }
            resolveExpressions();
            // No header means nothing to emit; close runs here and again in the cleanup below.
            if (currentLine == null) {
                close();
                return;
            }
            processLines();
        }
        catch (ZException e) {
            zError = e;
        }
        catch (Exception e) {
            // Reported with a 1-based column before being wrapped, so the caller sees only
            // ZException.
            e.printStackTrace();
            new Failure(
                session, e, fileId, outputFile, position, lineIndex, column+1);
            failure = e;
        }
        close();
        session.clearDataLine();
        session.clearProcess();
        if (failure != null) {
            throw new ZException(failure.toString());
        }
        else if (zError != null) {
            throw zError;
        }
    }

    /**
     * Parses the header, binds the pivot and each selected column, names unnamed ones, and maps
     * the columns onto the pivot through the database.
     */
    void resolveExpressions ()
    throws IOException
    {
        int errors = session.countErrors();

        // Unlike parseLines, header errors throw here so the caller's handler recovers.
        scanFields();
        if (session.countErrors() > errors) {
            throw new ZException(); // Recover outside
        }
        if (currentLine == null) {
            return;
        }
        Expression step;

        // A pivot of type -10 is not bound; later steps then treat slot 0 alone as the emit
        // target.
        if (pivot.type != -10) {
            if (!pivot.bind((Cursor) null)) {
                throw new ZException();
            }
            // The pivot needs a name from its cursor for later qualified names; without one, the
            // pass stops.
            pivot.name = pivot.cursor.first(57);
            if (pivot.name == null) {
                pivot.error(decode(""));
                throw new ZException();
            }
            pivot.cursor.setMode(57);
        }
        // inputs holds the column expressions and outputs their cursors, in the same order, for
        // mapList.
        DataList outputs = new DataList();
        DataList inputs = new DataList();
        int pos = 0;

        for (step = (Expression) statements.getFirst();
             statements.hasCurrent();
             step = (Expression) statements.getNext(),
             pos++) {
            if (step == null || step == pivot) {
                continue;
            }
            if (!step.bind((Cursor) null)) {
                throw new ZException();
            }
            // A column keeps a name it already has; only unnamed ones take one from their cursor.
            if (step.name == null) {
                step.name = step.cursor.first(57);
                if (step.name == null) {
                    step.error(decode(""));
                    throw new ZException();
                }
            }
            step.cursor.setMode(57);
            inputs.add(step);
            outputs.add(58, step.cursor);
        }
        if (pivot.type != -10) {
            DataList enclosings =
                database.mapList(pivot.cursor, outputs, inputs);

            // Any column still in inputs after mapList is reported against the pivot and stops the
            // pass.
            if (!inputs.isEmpty()) {
                pivot.reportAll("", inputs, decode(""));
                throw new ZException();
            }
            // Entries returned by mapList are attached under the parent of the pivot's cursor.
            if (enclosings != null) {
                Cursor one = pivot.cursor.getParent();

                database.attachAll(one, enclosings);
            }
        }
    }

    /**
     * Parses each data line and, when it yields a usable pivot value, binds its slots and emits
     * assignments and a call, releasing memory against the snapshot after each line.
     */
    void processLines ()
    throws IOException
    {
        Long1 memory = MemoryMonitor.snapshotMemory();

        for (advanceLine();
             currentLine != null;
             advanceLine()) {
            session.setDataLine(lineIndex);
            int errorsBefore = session.countErrors();

            parseStatements();

            int errorsAfter = session.countErrors();

            // Stops at the first line that adds errors or when the session's comm reports off.
            if (session.comm.isOff() || errorsAfter > errorsBefore) {
                break;
            }
            // Lines with no values or an empty pivot field are skipped.
            if (!matchSlots()) {
                continue;
            }
            Expression var = slots[0];

            // A pivot value already bound on an earlier line is not rebound; a failed bind skips
            // the line.
            if (var.cursor == null && !var.bind(pivot.cursor)) {
                continue;
            }
            bindOperands();
            emitAssignments();
            emitCall();
            MemoryMonitor.releaseOne(memory, emitter);
        }
    }

    /**
     * Copies this line's values into slots, returning false when the line has no values or the
     * pivot field is empty.
     */
    boolean matchSlots ()
    throws IOException
    {
        if (alternatives == null) {
            return false;
        }
        int index = 0;

        alternatives.init();
        Expression alternative,
            step = (Expression) statements.getFirst();

        for (; statements.hasCurrent();
             step = (Expression) statements.getNext()) {
            alternative = (Expression) alternatives.getNext();
            index++;
            if (step == null) {
                continue;
            }
            // The pivot's value goes to slot 0 and every other value to its 1-based field
            // position, so the pivot's own position stays null and later loops skip it.
            int vx = (step == pivot? 0 : index);

            // An empty non-pivot field clears its slot, so values are not carried into lines that
            // leave the field blank.
            if (alternative == null) {
                if (vx == 0) {
                    return false;
                }
                slots[vx] = null;
                continue;
            }
            Expression variable = slots[vx];

            // The earlier expression is kept only when its type is at most 6, its source length is
            // equal and both names match; e.g. the same text of the same type on two lines reuses
            // the bound slot.
            if (variable == null) {
                slots[vx] = alternative;
                continue;
            }
            if (variable.type > 6) {
                slots[vx] = alternative;
                continue;
            }
            else if (variable.type != alternative.type) {
                slots[vx] = alternative;
                continue;
            }
            else if (variable.end - variable.startOffset
                     != alternative.end - alternative.startOffset) {
                slots[vx] = alternative;
                continue;
            }
            else if (variable.name == null ||
                     alternative.name == null ||
                     !variable.name.matches(alternative.name)) {
                slots[vx] = alternative;
                continue;
            }
        }
        return true;
    }

    /**
     * Binds each slot value against the cursor of its column's header, pairing slot pos with the
     * pos-th header entry.
     */
    void bindOperands ()
    throws IOException
    {
        Expression step = (Expression) statements.getFirst(),
                expr;

        for (int pos = 0; statements.hasCurrent();
                step = (Expression) statements.getNext())
        {
            pos++;
            expr = slots[pos];
            if (expr == null) {
                continue;
            }

            // Values already bound are kept unless their type is -3, which is always rebound.
            if (expr.cursor == null || expr.type == -3) {
                expr.bind(step.cursor);
            }
        }
    }

    /**
     * For each bound, open value, records the pivot value as assigned to it: unnamed values get a
     * list led by the pivot's cursor attached, named ones get an entry under header name and value
     * name.
     */
    void emitAssignments ()
    throws IOException
    {
        Expression expr = slots[0];
        Cursor function = expr.cursor;
        DataList call = new DataList();

        call.add(59, function);
        // The pivot value's name, qualified under pivot.name unless the pivot has type -10; it
        // stays null when the value is unnamed, and then the cursor is added instead.
        HierarchicalName variable = null;

        if (expr.name != null) {
            if (pivot.type == -10) {
                variable = expr.name;
            }
            else {
                variable = new HierarchicalName(pivot.name, 57, expr.name);
            }
        }
        int indx = 0;
        Expression subject = (Expression) statements.getFirst();

        for (; statements.hasCurrent();
             subject = (Expression) statements.getNext()) {
            indx++;
            expr = slots[indx];
            if (expr == null) {
                continue;
            }
            if (expr.cursor == null) {
                continue;
            }
            else if (!expr.cursor.isOpen()) {
                continue;
            }
            if (expr.name == null) {
                call.getFirst();
                call.setType(59);
                emitter.attach(expr.cursor, call);
                continue;
            }
            // Walks the emitter to the header's key, one level down, then the value's key, and
            // reset returns it for the next value.
            emitter.setKey(subject.name);
            emitter.level(57);
            emitter.setKey(expr.name);
            if (variable != null) {
                emitter.addAt(59, variable);
            }
            else {
                emitter.addCursor(59, function);
            }
            emitter.reset();
        }
        function = null;
    }

    /**
     * Records the call for the pivot value: named values are listed under the pivot's entry as
     * qualified names, and cursors of unnamed values, or of all values when the pivot value is
     * unnamed, are attached to its cursor.
     */
    void emitCall ()
    throws IOException
    {
        Expression expr = null,
            variable = slots[0];
        DataList args = null;
        int indx;

        if (variable.name != null) {
            // With a pivot of type -10 the value's name is keyed at the emitter's top instead of
            // under pivot.name.
            if (pivot.type != -10) {
                emitter.setKey(pivot.name);
                emitter.level(57);
            }
            emitter.setKey(variable.name);
            indx = 0;
            Expression subject = (Expression) statements.getFirst();

            for (;  statements.hasCurrent();
                 subject = (Expression) statements.getNext()) {
                indx++;
                expr = slots[indx];
                if (expr == null) {
                    continue;
                }
                if (expr.cursor == null) {
                    continue;
                }
                // An unnamed value only creates args here; its cursor is collected in the second
                // loop.
                if (expr.name == null) {
                    if (args == null) {
                        args = new DataList();
                    }
                }
                else {
                    HierarchicalName arg =
                        new HierarchicalName(subject.name, 57, expr.name);

                    emitter.addAt(59, arg);
                }
            }
            emitter.reset();
        }
        else {
            args = new DataList();
        }
        // No unnamed values under a named pivot value means nothing is attached.
        if (args == null) {
            return;
        }
        indx = 0;
        Expression subject = (Expression) statements.getFirst();

        for (;  statements.hasCurrent();
             subject = (Expression) statements.getNext()) {
            indx++;
            expr = slots[indx];
            if (expr == null) {
                continue;
            }
            if (expr.cursor == null) {
                continue;
            }
            // Unlike emitAssignments, closed cursors are not filtered out here.
            if (expr.name == null || variable.name == null) {
                args.add(59, expr.cursor);
            }
        }
        emitter.attach(variable.cursor, args);
        args = null;
    }

    /**
     * Reads the next non-blank line into currentLine, or null at end of input, keeping position,
     * lineIndex, indent and column in step.
     */
    void advanceLine ()
    throws IOException
    {
        // Position moves past the previous line plus one newline character, so offsets stay
        // relative to startPos.
        if (this.currentLine != null) {
            position += currentLine.length();
            position += 1; // For newline
            this.column = 0;
        }
        // Increments before reading, so a skipped blank line still counts.
        lineIndex++;
        currentLine = reader.readLine();
        if (currentLine == null) {
            return;
        }
        // indent is the offset of the line's first visible character, where field scans begin.
        indent = (new Fielder(currentLine)).passSpace();
        column = indent;
        // Whitespace-only lines are skipped by recursion; each still moves position and lineIndex.
        if (indent >= currentLine.length()) {
            advanceLine();
        }
    }

    /**
     * Analyses the current data line field by field against the header entries, leaving
     * alternatives null when the line has nothing to emit.
     */
    void parseStatements ()
    {
        alternatives = new DataList();
        // Restarts the header walk so the first getNext yields the first header entry.
        statements.init();

        Expression header,
            expr = null;
        Statement alternative = null;
        int eolx = currentLine.length(),
            index = 0;

        for (column = indent; column < eolx; index++) {
            header = (Expression) statements.getNext();
            alternative = new Statement(
                origin.statement, fileId, outputFile, position, lineIndex,
                currentLine, column);
            // More fields than header entries is an error; in recovering mode the line goes on and
            // the extra field is not analysed.
            if (!statements.hasCurrent()) {
                new Error(alternative, alternative.begin(), decode(""));
                if (!recovering)
                    throw new ZException();
            }
            else if (header == null) {
                // Fields under unselected columns keep their place as null so positions stay
                // aligned with statements.
                alternatives.add(null);
            }
            else {
                alternative.analyse(session, header, 192);
                if (origin.statement.hasErrors() && !recovering)
                    throw new ZException();
                expr = alternative.expression;
                if (header == pivot) {
                    // An empty pivot field discards the whole line.
                    if (expr.type == -10) {
                        alternatives = null;
                        break;
                    }
                    alternatives.add(expr);
                }
                else if (expr.type == -10){
                    // A type -10 value in another column counts as empty, which matchSlots turns
                    // into a cleared slot.
                    alternatives.add(null);
                }
                else {
                    alternatives.add(expr);
                }
            }
            column = alternative.end();
        }
        if (alternatives == null) {
            return;
        }
        expr = (Expression) alternatives.getFirst();
        while (expr == null && alternatives.hasCurrent()) {
            expr = (Expression) alternatives.getNext();
        }
        // A line whose fields are all empty has nothing to emit.
        if (expr == null) {
            alternatives = null;
        }
    }

    /**
     * Close failures are ignored, since each pass has already finished with the reader.
     */
    void close() {
        try {
            reader.close();
        }
        catch (IOException e) {
        }
    }

    /**
     * Uses the same position-modulo-five XOR scheme as ExtensionFilter with different constants.
     */
    private static String decode(String text) {
        char[] value = text.toCharArray();
        for (int n = 0, i = 0, t = value.length; i < t; i++, n = i % 5) {
            value[i] ^= (
                n == 3? 90 : n == 2? 118 : n == 1? 63 : n == 0? 66 : 21
            );
        }
        return new String(value);
    }
}
