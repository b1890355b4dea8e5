/*
 * Answers GET with the caller's session state as JSON, first running SessionHelper.initSession on
 * the session and then serializing it with SessionHelper.toJson. Any exception becomes a 500
 * response carrying the exception message.
 */
package core.demo;

import core.shared.SessionHelper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionInfo extends HttpServlet
{
    private static final Logger sLogger = LogManager.getLogger("SessionInfo");

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            // Creates a session if the request has none, so the response always describes a
            // session.
            HttpSession session = request.getSession();
            SessionHelper.initSession(session);
            String session_json = SessionHelper.toJson(session);

            response.setContentType("application/json");
            OutputStream os = response.getOutputStream();
            os.write(session_json.getBytes("UTF8"));
            os.close();

        } catch (Exception ex)
        {
            sLogger.error(ex.getMessage());
            ex.printStackTrace(System.err);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }
}
