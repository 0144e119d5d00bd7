/*
 * Stand-in for the ZipLib class of the same name, which no registry serves: writes a ZIP archive
 * through java.util.zip. Names are written one byte a character (ISO-8859-1), so the code page
 * bytes that the caller makes of a name reach the archive unchanged.
 */
package lib.zip.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipOutput
{
    private ZipOutputStream zip;

    public ZipOutput(OutputStream out)
    {
        zip = new ZipOutputStream(out, StandardCharsets.ISO_8859_1);
    }

    // 8 is deflated
    public void setMethod(int method)
    {
        zip.setMethod(method);
    }

    public void setLevel(int level)
    {
        zip.setLevel(level);
    }

    public void putEntry(ZipEntryName entry) throws IOException
    {
        zip.putNextEntry(new ZipEntry(entry.name));
    }

    public void write(byte[] data, int offset, int length) throws IOException
    {
        zip.write(data, offset, length);
    }

    public void flush() throws IOException
    {
        zip.flush();
    }

    public void finish() throws IOException
    {
        zip.finish();
    }

    public void close() throws IOException
    {
        zip.close();
    }
}
