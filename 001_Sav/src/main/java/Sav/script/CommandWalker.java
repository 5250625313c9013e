/*
 * Applies a parsed command to objects looked up through the statement's object cache. normalize
 * completes each child expression, may rewrite the first child's name with the cache type tag, and
 * marks the root for evaluation. execute then binds every child, moves the first child's cursor
 * onto the root and runs each later child in order. For each name in the current cursor, walk and
 * dispatch either write the running result into named fields or call named methods, with expand
 * forming every combination of argument values. The fields target, methodName, argumentGroups,
 * arguments and result are shared by dispatch, expand and invoke, so only one dispatch may be in
 * progress at a time.
 */
package Sav.script;

import Sav.Auxiliary.DataList;
import Sav.Auxiliary.Long1;

import java.io.IOException;
import java.util.Vector;

class CommandWalker implements Codes {
	public static boolean verbose;
	Expression root;
	DataList children;
	int flags;
	CacheEntry target;
	String methodName;
	DataList argumentGroups;
	Vector arguments;
	Cursor result;
	boolean enabled;
	static {
		verbose = true;
	}

	CommandWalker(Expression root) {
		this.root = root;
		this.children = root.children;
		this.flags = root.flags;
		// The first step clears 0x80, so the masked term in the next line is always zero and flags
		// ends up exactly 0x40 whatever the root held; for example 0xC5 becomes 0x45 and then
		// 0x40.
		this.flags &= ~0x80;
		this.flags = this.flags & 0x80 | 0x40;
	}

	void normalize() {
		boolean needsEvaluation = false;
		int rewritten = 0;
		Expression expression = (Expression) this.children.getFirst();
		while (expression != null) {
			expression.complete(null, this.flags);
			int type = expression.type;
			if (Node.flag != 0) {
				rewritten = type;
				break;
			}
			// A child of type -10 still needs evaluation, which is passed up to the root at the
			// end; such a child without a token is reparsed from a constant first.
			if (type == -10) {
				needsEvaluation = true;
				if (expression.token == null) {
					expression
							.reparse(CommandWalker
									.decode(""));
				}
			}
			expression = (Expression) this.children.getNext();
		}
		expression = (Expression) this.children.getFirst();
		String fileString = expression.name.toString();
		// For a type 5 first child the name is separated from the type tag by a space. With tag t,
		// a name t+x becomes t, a space, then x, and a name not starting with t gets t and a space
		// in front.
		if (expression.type == 5) {
			if (fileString.startsWith(CacheEntry.typeTag)) {
				fileString = fileString.substring(0,
						CacheEntry.typeTag.length())
						+ " "
						+ fileString
								.substring(CacheEntry.typeTag.length());
				if (Node.flag != 0) {
					fileString = "" + CacheEntry.typeTag
							+ " " + fileString;
				}
			} else {
				fileString = "" + CacheEntry.typeTag
						+ " " + fileString;
			}
			rewritten = 1;
		}
		if (expression.type == 6) {
			Expression head = (Expression) expression.children.getFirst();
			Expression tail = (Expression) expression.children.getNext();
			// The rewrite applies only when the head is not type 1 and its name is a strict prefix
			// of the tag, not the whole tag.
			if (head.type != 1 && !head.name.toString().equals(CacheEntry.typeTag)
					&& CacheEntry.typeTag.startsWith(head.name.toString())) {
				if (fileString.startsWith(CacheEntry.typeTag)) {
					fileString = fileString.substring(0,
							CacheEntry.typeTag.length())
							+ " "
							+ fileString
									.substring(CacheEntry.typeTag.length());
					if (Node.flag != 0) {
						fileString = "" + CacheEntry.typeTag
								+ " " + fileString;
					}
				} else {
					fileString = "" + CacheEntry.typeTag
							+ " " + fileString;
				}
				rewritten = 1;
			}
		}
		if (rewritten != 0) {
			// The rewritten name is wrapped between two constants and parsed again, replacing the
			// first child's contents.
			expression.reparse(new StringBuffer(decode("")).append(fileString)
					.append(decode(""))
					.toString());
		}
		if (needsEvaluation || rewritten != 0) {
			this.root.type = -10;
		}
	}

