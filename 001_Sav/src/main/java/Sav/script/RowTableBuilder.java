/*
 * Collects the rows of one table in memory, using the rows, headers and current fields inherited
 * from TableFile. Row 0 is a header row whose first cell is headerText() and whose later cells are
 * column names. Each later row begins with an element name or a text value. Elements with
 * attributes fill named columns and add a column to the header when a name is new. Attribute-less
 * elements with the same name are stored only once.
 */
package Sav.script;

import java.io.File;
import java.util.Vector;

import org.xml.sax.Attributes;

class RowTableBuilder extends TableFile {

    RowTableBuilder(File root, Vector levels) {
        super(root, levels);
    }

    /**
     * Text, where name is null, becomes a one-cell row, and an element becomes a named row. The
     * return value is always -1.
     */
    int handleElement(String text, String name, Attributes attributes) {
        if (name == null)
            addRow(text);
        else
            addRowWithAttributes(name, attributes);
        return -1;
    }

    /**
     * The header row is created with the first row added, so data rows never exist without it.
     */
    void addRow(String text) {
        Vector row = new Vector();
        row.addElement(text);
        if (rows.size() == 0) {
            current = new Vector();
            String header = headerText();
            current.addElement(header);
            rows.addElement(current);
        }
        rows.addElement(row);
    }

    void addRowWithAttributes(String name, Attributes attributes) {
        Vector row = new Vector();
        // First row of the table: each attribute becomes a header column and a cell, in attribute
        // order.
        if (rows.size() == 0) {
          {
            current = new Vector();
            String header = headerText();
            current.addElement(header);
            row.addElement(name);
            rows.addElement(current);
            rows.addElement(row);
            if (attributes == null)
              return;
            int n = attributes.getLength();
            for (int i = 0; i < n; i++) {
                String s = attributes.getLocalName(i);
                String val = attributes.getValue(i);
                // Two attribute names are renamed to fixed column names. For the second of them,
                // and for every other attribute, single quotes in the value become double quotes.
                if (s.equals(decodeString(""))) {
                    s = decodeString("");
                }
                else if (s.equals(decodeString(""))) {
                    s = decodeString("");
                    String val2 = val.replace('\'', '"');
                    val = ""+val2+"";
                }
                else {
                    String val2 = val.replace('\'', '"');
                    val = ""+val2+"";
                }
                current.addElement(s);
                row.addElement(val);
            }
          }
        }
        else if (attributes == null || attributes.getLength() == 0) {
          {
            // An element without attributes is skipped when a data row, from index 1 below
            // rowCount(), already begins with the same name.
            int n = rowCount();
            for (int i = 1; i < n; ++i) {
                String s = (String) ((Vector) rows.elementAt(i))
                                                       .elementAt(0);
                if (name.equals(s))
                  {
                    return;
                  }
            }
            row.addElement(name);
            rows.addElement(row);
          }
        }
        else {
          {
            // The row starts as the name followed by one null per existing column, so it is as
            // wide as the header before any attribute is placed.
            row.addElement(name);
            rows.addElement(row);
            int n = currentSize();
          {
            for (int i = 1; i < n; ++i)
              {
                row.addElement(null);
              }

          {
            // first column not yet filled by an attribute of this row
            int first = 1;
            int count = attributes.getLength();
            for (int i = 0; i < count; i++) {
                String s = attributes.getLocalName(i);
                String val = attributes.getValue(i);
                if (s.equals(decodeString(""))) {
                    s = decodeString("");
                }
                else if (s.equals(decodeString(""))) {
                    s = decodeString("");
                    String val2 = val.replace('\'', '"');
                    val = ""+val2+"";
                }
                else {
                    String val2 = val.replace('\'', '"');
                    val = ""+val2+"";
                }

                int j;
                // The search starts at first because the columns before it were just filled by
                // this row's earlier attributes. Example: header [h, id, x] gives n 3 and row
                // [name, null, null]. Attribute id matches column 1 and first becomes 2. Attribute
                // y matches nothing, so n becomes 4, y joins the header and the row becomes [name,
                // idValue, null, yValue].
                for (j = first; j < n; ++j) {
                    Object col = current.elementAt(j);
                    if (col.equals(s)) {
                        break;
                    }
                }

                // The new column is appended to both header and row, which stay equal in length
                // because the row was padded to n.
                if (j == n) {
                    ++n;
                    current.addElement(s); // col name
                    row.addElement(val);
                }
                else {
                    row.setElementAt(val, j);
                }
                if (j == first) {
                    ++first;
                }
            }
          }
          }
          }
        }
    }

    /**
     * Joins the header entries, leaving out a null first entry, with a separator only once
     * something has been written, and adds a fixed ending. A null first entry that is the only
     * entry is replaced by a fixed name. headers needs at least one entry, since elementAt(0)
     * throws on an empty Vector.
     */
    String fileName() {
        int n = headers.size();
        StringBuffer sb = new StringBuffer();
        int i = 0;
        String s1 = (String) headers.elementAt(0);
        if (s1 != null) {
            sb.append(s1);
        }
        else if (n == 1) {
            sb.append(decodeString(""));
        }
        for (++i; i < n; ++i) {
            if (sb.length() != 0)
                sb.append("");
            sb.append(headers.elementAt(i));
        }
        sb.append(decodeString(""));
        return sb.toString();
    }

    /**
     * Same join as fileName but with no fixed ending and no replacement for a lone null entry, so
     * it can return an empty string.
     */
    String headerText() {
        int n = headers.size();
        StringBuffer sb = new StringBuffer();
        int i = 0;
        String s1 = (String) headers.elementAt(0);
        if (s1 != null) {
            sb.append(s1);
        }

        for (++i; i < n; ++i) {
            if (sb.length() != 0)
                sb.append("");
            sb.append(headers.elementAt(i));
        }
        return sb.toString();
    }
    private static String decodeString(String s) {
        char[] b = s.toCharArray();
        for(int i=0,n=b.length; i<n; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 22;
                    break;
            }
            b[i] = (char)(b[i]^key);
        }
        return new String(b);
    }
}
