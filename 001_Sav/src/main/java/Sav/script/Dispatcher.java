package Sav.script;

import java.io.IOException;

abstract class Dispatcher
{
    Node        first;
    Node        second;
    int         start;
    int         end;
    int         current;
    int         flags;



    Dispatcher (Node t, int iStart, int flags)
    {
        first = t;
        start = iStart;
        this.flags = flags;
    }
    Dispatcher (Node current, Node reference,
         int iStart, int iEnd, int flags )
    {
        this.first = current;
        this.second = reference;
        start = iStart;
        end = iEnd;
        this.flags = flags;
        this.current = flags;
    }
    void dispatch () throws IOException
    {
        if ( second == null || second == first)
        {
            dispatchOne (first);
            return;
        }
        if (first.isCompatible (second))
        {
            dispatchPair (first, second);
            return;
        }
    }

    abstract void dispatchOne (Node t) throws IOException;

    abstract void dispatchPair (Node t0, Node t1) throws IOException;
    public static boolean debug = false;



}
