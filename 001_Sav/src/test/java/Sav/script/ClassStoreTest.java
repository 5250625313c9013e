/*
 * Checks that an ObjectCache over a temporary folder hands back the same CacheEntry each time one
 * object is looked up.
 */
package Sav.script;

import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The store of the persistent objects of one class
public class ClassStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anObjectKeepsItsEntry() throws Exception {
        ObjectCache cache = new ObjectCache(folder.getRoot().getAbsolutePath());
        StringBuffer object = new StringBuffer("abc");
        CacheEntry entry = cache.entryFor(object);
        // assertSame compares identity, so an equal but newly made entry would fail.
        assertSame(entry, cache.entryFor(object));
    }
}
