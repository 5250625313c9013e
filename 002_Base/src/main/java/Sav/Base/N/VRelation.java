/*
 * Shows a relation as a table. A constructor fixes the content, the attribute columns, a request
 * prefix and optional arguments. fill then builds a $pt script that writes VRelation.tab and hands
 * it to a RelFilling thread; that script text reaches fill1, which runs it in a Session, reads the
 * file back row by row into a JTable and shows it. The isActive flag and the commutator shared
 * with VClass link loading and closing: dispose during loading switches the commutator off, and
 * fill1 stops reading at its next check.
 */
package Sav.Base.N;

import Sav.TParser.Fielder;
import Sav.script.Session;
import Sav.script.Warning;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Enumeration;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

class VRelation extends JDialog 
{
	VClass vc;
	String content,attribute[],prefix,request;
	StringBuffer args;

	boolean isActive = false;	
	
	VRelation(VClass vc,VSchema vs,VInstance vi) throws Exception {
		this(vc,false);

		content = vs.content;
		// Selecting the content row itself lists every attribute of the schema with the instance
		// sentence as prefix; otherwise only that one attribute is shown and the sentence becomes
		// the argument. With no value selected (a double-click selects and deselects it) there is
		// no sentence, so the prefix is the content alone and args stays null.
		if (vi.attribute.equals(content)) {	
			attribute = vs.list.getItems();	
			prefix = vi.getSentence();
			if (prefix == null) prefix = content+":";
			else prefix += "():";
		}
		else {
			attribute = new String[1];
			attribute[0] = vi.attribute;
			prefix = content+":";
			String sen = vi.getSentence();
			if (sen != null) args = new StringBuffer(sen);
		}
	}

	/**
	 * The given names become the columns. args joins the sentences of every instance window in
	 * viVec order except the content instance vi0, skipping those without a sentence; for example,
	 * sentences a and b give args "a,b", and none leaves args null.
	 */
	VRelation(VClass vc,VSchema vs,String aName[]) throws Exception {
		this(vc,false);

		content = vs.content;
		attribute = aName;
		if (vs.vi0 != null) prefix = vs.vi0.getSentence();
		if (prefix == null) prefix = content+":";
		else prefix += "():";

		boolean isFirst = true;
		Enumeration e = vs.viVec.elements();
		while (e.hasMoreElements()) {
			VInstance vi = (VInstance)e.nextElement();
			if (vs.vi0 == vi) continue;
			String sen = vi.getSentence();
			if (sen == null) continue;
			if (isFirst) {
				isFirst = false;
				args = new StringBuffer();
			}
			else args.append(",");
			args.append(sen);
		}
	}

	public VRelation(Frame parent,String title,boolean isModal) {
		this(parent,isModal);
		setTitle(title);
	}
	public VRelation(Frame parent, boolean isModal) {
		super(parent, isModal);
		
		vc = (VClass)parent;
		
		addWindowListener(new SymWindow());
	}

	class SymWindow extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{	vc.vs.vr = null;
			VRelation.this.dispose();
		}
	}

	/**
	 * Disposing while fill1 is running switches the shared commutator off, so fill1's row loop
	 * sees isOff and returns without building the table.
	 */
	public void dispose(){
		super.dispose();
		if (isActive) vc.comm.setOff(true);
	}
	
	/**
	 * The request is the prefix plus "(args):" when args exist, so prefix "P:" with args "a,b"
	 * gives "P:(a,b):". The script then lists the request, the content and each attribute, as in
	 * $pt($file 'VRelation.tab',P:,P,x,y); a null attribute leaves an empty slot between two
	 * commas.
	 */
	void fill() {
		StringBuffer sb = new StringBuffer();
		sb.append(prefix);
		if (args != null) {
			sb.append("(");
			sb.append(args);
			sb.append(")");
			sb.append(":");
		}
		request = sb.toString();
	
		StringBuffer sb1 = new StringBuffer("$pt($file 'VRelation.tab',");
		sb1.append(request);
		sb1.append(',');
		sb1.append(content);
		int l = attribute.length;
		for (int i=0;i<l;i++) {
			sb1.append(",");
			if (attribute[i] != null) sb1.append(attribute[i]);
		}
		sb1.append(")");
		setVisible(true);
		new RelFilling(this,sb1.toString()).start();		
	}

	void fill1(String text) throws Exception {
		isActive = true;
		// Output the relation table into a file.
		Session ss = new Session();
		ss.setContext(this);
		ss.useBase(vc.basePath);
		vc.comm.setOff(false);
		ss.setCommutator(vc.comm);
		DataLineTitle dlt = new DataLineTitle(this,10);
		ss.setDataLineStatus(dlt);
		dlt.setInfo("Output VRelation.tab... ");
		// The script is prefixed with a $l call built from the main window's service, password and
		// user, followed by the $pt text on its own line.
		String p = "$l("+vc.service+","+vc.password+","+vc.user+");" ;
		p = p + "\n" + text + "\n";
		// A failed script still closes the session, so the base it opened is released.
		try { ss.z(p); } catch (Exception e) { ss.close(); throw e; }
		// One less than the sum counted by the title line sizes the data rows; zero or less takes
		// the early return below.
		int l = dlt.takeSum()-1;
		ss.report();
		Warning[] warns = new Warning[0];
		if (ss.curStatement() != null) warns = ss.warnings();
		ss.close();
		if (warns.length > 0) new WMessage("Warning",p,warns[0].toString()).show();

		setTitle("Output VRelation.tab... ");

		// Receive a table.
		File fRel = new File("VRelation.tab");
		// A missing file, no rows or a commutator already switched off ends loading with only the
		// request as title and no table.
		if (!fRel.exists() || (l <= 0) || vc.comm.isOff()) {
			isActive = false;
			setTitle(request);
			show();
			return;
		}

		// Make header
		LineNumberReader lnrt = new LineNumberReader(new FileReader(fRel));
		String next = lnrt.readLine();
		next = lnrt.readLine();
		lnrt.close();

		// Column 0 holds the instance and each further column one attribute, so a table for two
		// attributes has three columns.
		int nAttr = attribute.length + 1;
		String header[] = new String[nAttr];
		header[0] = content; 					// Instance column
		for (int i=1;i<nAttr;i++) header[i] = attribute[i-1];	// Attribute columns

		Object data[][] = new Object[l][nAttr];

		LineNumberReader lnr = new LineNumberReader(new FileReader(fRel));
		next = lnr.readLine(); // Skip the first line
		int i=0;
		int stepN = 0;
		next = lnr.readLine();
		while (next != null)	{
			if (next.length() != 0)	{		
				int k = 0;
				Fielder fldr = new Fielder(next);
				// Fields past nAttr are ignored, and a short line leaves its last cells null.
				while ((k < nAttr) && fldr.hasNext())
					data[i][k++] = fldr.nextField();

				// The commutator is checked after every stored row, so a dispose during loading
				// stops here; the title shows progress every 100 rows.
				if (!vc.comm.isOff()) {
					i += 1;
					stepN += 1;
					if (stepN == 100)	{
						stepN = 0;
						setTitle("Input VRelation.tab... "+(i+1));	// Progress info
					}				
					next = lnr.readLine();
				} else {
					lnr.close();
					isActive = false;
					return;
				}			
			} else next = lnr.readLine();
		}
		lnr.close();

		
		JTable table = new JTable(data,header);
		table.setFont(new Font("Dialog", Font.PLAIN, 11));
		
		JScrollPane scrollPane = new JScrollPane(table);
		getContentPane().add(scrollPane,BorderLayout.CENTER);

		isActive = false;
		setTitle(request);
		show();
	}
}
