package Sav.script;

import Sav.Auxiliary.DataList;
import Sav.Auxiliary.Long1;

import java.io.File;
import java.io.IOException;

class ScriptFile implements Codes {

  /**
   * Holds the name as java.io.File normalizes it after any default suffix is added, not the
   * absolute location the tree is opened from; getPath returns it, and the session-only
   * constructor leaves it empty.
   */
  String path;
  Session session;
  /**
   * tree is the single cursor over the stored script that nearly every method repositions;
   * pending, when non-null, collects keys and entries touched by openSection, collectSections,
   * lookupKey and defineOne, and defineAll merges set into it.
   */
  Cursor tree, pending;
  /**
   * pendingCommit is read and cleared only by checkAndRepair, which runs commit once when the
   * access check passes while it is set.
   */
  boolean modified, pendingCommit;

  /**
   * Builds an instance with an empty path and a Cursor constructed without any path.
   */
  ScriptFile(Session session) {
    this.session = session;
    path = "";
    tree = new Cursor();}

  /**
   * The shorter constructors supply the defaults, a writable tree and an empty prefix, and all
   * lead into the four-argument form.
   */
  ScriptFile(Session session, String name) throws IOException {
    this(session,name,true);}

  ScriptFile(Session session, String name, boolean writable) throws IOException {
    this(session,"",name,writable);}

  ScriptFile(Session session, String prefix, String name) throws IOException {
    this(session,prefix,name,true);}

  /**
   * Resolves name to an absolute location and opens the tree there with the requested writability;
   * an IOException from the Cursor reaches the caller.
   */
  ScriptFile(
    Session session,
    String prefix,
    String name,
    boolean writable)
    throws IOException {
    String absolutePath;
    this.session = session;
    // A name with no '.' anywhere gets a default suffix from decode appended, so a dot in a
    // directory part also suppresses it, for example "dir.v1/abc".
    if (name.indexOf('.') < 0)
      name = name + decode("");
    File f = new File(name);
    path = f.getPath();
    // Absolute names are used as they are and leave the block while Node.flag is zero; relative
    // names, and absolute ones when the flag is nonzero, fall through and are joined to the
    // prefix.
    resolve: {
      if (f.isAbsolute()) {
        absolutePath = f.getAbsolutePath();
        if (Node.flag == 0)
          break resolve;}
      absolutePath = new File(prefix).getAbsolutePath();
      // The joining string is read from a system property whose name comes from decode; prefix is
      // made absolute first, so a relative prefix is resolved against the process's working
      // directory.
      absolutePath = absolutePath + System.getProperty(decode("")) + path;}
    tree = new Cursor(absolutePath,writable);}

  /**
   * String-only form of the constructor's resolution: an empty name is returned unchanged, a bare
   * name gets the same default suffix, and absolute names come back absolute. Relative names are
   * appended to prefix as given, without making prefix absolute or checking Node.flag.
   */
  static String resolvePath(String prefix, String name) {
    if (name.length() == 0)
      return name;
    if (name.indexOf('.') < 0)
      name = name + decode("");
    File f = new File(name);
    name = f.getPath();
    if (f.isAbsolute())
      return f.getAbsolutePath();
    return prefix + System.getProperty(decode("")) + name;}

  /**
   * Commits the tree's store; unlike endWrite, which only resets the cursor position.
   */
  void finish() throws IOException {
    tree.commitStore();}

  void openWritable() throws IOException {
    tree.setWritable(true);}

  void openReadOnly() throws IOException {
    tree.setWritable(false);}

  /**
   * Rebuilds the store from its own surviving content. The buffer must be taken before clearStore,
   * because it is the only copy of the entries that emitAll re-attaches afterwards. releaseObjects
   * also has to run before the clear, while the cached-object keys are still in the tree.
   */
  void commit() throws IOException {
    Cursor buffer;
    buffer = newBuffer();
    releaseObjects();
    tree.clearStore();
    tree.setWritable(true);
    emitAll(buffer);}

  /**
   * Walks the level-56 keys under CacheEntry.typeTag, reached through level 61, and passes each
   * one to releaseObject as the tag, a space and the key text. That is the same prefix saveObject
   * and releaseObject test for. The tree is reset at the end.
   */
  void releaseObjects() throws IOException {
    HierarchicalName entry;
    tree.level(61);
    tree.setKey(CacheEntry.typeTag);
    tree.level(56);
    entry = tree.first(56);
    do {
      // At the end of the walk the cursor is returned to CacheEntry.typeTag at level 56, so the
      // scan that follows starts from that position.
      if (entry == null) {
        tree.reset();
        tree.setKey(CacheEntry.typeTag);
        tree.level(56);
        break;}
      releaseObject(CacheEntry.typeTag + " " + entry.toString());
      entry = tree.next(56);}
    while (Node.flag == 0);
    entry = tree.first(56);
    while (entry != null) {
      releaseObject(
          CacheEntry.typeTag + " " + entry.toString());
      entry = tree.next(56);
      if (Node.flag != 0)
        return;}
    tree.reset();}

  void close() throws IOException {
    tree.release();}

  // Drops the changes of the failed statement
  void undo() {
    tree.dropChanges();}

  // Accepts the changes of the script
  void acceptChanges() throws IOException {
    tree.acceptChanges();}

  void lock() throws IOException {
    tree.lock();}

  void unlock() throws IOException {
    tree.unlock();}

  /**
   * Only resets the tree's position; nothing is committed here.
   */
  void endWrite() {
    tree.reset();}

  boolean isValid() {
    return tree.isOpen();}

  String getPath() {
    return path;}

  String getName() {
    return tree.getName();}

  File getFile() {
    return tree.getFile();}

  Cursor getTree() {
    return tree;}

  /**
   * With no root, adds the tree's last level-56 key to page and reports success. Otherwise, for
   * each level-57 record of root, it reads the last level-56 key below that record in the tree and
   * adds it to page under the same record. A nonzero Node.flag returns addAt's result at once.
   */
  boolean mergeInto(Cursor root, Cursor page)
    throws IOException {
    if (root == null) {
      page.addKey(tree.last(56));
      return true;}
    Long1 counter;
    boolean added;
    HierarchicalName record;
    HierarchicalName last;
    counter =
        MemoryMonitor.snapshotMemory();
    record = root.first(57);
    while (record != null) {
      tree.setKey(record).level(57);
      last = tree.last(56);
      // The two up calls undo the setKey and level above, so the tree is back at record level
      // before root advances.
      tree.up().up();
      added = page.addAt(57, last);
      if (Node.flag != 0)
        return added;
      MemoryMonitor.releaseThree(
          counter,
          tree,
          page,
          root);
      record = root.next(57);
      if (Node.flag != 0)
        break;}
    return true;}

  /**
   * Builds a section from set and division, where IntCodec.writer works as an identity-compared
   * switch. If set is the switch, level-61 entries are queried. If only division is the switch,
   * level-57 entries are queried. If neither is, the whole tree is copied through
   * collectSections(null).
   */
  Cursor openSection(Cursor set, Cursor division) throws IOException {
    DataList list;
    list = new DataList();
    if (set == IntCodec.writer) {
      list.add(61, null);
      Cursor section;
      tree.level(61);
      section =
          tree.query(56, list);
      // While pending is active, the tree's matches of the new section against pending are
      // appended to pending.
      if (pending != null) {
        DataList pendingList =
            new DataList();
        pendingList.add(61, pending);
        pending.append(tree.matchAll(section, pendingList));}
      tree.up();
      // Only when both arguments are IntCodec.writer is the section extended downward with
      // level-57 entries.
      if (division
          == IntCodec.writer) {
        DataList sectionList =
            new DataList();
        sectionList.add(57, null);
        section =
            tree
                .extend(section, 56, sectionList);}
      return section;}
    if (division == IntCodec.writer) {
      list.add(57, null);
      Cursor at;
      at = tree.query(56, list);
      at.setKey("");
      at.normalize();
      at.reset();
      return at;}
    return collectSections(null);}

  /**
   * For a real set, copies the tree's level-57 subtree below each of set's level-57 keys into a
   * new cursor under the same key, and records each copied key in pending. A null set or
   * IntCodec.writer instead yields a normalized, labelled copy of the whole tree at level 56.
   * IntCodec.writer also pulls in levels 56 to 64 of the tree's level-61 part.
   */
  Cursor collectSections(Cursor set) throws IOException {
    Cursor division;
    Cursor current;
    HierarchicalName section;
    new DataList();
    if (set != null
        && set != IntCodec.writer) {
      division = new Cursor();
      section =
          set.first(57);
      while (section != null) {
        tree.setKey(section);
        division.setKey(section);
        current = tree;
        if (Node.flag != 0)
          return current;
        copy: {
          // A key with no level-57 child in the tree is skipped: both cursors step back up, and
          // nothing is copied or recorded in pending.
          if (!current.hasChild(57)) {
            tree.up();
            division.up();
            if (Node.flag == 0)
              break copy;}
          tree.level(57);
          division.collectInto(
              57,
              tree.copy(56));
          tree.reset();
          division.up();
          if (pending != null)
            pending.addKey(section);}
        section = set.next(57);
        if (Node.flag != 0)
          break;}
      return division;}
    division =
        tree.copy(56);
    division.setKey("");
    division.normalize();
    division.reset();
    division.label("");
    if (set == IntCodec.writer) {
      tree.level(61);
      division.copyLevels(tree, 56, 64, 0);
      tree.up();}
    return division;}

