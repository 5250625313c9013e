/*
 * Keeps a lazily decoded trie whose keys are 6-bit values: the low 5 bits pick one of 32 child
 * slots and bit 32 is the node's caseBit, so one node holds keys of a single case, and a
 * lower-case node sits implicitly under its inherited upper key minKey. Nodes start as undecoded
 * byte ranges that ensureLoaded parses one level at a time. Edits go through setChild, insertPath
 * and removeChild, and markDirty drops the encoded bytes of a node and its ancestors. encode then
 * resizes dirty nodes, moving children between inline bytes and 8192-byte store pages, and
 * writeTo, writeAt and save serialise that layout.
 */
package Sav.script;

import Sav.Auxiliary.DataList;
import Sav.Auxiliary.Int1;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

class Node implements Cloneable {

	/**
	 * Set by attachChild and null at the root; markDirty, incrementWeight, searchNext and climb
	 * walk it upward.
	 */
	Node parent;
	/**
	 * First upper-case key (above 31) on the path from the root, copied down by attachChild
	 * through lower keys; keys of 56 and more reset it to 35. findChild, insertPath and insertNode
	 * treat it as the implicit key a lower-case node lives under.
	 */
	int minKey;
	/**
	 * Full index, slot plus case bit, under which attachChild hung this node; 35 for nodes built
	 * without a key.
	 */
	int key;
	/**
	 * For 2 and more it counts the non-null entries of children, which setChild, removeChild and
	 * collapse keep in step.
	 */
	int kind = 0; // -1 if not loaded, 0 if empty, 1 if single, 2+ if multiple children
	int caseBit; // 0 or 32
	int firstIndex; // (index | caseBit) of first occupied slot
	int lastIndex; // (index | caseBit) of last occupied slot
	Node onlyChild; // used if there is a single child
	Node[] children; // used for multiple children
	/**
	 * Set by markDirty and by encode for children moved to their own page; writeTo clears it once
	 * the bytes are written, and save, saveMinimal and releaseData do nothing for clean nodes.
	 */
	boolean dirty;
	DataStore context;
	int dataOffset; // offset in the data-byte-array
	int dataLength; // length of the node in bytes on disk
	byte[] data; // raw bytes of the node
	int cacheSlot = -1; // -1: no page, 0: page to be allocated on save, > 0: page index
	/**
	 * Held at nodes keyed 57 or more and at the root; computeWeight refills it from prefix when it
	 * is zero, and propagateWeight folds children's weights into it.
	 */
	long weight;
	Node prefix; // encodes the weight

	static int flag;

	/**
	 * Builds a detached node with key 35 and minKey left at 0; attachChild fills both when the
	 * node is linked under a parent.
	 */
	Node() {
		key = '#';
	}

	/**
	 * Only values above 31 become minKey, because lower keys inherit it from their path instead.
	 */
	Node(int value) {
		key = value;
		if (value > 31)
			minKey = value;
	}

	/**
	 * Root form: key and minKey are both 35, so lower keys directly under it resolve against 35.
	 */
	Node(DataStore context) {
		this.context = context;
		key = minKey = '#';
	}

	Node(DataStore context, int value) {
		this.context = context;
		key = value;
		if (value > 31)
			minKey = value;
	}

	/**
	 * Wraps an encoded byte range without parsing it: length 0 gives an empty node, any other
	 * length leaves kind at -1 so ensureLoaded decodes it on first use. The array is referenced,
	 * not copied.
	 */
	Node(byte[] data, int dataOffset, int dataLength) {
		if (dataLength == 0) {
			kind = 0;
			if (flag == 0) {
				return;
			}
		}
		kind = -1;
		this.dataLength = dataLength;
		this.dataOffset = dataOffset;
		this.data = data;
	}

	/**
	 * Deep-copies the decoded part of the subtree: Object.clone copies fields shallowly, then each
	 * child is copied recursively and re-parented to its copy. Undecoded descendants keep sharing
	 * the source's data arrays; a fresh 32-slot array is made only for multi nodes.
	 */
	Object copyTree(Node parent) {
		Node clone = null;
		try {
			clone = (Node) super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so clone does not throw here.
			e.printStackTrace();
		}

		if (kind == 1) {
			clone.onlyChild = (Node) onlyChild.copyTree(clone);
			if (flag == 0) {
				clone.parent = parent;
				return clone;
			}
		}
		if (kind > 1) {
			Node child;
			int last = lastIndex & 31;
			clone.children = new Node[32];
			for (int i = firstIndex & 31; i <= last; i++) {
				child = children[i];
				if (flag != 0) return child;
				if (child != null) {
					clone.children[i] = (Node) children[i].copyTree(clone);
				}
			}
		}
		clone.parent = parent;
		return clone;
	}

	/**
	 * Decodes data from dataOffset into kind, caseBit, first and last index and child nodes, and
	 * returns kind; decoded nodes return at once. Children are created as undecoded Nodes over
	 * slices of the same array. The header byte selects the layout: 128 and up is a bitmap node,
	 * 64 to 127 a packed chain of single keys, below 64 one key followed by its child.
	 */
	int ensureLoaded() throws IOException {
		if (kind >= 0) {
			return kind;
		}
		Int1 length = new Int1(0);
		int pos = dataOffset;
		// A node with no bytes counts as empty.
		if (data == null) {
			kind = 0;
			return kind;
		}
		int header = data[pos++] & 255;
		if (header >= 192) { // node is stored in its own page
			// The 4-byte page number is read starting at the header byte itself; the page then
			// replaces data, holding a compact length followed by the node, whose header is read
			// again.
			IntCodec.readInt(data, dataOffset, length);
			cacheSlot = length.value;
			// Reading page 0 while the store holds no lock opens the store first.
			if (cacheSlot == 0 && context.store.lock == null) {
				context.store.open();
			}

			data = context.store.readPage(cacheSlot);
			// A missing page decodes as an empty node that owns no page.
			if (data == null) {
				kind = 0;
				cacheSlot = -1;
				return kind;
			}

			pos = IntCodec.readCompactInt(data, 0, length);
			dataLength = length.value;
			dataOffset = pos;
			header = data[pos++] & 255;
		}
		// Bit 32 of the header is the case of every child key of this node.
		this.caseBit = header & 32;
		if (header >= 128) { // children bitmap
			// The low 4 header bits say which of the 4 bitmap bytes follow; byte b covers slots 8b
			// to 8b+7. firstIndex and lastIndex first hold byte numbers and are narrowed to slots
			// below. Example: header bits 0101 read bytes for slots 0-7 and 16-23, giving byte
			// range 0 to 2.
			int bitmap = 0;
			this.firstIndex = 3;
			int byteIndex = 0;
			int bit;
			while (true) {
				if (byteIndex < 4) {
					bit = header & 1 << byteIndex;
					if (flag != 0) {
						break;
					}
					if (bit != 0) {
						bitmap |= (data[pos++] & 255) << (byteIndex << 3);
						if (this.firstIndex > byteIndex) {
							this.firstIndex = byteIndex;
						}
						this.lastIndex = byteIndex;
					}
					byteIndex++;
					if (flag == 0) {
						continue;
					}
				}
				// Highest slot the last present byte can hold, e.g. byte 2 gives 23; the loop
				// below steps it down to the highest set bit.
				this.lastIndex = (this.lastIndex << 3) + 7;
				bit = 1 << this.lastIndex;
				break;
			}

			int mask = bit;
			do {
				if ((bitmap & mask) != 0) {
					// The first byte number becomes its first slot, 8 times the byte, before the
					// upward scan.
					this.firstIndex <<= 3;
					break;
				}
				--this.lastIndex;
				mask >>>= 1;
			} while (flag == 0);

			// Scans upward from the first present byte to the lowest set bit.
			int slotBit = 1 << this.firstIndex;
			do {
				if ((bitmap & slotBit) != 0) {
					single:
					{
						// In an upper-case node bit 0 is not a child but the weight prefix, stored
						// first as compact length plus bytes; the slot after it starts the real
						// children.
						if (this.caseBit > 0 && this.firstIndex == 0) {
							// slot 0 of an upper-case node holds the prefix
							int start = IntCodec.readCompactInt(data, pos, length);
							int size = length.value;
							this.prefix = new Node(data, start, size);
							pos = start + size;
							++this.firstIndex;
							slotBit <<= 1;
							do {
								if ((bitmap & slotBit) != 0) {
									// A prefix plus exactly one child decodes as a single node.
									if (this.firstIndex == this.lastIndex) {
										this.kind = 1;
										int childStart = IntCodec.readCompactInt(data, pos, length);
										int childSize = length.value;
										this.onlyChild = new Node(data, childStart, childSize);
										this.attachChild(this.caseBit | this.firstIndex, this.onlyChild);
										this.firstIndex |= this.caseBit;
										this.lastIndex |= this.caseBit;
										return this.kind;
									}
									break single;
								}
								++this.firstIndex;
								slotBit <<= 1;
							} while (flag == 0);
							break;
						}
					}
					// Multi layout: kind restarts at 0 and the loop below adds one per set bit, so
					// it ends as the child count.
					this.kind = 0;
					this.children = new Node[32];
					break;
				}
				++this.firstIndex;
				slotBit <<= 1;
			} while (flag == 0);

			int index = this.firstIndex;
			int found;
			// Children follow the bitmap in slot order, each as compact length then bytes; pos
			// moves past each entry to the next.
			while (index <= this.lastIndex) {
				found = bitmap & slotBit;
				if (flag != 0) {
					return found;
				}
				if (found != 0) {
					++this.kind;
					int start = IntCodec.readCompactInt(data, pos, length);
					int size = length.value;
					this.children[index] = new Node(data, start, size);
					pos = start + size;
					this.attachChild(this.caseBit | index, this.children[index]);
				}
				index++;
				slotBit <<= 1;
				if (flag != 0) {
					break;
				}
			}
			// Stored indices carry the case bit so they compare directly with full keys.
			this.firstIndex |= this.caseBit;
			this.lastIndex |= this.caseBit;
			return this.kind;
		}

		int chainStart = pos;
		Node node = this;
		int index;
		Node child;
		chain:
		{
			if (header >= 64) { // chain of single children, 5 bits per key
				// The low 5 header bits hold the key count minus one; keys are packed 5 bits each,
				// least significant first, refilled a byte at a time. Example: header 66 gives
				// count 2, so three keys build two intermediate single nodes and the third key
				// takes the remaining bytes as its child.
				int count = header & 31;
				int bits = data[pos++] & 255;
				int bitCount = 8;
				keys:
				while (true) {
					index = this.caseBit | bits & 31;
					bits >>= 5;
					bitCount -= 5;
					while (count-- == 0) {
						if (flag != 0) {
							continue;
						}
						if (flag == 0) {
							// The last key's child gets every byte after the header and the packed
							// keys.
							child = new Node(data, pos, this.dataLength - 1 - (pos - chainStart));
							if (flag != 0) {
								break keys;
							}
							break chain;
						}
						break;
					}

					// Each earlier key becomes a fresh decoded single node linked under the
					// previous one.
					Node next = new Node();
					node.kind = 1;
					node.caseBit = this.caseBit;
					node.firstIndex = index;
					node.lastIndex = index;
					node.onlyChild = next;
					node.attachChild(index, next);
					node = next;

					// Keeps at least 5 unread bits ready for the next key.
					while (bitCount < 5) {
						bits |= (data[pos++] & 255) << bitCount;
						bitCount += 8;
						if (flag == 0) {
							break;
						}
					}
				}
			}
			// Single-key layout: the header's low 5 bits plus the case bit form the key, and the
			// remaining dataLength - 1 bytes are the child.
			index = this.caseBit | header & 31;
			child = new Node(data, pos, this.dataLength - 1);
		}

		node.kind = 1;
		node.caseBit = this.caseBit;
		node.firstIndex = index;
		node.lastIndex = index;
		node.onlyChild = child;
		node.attachChild(index, child);
		return 1;
	}

