/*
 * Gathers the current node of each non-null cursor in the first list, followed by each non-null
 * node of the second list, and commits all of them in that order when run.
 */
package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.IOException;

class MergedRunner extends Action
{

    DataList items = new DataList();
    MergedRunner (ListCopy cp, DataList curList, DataList list)
    {
        Cursor cursor = (Cursor)curList.getFirst();
        while ( curList.hasCurrent() )
        {
            if ( cursor != null && cursor.current != null )
                items.add (cursor.current);
            // The advance comes at the end of the loop body, so the cursor fetched before the loop
            // is examined too.
            cursor = (Cursor)curList.getNext();
        }
        Node t = (Node)list.getFirst();
        for ( ; list.hasCurrent(); t = (Node)list.getNext())
        {
            if ( t != null )
                 items.add (t);
        }
    }
    void run() throws IOException
    {
        Node t = (Node)items.getFirst();
        for ( ; items.hasCurrent() ; t = (Node)items.getNext())
            t.commit();
    }
}
