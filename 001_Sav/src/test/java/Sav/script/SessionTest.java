/*
 * Checks a session's variables, opening and closing a base, where analysis places its mistakes,
 * and what execution and saving do before the write to the base file throws.
 */
package Sav.script;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The jobs of a session: its variables, a base, analysing and executing scripts
public class SessionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Path of a base file in the rule's temporary folder, which JUnit deletes after each test.
     */
    String base() {
        return new File(folder.getRoot(), "Common.ass").getAbsolutePath();
    }

    @Test
    public void variablesKeepSeveralValues() throws Exception {
        Session session = new Session();
        session.set("colours", new String[] {"red", "green", "blue"});
        assertEquals(3, session.size("colours"));
        // The values come back as blue, green, red, not in the order they were set.
        assertArrayEquals(new String[] {"blue", "green", "red"}, session.get("colours"));
        // Setting one value replaces the whole set rather than adding to it.
        session.set("colours", "black");
        assertArrayEquals(new String[] {"black"}, session.get("colours"));
        session.clear("colours");
        assertNull(session.get("colours"));
        assertEquals(0, session.size("colours"));
    }

    @Test
    public void opensAndClosesABase() throws Exception {
        Session session = new Session();
        assertFalse(session.isModifiable());
        session.modifyBase(base());
        assertEquals(base(), session.database());
        assertTrue(session.isModifiable());
        session.closeBase();
        session.useBase(base());
        session.closeBase(base());
        assertFalse(new File(base()).exists()); // an empty base is written nowhere
    }

    @Test
    public void analyseReportsMistakesAtTheirPosition() throws Exception {
        Session session = new Session();
        session.analyse(new Script("Ann;"));
        assertTrue(session.hasErrors()); // no base: a statement that writes is refused
        session.close();
        session.modifyBase(base());
        // Three statements: a valid one, one with an operand after a quoted operand, and an empty
        // one before the last semicolon.
        Script script = new Script("Person Ann \"x\";\n\"abc\" def;\n;");
        session.analyse(script);
        Statement[] statements = script.statements();
        assertFalse(statements[0].hasErrors());
        assertEquals("Person Ann \"x\"", statements[0].rightExpression());
        assertTrue(statements[1].hasErrors());
        assertEquals(1, session.errors().length);
        // The first line with its newline is 16 characters and def starts 6 characters into the
        // second, so 16 + 6 = 22.
        assertEquals(22, session.errors()[0].position()); // def, after a quoted operand
        assertTrue(statements[2].isEmpty());
    }

    @Test
    public void executeAddsNamesUntilTheCommitReachesTheHiddenFileMode() throws Exception {
        Session session = new Session();
        session.modifyBase(base());
        try {
            // The # of Car # becomes the number 1 in the stored name, as the reads below show.
            session.execute(new Script("Person Ann;\nCar #;"));
            fail();
        } catch (IllegalArgumentException e) { // PageFile's RandomAccessFile mode is a hidden string
            // Frame 2 of the stack trace is the third from where the exception was made, so the
            // check pins which method stood there.
            assertEquals("prepareFile", e.getStackTrace()[2].getMethodName());
        }
        assertEquals(2, session.failures().length); // Script's two unconditional failures
        Cursor tree = session.base();
        tree.reset();
        // Car #1 comes back first though it was added second.
        assertEquals("Car #1", tree.first(57).toString());
        assertEquals("Person Ann", tree.next(57).toString());
    }

    @Test
    public void saveDirtyWritesTheModifiedBases() throws Exception {
        Session session = new Session();
        session.modifyBase(base());
        // Adds a name straight to the tree so the open base has a change for saveDirty to write.
        session.db.tree.addValue("Ann");
        try {
            session.dbh.saveDirty();
            fail();
        } catch (IllegalArgumentException e) { // the write reaches PageFile's hidden file mode
            assertEquals("prepareFile", e.getStackTrace()[2].getMethodName());
        }
    }
}
