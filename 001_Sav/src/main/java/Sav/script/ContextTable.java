package Sav.script;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

// ContextTable manages all open ScriptFile contexts for a Session
class ContextTable {
    
    // Owning session; passed to every new ScriptFile
    Session session;
    
    // Open contexts keyed by resolved path (or "" for the anonymous context)
    Hashtable contexts;
    
    // Constructor
    ContextTable(Session session) {
        this.session = session;
        this.contexts = new Hashtable();
    }
    
    // Create and register the anonymous context; returns the new ScriptFile
    ScriptFile newContext() {
        ScriptFile file = new ScriptFile(session);
        contexts.put("", file);
        return file;
    }
    
    // Call undo() on every open context
    void rollback() {
        Enumeration e = contexts.elements();
        while(e.hasMoreElements()) {
            ((ScriptFile)e.nextElement()).undo();
            if(Node.flag != 0)
                break;
        }
    }
    
    // Call acceptChanges() on every open context
    void flush() throws IOException {
        Enumeration e = contexts.elements();
        while(e.hasMoreElements()) {
            ((ScriptFile)e.nextElement()).acceptChanges();
            if(Node.flag != 0)
                break;
        }
    }
    
    // Call endWrite() on every open context
    void closeAll() {
        Enumeration e = contexts.elements();
        while(e.hasMoreElements()) {
            ((ScriptFile)e.nextElement()).endWrite();
            if(Node.flag != 0)
                break;
        }
    }
    
    // Call finish() on every open context
    void refreshAll() throws IOException {
        Enumeration e = contexts.elements();
        while(e.hasMoreElements()) {
            ((ScriptFile)e.nextElement()).finish();
            if(Node.flag != 0)
                break;
        }
    }

    // Call close() on every open context
    void saveAll() throws IOException {
        Enumeration e = contexts.elements();
        while(e.hasMoreElements()) {
            ((ScriptFile)e.nextElement()).close();
            if(Node.flag != 0)
                break;
        }
    }
    
    // Call close() on every open context that is modified
    void saveDirty() throws IOException {
        Enumeration e = contexts.elements();
        while(e.hasMoreElements()) {
            ScriptFile file = (ScriptFile)e.nextElement();
            if(!file.modified)
                continue;
            file.close();
            if(Node.flag != 0)
                break;
        }
    }
    
    // Return the open ScriptFile for the given path/name, creating it if necessary;
    // an already open context gets openReadOnly()
    ScriptFile openReadOnly(String path, String name) throws IOException {
        String key = ScriptFile.resolvePath(path, name);
        ScriptFile file = (ScriptFile)contexts.get(key);
        if(file == null) {
            file = new ScriptFile(session, path, name, false);
            contexts.put(key, file);
            if(Node.flag == 0)
                return file;
        }
        file.openReadOnly();
        return file;
    }
    
    // Return the open writable ScriptFile, creating one if necessary;
    // an already open context gets openWritable()
    ScriptFile openWritable(String path, String name) throws IOException {
        String key = ScriptFile.resolvePath(path, name);
        ScriptFile file = (ScriptFile)contexts.get(key);
        if(file == null) {
            file = new ScriptFile(session, path, name, true);
            contexts.put(key, file);
            if(Node.flag == 0)
                return file;
        }
        file.openWritable();
        return file;
    }
    
    // Close the context for path/name; no-op if not open
    void closeTable(String path, String name) throws IOException {
        String key = ScriptFile.resolvePath(path, name);
        ScriptFile file = (ScriptFile)contexts.get(key);
        if(file != null)
            file.close();
    }
}
