/*
 * Holds the per-run state that scripts use: a table of database contexts with one current base, a
 * versioned spec, a variable table, error and failure lists, and optional printer and status hooks
 * that the helpers skip when unset. Construction builds the contexts, calls initSpec to seed the
 * spec with three keyed name/value groups, and fixes a root path that keys a JVM-wide object
 * cache. Scripts run through z, analyse or execute, each of which passes this session to the
 * script. close saves all bases and then either keeps or rolls back spec changes, depending on
 * whether errors were recorded.
 */
package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 * Session implements Codes, so the constants declared there can be used here without
 * qualification.
 */
public class Session implements Codes {

  /**
   * Static lookup table shared by every session. It maps decoded keys to negative Integer codes
   * from -1 to -6, and two keys both map to -3.
   */
  static final Hashtable hTypes = new Hashtable();
  /**
   * Static table sized 10, of which only slots 1 to 6 are filled. Slot 0 and slots 7 to 9 stay
   * null.
   */
  static final String[] types = new String[ 10 ];

  static {
    types[ 1 ] = decode("");
    types[ 2 ] = decode("");
    types[ 3 ] = decode("");
    types[ 4 ] = decode("");
    types[ 5 ] = decode("");
    types[ 6 ] = decode("");

    // Hashtable.put replaces the value of a key that is already present, so if two decoded keys
    // are equal, the later code wins.
    hTypes.put(decode(""), new Integer(-1));
    hTypes.put(decode(""), new Integer(-2));
    hTypes.put(decode(""), new Integer(-3));
    hTypes.put(decode(""), new Integer(-3));
    hTypes.put(decode(""), new Integer(-4));
    hTypes.put(decode(""), new Integer(-5));
    hTypes.put(decode(""), new Integer(-6));

  }

  /**
   * Created in each constructor and replaceable through setCommutator.
   */
  Commutator comm;

  /**
   * Rebuilt from scratch on every initSpec call. storeSpec commits its changes with acceptChanges,
   * and restoreSpec discards them with dropChanges.
   */
  VersionedState spec;

  /**
   * Script variables. set, get, clear and size delegate to this table, and restoreSpec rewrites it
   * from spec.
   */
  BlockTable variables;

  LineStatus stLine;

  LineStatus stDataLine;

  Status stProcess;

  Status stDataBase;

  Printer prtMessage;

  Printer prtReport;

  /**
   * Backing buffer for the default report printer. report() reads and empties it.
   */
  StringWriter sw;

  Statement curStm;

  int      curPos;
  /**
   * errList and failList are replaced, not emptied, by the clear methods. The counts and arrays
   * below are read from their current contents.
   */
  DataList errList;
  DataList failList;

  /**
   * Current base. Every open method and the login calls act on it, and openUse or openModify may
   * swap it for another context.
   */
  ScriptFile db;

  /**
   * Owns all open base contexts. closeBases, openBases and close act on every context through it.
   */
  ContextTable dbh;

  boolean scr_modify;

  HierarchicalName cUser;
  HierarchicalName cPassword;
  HierarchicalName cService;

  /**
   * Access level from the last checkAndRepair call. It is reset to 0 whenever a different base is
   * opened by path.
   */
  int    access;

  /**
   * Canonical base directory. It resolves relative paths, is passed to every dbh open and close
   * call, and keys the shared object cache.
   */
  String rootPath;

  Object context;

  boolean hideScriptStatus;

  ObjectCache objectCache;

  /**
   * One ObjectCache per root path, shared by all sessions in the JVM and guarded by synchronizing
   * on this map.
   */
  static final Hashtable objectCaches = new Hashtable();

  /**
   * Builds a session rooted at the path of an empty-named File.
   */
  public Session() {
    comm = new Commutator();

    construct();

    File bPath = new File("");
    // getCanonicalPath can throw IOException, in which case the absolute path is used instead.
    try { rootPath = bPath.getCanonicalPath(); }
    catch(IOException ioe) { rootPath = bPath.getAbsolutePath(); }

    // Must run after rootPath is set, because the cache lookup is keyed by it.
    objectCache = sharedObjectCache();
  }

