package Sav.script;

import Sav.Auxiliary.DataList;
import Sav.TParser.Fielder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A node of the tree of a statement: the operand parser, the checking pass and the evaluator.
 * <p>
 * An operand has the type of its first character: 1 a wildcard '*', 2 a numbered step ('#n',
 * '$n', or '#' for the next number), 3 a "quoted" and 4 a 'quoted' text, 5 a name; -10 is no
 * operand. It runs up to a blank or a character that the code table of Token makes a copula.
 * A node made by a copula has the kind of that copula as its type and the operands as children,
 * each with the symbol of the copula before it as its type in the list. Evaluated, the kinds give:
 * 6 the words of one name; 7 a(b) the names of a that hold b among their values (';'); 8 a[b,c]
 * the names of a from b to c; 9 and 15 b under a; 12 a method call on persistent objects; 13 and
 * 22 the names of a that hold b; 14 the names between a and b; 16 and 18 b as the definition of a
 * (18 declares the name b in the name a), or as the value of a $-name variable; 17 a check that the
 * operand is there; 19 the sub-levels of a; 20 the names that are not the operand; 21 the names of a
 * that do not hold b; 23 the names of every operand. A
 * name that Session.hTypes holds makes its node a command, of type -1 to -6: open a base, a file,
 * read a table, print names, print a table, log in.
 * <p>
 * A statement of names adds them to the base; bind gives the names an expression denotes.
 */
class Expression {

    Statement statement; // the statement of the expression
    int type;           // see above
    int startOffset;    // first character in the text of the statement
    int end;            // character after the expression
    Token token;        // first character of an operand, copula of a node; null for no operand
    DataList children;  // operands of a node
    HierarchicalName name; // name of an operand, or of the words of a name
    Cursor cursor;      // the names the expression denotes, after bind
    int flags;          // priority the expression was completed with: 128 statement, 64 field
    boolean marked;     // taken by a method call

    // ------------------------------------------------------------------ parsing

    // The operand at the statement's position
    Expression(Statement stm) {
        statement = stm;
        String text = stm.text;
        // Blanks before the operand are skipped.
        int pos = new Fielder(text, stm.pos, stm.end).passSpace();
        startOffset = end = pos;
        // The end of the statement reads as ';', which means no operand.
        char ch = pos < stm.end ? text.charAt(pos) : ';';
        if (ch == ';' || ch == '>') {
            type = -10;
            // pos is left on the ';' or '>', so the caller sees the terminator.
            stm.pos = pos;
            return;
        }
        if (ch == '"' || ch == '\'') {
            // An unclosed quote runs to the end of the statement and no further.
            end = Math.min(Fielder.passQuote(text, pos, ch), stm.end);
            type = ch == '"' ? 3 : 4;
        } else if (ch == '*') {
            end = pos + 1;
            type = 1;
        } else {
            // The first character always belongs to the operand; only the following ones can end
            // it.
            end = pos + 1;
            while (end < stm.end && !isDelimiter(text.charAt(end)))
                end++;
            String digits = text.substring(pos + 1, end);
            // Examples: "#", "#3" and "$3.1" are numbered steps (2), while "$" and "$x" are names
            // (5).
            type = ch == '#' && (digits.length() == 0 || isNumber(digits))
                || ch == '$' && isNumber(digits) ? 2 : 5;
        }
        token = new Token(text, pos, type, ch);
        stm.pos = end;
    }

    // A copula over one operand
    Expression(Statement stm, Token copula, Expression e) {
        statement = stm;
        type = copula.kind;
        token = copula;
        // The single operand has no symbol before it.
        children = new DataList().add(e);
        startOffset = e.startOffset;
        end = e.end;
    }

    // Two operands joined by a copula, or a bracket after an operand
    Expression(Statement stm, Expression e1, Token copula, Expression e2) {
        statement = stm;
        type = copula.kind;
        token = copula;
        children = new DataList().add(e1).add(copula.symbol, e2);
        // When there is no left operand, the expression starts at the copula.
        startOffset = e1.type == -10 ? copula.pos : e1.startOffset;
        end = e2.end;
    }

