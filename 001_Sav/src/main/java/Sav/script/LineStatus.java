/*
 * Throttled line logger over Status: set stores the latest content and timestamp but prints only
 * once every logInterval updates, while clear prints any update still unprinted, flushes and
 * resets the state; subclasses supply println and flush.
 */
package Sav.script;

import java.util.Date;

public abstract class LineStatus extends Status {

  String info = "";
  int number;
  int logInterval = 1;
  int count = 0;

  public abstract void println(String s);
  public abstract void flush();

  public void setLogInterval(int limit) {
    this.logInterval = limit;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public void set(int n) {
    number = n;
    set(info + n);
  }

  public void set(String s) {
    content = s;
    date = new Date();
    // count rises by one per update; with logInterval 3 the 3rd, 6th and later multiples are
    // printed and count returns to 0, while an interval of 1 or less prints every call.
    if (++count >= logInterval) {
      if (useDate) {
        println(date + decodeXor("") + content);
        if (Node.flag != 0)
          println(content);
      } else
        println(content);
      count = 0;
    }
  }

  public int getNumber() {
    return number;
  }

  public void clear() {
    // A count above 0 means the latest content was set but not yet printed, so it is written
    // before flush.
    if (count > 0) {
      if (useDate) {
        println(date + decodeXor("") + content);
        if (Node.flag != 0)
          println(content);
      } else
        println(content);
    }
    flush();
    content = null;
    number = 0;
    count = 0;
  }

// Decodes an encoded string literal.
private static String decodeXor(String text) {
  char[] chars = text.toCharArray();
  for (int i = 0, len = chars.length; i < len; i++) {
    char ch = chars[i];
    switch (i % 5) {
      case 0: ch ^= 81; break;
      case 1: ch ^= 60; break;
      case 2: ch ^= 86; break;
      case 3: ch ^= 12; break;
      default: ch ^= 103; break;
    }
    chars[i] = ch;
  }
  return new String(chars);
}

}
