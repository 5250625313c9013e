package Sav.script;

import Sav.Auxiliary.DataList;

import java.io.IOException;

// JoinPair abstracts a pair of KeyPath+Node tree positions for uniform batch operations.
// When right is absent only leftNode is set; otherwise rightNode may be set as well.
class JoinPair {
    
    // Source cursor
    Cursor left;
    
    // Second cursor for binary join; null for single-key lookups
    Cursor right;
    
    // Path from root to the pair's position
    KeyPath span;
    
    // Tree node at left's position; null if path is invalid
    Node leftNode;
    
    // Tree node at right's position; null for single-key form
    Node rightNode;
    
    // Result of leftNode.compareWith(rightNode)
    int order;
    
    // Single-key form; sets leftNode directly with no second node
    JoinPair(Cursor left) throws IOException {
        this.left = left;
        if(!left.isValid())
            return;
        span = this.left.head;
        leftNode = this.left.leaf;
    }
    
    // Two-key form; classifies the two positions by their shared prefix
    JoinPair(Cursor left, Cursor right) throws IOException {
        this.left = left;
        this.right = right;
        if(!this.left.isValid() || !this.right.isValid())
            return;
        KeyPath leftKey = this.left.head;
        Node leftTree = this.left.leaf;
        KeyPath rightKey = this.right.head;
        Node rightTree = this.right.leaf;
        if(leftTree == rightTree) {
            span = leftKey;
            leftNode = leftTree;
            return;
        }
        if(!leftTree.isCompatible(rightTree))
            return;
        KeyPath leftSuffix = new KeyPath();
        KeyPath rightSuffix = new KeyPath();
        if(!leftKey.matchPrefix(rightKey, leftSuffix, rightSuffix))
            return;
        classify: {
            if(leftSuffix.next != null) {
                // left's remaining path is looked up in rightTree
                span = leftKey;
                leftNode = leftTree;
                rightNode = rightTree.find(leftSuffix);
                if(Node.flag == 0)
                    break classify;
            }
            if(rightSuffix.next != null) {
                // right's remaining path is looked up in leftTree
                span = rightKey;
                leftNode = leftTree.find(rightSuffix);
                rightNode = rightTree;
                if(Node.flag == 0)
                    break classify;
            }
            span = new KeyPath();
            leftNode = leftTree;
            rightNode = rightTree;
        }
        if(leftNode == null || rightNode == null) {
            leftNode = null;
            rightNode = null;
            span = null;
            return;
        }
        order = leftNode.compareWith(rightNode);
        if(order == 0)
            rightNode = null;
    }
    
    // Return a Cursor over what the two nodes match under key, each side ended by its flags and count
    // Returns an invalid Cursor if leftNode is null
    Cursor fetchRange(int key, int flags, int otherFlags, int count, int otherCount) throws IOException {
        if(leftNode == null)
            return new Cursor();
        if(rightNode == null)
            // Single-key form: uses key and count only
            return wrapNode(leftNode.newBranch(key, count));
        return wrapNode(leftNode.newRangeBranch(rightNode, key, flags, otherFlags, count,
                otherCount, left.autoCommit, right.autoCommit));
    }
    
    // Attach newTree at this pair's span in its context's tree; returns a Cursor over newTree's context
    Cursor wrapNode(Node newTree) throws IOException {
        if(newTree == null)
            return new Cursor();
        Cursor result = new Cursor(newTree.context);
        Node context = newTree.context.cursor;
        if(span.next == null) {
            // Empty span: newTree becomes the context tree
            context.context.cursor = newTree;
            newTree.cacheSlot = context.cacheSlot;
        } else {
            // Walk span and replace the child with newTree, then update the ancestors
            Node current = context.insertPath(span);
            int symbol = current.key;
            Node trie = current.parent;
            trie.setChild(symbol, newTree);
            trie.markDirty();
            Node param = newTree.parent;
            while(param != null) {
                param.propagateWeight();
                param = param.parent;
                if(Node.flag != 0)
                    break;
            }
        }
        return result;
    }
    
