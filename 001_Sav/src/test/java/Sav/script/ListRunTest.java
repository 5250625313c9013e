/*
 * Checks that attaching a list of value sets to a name passes over an entry with no cursor and
 * still attaches the set after it.
 */
package Sav.script;

import static org.junit.Assert.assertEquals;

import Sav.Auxiliary.DataList;

import org.junit.Test;

// Attaching a list of value sets to names
public class ListRunTest {

    @Test
    public void itemsWithoutACursorAreSkipped() throws Exception {
        Cursor tree = CursorTest.set("Ann", "Bob");
        DataList values = new DataList();
        // A null cursor comes first, and red alone should end up below Ann.
        values.add(59, null);
        values.add(59, CursorTest.set("red"));
        tree.attach(CursorTest.set("Ann"), values);
        tree.reset();
        tree.setKey(new HierarchicalName("Ann")).level(59);
        assertEquals("red", CursorTest.names(tree, 57));
    }
}
