package core.shared;

import org.apache.logging.log4j.Level;

/**
 * Log levels of the demo. BASIC marks lifecycle messages: more important than INFO, less than WARN.
 */
public class CustomLogLevels
{
    public static final Level BASIC = Level.forName("BASIC", 350);
}
