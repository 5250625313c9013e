package Sav.TParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class FielderTest {

    static List<String> fields(Fielder f) {
        List<String> list = new ArrayList<String>();
        // hasNext turns false once the field after the last delimiter would be empty.
        while (f.hasNext())
            list.add(f.nextField());
        return list;
    }

    // a .tab line: quotes protect the delimiter, a leading <...> is a comment, the last delimiter ends the line
    @Test
    public void splitsFieldsKeepingQuotedDelimiters() {
        Fielder f = new Fielder(" Ann ; 'x;y' ;\"a;b\";;  <c;d> last;");
        // " Ann " is trimmed, quotes stay, ";;" yields an empty field, and "  <c;d> last" loses
        // its comment and spaces.
        assertEquals(List.of("Ann", "'x;y'", "\"a;b\"", "", "last"), fields(f));
        assertFalse(f.hasNext());
        // a part of a line, given by its position and length, splits on the same delimiter
        assertEquals(List.of("b", "c"), fields(new Fielder("a;b;c;d", 2, 5)));
    }
}
