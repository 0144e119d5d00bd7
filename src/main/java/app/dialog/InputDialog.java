/*
 * Shows a form that holds either an editable text field or a plain message, plus OK and/or Cancel
 * commands, and reports the choice to a DialogListener with the request id given at construction.
 * The constructor displays the form itself and remembers the screen that was showing before. On a
 * command, commandAction first puts that screen back and then calls onDialogResult, so the
 * listener can still switch to another screen.
 */
package app.dialog;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class InputDialog
    extends Form
        implements CommandListener
{   
    /**
     * Shared by every dialog as the maximum length of the text field.
     */
    public static int maxSize = 255;

    public static final int MODE_OK = 0;
    public static final int MODE_CANCEL = 1;
    public static final int MODE_OK_CANCEL = 2;

    /**
     * The flag bits sit above the low four mode bits, so one flags value can carry a mode and
     * input constraints, for example MODE_OK_CANCEL | FLAG_NUMERIC.
     */
    public static final int FLAG_DECIMAL = 0x10;
    public static final int FLAG_NUMERIC = 0x20;
    public static final int FLAG_PASSWORD = 0x40;
    public static final int FLAG_URL = 0x80;

    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = 2;

    private Command okCommand = new Command("Ok", Command.OK, 0);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

    private int requestId;
    protected Display display;
    protected Displayable previous;
    protected DialogListener listener;

    private String initialValue;
    private int flags;

    protected TextField inputField;

    public InputDialog(int id, Display display, DialogListener l, String title, String value, int flags, boolean hasInput)
    {
        super(title);
        requestId = id;
        this.display = display;
        listener = l;
        initialValue = value;
        this.flags = flags;

        // Create input field if necessary
        if (hasInput) {
            // Each flag bit ORs in its matching TextField constraint, and FLAG_DECIMAL maps to
            // PHONENUMBER.
            int constraints = 0;
            if ((flags & FLAG_DECIMAL) != 0) {
                constraints |= TextField.PHONENUMBER;
            }
            if ((flags & FLAG_NUMERIC) != 0) {
                constraints |= TextField.NUMERIC;
            }
            if ((flags & FLAG_PASSWORD) != 0) {
                constraints |= TextField.PASSWORD;
            }
            if ((flags & FLAG_URL) != 0) {
                constraints |= TextField.URL;
            }
            inputField = new TextField(null, value, maxSize, constraints);
            append(inputField);
        } else {
            inputField = null;
            append(value);
        }
        // The low four bits of the flags select the buttons
        switch (flags & 0xf) {
        // Low-bit values other than these three modes add no command.
        case MODE_OK:
            addCommand(okCommand);
            break;
        case MODE_CANCEL:
            addCommand(cancelCommand);
            break;
        case MODE_OK_CANCEL:
            addCommand(cancelCommand);
            addCommand(okCommand);
            break;
        }
        setCommandListener(this);
        // Read before setCurrent(this), so previous is the screen that was up when the dialog
        // opened.
        previous = display.getCurrent();
        display.setCurrent(this);
    }

    // Shows a message dialog without an input field
    public static void show(int id, Display display, DialogListener l, String title, String value, int flags)
    {
        new InputDialog(id, display, l, title, value, flags, false);
    }

    public void commandAction(Command c, Displayable d)
    {
        display.setCurrent(previous);

        String result;
        if (inputField != null) {
            result = inputField.getString();
        } else {
            // A message dialog without a field reports an empty string.
            result = "";
        }
        if (c == okCommand) {
            listener.onDialogResult(requestId, RESULT_OK, result);
        } else if (c == cancelCommand) {
            listener.onDialogResult(requestId, RESULT_CANCEL, result);
        }
    }
}
