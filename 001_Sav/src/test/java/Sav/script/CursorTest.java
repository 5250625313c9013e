/*
 * Builds name sets with set, which adds each ':'-separated name as a key, and reads them back with
 * names, which follows first and then next under one code until null comes back. The tests trace
 * walking the names level by level, lookups that miss, empty sets, and union, intersect, copy and
 * removal.
 */
package Sav.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The trie cursor: navigation over hierarchical names and the set operations on Node's range methods
public class CursorTest {

    static Cursor set(String... names) throws Exception {
        Cursor set = new Cursor();
        for (String name : names)
            set.addKey(new HierarchicalName(name, ':'));
        set.reset();
        return set;
    }

    static String names(Cursor set, int code) throws Exception {
        StringBuilder sb = new StringBuilder();
        // An empty set gives an empty string, because first returns null at once; commas go only
        // between names.
        for (HierarchicalName name = set.first(code); name != null; name = set.next(code))
            sb.append(sb.length() == 0 ? "" : ",").append(name);
        return sb.toString();
    }

    @Test
    public void walksLevelsAndSubLevels() throws Exception {
        Cursor set = set("Person:Ann", "Person:Bob", "Animal", "apple pie");
        assertEquals("Animal,Person,apple pie", names(set, 56));
        // Under 57 the names below Person are listed too, joined with ':', where 56 stopped at
        // Person.
        assertEquals("Animal,Person:Ann,Person:Bob,apple pie", names(set, 57));
        assertEquals("apple pie", set.last(56).toString());
        // The cursor is placed on Person and moved to the level below it, so the next listing
        // yields only Ann and Bob.
        set.setKey(new HierarchicalName("Person")).level(57);
        assertEquals("Ann,Bob", names(set, 56));
        assertEquals("Ann", set.find(new HierarchicalName("Ann")).toString());
        assertEquals("Bob", set.next(56).toString());
        set.up().up();
        assertTrue(set.hasChild(57) == false && set.containsKey(new HierarchicalName("Animal")));
    }

    @Test
    public void missingKeysAndEmptySets() throws Exception {
        Cursor set = set("b", "d");
        assertNull(set.find(new HierarchicalName("c")));
        // After the failed find, next starts from the beginning, so it returns b rather than d.
        assertEquals("b", set.next(56).toString()); // a missing name starts the walk over
        set.setKey(new HierarchicalName("x")).level(57);
        assertFalse(set.isValid());
        assertNull(set.first(56));
        Cursor empty = new Cursor();
        assertFalse(empty.isValid());
        assertNull(empty.first(57));
        assertEquals("b,d", names(set("b", "d").union(empty, 57, 121, 121), 56));
        assertFalse(set("b").intersect(set("c"), 57).hasData());
    }

    @Test
    public void setOperations() throws Exception {
        Cursor left = set("apple", "banana", "cherry");
        Cursor right = set("banana", "date");
        assertEquals("apple,banana,cherry,date", names(left.union(right, 57, 121, 121), 56));
        assertEquals("banana", names(left.intersect(right, 57), 56));
        assertEquals(3, left.countKeys());
        Cursor copy = left.copy(57);
        // Removing banana from the copy leaves left unchanged, as the last assertion checks.
        copy.removeKey(new HierarchicalName("banana"));
        assertEquals("apple,cherry", names(copy, 56));
        assertEquals("apple,banana,cherry", names(left, 56));
    }
}
