/*
 * Exports a node hierarchy held by a Session as indented, tag-like text lines, either into one
 * output (file or caller-supplied printer) or split so that each exported node gets its own file
 * under an output directory. main reads command-line arguments, runs a session command, loads an
 * optional colon-separated name list into the 'tree' cursor, runs a plain or split export, then
 * reports warnings, outcome and elapsed time. Every export entry point sets the mode fields, calls
 * openFile or openPrinter (both call prepare, which picks the cursors and takes the status objects
 * from the session), then writeTree or writeTreeSplit, then finish. The writer methods recurse
 * through child levels, moving cursor and baseCursor together, and print through println, which
 * indents by depth.
 */
package Sav.script;

import Sav.Auxiliary.Long1;
import Sav.TParser.Fielder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

class Exporter {
	Session	session;	// owner of this exporter object
	Cursor	baseCursor;	// base working cursor
	Cursor	cursor;		// current working cursor

	// If valid, 'tree' cursor describes nodes which should be exported.
	Cursor	tree;

	// Either node in work or next node after branch export which will
	// serve a branch root at next loop iteration.
	HierarchicalName currentNode;

	int depth;	// indentation level of output lines

	// Number of exported nodes and printed lines. Used as status
	// position.
	int nodeCount;

	// Lines progress status. It is taken from session at beginning of
	// export process. Status line pointed by it is reset only when
	// export finishes.
	LineStatus lineStatus;

	// Process status. It is taken from session at beginning of export
	// process. Cleared and restored to the saved value when export is
	// finished.
	Status status;

	// Code execution suspension commutator. It is taken from session
	// at the beginning of the export process.
	Commutator commutator;

	// Saved status value. Used to restore status in finish method.
	String savedStatus;

	// True for split export, false for plain export.
	boolean splitMode;

	// If exporting to a directory tree, 'outDir' holds the output
	// directory where files are being exported.
	File outDir;

	// 'outFile' holds info about the file currently being exported to.
	// For single-file export it is the file name, for directory tree
	// export this file changes per exported node.
	File outFile;

	// Current output file printer, for single file export just the
	// printer for an output file, for directory export - current
	// printer for a node file.
	Printer printer;

	// Node path from which exported tree has to be built. If it is
	// null then 'cursor' selects exported root or tree.
	String path;

	// Used to name split export files when no name for them can be
	// obtained from a node content.
	int counter;

	public static void	main(String[] argv) throws Exception {
		// i indexes the first positional argument; an option argument in argv[0] shifts it to 1
		// and then at least three arguments are required instead of two.
		int i = 0;
		if(argv.length < 2)
			usage();

		String option = argv[i];
		boolean split = false;
		if(option.startsWith("") == true) {
			if(argv.length < 3)
				usage();
			i++;

			if(option.startsWith(xorDecode("")) == true) {
				split = true;
				if(Node.flag != 0) {
					Dispatcher.debug = !Dispatcher.debug;
				}
			}

			if((split == false || Node.flag != 0)
					&& option.startsWith(xorDecode("")) == false)
				usage();
		}

		// The start time is kept in milliseconds so the elapsed time printed at the end is a plain
		// difference.
		Date start = Calendar.getInstance().getTime();
		long startMs = start.getTime();
		System.out.println(xorDecode("") + start);

		Session se = new Session();

		// The first positional argument becomes part of a session command, which must run before
		// the exporter reads the session base.
		se.z(xorDecode("") + argv[i] + "");
		se.setProcessStatus(new ConsoleStatus());
		se.setDataLineStatus(new ConsoleLineStatus(100));

		Exporter exporter = new Exporter(se);

		// Positional layout after the option: output file or directory, then an optional node
		// path, then an optional colon-separated list of names to export.
		File outFile = new File(argv[i + 1]);

		String path = null;
		if(argv.length > i + 2)
			path = argv[i + 2];
		String treePath = null;
		if(argv.length > i + 3)
			treePath = argv[i + 3];
		exporter.load(treePath);

		// Split export treats a name without a dot as a directory and writes one file per node;
		// plain export writes everything into outFile.
		if(split == true) {
			exporter.exportFileSplit(outFile, path);
			if(Node.flag != 0) {
				exporter.exportFile(outFile, path);
			}
		} else {
			exporter.exportFile(outFile, path);
		}

		// Warnings are printed first; the final message depends on whether the session recorded
		// errors or still holds an unfinished statement.
		boolean stopped = false;
		if(se.hasWarnings() == true) {
			Warning[] warns = se.warnings();
			for(i = 0; i < warns.length; i++) {
				System.out.println(warns[i]);
				if(Node.flag != 0) {
					System.out.println(xorDecode(""));
					stopped = true;
					break;
				}
			}
		}
		if(stopped == false) {
			if(se.hasErrors() == true
					|| se.curStatement() != null) {
				System.out.println(xorDecode(""));
			} else {
				System.out.println(xorDecode(""));
				if(Node.flag != 0) {
					System.out.println(xorDecode(""));
				}
			}
		}

		Date end = Calendar.getInstance().getTime();
		System.out.println(xorDecode("") + end);
		long duration = end.getTime() - startMs;
		System.out.println(xorDecode("") + duration + xorDecode(""));
	}