	/**
	 * Links child at a full index and derives its minKey: 56 and above resets to 35, upper keys 32
	 * to 55 become the child's own minKey, lower keys inherit this node's. Example: under minKey
	 * 40, index 7 gives 40, index 45 gives 45, index 60 gives 35.
	 */
	void attachChild(int index, Node child) {
		child.parent = this;
		child.context = this.context;
		child.key = index;
		if (index >= 56) {
			child.minKey = 35;
			if (flag == 0) {
				return;
			}
		}

		if (index > 31) {
			child.minKey = index;
			if (flag == 0) {
				return;
			}
		}

		child.minKey = this.minKey;
	}

	/**
	 * Pushes all of this node's content one level down: a new node takes over kind, children,
	 * encoded bytes and page, and becomes the only child at index, with the children re-parented
	 * to it. A root owning page 0 keeps that page; otherwise the page moves down with the content.
	 */
	void splitOff(int index) {
		Node old = new Node();

		old.kind = this.kind;
		old.caseBit = caseBit;
		old.firstIndex = firstIndex;
		old.lastIndex = lastIndex;
		old.onlyChild = onlyChild;
		old.children = this.children;
		old.dirty = this.dirty;
		old.dataOffset = this.dataOffset;
		old.dataLength = this.dataLength;
		old.data = this.data;
		if (this.cacheSlot == 0 && this.parent == null) {
			old.cacheSlot = -1;
			if (flag != 0) {
				old.cacheSlot = this.cacheSlot;
				this.cacheSlot = -1;
			}
		} else {
			old.cacheSlot = this.cacheSlot;
			this.cacheSlot = -1;
		}

		if (this.kind == 1) {
			this.onlyChild.parent = old;
			if (flag == 0) {
				this.kind = 0;
				this.setChild(index, old);
				return;
			}
		}

		int firstChannel = this.firstIndex & 31;
		int lastChannel = this.lastIndex & 31;

		int channel = firstChannel;
		Node target;
		while (true) {
			if (channel <= lastChannel) {
				Node child = this.children[channel];
				target = child;
				if (flag != 0) {
					break;
				}
				if (child != null) {
					child.parent = old;
				}
				channel++;
				if (flag == 0) {
					continue;
				}
			}
			target = this;
			break;
		}

		// The array now belongs to the new node; this node is emptied so setChild starts it as a
		// single node with the case of index.
		target.children = null;
		this.kind = 0;
		this.setChild(index, old);
	}

	/**
	 * Returns the child without loading it. In single mode the full index, case bit included, must
	 * match; in multi mode only the slot counts, so callers check the case first.
	 */
	Node getChild(int index) {
		if (this.kind == 0) {
			return null;
		} else if (this.kind == 1) {
			return index == this.firstIndex ? this.onlyChild : null;
		} else {
			return this.children[index & 31];
		}
	}

	/**
	 * Expects a decoded node; lastIndex equality is a quick hit before the slot lookup.
	 */
	boolean hasChild(int index) throws IOException {

		if (this.kind == 0) {
			return false;
		} else if (this.lastIndex == index) {
			return true;
		} else if (this.kind == 1) {
			return false;
		} else {
			return this.children[index & 31] != null;
		}
	}

	/**
	 * Stores sub at index, replacing any child in that slot and turning single into multi when a
	 * second slot is used. Once the node is non-empty, index must share its case, since first and
	 * last index are rebuilt from caseBit. The weight chain gains one when the node gets its first
	 * child above 57.
	 */
	void setChild(int index, Node sub) {
		int firstChannel = this.firstIndex & 31;
		int lastChannel = this.lastIndex & 31;
		int channelIndex = index & 31;
		if (this.kind == 0) {
			if (index > 57) {
				this.incrementWeight();
			}

			// An empty node takes the case of its first key.
			this.caseBit = index & 32;
			this.firstIndex = this.lastIndex = index;
			this.kind = 1;
			this.onlyChild = sub;
			this.attachChild(index, sub);
		} else {

			if (this.kind == 1) {
				if (firstChannel == channelIndex) {
					this.onlyChild = sub;
					this.attachChild(index, sub);
					return;
				}

				// Moves the single child into a fresh 32-slot array before the second one is
				// added.
				this.children = new Node[32];
				this.children[firstChannel] = this.onlyChild;
				this.onlyChild = null;
			}

			if (this.children[channelIndex] != null) {
				this.children[channelIndex] = sub;
				this.attachChild(index, sub);
			} else {
				// Only the first child above 57 counts; after it lastIndex is already above 57.
				if (index > 57 && this.lastIndex <= 57) {
					this.incrementWeight();
				}

				++this.kind;
				if (channelIndex < firstChannel) {
					this.firstIndex = caseBit | channelIndex;
					if (flag == 0) {
						this.children[channelIndex] = sub;
						this.attachChild(index, sub);
						return;
					}
				}

				if (channelIndex > lastChannel) {
					this.lastIndex = caseBit | channelIndex;
				}

				this.children[channelIndex] = sub;
				this.attachChild(index, sub);
			}
		}
	}

	/**
	 * Decodes this node and looks up a full key across the case split. A lower-case node asked for
	 * an upper key matches only its implicit minKey and returns itself; an upper-case node asked
	 * for a lower key looks inside its minKey child; equal cases use the slot. Example: a lower
	 * node with minKey 40 returns itself for 40 and null for 41.
	 */
	Node findChild(int index) throws IOException {
		return this.ensureLoaded() == 0
				? null
				: (this.caseBit < (index & 32)
				? (this.minKey == index ? this : null)
				: (this.caseBit > (index & 32)
				? (this.getChild(this.minKey) == null
					? null
					: this.getChild(this.minKey).findChild(index))
				: this.getChild(index))
		);

	}

	boolean exists() throws IOException {
		return this.ensureLoaded() != 0;
	}

	/**
	 * Same case split as findChild, but reports presence without returning the node.
	 */
	boolean containsKey(int index) throws IOException {
		return this.ensureLoaded() == 0
				? false
				: (this.caseBit < (index & 32)
				? this.minKey == index
				: (this.caseBit > (index & 32)
				? this.getChild(this.minKey) != null && this.getChild(this.minKey).containsKey(index)
				: this.hasChild(index)));
	}

	/**
	 * A lower-case node answers from minKey below 36, an upper-case one from its first key below
	 * 36.
	 */
	boolean isLower() throws IOException {
		if (this.ensureLoaded() == 0) {
			return false;
		} else if (this.caseBit == 0) {
			return this.minKey < 36;
		} else {
			return this.firstIndex >= 36 ? false : true;
		}
	}

	/**
	 * An upper-case node needs keys reaching 36 with its first key below 57.
	 */
	boolean isUpper() throws IOException {
		if (this.ensureLoaded() == 0) {
			return false;
		} else if (this.caseBit == 0) {
			return this.minKey >= 36;
		} else {
			return this.firstIndex < 57 && this.lastIndex >= 36;
		}
	}

	boolean insert(int index) throws IOException {
		return this.insertNode(index, new Node());
	}

	/**
	 * Adds sub unless findChild already finds the key, and then returns false. Same case or empty
	 * node: plain setChild. Lower key in an upper node: a new child at minKey receives it. Upper
	 * key in a lower node: splitOff(minKey) moves the lower content under minKey so the node can
	 * switch to upper case.
	 */
	boolean insertNode(int index, Node sub) throws IOException {
		if (this.findChild(index) != null) {
			return false;
		}

		if (this.kind == 0 || (index & 32) == this.caseBit) {
			this.setChild(index, sub);
			if (flag == 0) {
				return true;
			}
		}

		if ((index & 32) < this.caseBit) {
			Node newSub = new Node();
			this.setChild(this.minKey, newSub);
			newSub.setChild(index, sub);
			if (flag == 0) {
				return true;
			}
		}

		this.splitOff(this.minKey);
		this.setChild(index, sub);
		return true;
	}

	/**
	 * Empties the subtree and marks the path to the root dirty; false when it was already empty.
	 */
	boolean clear() throws IOException {
		if (this.ensureLoaded() == 0) {
			return false;
		}
		this.clearSubtree();
		this.markDirty();
		return true;
	}

	/**
	 * Recursively empties each descendant, decoding it first so its page is known, and gives the
	 * descendants' pages to the store's free list. The weight chain drops one when children above
	 * 57 go. This node's own page is left to the caller.
	 */
	void clearSubtree() throws IOException {
		if (this.ensureLoaded() == 0) {
			return;
		}

		if (this.lastIndex > 57) {
			this.decrementWeight();
		}

		if (this.kind == 1) {
			Node sub = this.onlyChild;
			sub.clearSubtree();
			if (sub.cacheSlot >= 0) {
				this.context.store.insertFreeBlock(sub.cacheSlot);
				sub.cacheSlot = -1;
			}

			this.kind = 0;
			this.onlyChild = null;
			return;
		}

		int firstChannel = this.firstIndex & 31;
		int lastChannel = this.lastIndex & 31;

		int channelIndex = firstChannel;
		Node target;
		while (true) {
			if (channelIndex <= lastChannel) {
				Node childNode = this.children[channelIndex];
				target = childNode;
				if (flag != 0) {
					break;
				}

				if (childNode != null || flag != 0) {
					childNode.clearSubtree();
					if (childNode.cacheSlot >= 0) {
						this.context.store.insertFreeBlock(childNode.cacheSlot);
						childNode.cacheSlot = -1;
					}
				}

				channelIndex++;
				if (flag == 0) {
					continue;
				}
			}
			this.kind = 0;
			target = this;
			break;
		}

		target.children = null;
	}

