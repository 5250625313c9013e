/*
 * Holds a source node, an optional target node, and range and flag values, and chooses between
 * single-node and pair handling. dispatch takes the single-node path when the target is missing or
 * is the same object as the source. A distinct target takes the pair path only if
 * source.isCompatible(target) holds; otherwise nothing is dispatched. Subclasses supply both
 * handlers.
 */
package Sav.script;

import java.io.IOException;

abstract class Dispatcher
{
    Node        source;
    Node        target;
    int         start;
    int         end;
    int         current;
    int         flags;



    Dispatcher (Node t, int iStart, int flags)
    {
        source = t;
        start = iStart;
        this.flags = flags;
    }
    Dispatcher (Node current, Node reference,
         int iStart, int iEnd, int flags )
    {
        this.source = current;
        this.target = reference;
        start = iStart;
        end = iEnd;
        this.flags = flags;
        this.current = flags;
    }
    void dispatch () throws IOException
    {
        if ( target == null || target == source)
        {
            dispatchOne (source);
            return;
        }
        if (source.isCompatible (target))
        {
            dispatchPair (source, target);
            return;
        }
    }

    abstract void dispatchOne (Node t) throws IOException;

    abstract void dispatchPair (Node t0, Node t1) throws IOException;
    public static boolean debug = false;



}