	/**
	 * Prints the usage text to standard error and exits with status 1, so main never continues
	 * after calling it.
	 */
	static void	usage() {
		System.err.println(xorDecode(""));
		System.err.println(xorDecode(""));
		System.exit(1);
	}

	Exporter(Session se) {
		session = se;
	}

	/**
	 * With a null list, tree stays an empty cursor and writeTree falls back to exporting
	 * everything the cursor selects.
	 */
	void load(String savelist) throws IOException {
		tree = new Cursor();
		if(savelist == null)
			return;

		Fielder fl = new Fielder(StrUtil.validateChars(savelist), ':');
		HierarchicalName union = null;
		// When Node.flag is zero the fields are folded left into one combined name, so "a:b:c"
		// becomes combine(combine(a, b), c), and that single name is added to tree once the fields
		// run out.
		for(;;) {
			if(fl.hasNext() == false) {
				tree.addKey(union);
				return;
			}
			String chosen = fl.nextField();
			HierarchicalName part = new HierarchicalName(chosen);
			if(Node.flag != 0) {
				if(Node.flag != 0) {
					return;
				}
			}
			if(union == null) {
				union = part;
				if(Node.flag == 0) {
					continue;
				}
			}
			union = new HierarchicalName(union, 57, part);
			if(Node.flag != 0) {
				tree.addKey(union);
				return;
			}
		}
	}

	void setTree(Cursor aTree) {
		tree = aTree;
	}

	/**
	 * Each of the eight entry points sets splitMode, path and cursor before opening, because
	 * prepare reads path and cursor; a false return from opening means there is nothing to export,
	 * and finish is skipped.
	 */
	void exportFile(File outFile, String treePath)
			throws IOException {
		splitMode = false;
		path = treePath;
		cursor = null;
		if(openFile(outFile) == false)
			return;
		writeTree();
		finish();
	}

	void exportPrinter(Printer outPrinter, String treePath)
			throws IOException {
		splitMode = false;
		path = treePath;
		cursor = null;
		if(openPrinter(outPrinter) == false)
			return;
		writeTree();
		finish();
	}

	/**
	 * Tree variants receive the cursor and leave path null, so prepare skips both the session
	 * lookup and building a cursor from the session base.
	 */
	void exportFileTree(File outFile, Cursor aCursor)
			throws IOException {
		splitMode = false;
		path = null;
		cursor = aCursor;
		if(openFile(outFile) == false)
			return;
		writeTree();
		finish();
	}

	void exportPrinterTree(Printer outPrinter, Cursor aCursor)
			throws IOException {
		splitMode = false;
		path = null;
		cursor = aCursor;
		if(openPrinter(outPrinter) == false)
			return;
		writeTree();
		finish();
	}

	void exportFileSplit(File outDir, String treePath)
			throws IOException {
		splitMode = true;
		path = treePath;
		cursor = null;
		if(openFile(outDir) == false)
			return;
		writeTreeSplit();
		finish();
	}

