package Sav.TParser;

import java.util.StringTokenizer;

public class Fielder {

  static char DELIMITER = ';';

  String line;
  int pos;
  int length;
  char delimiter;

 /**
  * Position of minimum "\n" when pass-spaces.
  * {@link #passSpace(String, int, int)} must call for update.
  */
  public int nl = -1;

 /**
  * @param s  a target line.
  */
  public Fielder(String s) {
    this(s, 0);
  }

 /**
  * @param s  a target line.
  * @param pos  start position to read.
  */
  public Fielder(String s, int pos) {
    this(s, pos, DELIMITER);
  }

 /**
  * @param s  a target line.
  * @param delimiter  a delimiter character for split the line.
  */
  public Fielder(String s, char delimiter) {
    this(s, 0, delimiter);
  }

 /**
  * @param s  a target line.
  * @param pos  start position to read.
  * @param delimiter  a delimiter character for split the line.
  */
  public Fielder(String s, int pos, char delimiter) {
    this.line = s;
    this.pos = pos;
    this.delimiter = delimiter;
    length = s.length();
  }

 /**
  * @param s  a target line.
  * @param pos  start position to read.
  * @param length  length to read.
  */
  public Fielder(String s, int pos, int length) {
    this.line = s;
    this.pos = pos;
    this.length = length;
    this.delimiter = DELIMITER;
  }

 /**
  * Procceds to pass spaces from current {@link #pos position}.
  * @return a position that passed spaces.
  */
  public int passSpace() {
    pos = passSpace(line, pos, length);
    return pos;
  }

 /**
  * Procceds to pass spaces from specified position
  * and sets its pass-position as current {@link #pos position}.
  * @param startPos  spped position.
  * @return a position that passed spaces.
  */
  public int passSpace(int startPos) {
    pos = passSpace(line, startPos, length);
    return pos;
  }

 /**
  * Detects whether there are the next field or not.
  * If space after the field is continuous to end of the line, hunts over the spaces.
  * @return  true if there are the next field,
  *          false when the field is the last on the line.
  */
  public boolean hasNext() {
    int pos2 = passSpace(line, pos, length);
    if (pos2 != pos)
      pos = pos2;
    return pos < length;
  }

 /**
  * Hunts spaces.
  * If find the staring symbol of comment, hunts the comment and spaces of tail of the comment after that.
  * @param s  a target string.
  * @param pos1  start hunting position of the target string
  * @return a position, that finds spaces and comments.
  */
  int passSpace(String s, int pos1) {
    return passSpace(s, pos1, s.length());
  }

 /**
  * Hunts spaces.
  * If find the staring symbol of comment, hunts the comment and spaces of tail of the comment after that.
  * @param s  a target string.
  * @param pos1  start hunting position of the target string
  * @param len  maximum length of the target string
  * @return a position, that finds spaces and comments.
  */
  int passSpace(String s, int pos1, int len) {
    char c = 0;
    nl = -1;
    int res = pos1;
    for ( ; res < len; res++) {
      c = s.charAt(res);
      if (c == '\n' && nl < 0)
        nl = res;
      if (c > ' ')
        break;
    }
    if (res != len && c == '<') {
      res = passQuote(s, res, '>');
      res = passSpace(s, res, len);
    }
    return res;
  }

 /**
  * Pass a sequence that begins start-quote and ends end-qute.
  * The sequence begins after the start-qute.
  * A start-qute character is same to end-qute.
  * Nested, if disagreement between an end-qute character and a start-qute character.
  * Nested, if you used in <x='y'>;
  * @param s  a target string.
  * @param pos1  a position that begins a sequence.
  * @param quote  required an end-qute.
  * @return position after an end-qute.
  */
  public static int passQuote(String s, int pos1, char quote) {
    int quoted = 0;
    int len = s.length();
    int res = pos1;
    ++res;
    while (res < len) {
      char c = s.charAt(res);
      if (c == quote) {
        ++res;
        break;
      } else if (quote == '>' && (c == '\'' || c == '"')) {
        // at <x='y'>
        quoted = passQuote(s, res, c);
        if (quoted < len)
          res = quoted;
        else
          ++res;
      } else
        ++res;
    }
    return res;
  }

 /**
  * Procceds to begin of the next field from current {@link #pos position}.
  * @return the next position in the line.
  */
  public int nextPos() {
    if (pos >= length)
      throw new IndexOutOfBoundsException("pos = " + pos + " for " + line);
    pos = passSpace(line, pos, length);
    for ( ; pos < length; ) {
      char c = line.charAt(pos);
      if (c == delimiter) {
        ++pos;
        break;
      } else if (c == '\"' || c == '\'') {
        pos = passQuote(line, pos, c);
      } else
        ++pos;
      pos = passSpace(line, pos, length);
    }
    return pos;
  }

 /**
  * Picks a next field as {@link String}.
  * The spaces are removed from tail.
  * @return a remaind field.
  */
  public Object next() {
    int p = pos;
    int ep = nextPos();
    String str;
    if (ep > p && line.charAt(ep - 1) == delimiter)
      str = line.substring(p, ep - 1);
    else
      str = line.substring(p, ep);
    return str.trim();
  }

 /**
  * Retrieves a next field.
  * @return a next field
  */
  public String nextField() {
    return (String)next();
  }

 /**
  * Does not implemente.
  */
  public void remove() {
  }

 /**
  * Resets the cursor position to the start of the line.
  */
  public void init() {
    pos = 0;
  }

 /**
  * Removes spaces include in the line and merges spaces as single space.
  * @param line  target line.
  * @return line that ommited spaces.
  */
  public static String jamSpace(String line) {
    StringTokenizer st = new StringTokenizer(line);
    boolean first = true;
    StringBuffer sb = null;
    while (st.hasMoreTokens()) {
      if (first) {
        first = false;
        sb = new StringBuffer(st.nextToken());
      } else
        sb.append(" ").append(st.nextToken());
    }
    if (sb == null)
      return "";
    else
      return sb.toString();
  }

}
