package Sav.script;

import java.util.Vector;

/**
 * 相等的值对象与其实例 id 的对应表，二者按位置一一对应。
 */
class ObjectIndex {
    /** 值对象 */
    Vector objects = new Vector();

    /** 对应的实例 id */
    Vector ids = new Vector();

    ObjectIndex(ClassStore store) {}
}
