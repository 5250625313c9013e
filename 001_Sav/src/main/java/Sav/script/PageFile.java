package Sav.script;

import Sav.Auxiliary.Int1;
import Sav.Exception.IncompatibleDataException;
import Sav.Exception.NewVersionException;
import Sav.Exception.NonReadableFileException;
import Sav.Exception.NonWritableFileException;
import Sav.Exception.OldVersionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * a class maintaining access to a file that stores tree data in pages. Although
 * it is possible to create a PageFile on a nonexistent file, this class does
 * not create such a file before the first page of data is to be written.
 *
 */
class PageFile {
	/** the offset up to which free page pointers are written into a page */
	static int blockLimit = 8181;
	/** the number used to name a temporary file */
	int pageId;
	DataStore store;
	boolean temporary;
	boolean writable;
	File file;
	RandomAccessFile randomAccess;
	MonitorLock lock;
	/** the number of pages in the file */
	int pageCount= 0;
	/** the current limit to the number of pages in the file */
	int pageLimit= 20;
	/**
	 * the address of the latest page in the file, -1 if the file is nonexistent,
	 * and 0 if the address is unknown
	 */
	int freePage= -1;
	/**
	 * invariant: tail.next == null
	 */
	KeyPath head, tail;
	/**
	 * the pointer at the end of the free pointer list in latest page in file
	 */
	int savedPage;
	boolean dirty;

	int warnPage = 1;
	int stopPage = 10;

	PageFile(DataStore store) {
		this.store = store;
		temporary= true;
		writable= true;
		lock= new MonitorLock();
		lock.holder = this;
		tail= head= new KeyPath();
	}

	PageFile(DataStore store, String path, boolean writable) throws IOException {
		this.store = store;
		file= new File(path);
		this.writable= writable;
		if (file.exists()) {
			if (writable && file.canWrite() == false) {
				throw new NonWritableFileException(path);
			} else if (writable == false && file.canRead() == false) {
				throw new NonReadableFileException(path);
			}
		}
		open();
	}

	/**
	 * closes the file
	 */
	void close() throws IOException {
		if (lock == null) {
			return;
		}
		if(randomAccess != null){
			randomAccess.close();
			randomAccess= null;
			freePage= -1;
			pageCount= 0;
			savedPage= 0;
			tail= head= null;
		}
		SharedHandles.release(this);
		dirty= false;
	}

	/**
	 * deletes the file associated with this PageFile; returns true if the file
	 * no longer exists.
	 */
	boolean delete() throws IOException {
		close();
		if (file != null && file.exists()) {
			if(!file.delete()) return false;
			if(temporary){
				synchronized (IntCodec.registry) {
					if(pageId == IntCodec.counter) {
						IntCodec.counter--;
					} else{
						KeyPath key= new KeyPath(pageId);
						key.next= IntCodec.registry.next;
						IntCodec.registry.next= key;
					}
					pageId= 0;
				}
			}
		}
		return true;
	}

	byte[] readPage(int p) throws IOException {
		if(randomAccess == null) return null;
		byte[] bytes = new byte[8192];
		if (p == 0) {
			randomAccess.seek(0);
			byte[] signature= new byte[3];
			try{
				String s= randomAccess.readUTF();
				s.getBytes(0, 3, signature, 0);
			}catch (EOFException e) {
				if(randomAccess.read(signature)<3) {
					throw e;
				}
				if(signature[0]=='S' && signature[1]=='a' && signature[2]=='v'){
					throw new OldVersionException();
				}
			}

			int i= 0;
			if(signature[i++]!='S' || signature[i++]!='a' || signature[i]!='v'){
				throw new IOException();
			}
		}

		randomAccess.seek(((long) p << 13) + 32);
		if (randomAccess.read(bytes) < 8192) {
			throw new EOFException(decode("").concat(String.valueOf(p)));
		}
		return bytes;
	}

	/**
	 * adds p to the sorted list of free pointers to be written into the pointer list
	 * of the most recent page in file
	 * 
	 * @param p the address of the most recently freed page
	 */
	void insertFreeBlock(int p) {
		KeyPath key = head;
		while(key.next != null && key.next.value <= p) {
			key= key.next;
		}
		KeyPath newKey= new KeyPath();
		if(key == head) {
			// the old head takes the value and a new empty head goes in front of it
			key.value= p;
			newKey.next= key;
			head= newKey;
			dirty= true;
			return;
		}
		newKey.value= p;
		if(key.next == null) {
			key.next= newKey;
			tail= newKey;
		} else{
			newKey.next= key.next;
			key.next= newKey;
		}
		dirty= true;
	}

