/*
 * Base loop for the walkers: run iterates a node's children from the sink's start position,
 * calling accept once before the loop, emit for each child and finish afterwards. Subclass
 * constructors set node and then call run themselves.
 */
package Sav.script;

import java.io.IOException;

abstract class Walker {
	Node node;
	ChildIterator cursor;
	Node entry;
	private final Dispatcher sink;
	
	Walker(Dispatcher sink) { this.sink = sink; }
	
	void run() throws IOException {
		cursor = new ChildIterator(node, sink.start);
		// A false accept skips both the children and finish.
		if (!accept())
			return;
		while (cursor.hasNext()) {
			entry = cursor.nextNode();
			if (emit())
				continue;
			if (Node.flag == 0)
				break;
			return;
		}
		finish();
		return;
	}
	
	boolean accept() throws IOException {
		return true;
	}
	
	boolean emit() throws IOException {
		sink.dispatchOne(entry);
		return true;
	}
	
	void finish() throws IOException {}
}
