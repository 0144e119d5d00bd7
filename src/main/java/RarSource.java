/*
 * Opens the file, checks the 7-byte marker, then walks the block headers one after another,
 * reading each whole header and skipping any data area it announces. Names of file blocks (type
 * 0x74) are collected in file order. The walk stops at the end block (type 0x7B) or as soon as
 * fewer than 7 header bytes can be read. The names become the inherited names array, and the file
 * is closed in every case.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import app.core.FileConnection;

/**
 * Reads the entry names of a RAR archive (1.5 to 4.x) from its block headers.
 */
public class RarSource extends ArchiveSource
{
    public RarSource(String path) throws IOException
    {
        this.path = path;
        FileConnection file = FileConnection.open(path);
        try {
            file.openInput();
            DataInputStream in = new DataInputStream(file.input);
            byte[] marker = new byte[7];
            in.readFully(marker);
            // Marker bytes 4 to 6, read little-endian as three bytes, must equal 0x071a, so the
            // letters must be followed by 0x1A, 0x07 and 0x00.
            if (!new String(marker, 0, 4).equals("Rar!") || ZipSource.readInt(marker, 4, 3) != 0x071a) {
                throw new IOException("Not a RAR archive: " + path);
            }
            Vector list = new Vector();
            // Each block: CRC (2), type (1), flags (2), header size (2), then the rest of the
            // header; flag 0x8000 adds data of the size held in the next 4 bytes
            byte[] head = new byte[7];
            // A short read ends the walk quietly, so a truncated archive still gives the names
            // found before the cut.
            while (in.read(head) == 7 && head[2] != 0x7B) {
                // The header size at bytes 5 and 6 counts the 7 bytes already read, which are
                // copied in front so offsets match the RAR header layout.
                byte[] block = new byte[ZipSource.readInt(head, 5, 2)];
                System.arraycopy(head, 0, block, 0, 7);
                in.readFully(block, 7, block.length - 7);
                int flags = ZipSource.readInt(block, 3, 2);
                if (block[2] == 0x74) {
                    // A file block: the name follows the fixed fields, and the high sizes where
                    // flag 0x100 is set
                    int nameStart = ((flags & 0x100) != 0) ? 40 : 32;
                    // The name length sits at offset 26; the bytes become a String in the
                    // platform's default encoding.
                    list.addElement(new String(block, nameStart, ZipSource.readInt(block, 26, 2)));
                }
                if ((flags & 0x8000) != 0) {
                    // The data size is the 4 bytes at offset 7; for the test's entry "one.txt"
                    // with data "first" this skips 5 bytes to reach the next header.
                    in.skipBytes(ZipSource.readInt(block, 7, 4));
                }
            }
            names = FileConnection.toArray(list.elements());
        } finally {
            file.close();
        }
    }
}
