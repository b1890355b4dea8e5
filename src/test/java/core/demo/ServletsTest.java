/*
 * Drives the SysInfo and SessionInfo servlets with Mockito mocks and parses what they write as
 * JSON. The response mock returns an output stream that copies every byte into body. One test
 * makes several SysInfo requests, so the helper resets body before each call. The helper marks
 * each named parameter present by stubbing it to an empty string, and unstubbed parameters stay
 * null.
 */
package core.demo;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.SessionCookieConfig;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServletsTest
{
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    @BeforeEach
    void setUp() throws Exception
    {
        // Only write(int) is needed to capture output, and isReady and setWriteListener are filled
        // in because they are abstract.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) {}
            public void write(int b) { body.write(b); }
        });
    }

    private JSONObject sysInfo(String... params) throws Exception
    {
        HttpServletRequest request = mock(HttpServletRequest.class);
        for (String param : params) {
            when(request.getParameter(param)).thenReturn("");
        }
        ServletConfig config = mock(ServletConfig.class);
        ServletContext context = mock(ServletContext.class);
        when(config.getServletContext()).thenReturn(context);
        // A known server string lets the server section be checked exactly.
        when(context.getServerInfo()).thenReturn("Tomcat/11");
        SysInfo servlet = new SysInfo();
        // init stores the config, so the servlet's getServletContext reaches the mocked context.
        servlet.init(config);
        body.reset();
        servlet.doGet(request, response);
        return new JSONObject(body.toString(StandardCharsets.UTF_8));
    }

    @Test
    void sysInfoAnswersRequestedSections() throws Exception
    {
        // With no parameters, all three sections come back.
        JSONObject all = sysInfo();
        assertEquals(Set.of("system", "usage", "server"), all.keySet());
        assertEquals(System.getProperty("os.name"), all.getJSONObject("system").getString("osName"));
        assertTrue(all.getJSONObject("usage").getLong("heapMax") > 0);
        // Naming parameters narrows the answer to exactly those sections, in any combination.
        assertEquals(Set.of("system"), sysInfo("system").keySet());
        assertEquals(Set.of("usage"), sysInfo("usage").keySet());
        assertEquals(Set.of("system", "usage"), sysInfo("system", "usage").keySet());
        assertEquals("Tomcat/11", sysInfo("server").getJSONObject("server").getString("serverInfo"));
        assertEquals(Set.of("usage", "server"), sysInfo("usage", "server").keySet());
    }

    @Test
    void sessionInfoKeepsSessionAsLongAsCookie() throws Exception
    {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HttpSession session = mock(HttpSession.class);
        ServletContext context = mock(ServletContext.class);
        SessionCookieConfig scc = mock(SessionCookieConfig.class);
        when(request.getSession()).thenReturn(session);
        when(session.getServletContext()).thenReturn(context);
        when(context.getSessionCookieConfig()).thenReturn(scc);
        // This is one year in seconds, and the session must be kept for the same time.
        when(scc.getMaxAge()).thenReturn(31536000);
        when(session.getId()).thenReturn("s1");
        // Creation and access times are left unstubbed, so Mockito returns 0 for them.
        when(session.isNew()).thenReturn(true);

        new SessionInfo().doGet(request, response);

        verify(session).setMaxInactiveInterval(31536000);
        verify(response).setContentType("application/json");
        JSONObject json = new JSONObject(body.toString(StandardCharsets.UTF_8));
        assertEquals("s1", json.getString("id"));
        assertTrue(json.getBoolean("isNew"));
        // The answer carries exactly these five keys and nothing more.
        assertEquals(Set.of("id", "creationTime", "lastAccessedTime", "maxInactiveInterval", "isNew"), json.keySet());
    }
}
