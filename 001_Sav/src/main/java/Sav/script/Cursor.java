package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * A position in a trie of names and the set of names below it. The trie is the root node of a
 * DataStore: a name is the path of its KeyPath codes, a node with a child above 56 ends a name,
 * the child ';' (59) marks the name as a member, ':' (57) holds its sub-level, '=' (61) its
 * definition. head is the path from the root to the position and leaf the node there (null when
 * the path does not exist yet); the writing calls create the path. The set operations run on
 * Node's range methods through JoinPair.
 */
class Cursor {

    DataStore store;    // the trie's store, made on the first write for Cursor()
    long version;       // number of changes, counted by VersionedState.bumpVersion
    Node current;       // root of the trie
    KeyPath head;       // path from the root to the position
    Node leaf;          // node at the position, null if the path does not exist
    int defaultMode = 56; // level the names are matched on: 56 one level, 57 with the sub-levels; 64 leaves only
    int flags = 121;      // mode of the other side in a match
    int depth;            // end bound of a match: 0, or -1 for every end
    int state;            // -1 once a write went to a read-only store or a page could not be read
    boolean autoCommit;   // a match keeps the sub-levels of this side

    String label;       // name given to the set
    KeyPath prefix;     // codes the names of first/next/last begin with
    Node level;         // node the names of first/next/last are taken from
    Node found;         // node of the last name found there; level itself to restart
    Vector frames = new Vector(); // positions to go back to with up()

    /**
     * There is no store yet; root() makes an empty one on first use.
     */
    Cursor() {
        head = new KeyPath();
    }

    Cursor(DataStore store) {
        this();
        this.store = store;
        current = leaf = store.cursor;
    }

    Cursor(String path, boolean writable) throws IOException {
        this(new DataStore(path, writable));
    }

    /**
     * Codes are six bits, 0 to 63; bit 64 is the type kept apart in defaultMode.
     */
    static void checkRange(int code) {
        if (code < 0 || code > 63)
            throw new IllegalArgumentException(String.valueOf(code));
    }

    // ------------------------------------------------------------------ position

    Node root() {
        if (store == null)
            store = new DataStore();
        current = store.cursor;
        return current;
    }

    // Finds the node at head again; a page that cannot be read leaves no node
    void locate() {
        try {
            // Without a store there is no node. A failed read also sets state to -1.
            leaf = store == null ? null : root().find(head);
        } catch (IOException e) {
            leaf = null;
            state = -1;
        }
    }

    // Creates the path of the position and returns its node
    Node make() throws IOException {
        Node node = root().insertPath(head);
        // The node is still returned and used; only state records the read-only store.
        if (!store.store.writable)
            state = -1;
        leaf = node;
        return node;
    }

    void push() {
        // Cleared so that first/next at the new position start afresh, while up() brings back the
        // old ones.
        frames.addElement(new Object[] {head, leaf, prefix, level, found});
        prefix = null;
        level = found = null;
    }

    void extend(KeyPath codes) throws IOException {
        // head is cloned so the path saved by push is not changed. The first KeyPath of codes is a
        // head, not a code, and is skipped.
        KeyPath path = (KeyPath) head.clone();
        if (codes.next != null)
            path.last().next = (KeyPath) codes.next.clone();
        head = path;
        // When the old node exists, the search goes from it; otherwise it starts from the root.
        if (leaf != null)
            leaf = leaf.find(codes);
        else
            locate();
    }

    Cursor setKey(HierarchicalName name) throws IOException {
        push();
        // A null name still pushes a frame, so calls to up() stay balanced.
        if (name != null)
            extend(name.root);
        return this;
    }

    Cursor setKey(String name) throws IOException {
        return setKey(new HierarchicalName(name));
    }

    Cursor level(int code) throws IOException {
        push();
        // Same shape as a name's root: an empty head followed by one code.
        KeyPath step = new KeyPath();
        step.next = new KeyPath(code);
        extend(step);
        return this;
    }

    // Goes into the name found last
    void enterFound() throws IOException {
        // found equal to level means nothing was found. The position then has no node.
        Node node = found == level ? null : found;
        KeyPath path = node == null ? null : node.keyPathTo(leaf);
        push();
        if (path == null) {
            leaf = null;
            return;
        }
        extend(path);
    }

