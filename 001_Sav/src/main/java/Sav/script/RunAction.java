/*
 * Gathers the non-null current Node of each Cursor in a DataList at construction. run commits the
 * target Node first, then each gathered Node in order, stopping early once Node.flag is nonzero.
 */
package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.IOException;

/**
 * Collect and run Node action.
 */
class RunAction extends Action
{

	RunAction(ListAssign rangeCollector, DataList dataList, Node node)
	{
		items = new DataList();
		target = node;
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
		target.commit();
		Node node = (Node) items.getFirst();
		while (items.hasCurrent()) {
			node.commit();
			node = (Node) items.getNext();
			if (Node.flag != 0)
				break;
		}
	}

	Node target;
	DataList items;
}