  /**
   * Shared setup for both constructors. dbh must exist before db because db is obtained from
   * dbh.newContext().
   */
  void construct() {
    dbh = new ContextTable(this);

    db = dbh.newContext();

    // An IOException from initSpec is swallowed here, so construction goes on with whatever spec
    // state was reached. Since variables is still null at this point, initSpec skips its clearAll
    // step.
    try { initSpec(); } catch(IOException e) {}

    variables = new BlockTable();

    errList = new DataList();
    failList = new DataList();
    sw = new StringWriter();
    // The default report printer writes into sw, which is how report() sees what scripts print.
    prtReport = new WPrinter(new PrintWriter(sw));
    cUser = new HierarchicalName(decode(""));
    cPassword = new HierarchicalName(decode(""));
    cService = new HierarchicalName(decode(""));
  }

  /**
   * Builds a session rooted at the given path after normalizing its separators. The constructor
   * fails with IOException when the normalized path does not exist.
   */
  public Session(String path) throws IOException {
    comm = new Commutator();

    construct();

    File bPath = correctFile(new File(path));
    if(!bPath.exists()) {
      throw new IOException(bPath.toString()+decode(""));
    }

    // Unlike the default constructor, this path has no absolute-path fallback. A canonicalization
    // failure propagates to the caller.
    rootPath = bPath.getCanonicalPath();

    objectCache = sharedObjectCache();
  }

  public String rootPath() {
    return rootPath;
  }

