/*
 * Shows an archive's entry names as a plain list; its only command, Back, relists the file
 * browser's current folder and shows it, while choosing an entry does nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the entries of an archive.
 */
public class ArchiveBrowser extends List
implements CommandListener
{
    public ArchiveBrowser(String prefix, ArchiveSource source)
    {
        // The title joins prefix and path with no separator between them.
        super(prefix + source.path, List.IMPLICIT, source.getNames(), null);
        addCommand(new Command(midlet.strings.localize("Back"), Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d)
    {
        // Back returns to the file browser; selecting an entry does nothing
        if (c.getCommandType() == Command.BACK) {
            // Passing true makes refresh also set the browser as the current screen, which
            // replaces this one.
            midlet.browser.refresh(true);
        }
    }
}
