package core.shared;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * A document by its URI, with its cached copy in the cache folder of the base dir and, for a PDF,
 * a thumbnail of its first page beside it.
 */
public class DocReference
{
    private static final Logger sLogger = LogManager.getLogger("DocReference");
    private static final float THUMB_SIZE = 200; // longer side of a thumbnail, in pixels

    public final String uri;

    /** The other arguments are not used by the preloads, which pass null for each. */
    public DocReference(String uri, Object arg1, Object arg2, Object arg3, Object arg4,
                        Object arg5, Object arg6, Object arg7, Object arg8)
    {
        this.uri = uri;
    }

    /** The cached copy: named from the URI alone, keeping the URI's file extension. */
    public File localFile()
    {
        String path = uri.split("[?#]")[0];
        String name = path.substring(path.lastIndexOf('/') + 1);
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        String id = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(new File(ServerConfig.getBaseDir(), "cache"), id + ext);
    }

    /**
     * Downloads the document if its cached copy is missing, then renders a thumbnail of a PDF's first
     * page if it has none. Failures are logged, not thrown.
     */
    public void generateThumbAndFetch()
    {
        File local = localFile();
        File temp = null;
        try
        {
            if (!local.exists())
            {
                temp = Util.createStaticTempFile("download", null, "Fetched");
                FileUtils.copyURLToFile(new URL(Util.encodeURI(uri)), temp);
                FileUtils.moveFile(temp, local);
            }
            File thumb = new File(local.getPath() + ".png");
            if (local.getName().toLowerCase().endsWith(".pdf") && !thumb.exists())
            {
                try (PDDocument doc = Loader.loadPDF(local))
                {
                    PDRectangle box = doc.getPage(0).getCropBox();
                    float scale = THUMB_SIZE / Math.max(box.getWidth(), box.getHeight());
                    BufferedImage image = new PDFRenderer(doc).renderImage(0, scale);
                    ImageIO.write(image, "png", thumb);
                }
            }
        }
        catch (Exception e)
        {
            if (temp != null)
            {
                temp.delete();
            }
            sLogger.error("Preload failed: " + (ServerConfig.shouldSecureLogs() ? e.getClass().getName() : uri + ", " + e));
        }
    }
}
