/*
 * Shows the values of one attribute as a multi-select list inside the schema view. fill shows the
 * dialog and hands loading to a ClassFilling thread. That thread runs fill1, which logs in, lists
 * the values, streams them into the list and shows progress in the title. While loading, isActive
 * is set, so disposing the dialog switches off the shared commutator and ends the loop.
 * Double-clicking builds a new VRelation from the owning VClass and its schema. getSentence turns
 * the current selection into an "attribute:values" condition and clears that selection.
 */
package Sav.Base.N;

import Sav.script.Session;
import Sav.script.Warning;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

class VInstance extends Dialog {
	// attributes
	VClass vc;
	/**
	 * Must equal this dialog's index in vc.vs.viVec; the close listener relies on it to remove the
	 * right entry.
	 */
	int number;
	String content, attribute;
	List list = new List(4);
	boolean isActive = false;

	// ----------------- included-------------------------------
	VInstance(Frame parent, boolean modal) { 
		super(parent,modal);
		// The parent must be a VClass, or this cast throws ClassCastException.
		vc = (VClass)parent;

		 
		setLayout(new BorderLayout(0,0));
		setFont(new Font("Dialog",Font.PLAIN,11));
		setSize(114,200);
		setVisible(false);
		list.setMultipleMode(true);

		add("Center", list);

		list.setBounds(0,0,114,200);
		 
		addWindowListener( new CloseListener() );

		ActionListener1 extActionListener = new ActionListener1();
		list.addActionListener(extActionListener);
		// Shares the owner's key adapter, so F1 in this list also opens help.
		list.addKeyListener(vc.ka);
	};

	//-------------------------------------------------------------------
	class CloseListener extends WindowAdapter {
		private final VInstance owner;
		CloseListener() { owner = VInstance.this; }
		public void windowClosing( WindowEvent e ) {
			// Later dialogs move down one place. If this is entry 1 of 3, entry 2 becomes 1, and
			// this entry is then removed.
			int i, vLen = owner.vc.vs.viVec.size();
			for(i = owner.number + 1; i < vLen; i++) 
				((VInstance) owner.vc.vs.viVec.elementAt(i)).number--;
			VInstance vi = (VInstance) owner.vc.vs.viVec.elementAt(owner.number);
			if(owner.vc.vs.vi0 == vi) owner.vc.vs.vi0 = null;
			owner.vc.vs.viVec.removeElementAt(owner.number);
			owner.dispose();
		}
	}

	//-------------------------------------------------------------------
	class ActionListener1 implements ActionListener {
		private final VInstance owner;
		ActionListener1() { owner = VInstance.this; }
		public void actionPerformed(ActionEvent e) { 
			try { 
				// Only one relation window is kept: the previous one is disposed before a new one
				// is built.
				if(owner.vc.vs.vr != null) owner.vc.vs.vr.dispose();
				owner.makeVRelation();
			}
			catch(Exception ex) { ex.printStackTrace(); }
		};
	};

	//-----------------------------------------------------------
	void makeVRelation() throws Exception {
	VRelation vr = new VRelation(vc, vc.vs, this);
	vc.vs.addVRelation(vr);
	vr.fill();
	}

	//-----------------------------------------------------------
	// sentence by <VInstance vi>
	String getSentence() {
	// Example: attribute "color" with "red" and "blue" selected gives "color:[red,blue]"; with no
	// selection it returns null and leaves the list as it was.
	int[] selected = list.getSelectedIndexes();
	// no element selected ?
	if( selected.length == 0 ) return null;
	// de_select
	for(int i = 0; i < selected.length; i++) list.deselect(selected[i]);
	// sentence
	return attribute+":"+vc.listToString(list, selected);
	}

	//-----------------------------------------------------------
	public void dispose() { 
		super.dispose();
		// Switching off the shared commutator here stops a running fill1 loop, and any other
		// session that uses it.
		if( isActive ) vc.comm.setOff(true);
	}

	//-----------------------------------------------------------
    void fill() throws Exception {
    	setVisible(true);
		// Loading runs off the event thread, so the dialog stays responsive and can be closed
		// mid-load.
		ClassFilling cf = new ClassFilling(this);
		cf.start();
    }

	//-----------------------------------------------------------
	// message Warning for error
	void fill1() throws Exception {

		final String title0 = "O...";
		// denote activity, set commutator
		isActive = true;
		setTitle(title0);

		// initialize session
		Session session = new Session();
		session.setContext(this);
		session.useBase( vc.basePath );
		vc.comm.setOff(false);
		session.setCommutator(vc.comm);
		// counter for progress
		session.setDataLineStatus(new DataLineTitle(this,10));
		// list items of expression 
		String expr = "$l("+vc.service+","+vc.password+","+vc.user+");";
		String attSelection;
		// Example: attribute "color" with content "car" gives "color/(car:)"; when both are equal
		// it gives "color/".
		if( attribute.equals(content) ) attSelection = attribute+"/";
		else attSelection = attribute+ "/("+content+":)";
		expr += "\n$po("+ attSelection +");\n";
		String out;
		// A failed script still closes the session, so the base it opened is released.
		try { session.z(expr); } catch (Exception e) { session.close(); throw e; }
		out = session.report();
		// warnings ?
		Warning[] warns = new Warning[0];
		if(session.curStatement() != null) warns = session.warnings();
		session.close();
		StringTokenizer st;
		int n=0, delta=0;
		// warnings ?
		if( warns.length > 0 ) { 
			(new WMessage("Warning",expr,warns[0].toString())).show();
		}
		else if( out.length() != 0 ) {
		// filling
			st = new StringTokenizer(out,"\n\r");
			while( st.hasMoreTokens() ) {
				// Stops when the commutator is switched off, for example by closing this dialog or
				// the main frame.
				if(vc.comm.isOff()) break;
				list.add( st.nextToken() );
				n++; delta++;
				// The title shows "I..." and the count after every 100 items: 100, 200, and so on.
				if(delta==100) {
					setTitle("I..."+n); 
					delta = 0;
				}
			}
		}
		// The title becomes the selection expression whether loading ended with items, a warning
		// or no output.
		setTitle(attSelection);
		isActive = false;
		show();
	}
}
