package Sav.script;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Names: their first character, and the parent part of a name joined with ':'
public class HierarchicalNameTest {

    @Test
    public void firstCharacter() {
        // A name built from another name's root: firstChar and toString must both read the whole
        // chain.
        HierarchicalName chain = new HierarchicalName(new HierarchicalName("abc").root);
        assertEquals('a', chain.firstChar());
        assertEquals("abc", chain.toString()); // the text is not left at the first character
        // Accented, CJK and Hangul letters come back whole as the first char, not as one byte of
        // them.
        assertEquals('é', new HierarchicalName("é").firstChar());
        assertEquals('中', new HierarchicalName("中文").firstChar());
        assertEquals('가', new HierarchicalName("가").firstChar());
    }

    @Test
    public void parentOfAJoinedName() {
        HierarchicalName joined = new HierarchicalName(new HierarchicalName("Person"), 57,
            new HierarchicalName("Ann"));
        assertEquals("Person", joined.parent().toString());
        // With ':' as the separator only the last part goes: Person:Ann:Bob gives Person:Ann.
        assertEquals("Person:Ann", new HierarchicalName("Person:Ann:Bob", ':').parent().toString());
    }
}
