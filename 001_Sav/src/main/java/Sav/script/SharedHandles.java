package Sav.script;

import java.io.IOException;
import java.util.Hashtable;

// Registry of MonitorLock objects shared between non-temporary page files.
// Files with the same absolute path share one lock; a global reference count
// decides when an entry is dropped.
class SharedHandles {
    
    // File path -> MonitorLock
    static final Hashtable handles;
    
    // Number of acquired non-temporary files
    static int refCount;
    
    // Attach a MonitorLock to the file; non-temporary files share the lock registered for their path
    static void acquire(PageFile file) throws IOException {
        if(file.temporary) {
            // Temporary files get their own private MonitorLock, outside the registry
            file.cache=new MonitorLock();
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
        file.cache=lock;
    }
    
    // Release the file's MonitorLock; the path entry is removed when the reference count reaches zero
    static void release(PageFile file) throws IOException {
        if(file.temporary) {
            file.cache=null;
            if(Node.flag == 0)
                return;
        }
        file.cache.release(file);
        file.cache=null;
        synchronized(handles) {
            refCount--;
            if(refCount==0) {
                String key=file.getAbsolutePath();
                handles.remove(key);
            }
        }
    }

    static {
        handles=new Hashtable();
    }
}
