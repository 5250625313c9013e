package Sav.Auxiliary;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

// The linked list with a cursor that the parser and the evaluator keep their operands in
public class DataListTest {

    @Test
    public void insertedListKeepsItsOrder() {
        DataList list = new DataList().add("x");
        list.init(); // the cursor before the start
        DataList io = new DataList().add("a").add("b").add("c");
        io.getFirst();
        // Inserting at a cursor before the start puts all of io ahead of "x", in its own order.
        list.insert(io);
        assertArrayEquals(new Object[] {"a", "b", "c", "x"}, list.toArray());
        DataList fresh = new DataList();
        io.getFirst();
        // An empty list takes the whole of io as well.
        fresh.insert(io);
        assertArrayEquals(new Object[] {"a", "b", "c"}, fresh.toArray());
    }
}