  /**
   * Clears the variables, then builds a fresh spec with three groups keyed by HierarchicalName 4,
   * 5 and 6. Each group adds names at level 61, binding every name to that group's key and
   * stepping up, then resets, switches to level 57, sets the key and adds values.
   */
  public void initSpec() throws IOException {
    if(variables != null) variables.clearAll();

    // A new VersionedState replaces the old one, so any uncommitted changes from earlier runs are
    // lost.
    spec = new VersionedState();
    try {

      // First group: 33 names bound to h1, then 33 values under key h1.
      HierarchicalName h1 = new HierarchicalName(4);

      spec.level(61);
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName("");         spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName("");         spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      spec.addName(decode("")); spec.bind(61, h1); spec.up();
      // reset returns spec to its starting position before the value phase selects level 57 and
      // the key.
      spec.reset();
      spec.level(57);
      spec.setKey(h1).level(57);
      spec.addValue(decode(""));
      spec.addValue("");
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue("");
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.reset();

      // Second group: 16 names bound to h2, then 12 values under key h2. A reset follows, and then
      // 4 more values are added.
      HierarchicalName h2 = new HierarchicalName(5);

      spec.level(61);
      spec.addName(decode("")); spec.bind(61, h2); spec.up();
      spec.addName("");         spec.bind(61, h2); spec.up();
      spec.addName(decode("")); spec.bind(61, h2); spec.up();
      spec.addName("");         spec.bind(61, h2); spec.up();
      spec.addName(decode("")); spec.bind(61, h2); spec.up();
      spec.addName("");         spec.bind(61, h2); spec.up();
      spec.addName(decode("")); spec.bind(61, h2); spec.up();
      spec.addName(decode("")); spec.bind(61, h2); spec.up();
      spec.addName("");         spec.bind(61, h2); spec.up();
      spec.addName("");         spec.bind(61, h2); spec.up();
      spec.addName(decode("")); spec.bind(61, h2); spec.up();
      spec.addName("");         spec.bind(61, h2); spec.up();
      spec.addName(decode("")); spec.bind(61, h2); spec.up();
      spec.addName("");         spec.bind(61, h2); spec.up();
      spec.addName(decode("")); spec.bind(61, h2); spec.up();
      spec.addName(decode("")); spec.bind(61, h2); spec.up();
      spec.reset();
      spec.level(57);
      spec.setKey(h2).level(57);
      spec.addValue(decode(""));
      spec.addValue("");
      spec.addValue(decode(""));
      spec.addValue("");
      spec.addValue(decode(""));
      spec.addValue("");
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue("");
      spec.addValue("");
      spec.addValue(decode(""));
      spec.addValue("");
      spec.reset();
      spec.addValue(decode(""));
      spec.addValue("");
      spec.addValue(decode(""));
      spec.addValue(decode(""));

      // Third group: 8 names bound to h3 and 8 values under key h3.
      HierarchicalName h3 = new HierarchicalName(6);

      spec.level(61);
      spec.addName(decode("")); spec.bind(61, h3); spec.up();
      spec.addName(decode("")); spec.bind(61, h3); spec.up();
      spec.addName(decode("")); spec.bind(61, h3); spec.up();
      spec.addName(decode("")); spec.bind(61, h3); spec.up();
      spec.addName(decode("")); spec.bind(61, h3); spec.up();
      spec.addName(decode("")); spec.bind(61, h3); spec.up();
      spec.addName(decode("")); spec.bind(61, h3); spec.up();
      spec.addName(decode("")); spec.bind(61, h3);
      spec.reset();
      spec.level(57);
      spec.setKey(h3).level(57);
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.addValue(decode(""));
      spec.reset();

      // Commits the seeded state with the same call that storeSpec uses, so later spec changes are
      // measured against this state.
      spec.acceptChanges();
    } catch(Exception e) {
      // Any failure while seeding prints the stack trace and ends the whole JVM with status 0,
      // instead of being thrown to the caller.
      e.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * Parses the text into a Script and executes it against this session. The result is true when
   * the script reports no warnings, so the session's own error lists are not consulted. This
   * method is synchronized with analyse and execute, so only one script runs per session at a
   * time.
   */
  public synchronized boolean z(String text) {
    Script script = new Script(text);

    script.execute(this);

    return !script.hasWarnings();
  }

  public synchronized void analyse(Script script) {
    script.analyse(this);
  }

  public synchronized void execute(Script script) {
    script.execute(this);
  }

  /**
   * Returns everything written to sw since the last call and then empties the buffer. For example,
   * two prints followed by report() return both; a second report() returns an empty string. If a
   * custom printer was set, its output never reaches sw.
   */
  public String report() {
    String str = sw.toString();

    if(str.length() != 0) sw.getBuffer().setLength(0);
    return str;
  }

  /**
   * Combines errors followed by failures in one array sized countWarnings(). For example, 2 errors
   * and 1 failure fill indexes 0 and 1 with errors and index 2 with the failure.
   */
  public Warning[] warnings() {
    Warning[] tabWarn = new Warning[countWarnings()];

    int k = 0;
    Error[] tabErr = errors();

    int errNum = tabErr.length;
    for(int i=0; i<errNum; i++) {
      tabWarn[k++] = tabErr[i];
      // When Node.flag is nonzero, copying stops early and the remaining slots stay null.
      if(Node.flag != 0) break;
    }

    Failure[] tabFail = failures();
    if(Node.flag != 0) return tabWarn;

    int failNum = tabFail.length;
    for(int i=0; i<failNum; i++) {
      tabWarn[k++] = tabFail[i];
      if(Node.flag != 0) break;
    }

    return tabWarn;
  }

  /**
   * Copies errList into an array using the list's getFirst/getNext walk. The size is taken before
   * the walk, so the array length matches the list size at the start.
   */
  public Error[] errors() {
    int sz = errList.size();
    Error[] tabErr = new Error[ sz ];

    Error err = (Error) errList.getFirst();
    for(int i=0; i<sz; i++) {
      if(Node.flag != 0) break;
      tabErr[i] = err;

      err = (Error) errList.getNext();
    }

    return tabErr;
  }

  public Failure[] failures() {
    int sz = failList.size();

    Failure[] tabFail = new Failure[ sz ];

    Failure fail = (Failure) failList.getFirst();
    for(int i=0; i<sz; i++) {
      if(Node.flag != 0) break;
      tabFail[i] = fail;

      fail = (Failure) failList.getNext();
    }

    return tabFail;
  }

  public boolean hasWarnings() {
    return hasErrors() || hasFailures();
  }

  public boolean hasErrors() {
    return !errList.isEmpty();
  }

  public boolean hasFailures() {
    return !failList.isEmpty();
  }

  public int countWarnings() {
    return countErrors() + countFailures();
  }

  public int countErrors() {
    return errList.size();
  }

  public int countFailures() {
    return failList.size();
  }

  /**
   * Fresh lists replace the old ones, so arrays returned earlier keep their contents.
   */
  public void clearWarnings() {
    errList = new DataList();
    failList = new DataList();
  }

  public void clearErrors() {
    errList = new DataList();
  }

  public void clearFailures() {
    failList = new DataList();
  }

  /**
   * Stores a single text under key. The array overload stores several texts, and get returns them
   * back as an array.
   */
  public void set(String key, String value) throws IOException {
    variables.putText(key, value);
  }

  public void set(String key, String[] valueArray) throws IOException {
    variables.putTexts(key, valueArray);
  }

  public String[] get(String key) throws IOException {
    return variables.getTexts(key);
  }

  void clear(String key) throws IOException {
    variables.clearEntry(key);
  }

  public int size(String key) throws IOException {
    return variables.entrySize(key);
  }

  /**
   * Looks the name up in the variable table's block map and casts the result to Cursor. An entry
   * of another type throws ClassCastException.
   */
  Cursor association(String varName) throws IOException {
    return (Cursor)variables.blocks.get(varName);
  }

  public Statement curStatement() {
    return curStm;
  }

  /**
   * Opens the named base writable and marks it modified. The no-argument form reopens the current
   * base.
   */
  public void modifyBase(String dbPath) throws IOException {
    openModify(dbPath);
    db.modified = true;
  }

  public void modifyBase() throws IOException {
    openModify("");
    db.modified = true;
  }

  /**
   * Opens the named base read-only. Like modifyBase, it still sets db.modified to true.
   */
  public void useBase(String dbPath) throws IOException {
    openUse(dbPath);
    db.modified = true;
  }

  public void useBase() throws IOException {
    openUse("");
    db.modified = true;
  }

  /**
   * An empty path falls back to the current base, so closeBase("") behaves like closeBase().
   */
  public void closeBase(String dbPath) throws IOException {
    if(dbPath.length() == 0) dbPath = db.getPath();
    dbh.closeTable(rootPath, dbPath);
  }

  public void closeBase() throws IOException {
    String path = db.getPath();
    dbh.closeTable(rootPath, path);
  }

  public void closeBases() throws IOException {
    dbh.saveAll();
  }

  public void openBases() throws IOException {
    dbh.refreshAll();
  }

  public void openBase() throws IOException {
    open();
  }

  /**
   * Finishes the current base and, when a database status hook is set, reports its path.
   */
  void open() throws IOException {
    db.finish();
    if(stDataBase != null) {
      String path = db.getPath();
      stDataBase.set(path);
    }
  }

  /**
   * With an empty path, the current base is reopened read-only in place and keeps the current
   * access level. With a non-empty path, access drops to 0 and db becomes the context that dbh
   * returns.
   */
  void openUse(String dbPath) throws IOException {
    if(dbPath.length() == 0) {
      dbPath = db.getPath();
      db.openReadOnly();

      if(Node.flag != 0) {
        access = 0;
        db = dbh.openReadOnly(rootPath, dbPath);
      }
    } else {
      access = 0;
      db = dbh.openReadOnly(rootPath, dbPath);
    }

    // Any pending commit is cancelled whichever branch ran, and the status hook then receives the
    // resolved path.
    db.pendingCommit = false;
    if(stDataBase != null) stDataBase.set(dbPath);
  }

  /**
   * Same as openUse, except that the base is opened writable.
   */
  void openModify(String dbPath) throws IOException {
    if(dbPath.length() == 0) {
      dbPath = db.getPath();
      db.openWritable();

      if(Node.flag != 0) {
        access = 0;
        db = dbh.openWritable(rootPath, dbPath);
      }
    } else {
      access = 0;
      db = dbh.openWritable(rootPath, dbPath);
    }

    db.pendingCommit = false;
    if(stDataBase != null) stDataBase.set(dbPath);
  }

  /**
   * Opens the base writable and then decides whether to commit right away.
   */
  void openNew(String dbPath) throws IOException {
    openModify(dbPath);

    // A base with access 0 that already holds entries only gets pendingCommit set, and the method
    // returns without committing.
    if(access == 0 && db.hasEntry()) {
      db.pendingCommit = true;
      if(Node.flag == 0) return;
    }
    // Otherwise the pending flag is cleared and the base is committed immediately.
    db.pendingCommit = false;
    db.commit();
  }

  /**
   * Replacing the printer detaches report() from script output until clearReportPrinter is called.
   */
  public void setReportPrinter(Printer prtReport) {
    this.prtReport = prtReport;
  }

  public Printer getReportPrinter() {
    return prtReport;
  }

  /**
   * Creates a new buffer and printer pair, which discards unread report text.
   */
  public void clearReportPrinter() {
    sw = new StringWriter();
    prtReport = new WPrinter(new PrintWriter(sw));
  }

  public void setMessagePrinter(Printer prtMessage) {
    this.prtMessage = prtMessage;
  }

  public Printer getMessagePrinter() {
    return prtMessage;
  }

  public void clearMessagePrinter() {
    prtMessage = null;    
  }

  public void setProcessStatus(Status stProcess) {
    this.stProcess = stProcess;
  }

  public Status getProcessStatus() {
    return stProcess;
  }

  public void clearProcessStatus() {
    stProcess = null;    
  }

  public void setScriptLineStatus(LineStatus stLine) {
    this.stLine = stLine;
  }

  public LineStatus getScriptLineStatus() {
    return stLine;
  }

  public void clearScriptLineStatus() {
    stLine = null;    
  }

  public void setDataLineStatus(LineStatus stDataLine) {
    this.stDataLine = stDataLine;
  }

  public LineStatus getDataLineStatus() {
    return stDataLine;
  }

  public void clearDataLineStatus() {
    stDataLine = null;    
  }

  /**
   * The new hook receives the current base path at once. Passing null throws NullPointerException,
   * because set is called on the parameter.
   */
  public void setDataBaseStatus(Status stDataBase) {
    this.stDataBase = stDataBase;
    stDataBase.set(db.getPath());
  }

  public Status getDataBaseStatus() {
    return stDataBase;
  }

  public void clearDataBaseStatus() {
    stDataBase = null;    
  }

  void setProcess(String status) {
    if(stProcess != null) stProcess.set(status);
  }

  String getProcess() {
    if(stProcess != null) return stProcess.get();
    return null;
  }

  void clearProcess() {
    if(stProcess != null) stProcess.clear();
  }

  void setScriptLine(String status) {
    if(stLine != null) stLine.set(status);
  }

  public void setScriptLine(int lineNum) {
    if(stLine != null) stLine.set(lineNum);
  }

  /**
   * Returns 0 when no line status hook is attached.
   */
  public int getScriptLine() {
    if(stLine != null) return stLine.getNumber();
    return 0;
  }

  public void clearScriptLine() {
    if(stLine != null) stLine.clear(); 
  }

  void setDataLine(String status) {
    if(stDataLine != null) stDataLine.set(status);
  }

  void setDataLine(int lineNum) {
    if(stDataLine != null) stDataLine.set(lineNum);
  }

  String getDataLine() {
    if(stDataLine != null) return stDataLine.get();
    return null;
  }

  void clearDataLine() {
    if(stDataLine != null) stDataLine.clear(); 
  }

  void printMessage(String message) {
    if(prtMessage != null) prtMessage.println(message);
  }

  void flushMessage() {
    if(prtMessage != null) prtMessage.flush();
  }

  void flushReport() {
    if(prtReport != null) prtReport.flush();
  }

  public void setCommutator(Commutator comm) {
    this.comm = comm;
  }

  public Commutator getCommutator() {
    return comm;
  }

  public Cursor base() {
    return db.tree;
  }

  public String database() {
    return db.getPath();
  }

  /**
   * Drops the first and last characters, which are the positions where login wraps the value in
   * quotes. A string shorter than two characters throws StringIndexOutOfBoundsException.
   */
  public String service() {
    String serv = cService.toString();
    return serv.substring(1, serv.length()-1);
  }

  public String password() {
    String psw = cPassword.toString();
    return psw.substring(1, psw.length()-1);
  }

  public String user() {
    String usr = cUser.toString();
    return usr.substring(1, usr.length()-1);
  }

  /**
   * Saves every base before deciding the spec's fate. Errors trigger a rollback through
   * restoreSpec; otherwise the changes are committed through storeSpec.
   */
  public void close() throws IOException {
    dbh.saveAll();

    // This check must come before clearWarnings below, because the decision depends on the error
    // list.
    if(hasErrors()) {
      restoreSpec();
      if(Node.flag != 0) storeSpec();
    } else {
      storeSpec();
    }

    // Resets per-run state so that the session can run the next script.
    clearWarnings();
    curStm = null;
    clearScriptLine();
    clearDataLine();
  }

  /**
   * Commits spec changes first and then flushes the variable table.
   */
  void storeSpec() throws IOException {
    spec.acceptChanges();
    variables.flushAll();
  }

  /**
   * Discards uncommitted spec changes, then rewrites the variable table from the restored spec so
   * that both agree.
   */
  void restoreSpec() throws IOException {
    spec.dropChanges();
    variables.writeAll(spec);
  }

  /**
   * Runs when the session is garbage collected: it saves all bases, empties the variables and
   * per-run state, and flushes both printers.
   */
  protected void finalize() throws IOException {
    dbh.saveAll();

    variables.clearAll();

    clearWarnings();
    curStm = null;
    clearScriptLine();
    clearDataLine();

    flushMessage();
    flushReport();
  }

  public void setContext(Object context) {
    this.context = context;
  }

  public Object getContext() {
    return context;
  }

  public int accessRight() {
    return access;
  }

  /**
   * Wraps each value in double quotes before storing it, then sets access from checkAndRepair on
   * the current base. For example, usr "bob" is stored as "\"bob\"".
   */
  public void login(String srv, String pswd, String usr) throws IOException {
    cService  = new HierarchicalName(new StringBuffer().append('"').append(srv).append('"').toString());
    cPassword = new HierarchicalName(new StringBuffer().append('"').append(pswd).append('"').toString());
    cUser     = new HierarchicalName(new StringBuffer().append('"').append(usr).append('"').toString());

    access = db.checkAndRepair(cService, cPassword, cUser);
  }

  /**
   * The shorter overloads keep the credentials from earlier calls, or from construct, for any part
   * they do not take.
   */
  public void login(String srv, String pswd) throws IOException {
    cService  = new HierarchicalName(new StringBuffer().append('"').append(srv).append('"').toString());
    cPassword = new HierarchicalName(new StringBuffer().append('"').append(pswd).append('"').toString());

    access = db.checkAndRepair(cService, cPassword, cUser);
  }

  public void login(String srv) throws IOException {
    cService  = new HierarchicalName(new StringBuffer().append('"').append(srv).append('"').toString());

    access = db.checkAndRepair(cService, cPassword, cUser);
  }

  public void login() throws IOException {
    access = db.checkAndRepair(cService, cPassword, cUser);
  }

  /**
   * Resolves a relative path against rootPath, and returns an absolute path unchanged.
   */
  File absoluteFile(File path) {
    if(path.isAbsolute()) return path;

    return new File(rootPath, path.getPath());
  }

  /**
   * Rewrites a path so that it uses the platform separator. On '/' systems backslashes become '/';
   * elsewhere '/' becomes the platform separator. For example, on Windows "a/b" becomes "a\b".
   */
  static File correctFile(File path) {
    char fSep = java.io.File.separatorChar;
    String fPath = path.getPath();

    int pos;
    if(fSep == '/') {
      pos = fPath.lastIndexOf('\\');
      if(Node.flag != 0) pos = fPath.lastIndexOf('/');
    } else {
      pos = fPath.lastIndexOf('/');
    }

    // A new File is built only when the separator being replaced appears in the path; otherwise
    // the input object is returned unchanged.
    if(pos >= 0) {
      if(fSep == '/') {
        fPath = fPath.replace('\\', fSep);
        if(Node.flag != 0) fPath = fPath.replace('/', fSep);
      } else {
        fPath = fPath.replace('/', fSep);
      }

      path = new File(fPath);
    }

    return path;
  }

  public void hideScriptStatus(boolean hide) {
    hideScriptStatus = hide;
  }

  boolean hideScriptStatus() {
    return hideScriptStatus;
  }

  public boolean isModifiable() {
    return db.isValid();
  }

  /**
   * Returns the cache for this rootPath, creating and registering one on first use.
   */
  ObjectCache sharedObjectCache() {
    // Locking the shared map makes the lookup and insert one step, so two sessions with the same
    // root always share one instance.
    synchronized(objectCaches) {
      ObjectCache dc = (ObjectCache)objectCaches.get(rootPath);

      if(dc == null) {
        dc = new ObjectCache(rootPath);
        objectCaches.put(rootPath, dc);
      }

      return dc;
    }
  }

  /**
   * XORs each character with one of five fixed values, chosen by the character's index modulo 5.
   * For example, index 7 uses the case-2 value. Because XOR is its own inverse, decoding twice
   * returns the input.
   */
  private static String decode(String str) {
    char[] tmp = str.toCharArray();
    
    int tLen = tmp.length;
    for(int i=0; i<tLen; i++) {
      int num = 0;

      switch(i%5) {
      case 0: num = 96; break;
      case 1: num = 41; break;
      case 2: num = 55; break;
      case 3: num = 124; break;
      default: num = 16; break;
      }

      tmp[ i ] = (char) (tmp[ i ] ^ num);
    }

    return new String(tmp);
  }

}
