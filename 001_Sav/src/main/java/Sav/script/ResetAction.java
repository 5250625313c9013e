/*
 * Commits one Node, then marks it dirty and sets its dataLength to zero.
 */
package Sav.script;

import java.io.IOException;

/**
 * Reset Node action.
 */
class ResetAction extends Action
{

	ResetAction(CountedStep rangeBuilder, Node node)
	{
		target = node;
	}

	void run() throws IOException
	{
		target.commit();
		target.dirty = true;
		target.dataLength = 0;
	}

	Node target;
}