  /**
   * Wraps the single key in a one-entry cursor so the general defineAll path handles it.
   */
  Cursor defineKey(Cursor set, HierarchicalName key) throws IOException {
    Cursor section;
    section = new Cursor();
    section.addKey(key);
    return defineAll(set,section);}

  /**
   * Finds key in the tree and returns a cursor holding the hits. With no set, or IntCodec.writer,
   * the lookup runs once at the current level. Otherwise it runs below each level-57 record of
   * set, places results under the same record, and adds each visited record to pending.
   */
  Cursor lookupKey(Cursor set, HierarchicalName key) throws IOException {
    Cursor division;
    Long1 counter;
    HierarchicalName record;
    Cursor current;
    division = new Cursor();
    if (set == null
        || set == IntCodec.writer) {
      findKey(key,division);
      return division;}
    counter =
        MemoryMonitor.snapshotMemory();
    record = set.first(57);
    while (record != null) {
      tree
          .setKey(record)
          .level(57);
      division.setKey(record);
      current = set;
      if (Node.flag != 0)
        return current;
      // A set of type 64 marks each record in the result before the lookup below it.
      if (current.getType() == 64)
        division.mark();
      division.level(57);
      findKey(key,division);
      MemoryMonitor.releaseThree(
          counter,
          tree,
          set,
          division);
      tree.reset();
      division.reset();
      if (pending != null)
        pending.addKey(record);
      record = set.next(57);
      if (Node.flag
          != 0)
        break;}
    return division;}

  /**
   * Looks reference up at the tree's current position and adds any hit to set, returning whether
   * one was added. A null reference asks for the highest existing key: the head kind is set to 38
   * and the last level-56 key is taken.
   */
  boolean findKey(
    HierarchicalName reference,
    Cursor set)
    throws IOException {
    HierarchicalName value;
    if (reference == null) {
      tree.setHeadKind(38);
      value =
          tree
              .last(56);
      if (Node.flag != 0)
        value =
            tree.find(reference);}
    else
      value =
          tree.find(reference);
    if (value != null)
      set.addKey(value);
    return value != null;}

  /**
   * Registers key under a one-entry set holding function. Hashed, single-quoted and dollar-named
   * keys go through createKeyIn, which reuses a key already present; other keys go through
   * createKey and createAll.
   */
  void declare(HierarchicalName function, HierarchicalName key)
    throws IOException {
    Cursor set;
    set = new Cursor();
    set.addKey(function);
    if (key.isHashed() || key.isSingleQuoted() || key.isDollarNamed()) {
      createKeyIn(set,key);
      if (Node.flag == 0)
        return;}
    createKey(set,key);}

  Cursor createKey(Cursor set, HierarchicalName key) throws IOException {
    Cursor division;
    division = new Cursor();
    division.addKey(key);
    return createAll(set,division);}

  /**
   * Find-or-allocate for key, either below each level-57 record of a real set (each marked in the
   * tree) or once at the current level. A null key is given a fresh numbered key; a non-null key
   * is allocated only when findKey misses it. The tree is reset before returning.
   */
  Cursor createKeyIn(Cursor set, HierarchicalName key) throws IOException {
    Cursor division;
    Long1 counter;
    HierarchicalName record;
    Cursor current;
    division = new Cursor();
    if (set != null
        && set != IntCodec.writer) {
      counter =
          MemoryMonitor.snapshotMemory();
      record = set.first(57);
      while (record != null) {
        tree.setKey(record);
        tree.mark();
        tree.level(57);
        division.setKey(record);
        current = set;
        if (Node.flag != 0)
          return current;
        if (current.getType() == 64)
          division.mark();
        division.level(57);
        assign: {
          if (key == null) {
            allocateKey(key,division);
            if (Node.flag == 0)
              break assign;}
          if (!findKey(key,division))
            allocateKey(key,division);}
        tree.reset();
        division.reset();
        MemoryMonitor.releaseThree(
            counter,
            tree,
            set,
            division);
        record = set.next(57);
        if (Node.flag != 0)
          break;}
      return division;}
    if (key == null) {
      allocateKey(key,division);
      if (Node.flag == 0) {
        tree.reset();
        return division;}}
    if (!findKey(key,division))
      allocateKey(key,division);
    tree.reset();
    return division;}

  /**
   * Adds key to both the tree and set. A null key is replaced by a new key numbered one past the
   * last level-56 key, or 1 when there is none. For example, after a last key numbered 7 the new
   * key is 8, and in an empty level the new key is 1.
   */
  void allocateKey(HierarchicalName key, Cursor set)
    throws IOException {
    HierarchicalName x;
    if (key == null) {
      tree.setHeadKind(38);
      HierarchicalName value =
          tree
              .last(56);
      int n;
      if (value == null) {
        n = 1;
        if (Node.flag != 0)
          n = value.getNumber() + 1;}
      else
        n = value.getNumber() + 1;
      x = new HierarchicalName(n);
      if (Node.flag != 0)
        x = key;}
    else
      x = key;
    tree.addKey(x);
    set.addKey(x);}

  Cursor combine(Cursor set) throws IOException {
    return tree.intersect(set, 57);}

  /**
   * Defines each level-56 key of division against set through defineOne and joins the non-empty
   * results. Where division has level-57 children under a key, the section is switched to mode 57
   * (plus 64 for leaves) and narrowed recursively by those children, so nested structure filters
   * deeper levels. No result at all gives a new empty Cursor, not null.
   */
  Cursor defineAll(Cursor set, Cursor division) throws IOException {
    Long1 counter;
    Cursor at;
    Cursor current;
    HierarchicalName key;
    at = null;
    counter =
        MemoryMonitor.snapshotMemory();
    key = division.first(56);
    while (true) {
      if (key != null) {
        Cursor section =
            defineOne(set,key);
        current = section;
        if (Node.flag != 0)
          break;
        if (current.hasData() || Node.flag != 0) {
          division.setKey(key);
          if (division.hasChild(57)) {
            section.setMode(57);
            if (division.isLeaf())
              section.addMode(
                  64);
            division.level(57);
            section =
                defineAll(section,division);
            division.up();}
          division.up();
          // The first non-empty section becomes the result itself, and later ones are appended to
          // it.
          if (at == null) {
            at = section;
            if (Node.flag != 0)
              at.append(section);}
          else
            at.append(section);
          MemoryMonitor
              .releaseFour(counter,tree,set,division,at);}
        key = division.next(56);
        if (Node.flag == 0)
          continue;}
      current = pending;
      break;}
    // After the walk, when pending is active and set is a real set, pending becomes set's union
    // with pending at level 57.
    if (current != null && set != null
        && set != IntCodec.writer) {
      pending =
          set.union(pending, 57, 121, 121);}
    if (at == null)
      return new Cursor();
    return at;}

  /**
   * Resolves one key against set, with i carrying set's mode for new entries. Keys whose first
   * type is not 38, 36, 37 or 52 are matched by name, taking into account the tree's mark and
   * level-61 entries. Those four types are handled differently: they become an entry built from
   * set's levels 57 to 64 and intersected with the tree at level 57. The same happens to other
   * keys when set has a level-52 child.
   */
  Cursor defineOne(Cursor set, HierarchicalName key) throws IOException {
    int k;
    int i;
    Cursor section;
    Cursor division;
    division = new Cursor();
    k = key.firstType();
    i = 0;
    if (set != null && set != IntCodec.writer) {
      i = set.getMode();}
    if (k != 38
        && k != 36
        && k != 37
        && k != 52) {
      if (set != null && set.hasChild(52)) {
        division.copyLevels(set,57, 64, 0);
        division.addEntry(key,i, 0, false, false, null);
        return tree.intersect(division, 57);}
      HierarchicalName marked = null;
      tree.setKey(key);
      if (tree.isMarked())
        marked = key;
      tree.up();
      // Without a set, the key is returned only if the tree marks it; otherwise the result is
      // empty.
      if (set == null) {
        if (marked != null)
          division.addKey(marked);
        return division;}
      // Level-61 entries under the key are copied into the result, and into pending when active,
      // and the key is then added as an entry carrying set's mode.
      tree.level(61).setKey(key);
      if (tree.hasChild(61)) {
        tree.level(61);
        if (pending != null)
          pending.append(tree);
        division.append(tree);
        tree.up();
        division
            .addEntry(
                key,
                i,
                0,
                true,
                false,
                null);}
      tree.reset();
      if (set == IntCodec.writer) {
        if (marked != null)
          division.addKey(marked);
        return division;}
      // Both join directions are computed, and the marked key is added to division between them,
      // so only the reverse join includes it. Whichever join has data becomes the section; if both
      // have data, the reverse join is appended to the forward one.
      Cursor joined =
          set
              .crossJoin(
                  division,
                  57,
                  57,
                  64,
                  1,
                  1);
      if (marked != null)
        division.addKey(marked);
      Cursor reverse =
          division
              .crossJoin(
                  set,
                  57,
                  57,
                  64,
                  1,
                  1);
      section = joined;
      if (reverse.hasData()) {
        if (section.hasData()) {
          section.append(reverse);
          if (Node.flag != 0)
            section = reverse;}
        else
          section = reverse;}
      // The combined section is aligned to set at level 57 with set's mode before it is returned.
      section.alignTo(set,57,i);
      return section;}
    // For the four special first types, a missing set or IntCodec.writer contributes just the bare
    // key, while a real set contributes its levels 57 to 64 plus a key entry. In both cases the
    // tree intersection decides what remains.
    if (set == null
        || set == IntCodec.writer) {
      division.addKey(key);
      if (Node.flag != 0) {
        division.copyLevels(set,57, 64, 0);
        division.addEntry(key,i, 0, false, false, null);}}
    else {
      division.copyLevels(set,57, 64, 0);
      division.addEntry(key,i, 0, false, false, null);}
    return tree.intersect(division, 57);}

