/*
 * Keeps every option as text in a static Hashtable keyed by Integer, with typed getters and
 * setters that convert through String.valueOf and parse on the way out. init rebuilds the table
 * and can fill it from record 1 of the store; save writes the whole table back to that record as
 * repeated pairs of an int key and a UTF text. Setters only change memory, so values outlast the
 * run only once save runs, and a default handed to a getter is never stored.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The program's options under integer keys, kept as texts in one record of the record store.
 */
public class Settings
{
    private static final String STORE = "settings";
    /**
     * Replaced rather than cleared by init; reads before any set see an empty table and get their
     * defaults.
     */
    private static Hashtable values = new Hashtable();

    // Reads the saved values when asked to; otherwise the defaults stand
    public static void init(boolean load)
    {
        // A fresh table drops everything set earlier, so init(false) puts every option back to its
        // default.
        values = new Hashtable();
        if (!load) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // Only record 1 is used; an empty store leaves the table empty.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Pairs are read until the record's bytes run out, matching the layout save
                // writes.
                while (in.available() > 0) {
                    // A repeated key replaces the earlier value.
                    values.put(new Integer(in.readInt()), in.readUTF());
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void save()
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Hashtable order is unspecified, so the record's byte order can change between saves;
            // init does not depend on it.
            for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
                Integer key = (Integer) keys.nextElement();
                out.writeInt(key.intValue());
                out.writeUTF((String) values.get(key));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite it.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getString(int key, String defaultValue)
    {
        String value = (String) values.get(new Integer(key));
        return (value == null) ? defaultValue : value;
    }

    public static boolean getBoolean(int key, boolean defaultValue)
    {
        // Any stored text other than exactly "true", "TRUE" included, reads as false.
        return getString(key, String.valueOf(defaultValue)).equals("true");
    }

    public static int getInt(int key, int defaultValue)
    {
        // Stored text that is not a decimal int makes parseInt throw NumberFormatException.
        return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
    }

    public static void setString(int key, String value)
    {
        // A null value makes Hashtable.put throw NullPointerException.
        values.put(new Integer(key), value);
    }

    public static void setBoolean(int key, boolean value)
    {
        setString(key, String.valueOf(value));
    }

    public static void setInt(int key, int value)
    {
        setString(key, String.valueOf(value));
    }
}
