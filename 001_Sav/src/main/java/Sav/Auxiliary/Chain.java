/*
 * Singly linked list of int marks in which the node a method runs on serves as a head: insert,
 * substitute, the equals forms, seek, count and compareTo only read or write the nodes after it.
 * The three- and four-argument equals report the first differing nodes through the next fields of
 * holder nodes passed in, and the four-argument form also copies the shared prefix after cp.
 */
package Sav.Auxiliary;

public class Chain implements Cloneable
{
	public int mark;
	public Chain next;

	public Chain()
	{
		mark = -1;
	}

	public Chain(int mark)
	{
		this.mark = mark;
	}

	/**
	 * Splices copies of chain's nodes after its head in right behind this node, then rejoins the
	 * old successors; returns the last copy, or this if chain has none. Example: this→5 with
	 * head→1→2 gives this→1→2→5.
	 */
	public Chain insert(Chain chain)
	{
		Chain posi = this;

		Chain buff = next;

		while (chain.next != null)
		{
			chain = chain.next;

			posi.next = new Chain(chain.mark);
			posi = posi.next;
		}
		posi.next = buff;

		return posi;
	}

	/**
	 * Overwrites marks in place, cutting or extending this list to chain's length: [1,2,3] with
	 * [7,8] becomes [7,8], and [1] with [7,8,9] becomes [7,8,9].
	 */
	public Chain substitute(Chain chain)
	{
		Chain posi = this;

		while (posi.next != null)
		{
			if (chain.next == null)
			{
				posi.next = null;
				return posi;
			}

			posi = posi.next;
			chain = chain.next;
			posi.mark = chain.mark;
		}

		return posi.insert(chain);
	}

	public Chain getLast()
	{
		Chain posi = this;

		while (posi.next != null)
			posi = posi.next;

		return posi;
	}

	public boolean equals(Chain chain)
	{
		Chain posi = this;

		while (chain.next != null)
		{
			if (posi.next == null) return false;
			if (chain.next.mark != posi.next.mark) return false;

			chain = chain.next;
			posi = posi.next;
		}

		if (posi.next != null) return false;

		return true;
	}

	/**
	 * Returns true when one list is a prefix of the other, with the remainders, possibly null,
	 * stored in the holders.
	 */
	public boolean equals(Chain chain, Chain posi_cthis, Chain posi_cthat)
	{
		Chain posi = this;

		while (chain.next != null && posi.next != null)
		{
			if (chain.next.mark != posi.next.mark)
			{
				posi_cthis.next = posi.next;
				posi_cthat.next = chain.next;
				return false;
			}

			chain = chain.next;
			posi = posi.next;
		}

		posi_cthis.next = posi.next;
		posi_cthat.next = chain.next;

		return true;
	}

	/**
	 * On a mismatch, returns whether cp has any successor, which for a cp that starts empty means
	 * some mark was shared.
	 */
	public boolean equals(Chain chain, Chain posi_cthis, Chain posi_cthat, Chain cp)
	{
		Chain posi = this;
		Chain posi_cp = cp;

		while (chain.next != null && posi.next != null)
		{
			if (posi.next.mark != chain.next.mark)
			{
				posi_cthis.next = posi.next;
				posi_cthat.next = chain.next;
				return (cp.next != null);
			}

			posi_cp.next = new Chain(posi.next.mark);

			posi_cp = posi_cp.next;
			posi = posi.next;
			chain = chain.next;
		}
		posi_cthis.next = posi.next;
		posi_cthat.next = chain.next;

		return true;
	}

	public Object clone()
	{
		Chain clone = null;
		try
		{
			clone = (Chain) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}

		if (next != null) clone.next = (Chain) next.clone();

		return clone;
	}

	/*
	* copies the nodes up to and including the given node;
	* whatever follows that node is shared, not copied
	* */
	public Chain copy(Chain chain)
	{
		Chain result = null;
		try
		{
			result = (Chain) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}

		if (this != chain && next != null) result.next = next.copy(chain);

		return result;
	}

	public Chain seek(int mark)
	{
		Chain posi = this;

		while (posi.next != null)
		{
			posi = posi.next;
			if (posi.mark == mark) return posi;
		}

		return null;
	}

	public int count()
	{
		int count = 0;
		Chain posi = this;

		while (posi.next != null)
		{
			count++;
			posi = posi.next;
		}

		return count;
	}

	//-1 : this < chain
	//+1 : this > chain
	public int compareTo(Chain chain)
	{
		// Compares marks lexicographically, a shorter prefix being smaller; 0 comes back when both
		// next references are the same object, as when both lists end together.
		Chain posi = this;

		while (true)
		{
			if (posi.next == chain.next) return 0;
			if (posi.next == null && chain.next != null) return -1;
			if (posi.next != null && chain.next == null) return +1;

			posi = posi.next;
			chain = chain.next;

			if (posi.mark < chain.mark) return -1;
			if (posi.mark > chain.mark) return +1;
		}
	}
}