  /**
   * Creates rather than finds: each level-56 key of division is created under set through
   * createOne, its level-57 children are created under the new section recursively, and the
   * results are joined. A new empty Cursor is returned when nothing was produced.
   */
  Cursor createAll(Cursor set, Cursor division) throws IOException {
    Long1 counter;
    Cursor k;
    Cursor current;
    HierarchicalName key;
    k = null;
    counter =
        MemoryMonitor.snapshotMemory();
    key = division.first(56);
    while (true) {
      if (key != null) {
        Cursor section = createOne(set,key);
        division.setKey(key);
        current = division;
        if (Node.flag != 0)
          break;
        if (current.hasChild(57)) {
          section.setMode(57);
          // Read as status -1, or as status 0 together with a mark; either case marks the new
          // section incomplete before its children are created.
          if (division.getStatus() == -1
              || division.getStatus() == 0
              && division.isMarked())
            section.markIncomplete();
          division.level(57);
          section =
              createAll(section,
                  division);
          division.up();}
        division.up();
        if (k == null) {
          k = section;
          if (Node.flag != 0)
            k.append(section);}
        else
          k.append(section);
        MemoryMonitor
            .releaseFour(counter,tree,set,division,k);
        key = division.next(56);
        if (Node.flag == 0)
          continue;}
      current = k;
      break;}
    if (current == null)
      return new Cursor();
    return k;}

  /**
   * Creates key below set. For a real set and an ordinary key, the cached object is saved first,
   * and the key's level-61 entries are collected into the new entry. If saveObject refuses, only
   * set's copied levels are returned. Special keys, or a set with a level-52 child, get a plain
   * entry that is copied into the tree at levels 57 to 64.
   */
  Cursor createOne(Cursor set, HierarchicalName key) throws IOException {
    Cursor division;
    Cursor section;
    if (set != null
        && set != IntCodec.writer) {
      division = new Cursor();
      division.copyLevels(set,57, 64, 0);
      int k = key.firstType();
      int s = set.getType();
      if (k != 38
          && k != 36
          && k != 37
          && k != 52
          && (set == null || !set.hasChild(52))) {
        tree.level(61);
        tree.setKey(key);
        boolean collected = false;
        Cursor entries = new Cursor();
        // The object is saved as retained only when the tree does not already mark this key.
        boolean allowed = saveObject(key.toString(),!tree.isMarked());
        if (allowed) {
          division.addEntry(key,s, 0, false, true, entries);
          collected = tree.collectInto(61,entries);}
        tree.reset();
        if (!allowed)
          return division;
        // When entries were collected, the key is added to them and the whole collection is
        // appended to the tree.
        if (collected) {
          entries
              .addEntry(
                  key,
                  0,
                  0,
                  true,
                  false,
                  null);
          tree.append(entries);}
        return division;}
      division.addEntry(key,s, 0, false, false, null);
      tree.copyLevels(division,57, 64, -1);
      return division;}
    // With no real set, an existing definition is returned as it is, and its object is saved
    // unretained. A new key is added to both the tree and the result only if saving it as retained
    // succeeds.
    section = defineOne(set,key);
    if (section.hasData()) {
      saveObject(key.toString(),false);
      return section;}
    if (saveObject(key.toString(),true)) {
      tree.addKey(key);
      section.addKey(key);}
    return section;}

  /**
   * Saves the cached object named by reference and returns true. References without the
   * CacheEntry.typeTag-and-space prefix are not cache objects and also return true. A failing
   * lookup or save is recorded as a Failure at the current statement's start and returns false; a
   * NullPointerException also prints its stack trace.
   */
  boolean saveObject(String reference, boolean retained) {
    if (!reference.startsWith(
        CacheEntry.typeTag + " "))
      return true;
    try {
      session.objectCache
          .lookup(reference)
          .save(
              retained);
      return true;}
    catch (NullPointerException err) {
      new Failure(err,session.curStm, session.curStm.begin);
      err.printStackTrace();}
    catch (Exception err) {
      new Failure(err,session.curStm, session.curStm.begin);}
    return false;}

  /**
   * Defines division under key, then stores the outcome through finishNode.
   */
  void joinNodes(Cursor key, Cursor division) throws IOException {
    finishNode(defineAll(key,division));}

  /**
   * Stores a defined division. Existing links of the division are detached, its leaf nodes are
   * bound, and cached objects present under CacheEntry.typeTag in both the tree and division are
   * released. Only then is division appended to the tree. For example, if both hold object key X,
   * the object referenced as the tag plus " X" is released before the append.
   */
  void finishNode(Cursor division) throws IOException {
    HierarchicalName record;
    if (!division.hasData())
      return;
    detachLinked(division);
    writeNode(division);
    tree.setKey(CacheEntry.typeTag).level(56);
    if (tree.hasData()) {
      division
          .setKey(CacheEntry.typeTag)
          .level(56);
      Cursor common = tree.intersect(division, 56);
      tree.up().up();
      division.up().up();
      record = common.first(56);
      do {
        if (record == null) {
          tree.append(division);
          return;}
        releaseObject(
            CacheEntry.typeTag
                + " "
                + record.toString());
        record = common.next(56);
        if (Node.flag != 0)
          return;}
      while (Node.flag == 0);}
    tree.up().up();
    tree.append(division);}

  /**
   * Releases the cached object for reference and ignores references without the CacheEntry.typeTag
   * prefix. Exceptions are recorded as a Failure, as in saveObject, and are not rethrown.
   */
  void releaseObject(String reference) {
    try {
      if (!reference.startsWith(
          CacheEntry.typeTag + " "))
        return;
      session.objectCache
          .lookup(reference)
          .release();}
    catch (NullPointerException err) {
      new Failure(err,session.curStm, session.curStm.begin);
      err.printStackTrace();}
    catch (Exception err) {
      new Failure(err,
          session.curStm,
          session.curStm.begin);}}

  /**
   * Walks division depth-first, handling level-57 children before their parent key. Each leaf key
   * whose first type is below 36 and whose current key has a parent is bound at level 61 in the
   * tree to that parent. If the tree marks the key, its cached object is released first.
   */
  void writeNode(Cursor division) throws IOException {
    Long1 counter;
    HierarchicalName key;
    HierarchicalName record;
    counter =
        MemoryMonitor.snapshotMemory();
    key = division.first(56);
    while (key != null) {
      division.enterFound();
      if (division.hasChild(57)) {
        division.level(57);
        writeNode(division);
        division.up();}
      if (key.firstType() < 36) {
        record = division.currentKey().parent();
        if (record != null && division.isLeaf()) {
          tree.level(61);
          tree.setKey(key);
          if (tree.isMarked())
            releaseObject(
                key.toString());
          tree.bind(61,record);
          tree.reset();}}
      division.up();
      MemoryMonitor
          .releaseOne(counter,tree,division);
      key = division.next(56);
      if (Node.flag != 0)
        break;}}

  /**
   * Classifies terms against key with no parallel list, so any term that touches nothing makes the
   * whole result null.
   */
  DataList groupTerms(Cursor key, DataList division) throws IOException {
    return mapList(key,division,null);}