    void addOperand(Expression e) {
        children.insert(e);
        // Only a real operand moves the start.
        if (e.type != -10)
            startOffset = e.startOffset;
    }

    static boolean isDelimiter(char ch) {
        // Control characters and blanks end an operand, as does any character whose Token code is
        // above 5 (a copula).
        return ch <= ' ' || ch == ';' || ch == '>' || Token.code(ch) > 5;
    }

    // Digits, with a label of digits after a point
    static boolean isNumber(String s) {
        // Examples: "12" and "12.5" are numbers; "", ".5", "12." and "1.2.3" are not, since only
        // the first point is allowed.
        int point = s.indexOf('.');
        String number = point < 0 ? s : s.substring(0, point);
        if (number.length() == 0 || point == s.length() - 1)
            return false;
        for (int i = 0; i < s.length(); i++)
            if ((s.charAt(i) < '0' || s.charAt(i) > '9') && i != point)
                return false;
        return true;
    }

    boolean isOperand() {
        return type >= 1 && type <= 5;
    }

    String text() {
        return statement.text.substring(startOffset, end);
    }

    Expression first() {
        return children == null ? this : (Expression) children.getFirst();
    }

    // The arguments of a command: the words after its name, or the operands in its bracket
    DataList arguments() {
        if (token.kind != 6)
            return values();
        // The list is cloned so the node keeps its command name. The first word, the name, is
        // dropped from the copy.
        DataList rest = (DataList) children.clone();
        rest.getFirst();
        rest.remove();
        return rest;
    }

    // ------------------------------------------------------------------ checking

    // Names the operands, finds the commands, reports the mistakes; alt is the column of a table
    // field, priority 128 for a statement
    void complete(Expression alt, int priority) {
        flags = priority;
        // An empty table field leaves its flags set but is not checked further.
        if (alt != null && type == -10)
            return;
        resolve();
        // Only a statement, not a field, marks the statement as modifying.
        if ((priority & 128) != 0 && type != -10 && writes())
            statement.modify = true;
    }

    void resolve() {
        if (isOperand()) {
            // A '*' and a bare '#' have no name.
            if (type == 1 || type == 2 && text().length() == 1)
                return;
            try {
                name = new HierarchicalName(text());
            } catch (RuntimeException e) {
                new Error(e, statement, startOffset);
                // A bad name is reported and becomes no operand, so later passes skip it.
                type = -10;
            }
            return;
        }
        if (children == null)
            return;
        for (Expression e = (Expression) children.getFirst(); children.hasCurrent();
             e = (Expression) children.getNext()) {
            e.resolve();
        }
        if (type == 6)
            name = words();
        Expression head = first();
        // For a method call, or a nested head, the command name is the first operand of the head.
        if (type == 12 || head.children != null && head.type >= 6)
            head = head.first();
        Integer code = head.type == -10 ? null : (Integer) Session.hTypes.get(head.text());
        // Only words, values, ranges and steps (6 to 9) turn into commands. Print commands skip
        // the keyword check.
        if (code != null && (type == 6 || type >= 7 && type <= 9)) {
            type = code.intValue();
            if (type == -4 || type == -5)
                return;
        }
        if (type == 23 || type < 0)
            return;
        for (Expression e = (Expression) children.getFirst(); children.hasCurrent();
             e = (Expression) children.getNext())
            if (e.name != null && isReserved(e.name))
                e.markError(Session.types[4] + e.name);
    }

    // A name of the keyword table
    boolean isReserved(HierarchicalName word) {
        VersionedState spec = statement.ss.spec;
        try {
            // spec is shared, so it is reset at the root before and after the lookup. A read
            // failure counts as not reserved.
            spec.reset();
            boolean reserved = spec.level(61).containsKey(word);
            spec.reset();
            return reserved;
        } catch (IOException e) {
            return false;
        }
    }

