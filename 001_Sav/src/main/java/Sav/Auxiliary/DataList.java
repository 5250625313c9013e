/*
 * Doubly linked list of objects, each tagged with a Chain of int types, walked with one cursor
 * (current) plus the initiate flag, which means the cursor sits before the first element so the
 * next getNext lands on it. A fresh list has neither, so iteration starts with init() then
 * getNext(), or with getFirst(). add appends without moving the cursor, insert and update act at
 * the cursor, and remove steps it back so a following getNext reaches the element after the one
 * removed. Every method that links or unlinks elements keeps first, last and size in step, and
 * toArray relies on size matching the links.
 */
package Sav.Auxiliary;

public class DataList
{
	class Element
	{
		Object object;
		Chain types;

		Element back;
		Element next;

		Element(int type, Object object)
		{
			this.object = object;
			// A single Chain node holds the type; getType reads this head node's mark, unlike
			// Chain's list methods, which skip the head.
			types = new Chain(type);
		}

		Element(Chain types, Object object)
		{
			this.object = object;
			this.types = types;
		}
	}

	Element first;
	Element last;

	Element current;

	/**
	 * Set only where current is also null; marks the before-first position that getNext and
	 * hasNext treat as a start.
	 */
	boolean initiate;

	int size;

	public int commonType;

	//init
	public void init()
	{
		initiate = true;
		current = null;
	}


	//put
	public DataList add(Object object)
	{
		return add(0, object);
	}

	public DataList add(int type, Object object)
	{
		Element element = new Element(type, object);

		if (last == null)
			first = element;
		else
		{
			element.back = last;
			last.next = element;
		}

		last = element;

		size++;
		return this;
	}

	public DataList add(Chain types, Object object)
	{
		Element element = new Element(types, object);

		if (last == null)
			first = element;
		else
		{
			element.back = last;
			last.next = element;
		}

		last = element;

		size++;
		return this;
	}

	public DataList insert(Object object)
	{
		return insert(0, object);
	}

	/**
	 * Links the element just before the cursor, or at the front when there is no cursor; the
	 * cursor stays on the same element. Example: [A,B] with the cursor on B becomes [A,x,B].
	 */
	public DataList insert(int type, Object object)
	{
		Element element = new Element(type, object);

		if (current == null)
		{
			element.next = first;
			if (first != null) first.back = element;
			else last = element;
			first = element;
			size++;
			return this;
		}
		else if (current == first)
			first = element;
		else
		{
			element.back = current.back;
			element.back.next = element;
		}

		element.next = current;
		current.back = element;

		size++;
		return this;
	}

	public DataList insert(Chain types, Object object)
	{
		Element element = new Element(types, object);

		if (current == null)
		{
			element.next = first;
			if (first != null) first.back = element;
			else last = element;
			first = element;
			size++;
			return this;
		}
		else if (current == first)
			first = element;
		else
		{
			element.back = current.back;
			element.back.next = element;
		}

		element.next = current;
		current.back = element;

		size++;
		return this;
	}

	public DataList update(Object object)
	{
		if (current != null)
			current.object = object;

		return this;
	}

	public DataList update(int type, Object object)
	{
		if (current != null)
		{
			current.object = object;
			current.types = new Chain(type);
		}

		return this;
	}

	public DataList update(Chain types, Object object)
	{
		if (current != null)
		{
			current.object = object;
			current.types = types;
		}

		return this;
	}

	/*
	* attention!!
	* remove 연산 후 반드시 hasCurrent()검사후 다른 get류 메소드 수행
	* (hasCurrent()==true일경우만)
	* */
	public DataList remove()
	{
		if (current == null) return this;

		// A single-element list empties; otherwise the cursor steps back so getNext next returns
		// the removed element's successor, and removing the head clears the cursor and sets
		// initiate for the same effect.
		if (first == last)
			first = current = last = null;
		else if (current == first)
		{
			first = current.next;

			if (first != null) first.back = null;
			current = null;
			initiate = true;
		}
		else if (current == last)
		{
			last = current.back;
			last.next = null;
			current = last;
		}
		else
		{
			current.back.next = current.next;
			current.next.back = current.back;

			current = current.back;
		}

		size--;
		return this;
	}


	//check
	public boolean hasNext()
	{
		// Also true before the first step, when initiate is set and the list is not empty.
		return (current != null && current.next != null) || (initiate && first != null);
	}

	public boolean hasBack()
	{
		return (current != null) && (current.back != null);
	}

	public boolean hasCurrent()
	{
		return (current != null);
	}


	//get
	public Object getFirst()
	{
		initiate = false;
		current = first;

		return (current == null) ? null : current.object;
	}

	public Object getLast()
	{
		initiate = false;
		current = last;

		return (current == null) ? null : current.object;
	}

	/**
	 * Past the end the cursor is null with initiate false, so further calls keep returning null
	 * until init or getFirst.
	 */
	public Object getNext()
	{
		if (current != null)
			current = current.next;
		else
		{
			if (initiate)
			{
				current = first;
				initiate = false;
			}
		}

		return (current == null) ? null : current.object;
	}

	public Object getBack()
	{
		if (current != null)
		{
			// Stepping back off the first element sets initiate so that getNext returns the first
			// again.
			current = current.back;
			if (current != null)
				return current.object;
			else
				initiate = true;
		}

		return null;
	}

	public Object getCurrent()
	{
		return (current == null) ? null : current.object;
	}