  /**
   * Classifies each term against base using two tree queries: the part of the term matched by
   * base, and what is left of base after subtracting the term. The terms are returned under new
   * type codes, or null if none qualifies. When matches is given, it is walked in step with terms
   * and loses each entry whose term overlapped, so the entries left correspond to terms that
   * touched nothing.
   */
  DataList mapList(Cursor base, DataList terms, DataList matches)
    throws IOException {
    Cursor option;
    DataList list;
    Long1 counter;
    Cursor section;
    option =
        base.copy(56);
    list = new DataList();
    if (matches != null)
      matches.init();
    counter =
        MemoryMonitor.snapshotMemory();
    section =
        (Cursor)terms.getFirst();
    while (terms.hasCurrent()) {
      if (Node.flag != 0)
        return list;
      entry: {
        // A null term is kept as a type-58 entry without any query.
        if (section == null) {
          list.add(58, null);
          if (Node.flag == 0)
            break entry;}
        if (matches != null)
          matches.getNext();
        Cursor copy =
            section.copy(56);
        DataList optionList = new DataList();
        optionList.add(59, option);
        Cursor matched =
            tree.matchAll(copy,optionList);
        DataList copyList = new DataList();
        copyList.add(59,copy);
        Cursor handler = tree.subtractAll(option,copyList);
        // A term touching neither side ends the call with null when there is no matches list; with
        // a matches list, that term is only left out.
        if (!matched.hasData() && !handler.hasData()) {
          if (matches == null)
            return null;}
        else {
          if (matches != null)
            matches.remove();
          // Code choice: both sides non-empty gives 59 when neither cursor is wrapped and 0
          // otherwise; a match alone gives 62; a remainder alone gives 58. For example, a term
          // whose copy is wrapped and that both matches and leaves a remainder is listed under 0.
          kind: {
            if (matched.hasData() && handler.hasData()) {
              if (!option.isWrapped() && !copy.isWrapped()) {
                list.add(59, section);
                if (Node.flag == 0)
                  break kind;}
              list.add(0, section);
              if (Node.flag == 0)
                break kind;}
            if (matched.hasData()) {
              list.add(62, section);
              if (Node.flag != 0)
                list.add(58, section);}
            else
              list.add(58, section);}
          MemoryMonitor
              .releaseList(counter,tree,terms);}}
      section =
          (Cursor)terms.getNext();
      if (Node.flag != 0)
        break;}
    if (list.isEmpty())
      return null;
    return list;}

  /**
   * Keeps, under type 59, each term whose subtraction from division leaves something, following
   * the same pattern as mapList. A null term is kept as null. A term that leaves nothing ends the
   * call with null when page is absent, and otherwise stays in page.
   */
  DataList filterAll(Cursor division, DataList key, DataList page)
    throws IOException {
    DataList record;
    Long1 counter;
    Cursor handler;
    division =
        division.copy(56);
    record = new DataList();
    if (page != null)
      page.init();
    counter =
        MemoryMonitor.snapshotMemory();
    handler =
        (Cursor)key.getFirst();
    while (key.hasCurrent()) {
      if (Node.flag != 0)
        return record;
      entry: {
        if (handler == null) {
          record.add(59, null);
          if (Node.flag == 0)
            break entry;}
        if (page != null)
          page.getNext();
        Cursor copy =
            handler.copy(56);
        DataList copyList = new DataList();
        copyList.add(59,copy);
        if (!tree.subtractAll(division,copyList).hasData()) {
          if (page == null)
            return null;}
        else {
          if (page != null)
            page.remove();
          record.add(59,handler);
          MemoryMonitor
              .releaseList(counter,tree,key);}}
      handler =
          (Cursor)key.getNext();
      if (Node.flag != 0)
        break;}
    if (record.isEmpty())
      return null;
    return record;}

  /**
   * Partitions inner by the tree, starting from a list holding one empty level-56 cursor, and
   * drops empty parts. The surviving parts then partition outer the same way. Returns null when
   * either round leaves no non-empty part.
   */
  DataList findCommon(Cursor outer, Cursor inner) throws IOException {
    DataList division;
    DataList parts;
    DataList result;
    Cursor source;
    Cursor key;
    boolean check;
    division = new DataList();
    source = new Cursor();
    source.setMode(56);
    division.add(59,source);
    parts =
        tree
            .partition(inner,56, 64, division);
    key = (Cursor)parts.getFirst();
    while (true) {
      if (parts.hasCurrent()) {
        check = key.hasData();
        if (Node.flag != 0)
          break;
        if (!check)
          parts.remove();
        key = (Cursor)parts.getNext();
        if (Node.flag == 0)
          continue;}
      check = parts.isEmpty();
      break;}
    if (check)
      return null;
    result =
        tree
            .partition(outer,
                56,
                64,
                parts);
    key = (Cursor)result.getFirst();
    while (true) {
      if (key != null) {
        check = key.hasData();
        if (Node.flag != 0)
          break;
        if (!check)
          result.remove();
        key =
            (Cursor)result.getNext();
        if (Node.flag == 0)
          continue;}
      check = result.isEmpty();
      break;}
    if (check)
      return null;
    return result;}

  DataList listAll(Cursor record, DataList division) throws IOException {
    return listEach(record,division,null);}

  /**
   * Copies every term, nulls included, into a new list under type 59, and removes each visited
   * entry from matches when given. The result is null only for an empty terms list; the copy of
   * base is not used.
   */
  DataList listEach(Cursor base, DataList terms, DataList matches)
    throws IOException {
    DataList page;
    Long1 counter;
    Cursor record;
    base.copy(56);
    page = new DataList();
    if (matches != null)
      matches.init();
    counter =
        MemoryMonitor.snapshotMemory();
    record =
        (Cursor)terms.getFirst();
    while (terms.hasCurrent()) {
      if (Node.flag != 0)
        return page;
      entry: {
        if (record == null) {
          page.add(59, null);
          if (Node.flag == 0)
            break entry;}
        if (matches != null)
          matches.getNext();
        if (matches != null)
          matches.remove();
        page
            .add(
                59,
                record);
        MemoryMonitor.releaseList(counter,tree,terms);}
      record =
          (Cursor)terms.getNext();
      if (Node.flag != 0)
        break;}
    if (page.isEmpty())
      return null;
    return page;}

  /**
   * Partitions key against the tree from one empty level-56 cursor. An empty first part gives an
   * empty, non-null list; otherwise all parts are relabelled through listAll.
   */
  DataList findMatches(Cursor record, Cursor key) throws IOException {
    Cursor section;
    DataList page;
    DataList parts;
    section = new Cursor();
    section.setMode(56);
    page = new DataList();
    page.add(59, section);
    parts =
        tree
            .partition(key,56, 64, page);
    if (!((Cursor)parts.getFirst())
        .hasData())
      return new DataList();
    return listAll(record,parts);}

  /**
   * Attaches a copy of section to copies of each non-null cursor in division, keeping each entry's
   * type code.
   */
  void attachCopies(Cursor section, DataList division) throws IOException {
    Cursor copy;
    DataList key;
    Cursor page;
    copy =
        section.copy(56);
    key = new DataList();
    page =
        (Cursor)division.getFirst();
    while (division.hasCurrent()) {
      if (Node.flag != 0)
        return;
      if (page != null || Node.flag != 0)
        key.add(
            division
                .getType(),
            page.copy(
                56));
      page =
          (Cursor)division.getNext();
      if (Node.flag != 0)
        break;}
    attachAll(copy,key);}

  /**
   * Makes the same copied attach as attachCopies, then indexes the original section against the
   * original list through indexAll.
   */
  void attachAndIndex(Cursor section, DataList key) throws IOException {
    Cursor page;
    DataList record;
    Cursor source;
    page =
        section.copy(56);
    record = new DataList();
    source =
        (Cursor)key.getFirst();
    while (key.hasCurrent()) {
      if (Node.flag != 0)
        return;
      if (source != null || Node.flag != 0)
        record.add(
            key.getType(),
            source.copy(56));
      source =
          (Cursor)key.getNext();
      if (Node.flag != 0)
        break;}
    attachAll(page,record);
    indexAll(section,key);}

  /**
   * Builds index entries. key is created under a page named by decode. Each cursor in division is
   * created under a second named index appended to the tree. The created section is then attached
   * to all those results under keys from decode. A nonzero Node.flag while walking division
   * returns before anything is attached.
   */
  void indexAll(Cursor key, DataList division) throws IOException {
    Cursor channel;
    Cursor page;
    Cursor index;
    Cursor created;
    DataList entries;
    page = new Cursor();
    page
        .addName(decode(""));
    page.setMode(57);
    created = createAll(page,key);
    index = new Cursor();
    index
        .addName(decode(""));
    tree.append(index);
    index.setMode(57);
    entries = new DataList();
    channel =
        (Cursor)division.getFirst();
    while (channel != null) {
      entries
          .add(
              59,
              createAll(index,channel));
      channel =
          (Cursor)division.getNext();
      if (Node.flag != 0)
        return;}
    tree.setKey(decode(""));
    tree.level(59)
        .addName(decode(""));
    tree.level(57);
    created
        .setKey(decode(""))
        .level(57);
    tree.attach(created,entries);
    tree.reset();}

  /**
   * Attaches a copy of channel to the tree's partition of key. Then, if the named section contains
   * all of key at level 57, it creates channel under a named page and attaches it to the partition
   * taken again at that position.
   */
  void relink(Cursor channel, Cursor key) throws IOException {
    Cursor time;
    Cursor page;
    DataList list;
    DataList collected;
    channel =
        channel.copy(56);
    time = key.copy(56);
    list = new DataList();
    list.add(59, null);
    attachAll(channel,tree.partition(time, 57, 64, list));
    tree.setKey(decode(""));
    if (tree.containsAll(57,time)) {
      tree.up();
      page = new Cursor();
      page
          .addName(decode(""));
      createAll(page,channel);
      tree
          .setKey(decode(""))
          .level(57);
      collected =
          tree.partition(time, 57, 64, list);
      tree.attach(channel,collected);}
    tree.reset();}

