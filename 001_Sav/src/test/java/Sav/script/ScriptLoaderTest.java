package Sav.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Loading tables from the data after a command or from the files of a folder
public class ScriptLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Session session;

    @Before
    public void open() throws Exception {
        session = new Session();
        session.modifyBase(new File(folder.getRoot(), "t.ass").getAbsolutePath());
        session.scr_modify = true;
    }

    Statement load(String text) throws Exception {
        Statement load = new Statement(text);
        load.analyse(session);
        load.expression.type = -3; // the command that the hidden keyword table would name
        return load;
    }

    @Test(timeout = 10000)
    public void lineWithoutSelectedCellsIsPassedOver() throws Exception {
        load("load #2 <Name;Age\nAnn\nBob;40\n>;").execute(session); // Ann has no second cell
        assertEquals("Age", CursorTest.names(session.base(), 57));
    }

    @Test
    public void folderWithoutTablesLoadsNothing() throws Exception {
        ExportJob job = new ExportJob(load("load;").expression);
        job.outputFile = job.baseDir = job.outputBase = folder.newFolder("empty");
        new ScriptLoader(job).execute();
        assertFalse(session.hasErrors());
    }
}
