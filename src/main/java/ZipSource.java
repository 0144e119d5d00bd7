/*
 * Finds the end-of-central-directory record by scanning backwards through the file's tail, then
 * uses the directory size and entry count stored in it to read the central directory and take the
 * name out of each 46-byte entry header. The file is opened twice because read closes the
 * connection after its single pass. Names are kept in directory order, and readInt is shared with
 * RarSource.
 */
import java.io.DataInputStream;
import java.io.IOException;

import app.core.FileConnection;

/**
 * Reads the entry names of a ZIP archive from its central directory.
 */
public class ZipSource extends ArchiveSource
{
    public ZipSource(String path) throws IOException
    {
        this.path = path;
        FileConnection file = FileConnection.open(path);
        file.openInput();
        int size = (int) file.size();
        // The end record (22 bytes, signature PK 5 6) is last, but for a comment of up to 65535
        // bytes
        int tailStart = Math.max(0, size - 22 - 65535);
        byte[] tail = read(file, tailStart, size - tailStart);
        int end = tail.length - 22;
        // Starts at the last offset where a 22-byte record fits and moves toward the front, so the
        // last signature in the file wins.
        while (end >= 0 && readInt(tail, end, 4) != 0x06054b50) {
            end--;
        }
        if (end < 0) {
            throw new IOException("Not a ZIP archive: " + path);
        }
        // The directory is placed by its size, as it ends where the end record starts, so data in
        // front of the archive (as in .zip.gif) does not matter
        int dirSize = readInt(tail, end + 12, 4);
        file = FileConnection.open(path);
        file.openInput();
        // The directory begins dirSize bytes before the end record's absolute position, tailStart
        // + end.
        byte[] dir = read(file, tailStart + end - dirSize, dirSize);
        // The entry count is the 2 bytes at offset 10 of the end record; a count of zero leaves an
        // empty array.
        names = new String[readInt(tail, end + 10, 2)];
        int p = 0;
        for (int i = 0; i < names.length; i++) {
            // Each entry needs its 46 fixed bytes inside the directory and must open with the
            // entry signature, otherwise the archive is reported broken.
            if (p + 46 > dir.length || readInt(dir, p, 4) != 0x02014b50) {
                throw new IOException("Broken ZIP archive: " + path);
            }
            int nameLength = readInt(dir, p + 28, 2);
            names[i] = new String(dir, p + 46, nameLength);
            // The next entry follows the name, the extra field (length at offset 30) and the
            // comment (length at offset 32).
            p += 46 + nameLength + readInt(dir, p + 30, 2) + readInt(dir, p + 32, 2);
        }
    }

    // Reads length bytes of the opened file from offset on, and closes it
    private static byte[] read(FileConnection file, int offset, int length) throws IOException
    {
        try {
            DataInputStream in = new DataInputStream(file.input);
            in.skipBytes(offset);
            byte[] data = new byte[length];
            in.readFully(data);
            return data;
        } finally {
            file.close();
        }
    }

    // A little-endian number of the given bytes, as ZIP and RAR headers hold them
    static int readInt(byte[] data, int offset, int bytes)
    {
        int value = 0;
        // Bytes are taken from the highest offset down, so 0x50 0x4b 0x05 0x06 gives 0x06054b50;
        // with 4 bytes a set top bit gives a negative int.
        for (int i = bytes - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }
}
