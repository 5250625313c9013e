package Sav.TParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Each escape is longer than its character, so the buffer starts at the input's length and grows
 * as escapes are appended.
 */
public class Code {

 /**
  * Escapes a text for HTML, also inside a quoted attribute value.
  * @param s  a text, may be null.
  * @return the text with &amp; &lt; &gt; " ' escaped; "" for null.
  */
  public static String toHTMLText(String s) {
    if (s == null)
      return "";
    StringBuffer b = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':  b.append("&amp;");  break;
        case '<':  b.append("&lt;");   break;
        case '>':  b.append("&gt;");   break;
        case '"':  b.append("&quot;"); break;
        case '\'': b.append("&#39;");  break;
        default:   b.append(c);
      }
    }
    return b.toString();
  }

 /**
  * Encodes a text as a value of a URL query string (UTF-8).
  * @param s  a text.
  * @return the encoded text.
  */
  public static String toQueryString(String s) {
    // The form encoding of URLEncoder turns a blank into '+', not "%20".
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

}