	void execute(Cursor item) throws Exception {
		boolean firstOk = true;
		Expression expression = (Expression) this.children.getFirst();
		// The first child is always bound. Its result later becomes the set of names the other
		// children operate on.
		expression.marked = true;
		if (!expression.bind(null)) {
			firstOk = false;
		}
		boolean allOk = firstOk;
		expression = (Expression) this.children.getNext();
		while (expression != null) {
			int type = expression.type;
			if (Node.flag != 0) {
				allOk = type != 0;
				break;
			}
			if (type != 12) {
				expression.marked = true;
				if (!expression.bind(null)) {
					allOk = false;
				}
			} else {
				// A type 12 child is a method call. It holds the method part and a list of
				// argument groups, each bound separately.
				Expression methodExpression = (Expression) expression.children.getFirst();
				methodExpression.marked = true;
				// A method part without a token is not bound. It gets a one-value cursor holding a
				// constant, which invoke compares against.
				if (methodExpression.token == null) {
					methodExpression.cursor = new Cursor();
					methodExpression.cursor
							.addValue(decode(""));
				} else if (!methodExpression.bind(null)) {
					allOk = false;
				}
				Expression argumentsExpression = (Expression) expression.children.getNext();
				for (Expression argument = (Expression) argumentsExpression.children
						.getFirst(); argument != null; argument = (Expression) argumentsExpression.children
						.getNext()) {
					argument.marked = true;
					// An argument that fails to bind counts as a failure only if it has a token.
					if (!argument.bind(null)
							&& argument.token != null) {
						allOk = false;
					}
				}
			}
			expression = (Expression) this.children.getNext();
		}
		// A single failed binding stops execution before any child runs, so nothing is written or
		// invoked.
		if (!allOk)
			return;
		expression = (Expression) this.children.getFirst();
		// The first child's cursor is moved to the root and detached from the child, so later runs
		// read it through root.cursor.
		this.root.cursor = expression.cursor;
		expression.cursor = null;
		expression = (Expression) this.children.getNext();
		while (expression != null) {
			this.run(expression);
			expression = (Expression) this.children.getNext();
			if (Node.flag != 0)
				break;
		}
	}

	void run(Expression expression) throws Exception {
		Cursor item = this.root.cursor;
		this.result = new Cursor();
		// Each run swaps a fresh result in as root.cursor, so the next child iterates over the
		// names produced by this one.
		this.root.cursor = this.result;
		this.walk(item, expression);
	}

	void walk(Cursor item, Expression expression) throws Exception {
		// One memory snapshot is taken per walk call and handed to releaseOne after every entry at
		// level 56.
		Long1 snapshot = MemoryMonitor.snapshotMemory();
		HierarchicalName hierarchicalName = item.first(56);
		while (hierarchicalName != null) {
			item.enterFound();
			// Entries with a level-57 child are walked recursively one level down; the others are
			// dispatched directly.
			if (item.hasChild(57)) {
				item.level(57);
				this.walk(item, expression);
				item.up();
				if (Node.flag != 0)
					this.dispatch(hierarchicalName,
							expression);
			} else {
				this.dispatch(hierarchicalName, expression);
			}
			item.up();
			MemoryMonitor.releaseOne(snapshot, item);
			hierarchicalName = item.next(56);
			if (Node.flag != 0)
				break;
		}
	}