    // The statement adds to the base: names, values, definitions, method calls, a table
    boolean writes() {
        switch (type) {
            case -3: case 6: case 7: case 9: case 12: case 15: case 16: case 18: case 23:
                return true;
            default:
                return false;
        }
    }

    void markError(String message) {
        new Error(statement, startOffset, message);
    }

    // A failure of the evaluation
    void error(String message) {
        new Failure(statement, startOffset, message);
    }

    // A failure for each expression of the list
    void reportAll(String prefix, DataList list, String suffix) {
        for (Expression e = (Expression) list.getFirst(); list.hasCurrent();
             e = (Expression) list.getNext())
            e.error(prefix + e.text() + suffix);
    }

    // Takes the operand that text holds in place of this one
    void reparse(String text) {
        Statement stm = new Statement(text);
        // The new statement shares the session, and root keeps pointing at the outermost
        // statement.
        stm.ss = statement.ss;
        stm.root = statement.root == null ? statement : statement.root;
        Expression e = new Expression(stm);
        e.resolve();
        type = e.type;
        token = e.token;
        name = e.name;
        children = e.children;
        // Cleared so the new operand is bound again.
        cursor = null;
    }

    // ------------------------------------------------------------------ text

    void writeTo(StringBuffer sb) {
        if (type == -10)
            return;
        if (children == null) {
            sb.append(text());
            return;
        }
        for (Expression e = (Expression) children.getFirst(); children.hasCurrent();
             e = (Expression) children.getNext()) {
            // a blank copula keeps the first character of the operand after it as its symbol
            char symbol = (char) children.getType();
            // Between words, the symbol is always written as a blank.
            if (type == 6 && symbol != 0)
                symbol = ' ';
            if (type >= 7 && type <= 9 && symbol != 0) {
                sb.append(symbol);
                e.writeTo(sb);
                // The closing bracket is derived from the opening one: '(' 40 + 1 is ')', and '['
                // 91 + 2 is ']'.
                sb.append((char) (symbol + (symbol == '(' ? 1 : 2)));
            } else {
                if (symbol != 0)
                    sb.append(symbol);
                e.writeTo(sb);
            }
        }
    }

    // ------------------------------------------------------------------ evaluation

    ScriptFile db() {
        return statement.ss.db;
    }

    // Runs the statement: a command, or the names it adds to the base
    void evaluate() throws ZException {
        try {
            if (type < 0)
                command();
            else if (type == 17)
                exists(check(null));
            else if (!writes())
                eval(null, false);
            else {
                Cursor tree = db().tree;
                Cursor names = eval(null, true);
                // The tree is at its root before the names go in, and is left at the root for the
                // next statement.
                tree.reset();
                tree.append(names);
                tree.reset();
            }
        } catch (ZException e) {
            // A ZException was already reported. Any other exception is reported here once, then
            // turned into a ZException.
            throw e;
        } catch (Exception e) {
            new Failure(e, statement, startOffset);
            throw new ZException(e.toString());
        }
    }

    // The names the expression denotes under parent, or from the root for null
    boolean bind(Cursor parent) {
        try {
            // A table field (flags 64) adds the missing names while binding.
            cursor = type < 0 ? command() : eval(parent, (flags & 64) != 0);
            return cursor != null && cursor.isValid();
        } catch (ZException e) {
            return false;
        } catch (Exception e) {
            new Failure(e, statement, startOffset);
            return false;
        }
    }

    Cursor find(Cursor parent) throws IOException {
        return eval(parent, false);
    }

    void exists(Cursor names) throws IOException {
        if (names.hasData())
            return;
        error(text());
        throw new ZException();
    }

