/*
 * Base for diagnostic messages that record where a problem lies and print themselves as soon as
 * they are equipped. The statement-based equip derives the line and column from the statement
 * text. The other equip takes them directly from the caller. toString assembles the name, data
 * file and offset, line and column, and message, adding each part only when it is present.
 */
package Sav.script;

import java.io.File;

public abstract class Warning
{
    /*
     * Generic object containing a warning message
     */
    int stmBegin;
    int pos;
    String  name;
    File fData;
    int pData;
    int  pSource;
    int   iLine;
    int   iPos;
    String message;

    /**
     * position is an index into stm.text and must not be less than stm.begin() for the line count
     * to apply.
     */
    void equip (String qualifier, Statement stm, int position, String message)
    {
        this.name = qualifier;
        this.pSource = stm.pSource;
        this.fData = stm.getFData();
        this.pData = stm.getPData();
        this.pos = position;
        this.message = message;

        stmBegin = stm.expressBegin();
        iLine = stm.getLineNumber();

        for (int i = stm.begin(); i < position; i++)
            if (stm.text.charAt(i) == '\n')
                ++iLine;
        // The column is 1-based and counts characters back to the previous '\n' or '\r'; in the
        // same example, 'c' is counted and the '\n' stops the count, giving column 2.
        iPos = 1;
        for (int i = position - 1; i >= 0; i--)
        {
            char c = stm.text.charAt(i);
            if (c == '\n' || c == '\r')
                break;
            ++iPos;
        }
        // Messages from nested statements go through the enclosing statement's session rather than
        // their own.
        if (stm.root != null)
        {
            stm.root.ss.printMessage(toString());
            return;
        }
        stm.ss.printMessage(toString());
    }
    void equip (Session s, String qualifier,
                  int pSource,
                  File fData,
                  int pData,
                  int iL, int iP, String message)
    {
        this.name = qualifier;
        this.message = message;
        this.iLine = iL;
        this.iPos = iP;
        this.fData = fData;
        this.pData = pData;
        this.pSource = pSource;
        // A stmBegin of -1 marks a warning that is not tied to any statement, and pos is derived
        // as the column minus one.
        this.stmBegin = -1;
        this.pos = iP - 1;
        s.printMessage (toString());
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer(name);
        // A zero pData, iLine or iPos is treated as absent and is left out of the text.
        if (fData != null || pData != 0)
        {
            sb.append(decodeString("")); //$NON-NLS-1$
            if (fData != null)
            {
                sb.append(fData.getName());
            }
            if (pData != 0)
            {
                sb.append(decodeString("")).append(pData); //$NON-NLS-1$
            }
        }

        if (iLine != 0 || iPos != 0)
        {
            sb.append(decodeString("")); //$NON-NLS-1$
            if (iLine != 0)
            {
                sb.append(iLine);
            }
            sb.append(decodeString("")); //$NON-NLS-1$
            if (iPos != 0)
            {
                sb.append(iPos);
            }
            sb.append(")"); //$NON-NLS-1$
        }
        if (message != null)
        {
            sb.append(decodeString("")); //$NON-NLS-1$
            sb.append(message);
        }
        return sb.toString();
    }

    public String name()
    {
        return name;
    }

    /**
     * With a data file this returns pSource; otherwise it returns pData plus the offset pos, for
     * example 100 + 7 = 107.
     */
    public int position()
    {
        if (fData != null)
            return pSource;
        return pData + pos;
    }

    public String message()
    {
        return message;
    }

    /**
     * Returns a string of the same length with each character XORed by a key chosen from its index
     * modulo 5.
     */
    private static String decodeString(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        for (int len = chars.length; i < len; i++) {
            char c = chars[i];
            int key;
            switch (i % 5) {
                case 0: key = 117; break;
                case 1: key = 94; break;
                case 2: key = 32; break;
                case 3: key = 63; break;
                default: key = 62; break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars);
    }
}
