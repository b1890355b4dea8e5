/*
 * Builds the three SysInfo sections as JSON text: fixed JVM and OS properties, a memory, uptime
 * and load snapshot, and the container's server string. Each call builds a fresh object, so calls
 * share no state.
 */
package core.shared;

import jakarta.servlet.ServletContext;

import java.lang.management.ManagementFactory;

import org.json.JSONObject;

/**
 * System, usage and server sections of the SysInfo answer, each a JSON object as a string.
 */
public class Info
{
    public static String systemInfo()
    {
        return new JSONObject()
            .put("osName", System.getProperty("os.name"))
            .put("osVersion", System.getProperty("os.version"))
            .put("osArch", System.getProperty("os.arch"))
            .put("processors", Runtime.getRuntime().availableProcessors())
            .put("javaVersion", System.getProperty("java.version"))
            .put("javaVendor", System.getProperty("java.vendor"))
            .toString();
    }

    public static String usageInfo()
    {
        Runtime rt = Runtime.getRuntime();
        // Total is read before free, and heapUsed is their difference, so 512 MB total with 200 MB
        // free reports 312 MB used.
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        // Uptime is in milliseconds, and the load average is negative where the platform cannot
        // supply it.
        return new JSONObject()
            .put("heapUsed", total - free)
            .put("heapFree", free)
            .put("heapTotal", total)
            .put("heapMax", rt.maxMemory())
            .put("uptime", ManagementFactory.getRuntimeMXBean().getUptime())
            .put("loadAverage", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage())
            .toString();
    }

    public static String serverInfo(ServletContext context)
    {
        return new JSONObject()
            .put("serverInfo", context.getServerInfo())
            .toString();
    }
}