    // The names of the expression under root; write adds the missing ones
    Cursor eval(Cursor root, boolean write) throws IOException {
        ScriptFile db = db();
        // No operand gives the parent itself, or an empty set from the root.
        if (type == -10)
            return root == null ? new Cursor() : root;
        if (isOperand())
            return path(new DataList().add(this), root, write);
        Expression head = first();
        switch (type) {
            case 6:
                // Words that are all operands form one path. Otherwise each part is evaluated
                // under the result of the one before.
                if (allOperands())
                    return path(children, root, write);
                // fall through: steps one under the other
            case 9:
            case 15:
                Cursor names = root;
                for (Expression e = (Expression) children.getFirst(); children.hasCurrent();
                     e = (Expression) children.getNext()) {
                    names = e.eval(names, write);
                }
                return names;
            case 7:
                return withValues(head.eval(root, write), values(), write);
            case 8:
                return range(head.type == -10 ? null : head.eval(root, write), values());
            case 12:
                return call(root);
            case 13:
                // The right side is always read from the root, without adding names.
                return db.match(second().eval(null, false), head.eval(root, write));
            case 22:
                return db.unionAll(second().eval(null, false), new DataList().add(59, head.eval(root, write)));
            case 14:
                return db.between(root, head.eval(root, false), second().eval(root, false));
            case 21:
                return db.subtract(head.eval(root, write), second().eval(null, false));
            case 18:
                // A declaration happens only when writing, with two names and no $-name. Anything
                // else is treated as '=' (16).
                if (write && head.name != null && second().name != null && !head.name.isDollarNamed()) {
                    db.declare(head.name, second().name);
                    return head.eval(root, false);
                }
                // fall through
            case 16:
                return define(head, second().eval(null, false), root, write);
            case 17:
                return check(root);
            case 19:
                return db.expandAll(head.eval(root, write));
            case 20:
                return db.subtract(db.collectSections(null), second().eval(root, false));
            default: // 23: the names of every operand
                Cursor union = null;
                for (Expression e = (Expression) children.getFirst(); children.hasCurrent();
                     e = (Expression) children.getNext()) {
                    Cursor part = e.eval(root, write);
                    // The first part is used as it is; later parts are merged in.
                    union = union == null ? part : union.union(part, 57, 121, 121);
                }
                return union == null ? new Cursor() : union;
        }
    }

    // A method call on persistent objects
    Cursor call(Cursor root) throws IOException {
        CommandWalker walker = new CommandWalker(this);
        walker.normalize();
        try {
            walker.execute(root);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            error(e.toString());
            throw new ZException();
        }
        return cursor == null ? new Cursor() : cursor;
    }

    // The operand of a check, or the key that names it
    Cursor check(Cursor root) throws IOException {
        Expression operand = second();
        if (operand.name == null)
            return operand.eval(root, false);
        // The lookup starts from the tree's root.
        db().tree.reset();
        return db().lookupKey(root, operand.name);
    }

    Expression second() {
        // This moves the current position of children, so it must not be called while a loop over
        // children is running.
        children.getFirst();
        return (Expression) children.getNext();
    }

    // The name of words that all have one
    HierarchicalName words() {
        HierarchicalName words = null;
        for (Expression e = (Expression) children.getFirst(); children.hasCurrent();
             e = (Expression) children.getNext()) {
            // A word without a name makes the whole result null.
            if (e.name == null)
                return null;
            // Words are joined with the blank code 56.
            words = words == null ? e.name : new HierarchicalName(words, 56, e.name);
        }
        return words;
    }

    boolean allOperands() {
        for (Expression e = (Expression) children.getFirst(); children.hasCurrent();
             e = (Expression) children.getNext())
            if (!e.isOperand())
                return false;
        return true;
    }

    // The operands inside the bracket
    DataList values() {
        Expression list = second();
        // A list (23) in the bracket gives its operands; a single operand gives a list of one.
        return list.type == 23 ? list.children : new DataList().add(list);
    }

    // The names of a path of operands
    Cursor path(DataList tokens, Cursor root, boolean write) throws IOException {
        // The compiler gets a clone, so this node's list is not handed on.
        ExpressionCompiler compiler = new ExpressionCompiler(root, (DataList) tokens.clone());
        Cursor names = write ? compiler.selectOrCreate(db()) : compiler.select(db());
        return names == null ? new Cursor() : names;
    }

