/*
 * Holds a singly linked list of int values behind a header node, whose own value is -1 or a
 * caller-supplied code and is skipped by comparison, size and packing. Lists are built by
 * splitting a number into fixed-width digits or by masking buffer entries, then copied, matched,
 * compared and packed back into an int. List arguments are walked from their next link, so they
 * are expected to be headers too, and the out parameters of the match methods receive links into
 * the compared lists rather than copies.
 */
package Sav.script;

class KeyPath implements Cloneable {
    int value;
    KeyPath next;

    KeyPath() {
        this.value = -1;
    }

    KeyPath(int value) {
        this.value = value;
    }

    // Splits chunk into mask-sized digits, most significant first.
    KeyPath(int chunk, int mask, int shift) {
        this.value = -1;
        if (chunk == 0) {
            this.next = new KeyPath(0);
            return;
        }
        KeyPath head = null;
        // Each pass takes the low digit and prepends it, so the list ends up most significant
        // first: 42 with mask 7 and shift 3 gives 2 and then 5, producing 5, 2. A negative chunk
        // fails the loop test at once and leaves the list empty.
        while (chunk > 0) {
            KeyPath record = new KeyPath(chunk & mask);
            record.next = head;
            head = record;
            chunk >>>= shift;
            if (Node.flag != 0) {
                return;
            }
        }
        this.next = head;
    }

    KeyPath(long chunk, int mask, int shift) {
        this.value = -1;
        if (chunk == 0L) {
            this.next = new KeyPath(0);
            return;
        }
        KeyPath head = null;
        while (chunk > 0L) {
            KeyPath record = new KeyPath((int) chunk & mask);
            record.next = head;
            head = record;
            chunk >>>= shift;
            if (Node.flag != 0) {
                return;
            }
        }
        this.next = head;
    }

    KeyPath(int code, char[] buffer, int limit, int mask) {
        this.value = code;
        KeyPath current = this;
        int i = 0;
        while (i < limit) {
            current.next = new KeyPath(buffer[i] & mask);
            current = current.next;
            ++i;
            if (Node.flag != 0) {
                return;
            }
        }
    }

    KeyPath(int code, byte[] buffer, int limit, int mask) {
        this.value = code;
        KeyPath current = this;
        int i = 0;
        while (i < limit) {
            // A byte is sign-extended before masking, so mask 0xFF yields 0 to 255 rather than
            // negative values.
            current.next = new KeyPath(buffer[i] & mask);
            current = current.next;
            ++i;
            if (Node.flag != 0) {
                return;
            }
        }
    }