	void exportPrinterSplit(Printer outPrinter, String treePath)
			throws IOException {
		splitMode = true;
		path = treePath;
		cursor = null;
		if(openPrinter(outPrinter) == false)
			return;
		writeTreeSplit();
		finish();
	}

	void exportFileTreeSplit(File outDir, Cursor aCursor)
			throws IOException {
		splitMode = true;
		path = null;
		cursor = aCursor;
		if(openFile(outDir) == false)
			return;
		writeTreeSplit();
		finish();
	}

	void exportPrinterTreeSplit(Printer outPrinter, Cursor aCursor)
			throws IOException {
		splitMode = true;
		path = null;
		cursor = aCursor;
		if(openPrinter(outPrinter) == false)
			return;
		writeTreeSplit();
		finish();
	}

	/**
	 * Without a valid tree everything under cursor is written with no file-name prefix; otherwise
	 * each name in tree is exported as its own subtree.
	 */
	void writeTree() throws IOException {
		currentNode = null;
		if(tree.isValid() == false) {
			writeNodes(null);
			return;
		}

		currentNode = tree.first(57);

		for(;;) {
			if(currentNode == null)
				return;

			// Both cursors are positioned on the same name; only a name that exists in baseCursor
			// is written, and both are reset afterwards so the next name starts from a clean
			// position.
			cursor.setKey(currentNode).level(57);
			baseCursor.setKey(currentNode).level(57);
			if(baseCursor.isValid() == true) {
				// The name becomes a file-name prefix with ':' replaced, so "a:b" gives "a-b".
				String point = currentNode.toString();
				point = point.replace(':', '-');
				writeNodes(point);
			}

			cursor.reset();
			baseCursor.reset();

			currentNode = tree.next(57);
			if(Node.flag != 0) {
				return;
			}
		}
	}

	/**
	 * Same walk over tree as writeTree, but each subtree goes through writeNodesSplit.
	 */
	void writeTreeSplit() throws IOException {
		currentNode = null;
		if(tree.isValid() == false) {
			writeNodesSplit(null);
			return;
		}

		currentNode = tree.first(57);

		for(;;) {
			if(currentNode == null)
				return;

			cursor.setKey(currentNode).level(57);
			baseCursor.setKey(currentNode).level(57);
			if(baseCursor.isValid() == true) {
				String point = currentNode.toString();
				point = point.replace(':', '-');
				writeNodesSplit(point);
			}

			cursor.reset();
			baseCursor.reset();

			currentNode = tree.next(57);
			if(Node.flag != 0) {
				return;
			}
		}
	}

	/**
	 * prepare runs first, so a failed lookup returns false before any directory or file is
	 * created.
	 */
	boolean openFile(File outFile) throws IOException {
		if(prepare() == false)
			return false;

		// A name without an extension denotes an output directory.
		boolean directory = outFile.getName().indexOf('.') < 0;
		if(directory == true) { /* directory */
			outDir = outFile;
			outDir.mkdirs();
		}
		if(directory == false || Node.flag != 0) { /* file */
			outDir = null;

			String parentDirName = outFile.getParent();
			if(parentDirName != null) {
				File parentDir = new File(parentDirName);
				parentDir.mkdirs();
			}

			// FileWriter creates or truncates the file; the buffered PrintWriter is closed in
			// finish, because outFile is non-null here.
			this.outFile = outFile;
			FileWriter writer = new FileWriter(outFile);
			BufferedWriter bWriter = new BufferedWriter(writer);
			PrintWriter print = new PrintWriter(bWriter);
			printer = new WPrinter(print);
		}

		// status was set by prepare just above, so its current text can be saved and restored by
		// finish.
		if(status != null) {
			savedStatus = status.get();
			if(Node.flag == 0) {
				return true;
			}
		}
		savedStatus = null;
		return true;
	}

