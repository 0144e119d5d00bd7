/*
 * Runs once at start-up and copies the JSR-75 root names into a static array before any folder is
 * listed.
 */
package app.core;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * Start-up step of the program.
 */
public class Bootstrap
{
    // Finds the phone's file roots, which FileConnection lists at "/"
    public static void init()
    {
        FileConnection.roots = FileConnection.toArray(FileSystemRegistry.listRoots());
    }
}