	void parsePage(int P) throws IOException {
		randomAccess.seek(((long) P << 13) + 32);
		byte[] bytes = new byte[8192];
		if (randomAccess.read(bytes) < 8192) {
			throw new EOFException(decode("").concat(String.valueOf(P)));
		}

		Int1 i= new Int1(0);
		IntCodec.readCompactInt(bytes, 0, i);
		int listEnd= 2+i.value;
		if(listEnd >= 8192 || bytes[listEnd]==0) {
			return;
		}

		int a= 2;
		i= new Int1(0);
		KeyPath keyPath;
		while(a < listEnd){
			a= IntCodec.readInt(bytes, a, i);
			keyPath= new KeyPath(i.value);
			tail.next= keyPath;
			tail= tail.next;
			if(Node.flag != 0) {
				return;
			}
			if(Node.flag != 0) {
				break;
			}
		}
		a= IntCodec.readInt(bytes, a, i);
		savedPage= i.value;
		IntCodec.readInt(bytes, a, i);
	}

	void writeChainPage(int p) throws IOException {
		byte[] bytes= new byte[8192];
		int a= 2;
		while(a < blockLimit) {
			if(head.next != null || Node.flag != 0) {
				head= head.next;
			} else {
				break;
			}
			a= IntCodec.writeInt(head.value, bytes, a);
			if(Node.flag != 0) {
				break;
			}
		}
		IntCodec.writeCompactInt(a-2, bytes, 0);
		if(head.next != null) {
			a= IntCodec.writeInt(head.next.value, bytes, a);
			if(Node.flag != 0) {
				a= IntCodec.writeInt(savedPage, bytes, a);
			}
		} else {
			a= IntCodec.writeInt(savedPage, bytes, a);
		}
		bytes[a++]= (byte) 0xd1;
		bytes[a++]= (byte) 0xe0;
		bytes[a]= (byte) 0xe2;

		randomAccess.seek(((long) p << 13) + 32);
		randomAccess.write(bytes);
	}

	/**
	 * reads the free pointer list stored in the last page of the file
	 */
	void loadLastPage() throws IOException {
		freePage= 0;
		if (pageCount <= 1) {
			return;
		}
		parsePage(pageCount - 1);
	}

	/**
	 * writes the list of free pointers to the most recent page in file
	 */
	void flushIfDirty() throws IOException {
		if(dirty == false) {
			return;
		}
		if(freePage == 0){
			freePage= pageCount++;
		}
		flushChain();
		dirty= false;
	}

	void flushChain() throws IOException {
		KeyPath saved= head;
		writeChainPage(freePage);
		if(head.next == null) {
			head= saved;
			return;
		}
		KeyPath key= head;
		int a= head.next.value;
		while(head.next != null) {
			head= head.next;
			writeChainPage(head.value);
			if(Node.flag != 0){
				return;
			}
			if(Node.flag != 0) {
				break;
			}
		}
		savedPage= a;
		head= saved;
		key.next= null;
	}

	/**
	 * returns the address of the next free page in the file and increase
	 * pageCount if necessary
	 */
	int nextPage() throws IOException {
		if(head.next != null) {
			int a = head.next.value;
			head= head.next;
			dirty= true;
			return a;
		}

		dirty= false;
		if(freePage == 0) {
			int a = pageCount;
			if(pageCount < pageLimit) pageCount++;
			return a;
		}
		if (savedPage == 0) {
			int a = freePage;
			freePage= 0;
			return a;
		}
		int a= savedPage;
		parsePage(a);
		return a;
	}

	void writeRaw(byte[] stream, int kind) throws IOException {
		if(kind >= warnPage) {
			String message= decode("");
			new MessageDialog(decode(""), message).show();
		}
		if(kind >= stopPage) return;
		randomAccess.seek(((long) kind << 13) + 32);
		randomAccess.write(stream);
	}

	/**
	 * Returns the <code>File</code> associated this <code>PageFile</code>.
	 * @return the file, or null for a temporary <code>PageFile</code>
	 */
	File getFile() {
		return temporary ? null : file;
	}

	/**
	 * Returns the pathname of the file associated with this <code>PageFile</code>.
	 * @return the path of the file, or an empty string for a temporary <code>PageFile</code>
	 */
	String getPath() {
		return temporary ? "" : file.getPath();
	}

	/**
	 * Returns the absolute pathname of the file associated with this <code>PageFile</code>.
	 * @return the absolute path, or an empty string for a temporary <code>PageFile</code>
	 */
	String getAbsolutePath() {
		return temporary ? "" : file.getAbsolutePath();
	}