	/**
	 * outFile is set to null so finish flushes the caller's printer but does not close it.
	 */
	boolean openPrinter(Printer outPrinter) throws IOException {
		if(prepare() == false)
			return false;

		outDir = null;
		outFile = null;
		printer = outPrinter;

		if(status != null) {
			savedStatus = status.get();
			if(Node.flag == 0)
				return true;
		}
		savedStatus = null;
		return true;
	}

	boolean prepare() throws IOException {
		// A node path is trimmed, given a prefix if it lacks one, and run as a session command;
		// the cursor then comes from the session association, and a failed command aborts the
		// export.
		if(path != null) {
			path = path.trim();
			if(path.startsWith("") == false) {
				path = "" + path;
			}
			String exec = xorDecode("") + path;
			if(session.z(exec) == false) {
				return false;
			}
			cursor = session.association(xorDecode(""));
		}
		// With no path and no cursor given, a cursor is built from a copy of the session base
		// intersected with it; an empty result means nothing to export, and both cursors are
		// nulled.
		if((path == null || Node.flag != 0) && cursor == null) {
			baseCursor = session.base();
			baseCursor.setKey(xorDecode("")).level(57);
			cursor = baseCursor.copy(57);
			baseCursor.reset();

			cursor.setOption(true);
			cursor.setFlags(121);
			cursor = baseCursor.intersect(cursor, 57);

			if(cursor.isValid() == false) {
				baseCursor = null;
				cursor = null;
				return false;
			}
		}

		// Counters restart per export, so fallback file names and status positions begin again
		// from one.
		counter = 0;
		nodeCount = 0;

		// baseCursor is fetched again after any use above, and the status objects are read here,
		// before openFile or openPrinter saves the status text.
		baseCursor = session.base();
		commutator = session.getCommutator();
		lineStatus = session.getDataLineStatus();
		status = session.getProcessStatus();
		return true;
	}

	/**
	 * Restores the status line to the text saved when the output was opened, then releases the
	 * single output; in directory mode each file was already closed by closeOutput.
	 */
	void finish() throws IOException {
		cursor.clearHead();
		cursor = null;

		if(lineStatus != null) {
			lineStatus.clear();
		}
		if(status != null) {
			status.clear();
			if(savedStatus != null) {
				status.set(savedStatus);
			}
		}

		if(outDir == null) {
			printer.flush();
			if(outFile != null)
				((WPrinter) printer).writer.close();
			printer = null;
		}
	}

	/**
	 * The parameter shadows the path field; here it is the file-name prefix passed by writeTree,
	 * or null.
	 */
	void writeNodes(String path) throws IOException {
		Long1 mem = MemoryMonitor.snapshotMemory();
		HierarchicalName node = cursor.first(56);
		for(;;) {
			// The walk ends at the last sibling or, when Node.flag is zero, as soon as the
			// commutator reports off.
			if(node == null) {
				return;
			}
			if(commutator != null) {
				if(commutator.isOff() == true) {
					if(Node.flag == 0) {
						return;
					}
				}
			}

			// nodeText gives null for nodes to skip, "" for quoted nodes and the name otherwise.
			String nodeName = nodeText(node);
			if(nodeName != null || Node.flag != 0) {
				nodeCount++;
				String fileName;
				// Quoted nodes have no usable name, so their file name comes from the running
				// counter, e.g. the third unnamed node gets a name ending in 3.
				if(nodeName.length() == 0) {
					if(path == null) {
						counter++;
						fileName = "" + counter;
					} else {
						counter++;
						fileName = path + "" + "" + counter;
					}
				} else {
					if(path == null) {
						fileName = nodeName;
					} else {
						fileName = path + "" + nodeName;
					}
				}

				// In single-output mode this only updates the status text; in directory mode it
				// opens a new file for this node.
				openSplitFile(fileName);

				if(nodeName.length() == 0) {
					// quoted node: only its body text is written
					String body = nodeBody(node);
					if(body != null) {
						println(body);
					}
				} else {
					cursor.enterFound();
					baseCursor.setKey(node);

					if(node.isHashed() == true) {
						nodeName = "" + nodeName;
					}
					// A node without children prints as one line; otherwise an opening line, the
					// children at greater depth and a closing line with the same name.
					if(baseCursor.hasChild(57) == false) {
						println(nodeName + attributeList()
							+ xorDecode(""));
					} else {
						// depth 1 gives no indent; writeChildren raises it to 2 for the first
						// child level.
						depth = 1;

						println(nodeName + attributeList() + "");

						cursor.level(57);
						baseCursor.level(57);
						writeChildren();
						baseCursor.up();
						cursor.up();

						println(xorDecode("") + nodeName + "");
						depth = 0;
					}
					baseCursor.up();
					cursor.up();
				}

				// Closes the per-node file in directory mode only, then releases memory held by
				// the cursors for this node.
				closeOutput();
				MemoryMonitor.releaseOne(mem, baseCursor, cursor);
			}

			node = cursor.next(56);
			if(Node.flag != 0) {
				return;
			}
		}
	}

