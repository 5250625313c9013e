/*
 * Wraps one persisted instance, or the root of a type, held in a ClassStore, and carries
 * reflective calls and property reads on it. An instance's value is read from or written to its
 * own file by Java serialization. save and release adjust the owner's reference counts before
 * writing or deleting that file. Arguments arrive as strings: resolveArg turns instance references
 * into entries through the ObjectCache and turns anything else into a constant entry. Results go
 * to a Cursor either as plain values or as the reference strings built by toString.
 */
package Sav.script;

import Sav.Exception.POException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

// 类型目录下每个实例文件对应的条目
class CacheEntry {

    /* 此文件中，还实现了函数调用、属性存取相关功能函数 */

    /**
     * 实例引用串的前缀标记
     */
    static String typeTag = unscramble("");

    /**
     * Store for the value's type; null only for constant entries built from an argument string,
     * which is exactly what getType tests.
     */
    ClassStore owner;

    /** 实例主键。null表示类型的根条目 */
    String key;

    /** 条目的值对象 */
    Object value;

    /**
     * Set when the value may differ from its file: on creation of a new value and after every
     * method call; save clears it once the file is written.
     */
    boolean dirty;

    /* 用于查找调用的方法 */
    String methodName;

    /**
     * Scratch state for findMethodRecursive: the actual argument types and the candidate types
     * tried at each position, overwritten on every fallback search while invokeMethod holds the
     * entry's lock.
     */
    Class[] argTypes, resolvedTypes;

    /**
     * Bare entry with no key or value, used by ClassStore as the type's root entry.
     */
    CacheEntry(ClassStore owner) {
        this.owner = owner;
    }

    /**
     * 从实例文件载入一个条目
     * 
     * @param parentIndex
     *            所属类型的存储
     * @param key
     *            该类型下实例键值，用于标识文件名和引用计数
     */
    CacheEntry(ClassStore parentIndex, String key) throws Exception {
        // The key names the instance file, and entryFile refuses names that resolve outside the
        // type's directory before the serialized value is read.
        this(parentIndex);
        this.key = key;
        File file = entryFile(parentIndex.directory, key + unscramble(""));
        FileInputStream reader = new FileInputStream(file);
        try {
            ObjectInputStream ois = new ObjectInputStream(reader);
            value = ois.readObject();
        } finally {
            reader.close();
        }
    }

    /**
     * 为新的值对象创建条目，尚未写入文件
     * 
     * @param parentIndex
     *            所属类型的存储
     * @param key
     *            该类型下实例键值，用于标识文件名和引用计数
     */
    CacheEntry(ClassStore parentIndex, String key, Object value) {
        this(parentIndex);
        this.key = key;
        this.value = value;
        dirty = true;// 此时未关联索引文件
    }

    /**
     * 把参数串解析为常量值的条目
     */
    CacheEntry(String value) {
        // Integer is tried first, so "3" becomes Integer 3 while "3.5" fails there and becomes
        // Double 3.5; text that parses as neither falls through to the marker, true and false
        // checks and otherwise stays a String.
        this.key = value;
        try {
            this.value = new Integer(value);
            return;
        } catch (NumberFormatException e) {}
        try {
            this.value = new Double(value);
            return;
        } catch (NumberFormatException e) {}
        if (value.startsWith("")) {
            // Drops the first and last characters, e.g. a 5-character text keeps characters 1 to
            // 3.
            int limit = value.length() - 1;
            value = value.substring(1, limit);
            if (Node.flag == 0) {
                this.value = value;
                return;
            }
        }
        // Case-insensitive comparisons with two decoded words give Boolean true or Boolean false.
        if (value.equalsIgnoreCase(unscramble(""))) {
            this.value = new Boolean(true);
            if (Node.flag == 0) {
                return;
            }
        }
        if (value.equalsIgnoreCase(unscramble(""))) {
            this.value = new Boolean(false);
            if (Node.flag == 0) {
                return;
            }
        }
        this.value = value;
    }

    /**
     * @return 值对象；尚无值时返回所属类型。
     */
    Object getValue() {
        // An entry without a value stands for its type, so the type object itself is passed as the
        // argument.
        if (value == null)
            return owner.type;
        return value;
    }

