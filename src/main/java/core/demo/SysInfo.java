/*
 * Answers GET with a JSON object holding any of three sections, system, usage and server, each
 * chosen by the presence of a query parameter of that name. The object is built by string
 * concatenation with each Info result inserted as-is, so each result must already be a valid JSON
 * fragment.
 */
package core.demo;

import core.shared.Info;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SysInfo extends HttpServlet
{
    private static final Logger sLogger = LogManager.getLogger("SysInfo");

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            boolean need_comma = false;
            // Only presence counts, so "?system" and "?system=0" both select the section.
            boolean get_system = (request.getParameter("system") != null);
            boolean get_usage = (request.getParameter("usage") != null);
            boolean get_server = (request.getParameter("server") != null);
            // If none requested, provide everything.
            if (!get_system && !get_usage && !get_server)
            {
                get_system = true;
                get_usage = true;
                get_server = true;
            }

            sb.append("{");

            if (get_system)
            {
                sb.append("\"system\":");
                sb.append(Info.systemInfo());
                need_comma = true;
            }

            if (get_usage)
            {
                // A comma is written only after an earlier section. "?usage" gives {"usage":...};
                // no parameters gives {"system":...,"usage":...,"server":...}.
                if (need_comma)
                {
                    sb.append(",");
                }
                sb.append("\"usage\":");
                sb.append(Info.usageInfo());
                need_comma = true;
            }
            
            // Server is the last section, so need_comma is not updated after it.
            if (get_server)
            {
                if (need_comma)
                {
                    sb.append(",");
                }
                sb.append("\"server\":");
                // Server info is the only section that needs the servlet context.
                sb.append(Info.serverInfo(getServletContext()));
            }
            
            sb.append("}");
            
            response.setContentType("application/json");
            OutputStream os = response.getOutputStream();
            os.write(sb.toString().getBytes("UTF8"));
            os.close();

        } catch (Exception ex)
        {
            sLogger.error(ex.getMessage());
            ex.printStackTrace(System.err);
            // The exception message is also sent back to the client as the error text.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        }
    }
}
