/*
 * Walks the non-null children of a Node as a singly linked TreeNode list that starts at a dummy
 * head, with tail marking the last entry returned. The constructors choose which Node is right,
 * and fillRange copies right's children in an index range into the list. Before each advance,
 * nextNode calls commit. When MemoryMonitor allows it, using the ticket taken at construction,
 * commit commits the index range on right and left and then runs the listener Action.
 */
package Sav.script;

import Sav.Auxiliary.Long1;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.NoSuchElementException;

/**
 * Linked enumeration over the children of one or two Node's,
 *	captured when ChildIterator is constructed.
 * @see Action
 */
class ChildIterator
{
    ChildIterator()
    {
    }

    ChildIterator(Node node, int toIndex)
    {
        right = node;
        if (node.firstIndex <= toIndex)
            fillRange(toIndex);
    }

    ChildIterator(Node node, Node node2, int toIndex)
    {
        // right becomes node only when node.kind is smaller and Node.flag is 0; for example, kinds
        // 1 and 2 make the kind-1 node right, so fillRange takes its single-child path.
        if (node.kind < node2.kind) {
            right = node;
            left = node2;
            if (Node.flag != 0) {
                left = node;
                right = node2;
            }
        } else {
            left = node;
            right = node2;
        }
        // If either firstIndex is greater than toIndex, the list stays empty and hasNext returns
        // false.
        if (node.firstIndex <= toIndex && node2.firstIndex <= toIndex)
            fillRange(toIndex);
    }

    void fillRange(int toIndex)
    {
        if (right.kind == 1) { // single child
            head.next = new TreeNode(right.onlyChild);
        } else {			
			int i, j;
			if(right.caseBit==0 && Node.flag==0){
				i = right.firstIndex;
				j = right.lastIndex;
			} else {
				// Indices are masked to a 0-31 slot; for example, firstIndex 33, lastIndex 40 and
				// toIndex 37 give i=1 and j=37&31=5.
				i = right.firstIndex & 0x1f;
				if(right.lastIndex <= toIndex && Node.flag==0)
					j = right.lastIndex & 0x1f;	
				else
					j = toIndex & 0x1f;	
			}		
            for (; i <= j && Node.flag==0; i++) {
                if (right.children[i] != null || Node.flag!=0) {
                    tail.next = new TreeNode(right.children[i]);
                    tail = tail.next;
                }
            }
            tail = head;
        }
    }

    boolean hasNext()
    {
        return tail.next != null;
    }

    Object next()
    {
        try {
            return nextNode();
        }
        catch (IOException ioexception) {
            throw new UncheckedIOException(ioexception);
        }
    }

    void reset()
    {
        head.next = null;
        tail = head;
    }

    Node nextNode() throws IOException
    {
        if (tail.next == null)
            throw new NoSuchElementException();
        // commit works on the entry returned by the previous call, before tail moves on to the
        // next one.
        commit(ticket);
        tail = tail.next;
        return tail.node;
    }

    void setListener(Action action)
    {
        listener = action;
    }

    Action wrap(Action action)
    {
        return action;
    }

    void commit(Long1 ticket) throws IOException
    {
        if (tail.node == null || !MemoryMonitor.checkMemory(ticket))
            return;
        int from = right.firstIndex & 0x1f;
        int to = tail.node.key & 0x1f;
        right.commitRange(from, to);
        if (left != null) {
            left.commitRange(from, to);
        }
        if (listener != null)
            listener.run();
        MemoryMonitor.collectGarbage(ticket);
    }

    Node left;
    Node right;
    Long1 ticket = MemoryMonitor.snapshotMemory();
    TreeNode head = new TreeNode();
    TreeNode tail = head;
    Action listener;
}
