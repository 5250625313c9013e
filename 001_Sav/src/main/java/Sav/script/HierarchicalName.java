/*
 * Parses, renders, splits and orders hierarchical names held as KeyPath chains: a head node whose
 * value holds the ':' separator count, then type-token nodes (values above 31) and data nodes
 * holding 5-bit values (0–31). parseName sends hashed numbers such as "#12.5" or "$7" through
 * parsePrefixed, parseIndexed and setNumber, and sends all other text through parseLiteral and
 * buildTree. renderNode reads a chain back into text and caches it in the text field. join and the
 * (String, char) constructor link levels with ':' (57) or ' ' (56) tokens. head, tail, parent and
 * lastLevel split lazily at separators through splitAtSeparator, and compareWith and compareTree
 * order names level by level.
 */
package Sav.script;

import Sav.Exception.NonRecognizableConnectException;
import Sav.Exception.NonRecognizableNameException;
import Sav.Exception.NonRecognizableNumberException;

import java.util.StringTokenizer;

class HierarchicalName implements Cloneable {
  
  
  /**
   * Cached rendered form; renderNode returns it unchanged whenever it is non-null, so it wins over
   * whatever root holds.
   */
  String        text;
  
  /**
   * -1 means not yet decoded; getNumber fills number and label lazily from the chain when this is
   * still negative.
   */
  int           number;
  String        label;
  
