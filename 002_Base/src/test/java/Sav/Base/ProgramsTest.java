/*
 * Starts the Importer, Exporter and Navigator mains in child JVMs with this JVM's java binary and
 * class path, and checks the script line, result line or usage text each prints; the Navigator
 * test closes its open dialog from outside and waits for the process to end.
 */
package Sav.Base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNotNull;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the programs' mains in a child JVM, as a user starts them; the Navigator one needs a display and wmctrl. */
public class ProgramsTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static Process start(String main, String... args) throws Exception
  {
    // Four fixed slots come before the program arguments: java binary, -cp, class path and main
    // class.
    String[] cmd = new String[args.length + 4];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = main;
    System.arraycopy(args, 0, cmd, 4, args.length);
    // Standard error joins standard output, so usage errors and status lines arrive in one stream.
    return new ProcessBuilder(cmd).redirectErrorStream(true).start();
  }

  static String run(String main, String... args) throws Exception
  {
    Process p = start(main, args);
    // Reading to the end before waitFor keeps a child with a full pipe from blocking while the
    // test waits.
    String out = new String(p.getInputStream().readAllBytes());
    // Any non-zero exit fails with the whole output as the message; even the usage cases must exit
    // 0.
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  static void assertLine(String out, String regex)
  {
    // MULTILINE lets ^ and $ match at each line's ends, so the pattern must fill one whole line.
    assertTrue(out, Pattern.compile("^" + regex + "$", Pattern.MULTILINE).matcher(out).find());
  }

  /** The script that a program built, as its status line shows it: the first 69 characters. */
  static void assertScript(String out, String script)
  {
    // Pattern.quote keeps the dollar signs, parentheses and quotes of the script from acting as
    // regex syntax.
    assertLine(out, Pattern.quote(script.substring(0, Math.min(script.length(), 69))));
  }

  String base() { return new File(tmp.getRoot(), "Common.ass").getAbsolutePath(); }

  String tab() throws Exception
  {
    File f = tmp.newFile("people.tab");
    Files.writeString(f.toPath(), "Name;Age\nann;30\nbob;41\n");
    return f.getAbsolutePath();
  }

  @Test public void importerAnalyseMode() throws Exception
  {
    String tab = tab();
    String out = run("Sav.Base.Importer", "-a", base(), tab);
    assertScript(out, "$l(\"import\"); $rt($file \"" + tab + "\");");
    assertLine(out, "Analysis unsuccessful!");
  }

  @Test public void importerReadMode() throws Exception
  {
    String tab = tab();
    String out = run("Sav.Base.Importer", "-r", base(), tab, "1");
    assertScript(out, "$l(\"import\"); $rt($file \"" + tab + "\",1);");
    assertLine(out, "Execution unsuccessful!");
    assertFalse(out, out.contains("Analysis "));
  }

  @Test public void importerUsageOnMissingArgument() throws Exception
  {
    String out = run("Sav.Base.Importer", "-a", base());
    assertTrue(out, out.startsWith("Error: missing argument") && out.contains("Sav.Base.Importer [<options>]"));
  }

  @Test public void exporterRun() throws Exception
  {
    String file = new File(tmp.getRoot(), "out.tab").getAbsolutePath();
    String out = run("Sav.Base.Exporter", base(), file);
    assertScript(out, "$l(\"export\"); $pt($file \"" + file + "\");");
    assertLine(out, "Execution unsuccessful!");
  }

  @Test public void exporterUsageOnMissingArgument() throws Exception
  {
    String out = run("Sav.Base.Exporter", base());
    assertTrue(out, out.startsWith("Error: missing argument") && out.contains("Sav.Base.Exporter <db_path>"));
  }

  /** Cancelling the Navigator's open dialog ends the program. */
  @Test public void navigatorEndsWhenOpenIsCancelled() throws Exception
  {
    assumeNotNull(System.getenv("DISPLAY"));
    Process p = start("Sav.Base.Navigator");
    try
    {
      // Retries wmctrl until the Base Open window exists and is closed, for about 20 seconds at
      // most.
      for (int i = 0; i < 100 && new ProcessBuilder("wmctrl", "-c", "Base Open").start().waitFor() != 0; i++)
        Thread.sleep(200);
      assertTrue(p.waitFor(20, TimeUnit.SECONDS));
    }
    finally
    {
      // Kills the child in every case, so a failing or timed-out test leaves no Navigator running.
      p.destroyForcibly();
    }
  }
}
