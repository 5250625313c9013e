/*
 * Holds the instances of one Java class: maps keys to CacheEntry objects, maps equal value objects
 * to their ids through ObjectIndex, hands out numeric ids and keeps reference counts in an index
 * file. The index file is a run of 4-byte ints: slot 0 is read as usedCount and slot n holds the
 * count for id n. ObjectCache creates one store per class name, and entries call incrementRef and
 * decrementRef from save and release. nextId, incrementRef and decrementRef are synchronized on
 * the store.
 */
package Sav.script;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Stack;

class ClassStore {
    /** 空串 */
    static final String EMPTY_NAME = "";

    static final int INDEX_HEADER = 3;

    /**
     * Key to CacheEntry, for entries loaded or created during this run.
     */
    Hashtable entriesByKey = new Hashtable();

    /**
     * Value object to its ObjectIndex; lookup uses equals and hashCode, so equal objects share one
     * index.
     */
    Hashtable entriesByObject = new Hashtable();

    ObjectCache cache;

    CacheEntry rootEntry;

    File directory;

    String name;

    Class type;

    RandomAccessFile indexFile;

    /** 已分配的最大 id；载入时为索引文件长度/4 - 1 */
    long maxId;

    /** 引用计数非零的条目个数，索引文件开头的整数 */
    int usedCount;

    /**
     * Ids whose count was zero at load time, reused before new ids are minted.
     */
    Stack freeIds;

    static final String EMPTY_SUFFIX = "";

    ClassStore(ObjectCache cache, String classIdentifier) throws Exception {
        this.cache = cache;
        this.name = classIdentifier;
        entriesByKey = new Hashtable();
        entriesByObject = new Hashtable();

        freeIds = new Stack();

        // The name carries spaces for dots; the same name with separators gives the directory,
        // e.g. "a b C" means class a.b.C and directory a/b/C under the cache directory.
        type = Class.forName(classIdentifier.replace(' ', '.'));
        String filePath = name.replace(' ', File.separatorChar);
        directory = new File(cache.directory, filePath);

        File indexFile = new File(directory, unscramble(""));
        // Without an index file, counts start at zero and openIndex creates the file on the first
        // counted save.
        if (indexFile.exists())
            loadIndex(indexFile);
        rootEntry = new CacheEntry(this);
    }

    void loadIndex(File indexFile) throws Exception {
        String id;

        this.indexFile = new RandomAccessFile(indexFile, unscramble(""));
        // An empty file gets the current usedCount written as its header.
        if (this.indexFile.length() == 0) {
            this.indexFile.writeInt(usedCount);
            if (Node.flag == 0)
                return;
        }
        usedCount = this.indexFile.readInt();
        // Example: a 20-byte file holds 5 ints, so ids 1 to 4 exist and maxId is 4.
        maxId = this.indexFile.length() / 4 - 1;
        if (maxId <= usedCount)
            return;
        // 引用计数为零的 id 可再分配
        for (long id2 = 1; id2 <= maxId; id2++) {
            this.indexFile.seek(id2 * 4);
            int refs = this.indexFile.readInt();
            if (refs == 0) {
                id = String.valueOf(id2);
                freeIds.push(id);
            }
            if (Node.flag != 0)
                break;
        }
    }

    /**
     * @param key
     *            待查找的 key
     * @return 若主存中不存在，则从外存中载入
     */
    synchronized CacheEntry getEntry(String key) throws Exception {
        // A null key means the root entry.
        if (key == null)
            return getRootEntry();
        if (name == null)
            return new CacheEntry(this, key);
        // Entries are kept, so one key yields the same object and its file is read once.
        CacheEntry entry = (CacheEntry) entriesByKey.get(key);
        if (entry == null) {
            entry = new CacheEntry(this, key);
            entriesByKey.put(key, entry);
        }
        return entry;
    }

    CacheEntry getRootEntry() {
        return rootEntry;
    }

    synchronized CacheEntry getEntryFor(Object key) throws Exception {
        ObjectIndex index = (ObjectIndex) entriesByObject.get(key);
        // The index is found by equals and the object's position in it by indexOf, so two equal
        // strings map to one id.
        if (index == null || index.objects.indexOf(key) < 0) {
            String keyId = nextId();
            if (index == null)
                index = new ObjectIndex(this);
            index.objects.addElement(key);
            index.ids.addElement(keyId);
            entriesByObject.put(key, index);
            // A new entry is dirty and not yet counted; nothing is written until save.
            CacheEntry value = new CacheEntry(this, keyId, key);
            entriesByKey.put(keyId, value);
            return value;
        }
        int pos = index.objects.indexOf(key);
        return getEntry((String) index.ids.elementAt(pos));
    }

    synchronized String nextId() throws Exception {
        String newId = null;
        // firstElement takes the lowest free id, since loadIndex pushed them in ascending order.
        if (freeIds.empty() == false) {
            newId = (String) freeIds.firstElement();
            freeIds.removeElementAt(0);
            if (Node.flag == 0)
                return newId;
        }
        // Otherwise maxId grows by one, e.g. from 4 to 5.
        newId = String.valueOf((int) ++maxId);
        return newId;
    }

    synchronized void incrementRef(String key) throws Exception {
        if (indexFile == null)
            openIndex();
        int id = Integer.parseInt(key);
        int length = (int) (indexFile.length() / 4);
        // An id past the file end pads the gap with zero counts and writes 1 for the id, e.g.
        // length 3 and id 5 writes zeros at slots 3 and 4 and 1 at slot 5.
        if (id >= length) {
            indexFile.seek(length * 4);
            for (int i = length; i < id; i++) {
                indexFile.writeInt(0);
                if (Node.flag != 0)
                    return;
                if (Node.flag != 0)
                    break;
            }
            usedCount++;
            indexFile.writeInt(1);
        } else {
            indexFile.seek(id * 4);
            int refCount = indexFile.readInt();
            // Going from zero to one makes the id used.
            if (refCount == 0)
                usedCount++;
            refCount++;
            indexFile.seek(id * 4);
            indexFile.writeInt(refCount);
        }
    }

    void openIndex() throws Exception {
        directory.mkdirs();
        File indexFile = new File(directory, unscramble(""));
        this.indexFile = new RandomAccessFile(indexFile, unscramble(""));
        this.indexFile.writeInt(usedCount);
    }

    synchronized boolean decrementRef(String key) throws Exception {
        // Without an index file nothing was ever counted, so nothing is released.
        if (indexFile == null)
            return false;
        int id = Integer.parseInt(key);
        indexFile.seek(id * 4);
        int refCount = indexFile.readInt();
        // A count already at zero stays unchanged and reports false.
        if (refCount > 0) {
            refCount--;
            indexFile.seek(id * 4);
            indexFile.writeInt(refCount);
            if (refCount == 0) {
                usedCount--;
                return true;
            }
        }
        return false;
    }

    private static String unscramble(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++)
            chars[i] ^= (char) ("+h9hV".charAt(i % 5));
        return new String(chars);
    }

}
