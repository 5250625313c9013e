package Sav.Base.I;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import symantec.itools.multimedia.Firework;
import symantec.itools.multimedia.ScrollingText;

public class About extends Dialog {
	static final String VERSION = "6.0";
	static final String VERSION_DATE = "2003/09";
	static final String COPYRIGHT_YEARS = "1998-2003";

	Button okButton = new Button();

	Label label0 = new Label();
	Label label1 = new Label();
	Label label2 = new Label();
	Label label3 = new Label();
	Label label4 = new Label();
	Label label5 = new Label();

	Firework firework1 = new Firework();
	ScrollingText scrollingText1 = new ScrollingText();

	public About(Frame parent, boolean modal) {
		super(parent, modal);
		// With a null layout every added component must get explicit bounds through setBounds;
		// otherwise it keeps a zero size and does not appear.
		setLayout(null);
		setBackground(Color.lightGray);
		setSize(430, 264);
		// The dialog is built hidden, and the caller shows it with setVisible(true).
		setVisible(false);
		okButton.setLabel("OK");
		add(okButton);
		okButton.setBounds(156, 216, 95, 24);
		label0.setText("Sav ZInterpreter " + VERSION + " " + VERSION_DATE);
		add(label0);
		label0.setFont(new Font("Dialog", Font.BOLD, 24));
		label0.setBounds(48, 36, 350, 36);
		label1.setText("- interactive Zigzag language interface with");
		add(label1);
		label1.setFont(new Font("Dialog", Font.PLAIN, 14));
		label1.setBounds(48, 76, 280, 16);
		label2.setText("the Sav Associative Processor ");
		add(label2);
		label2.setFont(new Font("Dialog", Font.BOLD, 16));
		label2.setBounds(48, 96, 280, 18);
		label4.setText("Author: Ivan Petrov");
		add(label4);
		label4.setFont(new Font("Dialog", Font.PLAIN, 13));
		label4.setBounds(48, 120, 228, 24);
		label3.setText("©  " + COPYRIGHT_YEARS + " Acme Softworks. All Rights Reserved.");
		add(label3);
		label3.setFont(new Font("Dialog", Font.PLAIN, 12));
		label3.setBounds(48, 144, 284, 16);
		label5.setText("Licensed to:");
		add(label5);
		label5.setFont(new Font("Dialog", Font.PLAIN, 13));
		label5.setBounds(48, 180, 108, 24);
		add(firework1);
		firework1.setBounds(344, 84, 24, 60);

		// Each ScrollingText setter may throw PropertyVetoException. Each call is wrapped
		// separately, so a veto on one property still lets the others be applied and leaves only
		// that property at its default.
		try {
			scrollingText1.setScrollInterval(200);
		} catch (java.beans.PropertyVetoException e) {
		}
		try {
			scrollingText1.setScrollUnit(2);
		} catch (java.beans.PropertyVetoException e) {
		}
		try {
			scrollingText1.setMessageList(new String[] { "Acme Softworks", "ID 00000000" });
		} catch (java.beans.PropertyVetoException e) {
		}
		add(scrollingText1);
		scrollingText1.setBounds(228, 180, 84, 24);
		setTitle("About");

		Action aListener = new Action();
		okButton.addActionListener(aListener);
	}

	public About(Frame parent, String title, boolean modal) {
		this(parent, modal);
		setTitle(title);
	}

	/**
	 * Hides the dialog and then disposes it, releasing its native window resources. No
	 * window-closing handler is registered, so in this code OK is the way the dialog closes.
	 */
	class Action implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			setVisible(false);
			dispose();
		}
	}
}
