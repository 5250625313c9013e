/*
 * Builds a call expression from operands whose cursors hold names, dispatches it against a string
 * put into the session's object cache, and checks that the walker's result cursor gathers one
 * outcome for each combination of argument values.
 */
package Sav.script;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Method calls on persistent objects
public class CommandWalkerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Expression operand(Statement s, Cursor names) {
        Expression e = new Expression(s);
        e.cursor = names;
        return e;
    }

    Expression node(Statement s, int kind, Expression left, Expression right) {
        // The joining token is placed at the start offset of the right operand.
        return new Expression(s, left, new Token(s.text, right.startOffset, kind, ','), right);
    }

    @Test
    public void callsWithEveryCombinationOfTheArguments() throws Exception {
        Session session = new Session(folder.getRoot().getAbsolutePath());
        session.objectCache.entryFor("abcdef");
        Statement s = new Statement("o m a b");
        s.ss = session;
        CommandWalker walker = new CommandWalker(operand(s, null));
        walker.result = new Cursor();
        Expression call = node(s, 12, operand(s, CursorTest.set("substring")),
            node(s, 23, operand(s, CursorTest.set("0", "1")), operand(s, CursorTest.set("2", "3"))));
        walker.dispatch(new HierarchicalName(" java lang String #1"), call); // "abcdef".substring(a, b)
        // substring(0,2) gives ab, (0,3) abc, (1,2) b and (1,3) bc: four results, one per pair of
        // arguments.
        assertEquals("ab,abc,b,bc", CursorTest.names(walker.result, 57));
    }
}