    // a(b, c): the names of a that hold b and c among their values; write adds them
    Cursor withValues(Cursor names, DataList values, boolean write) throws IOException {
        ScriptFile db = db();
        for (Expression e = (Expression) values.getFirst(); values.hasCurrent();
             e = (Expression) values.getNext()) {
            Cursor value = e.eval(null, write);
            // When writing, each value is attached; when reading, each value narrows the names.
            if (write)
                db.attachOne(names, value);
            else
                names = db.match(value, names);
        }
        return names;
    }

    // a[b, c]: the names of a from b to c
    Cursor range(Cursor names, DataList bounds) throws IOException {
        Expression from = (Expression) bounds.getFirst();
        Expression to = (Expression) bounds.getNext();
        // A missing bound is passed as null.
        return db().range(names, from == null ? null : from.name, to == null ? null : to.name);
    }

    // a = b: a $-name keeps the names of b as a variable; other names get b as definition
    Cursor define(Expression target, Cursor value, Cursor root, boolean write) throws IOException {
        if (target.name != null && target.name.isDollarNamed()) {
            // The variable takes the names as they are, without a copy and without adding them to
            // the base.
            statement.ss.variables.blocks.put(target.name.toString(), value);
            return value;
        }
        Cursor names = target.eval(root, write);
        if (write)
            db().joinNodes(names, value);
        return names;
    }

    // ------------------------------------------------------------------ commands

    Cursor command() throws IOException {
        Session session = statement.ss;
        DataList args = arguments();
        Expression arg = (Expression) args.getFirst();
        switch (type) {
            case -1:
                session.openNew(file(arg).getPath());
                return session.base();
            case -2:
                Cursor named = new Cursor();
                named.addValue(file(arg).getPath());
                return named;
            case -3:
                return readTable(args);
            case -4:
                // The names are written to the report, or to a file when a $file argument gives
                // one.
                return printNames(args);
            case -5:
                return printTable(args);
            default:
                login(args);
                return session.base();
        }
    }

    // The file an argument names: a quoted path, a $file command, or one chosen among the files
    // of the session's folder
    File file(Expression arg) throws IOException {
        String path;
        if (arg != null && arg.type < 0 && arg.children != null)
            return arg.file((Expression) arg.arguments().getFirst());
        if (arg != null && arg.type != -10)
            path = unquote(arg.text());
        else {
            // When the folder cannot be listed, names is null and any choice fails below.
            String[] names = new File(statement.ss.rootPath()).list();
            StringBuffer list = new StringBuffer();
            for (int i = 0; names != null && i < names.length; i++)
                list.append(i + 1).append(' ').append(names[i]).append('\n');
            InputDialog dialog = new InputDialog(Session.types[2], list.toString(), text());
            dialog.show();
            // The dialog's index is 1-based, matching the numbered list.
            if (names == null || dialog.index < 1 || dialog.index > names.length) {
                error(text());
                throw new ZException();
            }
            path = names[dialog.index - 1];
        }
        return statement.ss.absoluteFile(new File(path));
    }

    static String unquote(String s) {
        int last = s.length() - 1;
        // At least two characters are needed, with equal quotes at both ends: "'a'" becomes "a",
        // and a lone "\"" stays as it is.
        if (last > 0 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(last) == s.charAt(0))
            return s.substring(1, last);
        return s;
    }

    // Loads the table that a file argument names, or the data after the command: the numbers
    // among the arguments are the key column first and then the columns to load
    Cursor readTable(DataList args) throws IOException {
        LoadJob job = new LoadJob(this);
        for (Expression e = (Expression) args.getFirst(); args.hasCurrent();
             e = (Expression) args.getNext()) {
            if (e.type == -2) {
                // namedFile is the path as written, while tableFile is resolved against the
                // session.
                job.namedFile = new File(unquote(((Expression) e.arguments().getFirst()).text()));
                job.shownFile = job.namedFile;
                job.tableFile = e.file((Expression) e.arguments().getFirst());
            } else if (e.type == 2 && e.name != null) {
                // The first numbered step is the key column; the later ones are the columns to
                // load.
                if (job.keyColumn == null)
                    job.keyColumn = e;
                else
                    job.columns.add(e);
            }
        }
        new ScriptLoader(job).executeSafely();
        return db().tree;
    }