	//in/out
	public DataList update(DataList dataList)
	{
		// Overwrites elements pairwise from both cursors until either runs out, sharing the
		// source's type chains; both cursors end past the last pair.
		while (hasCurrent() && dataList.hasCurrent())
		{
			Object object = dataList.getCurrent();

			update(dataList.getTypes(), object);

			getNext();
			dataList.getNext();
		}

		return this;
	}

	/**
	 * Each inserted element goes before this cursor, or before the first element when there is
	 * none, so the source order is kept.
	 */
	public DataList insert(DataList io)
	{
		// io must already have a cursor, for example from getFirst, since init alone leaves none;
		// io is consumed to its end, an empty list is filled by add, and this cursor is restored
		// afterwards.
		if (!io.hasCurrent()) return this;

		Element cursor = current;
		if (current == null) current = first;

		while (io.hasCurrent())
		{
			Object object = io.getCurrent();

			if (current == null) add(io.getTypes(), object);
			else insert(io.getTypes(), object);

			io.getNext();
		}

		current = cursor;
		return this;
	}

	public DataList addList(DataList io)
	{
		// Appends io's elements from its cursor to the end, sharing their type chains; io must
		// have a cursor.
		while (io.hasCurrent())
		{
			Object object = io.getCurrent();

			add(io.getTypes(), object);

			io.getNext();
		}

		return this;
	}

	public DataList removeAll()
	{
		first = last = current = null;
		size = 0;

		return this;
	}

	public DataList removeNextAll()
	{
		// With the cursor before the first element, every element counts as following it.
		if (initiate)
		{
			first = last = null;
			size = 0;
			return this;
		}

		if (current == null) return this;
		// Counted before the links are cut, since sizeNext walks them.
		int sizeNext = sizeNext();
		size -= sizeNext;

		current.next = null;
		last = current;

		return this;
	}

	public DataList removeBackAll()
	{
		if (current == null) return this;
		int sizeBack = sizeBack();

		size -= sizeBack;

		current.back = null;
		first = current;

		return this;
	}

	public boolean isEmpty()
	{
		if (first == null) return true;
		return false;
	}

	public boolean has()
	{
		return !isEmpty();
	}

	public boolean hasOne()
	{
		if (first == null) return false;

		if (first == last)
			return true;
		else
			return false;
	}

	/**
	 * Copies elements with cloned type chains but shared objects, placing the copy's cursor on the
	 * element matching current.
	 */
	public Object clone()
	{
		DataList dataList = new DataList();
		Element posi;
		dataList.initiate = initiate;

		if (current != null)
		{
			posi = first;
			while (posi != current)
			{
				dataList.add((Chain) posi.types.clone(), posi.object);
				posi = posi.next;
			}

			dataList.add((Chain) posi.types.clone(), posi.object);
			dataList.current = dataList.last;
		}
		else
		{
			if (first == null) return dataList;

			posi = first;
			dataList.add((Chain) posi.types.clone(), posi.object);
		}

		posi = posi.next;
		while (posi != null)
		{
			dataList.add((Chain) posi.types.clone(), posi.object);
			posi = posi.next;
		}

		return dataList;
	}

	public DataList cloneNext()
	{
		Element posi;
		DataList dataList = new DataList();

		dataList.initiate = initiate;

		// No cursor and no initiate means nothing follows, so the copy is empty; type chains are
		// shared here, not cloned.
		if (current == null && !initiate) return dataList;

		if (current != null) posi = current.next;
		else posi = first;

		while (posi != null)
		{
			dataList.add(posi.types, posi.object);
			posi = posi.next;
		}

		return dataList;
	}


	//types
	public int getType()
	{
		if (current == null) return 0;
		else return current.types.mark;
	}

	public void setType(int type)
	{
		if (current == null) return;
		else current.types.mark = type;
	}

	public Chain getTypes()
	{
		if (current == null) return null;
		else return current.types;
	}

	public void setTypes(Chain type)
	{
		if (current == null) return;
		else current.types = type;
	}

	/**
	 * Index 0 is the head node; indexOfType must be less than the number of nodes in the type
	 * chain.
	 */
	public int getType(int indexOfType)
	{
		if (current == null || indexOfType < 0) return 0;

		Chain posi = current.types;
		int count = 0;

		while (count < indexOfType && posi != null)
		{
			posi = posi.next;
			count++;
		}

		return posi.mark;
	}

	public void setType(int indexOfType, int type)
	{
		if (current == null || indexOfType < 0) return;

		Chain posi = current.types;
		int count = 0;

		while (count < indexOfType && posi != null)
		{
			posi = posi.next;
			count++;
		}

		posi.mark = type;
	}


	//size
	public int size()
	{
		return size;
	}

	public int sizeNext()
	{
		int count = 0;

		if (current == null) return count;

		Element posi = current.next;
		while (posi != null)
		{
			count++;
			posi = posi.next;
		}

		return count;
	}

	public int sizeBack()
	{
		int count = 0;

		if (current == null) return count;

		Element posi = current.back;
		while (posi != null)
		{
			count++;
			posi = posi.back;
		}

		return count;
	}

	//common
	public Object[] toArray()
	{
		Object[] cl = new Object[size];
		if (size == 0) return cl;

		Element posi = first;
		for (int i = 0; i < size; i++)
		{
			cl[i] = posi.object;
			posi = posi.next;
		}

		return cl;
	}
}
