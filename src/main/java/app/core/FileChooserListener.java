/*
 * Callback through which FileBrowser passes a chosen file's full path.
 */
package app.core;

/**
 * Receives the file chosen in a FileBrowser.
 */
public interface FileChooserListener
{
    void onFileSelected(int id, int result, int selectedIndex, String selectedPath);
}
