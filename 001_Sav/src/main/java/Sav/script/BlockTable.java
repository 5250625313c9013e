package Sav.script;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The session's variables: each name holds a set of names in a Cursor. The table of the last
 * flushAll is kept, and reset goes back to it.
 */
class BlockTable {

    /**
     * Maps a variable name to the Cursor that holds its names.
     */
    Hashtable blocks = new Hashtable();
    Hashtable saved = new Hashtable();

    void putText(String key, String value) throws IOException {
        putTexts(key, new String[] {value});
    }

    void putTexts(String key, String[] values) throws IOException {
        // Each value becomes one name of the set. reset puts the cursor back at its root, where
        // getTexts starts reading.
        Cursor set = new Cursor();
        for (int i = 0; i < values.length; i++)
            set.addValue(values[i]);
        set.reset();
        blocks.put(key, set);
    }

    String[] getTexts(String key) throws IOException {
        Cursor set = (Cursor) blocks.get(key);
        if (set == null)
            return null;
        // The array is sized by the same cursor's countKeys, which counts names with their
        // sub-levels, as first(57) and next(57) do.
        String[] texts = new String[entrySize(key)];
        int i = 0;
        for (HierarchicalName name = set.first(57); name != null; name = set.next(57))
            texts[i++] = name.toString();
        return texts;
    }

    void clearEntry(String key) {
        blocks.remove(key);
    }

    int entrySize(String key) throws IOException {
        Cursor set = (Cursor) blocks.get(key);
        return set == null ? 0 : set.countKeys();
    }

    void clearAll() {
        blocks.clear();
        saved.clear();
    }

    // Keeps the table as it is now
    void flushAll() {
        // Hashtable.clone is shallow, so blocks and saved share their Cursors. reset brings back
        // which names exist, not changes made inside a Cursor.
        saved = (Hashtable) blocks.clone();
    }

    // Goes back to the table kept by flushAll
    void reset() {
        // The table is cloned again so that saved stays as it was for a later reset.
        blocks = (Hashtable) saved.clone();
    }

    // Writes every variable into the spec table, below ';' and its name
    void writeAll(VersionedState spec) throws IOException {
        Enumeration keys = blocks.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            // Each variable is written from the root of spec. The trailing reset leaves spec at
            // its root for the next user.
            spec.reset();
            spec.level(59).setKey(key).append((Cursor) blocks.get(key));
        }
        spec.reset();
    }
}
