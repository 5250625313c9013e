/*
 * Checks the parser and the evaluator: how operands make names, where parse errors are placed,
 * when a name binds, and how copulas, brackets and the table load command fill the base, partly
 * with expression trees built by hand.
 */
package Sav.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The parser's and the evaluator's rules
public class StatementTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Session session;

    @Before
    public void open() throws Exception {
        session = new Session();
        session.modifyBase(new File(folder.getRoot(), "s.ass").getAbsolutePath());
        session.scr_modify = true;
    }

    Statement analyse(String text) {
        // Clearing first lets every analyse start from an empty report, which the errors()[0]
        // checks in parseErrors depend on: the second check finds 1, not the 6 left before.
        session.clearWarnings();
        Statement statement = new Statement(text);
        statement.analyse(session);
        return statement;
    }

    @Test
    public void operandsJoinedByBlanksMakeOneName() {
        // Two blanks between a and b still give one expression of three operands; the quoted
        // operand gets a type other than the two plain ones.
        Expression e = analyse("a  b \"q r\" ;").expression;
        assertEquals(6, e.type);
        int[] types = {5, 5, 3};
        int i = 0;
        for (Expression o = (Expression) e.children.getFirst(); e.children.hasCurrent();
             o = (Expression) e.children.getNext())
            assertEquals(types[i++], o.type);
        assertEquals(3, i);
        // In Car #12.5 the second child is the number, and getNumber gives 12, the part before the
        // point.
        Expression numbers = analyse("Car #12.5").expression;
        numbers.children.getFirst();
        Expression step = (Expression) numbers.children.getNext();
        assertEquals(2, step.type);
        assertEquals(12, step.name.getNumber());
    }

    @Test
    public void parseErrors() {
        assertTrue(analyse("\"abc\" def;").hasErrors()); // an operand after a quoted one
        assertEquals(6, session.errors()[0].position());
        assertTrue(analyse("a\nb;").hasErrors()); // a statement runs onto a new line
        assertEquals(1, session.errors()[0].position()); // at the end of the line
        assertTrue(analyse("x x;").hasErrors()); // a one-character operand repeated
        Statement empty = analyse(" ;");
        assertTrue(empty.isEmpty());
        assertFalse(empty.hasErrors());
    }

    @Test
    public void namesThatAreNotFoundBindNothing() throws Exception {
        Statement statement = analyse("Person Ann;");
        statement.execute(session);
        Statement lookup = new Statement("Person Ann");
        lookup.analyse(session, null, 0);
        // Ann was stored by the statement above, so bind finds her, gives true and puts Person Ann
        // in the cursor.
        assertTrue(lookup.expression.bind(null));
        assertEquals("Person Ann", lookup.expression.cursor.first(57).toString());
        lookup = new Statement("Person Bob");
        lookup.analyse(session, null, 0);
        // Bob was never stored, so bind gives false and the cursor holds nothing.
        assertFalse(lookup.expression.bind(null));
        assertNull(lookup.expression.cursor.first(57));
    }

    // Nodes of the copulas that the hidden code table keeps the tokens from making
    Expression node(Statement s, int kind, char symbol, Expression left, Expression right) {
        // Joins left and right under a token of the given kind and symbol, placed where the right
        // operand starts.
        return new Expression(s, left, new Token(s.text, right.startOffset, kind, symbol), right);
    }

    Expression word(Statement s) {
        // Each call takes the next operand of the statement's text, as Person, Ann and Bob come
        // out in turn in copulasOfTheTree, and wraps it with a blank token at its end.
        Expression e = new Expression(s);
        return new Expression(s, new Token(s.text, e.end, 6, ' '), e);
    }

    @Test
    public void copulasOfTheTree() throws Exception {
        Statement s = new Statement("Person Ann Bob");
        s.ss = session;
        Expression person = word(s), ann = word(s), bob = word(s);
        // A comma joins Ann and Bob, and a colon puts both under Person, written back as
        // Person:Ann,Bob.
        Expression both = node(s, 23, ',', ann, bob);
        Expression path = node(s, 15, ':', person, both);
        path.complete(null, 128);
        StringBuffer text = new StringBuffer();
        path.writeTo(text);
        assertEquals("Person:Ann,Bob", text.toString());
        assertTrue(s.modify);
        path.evaluate();
        Cursor tree = session.base();
        tree.reset();
        assertEquals("Person", tree.first(57).toString());
        assertEquals("Person:Ann", tree.next(57).toString());
        assertEquals("Person:Bob", tree.next(57).toString());
    }

    Statement load(String text) {
        Statement load = analyse(text);
        load.expression.type = -3; // the command that the hidden keyword table would name
        return load;
    }

    @Test
    public void tableLoadCommandLinksEachRowToItsKey() throws Exception {
        // Between the angle brackets come the header Name;Age and two rows; each header and cell
        // becomes a name, and each row's Name cell gets its Age cell one level down.
        load("load <Name;Age\nAnn;30\nBob;40\n>;").execute(session);
        assertEquals("Age,Age:30,Age:40,Name,Name:Ann,Name:Bob", CursorTest.names(session.base(), 57));
        Cursor tree = session.base();
        tree.setKey(new HierarchicalName("Name:Ann", ':')).level(59);
        assertEquals("Age:30", tree.first(57).toString());
    }

    @Test(timeout = 10000)
    public void tableLineWithoutSelectedCellsIsPassedOver() throws Exception {
        load("load #2 <Name;Age\nAnn\nBob;40\n>;").execute(session); // Ann has no second cell
        assertEquals("Age", CursorTest.names(session.base(), 57));
    }

    @Test
    public void tableFolderWithoutTablesLoadsNothing() throws Exception {
        // Runs ScriptLoader directly on a LoadJob whose named, shown and table file are all an
        // empty folder.
        LoadJob job = new LoadJob(load("load;").expression);
        job.namedFile = job.shownFile = job.tableFile = folder.newFolder("empty");
        new ScriptLoader(job).execute();
        assertFalse(session.hasErrors());
    }

    @Test
    public void bracketsOfTheTree() throws Exception {
        Statement s = new Statement("Ann red Bob Ann Bob red Ann Bob");
        s.ss = session;
        Expression ann = word(s), red = word(s), bob = word(s);
        Expression values = new Expression(s, new Token(s.text, red.end, 23, ','), red);
        Expression holds = node(s, 7, '(', ann, values); // Ann(red): Ann holds red
        holds.complete(null, 128);
        holds.evaluate();
        bob.complete(null, 128);
        bob.evaluate();
        // Asks which of Ann and Bob hold red; Bob was stored with no value, so only Ann does.
        Expression who = node(s, 7, '(', node(s, 23, ',', word(s), word(s)), // (Ann,Bob)(red)
            new Expression(s, new Token(s.text, 0, 23, ','), word(s)));
        who.complete(null, 128);
        assertEquals("Ann", CursorTest.names(who.find(null), 57));
        Expression bounds = node(s, 23, ',', word(s), word(s));
        // With an empty left side and comma bounds, the bracket finds the names from Ann through
        // Bob.
        Expression range = node(s, 8, '[', new Expression(s), bounds); // no name before the bracket
        range.complete(null, 128);
        assertEquals("Ann,Bob", CursorTest.names(range.find(null), 56)); // [Ann,Bob]
    }

    @Test
    public void pathsThatMatchNothing() throws Exception {
        // Stores the single name ab, which the quoted pattern below fails to bind without adding a
        // failure.
        analyse("ab;").execute(session);
        Statement pattern = new Statement("* a \"b\""); // "b" quoted after the a that ends ab
        pattern.analyse(session, null, 0);
        assertFalse(pattern.expression.bind(null));
        assertEquals(0, session.failures().length);
        Statement s = new Statement("x y #");
        s.ss = session;
        // Neither x nor y is in the base, so the path through them finds nothing.
        Expression numbered = node(s, 15, ':', node(s, 23, ',', word(s), word(s)), word(s)); // (x,y):#
        numbered.complete(null, 0);
        assertEquals("", CursorTest.names(numbered.find(null), 57));
    }
}