  /**
   * Evaluates date against a list of typed terms and returns the narrowed section in mode 64. With
   * no usable terms, date is just intersected with the tree at level 57. An empty date becomes the
   * union of each term's matches instead.
   */
  Cursor evaluate(Cursor date, DataList terms) throws IOException {
    Cursor section;
    DataList key;
    DataList remaining;
    Long1 counter;
    Cursor term;
    long size;
    key = sortTerms(terms);
    if (key.isEmpty())
      return tree.intersect(date, 57);
    if (!date.hasData())
      return unionAll(date,key);
    // Size estimate: date's count at levels 57 to 64. For level-57 sets the estimate is replaced
    // by the exact tree measurement when the count is below 100, and multiplied by 10 from 100
    // upward. For example, a count of 40 becomes the measured size, while 250 becomes 2500; each
    // term's estimate v below follows the same rule.
    size =
        date.count(
            57,
            64);
    if (date.getKind() == 57)
      if (size < 100) {
        size =
            tree.measure(date);
        if (Node.flag != 0)
          size = size * 10;}
      else
        size = size * 10;
    section = date;
    counter =
        MemoryMonitor.snapshotMemory();
    term =
        (Cursor)key.getFirst();
    // weigh each term against the current section and narrow it while it is cheaper
    while (true) {
      if (term != null) {
        remaining = key;
        if (Node.flag != 0)
          break;
        int j;
        long v;
        j = remaining.getType();
        if (j != 58 || Node.flag != 0) {
          v =
              term.count(
                  57,
                  64);
          if (term.getKind() == 57)
            if (v < 100) {
              v =
                  tree.measure(term);
              if (Node.flag != 0)
                v = v * 10;}
            else
              v = v * 10;
          // A term is applied by matching when its estimate is below the date's starting size or
          // its type is 62. size is not updated, so later terms are compared with the same
          // starting estimate. An empty match ends the evaluation at once.
          if (size > v || j == 62 || Node.flag != 0) {
            section = match(section,term);
            if (!section.hasData())
              return section;
            MemoryMonitor
                .releaseMixed(counter,section,tree,key);
            term =
                (Cursor)key.getNext();
            if (Node.flag == 0)
              continue;}}}
      // Reached at the first type-58 term, the first term that is not cheaper than size and not
      // type 62, or the end of the list; term stays at that term for the next stage.
      remaining = new DataList();
      break;}
    // From the stopping term, every term up to the first type-0 term is gathered and subtracted
    // from the section in one subtractAll call. type is then reused to record whether that list is
    // non-empty.
    DataList f = remaining;
    int type;
    while (true) {
      if (term != null) {
        type = key.getType();
        if (Node.flag != 0)
          break;
        if (type != 0 || Node.flag != 0) {
          f.add(
              59,term);
          term =
              (Cursor)key.getNext();
          if (Node.flag == 0)
            continue;}}
      type = f.isEmpty() ? 1 : 0;
      break;}
    if (type == 0)
      section = tree.subtractAll(section,f);
    if (!section.hasData())
      return section;
    // A fresh pass from the start handles type-0 terms. Each one splits the section into its match
    // and its remainder, and the two are rejoined. The result is an empty Cursor only when both
    // parts are empty.
    term =
        (Cursor)key.getFirst();
    while (true) {
      int kind;
      scan: {
        if (term != null) {
          kind = key.getType();
          if (Node.flag != 0)
            break scan;
          if (kind == 0 || Node.flag != 0) {
            Cursor s = match(section,term);
            section = subtract(section,term);
            if (!section.hasData() && !s.hasData())
              return new Cursor();
            pick: {
              if (!section.hasData()) {
                section = s;
                if (Node.flag == 0)
                  break pick;}
              if (s.hasData())
                section.append(s);}
            MemoryMonitor
                .releaseMixed(counter,section,tree,key);}
          term =
              (Cursor)key.getNext();
          if (Node.flag == 0)
            continue;}
        // After the last term, a negative tree state replaces the section with a fresh cursor
        // holding a name from decode.
        if (tree == null)
          break;
        kind = tree.state;}
      if (kind < 0)
        section = new Cursor()
            .addName(decode(""));
      break;}
    section.setMode(64);
    return section;}

  // orders the terms into seven groups by type and size, smallest first within each group
  DataList sortTerms(DataList key) throws IOException {
    int[] n;
    int[][] type;
    Cursor[][] record;
    Cursor index;
    HierarchicalName[] groups;
    int[] filled;
    Cursor term;
    if (key.isEmpty())
      return key;
    // Groups: type 62 goes to group 0, type 58 to group 5 and type 0 to group 6. Other terms go to
    // group 3 or 4 when the cursor's kind is 57 (one key or several), and to group 1 or 2
    // otherwise. Null terms are not counted and do not appear in the result.
    n = new int[7];
    term =
        (Cursor)key.getFirst();
    while (true) {
      if (key.hasCurrent()) {
        if (Node.flag != 0)
          break;
        tally: {
          if (term != null || Node.flag != 0) {
            int j = key.getType();
            if (j == 0) {
              n[6]++;
              if (Node.flag == 0)
                break tally;}
            if (j == 58) {
              n[5]++;
              if (Node.flag == 0)
                break tally;}
            if (j == 62) {
              n[0]++;
              if (Node.flag == 0)
                break tally;}
            int i = term.countKeys();
            if (term.getKind() == 57) {
              if (i > 1) {
                n[4]++;
                if (Node.flag == 0)
                  break tally;}
              n[3]++;
              if (Node.flag == 0)
                break tally;}
            if (i > 1) {
              n[2]++;
              if (Node.flag != 0)
                n[1]++;}
            else
              n[1]++;}}
        term =
            (Cursor)key.getNext();
        if (Node.flag == 0)
          continue;}
      // If no term was counted at all, a new empty list is returned rather than the input.
      if ((((((n[0] == 0
                  && n[1]
                      == 0)
                  && n[2] == 0)
                  && n[3]
                      == 0)
                  && n[4]
                      == 0)
                  && n[5] == 0)
                  && n[6] == 0)
        return new DataList();
      break;}
    // Each group gets arrays sized by the first pass, and the second pass applies the same tests,
    // so each group's arrays are filled by the terms counted for it.
    type = new int[7][];
    record = new Cursor[7][];
    if (n[0] > 0) {
      type[0] = new int[n[0]];
      record[0] = new Cursor[n[0]];}
    if (n[1] > 0) {
      type[1] = new int[n[1]];
      record[1] =
          new Cursor[n[1]];}
    if (n[2] > 0) {
      type[2] = new int[n[2]];
      record[2] =
          new Cursor[n[2]];}
    if (n[3] > 0) {
      type[3] = new int[n[3]];
      record[3] =
          new Cursor[n[3]];}
    if (n[4] > 0) {
      type[4] = new int[n[4]];
      record[4] =
          new Cursor[n[4]];}
    if (n[5] > 0) {
      type[5] = new int[n[5]];
      record[5] =
          new Cursor[n[5]];}
    if (n[6] > 0) {
      type[6] = new int[n[6]];
      record[6] =
          new Cursor[n[6]];}
    index = new Cursor();
    groups = new HierarchicalName[7];
    groups[0] = new HierarchicalName(0);
    groups[1] = new HierarchicalName(1);
    groups[2] = new HierarchicalName(2);
    groups[3] = new HierarchicalName(3);
    groups[4] = new HierarchicalName(4);
    groups[5] = new HierarchicalName(5);
    groups[6] = new HierarchicalName(6);
    filled = new int[7];
    term =
        (Cursor)key.getFirst();
    while (key.hasCurrent()) {
      if (term != null || Node.flag != 0) {
        int j = key.getType();
        int value = term.countKeys();
        int k;
        choose: {
          if (j == 0) {
            k = 6;
            if (Node.flag == 0)
              break choose;}
          if (j == 58) {
            k = 5;
            if (Node.flag == 0)
              break choose;}
          if (j == 62) {
            k = 0;
            if (Node.flag == 0)
              break choose;}
          // Sort value: the term's key count, with two exceptions. Single-key level-57 terms use
          // the tree's measured size. Single-key terms of other kinds use the number of level-59
          // keys under their first key in the tree.
          if (term.getKind() == 57) {
            if (value > 1) {
              k = 4;
              if (Node.flag == 0)
                break choose;}
            k = 3;
            value =
                (int)tree.measure(term);
            if (Node.flag == 0)
              break choose;}
          if (value > 1) {
            k = 2;
            if (Node.flag == 0)
              break choose;}
          k = 1;
          HierarchicalName x =
              term.first(57);
          tree.setKey(x);
          tree.level(59);
          value =
              tree.countKeys();
          tree.up();
          tree.up();}
        // The index holds, per group, the value and under it the term's position within the group.
        // Reading it back in key order keeps equal values in insertion order. For example, values
        // 5, 2 and 5 in one group come out as positions 1, 0 and 2.
        index
            .setKey(groups[k])
            .level(59).setKey(new HierarchicalName(value));
        index.addAt(59,
            new HierarchicalName(filled[k]));
        index.reset();
        type[k][filled[k]] =
            j;
        record[k][filled[k]] =
            term;
        filled[k]++;}
      term =
          (Cursor)key.getNext();
      if (Node.flag != 0)
        break;}
    // Groups are emitted in order from 0 to 6, and each entry is restored from the arrays with its
    // original type code.
    DataList result = new DataList();
    int i = 0;
    while (i < 7) {
      if (filled[i] != 0 || Node.flag != 0) {
        index
            .setKey(groups[i])
            .level(59);
        HierarchicalName size =
            index.first(56);
        outer: while (true) {
          HierarchicalName current = size;
          while (true) {
            if (current != null) {
              index.enterFound();
              Cursor positions =
                  index.subtree(59);
              size = positions.first(56);
              if (Node.flag != 0)
                break;
              HierarchicalName position = size;
              do {
                if (position == null) {
                  index.up();
                  current =
                      index.next(56);
                  break;}
                result.add(
                    type[i][position.getNumber()]
                        ,record[i][position.getNumber()]);
                position =
                    positions.next(56);}
              while (Node.flag == 0);
              if (Node.flag == 0)
                continue;}
            index.reset();
            break outer;}}}
      i++;
      if (Node.flag != 0)
        break;}
    return result;}