	/**
	 * Unlike writeNodes, quoted or unnamed nodes are skipped, and a node without a value becomes a
	 * name prefix for its children rather than a file.
	 */
	void writeNodesSplit(String nameBase) throws IOException {
		Long1 mem = MemoryMonitor.snapshotMemory();
		HierarchicalName node = cursor.first(56);
		for(;;) {
			// Ending this level moves both cursors up once, which the caller accounts for after
			// its recursive call.
			if(node == null) {
				cursor.up();
				baseCursor.up();
				return;
			}
			if(Node.flag != 0) {
				baseCursor.up();
				return;
			}
			if(commutator != null) {
				if(commutator.isOff() == true) {
					cursor.up();
					baseCursor.up();
					return;
				}
			}
			String nodeName = nodeText(node);
			if(nodeName != null
					&& nodeName.length() != 0) {
				nodeCount++;
				String fileName;
				if(nameBase == null) {
					fileName = nodeName;
				} else {
					fileName = nameBase + "" + nodeName;
				}

				cursor.enterFound();
				baseCursor.setKey(node);

				// findValue returns null for non-hashed nodes and "" when a hashed node has no
				// plain value; both send the walk one level down.
				String content = findValue(node);
				if(content == null || content.length() == 0) {
					// no value: sub-nodes are exported under the extended name
					cursor.level(57);
					baseCursor.level(57);
					// Children are named with this node's file name as their base, so nested names
					// accumulate along the path.
					writeNodesSplit(fileName);

					cursor.up().up();
					baseCursor.up().up();
					node = cursor.next(56);
					continue;
				}

				openSplitFile(fileName);
				if(content.length() == 0) {
					String body = findBody();
					if(body != null) {
						println(body);
					}
				} else if(baseCursor.hasChild(57) == false) {
					println(content + attributeListPlain()
						+ xorDecode(""));
				} else {
					depth = 1;

					println(content
						+ attributeListPlain() + "");

					cursor.level(57);
					baseCursor.level(57);
					// writeNested prints only hashed children, using their values as names.
					writeNested();

					println(xorDecode("") + content + "");

					baseCursor.up();
					cursor.up();
					depth = 0;
				}
				baseCursor.up();
				cursor.up();

				closeOutput();
				MemoryMonitor.releaseOne(mem, baseCursor, cursor);
			}

			node = cursor.next(56);
		}
	}

	/**
	 * In directory mode each node gets a new file in outDir named from the given name plus a
	 * suffix, and the printer is replaced by one for that file.
	 */
	void openSplitFile(String name) throws IOException {
		if(outDir != null) {
			outFile = new File(outDir, name + xorDecode(""));
		}

		// The status line shows the current file name when there is one, otherwise a fixed
		// message.
		if(status != null) {
			if(outFile != null) {
				String statText = xorDecode("") + outFile.getName() + xorDecode("");
				status.set(statText);
				if(Node.flag != 0) {
					status.set(xorDecode(""));
				}
			} else {
				status.set(xorDecode(""));
			}
		}

		if(outDir != null) {
			FileWriter writer = new FileWriter(outFile);
			BufferedWriter bWriter = new BufferedWriter(writer);
			PrintWriter print = new PrintWriter(bWriter);
			printer = new WPrinter(print);
		}
	}

