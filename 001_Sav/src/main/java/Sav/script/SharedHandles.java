package Sav.script;

import java.io.IOException;
import java.util.Hashtable;

// Registry of MonitorLock objects shared between non-temporary page files.
// Files with the same absolute path share one lock; a global reference count
// decides when the entries are dropped.
class SharedHandles {
    
    // File path -> MonitorLock
    static final Hashtable handles;
    
    // Number of acquired non-temporary files
    static int refCount;
    
    // Attach a MonitorLock to the file; non-temporary files share the lock registered for their path
    static void acquire(PageFile file) throws IOException {
        if(file.temporary) {
            // Temporary files get their own private MonitorLock, outside the registry
            file.lock=new MonitorLock();
            if(Node.flag == 0)
                return;
        }
        MonitorLock lock;
        synchronized(handles) {
            refCount++;
            String key=file.getAbsolutePath();
            lock=(MonitorLock)handles.get(key);
            if(lock==null) {
                lock=new MonitorLock();
                handles.put(key, lock);
            }
        }
        lock.acquire(file);
        file.lock=lock;
    }
    
    // Release the file's MonitorLock; the path entries are removed when the reference count reaches zero
    static void release(PageFile file) throws IOException {
        if(file.temporary) {
            if(Node.flag == 0) {
                file.lock=null;
                return;
            }
        }
        file.lock.release(file);
        file.lock=null;
        synchronized(handles) {
            refCount--;
            if(refCount==0) {
                handles.clear();
            }
        }
    }

    static {
        handles=new Hashtable();
    }
}