  /**
   * Unions the matches of key against each term at level 57: the first match stands alone, and
   * later ones are merged into it. An empty term list returns null.
   */
  Cursor unionAll(Cursor key, DataList record) throws IOException {
    Cursor section;
    Cursor i;
    Cursor period;
    Cursor current;
    Long1 s;
    section = null;
    s =
        MemoryMonitor.snapshotMemory();
    period =
        (Cursor)record.getFirst();
    while (period != null) {
      i = match(key,period);
      current = section;
      if (Node.flag != 0)
        return current;
      if (current == null) {
        section = i;
        if (Node.flag != 0)
          section =
              section
                  .union(
                      i,57, 121, 121);}
      else
        section =
            section
                .union(
                    i,57, 121, 121);
      MemoryMonitor
          .releaseMixed(s,section,tree,record);
      period =
          (Cursor)record.getNext();
      if (Node.flag != 0)
        break;}
    return section;}

  /**
   * subtract and match each wrap one cursor in a type-59 list for the tree. match passes handler
   * as the tree's subject and key as the list entry, the reverse of subtract.
   */
  Cursor subtract(Cursor key, Cursor handler) throws IOException {
    DataList period;
    period = new DataList();
    period.add(59, handler);
    return tree.subtractAll(key,period);}

  Cursor match(Cursor key, Cursor handler) throws IOException {
    DataList division;
    division = new DataList();
    division.add(59, key);
    return tree.matchAll(handler,division);}

  /**
   * Links page to every cursor in division. Then each non-empty stored cursor is linked back to
   * page, wrapped ones being copied at level 57 first, so the relation is recorded in both
   * directions.
   */
  void attachAll(Cursor page, DataList division) throws IOException {
    DataList pageList;
    Long1 counter;
    Cursor Key;
    tree.attach(page,division);
    pageList = new DataList();
    pageList.add(59, page);
    counter =
        MemoryMonitor.snapshotMemory();
    Key =
        (Cursor)division.getFirst();
    while (division.hasCurrent()) {
      if (Key != null
          && (Key.hasData() || Node.flag != 0)
          && (Key.isStored() || Node.flag != 0)) {
        if (Key.isWrapped())
          Key = Key.copy(57);
        tree.attach(Key,pageList);
        MemoryMonitor
            .releaseMixed(
                counter,
                page,
                tree,
                division);}
      Key =
          (Cursor)division.getNext();
      if (Node.flag != 0)
        break;}}

  /**
   * Removes, in both directions, the links between page and the tree partition it belongs to.
   * page's mode is widened with 57 during the detach and set back to its saved value at the end.
   */
  void detachLinked(Cursor page) throws IOException {
    int i;
    Cursor timestamp;
    Cursor current;
    DataList key;
    DataList linked;
    Long1 counter;
    DataList period;
    key = new DataList();
    key.add(59, null);
    linked = tree.partition(page, 57, 64, key);
    i = page.getMode();
    page.addMode(57);
    tree.detach(page,linked);
    period = new DataList();
    period.add(59, page);
    counter =
        MemoryMonitor.snapshotMemory();
    timestamp =
        (Cursor)linked.getFirst();
    while (true) {
      if (linked.hasCurrent()) {
        current = timestamp;
        if (Node.flag != 0)
          break;
        if (current != null
            && (timestamp.hasData() || Node.flag != 0)
            && (timestamp.isStored() || Node.flag != 0)) {
          if (timestamp.isWrapped())
            timestamp = timestamp.copy(57);
          timestamp.addMode(57);
          tree.detach(timestamp,period);
          MemoryMonitor
              .releaseMixed(
                  counter,
                  page,
                  tree,
                  linked);}
        timestamp =
            (Cursor)linked.getNext();
        if (Node.flag == 0)
          continue;}
      current = page;
      break;}
    current.setMode(i);}

  /**
   * Reverse of attachAll. page and the non-empty cursors of division get mode 57 added. page is
   * detached from all of them, and each stored one is detached from page. Only page's mode is
   * restored afterwards.
   */
  void detachAll(Cursor page, DataList division) throws IOException {
    int i;
    DataList pageList;
    Long1 counter;
    Cursor Key;
    Cursor current;
    i = page.getMode();
    page.addMode(57);
    Key =
        (Cursor)division.getFirst();
    while (true) {
      if (division.hasCurrent()) {
        current = Key;
        if (Node.flag != 0)
          break;
        if (current != null
            && (Key.hasData() || Node.flag != 0))
          Key.addMode(57);
        Key =
            (Cursor)division.getNext();
        if (Node.flag == 0)
          continue;}
      current = tree;
      break;}
    current.detach(page,division);
    pageList = new DataList();
    pageList.add(59, page);
    counter =
        MemoryMonitor.snapshotMemory();
    Key =
        (Cursor)division.getFirst();
    while (true) {
      if (division.hasCurrent()) {
        current = Key;
        if (Node.flag != 0)
          break;
        if (current != null
            && (Key.hasData() || Node.flag != 0)
            && (Key.isStored() || Node.flag != 0)) {
          if (Key.isWrapped())
            Key = Key.copy(57);
          tree.detach(Key,pageList);
          MemoryMonitor
              .releaseMixed(
                  counter,
                  page,
                  tree,
                  division);}
        Key =
            (Cursor)division.getNext();
        if (Node.flag == 0)
          continue;}
      current = page;
      break;}
    current.setMode(i);}

  /**
   * Works in three stages. A level-57 division under a key of another kind is first created below
   * key from the last tree partition. Two type-64 cursors are then linked through attachAll. For a
   * level-57 division, the tree values below each of key's records are copied for every division
   * record, and the gathered nodes are attached.
   */
  void attachTree(Cursor key, Cursor division) throws IOException {
    HierarchicalName date;
    HierarchicalName x;
    Cursor values;
    Cursor time;
    boolean b;
    Long1 counter;
    counter =
        MemoryMonitor.snapshotMemory();
    if (key.getKind() != 57
        && division.getKind() == 57) {
      DataList list = new DataList();
      list.add(57, null);
      createAll(key,
          (Cursor)tree
              .partition(
                  division,57, 64, list)
              .getLast());
      MemoryMonitor
          .releaseThree(
              counter,
              tree,
              key,
              division);}
    DataList period = new DataList();
    if (key.getType() == 64
        && division.getType() == 64) {
      period.add(59, null);
      attachAll(key,tree
          .partition(
              division,57, 64, period));
      MemoryMonitor
          .releaseThree(
              counter,
              tree,
              key,
              division);}
    if (division.getKind() != 57)
      return;
    date =
        key.first(57);
    while (date != null) {
      tree.setKey(date);
      node: {
        if (!tree.hasChild(57)) {
          tree.up();
          if (Node.flag == 0)
            break node;}
        values =
            tree.subtree(57);
        tree.up();
        time = new Cursor();
        time
            .setKey(date)
            .level(57);
        x = division.first(57);
        while (true) {
          if (x != null) {
            tree.setKey(x);
            b = tree.hasChild(57);
            if (Node.flag != 0)
              break;
            inner: {
              if (!b) {
                tree.up();
                if (Node.flag == 0)
                  break inner;}
              tree.level(57);
              copyValues(values,time);
              tree.up();
              tree.up();
              MemoryMonitor
                  .releaseFour(
                      counter,
                      tree,
                      key,
                      division,
                      time);}
            x = division.next(57);
            if (Node.flag == 0)
              continue;}
          b = time.hasData();
          break;}
        if (b)
          attachNodes(time);
        MemoryMonitor
            .releaseThree(
                counter,
                tree,
                key,
                division);}
      date =
          key.next(57);
      if (Node.flag != 0)
        break;}}

