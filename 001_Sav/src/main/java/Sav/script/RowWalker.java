/*
 * Probes a node against a row for a ListProbe and stops walking once the shared flag is set.
 */
package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.IOException;

class RowWalker extends Walker {
	DataList row;
	private final ListProbe state;
	
	RowWalker(ListProbe state, Node node, DataList row) throws IOException {
		super(state);
		this.state = state;
		this.node = node;
		this.row = row;
		run();
	}
	
	boolean accept() throws IOException {
		this.cursor.setListener(this.state.prober);
		if (this.node.hasGreater(this.row.commonType))
			if (this.node.endsAt(this.state.start, this.state.flags)) {
				this.row = this.state.probe(this.cursor, this.node, this.row);
				// An empty probed row sets the shared flag. Because accept and each emit return
				// its negation, the walk stops at that point, and it also never starts if the flag
				// was already set.
				if (this.row.isEmpty())
					this.state.flag = true;
			}
		return !this.state.flag;
	}
	
	boolean emit() throws IOException {
		this.state.dispatchOne(entry);
		return !this.state.flag;
	}
}
