package core.shared;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Server settings. They are Java system properties, which users pass through CATALINA_OPTS.
 */
public class ServerConfig
{
    /** Tomcat's catalina.base. */
    public static String getBaseDir()
    {
        return System.getProperty("catalina.base");
    }

    /** The server's temp folder, temp/demo in the base dir. */
    public static File getTempDir()
    {
        return new File(getBaseDir(), "temp/demo");
    }

    /** preloads.remote: fetch the URIs of preloads.uris instead of copying the files of preloads.dir. */
    public static boolean loadRemotePreloads()
    {
        return Boolean.getBoolean("preloads.remote");
    }

    /** logs.secure: keep document URIs and names out of the log. */
    public static boolean shouldSecureLogs()
    {
        return Boolean.getBoolean("logs.secure");
    }

    /** Deletes the temp folder, so that no partial download outlives a stop. */
    public static void terminate()
    {
        FileUtils.deleteQuietly(getTempDir());
    }
}