    // Test whether the two nodes match under key, flags, otherFlags and count
    // Returns false if leftNode is null; true if rightNode is null (single-key form)
    boolean containsRange(int key, int flags, int otherFlags, int count) throws IOException {
        if(leftNode == null)
            return false;
        if(rightNode == null)
            return true;
        return leftNode.matchesRange(rightNode, key, flags, otherFlags, count);
    }
    
    // Apply hasRange with key and count at this pair's node; returns true on success
    boolean removeRow(int key, int count) throws IOException {
        if(leftNode == null)
            return false;
        if(!leftNode.hasRange(key, count))
            return false;
        if(leftNode.kind == 0 && span.next != null)
            // Node of kind 0 below the root: remove the emptied nodes along the span path from the left cursor
            left.current.pruneEmptyPath(span);
        left.refreshCache();
        return true;
    }
    
    // Two-key variant of removeRow; falls back to removeRow(key, count) in single-key form
    boolean removeRowAt(int key, int flags, int count) throws IOException {
        if(rightNode == null)
            return removeRow(key, count);
        if(order > 0) {
            // Build a fresh tree from rightNode over the range and use it as rightNode
            Node trie = new DataStore().cursor;
            trie.matchesUpTo(rightNode, key, flags, count);
            rightNode = trie;
        }
        if(!leftNode.hasRangeWith(rightNode, key, flags, count))
            return false;
        if(leftNode.kind == 0 && span.next != null)
            left.current.pruneEmptyPath(span);
        left.refreshCache();
        return true;
    }
    
    // Return a Cursor over the tree extracted for level/symbol; invalid Cursor if none
    Cursor fetchRow(int level, int symbol, DataList targets) throws IOException {
        if(leftNode == null)
            return new Cursor();
        Node trie = leftNode.collectNodes(level, symbol, targets);
        if(trie == null) {
            Cursor result = new Cursor();
            if(Node.flag == 0)
                return result;
        }
        return new Cursor(trie.context);
    }
    
    // Two-key variant of fetchRow
    Cursor fetchRowAt(int level, int flags, int count, DataList targets) throws IOException {
        if(rightNode == null)
            return fetchRow(level, count, targets);
        Node trie = leftNode.collectNodesFrom(rightNode, level, flags, count, targets);
        if(trie == null) {
            Cursor result = new Cursor();
            if(Node.flag == 0)
                return result;
        }
        return new Cursor(trie.context);
    }
    
    // Build a parallel list of invalid Cursor placeholders
    DataList blankRows(DataList source) {
        DataList result = new DataList();
        Cursor cursor = (Cursor)source.getFirst();
        while(source.hasCurrent()) {
            result.add(source.getTypes(), new Cursor());
            if(Node.flag != 0)
                return source;
            cursor = (Cursor)source.getNext();
            if(Node.flag != 0)
                break;
        }
        return result;
    }
    
    // Wrap each Node of trieList in a Cursor, stepping through config in parallel;
    // a null Node gives an invalid Cursor
    DataList zipRows(DataList trieList, DataList config) {
        DataList result = new DataList();
        Node trie = (Node)trieList.getFirst();
        Cursor cursor = (Cursor)config.getFirst();
        while(trieList.hasCurrent()) {
            Cursor cursor2;
            if(trie == null) {
                cursor2 = new Cursor();
                if(Node.flag != 0)
                    cursor2 = new Cursor(trie.context);
            } else
                cursor2 = new Cursor(trie.context);
            if(trie == null) {
                result.add(trieList.getTypes(), cursor2);
                if(Node.flag != 0)
                    result.add(trieList.getTypes(), cursor2);
            } else
                result.add(trieList.getTypes(), cursor2);
            trie = (Node)trieList.getNext();
            cursor = (Cursor)config.getNext();
            if(Node.flag != 0)
                break;
        }
        return result;
    }
    
    // Apply processFlag to leftNode; refreshes the cache on upgrade, otherwise bumps the version
    boolean commitFlag(boolean upgrade) throws IOException {
        if(leftNode == null)
            return false;
        if(!leftNode.processFlag(upgrade))
            return false;
        if(upgrade) {
            left.refreshCache();
            if(Node.flag == 0)
                return true;
        }
        left.bumpVersion();
        return true;
    }
    
