/*
 * On startup this sets the session cookie's name and lifetime, replaces the extracted viewer
 * directory with the contents of the bundled zip resource, and then hands preload work to a single
 * background thread so startup does not wait on it. Preloads come from one of two sources. Remote
 * references are downloaded into each reference's local file. Local files are copied to the path a
 * remote fetch of the same name would use. Each preload then gets generateThumbAndFetch. On
 * shutdown the executor is shut down and ServerConfig is terminated.
 */
package core.demo;

import core.shared.CustomLogLevels;
import core.shared.DocReference;
import core.shared.ServerConfig;
import core.shared.SessionHelper;
import core.shared.Util;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.SessionCookieConfig;
import jakarta.servlet.annotation.WebListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@WebListener
public class ContextListener implements ServletContextListener 
{  
	private static final Logger sLogger = LogManager.getLogger("DemoContextListener");
	/**
	 * Created only after the zip extraction finishes, so it stays null if startup throws earlier;
	 * contextDestroyed checks for that.
	 */
	private ExecutorService executor;
    private static final int SESSION_AGE = 31536000; // seconds in one year

    /**
     * Does nothing if the local file already exists, so a restart does not download again. Data
     * goes to a temp file first and is moved into place only after a complete copy, so a failed
     * download never leaves a partial file at the final path. Errors are logged here rather than
     * rethrown.
     */
    private void fetchPreload(DocReference doc_ref)
    {
        File temp_file = null;
        File downloadLocation = doc_ref.localFile();
        if (downloadLocation.exists()) {
            return;
        }
        try {
            // Created before the connection is opened so the catch block can delete it on any
            // later failure.
            temp_file = Util.createStaticTempFile("download", null, "Fetched");
            String connectAddress = doc_ref.uri;
            downloadLocation.getParentFile().mkdirs();
            String encodedURI = Util.encodeURI(connectAddress);
            URL connectURL = new URL(encodedURI);
            HttpURLConnection connection = (HttpURLConnection) connectURL.openConnection();

            String userAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";
            connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
            connection.setRequestProperty("User-Agent", userAgent);

            // Forces a fresh response from the server instead of any cached copy.
            connection.setUseCaches(false);

            InputStream response;
            // make connection, transfer data, then close.
            try
            {
                connection.connect();
                response = connection.getInputStream();
            }
            catch (IOException e)
            {
                // Turns the bare IOException into one that carries the HTTP status. If no
                // connection was made, getResponseCode itself throws, and the outer catch handles
                // that as well.
                throw new Exception("HTTP failure " + connection.getResponseCode() + ", " + connection.getResponseMessage());
            }

            // Both streams are closed before the move, so the temp file is fully flushed when it
            // is moved.
            try (response; FileOutputStream tempStream = new FileOutputStream(temp_file))
            {
                IOUtils.copy(response, tempStream);
            }
            connection.disconnect();
            connection = null;

            // finished downloading.  Now move it into its download location.
            FileUtils.moveFile(temp_file, downloadLocation);
        }
        catch (Exception e)
        {
            if (temp_file != null)
            {
                temp_file.delete();
            }
            sLogger.error(e);
        }

	}