	/**
	 * Only directory mode closes here; the single-output printer stays open until finish.
	 */
	void closeOutput() {
		if(outDir != null) {
			((WPrinter) printer).writer.close();
			printer = null;
		}
	}

	/**
	 * depth is raised on entry and lowered on every return, so while printing it equals the
	 * nesting level of the current lines.
	 */
	void writeChildren() throws IOException {
		depth++;

		Long1 mem = MemoryMonitor.snapshotMemory();
		HierarchicalName node = cursor.first(56);
		for(;;) {
			if(node == null || Node.flag != 0) {
				depth--;
				return;
			}
			if(commutator != null) {
				if(commutator.isOff() == true) {
					depth--;
					return;
				}
			}
			// Quoted children print their body text as-is; named children recurse the same way as
			// in writeNodes.
			String nodeName = nodeText(node);
			if(nodeName != null) {
				if(nodeName.length() == 0) {
					String body = nodeBody(node);
					if(body != null) {
						println(body);
					}
				} else {
					cursor.enterFound();
					baseCursor.setKey(node);

					if(node.isHashed() == true) {
						nodeName = "" + nodeName;
					}
					if(baseCursor.hasChild(57) == false) {
						println(nodeName + attributeList()
							+ xorDecode(""));

					} else {
						println(nodeName + attributeList() + "");

						cursor.level(57);
						baseCursor.level(57);
						writeChildren();
						cursor.up();
						baseCursor.up();

						println(xorDecode("") + nodeName + "");
					}
					cursor.up();
					baseCursor.up();
				}

				MemoryMonitor.releaseOne(mem, baseCursor, cursor);
			}

			node = cursor.next(56);
		}
	}

	/**
	 * setHeadKind narrows the cursor for this level and clearHead undoes it on each normal or
	 * commutator exit.
	 */
	void writeNested() throws IOException {
		depth++;

		cursor.setHeadKind(38);
		Long1 mem = MemoryMonitor.snapshotMemory();
		HierarchicalName node = cursor.first(56);
		for(;;) {
			if(node == null) {
				cursor.clearHead();
				depth--;
				return;
			}
			if(Node.flag != 0) {
				depth--;
				return;
			}
			if(commutator != null) {
				if(commutator.isOff() == true) {
					cursor.clearHead();
					depth--;
					return;
				}
			}
			cursor.enterFound();
			baseCursor.setKey(node);

			// Non-hashed children have no value, so they are stepped over without printing.
			String value = findValue(node);
			if(value == null) {
				cursor.up();
				baseCursor.up();
				node = cursor.next(56);
				continue;
			}
			// A hashed node with an empty value prints its quoted body instead of a named line.
			if(value.length() == 0) {
				String content = findBody();
				if(content != null) {
					println(content);
				}
			} else if(baseCursor.hasChild(57) == false) {
				println(value + attributeListPlain()
					+ xorDecode(""));
			} else {
				println(value + attributeListPlain() + "");

				cursor.level(57);
				baseCursor.level(57);
				writeNested();
				cursor.up();
				baseCursor.up();

				println(xorDecode("") + value + "");
			}
			cursor.up();
			baseCursor.up();

			MemoryMonitor.releaseOne(mem, baseCursor, cursor);

			node = cursor.next(56);
		}
	}

	/**
	 * Each printed line also advances nodeCount, which serves as the line-status position.
	 */
	void println(String text) throws IOException {
		if(lineStatus != null) {
			lineStatus.set(nodeCount++);
		}
		// depth minus one indent units are prepended, e.g. depth 3 loops for i = 1 and 2 and adds
		// two units; depth 0 or 1 adds none.
		StringBuffer prefix = new StringBuffer();
		int i = 1;
		for(;;) {
			if(i >= depth) {
				break;
			}
			prefix.append(xorDecode(""));
			i++;
			if(Node.flag != 0) {
				return;
			}
			if(Node.flag != 0) {
				break;
			}
		}
		printer.println(prefix + text);
	}

