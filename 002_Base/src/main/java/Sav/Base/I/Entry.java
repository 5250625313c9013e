/*
 * An editor window for scripts that run against a database session, with side windows for
 * messages, corrections, history and reports. The constructor builds the menus and status bars,
 * places the side windows around the frame, and opens a session on the given base file, or on a
 * fresh temporary base if that fails. Menu items and the F1, F11 and F12 keys lead to the action
 * methods. Analyse and Execute both turn the editor text into a Script, run it through the shared
 * Session, and then close that session. Execute also moves the text that ran into the history
 * window and keeps the unexecuted rest in the editor.
 */
package Sav.Base.I;

import Sav.Base.N.VClass;
import Sav.script.Failure;
import Sav.script.Script;
import Sav.script.Session;
import Sav.script.Statement;
import Sav.script.Warning;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.StringTokenizer;

import symantec.itools.awt.StatusBar;

/**
 * Main frame of the interpreter. Its fields hold the session and the side windows that all action
 * methods share, so only one session is in use at a time.
 */
public class Entry extends Frame {
	Session ss;
	/**
	 * Snapshot of the editor text taken by analyse; execute uses it to split the script between
	 * history and editor.
	 */
	String text;
	Script scr;
	Message message;
	Correction correction;
	Report report;
	History history;
	String fileSeparator;

	/**
	 * Stays null until a file has been chosen in a dialog; save_Action uses null to decide whether
	 * to ask for a location first.
	 */
	String dirName; //for File Dialogs

	String fileName = "Entry.z";//for File Dialogs

	HAdvices adv;
	HPrepare prep;
	Dimension dim;

	LineBar stDataLine, stLine;
	DataBaseBar stDataBase;
	ProcessBar stProcess;
	MessageWin prtMessage;

	String lineSeparator;

	/**
	 * Entry() constructor
	 */
	public Entry() throws IOException {
		this("Common.ass");
	}