    Cursor up() {
        if (frames.isEmpty()) {
            // With no frames left, up() goes back to the root.
            reset();
            return this;
        }
        Object[] frame = (Object[]) frames.lastElement();
        frames.removeElementAt(frames.size() - 1);
        head = (KeyPath) frame[0];
        leaf = (Node) frame[1];
        prefix = (KeyPath) frame[2];
        level = (Node) frame[3];
        found = (Node) frame[4];
        // Found again from the path, since the saved node may be gone.
        locate(); // the trie may have changed meanwhile
        return this;
    }

    void reset() {
        frames.removeAllElements();
        head = new KeyPath();
        prefix = null;
        level = found = null;
        locate();
    }

    boolean isValid() {
        return leaf != null;
    }

    // Path of the position as a name
    HierarchicalName currentKey() {
        return new HierarchicalName(head);
    }

    // A cursor of its own on the names of the sub-level code of the position, at its root
    Cursor subtree(int code) throws IOException {
        Cursor sub = new Cursor();
        sub.store = store;
        sub.current = current;
        sub.head = (KeyPath) head.clone();
        sub.leaf = leaf;
        sub.level(code);
        sub.frames.removeAllElements();
        // copy(57) returns a trie of its own, so writes to it never reach this store.
        return sub.copy(57);
    }

    // ------------------------------------------------------------------ reading names

    void setHeadKind(int code) {
        prefix = new KeyPath();
        prefix.next = new KeyPath(code);
        level = found = null;
    }

    void setHeadText(String text) {
        prefix = (KeyPath) new HierarchicalName(text).root.clone();
        level = found = null;
    }

    void clearHead() {
        prefix = null;
        level = found = null;
    }

    Node base() throws IOException {
        // No node, or a node with nothing loaded, gives no names.
        if (leaf == null || leaf.ensureLoaded() == 0)
            return null;
        if (prefix == null || prefix.next == null)
            return leaf;
        Node node = leaf.find(prefix);
        return node == null || node.ensureLoaded() == 0 ? null : node;
    }

    HierarchicalName nameOf(Node node) {
        return node == null ? null : new HierarchicalName(node.keyPathTo(leaf));
    }

    // First name of the position; code 56 takes the names of this level, 57 those of the
    // sub-levels as well
    HierarchicalName first(int code) throws IOException {
        level = base();
        found = level == null ? null : level.searchNext(code, 0, level);
        return nameOf(found);
    }

    HierarchicalName next(int code) throws IOException {
        // next without a first starts with first. A null found means the end was reached.
        if (level == null)
            return first(code);
        if (found == null)
            return null;
        found = found.searchNext(code, 0, level);
        return nameOf(found);
    }

    HierarchicalName last(int code) throws IOException {
        level = base();
        found = level == null ? null : level.searchLast(code);
        // searchLast returning the level itself means there is no name there.
        if (found == level)
            found = null;
        return nameOf(found);
    }

    // The name if the position has it; the names after it follow with next
    HierarchicalName find(HierarchicalName name) throws IOException {
        level = base();
        // found starts at level, so after a failed find, next returns the first name.
        found = level;
        if (level == null || name == null)
            return null;
        Node node = level.find(name.root);
        // The node must end a name, that is, have a child above 56.
        if (node == null || !node.hasGreater(56))
            return null;
        found = node;
        return name;
    }

    boolean containsKey(HierarchicalName name) throws IOException {
        Node node = leaf == null || name == null ? null : leaf.find(name.root);
        // Only a name marked with ';' counts. A path that merely leads to other names does not,
        // and prefix is not applied.
        return node != null && node.hasSemicolon();
    }

    // True if the child code of the position holds every name of the set
    boolean containsAll(int code, Cursor set) throws IOException {
        // Every level(code) is matched by up(). An empty set gives true.
        level(code);
        boolean all = true;
        for (HierarchicalName name = set.first(57); name != null && all; name = set.next(57))
            all = containsKey(name);
        up();
        return all;
    }

