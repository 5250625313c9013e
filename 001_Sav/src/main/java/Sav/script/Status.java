/*
 * Abstract output sink that remembers the last line it was given and when; subclasses supply
 * println and flush. set stamps the current date, stores the text and prints it, prefixed by the
 * date and a separator when useDate is on. clear flushes and then drops the stored line, so get
 * returns null afterwards.
 */
package Sav.script;

import java.util.Date;

public abstract class Status implements Printer
{
    /*
     * Generic object of various types of output independently on the
     * current GUI.
     */
    boolean useDate;
    Date date;
    protected String content;

    public abstract void println(String sLine);

    public abstract void flush();


    public void useDate(boolean b)
    {
        useDate = b;
    }

    public Date date()
    {
        return date;
    }

    public void set(String sLn)
    {
        content = sLn;
        // The date is refreshed on every set whatever useDate says, so date() reports the time of
        // the last set even when it was not printed.
        date = new Date();
        if (useDate)
        {
            println(date + decodeString("") + content);
            return;
        } else
        {
            println(content);
            return;
        }
    }

    public String get()
    {
        return content;
    }

    public void clear()
    {
        flush();
        content = null;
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
                case 0: key = 39; break;
                case 1: key = 68; break;
                case 2: key = 40; break;
                case 3: key = 105; break;
                default: key = 24; break;
            }
            chars[i] = (char) (c ^ key);
        }
        return new String(chars);
    }
}