  /**
   * Copies into key the level-59 contents of the tree at each path period describes, handling
   * period's level-57 children first and carrying the tree's mark onto key. tree and key must
   * start at the same position as period, and paired up calls return all three there.
   */
  void copyValues(Cursor period, Cursor key) throws IOException {
    HierarchicalName date;
    Long1 counter;
    counter =
        MemoryMonitor.snapshotMemory();
    date =
        period.first(56);
    while (date != null) {
      tree.setKey(date);
      key.setKey(date);
      if (period.hasChild(57)) {
        period.level(57);
        tree.level(57);
        key.level(57);
        copyValues(period,key);
        period.up();
        tree.up();
        key.up();}
      node: {
        if (!tree.hasChild(57)) {
          tree.up();
          key.up();
          if (Node.flag == 0)
            break node;}
        if (tree.isMarked())
          key.mark();
        tree.level(59);
        key.level(59);
        key.append(tree);
        tree.up();
        key.up();
        period.enterFound();
        period.up();
        tree.up();
        key.up();
        MemoryMonitor.releaseThree(counter,tree,period,key);}
      date =
          period.next(56);
      if (Node.flag != 0)
        break;}}

  /**
   * Re-creates links from a built cursor, depth-first. Each entry with a level-57 value is
   * attached to its level-59 links; if it has no links and is a leaf, it is added to the tree as a
   * plain key.
   */
  void attachNodes(Cursor key) throws IOException {
    HierarchicalName division;
    HierarchicalName current;
    Cursor links;
    Long1 counter;
    counter =
        MemoryMonitor.snapshotMemory();
    division =
        key.first(56);
    while (division != null) {
      key.enterFound();
      if (key.hasChild(57)) {
        key.level(57);
        attachNodes(key);
        key.up();}
      node: {
        if (!key.hasValue(57)) {
          key.up();
          if (Node.flag == 0)
            break node;}
        current = key.currentKey();
        links =
            key.subtree(59);
        linked: {
          if (links.hasData()) {
            attachKey(current,links);
            if (Node.flag == 0)
              break linked;}
          if (key.isLeaf())
            tree
                .addKey(current);}
        key.up();
        MemoryMonitor
            .releaseOne(counter,tree,key);}
      division = key.next(56);
      if (Node.flag != 0)
        break;}}

  void attachKey(HierarchicalName key, Cursor i) throws IOException {
    Cursor page;
    page = new Cursor();
    page
        .addKey(key);
    attachOne(page,i);}

  void attachOne(Cursor page, Cursor section) throws IOException {
    DataList period;
    period = new DataList();
    if (section != null)
      period.add(59, section);
    attachAll(page,period);}

  /**
   * Mirror of attachTree without the creation stage: linked type-64 pairs are detached, then for a
   * level-57 division the gathered nodes are removed through detachNodes.
   */
  void detachTree(Cursor page, Cursor division) throws IOException {
    DataList c;
    Long1 counter;
    HierarchicalName section;
    HierarchicalName x;
    Cursor values;
    Cursor Key;
    boolean b;
    c = new DataList();
    counter =
        MemoryMonitor.snapshotMemory();
    if (page.getType() == 64
        && division.getType() == 64) {
      c.add(59, null);
      detachAll(page,tree
          .partition(
              division,57, 64, c));
      MemoryMonitor
          .releaseThree(
              counter,
              tree,
              page,
              division);}
    if (division.getKind() != 57)
      return;
    section =
        page.first(57);
    while (section != null) {
      tree.setKey(section);
      node: {
        if (!tree.hasChild(57)) {
          tree.up();
          if (Node.flag == 0)
            break node;}
        values =
            tree.subtree(57);
        tree.up();
        Key = new Cursor();
        Key
            .setKey(section)
            .level(57);
        x = division.first(57);
        while (true) {
          if (x != null) {
            tree.setKey(x);
            b = tree.hasChild(57);
            if (Node.flag != 0)
              break;
            inner: {
              if (!b) {
                tree.up();
                if (Node.flag == 0)
                  break inner;}
              tree.level(57);
              copyValues(values,Key);
              tree.up();
              tree.up();
              MemoryMonitor
                  .releaseFour(
                      counter,
                      tree,
                      page,
                      division,
                      Key);}
            x = division.next(57);
            if (Node.flag == 0)
              continue;}
          b = Key.hasData();
          break;}
        if (b)
          detachNodes(Key);
        MemoryMonitor
            .releaseThree(
                counter,
                tree,
                page,
                division);}
      section =
          page.next(57);
      if (Node.flag != 0)
        break;}}

  /**
   * Depth-first inverse of attachNodes: entries with links are detached from them, and leaves
   * without links are removed from the tree.
   */
  void detachNodes(Cursor key) throws IOException {
    HierarchicalName node;
    HierarchicalName section;
    Cursor links;
    Long1 counter;
    counter =
        MemoryMonitor.snapshotMemory();
    node =
        key.first(56);
    while (node != null) {
      key.enterFound();
      if (key.hasChild(57)) {
        key.level(57);
        detachNodes(key);
        key.up();}
      entry: {
        if (!key.hasValue(57)) {
          key.up();
          if (Node.flag == 0)
            break entry;}
        section =
            key.currentKey();
        links =
            key.subtree(59);
        linked: {
          if (links.hasData()) {
            detachKey(section,links);
            if (Node.flag == 0)
              break linked;}
          if (key.isLeaf())
            tree
                .removeKey(section);}
        key.up();
        MemoryMonitor
            .releaseOne(counter,tree,key);}
      node =
          key.next(56);
      if (Node.flag != 0)
        break;}}

  void detachKey(HierarchicalName key, Cursor i) throws IOException {
    Cursor page;
    page = new Cursor();
    page
        .addKey(key);
    detachOne(page,i);}

  void detachOne(Cursor page, Cursor section) throws IOException {
    DataList key;
    key = new DataList();
    key.add(59, section);
    detachAll(page,key);}

  /**
   * Collects tree keys between from and to, either once at the current level when there is no set,
   * or below each level-57 record of set into the same record of the result.
   */
  Cursor range(Cursor set, HierarchicalName from, HierarchicalName to) throws IOException {
    Cursor result;
    Long1 counter;
    HierarchicalName key;
    Cursor current;
    result = new Cursor();
    if (set == null) {
      collectRange(from,to,result);
      return result;}
    counter =
        MemoryMonitor.snapshotMemory();
    key =
        set.first(57);
    while (key != null) {
      tree.setKey(key).level(57);
      result
          .setKey(key)
          .level(57);
      collectRange(from,to,result);
      tree.up().up();
      result.up().up();
      MemoryMonitor
          .releaseThree(
              counter,
              tree,
              set,
              result);
      current = set;
      if (Node.flag
          != 0)
        return current;
      key =
          current.next(57);
      if (Node.flag
          != 0)
        break;}
    return result;}

  /**
   * Adds keys from the tree's current level to i within the bounds, where a null bound is
   * open-ended. With both bounds, a from above to adds nothing. Otherwise a missing from is
   * skipped forward to the first key not below it, and keys are added while their comparison with
   * to stays at or below zero, so a key equal to to is included.
   */
  void collectRange(HierarchicalName from, HierarchicalName to, Cursor i)
    throws IOException {
    HierarchicalName key;
    Long1 counter;
    counter =
        MemoryMonitor.snapshotMemory();
    if (from != null
        && to != null) {
      if (compare(from,to) > 0)
        return;
      key =
          tree.find(from);
      int v = 0;
      boolean compared;
      if (key == null) {
        key =
            tree.next(56);
        while (true) {
          if (key != null) {
            v = compare(key,from);
            if (Node.flag != 0) {
              compared = true;
              break;}
            if (v < 0 || Node.flag != 0) {
              MemoryMonitor
                  .releaseOne(
                      counter,
                      tree,
                      i);
              key =
                  tree.next(56);
              if (Node.flag
                  == 0)
                continue;}}
          if (key == null)
            return;
          compared = false;
          break;}}
      else
        compared = false;
      while (true) {
        if (compared) {
          if (v > 0)
            return;
          i.addKey(key);
          MemoryMonitor
              .releaseOne(counter,tree,i);
          key =
              tree.next(56);
          if (Node.flag == 0) {
            compared = false;
            continue;}}
        else if (key != null) {
          v = compare(key,to);
          compared = true;
          continue;}
        return;}}
    // With no lower bound, the scan starts at the first key, skips dollar-named keys, and stops at
    // the first key above to.
    if (from == null) {
      key =
          tree.first(56);
      while (key != null) {
        if (!key.isDollarNamed() || Node.flag != 0) {
          if (compare(key,to) > 0)
            return;
          i.addKey(key);
          MemoryMonitor
              .releaseOne(counter,tree,i);}
        key =
            tree.next(56);
        if (Node.flag
            != 0)
          break;}
      return;}
    // With only a lower bound, every key from from, or from the first key at or after it, onward
    // is added.
    key =
        tree.find(from);
    if (key == null) {
      key =
          tree.next(56);
      do {
        if (key == null)
          break;
        int v = compare(key,from);
        if (Node.flag != 0)
          return;
        if (v >= 0
            && Node.flag == 0)
          break;
        MemoryMonitor
            .releaseOne(counter,tree,i);
        key =
            tree.next(56);}
      while (Node.flag == 0);}
    while (key != null) {
      i.addKey(key);
      MemoryMonitor
          .releaseOne(counter,tree,i);
      key =
          tree.next(56);
      if (Node.flag
          != 0)
        break;}}

