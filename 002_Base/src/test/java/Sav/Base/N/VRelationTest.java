package Sav.Base.N;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeNotNull;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Navigator's relation window, made from a value list under a display (Xvfb) as the list's action makes it. */
public class VRelationTest
{
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  @AfterClass public static void close()
  {
    for (Window w : Window.getWindows()) w.dispose();
  }

  /** Activates a value list with nothing selected, as a double-click leaves it, and returns the relation window made. */
  static VRelation activate(VClass vc, String attribute) throws Exception
  {
    VInstance vi = new VInstance(vc, false);
    // Shares the content of the class's value set, which the relation window is made from.
    vi.content = vc.vs.content;
    vi.attribute = attribute;
    // One item and none selected: the action must fall back to the whole content.
    vi.list.add("ann");
    // Waited for on the event thread, so vc.vs.vr is set when this returns.
    EventQueue.invokeAndWait(() -> vi.list.dispatchEvent(new ActionEvent(vi.list, ActionEvent.ACTION_PERFORMED, "ann")));
    return vc.vs.vr;
  }

  @Test public void valueListWithNothingSelectedShowsTheWholeContent() throws Exception
  {
    // Skips rather than fails where no display is set.
    assumeNotNull(System.getenv("DISPLAY"));
    VClass vc = new VClass();
    vc.prepare(tmp.newFolder().getAbsolutePath() + "/Common.ass");
    vc.vs.prepare("person");
    assertEquals("person:", activate(vc, "name").request);
    // The set's own name as attribute gives the same request as the attribute name.
    assertEquals("person:", activate(vc, "person").request);
  }
}
