/*
 * Lists the selected file paths and packs them into one deflated ZIP archive, which can be
 * prefixed with a GIF stub when the chosen name ends in .gif. A Pack command opens an InputDialog
 * for the target name. Its OK result stores the name in zipPath and starts run() on a new thread,
 * which swaps the menu for Break, calls packArchive and then restores the menu. packArchive sends
 * each selected file through packFile into the ZipOutput held in zipOut, and shows per-file
 * progress in this list. The aborted flag is shared between the command handler and the packing
 * thread, and it is checked after each file.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import app.core.FileConnection;
import app.core.Settings;
import app.dialog.DialogListener;
import app.dialog.InputDialog;
import lib.zip.stream.ZipEntryName;
import lib.zip.stream.ZipOutput;

public class PackScreen extends List 
implements CommandListener, DialogListener, Runnable
{
    Command deleteCommand;
    Command packCommand;
    Command clearCommand;
    Command packGifCommand;
    Command breakCommand;
    /**
     * Created anew by packArchive for each archive, and packFile writes into it, so packFile works
     * only after packArchive has set it.
     */
    ZipOutput zipOut;
    int counter = 0;
    String zipPath;
    /**
     * Set by Back and Break on the UI thread, reset by run() and read by packArchive between
     * files, so a file already being copied is finished first.
     */
    boolean aborted = false;

    public PackScreen()
    {
        super (midlet.strings.localize("List to pack"), List.IMPLICIT);

        try {
            initCommands();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    private void initCommands() throws Exception
    {
        setCommandListener (this);
        addCommand(new Command(midlet.strings.localize("Back"), Command.BACK, 1));
        addCommand(packCommand = new Command(midlet.strings.localize("Pack"), Command.OK, 1));
        addCommand(packGifCommand = new Command(midlet.strings.localize("Pack to GIF"), Command.ITEM, 1));
        setSelectCommand(deleteCommand = new Command(midlet.strings.localize("Delete"), Command.ITEM, 1));
        addCommand(clearCommand = new Command(midlet.strings.localize("Clear"), Command.ITEM, 1));
        // Break is created here but is only on the screen while run() is packing.
        breakCommand = new Command(midlet.strings.localize("Break"), Command.SCREEN, 1);

        refreshList();
    }

    void refreshList()
    {
        // Rebuilds the rows from midlet.selectedFiles in order, so row i names element i, which
        // the Delete command relies on.
        deleteAll();
        for (int i = 0; i < midlet.selectedFiles.size(); i++) {
            append((String)midlet.selectedFiles.elementAt(i), null);
        }
    }

    boolean packFile(String path) throws IOException
    {
        FileConnection file = FileConnection.open(path);


        // With path stripping on (the default), only the part after the last '/' is stored, so
        // "/e/docs/a.txt" becomes "a.txt". A path whose only '/' is at index 0 is kept whole.
        // Otherwise the browser's current folder prefix is cut off and subfolder names stay.
        if (Settings.getBoolean(midlet.KEY_STRIP_PATH, true)) {
            int index = path.lastIndexOf('/');
            if (index > 0) {
                path = path.substring(index + 1);
            }
        } else {
            if (path.startsWith(midlet.browser.currentPath)) {
                path = path.substring(midlet.browser.currentPath.length());
            }
        }
        System.out.println("packing file: " + path);
        // The row index returned here is reused by set() to update this file's progress text.
        int index = append(path, null);

        int size, total;
        int part;
        int progress;

        // Encoding Filename string in ZIP Archive
        StringBuffer convertedPath = new StringBuffer(path.length());
        for (int i = 0; i < path.length(); i++) {

            char ch = path.charAt(i);
            // Non-ASCII codes 
            char index1251;
            // Each char above 0x7F is shifted down by 0x350 and then by 0x10 or 0x40 so that it
            // fits one byte. For example, 0x0440 gives 0xF0, takes the first branch and becomes
            // 0xE0, while 0x0410 gives 0xC0 and becomes 0x80.
            if (ch > 0x7F) {
                // Encode in codepage 866 (DOS, OEM)
                index1251 = (char)(ch - 0x350);
                if (index1251 >= 0xf0) {
                    // +OEM Extended
                    index1251 = (char)(index1251 - 0x10);
                } else {
                    // +OEM Regular
                    index1251 = (char)(index1251 - 0x40);
                }
                convertedPath.append(index1251);
            // ASCII codes
            } else {
                convertedPath.append(ch);
            }
        }
        // < Encoding Filename string in ZIP Archive

        zipOut.putEntry(new ZipEntryName(convertedPath.toString()));
        file.openInput();
        size = total = (int) file.size();
        part = 50000;
        // Progress counts the full 50000-byte chunks and is capped at 100. A 120000-byte file
        // gives 2 and is copied as 50000, 50000 and 20000 bytes, shown as 2, 1 and 0.
        progress = total / part;
        if (progress > 100) progress = 100;
        byte[] buf;
        // Copy the file in chunks, counting down the progress shown in the list
        while (size > 0) {
            // The last chunk is sized to the bytes left, so exactly total bytes are read and
            // written.
            buf = new byte[(part < size) ? part : size];
            // A read may stop short, so the chunk is read in full.
            new DataInputStream(file.input).readFully(buf, 0, buf.length);
            set(index, path + " - " + progress--, null);
            zipOut.write(buf, 0, buf.length);
            size -= buf.length;
        }
        file.close();
        set(index, path + " - OK", null);

        // Failures reach packArchive as IOException, so a normal return is true.
        return true;
    }

    void packArchive(String path)
    {
        long startTime = System.currentTimeMillis();
        FileConnection file = FileConnection.open(path);
        try {
            file.createOutput();
            // For a .gif name, 47 bytes from the /stub.gif resource are written before the ZIP
            // data. readFully throws if the resource is shorter, which leads to the error path
            // below.
            if (path.endsWith(".gif")) {
                // GIF header
                byte[] gifHeader = new byte[47]; 
                InputStream is = getClass().getResourceAsStream("/stub.gif");
                new DataInputStream(is).readFully(gifHeader);
                is.close();
                file.output.write(gifHeader);
            }
            zipOut = new ZipOutput(file.output);
            zipOut.setMethod(8); // deflated
            // The compression level comes from settings and defaults to 6.
            zipOut.setLevel(Settings.getInt(midlet.KEY_COMPRESSION, 6));

            for (int i = 0; i < midlet.selectedFiles.size(); i++){
                packFile((String)midlet.selectedFiles.elementAt(i));
                // Each file's data is flushed to the output before the abort check.
                zipOut.flush();
                if (aborted) {
                    break;
                }
            }

            // The archive is finished even after an abort, so it ends after the files already
            // written.
            zipOut.finish();
            zipOut.flush();
            zipOut.close();

        } catch (Exception e) {
            // On failure the output is closed, an error alert replaces the screen and no
            // completion alert follows.
            file.close();
            midlet.showError(midlet.strings.localize("Packing error") + e.getMessage());
            return;
        }
        
        // The alert shows whole seconds elapsed since startTime and stays until it is dismissed.
        Alert alert = new Alert(midlet.strings.localize("Complete"),
    			"Time remains: " + (System.currentTimeMillis() - startTime) / 1000, null, 
    			AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        midlet.display.setCurrent(alert);
    }

    public void commandAction(Command c, Displayable disp)
    {
        // Back also sets aborted, so a running pack stops after its current file while the browser
        // is shown.
        if (c.getCommandType() == Command.BACK) {
            aborted = true;
            midlet.browser.refresh(true);
            return;
        }

        if (c == breakCommand) {
            aborted = true;
            return;
        }

        // With an empty selection, Pack, Pack to GIF, Delete and Clear do nothing.
        if (midlet.selectedFiles.size() == 0) return;

        if ((c.getCommandType() == Command.OK) || (c == packGifCommand)) {
            // The suggested name is jzipman.zip in the browser's current folder, with .gif added
            // for Pack to GIF. The dialog answers through onDialogResult.
            String name = midlet.browser.currentPath + "jzipman.zip";
            if (c == packGifCommand) {
                name += ".gif";
            }
            new InputDialog(0, Display.getDisplay(midlet.instance), this,
            "Zip " + midlet.strings.localize("Filename"), name, InputDialog.MODE_OK_CANCEL, true);
        }
        if (c == deleteCommand) {
            // The selected row index is used as the vector index, which holds because refreshList
            // keeps both in the same order.
            midlet.selectedFiles.removeElementAt(getSelectedIndex());
            refreshList();
            return;
        }
        if (c == clearCommand) {
            midlet.selectedFiles.removeAllElements();
            refreshList();
            return;
        }
    }

    public void onDialogResult(int requestId, int result, String value)
    {
        if (result == InputDialog.RESULT_OK) {
            // Packing runs on its own thread, so the UI thread stays free to deliver Break.
            zipPath = value;
            (new Thread(this)).start();
        }
    }

    public void run()
    {
        // Reset for each run so an earlier Break or Back does not stop this one. The rows are
        // cleared so that packFile's appended progress rows are the only ones shown.
        aborted = false;
        deleteAll();
        // Pack, Pack to GIF, Delete and Clear are swapped for Break only for the time packing
        // lasts, so that no second pack starts and the list being packed does not change.
        removeCommand(packCommand);
        removeCommand(packGifCommand);
        removeCommand(deleteCommand);
        setSelectCommand(List.SELECT_COMMAND);
        removeCommand(clearCommand);
        addCommand(breakCommand);

        packArchive(zipPath);
        // After packing, the progress rows are replaced by the plain selection list again.
        refreshList();

        removeCommand(breakCommand);
        addCommand(packCommand);
        addCommand(packGifCommand);
        setSelectCommand(deleteCommand);
        addCommand(clearCommand);
    }
}