    boolean hasChild(int code) throws IOException {
        Node node = leaf == null || leaf.ensureLoaded() == 0 ? null : leaf.findChild(code);
        return node != null && node.ensureLoaded() != 0;
    }

    // The position holds more than its sub-level code: a mark or values
    boolean hasValue(int code) throws IOException {
        return leaf != null && leaf.hasGreater(code);
    }

    boolean hasData() throws IOException {
        return leaf != null && leaf.ensureLoaded() != 0;
    }

    // The position has no sub-level
    boolean isLeaf() throws IOException {
        return leaf != null && !leaf.hasNonEmpty(57);
    }

    boolean isMarked() throws IOException {
        return leaf != null && leaf.hasSemicolon();
    }

    // The set lies below a path of its trie
    boolean isWrapped() {
        return head.next != null;
    }

    boolean isStored() {
        return store != null && store.getFile() != null;
    }

    boolean isOpen() {
        return store != null && store.store.lock != null && store.store.writable;
    }

    int getMode() {
        return defaultMode;
    }

    int getKind() {
        // Example: mode 121 is 64 + 57, so getKind is 57 and getType is 64.
        return defaultMode & 63;
    }

    int getType() {
        return defaultMode & 64;
    }

    int getStatus() {
        return depth;
    }

    String getName() {
        // A label set with label() wins over the store's own.
        if (label != null || store == null)
            return label;
        return store.getLabel();
    }

    File getFile() {
        return store == null ? null : store.getFile();
    }

    // The parents of the names of the set
    Cursor getParent() throws IOException {
        Cursor parents = new Cursor();
        for (HierarchicalName name = first(57); name != null; name = next(57))
            parents.addKey(name.parent());
        return parents;
    }

    long count(int key, int count) throws IOException {
        return new JoinPair(this).countRows(key, count);
    }

    int countKeys() throws IOException {
        // Counted with sub-levels. The long result is cut to int.
        return (int) count(57, 0);
    }

    // Number of the names of the set that the position holds too
    long measure(Cursor set) throws IOException {
        return new JoinPair(this, set).countRowsAt(57, 121, 0);
    }

