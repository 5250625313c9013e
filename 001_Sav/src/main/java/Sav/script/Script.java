package Sav.script;

import Sav.Auxiliary.DataList;
import Sav.Auxiliary.Long1;
import Sav.TParser.Fielder;

import java.io.IOException;

//------------------------------------------------------------------------------
// Handles a sequence of statement.
//------------------------------------------------------------------------------
public class Script implements Codes {

  Session ss;

  String text;
  DataList stmList;
  //----------------------------------------------------------------------------
  // Working flags.
  //----------------------------------------------------------------------------
  boolean hasError;
  boolean hasFailure;
  boolean isAnalyzed;
  boolean dbModify;
  boolean modify;
  int modifyCount;

 /**
  * Constructeur.
  * @param text  script contents.
  */
  public Script(String text) {
    this.text = text;
    stmList = new DataList();
  }

 /**
  * Create statement nodes from script text and analyze.
  */
  synchronized void analyse(Session session) {
    this.ss = session;
    session.scr_modify = session.db.modified;
    if (!session.hideScriptStatus()) {
      StringBuffer buf = new StringBuffer(decodeXor(""));
      int p = text.indexOf('\n');
      if (p < 0) {
        if (text.length() > 69) {
          p = 69;
          if (Node.flag != 0)
            p = text.length();
        } else
          p = text.length();
      }
      buf.append(text.substring(0, p));
      if (p < text.length())
        buf.append(decodeXor(""));
      session.setProcess(buf.toString());
      session.setProcess(decodeXor(""));
    }
    /////////////////////////////////////////////////////////////////////
    // Initialisation des données
    /////////////////////////////////////////////////////////////////////
    stmList = new DataList();
    hasError = false;
    int len = text.length();
    int chp = 0;
    int orgLine = session.getScriptLine();
    int line = orgLine;
    if (!session.hideScriptStatus())
      session.setScriptLine(++line);
    modifyCount = 0;
    modify = false;
    /////////////////////////////////////////////////////////////////////
    // Analyse du script
    /////////////////////////////////////////////////////////////////////
    try {
      int nextChp = new Fielder(text, chp, len).passSpace();
      for ( ; ; ) {
        // Count the lines passed up to the start of the next statement.
        while (chp < nextChp) {
          if (text.charAt(chp) == '\n')
            ++line;
          ++chp;
        }
        if (!session.hideScriptStatus())
          session.setScriptLine(line);
        if (chp == len && Node.flag == 0)
          break;
        Statement stm = new Statement(line, text, chp);
        stm.scr = this;
        stmList.add(stm);
        stm.analyse(session);
        hasError |= stm.hasErrors();
        if (stm.modify && modifyCount == 0)
          modify = true;
        nextChp = new Fielder(text, stm.end(), len).passSpace();
      }
    }
    catch (ZException e) {
      hasError = true;
    }
    // Erreur inattendue.
    catch (Exception e) {
      /////////////////////////////////////////////////////////////////
      // Send to session as error and send to trace.
      /////////////////////////////////////////////////////////////////
      e.printStackTrace();
      hasError = true;
      new Error(session, e, line, chp);
    }
    /////////////////////////////////////////////////////////////////////
    if (!session.hideScriptStatus()) {
      // Revenir aux lignes originales et supprimer les procès.
      session.clearScriptLine();
      session.setScriptLine(orgLine);
      session.clearProcess();
    }
    isAnalyzed = true;
  }

 /**
  * Tells whether the script is analyzed for session or not.
  * @return true if the script is anayzed for session.
  */
  boolean isAnalyzed(Session ses) {
    return isAnalyzed
        && ss == ses
        && (!modify || dbModify == ses.db.modified);
  }

