/*
 * Shows a modal message: the text is split on line breaks into at most 20 left-aligned rows on
 * white, with the detail line and an OK button below that hides the dialog.
 */
package Sav.Base.N;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

class WMessage extends Dialog{
	String		title,
				message,
				detail;
	
	WMessage(String title,String text,String detail) {
		super(new Frame(),title,true);

		// Consecutive separators form no token, so empty lines are dropped, and lines past the
		// 20th are not shown.
		StringTokenizer st = new StringTokenizer(text,"\n\r");
		int ntk = st.countTokens();
		if (ntk > 20) ntk = 20;
		setLayout(new BorderLayout());

		Container p1 = new Panel();
		p1.setLayout(new BorderLayout());
		p1.add(new Button("Okay"),"South");
		Panel p = new Panel();
		p.setLayout(new GridLayout(ntk,1));
		p.setBackground(Color.white);
		for (int i=0;i<ntk;i++) 
			p.add(new Label(st.nextToken(),Label.LEFT) );
		
		Panel panel1 = new Panel();
		panel1.setLayout(new BorderLayout());
		panel1.setSize(600,70);
		panel1.add(new Label(detail,Label.LEFT),"North");
		Panel panel2 = new Panel();
		Button button1 = new Button("OK");
		button1.setSize(60,30);
		panel2.add(button1);
		panel1.add(panel2,"South");

		add(p,"Center");
		add(panel1,"South");
		button1.addActionListener(new ActionListener1());
		// The height grows 30 px per shown row over a 70 px base, so 3 lines give 160, and the 600
		// px wide dialog is centred on screen.
		int frameHeight = 70+30*ntk;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setBounds((screenSize.width-600)/2,(screenSize.height-frameHeight)/2,600,frameHeight);
	}

	class ActionListener1 implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{	setVisible(false);
		}
	}

}
