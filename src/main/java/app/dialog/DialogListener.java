/*
 * Callback giving a dialog's id, the chosen result and the typed value.
 */
package app.dialog;

/**
 * Receives the command chosen in an InputDialog, with the text typed.
 */
public interface DialogListener
{
    void onDialogResult(int id, int result, String value);
}
