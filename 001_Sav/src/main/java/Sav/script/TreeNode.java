/*
 * A singly linked list cell holding a Node. clone copies the whole chain of cells recursively,
 * while each cell's node reference stays shared with the original.
 */
package Sav.script;

class TreeNode implements Cloneable {
	TreeNode next;
	Node node;
	
	TreeNode() { this.next = null; this.node = null; }
	TreeNode(Node node) { this.next = null; this.node = node; }
	
	public Object clone() {
		TreeNode result = null;
		
		try {
			result = (TreeNode) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		if (next != null)
			result.next = (TreeNode) next.clone();
		return result;
	}
}