    /**
     * @return 常量条目返回值的类型（数值与布尔为基本类型）；尚无值时返回 Class 的类型，否则返回所属类型。
     */
    Class getType() {
        // Example: the argument "7" yields Integer.TYPE, so a constructor taking int matches where
        // Integer.class would not; an entry without a value reports Class.class, the class of its
        // type object.
        Class type;
        if (owner == null)// 由 new CacheEntry(String) 构造的常量
            if (value instanceof Integer)
                type = Integer.TYPE;
            else if (value instanceof Double)
                type = Double.TYPE;
            else if (value instanceof Boolean)
                type = Boolean.TYPE;
            else
                type = value.getClass();
        else if (value == null)
            type = owner.type.getClass();
        else
            type = owner.type;
        return type;
    }

    /* 返回由类型标记、类名和实例主键组成的引用串 */
    public String toString() {
        if (owner.name == null)
            return owner.name;
        else if (key == null)
            return typeTag + ' ' + owner.name;
        // Reference format is tag, space, class name with spaces for dots, a decoded separator,
        // then the key; ObjectCache.lookup splits such strings at the last '#'.
        return typeTag + ' ' + owner.name + unscramble("") + key;
    }

    /**
     * @param retained
     *            是否增加引用计数
     */
    synchronized void save(boolean retained) throws Exception {
        if (key == null)// 根条目不需保存
            return;
        // The count is raised before the dirty check, so a clean entry saved with retained true
        // still gains a reference without rewriting its file.
        if (retained)
            owner.incrementRef(key);
        if (dirty == false)
            return;
        // Overwrites the whole file with the current serialized value.
        File file = entryFile(owner.directory, key + unscramble(""));
        FileOutputStream writer = new FileOutputStream(file);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(writer);
            oos.writeObject(value);
            oos.close();
        } finally {
            writer.close();
        }
        // Cleared only after a successful write; an exception leaves the entry dirty for the next
        // save.
        dirty = false;
    }

    synchronized void release() throws Exception {
        // The file is deleted only when decrementRef reports that the count just reached zero; a
        // missing index file or a count already at zero leaves the file in place.
        if (owner.decrementRef(key) == false)
            return;
        File file = entryFile(owner.directory, key + unscramble(""));
        file.delete();
    }

    /**
     * 返回类型目录下直接存放的实例文件；文件名指向目录之外时抛出异常
     */
    private static File entryFile(File directory, String fileName)
            throws IOException {
        // Comparing canonical paths means a key containing separators or ".." that lands anywhere
        // other than directly inside the directory is refused with FileNotFoundException.
        File file = new File(directory, fileName);
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(directory.getCanonicalFile()))
            throw new FileNotFoundException(file.getPath());
        return file;
    }

    /**
     * 把指定公有字段的非空值写入carrier
     * 
     * @param carrier
     *            输出目标
     */
    synchronized void writeField(String fieldName, Cursor carrier)
            throws Exception {
        requireLoaded();
        // getField finds public fields only, inherited ones included; an unknown name throws
        // NoSuchFieldException.
        Field field = owner.type.getField(fieldName);
        Object fieldValue = field.get(value);
        if (fieldValue != null)
            writeValue(fieldValue, carrier);
    }

    void requireLoaded() throws Exception {
        if (owner.name == null)
            throw new POException(unscramble("") + typeTag
                    + ' ' + key + "");
    }

    /**
     * 把值写入indexer：字符串、数值和布尔值直接写出，其它对象写出其条目引用
     * 
     * @param indexer 输出目标
     */
    void writeValue(Object typedValue, Cursor indexer)
            throws Exception, IOException {
        // With Node.flag zero exactly one branch writes: strings as values, numbers as keys built
        // with the true flag, booleans as their text, and any other object as a reference.
        if (typedValue instanceof String) {
            indexer.addValue((String) typedValue);
            if (Node.flag == 0)
                return;
        }
        if (typedValue instanceof Integer || typedValue instanceof Double) {
            indexer.addKey(new HierarchicalName(typedValue.toString(), true));
            if (Node.flag == 0)
                return;
        }
        if (typedValue instanceof Boolean) {
            indexer.addValue(typedValue.toString());
            if (Node.flag == 0)
                return;
        }
        // entryFor reuses the entry of an equal object already indexed, so repeated equal results
        // share one id; a new object gets a fresh id here.
        String reference = owner.cache.entryFor(typedValue).toString();
        indexer.addKey(new HierarchicalName(reference, ' '));
    }

    /**
     * Like writeValue but never creates references: numbers go out as keys and everything else as
     * its toString text.
     */
    void writeSimpleValue(Object typedValue, Cursor carrier)
            throws Exception, IOException {
        if (typedValue instanceof Integer || typedValue instanceof Double) {
            carrier.addKey(new HierarchicalName(typedValue.toString(), true));
            if (Node.flag == 0)
                return;
        }
        carrier.addValue(typedValue.toString());
    }

    /**
     * 根条目调用构造器，其它条目调用方法
     */
    synchronized void invokeSelf(String[] arguments, Cursor outputList)
            throws Exception {
        // Calling the root entry constructs a new instance; any other entry runs the method named
        // by a decoded constant.
        if (this == owner.rootEntry) {
            construct(arguments, outputList);
            if (Node.flag == 0)
                return;
        }
        invokeMethod(unscramble(""), arguments, outputList);
    }

    /**
     * 依参数调用构造器创建新实例，并写出新实例的引用
     */
    void construct(String[] arguments, Cursor carrier)
            throws Exception {
        // Arguments are resolved, typed and unwrapped in three passes; the types must match a
        // public constructor exactly, with none of the superclass fallback used for methods.
        requireLoaded();
        int length = arguments.length;
        CacheEntry[] parameters = new CacheEntry[length];
        for (int i = 0; i < length; i++)
            parameters[i] = resolveArg(arguments[i]);
        Class[] argsType = new Class[length];
        for (int i = 0; i < length; i++)
            argsType[i] = parameters[i].getType();
        Constructor ctor = owner.type.getConstructor(argsType);
        Object[] args = new Object[length];
        for (int i = 0; i < length; i++)
            args[i] = parameters[i].getValue();
        Object instance = ctor.newInstance(args);

        // The new instance is registered in its type's store and only its reference is written, so
        // the caller can pass it back later as an argument.
        String reference = owner.cache.entryFor(instance).toString();
        carrier.addKey(new HierarchicalName(reference, ' '));
    }

    /**
     * 参数串为实例引用时返回其条目，否则构造常量条目
     */
    CacheEntry resolveArg(String s) throws Exception {
        // Only strings starting with the tag and a space count as references; e.g. "12" becomes a
        // constant Integer even if instance 12 exists.
        if (s.startsWith(typeTag + ' '))
            return owner.cache.lookup(s);
        return new CacheEntry(s);
    }

    /**
     * 按名称和参数调用实例方法，非空结果写入 outputList
     */
    synchronized void invokeMethod(String name, String[] arguments,
            Cursor outputList) throws Exception {
        requireLoaded();
        int length = arguments.length;
        CacheEntry[] parameters = new CacheEntry[length];
        for (int i = 0; i < length; i++)
            parameters[i] = resolveArg(arguments[i]);
        Class[] argsType = new Class[length];
        for (int i = 0; i < length; i++)
            argsType[i] = parameters[i].getType();
        Method method = findMethod(name, argsType);
        Object[] args = new Object[length];
        for (int i = 0; i < length; i++)
            args[i] = parameters[i].getValue();
        // value is the receiver; arguments are the unwrapped values in the order given.
        Object result = method.invoke(value, args);
        if (result != null)
            writeValue(result, outputList);
        // Marked dirty after every call because the method may have changed the instance; the next
        // save rewrites its file.
        dirty = true;
    }

    /**
     * An exact signature is tried first; with arguments and no exact match, superclass
     * combinations are searched, and the original NoSuchMethodException is rethrown when none
     * fits.
     */
    Method findMethod(String method, Class[] argsType) throws Exception {
        Method methodObject = null;
        NoSuchMethodException caught = null;
        try {
            methodObject = owner.type.getMethod(method, argsType);
        } catch (NoSuchMethodException e) {
            caught = e;
        }

        if (methodObject != null)
            return methodObject;
        if (argsType.length == 0)
            throw caught;
        methodName = method;
        argTypes = new Class[argsType.length];
        for (int i = 0, length = argTypes.length; i < length; i++)
            argTypes[i] = argsType[i];
        resolvedTypes = new Class[argTypes.length];
        methodObject = findMethodRecursive(0);
        if (methodObject != null)
            return methodObject;
        throw caught;
    }

    // 依次以各参数类型的父类组合查找方法
    Method findMethodRecursive(int step) {
        // Depth-first over positions: each walks from the actual class up to Object, and the last
        // position tries getMethod with the full combination. Example (Integer, String):
        // (Integer,String), (Integer,Object), (Number,String), (Number,Object), (Object,String),
        // (Object,Object). Primitive and interface types have a null superclass, so only the given
        // type is tried there.
        Class rawType = argTypes[step];
        while (rawType != null) {
            resolvedTypes[step] = rawType;
            try {
                if (step == resolvedTypes.length - 1)
                    return owner.type.getMethod(methodName, resolvedTypes);
                Method result = findMethodRecursive(step + 1);
                if (result != null)
                    return result;
            } catch (Exception e) {}
            rawType = rawType.getSuperclass();
        }
        return null;
    }

    /**
     * 把实例的非空公有字段值及带前缀的无参方法的非空结果逐一写入 carrier
     * 
     * @param carrier
     *            输出目标
     */
    synchronized void writeProperties(Cursor carrier) throws IOException {
        String id;

        Field[] fields = new Field[0];
        Method[] methods = new Method[0];
        // If reflection is denied for one list it stays empty and the other list is still
        // processed.
        try {
            fields = owner.type.getFields();
        } catch (SecurityException se) {}
        try {
            methods = owner.type.getMethods();
        } catch (SecurityException se) {}

        for (int i = 0; i < fields.length; i++) {
            id = fields[i].getName();
            Object res = null;
            try {
                res = fields[i].get(value);
            } catch (Exception e) {}
            // With Node.flag zero, fields whose value is null are left out.
            if (res == null && Node.flag == 0)
                continue;
            // Each property is written as setKey, level(57), the value, then up twice; getters
            // below use the same sequence.
            carrier.setKey(id);
            carrier.level(57);
            try {
                writeSimpleValue(res, carrier);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {}
            carrier.up();
            carrier.up();
        }

        Object[] args = new Object[0];
        for (int i = 0; i < methods.length; i++) {
            id = methods[i].getName();
            // Methods qualify when their names start with a decoded prefix; the rest after the
            // first three characters, lower-cased, is the property name, e.g. a 7-character name
            // yields its last four characters.
            if (id.startsWith(unscramble("")) == false
                    && Node.flag == 0)
                continue;
            String leftId = id.substring(3);
            if (leftId.length() == 0 && Node.flag == 0)
                continue;
            leftId = leftId.toLowerCase();
            // One decoded property name is excluded.
            if (leftId.equals(unscramble(""))
                    && Node.flag == 0)
                continue;
            // Only methods without parameters are invoked, with an empty argument array.
            if (methods[i].getParameterTypes().length == 0
                    || Node.flag != 0) {
                Object res = null;
                try {
                    res = methods[i].invoke(value, args);
                } catch (Exception e) {}
                if (res == null && Node.flag == 0)
                    continue;
                carrier.setKey(leftId);
                carrier.level(57);
                try {
                    writeSimpleValue(res, carrier);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {}
                carrier.up();
                carrier.up();
            }
        }
    }

    /**
     * XORs each character with a 5-character key repeated cyclically; applying it again restores
     * the input.
     */
    private static String unscramble(String string) {
        char[] chars = string.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++)
            chars[i] ^= (char) ("\u0018b\t2$".charAt(i % 5));
        return new String(chars);
    }

}
