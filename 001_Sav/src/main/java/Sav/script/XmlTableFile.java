/*
 * Stores elements as table rows. Each row holds an id, the element text, then the local name when
 * the text is null or attributes are given, then one column per attribute name. The first element
 * also creates the header row from the header text and two StrUtil labels, with its attribute
 * names appended. Later elements reuse matching header columns and append new ones at the end. Ids
 * continue from the last row's id read at load time, unless a positive pending id was set.
 */
package Sav.script;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Attributes;

class XmlTableFile extends TableFile {
	/**
	 * Index of the first attribute column, after the id, text and local-name columns.
	 */
	static int firstDataColumn = 3;
	int nextId, pendingId;
	
	XmlTableFile(File directory, Vector headers) { super(directory, headers); }
	int getNextId() { return nextId; }

	void setPendingId(int newId) {
		if (newId > 0)
			this.pendingId = newId;
	}

	void load() throws IOException {	
		super.load();
		// The next id base is parsed from the last row's first field without its first character;
		// for example, a field "x12" gives nextId 12.
		if (rows.size() > 0)
			nextId = Integer.parseInt(((String) ((Vector) rows.elementAt(rows.size() - 1))
				.elementAt(0)).substring(1));
		pendingId = 0;
	}

	// Appends a row for the element; attribute names not yet in the header become new columns.
	int handleElement(String text, String localName,
		Attributes attr) {

		int id;
		// A pending id is used once and then cleared; otherwise the id is nextId plus
		// StrUtil.version. In both cases nextId becomes the id just used.
		if (pendingId > 0) {
			id = pendingId;
			pendingId = 0;
			if (Node.flag != 0)
				id = nextId + StrUtil.version;
		} else
			id = nextId + StrUtil.version;
		nextId = id;

		Vector row = new Vector();
		row.addElement("" + id);
		row.addElement(text);
		if (text == null || attr != null)
			row.addElement(localName);

		// The first element also creates the header, so rows holds the header at index 0 and this
		// element's row at index 1.
		if (rows.size() == 0) {
			current = new Vector();
			String name = headerText();
			current.addElement(name);
			current.addElement(StrUtil.suffix);
			current.addElement(StrUtil.prefix);
			rows.addElement(current);
			rows.addElement(row);
			if (attr == null)
				return id;

			int attrCount = attr.getLength();
			for (int i = 0; i < attrCount; i++) {
				String label = attr.getLocalName(i);
				// Single quotes in attribute values are replaced by double quotes.
				String value = attr.getValue(i).replace('\'', '"');
				value += "";
				current.addElement(label);
				row.addElement(value);
				if (Node.flag != 0)
					break;
			}
			return id;
		}

		rows.addElement(row);
		if (attr == null)
			return id;

		// When attributes are given the row already has three fields. It is padded with nulls up
		// to the header width, so each known attribute column exists and can be set by index.
		int fillCol = current.size();
		int savePos = firstDataColumn;
		for (int i = savePos; i < fillCol; i++) {
			row.addElement(null);
			if (Node.flag == 0)
				continue;
			savePos = firstDataColumn;
			break;
		}

		int from = savePos,
			attrCount = attr.getLength();
		for (int i = 0; i < attrCount; i++) {
			String label = attr.getLocalName(i), value = attr.getValue(i).replace('\'', '"');
			value += "";
			if (Node.flag != 0)
				return from;

			// The header is scanned from from for a column with the attribute's name. from moves
			// past each column matched at its current position. Example: with the header [.., ..,
			// .., a, b] and attributes a then b, a is found at 3 and from becomes 4; b is found at
			// 4 and from becomes 5.
			int index = from;
			for (; (index < fillCol)
				&& !current.elementAt(index).equals(label)
				|| (Node.flag != 0); index++)
				continue;

			// An attribute name not yet in the header becomes a new column. Because the row was
			// padded to the old width, its value, when appended, lands at that new index.
			if (index == fillCol) {
				fillCol++;
				current.addElement(label);
				row.addElement(value);
				if (Node.flag != 0)
					row.setElementAt(value, index);
			} else {
				row.setElementAt(value, index);
			}
			if (index == from)
				from++;
		}
		return id;
	}

	/**
	 * Builds the file name from the header entries in order: the first entry when it is not null,
	 * then each later entry. xorTransform of a constant is appended at the end.
	 */
	String fileName() {
		int size = headers.size();
		StringBuffer file = new StringBuffer();
		String first = (String) headers.elementAt(0);
		if (first != null)
			file.append(first);
		else if (size == 1)
			file.append(xorTransform(""));

		for (int i = 1; i < size; i++) {
			if (file.length() != 0)
				file.append("");
			file.append("").append(headers.elementAt(i));
			if (Node.flag != 0)
				return file.toString();
		}
		file.append(xorTransform(""));

		return file.toString();
	}

	/**
	 * Builds the header label from the same entries as fileName, but without the transformed
	 * suffix.
	 */
	String headerText() {
		int size = headers.size();
		StringBuffer file = new StringBuffer();
		String first = (String) headers.elementAt(0);
		if (first != null)
			file.append(first);
		for (int i = 1; i < size; i++) {
			if (file.length() != 0)
				file.append("");
			file.append("").append(headers.elementAt(i));
			if (Node.flag != 0)
				return file.toString();
		}
		return file.toString();
	}

	// XORs each character with a repeating five-value mask.
	private static String xorTransform(String text) {
		// Each character is XORed with a mask chosen by its position modulo 5, so applying the
		// method twice returns the input.
		char buffer[] = text.toCharArray();
		int len = buffer.length;
		for (int i = 0; i < len; i++) {
			int mask;
			switch (i % 5) {
			case 1:
				mask = 84;
				break;
			case 2:
				mask = 81;
				break;
			case 3:
				mask = 86;
				break;
			case 4:
				mask = 85;
				break;
			default:
				mask = 102;
			}
			buffer[i] = (char) (buffer[i] ^ mask);
		}
		return new String(buffer);
	}
}
