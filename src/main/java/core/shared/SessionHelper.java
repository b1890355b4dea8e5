package core.shared;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class SessionHelper
{
    /** Keeps the session on the server as long as the browser keeps the session cookie. */
    public static void initSession(HttpSession session)
    {
        session.setMaxInactiveInterval(session.getServletContext().getSessionCookieConfig().getMaxAge());
    }

    public static String toJson(HttpSession session)
    {
        return new JSONObject()
            .put("id", session.getId())
            .put("creationTime", session.getCreationTime())
            .put("lastAccessedTime", session.getLastAccessedTime())
            .put("maxInactiveInterval", session.getMaxInactiveInterval())
            .put("isNew", session.isNew())
            .toString();
    }

    /** preloads.uris: comma-separated URIs; empty when unset. */
    public static String[] getRemotePreloads()
    {
        String uris = System.getProperty("preloads.uris", "").trim();
        return uris.isEmpty() ? new String[0] : Arrays.stream(uris.split(",")).map(String::trim).toArray(String[]::new);
    }

    /** The files of preloads.dir (default: preloads in the base dir); null when the folder is missing. */
    public static File[] getLocalPreloads()
    {
        String dir = System.getProperty("preloads.dir", new File(ServerConfig.getBaseDir(), "preloads").getPath());
        return new File(dir).listFiles(File::isFile);
    }
}