    public String toString() {
        try {
            // Only the first name of this level is shown. Both no name and an unreadable page give
            // "".
            HierarchicalName name = first(56);
            return name == null ? "" : name.toString();
        } catch (IOException e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ writing names

    void setMode(int mode) {
        defaultMode = mode;
    }

    void addMode(int mode) {
        defaultMode |= mode;
    }

    void setFlags(int value) {
        flags = value;
    }

    void setOption(boolean option) {
        autoCommit = option;
    }

    void markIncomplete() {
        depth = -1;
    }

    void label(String name) {
        label = name;
    }

    void addKey(HierarchicalName name) throws IOException {
        if (name == null)
            return;
        // make() creates the path and the store before the name goes in. A null name is ignored.
        make().matchRange(name.root, null, 0, 0, 0);
        bumpVersion();
    }

    void addValue(String name) throws IOException {
        addKey(new HierarchicalName(name));
    }

    // Adds the name and goes into it
    Cursor addName(String name) throws IOException {
        addValue(name);
        return setKey(name);
    }

    // Adds the name to the child code of the position; true if it is new
    boolean addAt(int code, HierarchicalName name) throws IOException {
        // name must not be null.
        boolean added = make().insertChildRange(code, name.root, null, 0, 0, 0);
        bumpVersion();
        return added;
    }

    // Makes the name the only one in the child code of the position
    void bind(int code, HierarchicalName name) throws IOException {
        // Removal and addition happen together, so the child holds exactly this one name
        // afterwards.
        make().removeChildAt(code);
        addAt(code, name);
    }

    void addCursor(int code, Cursor set) throws IOException {
        level(code);
        append(set);
        up();
    }

    void mark() throws IOException {
        make().insertSemicolon();
        bumpVersion();
    }

    void removeKey(HierarchicalName name) throws IOException {
        Node node = leaf == null ? null : leaf.find(name.root);
        // An absent or unmarked name changes nothing. pruneEmptyPath drops the path nodes left
        // empty.
        if (node == null || !node.removeSemicolon())
            return;
        leaf.pruneEmptyPath(name.root);
        refreshCache();
    }

    // Keeps only the mark of the position: its sub-levels and values go
    void collapse() throws IOException {
        if (leaf != null && leaf.collapse())
            refreshCache();
    }

    // Merges the names of the set into the position, ending the names as validEnd(key, flags,
    // count) says
    void copyLevels(Cursor set, int key, int flags, int count) throws IOException {
        if (set == null || set.leaf == null || set.leaf.ensureLoaded() == 0)
            return;
        // The version only moves when matchesUpTo reports a change.
        if (make().matchesUpTo(set.leaf, key, flags, count))
            bumpVersion();
    }

    Cursor append(Cursor set) throws IOException {
        copyLevels(set, 57, 64, 0);
        return this;
    }

    // Adds the name below every leaf name of the position, or above every name when prefixed,
    // or as a name of its own when there is none; the new names go to target too when collect
    void addEntry(HierarchicalName name, int mode, int status, boolean prefixed, boolean collect,
            Cursor target) throws IOException {
        // The names are copied first, because the leaf is cleared before they are written back.
        Cursor old = copy(57);
        Cursor added = new Cursor();
        if (!old.hasData())
            added.addKey(name);
        for (HierarchicalName key = old.first(57); key != null; key = old.next(57)) {
            if (prefixed)
                added.addKey(new HierarchicalName(name, 57, key));
            else if (old.isLeafName())
                added.addKey(new HierarchicalName(key, 57, name));
            else
                added.addKey(key);
        }
        if (leaf != null)
            leaf.clear();
        append(added);
        addMode(mode);
        depth = status;
        if (collect && target != null)
            target.append(added);
    }

    // The name found last has no sub-level
    boolean isLeafName() throws IOException {
        return found != null && !found.hasNonEmpty(57);
    }

    // Every name of this set joined with every name of the other
    Cursor crossJoin(Cursor other, int key, int otherKey, int flags, int count, int otherCount)
            throws IOException {
        Cursor joined = new Cursor();
        joined.setMode(key | flags);
        // The end bound is kept only when both sides agree; otherwise it is -1, every end.
        joined.depth = count == otherCount ? count : -1;
        for (HierarchicalName name = first(key); name != null; name = next(key))
            for (HierarchicalName part = other.first(otherKey); part != null; part = other.next(otherKey))
                joined.addKey(new HierarchicalName(name, 57, part));
        return joined;
    }

    // Keeps the names whose first level is a name of the set
    void alignTo(Cursor set, int key, int mode) throws IOException {
        // The loop runs over a copy, because removeKey changes the trie being read.
        Cursor names = copy(57);
        for (HierarchicalName name = names.first(key); name != null; name = names.next(key))
            if (!set.containsKey(name.head()))
                removeKey(name);
        setMode(mode);
    }

    // The names of the set found under path go to the position
    void removePrefix(HierarchicalName path) throws IOException {
        Node node = path == null || leaf == null ? null : leaf.find(path.root);
        // A path ending at the position itself changes nothing.
        if (node == null || node == leaf)
            return;
        Cursor moved = new Cursor();
        // The names are copied out before clearing, since node lies inside the leaf's subtree.
        moved.root().matchesUpTo(node, 57, 64, 0);
        leaf.clear();
        append(moved);
    }

    // The names of this level only, without their sub-levels
    Cursor flatten() throws IOException {
        Cursor flat = new Cursor();
        for (HierarchicalName name = first(56); name != null; name = next(56))
            flat.addKey(name);
        return flat;
    }

    // Every name that has a sub-level becomes a member too
    void normalize() throws IOException {
        new JoinPair(this).commitFlag(false);
    }

    // ------------------------------------------------------------------ sets

    // A copy of the names of the position at its root, the names ending as key says
    Cursor copy(int key) throws IOException {
        Cursor copy = new Cursor();
        copy.setMode(defaultMode);
        // root() comes before reset so that locate finds the root node as the copy's position.
        copy.root();
        copy.reset();
        if (hasData())
            copy.copyLevels(this, key, 64, depth);
        return copy;
    }

    Cursor union(Cursor other, int key, int flags, int otherFlags) throws IOException {
        Cursor union = copy(key);
        // The union's mode is flags, not this set's mode.
        union.setMode(flags);
        if (other != null)
            union.copyLevels(other, key, otherFlags, other.depth);
        return union;
    }

    // The names of the set that the position holds too
    Cursor intersect(Cursor set, int key) throws IOException {
        JoinPair pair = new JoinPair(this, set);
        return place(pair, pair.fetchRange(key, 121, set.flags, 0, set.depth));
    }

    // A result that JoinPair wraps lies in its own trie below the path of the pair: it goes there
    static Cursor place(JoinPair pair, Cursor result) throws IOException {
        // Only a result with a store, and a pair with a span, is moved under the span.
        if (result.store != null && pair.span != null) {
            result.head = (KeyPath) pair.span.clone();
            result.locate();
        }
        return result;
    }

    // The names of the set that hold, in the children marked in the list, the items of the list
    Cursor matchAll(Cursor set, DataList list) throws IOException {
        JoinPair pair = new JoinPair(this, set);
        return place(pair, pair.selectRowsAt(57, 121, 0, list));
    }

    // The names of the set that matchAll leaves out
    Cursor subtractAll(Cursor set, DataList list) throws IOException {
        // rest is a copy, so set itself is not changed.
        Cursor rest = set.copy(57);
        Cursor matched = matchAll(set, list);
        if (matched.hasData() && rest.leaf.hasRangeWith(matched.leaf, 57, 121, 0))
            rest.refreshCache();
        return rest;
    }

    // For each item of the list, what the names of the set hold in the children it marks
    DataList partition(Cursor set, int key, int flags, DataList list) throws IOException {
        return new JoinPair(this, set).listRowsAt(key, flags, 0, list);
    }

    // The names held in the marked children of the names of the position, in one set
    Cursor query(int key, DataList list) throws IOException {
        return new JoinPair(this).fetchRow(key, 0, list);
    }

    // The same for the names of the set only
    Cursor extend(Cursor set, int key, DataList list) throws IOException {
        return new JoinPair(this, set).fetchRowAt(key, 121, 0, list);
    }

    // Adds the items of the list to the marked children of the names of the set
    void attach(Cursor set, DataList list) throws IOException {
        new JoinPair(this, set).updateRowsAt(57, 121, 0, list);
    }

    // Removes them
    void detach(Cursor set, DataList list) throws IOException {
        new JoinPair(this, set).deleteRowsAt(57, 121, 0, list);
    }

    // Puts the names of the position held in the child code into the set
    boolean collectInto(int code, Cursor set) throws IOException {
        // A missing child leaves set unchanged and the position where it was.
        if (!hasChild(code))
            return false;
        level(code);
        set.append(this);
        up();
        return true;
    }

    // ------------------------------------------------------------------ store

    void setWritable(boolean writable) throws IOException {
        // Needs a store. A Cursor() has one only after root() or a first write.
        store.setWritable(writable);
    }

    void commitStore() throws IOException {
        store.save();
    }

    // Starts the store afresh
    boolean clearStore() throws IOException {
        boolean cleared = store.clear();
        // Found again from the root, since the old nodes are gone.
        reset();
        return cleared;
    }

    // Accepts the changes: they are written to the store's file
    void acceptChanges() throws IOException {
        if (store != null)
            store.commit();
    }

    // Drops the changes made since the store's file was last written
    void dropChanges() {
        try {
            // If rollback fails, reset does not run and state becomes -1.
            if (store != null)
                store.rollback();
            reset();
        } catch (IOException e) {
            state = -1;
        }
    }

    // Saves the trie and closes its file
    void release() throws IOException {
        if (store == null)
            return;
        store.close();
        reset();
    }

    void lock() throws IOException {
        store.store.open();
    }

    void unlock() throws IOException {
        store.store.close();
    }

    // The trie changed under the position
    void refreshCache() throws IOException {
        locate();
        bumpVersion();
    }

    void bumpVersion() {
        // Callers reach here after make() or with a leaf, so store is set.
        store.advanceCount();
    }
}