	/**
	 * Entry() constructor
	 */
	public Entry(String file) throws IOException {
		// Read from the system properties once at start-up.
		fileSeparator = (new Properties(System.getProperties())).getProperty("file.separator");
		dim = Toolkit.getDefaultToolkit().getScreenSize();
		// The frame takes half the screen width, and the screen height less 230 pixels; on a
		// 1280x1024 screen that is 640x794.
		int width = dim.width / 2;
		int height = dim.height - 190 - 40;
		setLayout(new BorderLayout(0,0));
		setBackground(Color.white);
		setFont(new Font("Courier", Font.PLAIN, 12));
		setSize(width, height);
		saveFileDialog.setMode(FileDialog.SAVE);
		saveFileDialog.setTitle("Entry Save");
		saveFileDialog.setDirectory(".");
		openFileDialog.setMode(FileDialog.LOAD);
		openFileDialog.setTitle("Entry Open");
		openFileDialog.setDirectory(".");
		add("Center", textArea);
		textArea.setFont(new Font("Courier", Font.PLAIN, 12));
		// The text area ends 20 pixels above the frame bottom, which leaves room for the 20-pixel
		// status panel placed below it.
		textArea.setBounds(0, 0, width, height - 20);
		// A null layout lets the two status bars be placed by the absolute bounds given to them
		// below.
		panel1.setLayout(null);
		add("South", panel1);
		panel1.setBackground(java.awt.Color.lightGray);
		panel1.setFont(new Font("Dialog", Font.PLAIN, 11));
		panel1.setBounds(0, height - 20, width, 20);
		// Each status bar property is set in its own try block, so a veto of one setting does not
		// skip the settings after it.
		try
		{
			sbProcess.setBevelStyle(0);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbProcess.setIPadBottom(0);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbProcess.setBorderColor(Color.lightGray);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbProcess.setPaddingRight(1);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbProcess.setPaddingBottom(1);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbProcess.setPaddingTop(1);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbProcess.setIPadTop(0);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbProcess.setPaddingLeft(1);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		panel1.add(sbProcess);
		// The process bar fills the first 140 pixels of the panel; the database bar starts right
		// after it at x 140.
		sbProcess.setBounds(0, 0, 140, 20);
		try
		{
			sbDataBase.setBevelStyle(0);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbDataBase.setIPadBottom(0);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbDataBase.setBorderColor(Color.lightGray);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbDataBase.setPaddingRight(1);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbDataBase.setPaddingBottom(1);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbDataBase.setPaddingTop(1);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbDataBase.setIPadTop(0);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		try
		{
			sbDataBase.setPaddingLeft(1);
		}
		catch (java.beans.PropertyVetoException e)
		{
		}
		panel1.add(sbDataBase);
		sbDataBase.setFont(new Font("Dialog", Font.PLAIN, 11));
		sbDataBase.setBounds(140, 0, 232, 20);
		setTitle("Sav ZInterpreter - " + fileName);
		mFile.setLabel("File");
		mFile.add(miNew);
		miNew.setLabel("New");
		mFile.add(miOpen);
		miOpen.setLabel("Open...");
		mFile.add(miSave);
		miSave.setLabel("Save");
		mFile.add(miSaveAs);
		miSaveAs.setLabel("Save As...");
		mFile.addSeparator();
		mFile.add(miSaveHistoryAs);
		miSaveHistoryAs.setLabel("Save History As...");
		mFile.addSeparator();
		mFile.add(miExit);
		miExit.setLabel("Exit");
		mainMenuBar.add(mFile);
		mScript.setLabel("Script");
		mScript.add(miInsert);
		miInsert.setLabel("Insert Fragment...");
		mScript.addSeparator();
		mScript.add(miAnalyze);
		miAnalyze.setLabel("Analyze Syntax (F11)");
		mScript.add(miExecute);
		miExecute.setLabel("Execute Script (F12)");
		mainMenuBar.add(mScript);
		mTools.setLabel("Tools");
		mTools.add(miNavigate);
		miNavigate.setLabel("Database Navigator");
		mainMenuBar.add(mTools);
		mHelp.setLabel("Help");
		mHelp.add(miHAdvice);
		miHAdvice.setLabel("General Advices");
		mHelp.add(miHPrepare);
		miHPrepare.setLabel("Prepare Navigation");
		mHelp.add(miAbout);
		miAbout.setLabel("About ZInterpreter");
		mainMenuBar.add(mHelp);
		mainMenuBar.setHelpMenu(mHelp);
		setMenuBar(mainMenuBar);
		// With the second argument false, each shortcut uses the platform menu key without Shift.
		miNew.setShortcut(new MenuShortcut(KeyEvent.VK_N, false));
		miOpen.setShortcut(new MenuShortcut(KeyEvent.VK_O, false));
		miInsert.setShortcut(new MenuShortcut(KeyEvent.VK_I, false));
		miSave.setShortcut(new MenuShortcut(KeyEvent.VK_S, false));
		miSaveAs.setShortcut(new MenuShortcut(KeyEvent.VK_E, false));
		miSaveHistoryAs.setShortcut(new MenuShortcut(KeyEvent.VK_H, false));
		miExecute.setShortcut(new MenuShortcut(KeyEvent.VK_ENTER, false));
		// One listener serves every menu item; MenuAction tells them apart by the event source.
		MenuAction action = new MenuAction();
		miNew.addActionListener(action);
		miOpen.addActionListener(action);
		miInsert.addActionListener(action);
		miSave.addActionListener(action);
		miSaveAs.addActionListener(action);
		miSaveHistoryAs.addActionListener(action);
		miExit.addActionListener(action);
		miAnalyze.addActionListener(action);
		miExecute.addActionListener(action);
		miHAdvice.addActionListener(action);
		miHPrepare.addActionListener(action);
		miAbout.addActionListener(action);
		miNavigate.addActionListener(action);
		addWindowListener(new SymWindow());
		adv = new HAdvices(this, false);
		prep = new HPrepare(this, false);
		message = new Message(this, false);
		history = new History(this, false);
		report = new Report(this, false);
		correction = new Correction(this, false);
		// The frame is shown first at the top left; message and correction are stacked below it,
		// and history and report to its right, each placed from the sizes of the windows already
		// placed.
		int x = 0, y = 0;
		setLocation(x, y);
		setVisible(true);
		message.setLocation(x, y + getSize().height);
		message.setVisible(true);
		correction.setLocation(x, y + getSize().height + message.getSize().height);
		correction.setVisible(true);
		history.setLocation(x + getSize().width, y);
		history.setVisible(true);
		report.setLocation(x + getSize().width, y + history.getSize().height);
		report.setVisible(true);

		// The same key listener goes on the editor and on every side window's text component, so
		// F11, F12 and F1 work whichever window has focus.
		KeyReleaseAdapter keyAdapter = new KeyReleaseAdapter();
		textArea.addKeyListener(keyAdapter);
		report.textArea.addKeyListener(keyAdapter);
		history.textArea.addKeyListener(keyAdapter);
		correction.textArea.addKeyListener(keyAdapter);
		message.list.addKeyListener(keyAdapter);

		// The session is given this frame as its context before the base is opened.
		try
		{
			ss = new Session();
			ss.setContext(this);
			ss.modifyBase(file);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			message.list.add(e + ": Opening " + file);
			message.show();
			// If the requested base cannot be opened, a fresh temporary base is used instead; its
			// file is deleted first so it starts empty. A session that failed to be made is made anew.
			String temp = "Temporary.ass";
			(new File(temp)).delete();
			if (ss == null)
			{
				ss = new Session();
				ss.setContext(this);
			}
			ss.modifyBase(temp);
		}

		// The status objects wrap the bars of the message window and of this frame and are handed
		// to the session, which reports script and data progress, database state and messages
		// through them.
		stLine = new LineBar(message.sbLine, 1);
		stLine.setInfo("Script...");
		ss.setScriptLineStatus(stLine);
		stDataLine = new LineBar(message.sbDataLine, 10);
		stDataLine.setInfo("Data...");
		ss.setDataLineStatus(stDataLine);
		stDataBase = new DataBaseBar(sbDataBase);
		ss.setDataBaseStatus(stDataBase);
		stProcess = new ProcessBar(sbProcess);
		ss.setProcessStatus(stProcess);
		prtMessage = new MessageWin(message);
		ss.setMessagePrinter(prtMessage);

		// Used by execute when appending to the history and report windows.
		lineSeparator = System.getProperty("line.separator");
		(new Reminder("Sav ZBase   Reminder",
				"This is a trial software with limited speed and database size.\n" +
				" PLEASE REGISTER.")).show();
		// The frame is shown again after the reminder so that it comes back in front, with the
		// caret at the start of the editor.
		show();
		textArea.setCaretPosition(0);
		textArea.requestFocus();
	}

	/**
	 * Dispatches each menu selection to its action method by comparing the event source with each
	 * menu item.
	 */
	final class MenuAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == miNew)
				new_Action();
			else if (object == miOpen)
				open_Action();
			else if (object == miSave)
				save_Action();
			else if (object == miSaveAs)
				saveAs_Action();
			else if (object == miSaveHistoryAs)
				saveHistoryAs_Action();
			else if (object == miInsert)
				insert_Action();
			else if (object == miAnalyze)
				analyse_Action();
			else if (object == miExecute)
				execute_Action();
			else if (object == miHAdvice)
				advice_Action();
			else if (object == miHPrepare)
				prepare_Action();
			else if (object == miAbout)
				about_Action();
			else if (object == miExit)
				exit_Action();
			else if (object == miNavigate)
				navigate();
		}
	}

	/**
	 * Function keys are handled on release: F12 executes, F11 analyses, F1 opens the advice help
	 * window.
	 */
	final class KeyReleaseAdapter extends KeyAdapter {
		public void keyReleased(KeyEvent event) {
			int key = event.getKeyCode();
			if (key == KeyEvent.VK_F12)
				execute_Action();
			else if (key == KeyEvent.VK_F11)
				analyse_Action();
			if (key == KeyEvent.VK_F1)
				advice_Action();
		}
	}

	/**
	 * Closing the window closes the session, disposes the four side windows and the frame, and
	 * ends the process with status 0. If closing the session throws, the stack trace is printed
	 * and nothing after that call runs, so the windows stay open.
	 */
	final class SymWindow extends WindowAdapter
	{
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			try
			{
				ss.close();
				correction.dispose();
				report.dispose();
				message.dispose();
				history.dispose();
				dispose();
				System.runFinalization();
				System.exit(0);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * These fields are initialised before the constructor body runs, so the constructor can
	 * configure them even though they are declared after it.
	 */
	FileDialog saveFileDialog = new FileDialog(this);
	FileDialog openFileDialog = new FileDialog(this);
	TextArea textArea = new TextArea();
	Panel panel1 = new Panel();
	StatusBar sbProcess = new StatusBar();
	StatusBar sbDataBase = new StatusBar();
	MenuBar mainMenuBar = new MenuBar();
	Menu mFile = new Menu();
	MenuItem miNew = new MenuItem();
	MenuItem miOpen = new MenuItem();
	MenuItem miSave = new MenuItem();
	MenuItem miSaveAs = new MenuItem();
	MenuItem miSaveHistoryAs = new MenuItem();
	MenuItem miExit = new MenuItem();
	Menu mScript = new Menu();
	MenuItem miInsert = new MenuItem();
	MenuItem miAnalyze = new MenuItem();
	MenuItem miExecute = new MenuItem();
	Menu mTools = new Menu();
	MenuItem miNavigate = new MenuItem();
	Menu mHelp = new Menu();
	MenuItem miHAdvice = new MenuItem();
	MenuItem miHPrepare = new MenuItem();
	MenuItem miAbout = new MenuItem();

	/**
	 * Resets the file name to the default without clearing dirName, so a later Save writes the
	 * default name into the last chosen directory without asking.
	 */
	void new_Action() {
		fileName = "Entry.z";
		setTitle("Sav ZInterpreter - " + fileName);
		textArea.setText("");
		textArea.requestFocus();

	}

	/**
	 * Reads the chosen file whole into the editor. A cancelled dialog returns a null file name and
	 * changes nothing.
	 */
	void open_Action() {
		openFileDialog.setTitle("Entry Open");
		openFileDialog.setFile("*.z");
		openFileDialog.show();
		String name = openFileDialog.getFile();
		String dir = openFileDialog.getDirectory();
		if (name == null)
			return;
		try
		{
			fileName = name;
			dirName = dir;
			setTitle("Sav ZInterpreter - " + dirName + fileName);
			File file = new File(dirName + fileName);
			// The buffer is sized from the file length and filled by a single read; the bytes are
			// decoded with the platform default charset.
			byte buffer[] = new byte[(int) file.length()];
			try (FileInputStream fis = new FileInputStream(file))
			{
				fis.read(buffer);
			}
			textArea.setText(new String(buffer));
			textArea.requestFocus();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			message.list.add(e + ": Opening " + fileName);
		}
	}

	/** Saves content of file
	 * Save callback. */
	void save_Action() {
		// With no directory known yet, the save dialog is shown first; if it is cancelled the file
		// name becomes null and nothing is written.
		if (dirName == null)
		{
			saveFileDialog.setFile(fileName);
			saveFileDialog.show();
			dirName = saveFileDialog.getDirectory();
			fileName = saveFileDialog.getFile();
		}
		if (fileName != null)
			try
			{
				save(dirName + fileName, textArea.getText());
				setTitle("Sav ZInterpreter - " + dirName + fileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				message.list.add(e + ": Saving " + fileName);
			}
	}

	/** Writes content to the file line by line, skipping empty lines. */
	void save(String filename, String content) throws IOException {
		// Carriage return and line feed both act as delimiters and consecutive delimiters yield no
		// token, so blank lines are dropped and every kept line ends with the platform line
		// separator, the last one included.
		StringTokenizer tok = new StringTokenizer(content, "\r\n");
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
				filename)));
		while (tok.hasMoreElements())
		{
			out.println(tok.nextToken());
		}
		out.close();
	}

	/** saveAs Action from menu. */
	void saveAs_Action() {
		// Always asks for a location, starting from the current directory and name. The title is
		// updated after the write is attempted, even when it failed.
		saveFileDialog.setDirectory(dirName);
		saveFileDialog.setFile(fileName);
		saveFileDialog.show();
		dirName = saveFileDialog.getDirectory();
		fileName = saveFileDialog.getFile();
		if (fileName != null)
		{
			try
			{
				save(dirName + fileName, textArea.getText());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				message.list.add(e + ": Saving as " + fileName);
			}
			setTitle("Sav ZInterpreter - " + dirName + fileName);
		}
	}

	/** saveHistoryAs Action from menu. */
	void saveHistoryAs_Action() {
		// Uses the history window's own directory and name, not the editor's. The history text is
		// cleared only after a successful write, and the history window is shown again whether or
		// not anything was saved.
		saveFileDialog.setDirectory(history.dirName);
		saveFileDialog.setFile(history.fileName);
		saveFileDialog.show();
		history.dirName = saveFileDialog.getDirectory();
		history.fileName = saveFileDialog.getFile();
		if (history.fileName != null)
		{
			try
			{
				save(history.dirName + history.fileName, history.textArea.getText());
				history.textArea.setText("");
			}
			catch (IOException e)
			{
				e.printStackTrace();
				message.list.add(e + ": Storing " + history.fileName);
			}
		}
		history.setVisible(true);
	}

	/** Insert Action from menu. */
	void insert_Action() {
		openFileDialog.setTitle("Entry Insert");
		// The pattern is offered to the dialog as the initial file name.
		openFileDialog.setFile("*.ass;*.z;*.tab");
		openFileDialog.show();
		String name = openFileDialog.getFile();
		String dir = openFileDialog.getDirectory();
		if (name == null)
			return;
		try
		{
			if (name.endsWith(".ass"))
			{
				StringBuffer sb = new StringBuffer();
				sb.append("$base \"");
				// Backslashes are turned into forward slashes, so a Windows path such as
				// C:\d\x.ass is written as C:/d/x.ass inside the quoted string.
				sb.append(dir.replace('\\', '/'));
				sb.append(name.replace('\\', '/'));
				sb.append("\";\n");
				int pos = textArea.getCaretPosition();
				textArea.insert(sb.toString(), pos);
				textArea.requestFocus();
			}
			else if (name.endsWith(".tab"))
			{
				String line;
				try (LineNumberReader reader = new LineNumberReader(new FileReader(dir + name)))
				{
					// Only the first line of the .tab file is read; it is placed between angle
					// brackets before the $rt line.
					line = reader.readLine();
				}
				StringBuffer sb = new StringBuffer();
				sb.append("< ").append(line);
				sb.append(" >\n");
				sb.append("$rt($file \"");
				sb.append(dir.replace('\\', '/'));
				sb.append(name.replace('\\', '/'));
				sb.append("\");\n");
				int pos = textArea.getCaretPosition();
				textArea.insert(sb.toString(), pos);
				textArea.requestFocus();
			}
			else
			{
				// Inserting a plain file also makes it the current file, so a later Save writes
				// the whole editor text to that file.
				fileName = name;
				dirName = dir;
				File file = new File(dirName + fileName);
				byte buffer[] = new byte[(int) file.length()];
				try (FileInputStream fis = new FileInputStream(file))
				{
					fis.read(buffer);
				}
				int pos = textArea.getCaretPosition();
				textArea.insert(new String(buffer), pos);
				textArea.requestFocus();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			message.list.add(e + ": Opening " + fileName);
		}
	}

	/**
	 * prepare_Action() event callback method.
	 */
	void prepare_Action() {
		prep.show();
	}

	/**
	 * Advice_Action() event callback method.
	 */
	void advice_Action() {
		adv.show();
	}

	/**
	 * About_Action() event callback method.
	 */
	void about_Action() {
		(new About(this, true)).show();
	}

	/**
	 * Exit_Action() event callback method.
	 */
	void exit_Action() {
		// Posts a window-closing event so that exiting takes the same shutdown path as closing the
		// frame through SymWindow.
		java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new java.awt.event.WindowEvent(this, java.awt.event.WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Opens the database navigator with the session's password and user. The session is closed
	 * before the navigator prepares itself from the name held by the database status bar; on any
	 * exception the navigator is hidden and disposed and the error is listed in the message
	 * window.
	 */
	void navigate() {
		VClass vc = new VClass(this, ss.password(), ss.user());
		try
		{
			ss.close();
			vc.prepare(stDataBase.get());
			vc.fill();
			vc.show();
		}
		catch (Exception e)
		{
			vc.setVisible(false);
			vc.dispose();
			e.printStackTrace();
			message.list.add(e.toString());
			message.show();
		}
	}

	/** Analyses the script text, then closes the session.
	 * <OL> <LI> Extracts text; <LI> Resets corrections; <LI> Invokes Session.analyse();
	 * <LI> If there are errors, sets the corrections;
	 * <LI> If there are errors, passes their positions to the message window.
	 * <LI> Otherwise reports on "Analysis successful!".
	 * </OL>
	 */
	void analyse_Action() {
		// The session is closed after every analysis, so each Analyse or Execute works on a
		// session that is closed again when it ends.
		analyse();
		try
		{
			ss.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shared by analyse_Action and execute. The correction window is cleared and pending messages
	 * are flushed before analysis, so both show only the results of this run.
	 */
	void analyse() {
		text = new String(textArea.getText());
		scr = new Script(text);
		correction.textArea.setText("");
		prtMessage.flush();
		ss.analyse(scr);
		if (ss.hasErrors())
		{
			StringBuffer errStatements = new StringBuffer();
			for (Statement s : scr.statements())
			{
				// Only statements that have errors and are not empty go to the correction window,
				// each as its right-hand expression followed by a semicolon and a line break.
				if (s.hasErrors() && !s.isEmpty())
				{
					errStatements.append(s.rightExpression()).append(";").append(System.getProperty("line.separator"));
				}
			}
			String s = errStatements.toString();
			if (s.length() > 0) //Display resulting correction
			{
				correction.textArea.append(s);
				correction.setVisible(true);
			}
			Sav.script.Error[] errs = ss.errors(); //Display resulting messages
			int err = errs.length;
			if (err > 0)
			{
				// Error positions are copied into the message window, which needs each error to be
				// a Warning for the cast to succeed. A script with no statements and no errors
				// produces no message at all.
				message.position = new int[err];
				for (int i = 0; i < err; i++)
				{
					message.position[i] = ((Warning) errs[i]).position();
				}
				message.setVisible(true);
			}
			setVisible(true);
		}
		else if (scr.hasStatements())
			prtMessage.println("Analysis successful!");
	}

	/**
	 * execute_Action() event callback method.
	 */
	void execute_Action() {
		// Like analyse_Action, closes the session once the run is over, including when execute
		// returned early.
		execute();
		try
		{
			ss.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	void execute() {
		(new Reminder("Sav ZBase   Reminder",
				"This is a trial software with limited speed and database size.\n" +
				" PLEASE REGISTER.")).show();
		// Execution runs only on a script that analysed without errors and has at least one
		// statement.
		analyse();
		if (ss.hasErrors() || !scr.hasStatements())
			return;
		prtMessage.flush();
		ss.execute(scr);
		String res = ss.report();
		// The report is appended only when it is non-empty and the session's commutator is not
		// off.
		if (!(res.length() == 0 || ss.getCommutator().isOff()))
		{
			report.textArea.append(res);
			if (res.length() != 0)
			{
				report.textArea.append(lineSeparator);
				report.setVisible(true);
			}
		}
		Failure[] fails = ss.failures();
		int fail = fails.length; //Process Failures
		Statement current = ss.curStatement();
		// A null current statement means the whole script ran, so all of it moves to the history
		// and the editor is emptied.
		if (current == null) //Move into History
		{
			history.textArea.append(text); // whole text
			int i = text.length() - 1;
			char c = ';';
			// Walks back over trailing whitespace to find the last visible character; if it is not
			// a semicolon one is appended. For "a=1  " the last visible character is 1, so the
			// history gets "a=1  ;". For empty or blank text c stays ';' and nothing is added.
			while (i >= 0)
			{
				c = text.charAt(i);
				if (c > ' ' && c != ' ')
					break;
				i--;
			}
			if (c != ';')
				history.textArea.append(";");
			history.textArea.append(lineSeparator);
			textArea.setText("");
		}
		else
		{
			// Otherwise the text before the failed statement goes to the history, and the editor
			// is rebuilt from that statement onward.
			int from = current.begin(); //Begin of failed statement
			history.textArea.append(text.substring(0, from));
			history.textArea.append(lineSeparator);
			textArea.setText("");
			int crPos = 0; //Carriage position (insertion position) relative to current statement
			int crLen = lineSeparator.length(); //Carriage length
			int crLn = current.getLineNumber(); //Current statement line number
			for (int ln = 1; ln < crLn; ln++, crPos += crLen)
			{
				textArea.append(lineSeparator);
			}
			message.position = new int[fail];
			// Failure positions are moved into the rebuilt text: those before the statement go to
			// 0, and later ones shift by from - crPos. With from 50 and crPos 4, a failure at 60
			// maps to 14, which is crPos plus its offset 10 within the statement.
			for (int j = 0; j < fail; j++) //Corrections
			{
				int failurePos = ((Warning) fails[j]).position();
				if (failurePos < from)
				{
					message.position[j] = 0;
				}
				else if (failurePos == from)
				{
					message.position[j] = crPos;
				}
				else
				{
					message.position[j] = failurePos - (from - crPos);
				}
			} //Corrections
			textArea.append(text.substring(from));
		}
		// The snapshot is refreshed to what the editor now holds after the split.
		text = new String(textArea.getText());
		// Success is reported only when nothing failed to run; the message window opens in that
		// case only if there were failures, and otherwise always opens.
		if (!ss.hasErrors() && ss.curStatement() == null)
		{
			prtMessage.println("Execution successful!");
			if (ss.hasFailures())
				message.setVisible(true);
		}
		else
			message.setVisible(true);
		setVisible(true);
	}

	/**
	 * The first argument, when given and not null, names the base file to open; otherwise
	 * Common.ass is used.
	 */
	public static void main(String args[]) throws IOException {
		String fileName = null;
		if (args.length > 0 && args[0] != null)
		{
			fileName = args[0];
		}
		if (fileName == null)
		{
			fileName = "Common.ass";
		}
		new Entry(fileName);
	}
}