  /**
   * Head of the chain; its value is the separator count that sizeOf returns, and the name's nodes
   * start at root.next.
   */
  KeyPath       root;
  /**
   * Cached pieces read by the level accessors: suffixHead is the first level (head), suffix runs
   * from the first ':' on (tail), prefix runs up to the last ':' (parent) and prefixTail follows
   * the last ':' (lastLevel).
   */
  KeyPath       prefix, prefixTail, suffixHead, suffix;
  /**
   * Read by head, tail, lastLevel and parent to decide whether there is anything to split; it is a
   * field, set separately from the chain count that countSeparators returns.
   */
  int           separatorCount;
  
  
  HierarchicalName() {
    
    number = -1;
    root = new KeyPath(0);
    
  }
  
  
  HierarchicalName(KeyPath kp) {
    
    number = -1;
    root = (KeyPath) kp.clone();
    // sizeOf normalizes the cloned chain and returns the count stored in its head.
    separatorCount = sizeOf(root);
    
  }
  
  
  HierarchicalName(String s) {
    
    number = -1;
    parseName(s);
    
  }
  
  
  void parseName(String s) {
      
    // A null or empty string gives a head with no successor, so isEmpty is true and renderNode
    // returns "".
    if ((s == null) || s.equals("")) {
      root = new KeyPath(0);
      return;
    }
    
    int  length = s.length();
    
    // Over-long input is refused before any parsing; the same limit is checked again in the
    // (String, boolean) constructor.
    if (length > IntCodec.bufferSize) throw new NonRecognizableNameException(decryptLiteral("") + IntCodec.bufferSize + "");
    
    int   type = 0;
    char  ch = s.charAt(0);
    
    // Only '$' followed by a digit or '#' followed by anything counts as a numbered name, e.g.
    // "$7" and "#7" go to parsePrefixed, while "$abc", "#" and "x" go to parseLiteral.
    if ((ch == '$') && (length > 1)) {
      char  ch2 = s.charAt(1);
      if ((ch2 >= '0') && (ch2 <= '9')) type = 1;
    }
    
    if ((ch == '#') && (length > 1)) type = 1;
    
    if (type != 0) parsePrefixed(s);
    else parseLiteral(s);
    
  }
  
  
  HierarchicalName(int number) {
    this(number, "");
  }
  
  
  HierarchicalName(int number, String label) {
    
    this.number = -1;
    setNumber(number, label);
    
  }
  
  
  HierarchicalName(String s, boolean parse) {
       
    this.number = -1;
    
    if (s.length() > IntCodec.bufferSize) throw new NonRecognizableNameException(decryptLiteral("") + IntCodec.bufferSize + "");
    
    if (parse) parsePrefixed(s);
    else parseLiteral(s);
    
  }
  
  
  /**
   * Strips a leading '$' or '#' and parses the rest as "number[.label]"; a '$' form is
   * additionally marked with a 52 token.
   */
  void parsePrefixed(String s) {
    
    char  ch = (s.length() > 0) ? s.charAt(0) : 0;
    
    // For "$12", parseIndexed first builds head → 38 → … for 12, then a new head is pushed in
    // front.
    if (ch == '$') {
      parseIndexed(s.substring(1));
      KeyPath  kp = new KeyPath(0);
      kp.next = root;
      root = kp;
      // The old head is reused as the 52 token, so the chain reads new head → 52 → 38 → …; its
      // value was 0 before this line.
      root.next.value = 52;
      return;
    }
    
    if (ch == '#') {
      parseIndexed(s.substring(1));
      return;
    }
    
    parseIndexed(s);
    
  }
  
  
  /**
   * Splits at the last '.': "12.5" gives number 12 and label "5", "12" gives label "", and ".5" is
   * rejected below because the dot sits at index 0.
   */
  void parseIndexed(String s) {  
    
    int  length = s.length();
    
    if (length == 0) throw new NonRecognizableNumberException(decryptLiteral(""));
    
    int  pos = s.lastIndexOf('.');
    
    if (pos == 0) throw new NonRecognizableNumberException(decryptLiteral(""));
    
    String  label = "";
    
    if (pos > 0) {
      label = s.substring(pos + 1);
    }
    else pos = length;
    
    int  number;
    
    try {
      number = Integer.parseInt(s.substring(0, pos));
    }
    catch (NumberFormatException e) {
      // Non-digit text and values above Integer.MAX_VALUE both surface here as
      // NumberFormatException and are rethrown with the limit appended.
      throw new NonRecognizableNumberException(e.getMessage() + decryptLiteral("") + Integer.MAX_VALUE + "");
    }
    
    setNumber(number, label);
    
  }
  
  
  /**
   * Validates the label, stores number and label, and rebuilds root as a 38 number chain
   * optionally followed by the label digits.
   */
  void setNumber(int number, String label) {
    
    int   length;
    char  digits[];
    
    length = label.length();
    digits = new char[length];
    label.getChars(0, length, digits, 0);
    
    if (length > 0) {
      
      // Trailing zeros are dropped, so label "500" becomes "5" and "000" becomes "", which makes
      // "#3.50" and "#3.5" build the same chain.
      while (length > 0) {
        if (digits[length - 1] != '0') break;
        --length;
      }
      
      if (length > 0) {
        // After trimming, at most six characters are allowed, and each must be an ASCII digit.
        if (length > 6) throw new NonRecognizableNumberException(decryptLiteral(""));
        for (int i = 0; i < length; i++) {
          if ((digits[i] < '0') || (digits[i] > '9'))
            throw new NonRecognizableNumberException(decryptLiteral(""));
        }
        label = new String(digits, 0, length);
      }
      else label = "";
      
    }
    
    // A negative number is rejected here; parseInt on text with a leading '-' would otherwise
    // pass.
    if ((number > Integer.MAX_VALUE) || (number < 0)) {
      throw new NonRecognizableNumberException(decryptLiteral(""));
    }
    
    this.number = number;
    this.label = label;
    
    root = new KeyPath(0);
    // The first node after the head is rewritten to 38 so getNumber and renderNode recognise a
    // number.
    root.next = new KeyPath(number, 31, 5);
    root.next.value = 38;
    
    // The trimmed label digits go after the last number node through KeyPath(33, …); getNumber
    // looks for that 33 token to read the label back.
    if (length > 0) root.last().next = new KeyPath(33, digits, length, 31);
    
  }
  
  
  /**
   * Rebuilds root from Tokenizer runs: each run adds its type token, then one or more 5-bit data
   * nodes per character between tokenizer.start and tokenizer.pos.
   */
  void buildTree(int type, String literal) {
    
    root = new KeyPath(0);
    
    KeyPath  last = root;
    
    int  position;
    char cnum;
    
    Tokenizer tokenizer = new Tokenizer(literal, type);
    
    while (tokenizer.hasNext()) {
      type = tokenizer.nextToken();
      // The type token is written before the data so renderNode knows how to widen the following
      // 5-bit values.
      last.next = new KeyPath(type);
      last = last.next;
      position = tokenizer.start;
      
      check: {
        
        switch (type) {
        
          case 40:
          case 41:
          case 42:
          case 43:
            
            // Every character is split into 5-bit parts
            while (position < tokenizer.pos) {

              cnum = literal.charAt(position++);

              // Fallthrough emits type−39 groups, most significant first, e.g. type 41 with 0xE9
              // gives (0xE9>>5)&0x1F = 7, then 0xE9&0x1F = 9.
              switch (type) {

                case 43:

                  last.next = new KeyPath((cnum >> 15) & 0x1F);
                  last = last.next;

                case 42:

                  last.next = new KeyPath((cnum >> 10) & 0x1F);
                  last = last.next;

                case 41:

                  last.next = new KeyPath((cnum >> 5) & 0x1F);
                  last = last.next;

                case 40:

                  last.next = new KeyPath(cnum & 0x1F);
                  last = last.next;

              }

            }
            break check;
            
          case 33:
          case 34:
          case 35:

            // Starting from '!' lets a leading blank through; only later blanks that follow
            // another char ≤ ' ' are skipped, so "a  b" keeps a single blank.
            char    prev_char = '!';

            while (position < tokenizer.pos) {

              cnum = literal.charAt(position++);

              // Collapse runs of blanks and control characters
              if ((cnum <= ' ') && (prev_char <= ' ')) continue;

              prev_char = cnum;
              // Only the low 5 bits are stored; the 33, 34 or 35 class restores the high bits
              // (0x20, 0x40 or 0x60) when rendering.
              last.next = new KeyPath(cnum & 0x1F);
              last = last.next;

            }
            break check;
            
          case 44:
          case 45:
            
            int     value;
            int     zero = 1040;

            // Each character is stored as its distance from the run's base, e.g. char 1041 in a
            // type 44 run gives 1; renderNode adds the same base back.
            if (type == 45) zero = 1072;

            while (position < tokenizer.pos) {

              value = literal.charAt(position++) - zero;
              last.next = new KeyPath(value);
              last = last.next;

            }

        }
        
      }  // check
      
    }  // while
    
  }  // buildTree
  
  
  /**
   * Handles quoted literals (36 for '"', 37 for '\''), pure-letter dollar names (52) and
   * everything else (type 0, left to the Tokenizer).
   */
  void parseLiteral(String s) {
    
    int  type;
    
    type = 36;
    
    text = s;
    char  firstChar = 0;
    int   length = s.length();
    
    if (length > 0) firstChar = s.charAt(0);
    
    // The closing quote is removed before tokenizing; when it is missing it is only added to the
    // cached text, which renderNode then returns as is.
    if (firstChar == '"') {
      
      if (length == 1) text = decryptLiteral("");
      else if (s.charAt(length - 1) != '"') {
        text = s + '"';
      }
      else s = s.substring(0, length - 1);
      
      buildTree(type, s);
      return;
      
    }
    
    type = 37;
    
    if (firstChar == '\'') {
      
      if (length == 1) text = decryptLiteral("");
      else if (s.charAt(length - 1) != '\'') {
        text = s + '\'';
      }
      else s = s.substring(0, length - 1);
      
      buildTree(type, s);
      return;
      
    }
    
    type = 0;
    
    // "$abc" becomes type 52, while "$ab1" or "$" with more chars stops early and falls back to
    // type 0.
    if (firstChar == '$') {
      
      int   i = 1;
      char  ch;
      
      while (i < length) {
        ch = s.charAt(i);
        if ((ch >= 'A') && (ch <= 'Z')) {
          ++i;
          continue;
        }
        if ((ch >= 'a') && (ch <= 'z')) {
          ++i;
          continue;
        }
        break;
      }
      
      if (i == length) {
        type = 52;
      }
      
    }
    
    buildTree(type, s);
    
  }
  
  
  @Override
  public String toString() {
    return renderNode(root);
  }
  
  
  /**
   * Sizes a char buffer in one pass and fills it in a second; once built, the result is stored in
   * text, so later calls return it directly.
   */
  String renderNode(KeyPath kp) {  
    
    if (text != null) return text;
    
    if (kp.next == null) {
      text = "";
      return text;
    }
    
    int  length = 0;
    KeyPath  node;
    
    // Calculate length of resulting name
    {
      node = kp.next;
      while (node != null) {
        if (node.value != 38) {
          length++;
          if ((node.value == 36) || (node.value == 37) || (node.value == 33))
            length++;
        }
        else {
          // Room for the whole number, its digit nodes are skipped
          while ((node.next != null) && (node.next.value <= 31)) node = node.next;
          length += IntCodec.maxDigits + 1;
        }
        node = node.next;
      }
    
    }
    
    char  name[] = new char[length];
    int   pos = 0;
    // last_class holds the type token in effect for the following data nodes; it starts at 35 so
    // untyped data renders as 0x60|value.
    int   last_class = 35, doubleBounded = 0, singleBounded = 0;
    
    // Create resulting name
    node = kp.next;
    while (node != null) {
      if (node.value > 31) {
        
        // Values 56 and up are separators; they end any open quote before writing ':' or ' ' and
        // reset the class to 35.
        if (node.value >= 56) {
          // Separator closes an open literal
          if (doubleBounded != 0) {
            name[pos++] = '"';
            doubleBounded = 0;
          }
          else if (singleBounded != 0) {
            name[pos++] = '\'';
            singleBounded = 0;
          }
          
          if (node.value == 57) {
            name[pos++] = ':';
          }
          else if (node.value == 56) {
            name[pos++] = ' ';
          }
          last_class = 35;
        }
        else {
          
          if (node.value == 37) {
            // open single quote
            name[pos++] = '\'';
            singleBounded = 1;
          }
          else if (node.value == 36) {
            // open double quote
            name[pos++] = '"';
            doubleBounded = 1;
          }
          else if (node.value == 38) {
            // number after a blank gets its prefix
            if ((pos > 0) && (name[pos - 1] == ' ')) name[pos++] = '#';
          }
          else if (node.value == 52) {
            // Dollar name starts
            name[pos++] = '$';
          }
          
          last_class = node.value;
          
        }
        
      }
      else switch (last_class) {
          
        case 33:
          name[pos] = (char)(0x20 | node.value);
          // A quote character inside a 33 run, outside double quotes, marks a single-quoted
          // section so a closing '\'' is appended at the end.
          if ((name[pos++] == '\'') && (doubleBounded == 0)) singleBounded = 1;
          break;
          
        case 35:
          name[pos++] = (char)(0x60 | node.value);
          break;
          
        case 34:
          name[pos++] = (char)(0x40 | node.value);
          break;
          
        case 45:
          name[pos++] = (char)(node.value + 1072);
          break;
          
        case 44:
          name[pos++] = (char)(node.value + 1040);
          break;
          
        // Fallthrough ORs 4, 3, 2 or 1 groups into one char, consuming nodes as it goes; the
        // buffer starts zeroed, so OR acts as assignment.
        case 43:
          name[pos] |= (char)(node.value << 15);
          node = node.next;
        case 42:
          name[pos] |= (char)(node.value << 10);
          node = node.next;
        case 41:
          name[pos] |= (char)(node.value << 5);
          node = node.next;
        case 40:
          name[pos] |= (char)(node.value);
          pos++;
          break;
          
        // Each further data node shifts in 5 bits, e.g. nodes 1 and 3 give (1<<5)|3 = 35, printed
        // in decimal.
        case 38:
          
          int val = node.value;
          
          while (node.next != null) {
            if (node.next.value > 31) break;
            node = node.next;
            val = (val << 5) | node.value;
          }
          
          String s = Integer.toString(val);
          
          int l = s.length();
          s.getChars(0, l, name, pos);
          pos += l;
          // A following node means a label comes next, so "12.5" is rendered with its dot.
          if (node.next != null) name[pos++] = '.';
          
          break;
          
      }
      node = node.next;
    }
    
    // An unclosed quote is closed once at the very end.
    if (doubleBounded != 0) name[pos++] = '"';          // close double-quoted (if opened)
    else if (singleBounded != 0) name[pos++] = '\'';    // close single-quoted (if opened)
    
    text = new String(name, 0, pos);
    return text;
    
  }
  
  
  // Number of ':' separators of the normalized chain
  static int sizeOf(KeyPath kp) {
    normalize(kp);
    return kp.value;
  }
  
  
  // Remove repeated type tokens, count ':' separators and put that count into the head of the chain
  static void normalize(KeyPath kp) {
    // A negative head marks an unnormalized chain; any value ≥ 0 is taken as an existing count and
    // the chain is left untouched.
    if (kp.value >= 0) return;  // already normalized
    
    int      count = 0;      // separators count
    int      previous = -1;  // previous type token
    KeyPath  prev = kp;
    KeyPath  node = prev.next;
    
    while (node != null) {
      // Only type tokens can match previous, since previous is either -1 or above 31, so repeated
      // type tokens collapse to one.
      if (node.value == previous) {
        prev.next = node.next;  // drop repeated type token
      }
      else {
        
        prev = node;
        
        if (node.value > 31) {
          if (node.value < 56) {
            previous = node.value;
          }
          else {
            if (node.value == 57) count++;
            
            if (node.next == null) break; // end of name
            
            // Data directly after a separator gets an explicit 35 token, e.g. 35,a,57,b becomes
            // 35,a,57,35,b with count 1.
            if (node.next.value <= 31) {
              // characters after a separator get an explicit type token
              previous = 35;
              KeyPath  rest = node.next;
              prev.next = new KeyPath(previous);
              prev = prev.next;
              prev.next = rest;
            }
            else previous = -1;
          }
        }
        
      }
      node = prev.next;
    }
    kp.value = count;
  }
  
  
  /**
   * Equality is delegated to KeyPath.sameAs on the two full chains, head nodes included.
   */
  boolean matches(HierarchicalName hn) {
    return root.sameAs(hn.root);
  }
  
  
  /**
   * Decodes the number from the 38 node via packBits and the label from the data nodes after the
   * first 33 token; it returns -1 for names that are not hashed.
   */
  int getNumber() {
    
    if (number >= 0) return number;
    
    label = "";
    KeyPath  kp = root.next;
    
    if ((kp == null) || (kp.value != 38)) return -1;
    
    number = kp.packBits(31, 5);
    
    kp = kp.next;
    
    while (kp != null) {
      if (kp.value == 33) break;
      kp = kp.next;
    }
    
    if (kp != null) {
      StringBuffer sb = new StringBuffer();
      kp = kp.next;
      while (kp != null) {
        // Label characters are restored with 0x20, matching the 33 class, and reading stops at the
        // next type token.
        if (kp.value <= 31) {
          sb.append((char)(0x20 | kp.value));
          kp = kp.next;
          continue;
        }
        break;
      }
      label = sb.toString();
    }
    
    return number;
    
  }
  
  
  String getLabel() {
    getNumber();
    return label;
  }
  
  
  boolean isHashed() {
    return (root.next != null) && (root.next.value == 38);
  }
  
  
  boolean isDoubleQuoted() {
    return (root.next != null) && (root.next.value == 36);
  }
  
  
  boolean isSingleQuoted() {
    return (root.next != null) && (root.next.value == 37);
  }
  
  
  boolean isDollarNamed() {
    return (root.next != null) && (root.next.value == 52);
  }
  
  
  boolean isEmpty() {
    return root.next == null;
  }
  
  
  /**
   * With no separators the name itself is the first level; otherwise the split runs once and each
   * call wraps a clone of the cached piece.
   */
  HierarchicalName head() {
    
    if (separatorCount == 0) return this;
    if (suffixHead == null) splitAtSeparator();
    return new HierarchicalName(suffixHead);
    
  }
  
  
  HierarchicalName tail() {
    
    // A single-level name has no tail, and compareWith relies on this null to stop.
    if (separatorCount == 0) return null;
    if (suffix == null) splitAtSeparator();
    return new HierarchicalName(suffix);
    
  }
  
  
  HierarchicalName lastLevel() {
    
    if (separatorCount == 0) return this;
    if (prefixTail == null) splitAtSeparator();
    return new HierarchicalName(prefixTail);
    
  }
  
  
  HierarchicalName parent() {
    
    if (separatorCount == 0) return null;
    if (prefix == null) splitAtSeparator();
    return new HierarchicalName(prefix);
    
  }
  
  
  /**
   * Walks root once: the first ':' fills suffixHead and suffix, and the separatorCount-th ':'
   * marks where prefix and prefixTail divide.
   */
  void splitAtSeparator() {
    
    if (separatorCount == 0) {
      prefixTail = root;
      suffixHead = root;
      return;
    }
    
    int  count = 0;
    KeyPath  kp, separator;

    kp = root;
    while (kp.next != null) {
      if (kp.next.value == 57) {
        count++;
        if (count == 1) {
          separator = kp.next;
          // The chain is cut for a moment so appendCopy stops at the separator, and it is relinked
          // right after.
          kp.next = null;
          suffixHead = new KeyPath(0);
          suffixHead.appendCopy(root);
          suffix = new KeyPath();
          suffix.appendCopy(separator);
          kp.next = separator;
        }
        if (count == separatorCount) break;
      }
      kp = kp.next;
    }
    
    separator = kp.next;
    kp.next = null;
    // prefix keeps one separator fewer than the whole name.
    prefix = new KeyPath(root.value - 1);
    prefix.appendCopy(root);
    kp.next = separator;
    separator = kp.next;
    prefixTail = new KeyPath(0);
    // prefixTail points at the nodes after the last separator in root itself rather than at a new
    // chain.
    prefixTail.next = separator.next;
    
  }
  
  
  HierarchicalName(HierarchicalName hn, int separator, HierarchicalName tailName) {
    number = -1;
    join(hn, separator, tailName);
  }
  
  
  /**
   * Builds hn + separator + tailName as one chain; only 57 and 56 are accepted as separator
   * tokens.
   */
  void join(HierarchicalName hn, int separator, HierarchicalName tailName) {
    
    String sep;
    
    if (separator == 57) sep = "";
    else if (separator == 56) sep = " ";
    else throw new NonRecognizableConnectException();
    
    // The cached text is reused only when both parts already have one; otherwise text stays as
    // before.
    if ((hn.text != null) && (tailName.text != null)) {
      text = hn.text + sep + tailName.text;
    }
    
    // left is taken before root is replaced, which matters when hn is this, as in the (String,
    // char) constructor.
    KeyPath left = hn.root;
    // The new head starts with the sum of both counts; a ':' join adds one more below.
    KeyPath kp = new KeyPath(hn.root.value + tailName.root.value);
    KeyPath kp2 = kp.appendCopy(hn.root);
    kp2.next = new KeyPath(separator);
    kp2.next.appendCopy(tailName.root);
    separatorCount = hn.separatorCount + tailName.separatorCount;
    
    root = kp;
    
    if (separator != 57) return;
    
    // Append shortcuts for head/tail/lastLevel/parent
    root.value++;
    separatorCount++;
    
    if (root.value == 0) {
      suffixHead = root;
      suffix = tailName.root;
    }
    
    // When the tail has no separators, it is exactly the last level and hn's chain is the parent,
    // so those shortcuts are set without a split.
    if (tailName.root.value == 0) {
      prefixTail = tailName.root;
      prefix = left;
    }
    
  }
  
  
  /**
   * Splits on ' ' or ':' with StringTokenizer, which skips empty tokens; the first part is parsed,
   * and each later part is joined onto this, so "a:b:c" ends with separatorCount 2.
   */
  HierarchicalName(String s, char separator) {
       
    number = -1;
    
    int  sep;
    String  delimeter = new String(new char[] {separator});
    
    if (separator == ' ') sep = 56;
    else if (separator == ':') sep = 57;
    else throw new NonRecognizableNameException();
    
    StringTokenizer  st = new StringTokenizer(s, delimeter);
    boolean first = true;
    
    while (st.hasMoreTokens()) {
      s = st.nextToken();
      if (first) {
        parseName(s);
        first = false;
      }
      else {
        join(this, sep, new HierarchicalName(s));
      }
    }
    
  }
  
  
  // Compare whole HierarchicalName against other HN
  // If returns zero then whole name is identical to other
  int compareWith(HierarchicalName hn) {
    
    // Compares the first levels, then the tails; a name that runs out of levels first sorts lower,
    // e.g. "a" before "a:b".
    int  result;
    
    HierarchicalName hn1 = this;
    HierarchicalName hn2 = hn;
    
    while (true) {
    
      if (hn1 == null) return -1;
      if (hn2 == null) return 1;
      
      int size1 = hn1.countSeparators();
      int size2 = hn2.countSeparators();

      // Two single-level names fall straight through to compareTree.
      if ((size1 == 0) && (size2 == 0)) return hn1.compareTree(hn2);

      result = hn1.head().compareTree(hn2.head());
      if (result != 0) return result;

      hn1 = hn1.tail();
      hn2 = hn2.tail();

    }
    
  }
  
  
  /**
   * Compares in three stages: the part before the 38 token, then the number nodes up to the 33
   * label token, then the labels.
   */
  int compareTree(HierarchicalName hn2) {
    
    int  result;
    int  length1, length2;
    
    KeyPath  kp1 = root,
             kp2 = hn2.root,
             hash1 = kp1.find(38),
             hash2 = kp2.find(38);
    
    if (hash1 != null) kp1 = kp1.cloneUpTo(hash1);
    if (hash2 != null) kp2 = kp2.cloneUpTo(hash2);
    
    result = kp1.compareTo(kp2);
    
    // Identical hash references here mean both are null, i.e. neither name has a number and the
    // text part decided.
    if ((result != 0) || (hash1 == hash2)) return result;
    
    // A name with a number sorts after one without.
    if ((hash1 != null) && (hash2 == null)) return 1;
    if ((hash1 == null) && (hash2 != null)) return -1;
    
    kp1 = hash1;
    kp2 = hash2;
    
    KeyPath  tail1 = kp1.find(33);
    KeyPath  tail2 = kp2.find(33);
    
    if (tail1 != null) kp1 = kp1.cloneUpTo(tail1);
    if (tail2 != null) kp2 = kp2.cloneUpTo(tail2);
    
    length1 = kp1.size();
    length2 = kp2.size();
    
    // A shorter number chain sorts first, and only chains of equal size are compared node by node.
    if (length1 == length2) result = kp1.compareTo(kp2);
    else {
      if (length1 < length2) result = -1;
      else if (length1 > length2) result = 1;
    }
    
    if ((result != 0) || (tail1 == tail2)) return result;
    
    // A missing label sorts before any label.
    if ((tail1 != null) && (tail2 == null)) return 1;
    else if ((tail1 == null) && (tail2 != null)) return -1;
    else return tail1.compareTo(tail2);
    
  }
  
  
  // Number of ':' separators in the name
  int countSeparators() {
    // Normalizes root in place and returns the count stored in its head.
    return sizeOf(root);
  }
  
  
  int firstType() {
    return (typeAt(0));
  }
  
  
  // Type token in effect at the given node position, -1 past the end of the chain
  int typeAt(int index) {
    // Tracks the last type token seen, e.g. for chain 36,x,y index 2 gives 36; an index past the
    // end gives -1.
    int  result = -1;
    int  count = 0;
    KeyPath  kp = root.next;
    while (kp != null) {
      if (kp.value > 31) result = kp.value;
      if (count++ == index) return result;
      kp = kp.next;
    }
    return -1;
  }
  
  
  /**
   * Prefix types map straight to their leading char; otherwise a one-character chain is built and
   * rendered, or the cached text is used.
   */
  char firstChar() {
    
    KeyPath  kp, kp2;
    
    kp = root.next;
    
    if (kp == null) return 0;
    
    int  type = kp.value;
    
    if (type == 52) return '$';
    if (type == 36) return '"';
    if (type == 37) return '\'';
    if (type == 38) return '#';
    if (type == 57) return ':';
    
    // The temporary chain holds the type token, then the first character's groups: 4 for 43, 3 for
    // 42, 2 for 41 and 1 otherwise.
    kp2 = new KeyPath(0);
    kp2.next = new KeyPath(type);
    kp2.next.next = new KeyPath(kp.next.value);

    switch (type) {

      case 43:

        kp = kp.next;
        kp2.last().next = new KeyPath(kp.next.value);

      case 42:

        kp = kp.next;
        kp2.last().next = new KeyPath(kp.next.value);

      case 41:

        kp = kp.next;
        kp2.last().next = new KeyPath(kp.next.value);
    }

    if (text == null) return new HierarchicalName(kp2).toString().charAt(0);
    
    return text.charAt(0);
    
  }
  
  
  // Convert given name to well formed HN form
  static String canonicalize(String s) {
    // Only names that parse as hashed numbers are returned in rendered form, e.g. "#12.50" comes
    // back with label "5"; all other names give null.
    HierarchicalName  hn1 = new HierarchicalName(s);
    if (hn1.isHashed()) return hn1.toString();
    return null;
  }
  
  
  static boolean isValid(String name) {
    return (canonicalize(name) != null);
  }
  
  
  /**
   * True only for '$' followed by one or more ASCII letters.
   */
  static boolean isDollarName(String name) {
    
    int length = name.length();
    
    if (length == 0) return false;
    if ((name.charAt(0) != '$') || (length == 1)) return false;
    
    for (int j = 1; j < length; j++) {
      char ch = name.charAt(j);
      if ((ch < 'A') || ((ch > 'Z') && (ch < 'a')) || (ch > 'z')) return false;
    }
    
    return true;
    
  }
  
  
  /**
   * Concatenates the decimal value of every node after the head, type tokens and data alike.
   */
  String typeCodes() {
    StringBuffer sb = new StringBuffer();
    KeyPath  kp = root.next;
    while (kp != null) {
      sb.append(kp.value);
      if (kp.next != null) sb.append("");
      kp = kp.next;
    }
    return sb.toString();
  }
  
  
  /**
   * XORs each char with a key picked by its position modulo 5; applying it twice returns the
   * input.
   */
  private static String decryptLiteral(String s) {

    char[] chars = s.toCharArray();
    int len = chars.length;
    
    for (int i = 0; i < len; i++) {
      int keyChar;
      switch (i % 5) {
        case 0:
          keyChar = 0x25;   // '%'
          break;
        case 1:
          keyChar = 0x26;   // '&'
          break;
        case 2:
          keyChar = 0x7A;   // 'z'
          break;
        case 3:
          keyChar = 0x7C;   // '|'
          break;
        default:
          keyChar = 0x04;
      }
      chars[i] = (char)(chars[i] ^ keyChar);
    }
    
    return new String(chars);

  }
  
  
  
}
