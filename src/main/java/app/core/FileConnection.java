/*
 * Wraps a JSR-75 connection behind a path that is stored at open and connected only when a stream
 * is asked for. Callers open, call openInput or createOutput, use the public input or output
 * stream, and finish with close, which closes whichever of the streams and connection were made.
 * Listing "/" never touches the file system and gives the roots array filled at start-up; any
 * other folder is listed through a short-lived connection of its own.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * A file of the phone's memory, over the JSR-75 file API.
 * <p>
 * Paths are absolute and start with '/'; they map to "file://" + path.
 */
public class FileConnection
{
    // The phone's roots, listed at "/"; Bootstrap finds them
    public static String[] roots = new String[0];

    /**
     * Set by openInput and createOutput respectively; null until then.
     */
    public InputStream input;
    public OutputStream output;
    private String path;
    /**
     * Null until connect runs, so size needs a prior openInput or createOutput.
     */
    private javax.microedition.io.file.FileConnection connection;

    // The connection is made only when the file is read or written
    public static FileConnection open(String path)
    {
        FileConnection file = new FileConnection();
        file.path = path;
        return file;
    }

    // Gives the entries of a folder, folders with a trailing '/', or null where it can't be listed
    public String[] list(String dirPath)
    {
        if (dirPath.equals("/")) {
            // The shared static array itself, so callers must not change it.
            return roots;
        }
        FileConnection dir = open(dirPath);
        try {
            dir.connect(Connector.READ);
            return toArray(dir.connection.list());
        } catch (Exception e) {
            return null;
        } finally {
            // Runs after the return value is computed, so the folder's connection is closed on
            // both paths.
            dir.close();
        }
    }

    /**
     * Copies an enumeration's elements into a String array in order; an element that is not a
     * String makes copyInto throw an ArrayStoreException.
     */
    public static String[] toArray(Enumeration names)
    {
        Vector list = new Vector();
        while (names.hasMoreElements()) {
            list.addElement(names.nextElement());
        }
        String[] result = new String[list.size()];
        list.copyInto(result);
        return result;
    }

    private void connect(int mode) throws IOException
    {
        connection = (javax.microedition.io.file.FileConnection) Connector.open("file://" + path, mode);
    }

    public void openInput() throws IOException
    {
        connect(Connector.READ);
        input = connection.openInputStream();
    }

    public long size() throws IOException
    {
        return connection.fileSize();
    }

    // Creates the file, or empties it where it is there already
    public void createOutput() throws IOException
    {
        connect(Connector.READ_WRITE);
        // An existing file is emptied in place, and a missing one is created first, since the
        // output stream is opened on an existing file.
        if (connection.exists()) {
            connection.truncate(0);
        } else {
            connection.create();
        }
        output = connection.openOutputStream();
    }

    public void close()
    {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