  /**
   * Builds the keys between low and high. With both given, their texts decide: low's last key
   * above high's first gives their level-57 intersection, equal texts give both sets joined, and
   * otherwise the tree keys strictly between are added as well. With one bound, all tree keys
   * after low's last or before high's first are collected, per record when set is real.
   */
  Cursor between(Cursor set, Cursor low, Cursor high) throws IOException {
    int v;
    Long1 counter;
    HierarchicalName key;
    HierarchicalName other;
    HierarchicalName record;
    Cursor Key;
    Cursor current;
    Key = new Cursor();
    counter =
        MemoryMonitor.snapshotMemory();
    if (low != null
        && high != null) {
      key =
          low.last(57);
      other = high.first(57);
      // The comparison uses the keys' text rather than compareWith, so it is lexicographic: a key
      // printing as 10 sorts before one printing as 9.
      v =
          key
              .toString()
              .compareTo(other.toString());
      if (v > 0)
        return low.intersect(high, 57);
      Key.append(low).append(high);
      if (v == 0)
        return Key;
      tree.find(key);
      record =
          tree.next(57);
      while (record != null
          && !record.matches(other)) {
        Key.addKey(record);
        MemoryMonitor
            .releaseFour(
                counter,
                tree,
                Key,
                low,
                high);
        record =
            tree.next(57);
        if (Node.flag
            != 0)
          break;}
      return Key;}
    if (low != null) {
      Key.append(low);
      if (set != null
          && set != IntCodec.writer) {
        record =
            set.first(57);
        while (record != null) {
          tree.setKey(record);
          current = tree;
          if (Node.flag != 0)
            return current;
          if (current.hasChild(57)) {
            tree.level(57);
            low
                .setKey(record)
                .level(57);
            key = low.last(57);
            if (key != null) {
              Key
                  .setKey(record)
                  .level(57);
              collectAfter(key,Key);}}
          tree.reset();
          low.reset();
          Key.reset();
          MemoryMonitor
              .releaseThree(
                  counter,
                  tree,
                  Key,
                  low);
          record = set.next(57);
          if (Node.flag != 0)
            break;}
        return Key;}
      collectAfter(low.last(57),Key);
      return Key;}
    Key.append(high);
    if (set != null
        && set != IntCodec.writer) {
      record =
          set.first(57);
      while (record != null) {
        tree.setKey(record);
        current = tree;
        if (Node.flag != 0)
          return current;
        if (current.hasChild(57)) {
          tree.level(57);
          high
              .setKey(record)
              .level(57);
          key =
              high.first(57);
          Key
              .setKey(record)
              .level(57);
          collectBefore(key,Key);}
        tree.reset();
        high.reset();
        Key.reset();
        MemoryMonitor
            .releaseThree(
                counter,
                tree,
                Key,
                high);
        record = set.next(57);
        if (Node.flag != 0)
          break;}
      return Key;}
    collectBefore(high.first(57),Key);
    return Key;}

  /**
   * Adds every level-57 key that follows key in the tree; a null key adds nothing.
   */
  void collectAfter(HierarchicalName key, Cursor record) throws IOException {
    Long1 counter;
    HierarchicalName next;
    if (key == null)
      return;
    tree.find(key);
    counter =
        MemoryMonitor.snapshotMemory();
    next =
        tree.next(57);
    while (next != null) {
      record.addKey(next);
      MemoryMonitor
          .releaseOne(counter,tree,record);
      next =
          tree.next(57);
      if (Node.flag
          != 0)
        break;}}

  /**
   * Adds level-57 keys from the start of the tree up to, but not including, the first one matching
   * key; a null key adds nothing.
   */
  void collectBefore(HierarchicalName key, Cursor record) throws IOException {
    Long1 counter;
    HierarchicalName next;
    if (key == null)
      return;
    tree.find(key);
    counter =
        MemoryMonitor.snapshotMemory();
    next =
        tree.first(57);
    while (next != null) {
      if (next
          .matches(key))
        return;
      record.addKey(next);
      MemoryMonitor
          .releaseOne(counter,tree,record);
      next =
          tree.next(57);
      if (Node.flag
          != 0)
        break;}}

  int compare(HierarchicalName level, HierarchicalName document) {
    return level.compareWith(document);}

  /**
   * Extends page one level deeper with an empty level-57 cursor.
   */
  Cursor expandAll(Cursor page) throws IOException {
    DataList division;
    division = new DataList();
    division.add(57, new Cursor());
    return tree.extend(page,57,division);}

  /**
   * Releases the tree when the garbage collector finalizes this object, apart from any explicit
   * close.
   */
  protected void finalize() throws IOException {
    tree.release();}

  /**
   * Runs the access check and, only when it passes while pendingCommit is set, commits once and
   * clears the flag. For example, two passing calls in a row with the flag set commit only on the
   * first. A negative result leaves the flag set, and checkAccess has already released the tree.
   */
  int checkAndRepair(HierarchicalName first, HierarchicalName second, HierarchicalName third)
    throws IOException {
    int i;
    i = checkAccess(first,second,third);
    if (i > 0 && pendingCommit) {
      commit();
      pendingCommit = false;}
    return i;}

  /**
   * Checks first, second and third against named access sections. Returns 1 when the top section
   * is empty, or when its marker list exists and names first or the alternate key. Returns -3 when
   * third is absent, -2 when third's list is non-empty but lacks second, and -1 when neither first
   * nor the alternate appears in the last list; otherwise 1. Each negative result resets and
   * releases the tree.
   */
  int checkAccess(
    HierarchicalName first,
    HierarchicalName second,
    HierarchicalName third)
    throws IOException {
    HierarchicalName alternate;
    HierarchicalName marker;
    tree.up().up();
    tree.setKey(decode("")).level(57);
    if (!tree.hasData()) {
      tree.reset();
      return 1;}
    alternate = new HierarchicalName(decode(""));
    marker = new HierarchicalName(decode(""));
    tree.setKey(marker).level(59);
    if (tree.hasData()) {
      tree
          .setKey(decode(""))
          .level(57);
      if (tree
          .containsKey(first)
          || tree.containsKey(alternate)) {
        tree.reset();
        return 1;}
      tree.up().up();}
    tree.up().up();
    if (!tree.containsKey(third)) {
      tree.reset();
      tree.release();
      return -3;}
    tree
        .setKey(third)
        .level(59);
    tree.setKey(decode("")).level(57);
    if (tree.hasData()
        && !tree.containsKey(second)) {
      tree.reset();
      tree.release();
      return -2;}
    tree.up().up();
    tree
        .setKey(decode(""))
        .level(57);
    if (!tree.containsKey(first)
        && !tree.containsKey(alternate)) {
      tree.reset();
      tree.release();
      return -1;}
    tree.reset();
    return 1;}

  /**
   * Tests for one fixed key, built by decode, at the tree's current level.
   */
  boolean hasEntry() throws IOException {
    return tree.containsKey(new HierarchicalName(decode("")));}

  /**
   * Copies three fixed top-level sections, named by decode, into a fresh cursor, skipping
   * dollar-named keys, so that commit can rebuild the store from it.
   */
  Cursor newBuffer() throws IOException {
    Cursor key;
    key = new Cursor();
    tree
        .setKey(decode(""));
    copyEntries(key);
    tree
        .setKey(decode(""));
    copyEntries(key);
    tree
        .setKey(decode(""));
    copyEntries(key);
    tree.reset();
    return key;}

  /**
   * Mirrors the tree below its current position into key recursively: child levels first, then
   * marks and level-59 contents for keys that have level-57 children. Keys without such children
   * are passed over.
   */
  void copyEntries(Cursor key) throws IOException {
    HierarchicalName section;
    Long1 counter;
    counter =
        MemoryMonitor.snapshotMemory();
    section =
        tree.first(56);
    while (section != null) {
      entry: {
        if (!section.isDollarNamed() || Node.flag != 0) {
          tree.enterFound();
          key.setKey(section);
          if (tree.hasChild(57)) {
            tree.level(57);
            key.level(57);
            copyEntries(key);
            tree.up();
            key.up();}
          if (!tree.hasChild(57)) {
            tree.up();
            key.up();
            if (Node.flag == 0)
              break entry;}
          if (tree.isMarked())
            key.mark();
          tree.level(59);
          key.level(59);
          key.append(tree);
          tree.up();
          key.up();
          tree.up();
          key.up();
          MemoryMonitor.releaseOne(counter,tree,key);}}
      section = tree.next(56);
      if (Node.flag != 0)
        break;}}

  /**
   * Re-attaches the buffered entries through attachNodes, the last step of commit.
   */
  void emitAll(Cursor key) throws IOException {
    attachNodes(key);}

  // XORs each character with a repeating five-value key
  private static String decode(String text) {
    char[] chars;
    int n;
    chars = text.toCharArray();
    n = chars.length;
    // Character i is XORed with key entry i % 5, and the key restarts at its first entry on every
    // call; because XOR undoes itself, running the output through again gives back the input.
    for (int i = 0; i < (n); i++)
      chars[i] ^=
          new int[] {44, 41, 94, 82, 15}[i % 5];
    return new String(chars);}}
