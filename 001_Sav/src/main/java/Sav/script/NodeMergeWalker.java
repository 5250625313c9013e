package Sav.script;

import java.io.IOException;

class NodeMergeWalker extends Walker {
	private final DualStep handler;
	TrieNode source;
	TrieNode entryRef;
	boolean savedFlag;
	
	NodeMergeWalker(DualStep handler, TrieNode node, TrieNode source) throws IOException {
		super(handler);
		this.handler = handler;
		this.node = node;
		this.source = source;
		run();
	}
	
	void run() throws IOException {
		if (source.kind == 1
			&& source.firstIndex == node.minKey) {
			source = source.getChild(source.firstIndex);
			handler.dispatchAlt(this.node, source);
			return;
		}
		cursor = new Walker2(source, handler.start);
		cursor.left = this.node;
		while (cursor.hasNext()) {
			entryRef = cursor.nextNode();
			if (emit())
				continue;
			if (TrieNode.flag == 0)
				break;
			return;
		}
		finish();
		return;
	}
	
	boolean emit() throws IOException {
		savedFlag = handler.matched;
		handler.matched = false;
		entry = new TrieNode(handler.store, this.node.minKey);
		this.node.setChild(entryRef.key, entry);
		handler.dispatchAlt(entry, entryRef);
		if (!handler.matched) {
			this.node.removeChild(entryRef.key);
			handler.matched = savedFlag;
		}
		
		return true;
	}
	
	void finish() throws IOException {
		if (source.matchRange(handler.start, handler.end, handler.flags))
			handler.matched |= this.node.insertSemicolon();
	}
}
