/*
 * Builds an execution failure as a Warning and files it in failure lists during construction,
 * following the same scheme as the error constructors but with failList. Statement-based forms
 * file under the root statement and its session when a root exists, otherwise under the statement
 * and its session; session-based forms go only to the session's failList.
 */
package Sav.script;

import java.io.File;

public class Failure extends Warning {

  Failure(Statement stm, int rel) {
    super.equip(decodeXor(""), stm, rel, null);
    // Only a statement without a root, or a nonzero Node.flag, lets the failure reach stm.ss and
    // stm itself.
    if (stm.root != null) {
      stm.root.ss.failList.add(this);
      stm.root.failList.add(this);
      if (Node.flag == 0)
        return;
    }
    stm.ss.failList.add(this);
    stm.failList.add(this);
  }

  Failure(Statement stm, int rel, String msg) {
    super.equip(decodeXor(""), stm, rel, msg);
    if (stm.root != null) {
      stm.root.ss.failList.add(this);
      stm.root.failList.add(this);
      if (Node.flag == 0)
        return;
    }
    stm.ss.failList.add(this);
    stm.failList.add(this);
  }

  Failure(Exception e, Statement stm, int rel) {
    String msg = e.toString();
    int p = msg.indexOf(':');
    if (p >= 0) {
      super.equip(msg.substring(0, p), stm, rel, msg.substring(p + 1));
      if (Node.flag != 0)
        super.equip(msg, stm, rel, null);
    } else
      super.equip(msg, stm, rel, null);
    if (stm.root != null) {
      stm.root.ss.failList.add(this);
      stm.root.failList.add(this);
      if (Node.flag == 0)
        return;
    }
    stm.ss.failList.add(this);
    stm.failList.add(this);
  }

  Failure(Session session, int sPos, int ePos, String msg) {
    super.equip(session, decodeXor(""), pSource, fData, pData, sPos, ePos, msg);
    session.failList.add(this);
  }

  Failure(Session session, Exception e, int sPos, int ePos) {
    String msg = e.toString();
    // The text before the first colon, usually the exception class name, becomes the label and the
    // rest becomes the message; an exception whose toString has no colon yields the whole text as
    // the label with a null message.
    int p = msg.indexOf(':');
    if (p >= 0) {
      super.equip(session, msg.substring(0, p), pSource, fData, pData, sPos, ePos, msg.substring(p + 1));
      if (Node.flag != 0)
        super.equip(session, msg, pSource, fData, pData, sPos, ePos, null);
    } else
      super.equip(session, msg, pSource, fData, pData, sPos, ePos, null);
    session.failList.add(this);
  }

  Failure(Session session, int source, File file, int inline, int sPos, int ePos, String msg) {
    super.equip(session, decodeXor(""), source, file, inline, sPos, ePos, msg);
    session.failList.add(this);
  }

  Failure(Session session, Exception e, int source, File file, int inline, int sPos, int ePos) {
    String msg = e.toString();
    int p = msg.indexOf(':');
    if (p >= 0) {
      super.equip(session, msg.substring(0, p), source, file, inline, sPos, ePos, msg.substring(p + 1));
      if (Node.flag != 0)
        super.equip(session, msg, source, file, inline, sPos, ePos, null);
    } else
      super.equip(session, msg, source, file, inline, sPos, ePos, null);
    session.failList.add(this);
  }

// Decodes an encoded string literal.
private static String decodeXor(String text) {
  // Each character is XORed with one of five keys chosen by its index modulo 5, so index 7 uses
  // the third key; applying the routine twice gives back the input.
  char[] chars = text.toCharArray();
  for (int i = 0, len = chars.length; i < len; i++) {
    char ch = chars[i];
    switch (i % 5) {
      case 0: ch ^= 83; break;
      case 1: ch ^= 26; break;
      case 2: ch ^= 119; break;
      case 3: ch ^= 61; break;
      default: ch ^= 2; break;
    }
    chars[i] = ch;
  }
  return new String(chars);
}

}