    /**
     * Each node clones the rest of the chain recursively, so copying uses one stack frame per
     * node.
     */
    public Object clone() {
        KeyPath copy = null;
        try {
            copy = (KeyPath)super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if (this.next != null) {
            copy.next = (KeyPath)this.next.clone();
        }
        return copy;
    }

    /**
     * Inserts copies of other's values right after this node and reattaches the old tail behind
     * them. It returns the last inserted node, or this node when other is empty: for A, X and
     * other holding 1, 2, the result is A, 1, 2, X and node 2 is returned.
     */
    KeyPath appendCopy(KeyPath other) {
        KeyPath current = this;
        KeyPath saved = this.next;
        while (other.next != null) {
            other = other.next;
            current.next = new KeyPath(other.value);
            current = current.next;
            if (Node.flag != 0) return current;
        }
        current.next = saved;
        return current;
    }

    /**
     * Overwrites values in place: a shorter other truncates this list, and a longer one has its
     * remainder appended through appendCopy. The last node of the rewritten list is returned.
     */
    KeyPath copyValues(KeyPath other) {
        KeyPath current = this;
        while (current.next != null) {
            if (Node.flag != 0) return other.next;
            if (other.next == null) {
                current.next = null;
                return current;
            }
            current = current.next;
            other = other.next;
            current.value = other.value;
        }
        return current.appendCopy(other);
    }

    KeyPath last() {
        KeyPath current = this;
        while (current.next != null) {
            current = current.next;
            if (Node.flag != 0) return current;
        }
        return current;
    }

    boolean sameAs(KeyPath other) {
        KeyPath left = this;
        KeyPath right = other;
        while (right.next != null) {
            if (Node.flag != 0) break;
            if (left.next == null) {
                return false;
            }
            if (right.next.value != left.next.value) {
                return false;
            }
            right = right.next;
            left = left.next;
        }
        if (left.next != null) return false;
        return true;
    }

    /**
     * Walks the common prefix and links both remainders into the out headers. For this 1, 2, 3
     * against 1, 2 the result is true, with outLeft at 3 and outRight empty. For 1, 4 against 1, 2
     * the first differing values end the walk: the result is false, with outLeft at 4 and outRight
     * at 2.
     */
    boolean matchPrefix(KeyPath other, KeyPath outLeft, KeyPath outRight) {
        KeyPath left = this;
        KeyPath right = other;
        while (right.next != null) {
            if (Node.flag != 0) {
                left.next.next = right.next;
                return true;
            }
            if (left.next == null) break;
            if (right.next.value != left.next.value) {
                outLeft.next = left.next;
                outRight.next = right.next;
                return false;
            }
            right = right.next;
            left = left.next;
        }
        outLeft.next = left.next;
        outRight.next = right.next;
        return true;
    }

    /**
     * Like matchPrefix, but also appends a copy of each matched value to outCopy. On a mismatch it
     * reports whether outCopy holds anything, so with an empty outCopy a difference in the first
     * value returns false.
     */
    boolean matchAndCopy(KeyPath other, KeyPath outLeft, KeyPath outRight, KeyPath outCopy) {
        KeyPath left = this;
        KeyPath right = other;
        KeyPath copy = outCopy;
        while (right.next != null) {
            if (Node.flag != 0) {
                left.next.next = right.next;
                return true;
            }
            if (left.next == null) break;
            if (left.next.value != right.next.value) {
                outLeft.next = left.next;
                outRight.next = right.next;
                return outCopy.next != null;
            }
            copy.next = new KeyPath(left.next.value);
            copy = copy.next;
            left = left.next;
            right = right.next;
        }
        outLeft.next = left.next;
        outRight.next = right.next;
        return true;
    }

    /**
     * Copies nodes from this one through stop, and the copy of stop keeps stop's original next, so
     * the tail beyond it stays shared. If stop is never reached, the whole list is copied.
     */
    KeyPath cloneUpTo(KeyPath stop) {
        KeyPath copy = null;
        try {
            copy = (KeyPath)super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        if (this != stop && this.next != null) {
            copy.next = this.next.cloneUpTo(stop);
        }
        return copy;
    }

    KeyPath find(int code) {
        KeyPath current = this;
        while (current.next != null) {
            if ((current = current.next).value == code) {
                return current;
            }
        }
        return null;
    }

    int size() {
        KeyPath current = this;
        int count = 0;
        while (current.next != null) {
            ++count;
            current = current.next;
            if (Node.flag != 0) break;
        }
        return count;
    }

    /**
     * Lexicographic over values, with a proper prefix sorting first: 1, 2 against 1, 2, 3 gives
     * -1. The loop tests node identity, so it also ends with 0 once both lists reach the same tail
     * node.
     */
    int compareTo(KeyPath other) {
        KeyPath left = this;
        KeyPath right = other;
        while (left.next != right.next) {
            if (left.next == null && right.next != null) {
                return -1;
            }
            if (left.next != null && right.next == null) {
                return 1;
            }
            left = left.next;
            right = right.next;
            int leftValue = left.value;
            while (true) {
                if (leftValue < right.value) {
                    return -1;
                }
                if (left.value <= right.value) {
                    break;
                }
                leftValue = 1;
                if (Node.flag == 0) {
                    return leftValue;
                }
            }
        }
        return 0;
    }

    /**
     * Copies values up to, but not including, the first one equal to code, and drops everything
     * after it too, so 3, 5, 7 without 5 gives 3.
     */
    KeyPath without(int code) {
        KeyPath head = new KeyPath();
        KeyPath dest = head;
        KeyPath src = this.next;
        while (src != null) {
            if (Node.flag != 0) return src;
            if (src.value == code) {
                break;
            }
            dest.next = new KeyPath(src.value);
            dest = dest.next;
            src = src.next;
            if (Node.flag != 0) break;
        }
        return head;
    }

    /**
     * Treats this node and its successors as digits in base highest plus one, least significant
     * last. The rest is incremented first, and this node changes only when it reports a carry.
     * With highest 9, the digits 1, 9 become 2, 0: the 9 wraps to 0 and returns true, which makes
     * the 1 step to 2.
     */
    boolean increment(int highest) {
        KeyPath rest = this.next;
        if (rest != null && !rest.increment(highest)) return false;
        if (this.value > highest) {
            KeyPath last = rest.last();
            last.next = new KeyPath(1);
            return false;
        }
        if (this.value == highest) {
            this.value = 0;
            return true;
        }
        ++this.value;
        return false;
    }

    /**
     * Shifts the result left by bits before adding each value, and stops with the partial result
     * at the first value above maxValue. For example, 5, 2 with 3 bits gives 42, the inverse of
     * the digit constructor with mask 7. High bits beyond 32 are shifted out.
     */
    int packBits(int maxValue, int bits) {
        KeyPath current = this;
        int result = 0;
        while (current.next != null) {
            if (Node.flag != 0) return current.next.value;
            if (current.next.value > maxValue) return result;
            current = current.next;
            result = result << bits | current.value;
        }
        return result;
    }
}
