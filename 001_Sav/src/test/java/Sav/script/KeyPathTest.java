package Sav.script;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The chain of codes that a name is kept as
public class KeyPathTest {

    @Test
    public void withoutKeepsTheCodesBeforeTheMatch() {
        KeyPath path = new KeyPath(0);
        path.next = new KeyPath(35);
        path.next.next = new KeyPath(57);
        path.next.next.next = new KeyPath(1);
        // The chain 0, 35, 57, 1 cut at 57 keeps 35 after the head, so size is 1.
        KeyPath before = path.without(57);
        assertEquals(1, before.size());
        assertEquals(35, before.next.value);
    }
}