	void dispatch(HierarchicalName hierarchicalName, Expression expression)
			throws IOException {
		String string = hierarchicalName.toString();
		try {
			this.target = this.root.statement.ss.objectCache.lookup(string);
		} catch (Exception e) {
			this.root.error(e.toString());
			return;
		}
		if (expression.type != 12) {
			// plain assignment: write the result into each named field
			Cursor fields = expression.cursor;
			hierarchicalName = fields.first(57);
			while (hierarchicalName != null) {
				string = hierarchicalName.toString();
				try {
					// The same result cursor is written into every named field. A failure is
					// reported with the target's text and the loop moves on.
					this.target.writeField(string, this.result);
				} catch (Exception e) {
					this.root.error(new StringBuffer(
							String.valueOf(this.target))
							.append(decode("")).append(e.toString()).toString());
				}
				hierarchicalName = fields.next(57);
				if (Node.flag != 0)
					break;
			}
			return;
		}
		Expression methodExpression = (Expression) expression.children.getFirst();
		Expression argumentsExpression = (Expression) expression.children.getNext();
		Cursor methods = methodExpression.cursor;
		this.argumentGroups = argumentsExpression.children;
		// The group list is reset, so the first group is read from the start for each method name.
		this.argumentGroups.init();
		for (hierarchicalName = methods.first(57); hierarchicalName != null; hierarchicalName = methods
				.next(57)) {
			this.methodName = hierarchicalName.toString();
			this.arguments = new Vector();
			Expression group = (Expression) this.argumentGroups.getFirst();
			if (group != null) {
				Cursor values = group.cursor;
				HierarchicalName argument = values.first(57);
				while (argument != null) {
					this.arguments.addElement(argument.toString());
					this.expand();
					this.arguments.removeAllElements();
					argument = values.next(57);
					if (Node.flag != 0)
						break;
				}
			} else {
				// With no argument groups the method is called once with an empty argument array.
				this.invoke();
			}
			if (Node.flag == 0)
				continue;
			break;
		}
	}

	// Recursively builds every combination of the remaining argument groups
	void expand() throws IOException {
		if (!this.argumentGroups.hasNext()) {
			this.invoke();
			return;
		}
		Expression group = (Expression) this.argumentGroups.getNext();
		Cursor values = group.cursor;
		HierarchicalName hierarchicalName = values.first(57);
		while (hierarchicalName != null) {
			this.arguments.addElement(hierarchicalName.toString());
			this.expand();
			// Removing the last value restores the argument list before the next value of this
			// group is tried.
			int last = this.arguments.size() - 1;
			this.arguments.removeElementAt(last);
			hierarchicalName = values.next(57);
			if (Node.flag != 0)
				break;
		}
		// Stepping back one group puts the position where the caller left it, so the caller's next
		// value sees the same remaining groups. For example, groups [a,b] and [x] produce the
		// calls (a,x) and (b,x).
		this.argumentGroups.getBack();
	}

	void invoke() {
		String[] values = new String[this.arguments.size()];
		values = (String[]) this.arguments.toArray(values);
		try {
			// A method name equal to this constant calls invokeSelf instead of looking up a named
			// method.
			if (this.methodName.equals(decode(""))) {
				this.target.invokeSelf(values, this.result);
				if (Node.flag == 0)
					return;
			}
			this.target.invokeMethod(this.methodName, values, this.result);
		} catch (Exception e) {
			// Exceptions are reported with the target's text as a prefix and are not rethrown, so
			// the remaining combinations still run.
			this.root.error(new StringBuffer(
					String.valueOf(this.target)).append(decode(""))
					.append(e.toString()).toString());
		}
	}

	// Reverses the repeating five-value XOR applied to string constants
	private static String decode(String string) {
		char[] chars = string.toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			char c = chars[i];
			// The key depends only on position modulo 5 and XOR undoes itself, so the output has
			// the same length and decoding twice gives back the input.
			switch (i % 5) {
			case 0: {
				c = (char) (c ^ 93);
				break;
			}
			case 1: {
				c = (char) (c ^ 19);
				break;
			}
			case 2: {
				c = (char) (c ^ 91);
				break;
			}
			case 3: {
				c = (char) (c ^ 102);
				break;
			}
			default: {
				c = (char) (c ^ 111);
			}
			}
			chars[i] = c;
		}
		return new String(chars);
	}

}