	/**
	 * Clears the child found for index and unlinks it. When index is the implicit minKey of a
	 * lower-case node, findChild returns this node itself, so this node's content is cleared. For
	 * a lower key under the minKey child, that child is unlinked only once it reports empty.
	 */
	boolean remove(int index) throws IOException {
		Node child = this.findChild(index);
		if (child == null) {
			return false;
		}

		child.clear();
		if ((index & 32) == this.caseBit) {
			this.removeChild(index);
			if (flag == 0) {
				this.markDirty();
				return true;
			}
		}

		if ((index & 32) < this.caseBit && this.getChild(this.minKey).kind == 0) {
			this.removeChild(this.minKey);
		}

		this.markDirty();
		return true;
	}

	/**
	 * Unlinks the slot without clearing it, shrinking multi back to single when one child is left
	 * and rescanning for a new first or last slot. Example: slots 3, 9 and 20 with 3 removed leave
	 * firstIndex at 9 and kind 2.
	 */
	boolean removeChild(int index) throws IOException {
		if (this.kind == 0) {
			return false;
		}

		if (this.kind == 1) {
			if (this.firstIndex == index) {
				if (index > 57) {
					this.decrementWeight();
				}

				this.kind = 0;
				this.onlyChild = null;
				return true;
			}

			return false;
		}

		int first = this.firstIndex & 31;
		int last = this.lastIndex & 31;
		int channel = index & 31;
		if (this.children[channel] == null) {
			return false;
		}

		--this.kind;
		update:
		{
			// From two children to one: the survivor is at the other end, so it becomes onlyChild
			// and the array is dropped.
			if (this.kind == 1) {
				if (channel == first) {
					this.firstIndex = this.lastIndex;
					if (flag != 0) {
						this.lastIndex = this.firstIndex;
					}
				} else {
					this.lastIndex = this.firstIndex;
				}

				this.onlyChild = this.children[this.firstIndex & 31];
				this.children = null;
				if (flag == 0) {
					break update;
				}
			}

			this.children[channel] = null;
			if (channel == first) {
				channel = first + 1;
				do {
					if (this.children[channel] != null) {
						this.firstIndex = this.caseBit | channel;
						break;
					}
					channel++;
				} while (flag == 0);

				if (flag == 0) {
					break update;
				}
			}

			if (channel == last) {
				int previous = last - 1;
				do {
					if (this.children[previous] != null) {
						this.lastIndex = this.caseBit | previous;
						break;
					}
					previous--;
				} while (flag == 0);
			}
		}

		// The weight chain loses one when the last child above 57 goes.
		if (index > 57 && this.lastIndex < 57) {
			this.decrementWeight();
		}

		return true;
	}

	/**
	 * Folds children's weights into this node, zeroing the summed ones. Nodes whose keys all lie
	 * above 57 are skipped. In an upper node slot 25 is key 57: its weight seeds the sum and slots
	 * up to 24 are added. Example: children at 40 and 57 with weights 3 and 2 give 2 + 3 = 5.
	 */
	void propagateWeight() {
		if (this.firstIndex > 57) {
			return;
		}

		if (this.lastIndex > 57) {
			this.weight = 1L;
		}

		if (this.kind == 1) {
			this.weight = this.onlyChild.weight;
			if (this.lastIndex < 57) {
				this.onlyChild.weight = 0L;
			}
			return;
		}

		int first = this.firstIndex & 31;
		int last;
		range:
		{
			if (this.lastIndex < 57) {
				last = this.lastIndex & 31;
				if (flag == 0) {
					break range;
				}
			}
			last = 25;
			Node top = this.children[last--];
			if (top != null) {
				this.weight = top.weight;
			}
		}

		int index = first;
		while (index <= last) {
			Node child = this.children[index];
			if (child != null || flag != 0) {
				this.weight += child.weight;
				child.weight = 0L;
			}
			index++;
			if (flag != 0) {
				break;
			}
		}
	}

	/**
	 * Only a node keyed 38 answers; others give -1. Counts lower-case levels by following each
	 * level's first child until a node with upper-case children or an empty node. Example: 38 with
	 * first children 0 then 0 above upper-case content returns 2.
	 */
	int depth() throws IOException {
		int count = 0;

		if (this.key != 38) {
			return -1;
		}

		Node node = this;
		int bit;

		while (node.ensureLoaded() > 0) {
			bit = node.caseBit;
			if (flag != 0) {
				return bit;
			}
			if (bit != 0) {
				break;
			}
			++count;
			node = node.getChild(node.firstIndex);

			if (flag != 0) {
				break;
			}
		}
		return count;
	}

	/**
	 * Follows slot 0 count times and gives null when a level lacks it.
	 */
	Node descend(int count) {
		Node node = this;

		for (int i = 0; i < count; ++i) {
			node = node.getChild(0);

			if (flag != 0) {
				return node;
			}

			if (node == null) {
				return null;
			}

			if (flag != 0) {
				return node;
			}
		}
		return node;
	}

	/**
	 * Like descend, but creates missing slot-0 nodes and returns the node count levels down.
	 */
	Node ensurePath(int count) {
		if (count == 0) {
			return this;
		} else {
			Node child = this.getChild(0);
			if (child == null) {
				child = new Node();
				this.setChild(0, child);
				return child.ensurePath(count - 1);
			} else {
				return child.ensurePath(count - 1);
			}
		}
	}

	/**
	 * Makes the subtree count levels deeper: each splitOff(0) pushes the current content under a
	 * new key-0 child, then the node count - 1 levels down is marked dirty so the whole path
	 * re-encodes. Example: count 2 turns content C into 0, 0, C.
	 */
	void trim(int count) {
		if (count <= 0) return;

		int ind = 0;
		Node node;
		int depth;
		while (true) {
			if (ind < count) {
				node = this;
				depth = 0;
				if (flag != 0) {
					break;
				}
				node.splitOff(depth);
				ind++;

				if (flag == 0) {
					continue;
				}
			}

			node = this;
			depth = count - 1;
			break;
		}

		node.descend(depth).markDirty();
	}

	/**
	 * Exact lookup accepting keys up to 62.
	 */
	Node find(KeyPath keyPath) throws IOException {
		return this.findLimited(keyPath, 62);
	}

	/**
	 * The path head is a placeholder, so lookup starts at path.next; a key above limit or a
	 * missing child gives null. After key 38 the stored lower-level count from depth is matched to
	 * the path's count of lower keys by skipping surplus path keys, which must be 0, or descending
	 * surplus slot-0 levels. Example: path 38, 0, 0, 5 against stored 38, 5 skips two zeros.
	 */
	Node findLimited(KeyPath path, int limit) throws IOException {
		Node node = this;

		for (KeyPath step = path.next; step != null; step = step.next) {
			if (flag != 0) return node;
			if (node.ensureLoaded() == 0) {
				return null;
			}

			if (step.value > limit) {
				return null;
			}

			if ((node = node.findChild(step.value)) == null) {
				return null;
			}

			if (step.value == 38 && step.next != null) { // '&' followed by further keys
				int rtDepth = node.depth();
				int expected = this.countMatch(step);
				if (rtDepth < expected) {
					step = this.skipKeys(step, expected - rtDepth);
					if (step == null) {
						return null;
					}
				} else if (rtDepth > expected) {
					node = node.descend(rtDepth - expected);
					if (node == null) {
						return null;
					}
				}
			}
			if (flag != 0) return node;
		}

		return node;
	}

	/**
	 * Counts keys of 31 or less after path, stopping at the first key above 31; the step passed in
	 * is not counted.
	 */
	int countMatch(KeyPath path) {
		int count = 0;
		KeyPath step = path.next;
		int value;

		while (step != null) {
			value = step.value;
			if (flag != 0) {
				return value;
			}
			if (value > 31) {
				return count;
			}
			++count;
			step = step.next;
			if (flag != 0) {
				break;
			}
		}

		return count;
	}

	/**
	 * Advances count keys, each of which must be 0, and returns null if the path ends or a key is
	 * not 0. The last skipped step is returned so the caller's loop continues after it.
	 */
	KeyPath skipKeys(KeyPath path, int count) {
		for (int i = 0; i < count; ++i) {
			path = path.next;
			if (flag != 0) {
				return path;
			}

			if (path == null || path.value != 0) {
				return null;
			}

			if (flag != 0) {
				return path;
			}
		}

		return path;
	}

	/**
	 * Creates nodes along path as needed and returns the node of its last key. A key equal to
	 * minKey is implicit and uses no level. Upper key in a lower node: splitOff(minKey) first.
	 * Lower key in an upper node: the step is not consumed, so the same key is inserted inside the
	 * minKey child.
	 */
	Node insertPath(KeyPath path) throws IOException {
		KeyPath step;
		if ((step = path.next) == null) {
			return this;
		}
		if (this.minKey == step.value) {
			return this.insertPath(step);
		}

		if (this.ensureLoaded() == 0) {
			Node node2 = new Node();
			this.setChild(step.value, node2);
			return node2.insertPath(step);
		}

		int upper = step.value & 32;
		if (this.caseBit < upper) {
			this.splitOff(this.minKey);
		}

		int childKey;
		if (this.caseBit > upper) {
			childKey = this.minKey;
			step = path;
			if (flag != 0) {
				childKey = step.value;
			}
		} else {
			childKey = step.value;
		}

		Node child;
		if ((child = this.getChild(childKey)) == null) {
			child = new Node();
			this.setChild(childKey, child);
			return child.insertPath(step);
		} else {
			// Levels under 38 are aligned as in findLimited, but fewer stored levels are fixed by
			// trim adding zero levels in front, and more by moving down with ensurePath.
			if (childKey == 38) {
				int depth = child.depth();
				int expected = this.countMatch(step);
				if (depth < expected) {
					child.trim(expected - depth);
					if (flag == 0) {
						return child.insertPath(step);
					}
				}

				if (depth > expected) {
					child = child.ensurePath(depth - expected);
				}
			}

			child = child.insertPath(step);
			return child;
		}
	}

	/**
	 * Walks path like findLimited and, on the way back, unlinks each child left empty after giving
	 * its page to the free list. Stops and returns where the path leaves the tree.
	 */
	Node pruneEmptyPath(KeyPath path) throws IOException {
		KeyPath step = path.next;
		Node result;
		if (this.ensureLoaded() == 0) {
			return this;
		} else if (step == null) {
			return this;
		} else {
			int upper = step.value & 32;
			if (this.caseBit < upper) {
				return this.minKey != step.value ? this : this.pruneEmptyPath(step);
			} else {
				int childKey;
				if (this.caseBit > upper) {
					childKey = this.minKey;
					step = path;
					if (flag != 0) {
						childKey = step.value;
					}
				} else {
					childKey = step.value;
				}
				Node child;
				if ((child = this.getChild(childKey)) == null) {
					return this;
				} else {
					if (step.value == 38) {
						int depth = child.depth();
						int expected = this.countMatch(step);
						if (depth < expected) {
							step = this.skipKeys(step, expected - depth);
							if (step == null) {
								return this;
							}
						} else if (depth > expected) {
							child = child.descend(depth - expected);
							if (child == null) {
								return this;
							}
						}
					}

					result = child.pruneEmptyPath(step);
					// A child that still has content ends pruning at this level.
					if (child.kind != 0) {
						return result;
					} else {
						if (child.cacheSlot >= 0) {
							this.context.store.insertFreeBlock(child.cacheSlot);
							child.cacheSlot = -1;
						}

						this.remove(childKey);
						return this;
					}
				}
			}
		}
	}

