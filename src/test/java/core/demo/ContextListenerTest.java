/*
 * Runs ContextListener startup and shutdown against a fresh temporary base dir for each test. The
 * checks cover WebViewer replacement, session cookie settings, removal of the temp folder, and
 * preloads cached with PDF thumbnails. The preload tests poll the cache folder because thumbnails
 * may appear after startup returns.
 */
package core.demo;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.SessionCookieConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContextListenerTest
{
    @TempDir
    Path base;
    private final SessionCookieConfig scc = mock(SessionCookieConfig.class);
    private ServletContextEvent event;

    @BeforeEach
    void setUp()
    {
        // This must be set before the listener runs, since every path it uses is resolved from
        // catalina.base.
        System.setProperty("catalina.base", base.toString());
        ServletContext context = mock(ServletContext.class);
        when(context.getSessionCookieConfig()).thenReturn(scc);
        event = new ServletContextEvent(context);
    }

    @AfterEach
    void tearDown()
    {
        // Clearing these keeps remote preloads from leaking into later tests, which expect the
        // local preloads folder.
        System.clearProperty("preloads.remote");
        System.clearProperty("preloads.uris");
    }

    @Test
    void startupReplacesWebViewerAndSetsSessionCookie() throws Exception
    {
        // A stale sub-folder and file show that startup removes the old WebViewer contents instead
        // of merging into them.
        Path viewer = Files.createDirectories(base.resolve("webapps/demo/WebViewer/old"));
        Files.writeString(viewer.resolve("stale.txt"), "stale");
        new ContextListener().contextInitialized(event);
        assertFalse(Files.exists(viewer));
        assertTrue(Files.readString(base.resolve("webapps/demo/WebViewer/index.html")).contains("stand-in"));
        verify(scc).setName(argThat(name -> !name.isEmpty()));
        // 31536000 seconds is 365 days of 86400 seconds.
        verify(scc).setMaxAge(31536000);
    }

    @Test
    void shutdownDeletesTempFolder() throws Exception
    {
        // A partial download left in Fetched must go along with the whole temp/demo tree.
        Path temp = Files.createDirectories(base.resolve("temp/demo/Fetched"));
        Files.writeString(temp.resolve("partial"), "partial");
        new ContextListener().contextDestroyed(event);
        assertFalse(Files.exists(base.resolve("temp/demo")));
    }

    @Test
    void localPreloadsAreCachedWithThumbnails() throws Exception
    {
        byte[] pdf = pdf();
        Path preloads = Files.createDirectories(base.resolve("preloads"));
        Files.write(preloads.resolve("a.pdf"), pdf);
        Files.write(preloads.resolve("b.pdf"), pdf);
        new ContextListener().contextInitialized(event);
        assertCached(pdf, awaitThumbnails(2));
    }

    @Test
    void remotePreloadsAreFetchedAndMissingOnesSkipped() throws Exception
    {
        byte[] pdf = pdf();
        // Port 0 lets the system pick a free port, which is read back to build the root URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath returns the decoded path, so the request for a%20b.pdf, which encodeURI
            // makes from the space, matches "/a b.pdf".
            boolean found = Set.of("/a b.pdf", "/c.pdf").contains(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, and the 404 makes the missing.pdf download fail.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? pdf.length : -1);
            if (found) {
                exchange.getResponseBody().write(pdf);
            }
            exchange.close();
        });
        server.start();
        try {
            String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("preloads.remote", "true");
            System.setProperty("preloads.uris", root + "missing.pdf," + root + "a b.pdf," + root + "c.pdf");
            new ContextListener().contextInitialized(event);
            assertCached(pdf, awaitThumbnails(2));
            // The four entries are two cached PDFs and their two thumbnails, and missing.pdf
            // leaves nothing behind.
            assertEquals(4, base.resolve("cache").toFile().list().length);
            // The failed download's temp file is deleted and the good ones were moved out, so
            // Fetched is empty.
            assertEquals(0, base.resolve("temp/demo/Fetched").toFile().list().length);
        } finally {
            server.stop(0);
        }
    }

    private File[] awaitThumbnails(int count) throws InterruptedException
    {
        // Polls up to 300 times at 100 ms each, about 30 seconds, until exactly count thumbnails
        // exist.
        for (int i = 0; i < 300; i++) {
            File[] thumbs = base.resolve("cache").toFile().listFiles((dir, name) -> name.endsWith(".png"));
            if (thumbs != null && thumbs.length == count) {
                Thread.sleep(200); // lets the last thumbnail's write finish
                return thumbs;
            }
            Thread.sleep(100);
        }
        return fail("thumbnails not made");
    }

    private static void assertCached(byte[] pdf, File[] thumbs) throws Exception
    {
        for (File thumb : thumbs) {
            String path = thumb.getPath();
            // Dropping the 4-character .png suffix gives the cached copy's path, which must hold
            // the original bytes.
            assertArrayEquals(pdf, Files.readAllBytes(Path.of(path.substring(0, path.length() - 4))));
            BufferedImage image = ImageIO.read(thumb);
            // The longer side is scaled to 200 pixels, so a default letter page of 612 by 792
            // points renders at about 155 by 200.
            assertTrue(Math.max(image.getWidth(), image.getHeight()) <= 200);
        }
    }

    private static byte[] pdf() throws Exception
    {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.addPage(new PDPage());
            doc.save(out);
            return out.toByteArray();
        }
    }
}
