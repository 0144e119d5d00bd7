/*
 * A list screen that walks the phone's folders: refresh asks FileConnection for the entries of
 * currentPath, keeps them in entries and shows each row without its trailing slash. Selecting a
 * row either appends a folder entry to currentPath and relists, or passes the full path of a file
 * to the listener; Back trims the last folder off currentPath. The selected row index is used
 * directly as an index into entries, so both must stay in step, which refresh keeps by rebuilding
 * them together. matchesAny is a separate helper for ';'-separated suffix lists.
 */
package app.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the folders of the phone's memory and hands the chosen file to its listener.
 * <p>
 * Rows are bare names; the entries behind them keep the trailing '/' of folders.
 */
public class FileBrowser
    extends List
    implements CommandListener
{
    // The folder shown, ending in '/'; "/" shows the phone's roots
    public String currentPath = "/";

    private Display display;
    private FileChooserListener listener;
    private Command backCommand;
    /**
     * The entries behind the rows, index for index; null until the first refresh.
     */
    private String[] entries;

    // The two flags are false in this program; nothing here reads them
    public FileBrowser(Display display, FileChooserListener listener, boolean selectFolders, boolean multiSelect)
    {
        // The title starts as "/" and refresh replaces it with currentPath.
        super("/", List.IMPLICIT);
        this.display = display;
        this.listener = listener;
        addCommand(backCommand = new Command("Back", Command.BACK, 1));
        setCommandListener(this);
    }

    // Lists the current folder again, and shows it when asked to
    public void refresh(boolean show)
    {
        // A FileConnection without a path is enough here, as list opens its own connection for the
        // folder; a folder that cannot be listed shows as empty.
        entries = FileConnection.open(null).list(currentPath);
        if (entries == null) {
            entries = new String[0];
        }
        // Clearing before appending keeps each row index equal to its index in entries.
        deleteAll();
        for (int i = 0; i < entries.length; i++) {
            String name = entries[i];
            // "sub/" becomes the row "sub", while "a.txt" stays as it is.
            append(name.endsWith("/") ? name.substring(0, name.length() - 1) : name, null);
        }
        setTitle(currentPath);
        if (show) {
            display.setCurrent(this);
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        // Back goes up one folder; at the roots it stays
        if (c == backCommand) {
            if (currentPath.length() > 1) {
                // From "/root1/sub/" the search starts before the final slash, finds index 6 and
                // keeps "/root1/"; from "/root1/" it finds 0 and keeps "/".
                currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
                // This screen is already shown, so only the rows and title change.
                refresh(false);
            }
            return;
        }
        int index = getSelectedIndex();
        // Only the list's implicit select acts; other commands, or no row selected, are ignored.
        if (c != SELECT_COMMAND || index < 0) {
            return;
        }
        // A folder is entered, a file is handed to the listener
        if (entries[index].endsWith("/")) {
            currentPath += entries[index];
            refresh(false);
        } else {
            // The id 0 and result 1 are fixed here; the index is the row's index within the
            // current folder.
            listener.onFileSelected(0, 1, index, currentPath + entries[index]);
        }
    }

    // True when the path ends with one of the ';'-separated suffixes
    public static boolean matchesAny(String list, String path)
    {
        int start = 0;
        while (start < list.length()) {
            int end = list.indexOf(';', start);
            if (end < 0) {
                end = list.length();
            }
            // Empty pieces, as from ";;" or a trailing ';', are skipped so they do not match every
            // path; with ".zip;.jar" and "x.jar", ".zip" fails, start moves to 5 and ".jar"
            // matches.
            if (end > start && path.endsWith(list.substring(start, end))) {
                return true;
            }
            start = end + 1;
        }
        return false;
    }
}
