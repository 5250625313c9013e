/*
 * Collects the current node of each non-null cursor in the given list at construction, then
 * commits those nodes in the same order when run.
 */
package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.IOException;

class ChainRunner extends Action
{

    DataList items = new DataList();
    ChainRunner (ListMerge m, DataList list)
    {
        Cursor c = (Cursor)list.getFirst();
        for ( ; list.hasCurrent(); c = (Cursor)list.getNext() )
            if ( c != null && c.current != null )
                items.add (c.current);
    }
    void run() throws IOException
    {
        Node t = (Node)items.getFirst();
        for ( ; items.hasCurrent() ; t = (Node)items.getNext() )
            t.commit();
    }
}
