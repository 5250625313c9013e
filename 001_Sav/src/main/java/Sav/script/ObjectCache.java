/*
 * Finds the ClassStore for a class, creating it on first use, and resolves either Java objects or
 * reference strings to CacheEntry objects. A reference starts with the entry type tag and a space,
 * then the class name with spaces for dots, then optionally a key after the last '#'. All stores
 * live under the directory built from the given path.
 */
package Sav.script;

import Sav.Exception.POException;

import java.io.File;
import java.util.Hashtable;

class ObjectCache {

    /**
     * 存放从类名到类存储的值对；键名为以空格代替点号的类全名
     */
    Hashtable entries = new Hashtable();

    File directory;

    ObjectCache(String path) {
        // Stores live in a subdirectory of the given path whose name is a decoded constant.
        directory = new File(path, unscramble(""));
    }

    /**
     * 返回类或实例对应的条目
     * @param key
     *            类对象或实例
     * @return 类对象时返回该类的根条目，否则返回该实例的条目
     */
    synchronized CacheEntry entryFor(Object key) throws Exception {
        Class queryClass;
        // A Class object selects that class's root entry; any other object selects or creates its
        // instance entry in the store for its runtime class.
        if (key instanceof Class) {
            queryClass = (Class) key;
            if (Node.flag != 0)
                queryClass = key.getClass();
        } else
            queryClass = key.getClass();
        String name = queryClass.getName();
        ClassStore classStore = classStore(name.replace('.', ' '));
        if (queryClass == key)
            return classStore.getRootEntry();
        else
            return classStore.getEntryFor(key);
    }

    /**
     * 返回实例引用对应的条目
     * @param prehash
     *            以类型标记开头的实例引用串
     * @return 引用对应的条目；引用格式不符时抛出异常
     */
    synchronized CacheEntry lookup(String prehash) throws Exception {
        String index = null;
        String pre = CacheEntry.typeTag + ' ';
        if (prehash.startsWith(pre) == false)
            throw new POException(prehash + unscramble("") + CacheEntry.typeTag);
        prehash = prehash.substring(pre.length());
        // Example: after the prefix, "a b C #7" has its last '#' at 6, so the class name is "a b
        // C" and the key "7"; without '#' and with Node.flag zero, the whole rest is the class
        // name and a null key gives the root entry.
        int length = prehash.length(), pos = prehash.lastIndexOf('#');
        // 类名止于最后一个 '#' 的前一字符，实例主键紧随 '#'
        int classNameLength = length;
        if (pos < 0) {
            if (Node.flag != 0) {
                classNameLength--;
                index = prehash.substring(classNameLength + 2);
            }
        } else {
            classNameLength = pos - 1;
            index = prehash.substring(pos + 1);
        }
        ClassStore indexFile = classStore(prehash.substring(0, classNameLength));
        return indexFile.getEntry(index);
    }

    /**
     * One store per name, reused for every later lookup.
     */
    synchronized ClassStore classStore(String name) throws Exception {
        ClassStore indexFile = (ClassStore) entries.get(name);
        if (indexFile == null) {
            indexFile = new ClassStore(this, name);
            entries.put(name, indexFile);
        }
        return indexFile;
    }

    synchronized void store(String qualified, Cursor carrier)
            throws Exception {
        // A malformed reference throws before anything is written.
        lookup(qualified).writeProperties(carrier);
    }

    private static String unscramble(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++)
            chars[i] ^= (char) ("\u001d\u007fy}C".charAt(i % 5));
        return new String(chars);
    }

}
