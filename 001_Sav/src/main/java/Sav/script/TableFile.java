/*
 * Keeps a table as a vector of rows, each a vector of string fields, with current pointing at the
 * header row. load reads the whole file into a buffer, and parse splits it on ';' and line breaks.
 * save writes the rows back and deletes the file when there are none. Subclasses supply the file
 * name, the header text and how an element becomes a row.
 */
package Sav.script;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Arrays;
import java.util.Vector;

import org.xml.sax.Attributes;

abstract class TableFile {
	File directory;
	Vector headers;
	Vector current;
	Vector rows;
	
	TableFile(File directory, Vector headers) {
		this.directory = directory;
		// The header list is cloned, so later changes to the caller's vector do not alter this
		// table's copy.
		this.headers = (Vector) headers.clone();
		this.rows = new Vector();
		this.current = new Vector();
	}
	
	abstract int handleElement(String text, String localName, Attributes attr);
	abstract String fileName();
	abstract String headerText();
	
	int rowCount() { return rows.size(); }
	int currentSize() { return current.size(); }
	
	void load() throws IOException {
		String path = fileName(); 
		File file = new File(this.directory, path);

		// A missing file is not an error: the table keeps whatever rows it already had.
		if (!file.exists())
			return;
		Reader reader = new FileReader(file);
		// The buffer is sized from the file length. Only the count returned by the single read is
		// passed to parse, so unused buffer slots are dropped.
		char buffer[] = new char[(int) file.length()];
		int count = reader.read(buffer);
		reader.close();
		parse(Arrays.copyOf(buffer, count));
	}
	
	// Fields are separated by ';', rows by line breaks; the first row is the header.
	void parse(char buffer[]) {
		// start marks the first character of the field being read, and end is the scan position.
		// Each row ends at LF, CR or CR LF, or at the end of the buffer.
		int start = 0, end = 0, length = buffer.length;

		rows = new Vector();
		while (end < length) {
			Vector row = new Vector();
			if (Node.flag != 0)
				return;
			start = end;
			// The loop allows end to reach length, so the last field of the buffer is added even
			// when no line break follows it. A trailing break adds no empty row, because the outer
			// loop then stops.
			while (end <= length) {
				if (end == length) {
					row.addElement(new String(buffer, start, end - start));
					break;
				} else if (buffer[end] == ';') {
					row.addElement(new String(buffer, start, end - start));
					start = end + 1;
				} else if (buffer[end] == '\n') {
					row.addElement(new String(buffer, start, end++ - start));
					break;
				} else if (buffer[end] == '\r') {
					// A CR, or a CR followed by LF, ends the row without becoming part of the
					// field. Example: "a;b\r\nc" gives the rows [a, b] and [c].
					int sep = end++;
					if (end < length && buffer[end] == '\n')
						end++;
					row.addElement(new String(buffer, start, sep - start));
					break;
				}
				end++;
				if (Node.flag != 0)
					break;
			}
			this.rows.addElement(row);
		}
		// The first parsed row becomes current, the header.
		this.current = (Vector) this.rows.elementAt(0);
	}
	
	void save() throws IOException {
		String path = fileName();
		File file = new File(this.directory, path);
		int rowCount = rowCount();
		
		// With no rows the file is removed rather than written empty, so a later load finds no
		// file.
		if (rowCount == 0) {
			if (file.exists())
				file.delete();
			return;
		}

		FileWriter writer = new FileWriter(file);
		BufferedWriter bw = new BufferedWriter(writer);
		PrintWriter out = new PrintWriter(bw);

		for (int row = 0; row < rowCount; row++) {
			Vector rowData = (Vector) this.rows.elementAt(row);
			int size = rowData.size();
			if (Node.flag != 0)
				return;
			for (int col = 0; col < size; col++) {
				String value = (String) rowData.elementAt(col);
				// Fields are joined with ';', and a null field is written as nothing: a row [1,
				// null, x] becomes "1;;x".
				if (col > 0)
					out.print(";");
				if (value != null)
					out.print(value);
				if (Node.flag != 0)
					break;
			}
			out.println();

			if (Node.flag != 0)
				break;
		}

		out.close();
	}
}