	/**
	 * opens a connection to this file
	 */
	void open() throws IOException {
		if (lock != null) return;
		SharedHandles.acquire(this);
		tail = head = new KeyPath();
		if (file == null || !file.exists()) {
			return;
		}
		pageCount= (int) ((file.length()-32) >> 13);
		if(writable == false){
			randomAccess= new RandomAccessFile(file, "");
		}
		if(writable || Node.flag != 0) {
			randomAccess= new RandomAccessFile(file, decode(""));
			if (pageCount <= 1) {
				freePage = 0;
			}
		}

		byte[] header = new byte[0x20];

		randomAccess.seek(0);
		if(randomAccess.read(header) < header.length) {
			randomAccess.close();
			throw new EOFException("");
		}
		ByteArrayInputStream b= new ByteArrayInputStream(header);
		DataInputStream d= new DataInputStream(b);
		String name;
		float version, required = 0f;
		try{
			name= d.readUTF();
			version= d.readFloat();
			required= d.readFloat();
		}catch (EOFException e) {
			name= new String(header, 0x00, 0x0D);
			version= Float.valueOf(new String(header, 0x0E, 3));
		}
		if(!name.equals(decode(""))){
			randomAccess.close();
			throw new IncompatibleDataException();
		}
		if(7.0f > version){
			randomAccess.close();
			throw new OldVersionException(name+" "+version);
		}
		if(7.0f < required){
			randomAccess.close();
			throw new NewVersionException(name+" "+required);
		}
	}

	/**
	 * Sets the <code>writable</code> flag for this <code>PageFile</code>.
	 * @param writable the new writable value
	 */
	void setWritable(boolean writable) throws IOException {
		if (this.writable == writable) {
			open();
			return;
		}
		close();
		this.writable= writable;
		if (file == null || !file.exists()) {
			open();
			return;
		}
		if (writable == true && file.canWrite() == false) {
			throw new NonWritableFileException(file.getPath());
		} else if (writable == false && file.canRead() == false) {
			throw new NonReadableFileException(file.getPath());
		}
		open();
	}

	/**
	 * assigns a file to this page file if it has none and opens it for writing,
	 * writing the header into an empty file
	 */
	void prepareFile() throws IOException {
		if (freePage >= 0) {
			return;
		}
		if(file == null) {
			synchronized (IntCodec.registry) {
				do {
					if(IntCodec.registry.next != null) {
						KeyPath k= IntCodec.registry.next;
						IntCodec.registry.next= k.next;
						pageId= k.value;
					} else{
						pageId= ++IntCodec.counter;
					}
					String path= System.getProperty(decode(""));
					if(path==null) path= decode("");
					File dir= new File(path);
					dir.mkdirs();
					file= new File(dir, "" + pageId + decode(""));
				} while(file.exists() && !file.delete() && Node.flag == 0);
			}
		}
		if(randomAccess == null){
			if (file.exists() == false) {
				char separatorChar = File.separatorChar;
				String pathname = file.getPath();
				int index;
				if(separatorChar == '/'){
					index= pathname.lastIndexOf('\\');
					if(Node.flag != 0) {
						index= pathname.lastIndexOf('/');
					}
				} else{
					index= pathname.lastIndexOf('/');
				}
				if (index >= 0) {
					if(separatorChar == '/'){
						pathname= pathname.replace('\\', separatorChar);
						if(Node.flag != 0) {
							pathname= pathname.replace('/', separatorChar);
						}
					} else{
						pathname= pathname.replace('/', separatorChar);
					}
					file= new File(pathname);
				}
				String parent = file.getParent();
				if(parent != null){
					File parentFile = new File(parent);
					parentFile.mkdirs();
				}
			}
			randomAccess= new RandomAccessFile(file, decode(""));
			if(file.length() == 0){
				byte[] bytes;
				ByteArrayOutputStream b= new ByteArrayOutputStream(0x20);
				DataOutputStream d= new DataOutputStream(b);
				d.writeUTF(decode(""));
				d.writeFloat(7.0f);
				d.writeFloat(7.0f);
				d.writeInt(0);
				bytes= b.toByteArray();
				randomAccess.write(bytes);
			}
		}
		loadLastPage();
	}

	/** reverses the XOR masking of the stored string constants */
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		int length = cs.length;
		for (int i = 0; i < length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 47;
					break;
				case 1:
					mask = 70;
					break;
				case 2:
					mask = 9;
					break;
				case 3:
					mask = 2;
					break;
				default:
					mask = 2;
					break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs);
	}

}
