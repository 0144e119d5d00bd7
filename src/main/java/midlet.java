/*
 * Starts the application by setting up settings, strings and a file browser, which it keeps in
 * static fields that the other screens read, and it handles the browser's extra commands.
 * Selecting a plain file in the browser adds its path to selectedFiles, while a file matching the
 * archive extension list opens an ArchiveBrowser on it. Add folder collects a whole folder tree
 * into the same vector, which PackScreen later packs.
 */
import app.core.Bootstrap;
import app.core.FileBrowser;
import app.core.FileChooserListener;
import app.core.FileConnection;
import app.core.Settings;
import app.core.Strings;
import app.dialog.DialogListener;
import app.dialog.InputDialog;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Midlet class
 * <p>
 */
public class midlet 
    extends MIDlet
    implements CommandListener, DialogListener, FileChooserListener
{
    /**
     * Set in the constructor so static helpers such as exitApp can reach the MIDlet, and cleared
     * on exit.
     */
    public static midlet instance;
    public static Display display;
    public static FileBrowser browser;
    public static Runnable task;
    public static Strings strings;
    Command listCommand;
    Command exitCommand;
    Command aboutCommand;
    Command configCommand;
    Command addFolderCommand;

    // Paths of the files selected for packing
    public static Vector selectedFiles = new Vector(); 
    // Settings keys
    public static final int KEY_EXTENSIONS = 10; 
    public static final int KEY_CONFIRM_EXIT = 11;
    public static final int KEY_LAST_PATH = 12;
    public static final int KEY_UNUSED_13 = 13;
    public static final int KEY_STRIP_PATH = 14;
    public static final int KEY_COMPRESSION = 15;
    public static final int KEY_UNUSED_16 = 16;

    public midlet()
    {
        instance = this;
        // Settings are initialised before the stored last path is read below.
        Settings.init(true);

        strings = new Strings();

        display = Display.getDisplay(this);
        browser = new FileBrowser(display, this, false, false);
        // The stored last folder replaces the browser's starting folder, which serves as the
        // default when none is stored.
        browser.currentPath = Settings.getString(KEY_LAST_PATH, browser.currentPath);
        browser.addCommand(listCommand = new Command(strings.localize("List"), Command.ITEM, 1));
        browser.addCommand(addFolderCommand = new Command(strings.localize("Add folder"), Command.ITEM, 1));
        browser.addCommand(configCommand = new Command(strings.localize("Config"), Command.ITEM, 1));
        browser.addCommand(aboutCommand = new Command(strings.localize("About"), Command.ITEM, 1));
        browser.addCommand(exitCommand = new Command(strings.localize("Exit"), Command.ITEM, 1));
        browser.setCommandListener(this);

        Bootstrap.init();
    }

    public void startApp()
    {
        browser.refresh(true);
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public static void exitApp()
    {
        // Settings are saved before the MIDlet is destroyed, so a last path set just before is
        // kept.
        Settings.save();
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static void showError(String error)
    {
        Alert alert = new Alert(midlet.strings.localize("Error"), error, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    public void commandAction(Command c, Displayable disp) 
    {
        if (c == exitCommand) {
            // The last folder is stored only while the confirm-exit setting is true, which is its
            // default.
            if (Settings.getBoolean(KEY_CONFIRM_EXIT, true)) {
                Settings.setString(KEY_LAST_PATH, browser.currentPath);
            }
            exitApp();
            return;
        }

        if (c == aboutCommand) {
            // The about text is shown with MODE_OK only, and since onDialogResult does nothing, OK
            // just returns to the browser.
            InputDialog.show(100, display, this, midlet.strings.localize("About"),
                                "JZipMan " + getAppProperty("MIDlet-Version") +
                                "\nCopyright (c) Alex Example 2006" +
                                "\nUsing:\nZipLib\nCopyright (c) 2003 Asoft ltd.\n" +
                                "Code from\nTMyFile library for J2ME\nCopyright (C) 2005 by Sam Sample", InputDialog.MODE_OK
                            );
            return;
        }

        if (c == configCommand) {
            ConfigScreen cfg = new ConfigScreen();
            display.setCurrent(cfg);
            return;
        }

        if (c == listCommand) {
            PackScreen list = new PackScreen();
            display.setCurrent(list);
            return;
        }

        if(c == addFolderCommand) {
            // The folder name comes from the browser row under the cursor, and '/' is added so
            // collectFiles can append entry names directly.
            String folder = browser.currentPath + browser.getString(browser.getSelectedIndex());
            folder += '/';
            collectFiles(folder);
        }

        // Commands not handled above, including Add folder after its collection, go on to the
        // browser's own handler.
        browser.commandAction(c, disp);
    }

    // Adds all files below the folder to the selection, recursing into subfolders
    private void collectFiles(String dirPath)
    {
        FileConnection dir = FileConnection.open(null);

        String[] files = dir.list(dirPath);

        // Entries ending in '/' are walked as folders recursively, and every other entry is added
        // with its full path. A null or empty listing adds nothing.
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].endsWith("/")) {
                    collectFiles(dirPath + files[i]);
                } else {
                    selectedFiles.addElement(dirPath + files[i]);
                }
            }
        }
    }

    public void onDialogResult(int id, int result, String value)
    {
        /* empty */
    }

    public void onFileSelected(int id, int result, int selectedIndex, String selectedPath) {
        // Only result 1 is acted on.
        if (result == 1) {
            // Paths matching the stored extension list (by default .zip, .zip.gif, .jar and .rar)
            // open in an ArchiveBrowser instead of joining the selection. A .rar path uses
            // RarSource and any other path uses ZipSource.
            if (FileBrowser.matchesAny(Settings.getString(KEY_EXTENSIONS, ".zip;.zip.gif;.jar;.rar"), selectedPath)) {

                // This local browser shadows the static field only inside this block, and the
                // refresh below uses the static FileBrowser.
                Displayable browser = null;
                try {
                    if (selectedPath.endsWith(".rar")) {
                        browser = new ArchiveBrowser("rar:", new RarSource(selectedPath));
                    } else {
                        browser = new ArchiveBrowser("zip:", new ZipSource(selectedPath));
                    }
                } catch (Exception e) {
                    // A source that fails to open shows its message in an error alert, and no
                    // archive browser opens.
                    midlet.showError(e.getMessage());
                    return;
                }
                midlet.display.setCurrent(browser);
                return;
            }

            // Other files are appended to the selection, duplicates included, and the browser is
            // refreshed.
            selectedFiles.addElement(new String(selectedPath));
            browser.refresh(false);
        }
    }

}
