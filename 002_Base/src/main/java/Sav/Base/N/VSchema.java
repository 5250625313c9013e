/*
 * Lists the attributes of one content. fill puts the content in a one-row list and fetches its
 * attributes into the main list through VClass. A double-click or Enter on either list opens
 * VInstance windows for the selected rows, and the View button opens one VRelation table over the
 * selected attributes, or over all of them. The dialog owns these windows through vi0, viVec and
 * vr, and clear disposes all of them, so prepare must run before a new content is filled.
 */
package Sav.Base.N;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

// VSchema view

class VSchema extends Dialog 
{
	VClass			vc;
	String			content;
	VInstance		vi0;
	Vector			viVec;
	Dimension		screenSize;
	VRelation		vr;

	Panel topPanel = new Panel();
	Button viewButton = new Button();
	List contentList = new List(1);
	java.awt.List list = new java.awt.List(4);

	/**
	 * Every window of the previous content is disposed before the new content name is taken.
	 */
	void prepare(String sn) {
		clear();
		content = sn;
	}

	void clear() {
		if (vr != null) {
			vr.dispose();
			vr = null;
		}
		contentList.removeAll();
		list.removeAll();
		if (vi0 != null) {
			vi0.dispose();
			vi0 = null;
		}
		Enumeration e = viVec.elements();
		while (e.hasMoreElements()) ((VInstance)e.nextElement()).dispose();
		viVec = new Vector();
		setVisible(false);
	}

	public VSchema(Frame parent, boolean isModal) {
		super(parent, isModal);
		
		vc = (VClass)parent;
		viVec = new Vector();

		screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		setLayout(new BorderLayout(0,0));
		setFont(new Font("Dialog", Font.PLAIN, 11));
		setSize(116,370);
		setVisible(false);
		topPanel.setLayout(null);
		add("North",topPanel);
		topPanel.setBounds(0,0,116,40);
		viewButton.setLabel("View");
		topPanel.add(viewButton);
		viewButton.setBackground(Color.lightGray);
		viewButton.setBounds(0,0,54,20);
		contentList.setMultipleMode(true);
		contentList.setBackground(Color.white);
		topPanel.add(contentList);
		contentList.setBounds(0,20,116,20);
		list.setMultipleMode(true);
		add("Center",list);
		list.setBounds(0,40,116,330);
		setTitle("Attributes");
		
		addWindowListener(new SymWindow());
		SymMouse asm = new SymMouse();
		viewButton.addMouseListener(asm);
		CActionListener ccal = new CActionListener();
		contentList.addActionListener(ccal);
		list.addActionListener(ccal);
		contentList.addKeyListener(vc.ka);
		list.addKeyListener(vc.ka);
	}

	class SymWindow extends WindowAdapter
	{
		public void windowClosing(WindowEvent event)
		{
			VSchema.this.clear();
		}
	}

	/**
	 * Selections are cleared before any window is made, so the next action starts from an empty
	 * selection. Only one content instance is kept: a repeated content selection makes none, while
	 * the attributes selected with it still get their windows.
	 */
	void makeVInstance() throws Exception {
		int i = contentList.getSelectedIndex(), j;
		if (i == 0) contentList.deselect(i);
		int l[] = list.getSelectedIndexes();
		for (j=0;j<l.length;j++) list.deselect(l[j]);
		// Only one content instance is kept; a second selection of the content row makes none, but
		// the attributes selected with it still get theirs.
		if (i == 0 && this.vi0 == null) {		// Content selected
			VInstance vi = new VInstance(vc,false);
			vi.content = this.content;
			vi.attribute = this.contentList.getItem(i);
			this.addVInstance(vi);
			vi.fill();
			this.vi0 = vi;
		}
		for (j=0;j<l.length;j++) {
			VInstance vi = new VInstance(vc,false);
			vi.content = this.content;
			vi.attribute = this.list.getItem(l[j]);
			this.addVInstance(vi);
			vi.fill();		
		}
	}

	/**
	 * Each new instance goes to the right of the last one, or of the main frame for the first. If
	 * it would cross the right screen edge, it moves 40 px down, starting at the frame's left edge
	 * for the first and its right edge otherwise. If it still does not fit, it is pinned to the
	 * bottom-right corner, 30 px above the bottom. For example, with screen width 1280 and the
	 * last window at x 900, width 300, x becomes 1200, leaving 80 px, so a 300 px window wraps.
	 */
	void addVInstance(VInstance vi) throws Exception {
		Rectangle r,vir;
		if (!viVec.isEmpty()) r = ((VInstance)viVec.lastElement()).getBounds();
		else r = vc.getBounds();

		int x = r.x+r.width,y = r.y;

		vir = vi.getBounds();
		if (screenSize.width - x < vir.width) {
			Rectangle fr = vc.getBounds();
			if (viVec.isEmpty()) {
				x = fr.x;
				y = fr.y + 40;
			}
			else {
				x = fr.x + fr.width;
				y = r.y + 40;
			}
			if (screenSize.width - x < vir.width ||
					screenSize.height - y - 30 < vir.height) {
				x = screenSize.width - vir.width;
				y = screenSize.height - vir.height - 30;
			}
		}

		vi.setLocation(x,y);
		// number records the instance's position in viVec.
		vi.number = viVec.size();
		viVec.addElement(vi);
	}

	/**
	 * With nothing selected, the relation covers every attribute; otherwise it covers only the
	 * selected ones, and all selections are cleared. The VRelation constructor reads vi0 and viVec
	 * for its prefix and arguments.
	 */
	void makeVRelation() throws Exception {
		String sList[];
		int i = contentList.getSelectedIndex();
		int l[] = list.getSelectedIndexes();

		if (i < 0 && (l == null || l.length == 0)) sList = list.getItems();
		else {
			sList = list.getSelectedItems();
			contentList.deselect(0);
			if (l != null) for (i=0;i<l.length;i++) list.deselect(l[i]);
		}
		VRelation vr = new VRelation(vc,this,sList);
		addVRelation(vr);
		vr.fill();
	}

	/**
	 * The table sits below and to the right of the main frame, spans the screen width less 116 and
	 * is at least 200 high. It is pulled left or up to stay on screen, keeping 30 px at the
	 * bottom. On a 1280x1024 screen with the frame at (0,0,200,300), the width is 1164 and the
	 * height 694; only 1080 px lie right of the frame, so x becomes 116.
	 */
	void addVRelation(VRelation vr) throws Exception {
		Rectangle fr = vc.getBounds();
		int x = fr.x+fr.width,y = fr.y+fr.height;
		int width = screenSize.width - 116,
				height = screenSize.height - y - 30;
		if (height < 200) height = 200;
		if (screenSize.width - x < width) x = screenSize.width - width;
		if (screenSize.height - 30 - y < height) y = screenSize.height - height - 30;
		vr.setBounds(x,y,width,height);
		this.vr = vr;
	}
	
	class SymMouse extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			Object object = event.getSource();
			if (object == viewButton)	ViewAction(event);
		}
	}
	
	void ViewAction(MouseEvent event) {
		try {
			// Only one relation table is kept, so the old one is disposed first.
			if (vr != null) vr.dispose();
			VSchema.this.makeVRelation();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	class CActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) { 
			try {
				makeVInstance(); 
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	void fill() throws Exception {
		contentList.add(content);

		// The query asks for the attributes of the named content, and fillList fills the main list
		// from its result.
		String p = "$po($Attribute/($Content:"+content+"():))";
		vc.fillList(p,list);
		show();
	}

}
