/*
 * Copies the non-null current Node of each Cursor in a DataList when constructed, then commits
 * each copied Node in order when run; both loops stop early once Node.flag is nonzero.
 */
package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.IOException;

/**
 * Collect Node action.
 */
class CollectAction extends Action
{

	CollectAction(ListWalk scope, DataList dataList)
	{
		items = new DataList();
		Cursor item = (Cursor) dataList.getFirst();
		while (dataList.hasCurrent()) {
			if (item != null && item.current != null)
				items.add(item.current);
			item = (Cursor) dataList.getNext();
			if (Node.flag != 0)
				break;
		}
	}

	void run() throws IOException
	{
		Node node = (Node) items.getFirst();
		while (items.hasCurrent()) {
			node.commit();
			node = (Node) items.getNext();
			if (Node.flag != 0)
				break;
		}
	}

	DataList items;
}