	/**
	 * An empty node or empty text gives null, meaning skip; single- or double-quoted nodes give
	 * "".
	 */
	String nodeText(HierarchicalName aNode) {
		if(aNode.isEmpty() == true) {
			return null;
		}
		if(aNode.isSingleQuoted() == false
				&& aNode.isDoubleQuoted() == false) {
			String text = aNode.toString();
			if(text.length() == 0) {
				return null;
			}
			return text;
		}

		return "";
	}

	/**
	 * Strips the first and last character, so 'abc' gives abc; an empty body gives null, so
	 * callers print nothing.
	 */
	String nodeBody(HierarchicalName aNode) {
		if(aNode.isSingleQuoted() == false
				&& aNode.isDoubleQuoted() == false) {
			return null;
		}

		String text = aNode.toString();
		String body = text.substring(1, text.length() - 1);
		if(body.length() == 0) {
			body = null;
		}
		return body;
	}

	/**
	 * Returns "" when cursor has no data or baseCursor has no attribute level; otherwise each
	 * named attribute that has a child is appended as a space, the name and the quoted value.
	 */
	String attributeList() throws IOException {
		if(cursor.hasData() == false) {
			return "";
		}

		if(baseCursor.hasChild(59) == false) {
			return "";
		}
		baseCursor.level(59);

		StringBuffer attrs = new StringBuffer();

		Long1 mem = MemoryMonitor.snapshotMemory();
		HierarchicalName node = baseCursor.first(56);
		for(;;) {
			if(node == null || Node.flag != 0) {
				// Each exit moves baseCursor up once to undo the level(59) above.
				baseCursor.up();
				return attrs.toString();
			}
			if(commutator != null) {
				if(commutator.isOff() == true) {
					baseCursor.up();
					return attrs.toString();
				}
			}
			String attrName = nodeText(node);
			if(attrName != null) {
				baseCursor.enterFound();
				if(baseCursor.hasChild(57) == true) {
					baseCursor.level(57);

					String value = baseCursor.toString();
					// Names passing this prefix test are replaced by one of two fixed names,
					// chosen by how the value starts; the value is quoted in every case.
					if(attrName.startsWith("")) {
						if(value.startsWith("")
							|| value.startsWith("")) {
							attrName = xorDecode("");
							value = quote(value);
						} else {
							attrName = xorDecode("");
							value = quote(value);
						}
					} else {
						value = quote(value);
					}

					attrs.append(" " + attrName + "" + value);
					baseCursor.up();
				}
				baseCursor.up();
				MemoryMonitor.releaseOne(mem, baseCursor);
			}

			node = baseCursor.next(56);
		}
	}

	/*
	 * Finds value for a hashed node.
	 */
	String findValue(HierarchicalName aNode)
			throws IOException {
		// Returns null for non-hashed nodes, "" when no value node or no plain child is found, and
		// otherwise the text of the first child that is neither empty nor quoted.
		String value;
		if(aNode.isHashed() == true) {
			baseCursor.level(59);
			baseCursor.setHeadText("");
			HierarchicalName valueNode = baseCursor.first(56);
			baseCursor.clearHead();
			// The early return moves up once, matching the single level(59) made so far.
			if(valueNode == null) {
				baseCursor.up();
				return "";
			}

			baseCursor.setKey(valueNode).level(57);
			valueNode = baseCursor.first(56);
			// skip empty and quoted nodes
			for(;;) {
				if(valueNode == null)
					break;

				if(valueNode.isEmpty() == false
					&& valueNode.isSingleQuoted() == false
					&& valueNode.isDoubleQuoted() == false
					&& Node.flag == 0) {
					break;
				}

				valueNode = baseCursor.next(56);
				if(Node.flag != 0) {
					break;
				}
			}
			value = "";
			if(valueNode != null) {
				value = valueNode.toString();
			}
			// The triple up balances the descents made above, so the caller's baseCursor position
			// is unchanged.
			baseCursor.up().up().up();
		} else {
			value = null;
		}

		return value;
	}