    // Two-key variant of commitFlag with key and otherKey
    boolean commitFlagAt(boolean upgrade, int key, int otherKey) throws IOException {
        if(rightNode == null)
            return commitFlag(upgrade);
        if(!leftNode.processFlagFrom(upgrade, rightNode, key, otherKey))
            return false;
        if(upgrade) {
            left.refreshCache();
            if(Node.flag == 0)
                return true;
        }
        left.bumpVersion();
        return true;
    }
    
    // Return countRange for key and count; 0 if leftNode is null
    long countRows(int key, int count) throws IOException {
        if(leftNode == null)
            return 0L;
        return leftNode.countRange(key, count);
    }
    
    // Two-key variant of countRows
    long countRowsAt(int key, int flags, int count) throws IOException {
        if(rightNode == null)
            return countRows(key, count);
        return leftNode.countRangeWith(rightNode, key, flags, count);
    }
    
    // Collect data and wrap the result with zipRows
    DataList listRows(int level, int symbol, DataList config) throws IOException {
        if(leftNode == null)
            return blankRows(config);
        return zipRows(leftNode.collectData(level, symbol, config), config);
    }
    
    // Two-key variant of listRows
    DataList listRowsAt(int level, int flags, int count, DataList config) throws IOException {
        if(rightNode == null)
            return listRows(level, count, config);
        return zipRows(leftNode.collectDataFrom(rightNode, level, flags, count, config),
                config);
    }
    
    // Scan nodes for level/symbol
    boolean hasRows(int level, int symbol, DataList targets) throws IOException {
        if(leftNode == null)
            return false;
        return leftNode.scanNodes(level, symbol, targets);
    }
    
    // Two-key variant of hasRows
    boolean hasRowsAt(int level, int flags, int count, DataList targets) throws IOException {
        if(rightNode == null)
            return hasRows(level, count, targets);
        return leftNode.scanNodesFrom(rightNode, level, flags, count, targets);
    }
    
    // Scan data for level/symbol; bumps the version on success
    boolean updateRows(int level, int symbol, DataList targets) throws IOException {
        if(leftNode == null)
            return false;
        if(!leftNode.scanData(level, symbol, targets))
            return false;
        left.bumpVersion();
        return true;
    }
    
    // Two-key variant of updateRows
    boolean updateRowsAt(int level, int flags, int count, DataList targets) throws IOException {
        if(rightNode == null)
            return updateRows(level, count, targets);
        if(!leftNode.scanDataFrom(rightNode, level, flags, count, targets))
            return false;
        left.bumpVersion();
        return true;
    }
    
    // Sorted scan for level/symbol; refreshes the cache on success
    boolean deleteRows(int level, int symbol, DataList targets) throws IOException {
        if(leftNode == null)
            return false;
        if(!leftNode.scanSorted(level, symbol, targets))
            return false;
        left.refreshCache();
        return true;
    }
    
    // Two-key variant of deleteRows
    boolean deleteRowsAt(int level, int flags, int count, DataList targets) throws IOException {
        if(rightNode == null)
            return deleteRows(level, count, targets);
        if(!leftNode.scanSortedFrom(rightNode, level, flags, count, targets))
            return false;
        left.refreshCache();
        return true;
    }
    
    // Collect all matching nodes and attach the result with wrapNode
    Cursor selectRows(int level, int symbol, DataList targets) throws IOException {
        if(leftNode == null)
            return new Cursor();
        Node trie = leftNode.collectAll(level, symbol, targets);
        return wrapNode(trie);
    }
    
    // Two-key variant of selectRows
    Cursor selectRowsAt(int level, int flags, int count, DataList targets) throws IOException {
        if(rightNode == null)
            return selectRows(level, count, targets);
        Node trie = leftNode.collectAllFrom(rightNode, level, flags, count, targets);
        return wrapNode(trie);
    }
}
