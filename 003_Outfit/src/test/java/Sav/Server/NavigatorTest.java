package Sav.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The web application as web.xml joins it, on a free loopback port; each request opens its own HTTP session
public class NavigatorTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    static Server server;
    static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the server starts and cleared after it stops, so the web app sees the
        // temporary folder and no later test class inherits these values.
        System.setProperty("sav.root", dir.getRoot().getPath());
        System.setProperty("sav.database", dir.getRoot().getPath() + "/Common.ass");
        server = new Server();
        // No port is set, so Jetty binds a free one; the host limits it to loopback.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // The web app path is relative, so the tests must run with the module folder as working
        // directory.
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        // The real port is known only after start.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/navigator";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        System.clearProperty("sav.root");
        System.clearProperty("sav.database");
    }

    // GET when form is null, else a POST of the form; the page, after checking the status 200
    static String request(String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL(base + path).openConnection();
        c.setReadTimeout(20000); // a base left locked by another session would hang
        if (form != null) {
            // Enabling output turns the request into a POST carrying the form as UTF-8 bytes.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Checked before reading: getInputStream throws on an error status, which would hide the
        // code.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void entryGrantsNavigateItsFrameset() throws IOException {
        String page = request("/navigate", null);
        assertTrue(page, page.contains("<FRAME name='Contents' src='/navigator?s=Navigation'>"));
    }

    // a Login post in a session that has no attempt counter goes back to the entry
    @Test
    public void loginWithoutCounterGoesToEntry() throws IOException {
        String page = request("", "$Source=Login&$User=ann&$Password=x&$Submit=Enter");
        assertTrue(page, page.contains("<TITLE>Navigation</TITLE>"));
    }

    @Test
    public void helpOfAttributes() throws IOException {
        String page = request("", "$Source=Attributes&$Content=Person&$Submit=Help");
        assertTrue(page, page.contains("Select in the lists, then press Values."));
    }

    @Test
    public void unknownParameterShowsErrors() throws IOException {
        String page = request("?s=Bogus", null);
        assertTrue(page, page.contains("Error parameters: s=Bogus<BR>"));
    }

    @Test
    public void importReportsItsRun() throws IOException {
        String page = request("/import", null);
        assertTrue(page, page.contains("DATABASE: " + dir.getRoot().getPath() + "/Common.ass"));
        // Run output passes through HPrinter, hence &quot; for quotes and <BR /> after each line.
        assertTrue(page, page.contains("$rt($file &quot;tab/Common&quot;);<BR />"));
        assertTrue(page, page.contains("Execution unsuccessful!"));
    }

    @Test
    public void recordWithoutContentOrUser() throws IOException {
        String page = request("/record", null);
        assertTrue(page, page.contains("$Content and $User fields are missing<BR />"));
    }

    // no value and no $Key: no existence check, straight to the insert; a value that holds the
    // data's delimiter stays one field, in quotes
    @Test
    public void recordWithoutKey() throws IOException {
        String page = request("/record", "$Content=Person&Age=52");
        assertTrue(page, page.contains("STATEMENT:<BR />\n$rt()&lt;Person;Age\n#;52\n&gt;\n"));
        // Smith%3B+John decodes to "Smith; John"; the semicolon matches the separator in
        // Person;Name.
        page = request("/record", "$Content=Person&Name=Smith%3B+John");
        assertTrue(page, page.contains("STATEMENT:<BR />\n$rt()&lt;Person;Name\n#;&quot;Smith; John&quot;\n&gt;\n"));
    }

    // an analysis error in the existence check is shown after ERROR:; a name that holds double
    // quotes goes into the check, and into the user statement, as one single-quoted operand
    @Test
    public void recordErrorShowsWarnings() throws IOException {
        // %22 decodes to a double quote, so the name is x "Cid" y.
        String page = request("/record", "$Content=Person&Person=x+%22Cid%22+y");
        // (?s) lets the dot cross newlines; non-blank warning text and a later <BR> must follow
        // ERROR:<BR />.
        assertTrue(page, page.matches("(?s).*ERROR:<BR />\\s+\\S.*<BR>.*"));
        assertTrue(page, page.contains("STATEMENT:<BR />\n=Person:&#39;x &quot;Cid&quot; y&#39;\n"));
        page = request("/record", "$User=x+%22Cid%22+y");
        assertTrue(page, page.contains("STATEMENT:<BR />\n$User:&#39;x &quot;Cid&quot; y&#39;()\n"));
    }
}
