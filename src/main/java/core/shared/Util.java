package core.shared;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Util
{
    // Characters that may stand in a URL as they are; '%' stays so that escapes already there are kept.
    private static final String URL_CHARS = "-._~:/?#[]@!$&'()*+,;=%";

    /** A new empty temp file in the named sub-folder of the server's temp folder. */
    public static File createStaticTempFile(String prefix, String suffix, String folder) throws IOException
    {
        File dir = new File(ServerConfig.getTempDir(), folder);
        dir.mkdirs();
        return File.createTempFile(prefix, suffix, dir);
    }

    /** Percent-encodes, as UTF-8, each character that may not stand in a URL; a valid URL comes back unchanged. */
    public static String encodeURI(String uri)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : uri.getBytes(StandardCharsets.UTF_8))
        {
            char c = (char) (b & 0xff);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || URL_CHARS.indexOf(c) >= 0))
            {
                sb.append(c);
            }
            else
            {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
