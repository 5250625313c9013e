/*
 * Coordinates threads that share page files. A writable acquire is exclusive: it waits until no
 * store is held and no non-writable acquirer remains, while a non-writable acquire waits only
 * until no store is held. Per-thread depth counts in owners make both kinds reentrant. Each
 * acquire must be paired with a release while the store has the same writable state, because
 * release picks which counter to decrement from that flag.
 */
package Sav.script;

import Sav.Auxiliary.Int1;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class MonitorLock {
    Hashtable owners = new Hashtable();
    PageFile holder;
    int readers;
    int waiters;

    synchronized void acquire(PageFile store) throws IOException {
        Thread self = Thread.currentThread();
        Int1 depth = (Int1)this.owners.get(self);
        if (store.writable) {
            // readers counts every writable acquisition, reentrant ones included, and release
            // decrements it once per call.
            ++this.readers;
            if (depth == null) {
                // wait until nobody holds the store and no shared owners remain
                while (this.holder != null || this.waiters > 0) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException e) {
                        // keep waiting
                    }
                }
                this.owners.put(self, new Int1(1));
            } else {
                depth.value += 1;
            }
            this.holder = store;
            if (Node.flag == 0) return;
        }
        // waiters counts non-writable acquisitions; a thread that already owns the lock does not
        // wait.
        ++this.waiters;
        if (depth != null) {
            depth.value += 1;
            return;
        }
        while (this.holder != null) {
            try {
                this.wait();
            }
            catch (InterruptedException e) {
                if (Node.flag != 0) break;
                continue;
            }
            if (Node.flag != 0) return;
        }
        this.owners.put(self, new Int1(1));
    }

    synchronized void release(PageFile store) throws IOException {
        Thread self = Thread.currentThread();
        Int1 depth = (Int1)this.owners.get(self);
        boolean writer;
        owned: {
            // A thread with no entry purges the entries of dead threads, so depths left by threads
            // that ended without releasing stop counting.
            if (depth == null) {
                Enumeration keys = this.owners.keys();
                while (keys.hasMoreElements()) {
                    Thread t = (Thread)keys.nextElement();
                    boolean alive = t.isAlive();
                    if (Node.flag != 0) {
                        writer = alive;
                        break owned;
                    }
                    if (alive) continue;
                    this.owners.remove(t);
                }
            } else if (--depth.value == 0) {
                this.owners.remove(self);
            }
            writer = store.writable;
        }
        if (writer) {
            --this.readers;
            this.holder = null;
            // Waking every waiter lets all pending non-writable acquirers proceed together; with
            // none pending, one writable acquirer is woken.
            if (this.waiters > 0) {
                this.notifyAll();
                if (Node.flag == 0) return;
            }
            if (this.readers <= 0) return;
            this.notify();
            if (Node.flag == 0) return;
        }
        --this.waiters;
        // The last non-writable release wakes one waiting writable acquirer.
        if (this.waiters != 0) return;
        if (this.readers <= 0) return;
        this.notify();
    }
}
