/*
 * Opens one Entry window for the whole class on a real display, with a thread that closes the
 * trial Reminder whenever it appears, then checks that analysis lets a message move the caret to
 * its mistake and that cancelled saves change nothing.
 */
package Sav.Base.I;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Interpreter's Entry window under a display (Xvfb); file dialogs are cancelled with wmctrl, as a user closes them. */
public class EntryTest
{
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static Entry entry;
  static Thread closer;

  @BeforeClass public static void open() throws Exception
  {
    // Without DISPLAY the whole class is skipped rather than failed.
    assumeNotNull(System.getenv("DISPLAY"));
    // The trial Reminder is modal: close it whenever it shows, as its user does.
    closer = new Thread(() -> {
      // Every 200 ms until interrupted, posts WINDOW_CLOSING, the event AWT sends when a user
      // closes a window, to any showing dialog with that exact title.
      while (!Thread.interrupted())
      {
        for (Window w : Window.getWindows())
          if (w instanceof Dialog && w.isShowing() && "Sav ZBase   Reminder".equals(((Dialog) w).getTitle()))
            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
        // Returning here is needed, because sleep clears the interrupt flag and the loop test
        // would not see it.
        try { Thread.sleep(200); } catch (InterruptedException e) { return; }
      }
    });
    closer.setDaemon(true);
    closer.start();
    entry = new Entry(tmp.newFolder().getAbsolutePath() + "/Common.ass");
  }

  @AfterClass public static void close()
  {
    // closer stays null when open stopped at the DISPLAY assumption, and JUnit still runs this
    // method.
    if (closer != null) closer.interrupt();
    for (Window w : Window.getWindows()) w.dispose();
  }

  /** Runs a menu action on the event thread and cancels the file dialog it opens by closing it with wmctrl. */
  static void cancelling(String dialog, Runnable action) throws Exception
  {
    CountDownLatch done = new CountDownLatch(1);
    // The action runs later on the event thread, where the modal dialog blocks it until closed;
    // the latch counts down only after it returns.
    EventQueue.invokeLater(() -> { action.run(); done.countDown(); });
    // wmctrl -c exits non-zero while no window has the title, so this retries up to 100 times, 200
    // ms apart.
    for (int i = 0; i < 100 && new ProcessBuilder("wmctrl", "-c", dialog).start().waitFor() != 0; i++)
      Thread.sleep(200);
    assertTrue(dialog + " still open", done.await(20, TimeUnit.SECONDS));
  }

  @Test public void analyseFillsCorrectionAndMessageLeadsToTheMistake() throws Exception
  {
    // def after a quoted operand is a sure parse error, so the analysis has a mistake to report.
    entry.textArea.setText("\"abc\" def;");
    EventQueue.invokeAndWait(entry::analyse_Action);
    assertFalse(entry.correction.textArea.getText().isEmpty());
    assertTrue(entry.message.position.length > 0);
    entry.message.list.select(0);
    // Sends the ActionEvent that a double-click on the first item would send, with its text as the
    // command.
    EventQueue.invokeAndWait(() -> entry.message.list.dispatchEvent(
        new ActionEvent(entry.message.list, ActionEvent.ACTION_PERFORMED, entry.message.list.getItem(0))));
    assertEquals(entry.message.position[0], entry.textArea.getCaretPosition());
    // Text deleted after the analysis moves the mistake's place before the start: the caret stops there.
    entry.textArea.setText("");
    EventQueue.invokeAndWait(() -> entry.message.list.dispatchEvent(
        new ActionEvent(entry.message.list, ActionEvent.ACTION_PERFORMED, entry.message.list.getItem(0))));
    assertEquals(0, entry.textArea.getCaretPosition());
  }

  @Test public void cancelledSaveHistoryAsKeepsHistory() throws Exception
  {
    entry.history.textArea.setText("a b;");
    cancelling("Entry Save", entry::saveHistoryAs_Action);
    assertEquals("a b;", entry.history.textArea.getText());
  }

  @Test public void cancelledSaveKeepsTitle() throws Exception
  {
    String title = entry.getTitle();
    cancelling("Entry Save", entry::save_Action);
    assertEquals(title, entry.getTitle());
  }

  @Test public void cancelledReportSaveKeepsTitle() throws Exception
  {
    String title = entry.report.getTitle();
    cancelling("Report Save", entry.report::save_Action);
    assertEquals(title, entry.report.getTitle());
  }
}