    /**
     * Runs on the executor thread. ServerConfig.loadRemotePreloads() chooses between the remote
     * list and the local directory.
     */
    private void dealWithPreloadedFiles()
    {
        sLogger.log(CustomLogLevels.BASIC, "Initializing preloads.");
        try
        {
            if (ServerConfig.loadRemotePreloads())
            {
                String[] preloadFiles  = SessionHelper.getRemotePreloads();
                for (String fileName : preloadFiles)
                {
                    // File names are written to the log only when secure logging is off.
                    if (!ServerConfig.shouldSecureLogs()) {
                        sLogger.debug("preload:" + fileName);
                    }
                    DocReference doc_ref = new DocReference(fileName, null, null, null, null, null, null, null, null);
                    try {
                        fetchPreload(doc_ref);
                    }
                    catch(Exception e) {
                        // Catches per file, so one failed download does not stop the remaining
                        // preloads. generateThumbAndFetch is still called for that reference.
                        sLogger.error("Failed to process preload file " + (ServerConfig.shouldSecureLogs() ? "[REDACTED]": fileName), e);
                    }
                    doc_ref.generateThumbAndFetch();
                }
            }
            else
            {
                // Can return null, which is treated as having no local preloads.
                File[] listOfFiles = SessionHelper.getLocalPreloads();
                if (listOfFiles != null) {
                    // our local files
                    for (File preloadFile : listOfFiles) {
                        sLogger.debug("preload:" + preloadFile.toString());
                        String fileName = preloadFile.getName();

                        // localize the file like a regular server-side fetch would do.
                        DocReference doc_ref = new DocReference("https://preloads.example/downloads/pl/" + fileName, null, null, null, null, null, null, null, null);
                        File fetchedFile = doc_ref.localFile();
                        fetchedFile.getParentFile().mkdirs();
                        // Copies only when the target is missing or its size differs. Example: a
                        // 1200-byte source over a 1000-byte target is copied again, while equal
                        // sizes are skipped even if the contents differ.
                        if (!fetchedFile.exists() || fetchedFile.length() != preloadFile.length()) {
                            try (FileOutputStream fStream = new FileOutputStream(fetchedFile)) {
                                FileUtils.copyFile(preloadFile, fStream);
                            }
                        }
                        // Always call generateThumbAndFetch; it performs both generate and fetch.
                        doc_ref.generateThumbAndFetch();
                    }
                }
            }
        }
        catch(Exception e)
        {
            // In the local branch there is no per-file catch, so a failed copy ends the loop for
            // all remaining files.
            sLogger.error("Error dealing with preloads", e);
        }
    }

	/**
	 * Configures the cookie, extracts the viewer, then starts preloads. A failure in extraction is
	 * logged and skips the preload step entirely.
	 */
	public void contextInitialized(ServletContextEvent servletContextEvent) 
    {
        SessionCookieConfig scc = servletContextEvent.getServletContext().getSessionCookieConfig();
        scc.setName("PDFTRONSESSION");
        // Gives the cookie a max age, so it outlives the browser session. Cookie settings can only
        // be changed while the context is still initializing.
        scc.setMaxAge(SESSION_AGE);
        
        try (InputStream zipStream = ContextListener.class.getResourceAsStream("/WebViewer.zip");
             ZipInputStream zis = new ZipInputStream(zipStream)) {
            Path extractPath = Paths.get(ServerConfig.getBaseDir(), "webapps", "demo", "WebViewer");
            
            // Reverse path order puts children before their parent directory, so each directory is
            // already empty when it is deleted. A failed delete is printed and the walk continues.
            if (Files.exists(extractPath)) {
                try (Stream<Path> walk = Files.walk(extractPath)) {
                    walk.sorted(Comparator.reverseOrder())
                     .forEach(path -> {
                         try {
                             Files.delete(path);
                         } catch (IOException e) {
                             e.printStackTrace();
                         }
                     });
                }
            }
            
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                Path outPath = extractPath.resolve(entry.getName()).normalize();
                
                if (entry.isDirectory()) {
                    Files.createDirectories(outPath);
                } else {
                    // Parent directories are created for every file because the archive may not
                    // list them as separate directory entries.
                    Files.createDirectories(outPath.getParent());
                    
                    try (OutputStream os = Files.newOutputStream(outPath)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        // Returns -1 at the end of the current entry, not the whole archive;
                        // getNextEntry moves on to the next one.
                        while ((len = zis.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }
                    }
                }
            }
            
            // Submitted last, so the "started" message is logged while the preloads may still be
            // running.
            executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> {
                try {
                    dealWithPreloadedFiles();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            sLogger.log(CustomLogLevels.BASIC, "Demo servlet has been started.");
        }
        catch (Exception e) {
            sLogger.error("Demo servlet failed to start.");
            sLogger.error(e);
        }
	}
	
	/**
	 * shutdown() lets a running preload task finish but does not wait for it before
	 * ServerConfig.terminate() is called.
	 */
	public void contextDestroyed(ServletContextEvent servletContextEvent) 
    {
		if (executor != null) {
			executor.shutdown();
		}
        ServerConfig.terminate();
        sLogger.log(CustomLogLevels.BASIC, "Demo servlet has been stopped.");
	}
}