	/**
	 * Like findLimited without a key limit, but returns the deepest node reached instead of
	 * failing; only a missing slot-0 level under 38 gives null.
	 */
	Node walkKey(KeyPath path) throws IOException {
		Node node = this;

		KeyPath step;
		for (step = path.next; step != null; step = step.next) {
			if (flag != 0) {
				return node;
			}

			if (node.ensureLoaded() == 0) {
				return node;
			}

			Node child = node.findChild(step.value);
			if (child == null) {
				return node;
			}
			node = child;

			if (step.value == 38 && step.next != null) {
				int depth = node.depth();
				int expected = this.countMatch(step);
				if (depth < expected) {
					step = this.skipKeys(step, expected - depth);
					if (step == null) {
						return node;
					}
				} else if (depth > expected) {
					Node deeper = node.descend(depth - expected);
					if (deeper == null) {
						return null;
					}
					node = deeper;
				}
			}

			if (flag != 0) {
				break;
			}
		}

		return node;
	}

	/**
	 * Sets dirty and drops encoded bytes from this node up to the root, so encode rebuilds each
	 * node on the path. A node already dirty with no bytes was reached by an earlier call, so its
	 * ancestors are done and the walk ends.
	 */
	void markDirty() {
		Node node = this;

		while (node != null) {
			if (node.dirty && node.dataLength == 0) {
				return;
			}

			node.dirty = true;
			node.dataOffset = 0;
			node.dataLength = 0;
			node.data = null;
			node = node.parent;
			if (flag != 0) {
				break;
			}
		}
	}

	/**
	 * Computes dataLength for this node and its dirty descendants, builds the header bytes in data
	 * and decides which children get their own page; encoded nodes keep their length and return
	 * early. A single lower-case child becomes a packed chain, other nodes use the bitmap layout.
	 * Sizes stay within 8190 bytes, leaving the 2-byte length prefix room in an 8192-byte page.
	 */
	void encode() throws IOException {
		if (this.kind <= 0) { // empty or not loaded
			return;
		}

		if (this.dataLength > 0) { // already encoded
			return;
		}

		// A weight is carried as a prefix, rebuilt here whenever a weight change dropped it.
		if (this.weight > 0 && this.prefix == null) {
			this.createPrefix();
		}

		// The prefix needs an upper-case node, so lower content is pushed under minKey first.
		if (this.prefix != null && this.caseBit == 0) {
			this.splitOff(this.minKey);
		}

		if (this.kind == 1 && this.prefix == null) {
			Node node = this.onlyChild;
			int count = 1;

			if (this.caseBit == 0) { // collect a chain of single children
				chain:
				while (node.kind == 1 || flag != 0) {
					// A level whose only key equals its implicit minKey is redundant and takes
					// over its child's content before chaining.
					if (node.firstIndex == node.minKey) {
						node.copyFrom(node.onlyChild);
					}

					do {
						// The chain stops at a node with upper-case children, at a paged node, or
						// at 32 keys, since the header stores count minus one in 5 bits.
						if (node.caseBit != 0 && flag == 0 || node.cacheSlot >= 0 && flag == 0) {
							break;
						}

						node = node.onlyChild;
						if (++count <= 31) {
							continue chain;
						}
					} while (flag != 0);
					break;
				}

				// Two keys would cost 3 bytes packed against 2 as two single headers, so they are
				// written as singles.
				if (count == 2) {
					node = this.onlyChild;
					count = 1;
				}
			}

			header:
			{
				// One key: a single header byte holding the full key, below 64 so it decodes as
				// the single-key layout.
				if (count == 1) {
					this.dataLength = 1;
					this.data = new byte[this.dataLength];
					this.data[0] = (byte) node.key;
					if (flag == 0) {
						break header;
					}
				}

				// pack the chain keys in 5 bits each
				this.dataLength = (int) Math.ceil((double) count * 5 / 8) + 1;
				this.data = new byte[this.dataLength];
				// Example: 3 keys need ceil(15 / 8) + 1 = 3 bytes, with header 64 | 2.
				this.data[0] = (byte) (64 | this.caseBit | count - 1);
				int pos = 1;
				int bitCount = 0;
				int bits = 0;

				node = this.onlyChild;
				while (true) {
					bits |= (node.key & 31) << bitCount;
					bitCount += 5;
					if (bitCount > 7) {
						this.data[pos++] = (byte) bits;
						bits >>= 8;
						if (flag == 0) {
							bitCount -= 8;
							count--;
						}
					} else {
						count--;
					}

					if (count != 0 || flag != 0) {
						// Packed keys get no bytes of their own; dataLength 0 marks them as chain
						// members for writeTo and findDirtyNode.
						if (!node.dirty) {
							node.dirty = true;
							node.dataLength = 0;
							node.data = null;
							node.dataOffset = 0;
						}

						node = node.onlyChild;
						if (flag == 0) {
							continue;
						}
					}

					if (bitCount > 0) {
						this.data[pos++] = (byte) bits;
					}
					break;
				}
			}

			// The chain tail is encoded after the keys and decides where it is stored.
			node.encode();

			// A paged tail comes back inline when the sum fits 8190 bytes; this node takes its
			// page if it has none, otherwise the page is freed. A tail left paged costs a 4-byte
			// page number.
			if (node.cacheSlot >= 0) {
				if (this.dataLength + node.dataLength <= 8190) {
					if (this.cacheSlot < 0) {
						this.cacheSlot = node.cacheSlot;
						if (flag != 0) {
							this.context.store.insertFreeBlock(node.cacheSlot);
						}
					} else {
						this.context.store.insertFreeBlock(node.cacheSlot);
					}

					node.cacheSlot = -1;
					this.dataLength += node.dataLength;
					if (flag == 0) {
						return;
					}
				}

				this.dataLength += 4; // page index instead of the node
				if (flag == 0) {
					return;
				}
			}

			// A tail too big to inline moves to a page: this node's page when this is a paged
			// non-root node, else 0, meaning allocate on save.
			if (this.dataLength + node.dataLength > 8190) {
				if (this.cacheSlot >= 0 && this.parent != null) {
					node.cacheSlot = this.cacheSlot;
					this.cacheSlot = -1;
					if (flag != 0) {
						node.cacheSlot = 0;
					}
				} else {
					node.cacheSlot = 0;
				}

				node.dirty = true;
				this.dataLength += 4;
				if (flag == 0) {
					return;
				}
			}

			this.dataLength += node.dataLength;
			return;
		}

		// multiple children
		int bitmap = 0;
		int smallestIndex = -1;
		int smallestLength = 8190;
		int first = this.firstIndex & 31;
		int last = this.lastIndex & 31;
		// The prefix goes in as bit 0 with a compact length of 1 byte up to 127 and 2 bytes above.
		if (this.prefix != null) {
			bitmap = 1;
			int prefixLength = this.prefix.dataLength;
			if (prefixLength > 127) {
				this.dataLength = prefixLength + 2;
				if (flag != 0) {
					this.dataLength = prefixLength + 1;
				}
			} else {
				this.dataLength = prefixLength + 1;
			}
		}

		if (this.kind != 1) {
			int index = first;
			do {
				if (index > last) {
					break;
				}
				Node child = this.children[index];
				if (child != null || flag != 0) {
					bitmap |= 1 << index;
					child.encode();
					int size;
					// A paged child costs 4 bytes of page number; the smallest such child of at
					// most 4095 bytes is remembered for pulling back in.
					if (child.cacheSlot >= 0) {
						if (child.dataLength <= 4095 && child.dataLength < smallestLength) {
							smallestIndex = index;
							smallestLength = child.dataLength;
						}
						size = 4;
						if (flag != 0) {
							size = child.dataLength;
						}
					} else {
						size = child.dataLength;
					}

					if (size > 127) {
						this.dataLength += size + 2;
						if (flag != 0) {
							this.dataLength += size + 1;
						}
					} else {
						this.dataLength += size + 1;
					}
				}
				index++;
			} while (flag == 0);
		} else {
			Node child = this.onlyChild;
			bitmap |= 1 << (child.key & 31);
			child.encode();
			int size;
			measured:
			{
				// A single child beside the prefix is pulled back from its page when it is at most
				// 4095 bytes.
				if (child.cacheSlot >= 0) {
					if (child.dataLength <= 4095) {
						if (this.cacheSlot < 0) {
							this.cacheSlot = child.cacheSlot;
							if (flag != 0) {
								this.context.store.insertFreeBlock(child.cacheSlot);
							}
						} else {
							this.context.store.insertFreeBlock(child.cacheSlot);
						}

						child.cacheSlot = -1;
						size = child.dataLength;
						if (flag == 0) {
							break measured;
						}
					}

					size = 4;
					if (flag != 0) {
						size = child.dataLength;
					}
				} else {
					size = child.dataLength;
				}
			}

			if (size > 127) {
				this.dataLength += size + 2;
				if (flag != 0) {
					this.dataLength += size + 1;
				}
			} else {
				this.dataLength += size + 1;
			}
		}

		// Header is 128, the case bit and one bit per non-zero bitmap byte, followed by those
		// bytes. Example: children in slots 1 and 17 set bytes 0 and 2, giving header 128 | 5 and
		// 3 header bytes.
		int headerSize = 1;
		int header = 128 | this.caseBit;
		int value = 255;
		int byteIndex = 0;
		int pos;
		while (true) {
			if (byteIndex < 4) {
				pos = bitmap & value;
				if (flag != 0) {
					break;
				}
				if (pos != 0) {
					++headerSize;
					header |= 1 << byteIndex; // one flag per nonempty bitmap byte
				}
				value <<= 8;
				byteIndex++;
				if (flag == 0) {
					continue;
				}
			}
			this.dataLength += headerSize;
			// data holds only the header; writeTo appends the children after it.
			this.data = new byte[headerSize];
			this.data[0] = (byte) header;
			pos = 1;
			break;
		}

		int writePos = pos;
		int byteNo = 0;
		while (true) {
			int candidate = 0;
			int state;
			if (byteNo < 4) {
				value = bitmap & 255;
				candidate = value;
				if (flag == 0) {
					if (candidate != 0) {
						this.data[writePos++] = (byte) value;
					}
					bitmap >>>= 8;
					byteNo++;
					if (flag == 0) {
						continue;
					}
					state = 0;
				} else {
					state = 1;
				}
			} else {
				state = 0;
			}

			// Pulls the smallest paged child back inline while the result fits 8190 bytes and the
			// node has not passed 4095, then while over 8190 pushes the largest unpaged child out
			// to a page.
			inline:
			while (true) {
				if (state != 0) {
					int length = 0;
					Node node = null;
					int step;
					scan:
					{
						// Estimates the size after swapping the 4-byte page number for the child's
						// bytes.
						if (candidate >= 0 && (this.dataLength - 2 + smallestLength <= 8190 || flag != 0)) {
							// take the smallest paged child back into this page
							Node paged = this.children[smallestIndex];
							this.dataLength -= 4;
							if (this.cacheSlot < 0) {
								this.cacheSlot = paged.cacheSlot;
								if (flag != 0) {
									this.context.store.insertFreeBlock(paged.cacheSlot);
								}
							} else {
								this.context.store.insertFreeBlock(paged.cacheSlot);
							}

							paged.cacheSlot = -1;
							this.dataLength += smallestLength;
							if (smallestLength > 127) {
								this.dataLength++;
							}

							smallestIndex = -1;
							smallestLength = 8190;
							// Past 4095 bytes no further children are pulled in.
							if (this.dataLength > 4095) {
								state = 0;
								continue;
							}

							length = first;
							if (flag == 0) {
								int index = length;
								do {
									if (index > last) {
										state = 0;
										continue inline;
									}
									Node child = this.children[index];
									node = child;
									if (flag != 0) {
										step = 1;
										break scan;
									}
									if (node != null && (child.cacheSlot >= 0 || flag != 0) && child.dataLength < 4095 && child.dataLength < smallestLength) {
										smallestLength = child.dataLength;
										smallestIndex = index;
									}
									index++;
								} while (flag == 0);
								step = 0;
							} else {
								step = 2;
							}
						} else {
							step = 0;
						}
					}

					while (true) {
						switch (step) {
							case 0:
								node = this;
								step = 1;
								continue;
							case 1:
								length = node.dataLength;
								step = 2;
								continue;
							default:
								// Over 8190 bytes: the largest decoded, unpaged child, or the
								// single child, gets a page and is replaced by a 4-byte number,
								// and the check repeats.
								if (length > 8190) {
									// move the largest child that is not paged yet to its own page
									int largest = 0;
									Node moved;
									pick:
									{
										if (this.kind == 1) {
											moved = this.onlyChild;
											largest = moved.dataLength;
											if (flag == 0) {
												break pick;
											}
										}

										int index = first;
										Node found;
										while (true) {
											if (index <= last) {
												Node child = this.children[index];
												found = child;
												if (flag != 0) {
													break;
												}
												if (found != null && child.kind != 0 && (child.cacheSlot < 0 || flag != 0) && child.dataLength > largest) {
													value = index;
													largest = child.dataLength;
												}
												index++;
												if (flag == 0) {
													continue;
												}
											}
											found = this.children[value];
											break;
										}
										moved = found;
									}

									// Removes its bytes and, above 127, the second length byte.
									this.dataLength -= largest;
									if (largest > 127) {
										--this.dataLength;
									}

									if (this.cacheSlot >= 0 && this.parent != null) {
										moved.cacheSlot = this.cacheSlot;
										this.cacheSlot = -1;
										if (flag != 0) {
											moved.cacheSlot = 0;
										}
									} else {
										moved.cacheSlot = 0;
									}

									moved.dirty = true;
									this.dataLength += 4;
									if (flag == 0) {
										step = 0;
										continue;
									}
								}

								return;
						}
					}
				}

				candidate = smallestIndex;
				state = 1;
			}
		}
	}