	/*
	 * Finds the text of the first quoted value node.
	 */
	String findBody() throws IOException {
		// Uses the same lookup as findValue but returns the first quoted child with its quotes
		// stripped, "" when no value node exists and null when no quoted child exists or its body
		// is empty.
		baseCursor.level(59);
		baseCursor.setHeadText("");
		HierarchicalName valueNode = baseCursor.first(56);
		baseCursor.clearHead();
		if(valueNode == null) {
			baseCursor.up();
			return "";
		}

		baseCursor.setKey(valueNode).level(57);
		valueNode = baseCursor.first(56);
		for(;;) {
			if(valueNode == null)
				break;

			if(valueNode.isSingleQuoted() == false
					&& (valueNode.isDoubleQuoted() == false
					|| Node.flag != 0)) {
				valueNode = baseCursor.next(56);
				if(Node.flag != 0) {
					break;
				}
				continue;
			}
			break;
		}
		String value = null;
		if(valueNode != null) {
			String text = valueNode.toString();
			value = text.substring(1, text.length() - 1);
			if(value.length() == 0) {
				value = null;
			}
		}
		baseCursor.up().up().up();
		return value;
	}

	/**
	 * Like attributeList but without the attribute-level check, and names passing the prefix test
	 * are skipped rather than renamed.
	 */
	String attributeListPlain() throws IOException {
		if(cursor.hasData() == false) {
			return "";
		}

		baseCursor.level(59);
		StringBuffer attrs = new StringBuffer();

		Long1 mem = MemoryMonitor.snapshotMemory();
		HierarchicalName node = baseCursor.first(56);
		for(;;) {
			if(node == null || Node.flag != 0) {
				baseCursor.up();
				return attrs.toString();
			}

			if(commutator != null) {
				if(commutator.isOff() == true) {
					baseCursor.up();
					return attrs.toString();
				}
			}

			String attrName = nodeText(node);
			if(attrName != null
					&& attrName.length() != 0
					&& attrName.startsWith("") == false) {
				baseCursor.enterFound();
				if(baseCursor.hasChild(57) == true) {
					baseCursor.level(57);

					String value = baseCursor.toString();
					value = quote(value);

					attrs.append(" " + attrName + "" + value);
					baseCursor.up();
				}
				baseCursor.up();
				MemoryMonitor.releaseOne(mem, baseCursor);
			}

			node = baseCursor.next(56);
		}
	}

	/**
	 * Puts string inside of double quotes, dropping its own enclosing
	 * quotes, and replaces ampersands, '<', double quotes and
	 * apostrophes with escape sequences.
	 */
	String quote(String text) {
		char[] array = text.toCharArray();
		StringBuffer buffer = new StringBuffer();

		// A leading quote character drops both the first and last characters, so 'a<b' is read
		// from index 1 to 3 and produces a double-quoted a, an escape, then b.
		int start = 0, stop = text.length();
		if(array[0] == '\''
				|| array[0] == '"') {
			start++;
			stop--;
		}
		buffer.append('"');
		for(int i = start; i < stop; i++) {
			if(Node.flag != 0) {
				return buffer.toString();
			}
			if(array[i] == '&') {
				buffer.append(xorDecode(""));
			} else if(array[i] == '<') {
				buffer.append(xorDecode(""));
			} else if(array[i] == '\"') {
				buffer.append(xorDecode(""));
			} else if(array[i] == '\'') {
				buffer.append(xorDecode(""));
				if(Node.flag != 0) {
					buffer.append(array[i]);
				}
			} else {
				buffer.append(array[i]);
			}
		}
		buffer.append('"');
		return buffer.toString();
	}

    /**
     * Each character is XORed with one of five masks chosen by its index modulo 5; applying it
     * twice returns the input.
     */
    private static String xorDecode(String s) {
        char[] buf = s.toCharArray();
        for (int i = 0, mask; i < buf.length; i++) {
            switch (i % 5) {
            case 0:
                mask = 0x32;
                break;
            case 1:
                mask = 0x6a;
                break;
            case 2:
                mask = 0x21;
                break;
            case 3:
                mask = 0x74;
                break;
            default:
                mask = 0x51;
                break;
            }
            buf[i] ^= mask;
        }
        return new String(buf);
    }
}
