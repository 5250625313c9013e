/*
 * A dispatcher that starts dispatching as soon as it is built. A single node goes to a
 * FilterWalker and a compatible pair goes to a MergeScan, in each case only when ensureLoaded
 * returns nonzero for every node involved.
 */
package Sav.script;

import java.io.IOException;

class DefaultDispatcher extends Dispatcher
{

    boolean      handled;

    DefaultDispatcher(Node t, int iStart, int flags)
        throws IOException {
        super(t, iStart, flags);
        dispatch();
    }

    DefaultDispatcher(Node current, Node reference, int i, int end, int flags)
        throws IOException {
        super(current, reference, i, end, flags);
        dispatch();
    }

    void dispatchOne(Node t) throws IOException
    {
        if (t.ensureLoaded() != 0)
            new FilterWalker(this, t);
    }
    void dispatchPair(Node t1, Node t2) throws IOException
    {
        if (t1.ensureLoaded() != 0 && t2.ensureLoaded() != 0)
            new MergeScan(this, t1, t2);
    }


}
