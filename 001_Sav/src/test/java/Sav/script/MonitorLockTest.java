/*
 * Checks that a release from a thread that owns nothing in the lock removes the owners whose
 * threads have ended and keeps the one still alive.
 */
package Sav.script;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The lock that page files on one path share
public class MonitorLockTest {

    @Test
    public void releaseByAThreadThatHoldsNothingDropsOnlyDeadOwners() throws Exception {
        MonitorLock lock = new MonitorLock();
        PageFile reader = new PageFile(new DataStore());
        reader.writable = false;
        Thread dead = new Thread(() -> {
            try {
                lock.acquire(reader);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        dead.start();
        // join makes sure the first owner's thread has ended before the live thread acquires and
        // the stranger releases.
        dead.join();
        lock.acquire(reader);
        Thread stranger = new Thread(() -> {
            try {
                lock.release(reader);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        stranger.start();
        stranger.join();
        assertTrue(lock.owners.containsKey(Thread.currentThread()));
        assertFalse(lock.owners.containsKey(dead));
    }
}
