/*
 * Provides a text editor frame for report text with a File menu for New, Open, Save and Save As.
 * The parent must be an Entry. Saving goes through entry.save, and any I/O error is printed and
 * also added as a row of entry.message's list. dirName and fileName name the current file, and a
 * null dirName means Save must first ask for a location. Closing only hides the frame, so its text
 * survives.
 */
package Sav.Base.I;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Report extends Frame
{
  Entry entry; 

  String fileSeparator;
  String dirName;
  String fileName = "Report.txt";

  FileDialog saveFileDialog = new FileDialog(this);
  FileDialog openFileDialog = new FileDialog(this);
  TextArea textArea = new TextArea();
  MenuBar mbReport = new MenuBar();
  Menu mFile = new Menu();
  MenuItem miNew = new MenuItem();
  MenuItem miOpen = new MenuItem();
  MenuItem miSave = new MenuItem();
  MenuItem miSaveAs = new MenuItem();

  class SymWindow extends WindowAdapter 
  {
    public void windowClosing(WindowEvent e)
    {
      setVisible(false);
    }
  }

  class MenuAction implements ActionListener 
  {
    public void actionPerformed(ActionEvent event)
    {
      // Dispatches by comparing the event source with each menu item.
      Object object = event.getSource();
      if(object == miNew) new_Action();
      else if (object == miOpen) open_Action();
      else if(object == miSave) save_Action();
      else if(object == miSaveAs) saveAs_Action();
    }
  }

  public Report(Frame parent, boolean modal) 
  {
    entry=(Entry)parent;
    
    Properties props = new Properties(System.getProperties());
    fileSeparator = props.getProperty("file.separator");
    
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    int width=d.width/2;
    // The screen height minus 230, e.g. 768 - 190 - 40 = 538 pixels.
    int height=d.height-190-40;

    setLayout(new BorderLayout(0,0));
    setFont(new Font("Courier", Font.PLAIN, 11));
    setSize(width,height);
    saveFileDialog.setMode(FileDialog.SAVE);
    saveFileDialog.setTitle("Report Save");
    openFileDialog.setMode(FileDialog.LOAD);
    openFileDialog.setTitle("Report Open");
    add("Center", textArea);
	textArea.setBounds(0,0,width,height);

    setTitle("Report - "+fileName);
    mFile.setLabel("File");
    mFile.add(miNew);
    miNew.setLabel("New");
    mFile.add(miOpen);
    miOpen.setLabel("Open...");
    mFile.add(miSave);
    miSave.setLabel("Save");
    mFile.add(miSaveAs);
    miSaveAs.setLabel("Save As...");
    mbReport.add(mFile);
    setMenuBar(mbReport);
    // false means no Shift, so each shortcut is the platform shortcut key plus the letter; Save As
    // uses E.
    miNew.setShortcut(new MenuShortcut(KeyEvent.VK_N, false));
    miOpen.setShortcut(new MenuShortcut(KeyEvent.VK_O, false));
    miSave.setShortcut(new MenuShortcut(KeyEvent.VK_S, false));
    miSaveAs.setShortcut(new MenuShortcut(KeyEvent.VK_E, false));

	addWindowListener(new SymWindow());

    MenuAction menuAction = new MenuAction();
    miNew.addActionListener(menuAction);
    miOpen.addActionListener(menuAction);
    miSave.addActionListener(menuAction);
    miSaveAs.addActionListener(menuAction);
  }

  public Report(Frame parent, String title, boolean modal)
  {
    this(parent, modal);
    setTitle(title);
  }

  void new_Action()
  {
    // dirName is kept, so a Save after New writes Report.txt into the last directory without a
    // dialog.
    fileName = "Report.txt";
    setTitle("Report - "+fileName);
    textArea.setText("");
    textArea.requestFocus();
  }

  void open_Action()
  {
    openFileDialog.show();
    // Cancelling the dialog makes both fields null, so the next Save prompts for a name again.
    fileName = openFileDialog.getFile();
    dirName = openFileDialog.getDirectory();
    if(fileName != null) try
    {
      setTitle("Report - "+dirName+fileName);
      File file = new File(dirName+fileName);
      FileInputStream is = new FileInputStream(file);
      // The buffer is sized to the file length, and the bytes are decoded with the platform
      // default charset.
      byte[] b = new byte[(int)file.length()];
      is.read(b);
      is.close();
      textArea.setText(new String(b));
      textArea.requestFocus();
    }catch(IOException e)
    {
      e.printStackTrace();
      entry.message.list.add(e+": Opening "+fileName);
    }
  }
  
  void save_Action()
  {
    // Only the first save prompts; later saves reuse dirName and fileName silently.
    if(dirName == null)
    {
      saveFileDialog.setFile(fileName);
      saveFileDialog.show();
      dirName = saveFileDialog.getDirectory();
      fileName = saveFileDialog.getFile();
    }
    if(fileName != null) try
      {
        entry.save(dirName+fileName, 
          textArea.getText());
        setTitle("Report - "+dirName+fileName);
      }catch(IOException e)
      {
        e.printStackTrace();
        entry.message.list.add(e+": Saving "+fileName);
      }
  }
  
  void saveAs_Action()
  {
    // Opens the dialog at the current directory and name, and always prompts, unlike Save.
    saveFileDialog.setDirectory(dirName);
    saveFileDialog.setFile(fileName);
    saveFileDialog.show();
    dirName = saveFileDialog.getDirectory();
    fileName = saveFileDialog.getFile();
    if(fileName != null) 
      {
        try
        {
          entry.save(dirName+fileName,
            textArea.getText());
        }catch(IOException e)
        {
          e.printStackTrace();
          entry.message.list.add(e+": Saving as "+fileName);
        }
        // Set after the try, so the title names the chosen file even when writing failed.
        setTitle("Report - "+dirName+fileName);
      }
  }
}
