/*
 * Fills a new session's base with five names, attaches red to ant and bee and blue to bee, then
 * checks ranges of names, which names hold given values, and detaching every name of a nested key.
 */
package Sav.script;

import static org.junit.Assert.assertEquals;

import Sav.Auxiliary.DataList;

import org.junit.Before;
import org.junit.Test;

// The operations of ScriptFile that statements run on the base: ranges of names and the names
// that hold values
public class ScriptFileTest {

    ScriptFile db;

    static HierarchicalName name(String text) {
        return text == null ? null : new HierarchicalName(text);
    }

    @Before
    public void fill() throws Exception {
        db = new Session().db;
        for (String name : new String[] {"ant", "bee", "cat", "dog", "eel"})
            db.tree.addValue(name);
        db.attachOne(CursorTest.set("ant"), CursorTest.set("red"));
        db.attachOne(CursorTest.set("bee"), CursorTest.set("red"));
        db.attachOne(CursorTest.set("bee"), CursorTest.set("blue"));
        db.tree.reset();
    }

    /**
     * Joins the names of db.range with commas; a null bound leaves that end of the range open, as
     * the null cases in rangeBetweenTwoKeys show.
     */
    String range(String from, String to) throws Exception {
        return CursorTest.names(db.range(null, name(from), name(to)), 56);
    }

    @Test
    public void rangeBetweenTwoKeys() throws Exception {
        assertEquals("bee,cat,dog", range("bee", "dog"));
        assertEquals("bee,cat", range("bb", "da")); // bounds that are not names
        assertEquals("", range("dog", "bee"));
        assertEquals("ant,bee,cat", range(null, "cat"));
        assertEquals("dog,eel", range("dog", null));
    }

    @Test
    public void namesThatHoldValues() throws Exception {
        Cursor names = CursorTest.set("ant", "bee", "cat");
        assertEquals("ant,bee", CursorTest.names(db.match(CursorTest.set("red"), names), 56));
        assertEquals("bee", CursorTest.names(db.match(CursorTest.set("blue"), names), 56));
        // subtract keeps the names that do not hold blue: bee holds it, and ant and cat do not.
        assertEquals("ant,cat", CursorTest.names(db.subtract(names, CursorTest.set("blue")), 56));
        assertEquals("", CursorTest.names(db.match(CursorTest.set("green"), names), 56));
        assertEquals("ant,bee", CursorTest.names(db.match(new Cursor(), names), 56)); // any value
        DataList terms = new DataList().add(59, CursorTest.set("cat")).add(59, names);
        // The two terms together cover ant, bee and cat, yet only ant and bee come back, as only
        // they hold red.
        assertEquals("ant,bee", CursorTest.names(db.unionAll(CursorTest.set("red"), terms), 56));
    }

    @Test
    public void detachesEveryNameOfANestedKey() throws Exception {
        // Gives cat and dog each kitten one level down and green as a value, while up returns to
        // the top level before the next name.
        Cursor key = new Cursor();
        for (String name : new String[] {"cat", "dog"}) {
            key.addName(name).addAt(57, name("kitten"));
            key.addAt(59, name("green"));
            key.up();
        }
        key.addName("eel").addAt(59, name("green")); // a value and no sub-level
        key.reset();
        db.emitAll(key);
        Cursor names = CursorTest.set("cat", "dog", "eel");
        assertEquals("cat,dog,eel", CursorTest.names(db.match(CursorTest.set("green"), names), 56));
        // Detaching the key removes the values of all three names, so even a match on any value
        // finds none.
        db.detachNodes(key);
        assertEquals("", CursorTest.names(db.match(new Cursor(), names), 56));
    }
}