    // Writes the names that the arguments denote into the report, or into the file
    Cursor printNames(DataList args) throws IOException {
        Session session = statement.ss;
        File out = null;
        Cursor names = null;
        for (Expression e = (Expression) args.getFirst(); args.hasCurrent();
             e = (Expression) args.getNext()) {
            if (e.type == -2)
                out = e.file((Expression) e.arguments().getFirst());
            else {
                Cursor part = e.find(null);
                names = names == null ? part : names.union(part, 57, 121, 121);
            }
        }
        if (names == null)
            names = db().collectSections(null);
        Exporter exporter = new Exporter(session);
        exporter.setTree(new Cursor());
        if (out == null)
            exporter.exportPrinterTree(session.getReportPrinter(), names);
        else
            exporter.exportFileTree(out, names);
        return names;
    }

    // $pt(file, request, content, attribute...): a line of names per record that the request
    // denotes, its name and the value of each attribute, separated by ';', after a header line
    Cursor printTable(DataList args) throws IOException {
        Session session = statement.ss;
        Expression file = (Expression) args.getFirst();
        Cursor records = ((Expression) args.getNext()).find(null);
        // The columns start at the content argument. Its header is written, and each record's name
        // fills its place.
        DataList columns = args.cloneNext();
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
            file.type == -2 ? file.file((Expression) file.arguments().getFirst()) : file(file))));
        int lines = 0;
        StringBuffer line = new StringBuffer();
        for (Expression e = (Expression) columns.getFirst(); columns.hasCurrent();
             e = (Expression) columns.getNext())
            line.append(lines++ == 0 ? "" : ";").append(e.text());
        out.println(line);
        lines = 1;
        session.setDataLine(lines);
        Cursor tree = db().tree;
        for (HierarchicalName record = records.first(57); record != null; record = records.next(57)) {
            line.setLength(0);
            line.append(quote(record.toString()));
            columns.getFirst();
            // The content column is skipped, so each attribute value follows the record name.
            for (Expression e = (Expression) columns.getNext(); columns.hasCurrent();
                 e = (Expression) columns.getNext()) {
                tree.reset();
                // Only the first value under record ';' attribute ':' is written.
                tree.setKey(record).level(59).setKey(e.name).level(57);
                HierarchicalName value = tree.first(56);
                line.append(';').append(value == null ? "" : quote(value.toString()));
            }
            tree.reset();
            out.println(line);
            session.setDataLine(++lines);
        }
        out.close();
        session.clearDataLine();
        return records;
    }

    // A field that holds ';' goes in quotes
    static String quote(String field) {
        // Only a field holding ';' that is not already quoted is wrapped. Example: a;b becomes
        // "a;b".
        if (field.indexOf(';') < 0 || field.startsWith("\"") || field.startsWith("'"))
            return field;
        return '"' + field + '"';
    }

    // $l(service, password, user)
    void login(DataList args) throws IOException {
        String[] words = new String[3];
        int n = 0;
        // At most three arguments are read; any more are ignored.
        for (Expression e = (Expression) args.getFirst(); args.hasCurrent() && n < 3;
             e = (Expression) args.getNext())
            words[n++] = unquote(e.text());
        Session session = statement.ss;
        if (n == 3)
            session.login(words[0], words[1], words[2]);
        else if (n == 2)
            session.login(words[0], words[1]);
        else if (n == 1)
            session.login(words[0]);
        else
            session.login();
        // A negative access right after login is reported as a failure of the command.
        if (session.accessRight() < 0) {
            error(text());
            throw new ZException();
        }
    }
}