	/**
	 * Stores weight as a chain of key nodes under a new key-32 node and encodes it so the bitmap
	 * layout can carry it in slot 0; computeWeight reads it back. I/O errors are only printed.
	 */
	void createPrefix() {
		this.prefix = new Node(32);
		this.prefix.context = this.context;
		KeyPath weightPath = new KeyPath(this.weight, 31, 5);

		try {
			this.prefix.insertPath(weightPath);
			this.prefix.encode();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Moves source's content into this node, passing through levels whose only key equals their
	 * implicit minKey. The page moves along when this node has none; when both have one, source's
	 * page is freed. Encoded bytes are shared only from a clean source, and children are
	 * re-parented here.
	 */
	void copyFrom(Node source) throws IOException {
		source.ensureLoaded();

		if (source.cacheSlot >= 0) {
			if (this.cacheSlot >= 0) {
				this.context.store.insertFreeBlock(source.cacheSlot);
				source.cacheSlot = -1;
				if (flag != 0) {
					this.cacheSlot = source.cacheSlot;
				}
			} else {
				this.cacheSlot = source.cacheSlot;
			}
		}

		if (source.kind == 1 && source.firstIndex == source.minKey) {
			this.copyFrom(source.onlyChild);
		} else {
			if (!source.dirty) {
				this.dataLength = source.dataLength;
				this.dataOffset = source.dataOffset;
				this.data = source.data;
			}

			this.kind = source.kind;
			this.dirty = source.dirty;
			this.caseBit = source.caseBit;
			this.firstIndex = source.firstIndex;
			this.lastIndex = source.lastIndex;
			this.onlyChild = source.onlyChild;
			this.children = source.children;
			if (this.kind == 1) {
				this.onlyChild.parent = this;
				if (flag == 0) {
					return;
				}
			}

			int first = this.firstIndex & 31;
			int last = this.lastIndex & 31;

			for (int i = first; i <= last; ++i) {
				if (this.children[i] != null) {
					this.children[i].parent = this;
				}

				if (flag != 0) {
					break;
				}
			}

		}
	}

	/**
	 * Writes a dirty node into its page: opens the store if it holds no lock, takes a new page if
	 * the node has none, encodes, then writes compact length plus content into a fresh 8192-byte
	 * buffer and flushes. Paged children are written by saveMinimal during writeTo.
	 */
	void save() throws IOException {
		if (!this.dirty) {
			return;
		}

		byte[] page;
		if (this.context.store.lock == null) {
			this.context.open();
		}

		this.context.store.prepareFile();
		if (this.cacheSlot < 0) {
			this.cacheSlot = this.context.store.nextPage();
		}

		this.encode();
		page = new byte[8192];
		this.writeTo(page, IntCodec.writeCompactInt(this.dataLength, page, 0));
		// On page 0 a 4-byte zero follows the node when room remains.
		if (this.cacheSlot == 0) {
			Int1 length = new Int1(0);
			int end = IntCodec.readCompactInt(page, 0, length) + length.value;
			if (end + 3 < 8192) {
				IntCodec.writeInt(0, page, end);
			}
		}

		this.context.store.writeRaw(page, this.cacheSlot);
		this.context.store.flushIfDirty();
	}

	/**
	 * Copies this node's bytes to target and re-points data there. A node with dataOffset above 0
	 * still has decoded bytes and is copied whole; otherwise the header from encode is copied and
	 * the children are written after it.
	 */
	void writeTo(byte[] target, int offset) throws IOException {
		if (this.kind == 0) {
			return;
		}

		if (this.dataOffset > 0) {
			System.arraycopy(this.data, this.dataOffset, target, offset, this.dataLength);
			this.data = target;
			this.dataOffset = offset;
			return;
		}

		System.arraycopy(this.data, 0, target, offset, this.data.length);
		this.dataOffset = offset;
		int pos = offset + this.data.length;
		this.data = target;
		// Chain layout: skip the packed members, then write the tail without a length prefix,
		// since ensureLoaded gives it the remaining bytes, or its page number after saving its
		// page.
		if (this.kind == 1 && this.prefix == null) {
			Node chained = this.onlyChild;
			int value;

			while (true) {
				if (chained.kind == 1) {
					value = chained.dataLength;
					if (flag != 0) {
						break;
					}
					if (value == 0) { // part of the packed chain
						chained.dirty = false;
						chained = chained.onlyChild;
						if (flag == 0) {
							continue;
						}
					}
				}
				value = chained.cacheSlot;
				break;
			}

			if (value >= 0) {
				chained.saveMinimal();
				IntCodec.writeInt(chained.cacheSlot, target, pos);
				if (flag != 0) {
					chained.writeTo(target, pos);
				}
			} else {
				chained.writeTo(target, pos);
			}

			this.dirty = false;
			return;
		}

		// Bitmap layout: the prefix, then children in slot order, each through writeAt with its
		// length.
		if (this.prefix != null) {
			pos = this.prefix.writeAt(target, pos);
		}

		if (this.kind == 1) {
			this.onlyChild.writeAt(target, pos);
			this.dirty = false;
			return;
		}

		int first = this.firstIndex & 31;
		int last = this.lastIndex & 31;

		int index = first;
		Node node;
		while (true) {
			if (index <= last) {
				Node child = this.children[index];
				node = child;
				if (flag != 0) {
					break;
				}
				if (node != null || flag != 0) {
					pos = child.writeAt(target, pos);
				}
				index++;
				if (flag == 0) {
					continue;
				}
			}
			node = this;
			break;
		}

		node.dirty = false;
	}

	/**
	 * Writes one child entry and returns the offset after it: a paged child as length 4 plus its
	 * page number after saving its page, an inline child as compact length plus bytes.
	 */
	int writeAt(byte[] target, int offset) throws IOException {
		if (this.cacheSlot >= 0) {
			int start = IntCodec.writeCompactInt(4, target, offset); // length of the page index
			this.saveMinimal();
			offset = IntCodec.writeInt(this.cacheSlot, target, start);
			if (flag == 0) {
				return offset;
			}
		}

		int start = IntCodec.writeCompactInt(this.dataLength, target, offset);
		this.writeTo(target, start);
		offset = start + this.dataLength;
		return offset;
	}

	/**
	 * Writes a dirty paged node to its own page, allocating one when cacheSlot is 0, without
	 * flushing.
	 */
	void saveMinimal() throws IOException {
		if (!this.dirty) {
			return;
		}

		if (this.cacheSlot == 0) {
			this.cacheSlot = this.context.store.nextPage();
		}

		byte[] page = new byte[8192];
		this.writeTo(page, IntCodec.writeCompactInt(this.dataLength, page, 0));
		this.context.store.writeRaw(page, this.cacheSlot);
	}

	/**
	 * Forgets decoded children so the next ensureLoaded parses data again; the encoded bytes must
	 * be current first.
	 */
	void reset() {
		this.kind = -1;
		this.onlyChild = null;
		this.children = null;
	}

	/**
	 * The context's cursor node saves itself and resets its children so they reload from the
	 * written bytes; any other node commits its whole slot range.
	 */
	boolean commit() throws IOException {
		if (this.kind <= 0) {
			return false;
		} else {
			int first = this.firstIndex & 31;
			int last = this.lastIndex & 31;
			if (this != this.context.cursor) {
				return this.commitRange(first, last);
			} else {
				this.save();
				if (this.kind == 1) {
					this.onlyChild.reset();
				} else {
					for (int i = first; i <= last; ++i) {
						if (this.children[i] != null) {
							this.children[i].reset();
						}

						if (flag != 0) {
							break;
						}
					}
				}

				return true;
			}
		}
	}

	/**
	 * Resets the decoded children in slots from to to, writing dirty ones out first. A clean node
	 * only resets them. A dirty node is encoded first, giving releaseData correct sizes; in single
	 * mode the first node below a packed chain is released. False for empty nodes or ranges
	 * outside first to last.
	 */
	boolean commitRange(int from, int to) throws IOException {
		if (this.kind > 0 && from <= (this.lastIndex & 31) && to >= (this.firstIndex & 31)) {
			if (!this.dirty) {
				if (this.kind == 1) {
					this.onlyChild.releaseData();
					if (flag == 0) {
						return true;
					}
				}

				for (int i = from; i <= to; ++i) {
					if (this.children[i] != null || flag != 0) {
						this.children[i].releaseData();
					}

					if (flag != 0) {
						break;
					}
				}

				return true;
			}

			if (this.context.store.lock == null) {
				this.context.open();
			}

			this.context.store.prepareFile();
			if (this.context.cursor.cacheSlot < 0) {
				this.context.cursor.cacheSlot = this.context.store.nextPage();
			}

			this.encode();
			if (this.kind == 1) {
				Node dirtyNode = this.onlyChild.findDirtyNode();
				if (dirtyNode == null) {
					this.context.store.flushIfDirty();
					return true;
				}

				dirtyNode.releaseData();
				if (flag == 0) {
					this.context.store.flushIfDirty();
					return true;
				}
			}

			int index = from;
			Node node;
			while (index <= to) {
				node = this.children[index];
				if (flag != 0) {
					node.context.store.flushIfDirty();
					return true;
				}

				if (node != null || flag != 0) {
					this.children[index].releaseData();
				}

				index++;
				if (flag != 0) {
					break;
				}
			}

			this.context.store.flushIfDirty();
			return true;
		}
		return false;
	}

	/**
	 * Walks down single children past packed chain members, which have dataLength 0, to the first
	 * node with bytes; null if the chain ends first.
	 */
	Node findDirtyNode() {
		Node node;
		for (node = this; node.dataLength == 0; node = node.onlyChild) {
			if (node.onlyChild == null) {
				return null;
			}
		}

		return node;
	}

	/**
	 * Serialises a dirty node to its page when paged, allocating for 0, or to a private buffer of
	 * dataLength + 2 otherwise; writeTo re-points data into that buffer, so after reset the node
	 * decodes from it.
	 */
	void releaseData() throws IOException {
		if (this.dirty) {
			byte[] buffer;
			if (this.cacheSlot >= 0) {
				if (this.cacheSlot == 0) {
					this.cacheSlot = this.context.store.nextPage();
				}

				buffer = new byte[8192];
				if (flag != 0) {
					buffer = new byte[this.dataLength + 2];
				}
			} else {
				buffer = new byte[this.dataLength + 2];
			}

			this.writeTo(buffer, IntCodec.writeCompactInt(this.dataLength, buffer, 0));
			if (this.cacheSlot >= 0) {
				this.context.store.writeRaw(buffer, this.cacheSlot);
			}
		}

		this.reset();
	}

	/**
	 * For a dirty paged node, drops in-memory changes and sets data to the 4-byte page number;
	 * false otherwise.
	 */
	boolean restoreFromCache() throws IOException {
		if (this.dirty && this.cacheSlot >= 0) {
			this.dirty = false;
			this.reset();
			this.data = new byte[4];
			this.dataOffset = 0;
			this.dataLength = IntCodec.writeInt(this.cacheSlot, this.data, 0);
			this.cacheSlot = -1;
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Makes the node empty and clean without touching its parent or freeing its page; the page
	 * number is just dropped.
	 */
	boolean clearNode() throws IOException {
		this.reset();
		this.kind = 0;
		this.data = null;
		this.dataOffset = 0;
		this.dataLength = 0;
		this.cacheSlot = -1;
		this.dirty = false;
		return true;
	}

	/**
	 * Follows path with insertPath's case handling, then searches forward with searchNext from
	 * where the path ends or leaves the tree. An empty start node throws
	 * IndexOutOfBoundsException.
	 */
	Node searchWithKey(int key, int count, Node root, KeyPath path) throws IOException {
		if (this.ensureLoaded() == 0) {
			throw new IndexOutOfBoundsException(xorString(""));
		} else if (path.next == null) {
			return this.searchNext(key, count, root);
		} else {
			int upper = path.next.value & 32;
			if (this.caseBit < upper) {
				return this.minKey != path.next.value ? this.searchNext(key, count, root) : this.searchWithKey(key, count, root, path.next);
			} else {
				int childKey = this.caseBit > upper && flag == 0 ? this.minKey : path.next.value;
				Node child;
				return (child = this.getChild(childKey)) == null
						? this.searchNext(key, count, root)
						: child.searchWithKey(key, count, root, path.next);
			}
		}
	}

	/**
	 * Depth-first search for the next node passing endsAt(key, count): first the first child when
	 * its index is at most key, then later siblings of this node and of each ancestor below root,
	 * looking only at slots up to key. Returns null on reaching root.
	 */
	Node searchNext(int key, int count, Node root) throws IOException {
		if (this.firstIndex <= key) {
			Node child;
			if (this.kind == 1) {
				child = this.onlyChild;
				if (flag != 0) {
					child = this.children[this.firstIndex & 31];
				}
			} else {
				child = this.children[this.firstIndex & 31];
			}

			if (child.ensureLoaded() != 0) {
				if (child.endsAt(key, count)) {
					return child;
				}

				Node found = child.searchNext(key, count, root);
				if (found != null) {
					return found;
				}
			}
		}

		// continue with the following siblings of this node and its ancestors
		Node node = this;
		up:
		while (true) {
			Node current = node;
			siblings:
			while (current != root) {
				// Siblings are scanned from the slot after the one just left.
				int slot = node.key & 31;
				node = node.parent;
				if (node.kind <= 1) {
					continue up;
				}

				int end;
				if (node.lastIndex > key) {
					end = key & 31;
					if (flag != 0) {
						end = node.lastIndex & 31;
					}
				} else {
					end = node.lastIndex & 31;
				}

				while (++slot <= end) {
					current = node.children[slot];
					if (flag != 0) {
						continue siblings;
					}
					if (current == null && flag == 0) {
						continue;
					}

					Node sibling = node.children[slot];
					sibling.ensureLoaded();
					if (sibling.endsAt(key, count)) {
						return sibling;
					}

					Node found = sibling.searchNext(key, count, root);
					if (found != null) {
						current = found;
						if (flag == 0) {
							return current;
						}
						continue siblings;
					}
				}
				continue up;
			}
			return null;
		}
	}

	/**
	 * Descends to the right-most child whose index is at most index, repeating until a node has no
	 * such child, which is returned; an empty child on the way gives null.
	 */
	Node searchLast(int index) throws IOException {
		if (this.firstIndex > index) {
			return this;
		}

		int first = this.firstIndex & 31;
		Node child;
		Node loaded;
		found:
		{
			pick:
			{
				if (this.lastIndex > index) {
					child = null;
					int slot = index & 31;
					do {
						if (slot < first) {
							break pick;
						}

						child = this.children[slot];
						loaded = child;
						if (flag != 0) {
							break found;
						}

						if (loaded != null && flag == 0) {
							break pick;
						}

						--slot;
					} while (flag == 0);
				}

				if (this.kind == 1) {
					child = this.onlyChild;
					if (flag != 0) {
						child = this.children[this.lastIndex & 31];
					}
				} else {
					child = this.children[this.lastIndex & 31];
				}
			}
			loaded = child;
		}

		if (loaded.ensureLoaded() == 0) {
			return null;
		}
		return child.searchLast(index);
	}

	/**
	 * From an emptied node, frees each empty node's page and removes it from its parent, moving up
	 * until a non-empty node or the root.
	 */
	Node climb() throws IOException {
		Node node = this;
		Node parentNode;

		while (node.kind == 0) {
			parentNode = node.parent;
			if (flag != 0) {
				return parentNode;
			}

			if (parentNode == null) {
				break;
			}

			if (node.cacheSlot >= 0) {
				this.context.store.insertFreeBlock(node.cacheSlot);
				node.cacheSlot = -1;
			}

			int childKey = node.key;
			node = node.parent;
			node.remove(childKey);
			if (flag != 0) {
				break;
			}
		}

		return node;
	}

	/**
	 * True when either node is empty or has upper-case children; two lower-case nodes must share
	 * minKey.
	 */
	boolean isCompatible(Node other) throws IOException {
		return this.ensureLoaded() == 0 ? true : (other.ensureLoaded() == 0 ? true : (this.caseBit != 0 ? true : (other.caseBit != 0 ? true : this.minKey == other.minKey)));
	}

	/**
	 * An incompatible other gets a new child at its minKey to receive the merge.
	 */
	Node mergeWith(Node other) throws IOException {
		if (this.isCompatible(other)) {
			return this;
		} else {
			Node sub = new Node();
			this.setChild(other.minKey, sub);
			return sub;
		}
	}

	/**
	 * These wrappers build a helper object from this node and the arguments and return one of its
	 * result fields.
	 */
	boolean processFlag(boolean value) throws IOException {
		return new PairStart(value, this).flagged;
	}

	boolean processFlagFrom(boolean value, Node other, int from, int to) throws IOException {
		return new PairStart(value, this, other, from, to).flagged;
	}

	/**
	 * Needs a child above 56, which alone passes for count -1. Otherwise key must be exceeded too;
	 * key 56 passes; a non-empty child at 57 passes only with count 0; else bit 64 of flags
	 * decides.
	 */
	boolean validEnd(int key, int flags, int count) throws IOException {
		if (this.hasGreater(56)) {
			if (count == -1) {
				return true;
			}

			if (!this.hasGreater(key)) {
				return false;
			} else if (key == 56) {
				return true;
			} else if (this.hasNonEmpty(57)) {
				return count == 0;
			} else {
				return (flags & 64) != 0;
			}
		} else {
			return false;
		}
	}

	boolean matchesBoth(Node other, int key, int flags, int count) throws IOException {
		if (!this.endsAt(key, count)) {
			return false;
		} else {
			return !other.endsAt(key, count) ? false : this.endsRange(other, key, flags, count);
		}
	}

	/**
	 * Same test as validEnd without flags: the last case passes.
	 */
	boolean endsAt(int key, int count) throws IOException {
		if (this.hasGreater(56)) {
			if (count == -1) {
				return true;
			} else {
				if (!this.hasGreater(key)) {
					return false;
				} else if (key == 56) {
					return true;
				} else if (this.hasNonEmpty(57)) {
					return count == 0;
				} else {
					return true;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Passes for key 56, flags bit 64 or count -1; otherwise isTerminalFor needs a non-empty child
	 * at 57 in other or flags bit 64.
	 */
	boolean endsRange(Node other, int key, int flags, int count) throws IOException {
		if (key == 56) {
			return true;
		} else if ((flags & 64) != 0) {
			return true;
		} else if (count == -1) {
			return true;
		} else {
			return this.isTerminalFor(other, flags);
		}
	}

	boolean isTerminalFor(Node other, int flags) throws IOException {
		if (other.hasNonEmpty(57)) {
			return true;
		} else {
			return (flags & 64) != 0;
		}
	}

	/**
	 * Both nodes must end at key; a side whose flags have low 6 bits equal to 57 makes the other
	 * side's range test required, and when neither has it one passing test suffices.
	 */
	boolean bothMatch(Node other, int key, int flags, int otherFlags, int count, int otherCount) throws IOException {
		if (!(other.endsAt(key, otherCount) && this.endsAt(key, count))) {
			return false;
		} else if ((otherFlags & 63) == 57 && (flags & 63) == 57) {
			return this.endsRange(other, key, otherFlags, otherCount) && other.endsRange(this, key, flags, count);
		} else if ((otherFlags & 63) == 57) {
			return this.endsRange(other, key, otherFlags, otherCount);
		} else if ((flags & 63) == 57) {
			return other.endsRange(this, key, flags, count);
		} else {
			return this.endsRange(other, key, otherFlags, otherCount) || other.endsRange(this, key, flags, count);
		}
	}

	/**
	 * Finds the node under path with key as lookup limit, or uses this node for an empty path, and
	 * builds a branch from it, paired with other when given.
	 */
	Node findRange(KeyPath path, Node other, int key, int flags, int otherFlags, int count, int otherCount, boolean option, boolean otherOption) throws IOException {
		if (!this.exists()) {
			return null;
		} else {
			Node node;
			if (path != null && path.next != null) {
				if ((node = this.findLimited(path, key)) == null) {
					return null;
				}
			} else {
				node = this;
				if (flag != 0) {
					if ((node = this.findLimited(path, key)) == null) {
						return null;
					}
				}
			}

			return other == null ? node.newBranch(key, otherCount) : node.newRangeBranch(other, key, flags, otherFlags, count, otherCount, option, otherOption);
		}
	}

	boolean containsRange(KeyPath path, Node other, int key, int flags, int otherFlags, int count) throws IOException {
		if (!this.exists()) {
			return false;
		} else {
			Node node;
			if (path != null && path.next != null) {
				if ((node = this.findLimited(path, key)) == null) {
					return false;
				}
			} else {
				node = this;
				if (flag != 0) {
					if ((node = this.findLimited(path, key)) == null) {
						return false;
					}
				}
			}

			return other == null ? true : node.matchesRange(other, key, flags, otherFlags, count);
		}
	}

	/**
	 * Inserts path first, creating missing nodes; without other it adds a ';' child.
	 */
	boolean matchRange(KeyPath path, Node other, int key, int flags, int count) throws IOException {
		this.ensureLoaded();
		Node node;
		if (path == null || path.next == null) {
			node = this;
			if (flag != 0) {
				node = this.insertPath(path);
			}
		} else {
			node = this.insertPath(path);
		}

		if (other == null) {
			return node.insertSemicolon();
		} else {
			return node.matchesUpTo(other, key, flags, count);
		}
	}

	/**
	 * After the update an emptied target prunes the now-empty nodes along path, and an emptied
	 * start node gives back its page.
	 */
	boolean updateRange(KeyPath path, Node other, int key, int flags, int count) throws IOException {
		if (!this.exists()) {
			return false;
		} else {
			Node node;
			if (path != null && path.next != null) {
				if ((node = this.find(path)) == null) {
					return false;
				}
			} else {
				node = this;
				if (flag != 0) {
					if ((node = this.find(path)) == null) {
						return false;
					}
				}
			}

			boolean result;
			if (other == null) {
				result = node.hasRange(key, count);
				if (flag != 0) {
					result = node.hasRangeWith(other, key, flags, count);
				}
			} else {
				result = node.hasRangeWith(other, key, flags, count);
			}

			if (node.kind == 0) {
				this.pruneEmptyPath(path);
			}

			if (this.kind == 0 && this.cacheSlot >= 0) {
				this.context.store.insertFreeBlock(this.cacheSlot);
				this.cacheSlot = -1;
			}

			return result;
		}
	}

	/**
	 * Gives the child only when it exists and is non-empty.
	 */
	Node childIfPresent(int index) throws IOException {
		return !this.hasNonEmpty(index) ? null : this.getChild(index);
	}

	Node findChildRange(int index, KeyPath path, Node other, int key, int flags, int otherFlags, int count, int otherCount, boolean option, boolean otherOption) throws IOException {
		Node child;
		return (child = this.childIfPresent(index)) == null ? null : child.findRange(path, other, key, flags, otherFlags, count, otherCount, option, otherOption);
	}

	boolean insertChildRange(int index, KeyPath path, Node other, int key, int flags, int count) throws IOException {
		Node child = this.findChild(index);
		if (child == null) {
			child = new Node();
			this.insertNode(index, child);
		}
		return child.matchRange(path, other, key, flags, count);
	}

	boolean matchChildRange(int index, KeyPath path, Node other, int key, int flags, int otherFlags, int count) throws IOException {
		Node child;
		return (child = this.childIfPresent(index)) == null ? false : child.containsRange(path, other, key, flags, otherFlags, count);
	}

	/**
	 * An emptied child is unlinked except at 59, ';', which stays linked.
	 */
	boolean updateChildRange(int index, KeyPath path, Node other, int key, int flags, int count) throws IOException {
		Node child;
		if ((child = this.childIfPresent(index)) == null) {
			return false;
		} else {
			child.updateRange(path, other, key, flags, count);
			if (child.kind == 0 && index != 59) {
				this.remove(index);
			}

			return true;
		}
	}

	boolean hasSemicolon() throws IOException {
		return this.containsKey(';');
	}

	/**
	 * True for a child above index; for ';' an existing ';' child also counts.
	 */
	boolean hasGreater(int index) throws IOException {
		return this.ensureLoaded() == 0 ? false : (this.lastIndex > index ? true : index == ';' && this.containsKey(';'));
	}

	boolean hasNonEmpty(int index) throws IOException {
		Node child;
		if (this.ensureLoaded() == 0) {
			return false;
		} else if (this.lastIndex < index) {
			return false;
		} else {
			return (child = this.getChild(index)) != null && child.ensureLoaded() != 0;
		}
	}

	boolean endsBefore(int index) throws IOException {
		if (this.ensureLoaded() == 0) {
			return false;
		} else {
			return this.firstIndex <= index;
		}
	}

	/**
	 * Looks for a non-empty child among keys 56 to 62, slots 24 to 30 of an upper node.
	 */
	boolean hasHigherChild() throws IOException {
		if (this.ensureLoaded() == 0) {
			return false;
		} else if (this.lastIndex < 56) {
			return false;
		}

		if (this.kind > 1) {
			int index = 56;
			do {
				if (index > 62) {
					return false;
				}
				Node child = this.children[index & 31];
				if (child != null && child.ensureLoaded() != 0) {
					return true;
				}
				++index;
			} while (flag == 0);
		}

		return this.onlyChild.ensureLoaded() != 0;
	}

	boolean insertSemicolon() throws IOException {
		if (this.hasSemicolon()) {
			return false;
		} else {
			this.insertNode(';', new Node());
			this.markDirty();
			return true;
		}
	}

	/**
	 * Clears the child and frees its page; the ';' slot, 59, stays linked though empty.
	 */
	boolean removeChildAt(int index) throws IOException {
		Node child = this.childIfPresent(index);
		if (child == null) {
			return false;
		}

		child.clear();
		if (child.cacheSlot >= 0) {
			this.context.store.insertFreeBlock(child.cacheSlot);
			child.cacheSlot = -1;
		}

		if (index != 59) {
			return this.remove(index);
		}
		return true;
	}

	/**
	 * Unlike removeChildAt, the ';' child is unlinked as well.
	 */
	boolean removeSemicolon() throws IOException {
		Node child;
		if (!this.hasSemicolon()) {
			return false;
		} else {
			if ((child = this.getChild(';')).ensureLoaded() != 0) {
				child.clear();
				if (child.cacheSlot >= 0) {
					this.context.store.insertFreeBlock(child.cacheSlot);
					child.cacheSlot = -1;
				}
			}

			this.removeChild(';');
			this.markDirty();
			return true;
		}
	}

	/**
	 * Clears each child keyed 56 or more, freeing their pages and unlinking all but ';', which
	 * stays as an empty entry. Then kind, first and last index and onlyChild are rebuilt, with
	 * firstIndex 0 marking that all children were at 56 or above and lastIndex 0 that nothing
	 * above 55 remains. Returns whether anything changed.
	 */
	boolean collapse() throws IOException {
		boolean changed = false;
		if (this.ensureLoaded() != 0 && this.lastIndex >= 56) {
			if (this.kind == 1) {
				Node child = this.getChild(this.lastIndex);
				boolean ok = child.clear();
				if (child.cacheSlot >= 0) {
					this.context.store.insertFreeBlock(child.cacheSlot);
					child.cacheSlot = -1;
				}

				if (this.lastIndex != ';') {
					return this.remove(this.lastIndex);
				}

				return ok;
			}

			int start;
			if (this.firstIndex < 56) {
				start = 24;
				if (flag != 0) {
					this.firstIndex = 0;
					start = this.firstIndex & 31;
				}
			} else {
				this.firstIndex = 0;
				start = this.firstIndex & 31;
			}

			int end = this.lastIndex & 31;
			int semicolon = 27; // ';' & 31
			this.lastIndex = 0;

			int slot = start;
			Node target;
			while (true) {
				if (slot <= end) {
					Node child = this.children[slot];
					target = child;
					if (flag != 0) {
						break;
					}

					if (target != null || flag != 0) {
						changed |= child.clear();
						if (child.cacheSlot >= 0) {
							this.context.store.insertFreeBlock(child.cacheSlot);
							child.cacheSlot = -1;
						}

						if (slot == semicolon) {
							this.lastIndex = ';';
							if (flag != 0) {
								--this.kind;
								this.children[slot] = null;
								changed = true;
							}
						} else {
							--this.kind;
							this.children[slot] = null;
							changed = true;
						}
					}

					slot++;
					if (flag == 0) {
						continue;
					}
				}
				target = this;
				break;
			}

			if (target.kind == 0) {
				this.children = null;
				return changed;
			}

			// One child left: the kept ';' when every child was at 56 or above, else the first
			// one.
			if (this.kind == 1) {
				if (this.firstIndex == 0) {
					this.firstIndex = this.lastIndex;
					if (flag != 0) {
						this.lastIndex = this.firstIndex;
					}
				} else {
					this.lastIndex = this.firstIndex;
				}

				this.onlyChild = this.children[this.lastIndex & 31];
				this.children = null;
				return changed;
			}

			if (this.lastIndex != 0) {
				return changed;
			}

			// Nothing kept above 55: the new last child is the highest used slot below 24.
			int previous = start - 1;
			while (this.children[previous] == null) {
				--previous;
				if (flag != 0) {
					return changed;
				}
				if (flag != 0) {
					break;
				}
			}

			this.lastIndex = 32 | previous;
			return changed;
		}
		return false;
	}

	/**
	 * Goes down single children until a node has a child above index or branches; null at an empty
	 * node.
	 */
	Node findGreater(int index) throws IOException {
		if (!this.hasGreater(index) && this.kind <= 1) {
			if (this.kind == 0) {
				return null;
			}
			return this.onlyChild.findGreater(index);
		}
		return this;
	}

	/**
	 * Nodes keyed 57 or more and the root hold a weight: it is decoded from the prefix, the prefix
	 * dropped so encode rebuilds it, and the count raised. Nodes keyed 57 or less pass the change
	 * to their parent, so 57 does both. Example: a change at key 40 under key 60 lands on the 60
	 * node and stops.
	 */
	void incrementWeight() {
		if (this.key >= 57 || this.parent == null) {
			this.computeWeight();
			this.prefix = null;
			++this.weight;
		}
		if (this.key <= 57 && this.parent != null) {
			this.parent.incrementWeight();
		}
	}

	void decrementWeight() {
		if (this.key >= 57 || this.parent == null) {
			this.computeWeight();
			this.prefix = null;
			--this.weight;
		}
		if (this.key <= 57 && this.parent != null) {
			this.parent.decrementWeight();
		}
	}

	/**
	 * Returns a non-zero weight as is; otherwise rebuilds it from prefix by following single
	 * children and shifting in 5 bits per key. Example: keys 1 then 5 give 1 << 5 | 5 = 37.
	 */
	long computeWeight() {
		if (this.weight > 0L) {
			return this.weight;
		} else if (this.prefix == null) {
			return 0L;
		} else {
			Node node = this.prefix;

			try {
				while (node.ensureLoaded() != 0) {
					node = node.onlyChild;
					if (flag != 0) {
						return this.weight;
					}
					this.weight = this.weight << 5 | node.key;
				}
			} catch (IOException e) {
				// Failures reset the weight to 0 and are rethrown unchecked, as the method
				// declares no IOException.
				this.weight = 0L;
				throw new UncheckedIOException(e);
			}

			return this.weight;
		}
	}

	void dump() throws IOException {
		this.dumpTo(new PrintWriter(System.out));
	}

	/**
	 * Prints a label, the node's key path, then the tree with a budget of 1000 characters.
	 */
	void dumpTo(PrintWriter writer) throws IOException {
		writer.print(xorString(""));
		this.writeKey(writer);
		writer.println();
		this.dumpTree(writer, 0, 1000);
		writer.println();
		writer.flush();
	}

	/**
	 * Prints keys from the root down as decimal numbers separated by ':'.
	 */
	void writeKey(PrintWriter writer) throws IOException {
		if (this.parent != null) {
			this.parent.writeKey(writer);
			writer.print(':');
		}

		writer.print(this.key);
	}

	/**
	 * Prints keys inline along single children; each further child of a multi node starts a new
	 * line indented to the current column. Output stops past column 80 or when the budget runs
	 * out, and the budget left is returned.
	 */
	int dumpTree(PrintWriter writer, int column, int remaining) throws IOException {
		boolean firstChild = true;
		int first = this.firstIndex & 31;
		int last = this.lastIndex & 31;
		if (column <= 80 && remaining > 0) {
			String text = String.valueOf(this.key);
			if (column != 0) {
				writer.print(text);
				column += text.length();
				remaining -= text.length();
			}

			if (this.ensureLoaded() <= 0) {
				return remaining;
			} else {
				writer.print(':');
				++column;
				--remaining;
				if (this.onlyChild != null) {
					remaining = this.onlyChild.dumpTree(writer, column, remaining);
					if (flag == 0) {
						return remaining;
					}
				}

				for (int slot = first; slot <= last; ++slot) {
					if (this.children[slot] != null || flag != 0) {
						if (firstChild) {
							firstChild = false;
							if (flag != 0) {
								remaining = this.writeIndent(writer, column, remaining);
							}
						} else {
							remaining = this.writeIndent(writer, column, remaining);
						}

						remaining = this.children[slot].dumpTree(writer, column, remaining);
					}

					if (flag != 0) {
						break;
					}
				}

				return remaining;
			}
		} else {
			return remaining;
		}
	}

	int writeIndent(PrintWriter writer, int column, int remaining) throws IOException {
		writer.println();
		remaining -= column;

		for (int i = 0; i < column; ++i) {
			writer.print(' ');
			if (flag != 0) {
				break;
			}
		}

		return remaining;
	}

	/**
	 * Returns the first node on the single-child chain with a child above 57; failing that, a node
	 * with a child at 57.
	 */
	Node findEndNode() throws IOException {
		if (this.hasGreater(57)) {
			return this;
		} else {
			if (this.kind == 1) {
				Node end = this.onlyChild.findEndNode();
				return end == null && this.hasChild(57) ? this : end;
			} else {
				return null;
			}
		}
	}

	/**
	 * Compares normalized key paths: 0 for the same node or nothing left after the shared prefix,
	 * 1 when other has keys left, 2 when only this one has, and -1 when the prefixes don't match
	 * or the contexts' sources differ or either is empty.
	 */
	int compareWith(Node other) {
		if (this == other) {
			return 0;
		}

		if (this.context != other.context) {
			String source = this.context.getSource();
			String otherSource = other.context.getSource();
			if (source.length() == 0 || otherSource.length() == 0) {
				return -1;
			}
			if (!source.equals(otherSource)) {
				return -1;
			}
		}

		KeyPath path = this.keyPath();
		KeyPath otherPath = other.keyPath();
		HierarchicalName.normalize(path);
		HierarchicalName.normalize(otherPath);
		KeyPath rest = new KeyPath();
		KeyPath otherRest = new KeyPath();
		if (!path.matchPrefix(otherPath, rest, otherRest)) {
			return -1;
		} else {
			return rest.next == otherRest.next
					? 0
					: (
					otherRest.next != null
							? 1
							: 2
			);
		}
	}

	KeyPath keyPath() {
		return this.keyPathTo(null);
	}

	/**
	 * Builds the key path from just below stopAtFirst down to this node, root end first, behind a
	 * placeholder head as findLimited expects. A lower-case first key gets stopAtFirst's minKey
	 * put in front. Example: key 5 directly under a stop node with minKey 35 gives 35, 5.
	 */
	KeyPath keyPathTo(Node stopAtFirst) {
		KeyPath output = new KeyPath();
		KeyPath newPath;
		Node node = this;

		while (node != stopAtFirst) {
			output.value = node.key;
			node = node.parent;
			newPath = output;
			output = new KeyPath();
			output.next = newPath;
			if (flag != 0) {
				return output;
			}
			if (flag != 0) {
				break;
			}
		}

		if (output.next != null && output.next.value <= 31) {
			output.value = node.minKey;
			newPath = output;
			output = new KeyPath();
			output.next = newPath;
		}

		return output;
	}

	Node newBranch(int key, int count) throws IOException {
		return new CountedStep(this, key, count).lastNode;
	}

	Node newRangeBranch(Node other, int key, int flags, int otherFlags, int count, int otherCount, boolean option, boolean otherOption) throws IOException {
		return new CountedStep(this, other, key, flags, otherFlags, count, otherCount, option, otherOption).lastNode;
	}

	boolean matchesRange(Node other, int key, int flags, int otherFlags, int count) throws IOException {
		return new MaskedStep(this, other, key, flags, otherFlags, count).matched;
	}

	boolean matchesUpTo(Node other, int key, int flags, int count) throws IOException {
		return new DualStep(this, other, key, flags, count).matched;
	}

	boolean hasRange(int key, int count) throws IOException {
		return new DefaultDispatcher(this, key, count).handled;
	}

	boolean hasRangeWith(Node other, int key, int flags, int count) throws IOException {
		return new DefaultDispatcher(this, other, key, flags, count).handled;
	}

	Node collectNodes(int from, int to, DataList list) throws IOException {
		return new ListAssign(this, from, to, list).range;
	}

	Node collectNodesFrom(Node other, int key, int from, int to, DataList list) throws IOException {
		ListAssign collector = new ListAssign(this, other, key, from, to, list);
		return collector.range.kind == 0 ? null : collector.range;
	}

	DataList collectData(int from, int to, DataList list) throws IOException {
		return new ListCopy(this, from, to, list).copies;
	}

	DataList collectDataFrom(Node other, int key, int from, int to, DataList list) throws IOException {
		return new ListCopy(this, other, key, from, to, list).copies;
	}

	boolean scanNodes(int from, int to, DataList list) throws IOException {
		return new ListProbe(this, from, to, list).flag;
	}

	boolean scanNodesFrom(Node other, int key, int from, int to, DataList list) throws IOException {
		return new ListProbe(this, other, key, from, to, list).flag;
	}

	boolean scanData(int from, int to, DataList list) throws IOException {
		return new ListRun(this, from, to, list).found;
	}

	boolean scanDataFrom(Node other, int key, int from, int to, DataList list) throws IOException {
		return new ListRun(this, other, key, from, to, list).found;
	}

	boolean collectSorted(Node other, int from, int to, DataList list) throws IOException {
		return new ListMerge(this, other, from, to, list).changed;
	}

	boolean scanSorted(int from, int to, DataList list) throws IOException {
		return new ListWalk(this, from, to, list).changed;
	}

	boolean scanSortedFrom(Node other, int key, int from, int to, DataList list) throws IOException {
		return new ListWalk(this, other, key, from, to, list).changed;
	}

	Node collectWithFlag(int from, int to, DataList list, boolean option) throws IOException {
		return new ListFilter(this, from, to, list, option).result;
	}

	Node collectWithFlagFrom(Node other, int key, int from, int to, DataList list, boolean option) throws IOException {
		return new ListFilter(this, other, key, from, to, list, option).result;
	}

	Node collectAll(int from, int to, DataList list) throws IOException {
		return new ListFilter(this, from, to, list).result;
	}

	Node collectAllFrom(Node other, int key, int from, int to, DataList list) throws IOException {
		return new ListFilter(this, other, key, from, to, list).result;
	}

	long countRange(int from, int to) throws IOException {
		return new OffsetSeek(this, from, to).offset;
	}

	long countRangeWith(Node other, int key, int from, int to) throws IOException {
		return new OffsetSeek(this, other, key, from, to).offset;
	}

	Node walkKeyPath(KeyPath path) throws IOException {
		return this.walkKey(path);
	}

	/**
	 * Each character is XORed with one of five values chosen by its position modulo 5, so applying
	 * it twice returns the input.
	 */
	private static String xorString(String text) {
		char[] chars = text.toCharArray();
		int length = chars.length;

		for (int i = 0; i < length; ++i) {
			chars[i] = (char) (chars[i] ^ switch (i % 5) {
				case 0 -> 55;
				case 1 -> 19;
				case 2 -> 104;
				case 3 -> 47;
				default -> 119;
			});
		}

		return new String(chars);
	}
}
