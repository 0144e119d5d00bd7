/*
 * Builds a form of three controls (the ';'-separated extension text, two checkboxes and a gauge),
 * each filled from Settings with the same default the rest of the program reads it with. Pressing
 * OK copies all four values into Settings' in-memory table, and Back drops the edits. Either
 * command then relists and shows the file browser. Nothing here writes the values to the record
 * store; they are kept across runs only once Settings.save runs.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import app.core.Settings;

/**
 * Edits the settings, shown with the defaults that the program reads them with.
 */
public class ConfigScreen extends Form
implements CommandListener
{
    TextField extensions;
    ChoiceGroup options;
    Gauge compression;
    Command okCommand;

    public ConfigScreen()
    {
        super(midlet.strings.localize("Config"));
        extensions = new TextField(midlet.strings.localize("Archive extensions"),
            Settings.getString(midlet.KEY_EXTENSIONS, ".zip;.zip.gif;.jar;.rar"), 255, TextField.ANY);
        append(extensions);
        // Index 0 is confirm exit and index 1 is strip path; commandAction reads them back by
        // these positions, so reordering the labels means changing both places.
        options = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {
            midlet.strings.localize("Confirm exit"), midlet.strings.localize("Strip path") }, null);
        options.setSelectedIndex(0, Settings.getBoolean(midlet.KEY_CONFIRM_EXIT, true));
        options.setSelectedIndex(1, Settings.getBoolean(midlet.KEY_STRIP_PATH, true));
        append(options);
        // An interactive gauge with maximum 9, so the level kept is always between 0 and 9.
        compression = new Gauge(midlet.strings.localize("Compression level"), true, 9,
            Settings.getInt(midlet.KEY_COMPRESSION, 6));
        append(compression);
        // okCommand is kept so commandAction can tell OK from Back by identity; any other command
        // is treated like Back.
        addCommand(okCommand = new Command(midlet.strings.localize("OK"), Command.OK, 1));
        addCommand(new Command(midlet.strings.localize("Back"), Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d)
    {
        // OK keeps the values; both commands return to the file browser
        if (c == okCommand) {
            Settings.setString(midlet.KEY_EXTENSIONS, extensions.getString());
            Settings.setBoolean(midlet.KEY_CONFIRM_EXIT, options.isSelected(0));
            Settings.setBoolean(midlet.KEY_STRIP_PATH, options.isSelected(1));
            Settings.setInt(midlet.KEY_COMPRESSION, compression.getValue());
        }
        midlet.browser.refresh(true);
    }
}