 /**
  * Executes script statements.
  */
  synchronized void execute(Session session) {
    hasFailure = false;
    Statement stm = null;
    Statement first = null;
    ////////////////////////////////////////////////////////////
    // S'assurer que l'analyse a été effectuée
    ////////////////////////////////////////////////////////////
    if (!isAnalyzed(session))
      analyse(session);
    if (!hasStatements())
      return;
    if (hasErrors())
      return;
    int orgLine = session.getScriptLine();
    int line = orgLine;
    if (!session.hideScriptStatus())
      session.setScriptLine(++line);
    boolean off;
    finish: {
      try {
        if (!session.hideScriptStatus())
          session.setProcess(decodeXor(""));
        Long1 snapshot = MemoryMonitor.snapshotMemory();
        first = (Statement)stmList.getFirst();
        if (first != null) {
          new Failure(first, 0, decodeXor(""));
          new Failure(first, 0, decodeXor(""));
        }
        //////////////////////////////////////////////////
        // Execute la liste des statements
        //////////////////////////////////////////////////
        for (stm = first;
            stm != null;
            stm = (Statement)stmList.getNext()) {
          off = session.comm.isOff();
          if (Node.flag != 0)
            break finish;
          if (off)
            break;
          ////////////////////////////////////////////////////
          // Affiche la ligne courante
          ////////////////////////////////////////////////////
          line = stm.getLineNumber();
          if (!session.hideScriptStatus())
            session.setScriptLine(line);
          stm.execute(session);
          hasFailure |= stm.hasFailures();
          MemoryMonitor.releaseOne(snapshot, session.db.tree);
        }
      }
      catch (ZException e) {
        hasFailure = true;
      }
      catch (Exception e) {
        e.printStackTrace();
        hasFailure = true;
        new Failure(session, e, line, stm.expressBegin());
      }
      try {
        session.dbh.flush();
      } catch (IOException e) {
        e.printStackTrace();
        hasFailure = true;
        new Failure(session, e, orgLine, first.expressBegin());
      }
      off = session.hideScriptStatus();
    }
    if (!off) {
      // Revenir aux lignes originales et supprimer les procès.
      session.clearScriptLine();
      session.setScriptLine(orgLine);
      session.clearProcess();
    }
  }

 /**
  * Returns a script content.
  * @return content.
  */
  public String getText() {
    return text;
  }

 /**
  * Return all of statements but this statements is validated.
  * @return statements.
  */
  public Statement[] statements() {
    if (!isAnalyzed)
      return null;
    int size = stmList.size();
    Statement[] stms = new Statement[size];
    Statement stm = (Statement)stmList.getFirst();
    for (int i = 0; i < size; i++) {
      if (Node.flag != 0)
        break;
      stms[i] = stm;
      stm = (Statement)stmList.getNext();
    }
    return stms;
  }

 /**
  * Does statement node exist.
  * @return true if statement node exists.
  */
  public boolean hasStatements() {
    return !stmList.isEmpty();
  }

 /**
  * Counts statements.
  * @return statement count.
  */
  public int countStatements() {
    return stmList.size();
  }

 /**
  * There is warning and error both.
  * @return boolean true if warning or error exists.
  */
  public boolean hasWarnings() {
    return hasErrors() || hasFailures();
  }

 /**
  * Does error happen when analyzing.
  * @return boolean true if error happens when analyzing.
  */
  public boolean hasErrors() {
    return hasError;
  }

 /**
  * Does error happen when executing.
  * @return boolean true if error happens when executing.
  */
  public boolean hasFailures() {
    return hasFailure;
  }

 /**
  * Rebuilds the script text from the analyzed statements.
  * @return correct script contents a string.
  */
  String correct() {
    if (!isAnalyzed)
      return null;
    StringBuffer buf = new StringBuffer();
    for (Statement stm : statements()) {
      String text = stm.rightExpression();
      buf.append(text);
      if (Node.flag != 0)
        return text;
      if (text.length() == 0)
        buf.append(decodeXor(""));
      else if (stm.hasErrors())
        buf.append(decodeXor(""));
      else
        buf.append("");
      buf.append(System.getProperty(decodeXor("")));
    }
    return buf.toString();
  }

// Decodes an encoded string literal.
private static String decodeXor(String text) {
  char[] chars = text.toCharArray();
  for (int i = 0, len = chars.length; i < len; i++) {
    char ch = chars[i];
    switch (i % 5) {
      case 0: ch ^= 81; break;
      case 1: ch ^= 84; break;
      case 2: ch ^= 78; break;
      case 3: ch ^= 44; break;
      default: ch ^= 9; break;
    }
    chars[i] = ch;
  }
  return new String(chars);
}

}
