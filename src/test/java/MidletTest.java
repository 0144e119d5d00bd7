/*
 * Runs the MIDlet end to end in a headless emulator and checks each feature through the screens a
 * user would see. Every test starts from a wiped emulator home with four small files in root1,
 * launches the MIDlet with start, and steps through the screens with select and press, each of
 * which waits through settle until the event thread has made the resulting screen change. Archives
 * the program writes are read back with java.util.zip and compared by CRC, while archives for the
 * listing tests are built here byte by byte. The midlet class's statics, such as selectedFiles,
 * are shared by all tests in this JVM and cleared in reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of the program, each run as the phone runs it: Headless starts the MIDlet over the
 * files in root1 of a home in target/, and the test drives the screens through their commands.
 */
public class MidletTest
{
    /**
     * The emulator's first file root on disk, below the home that reset points user.home to; the
     * program sees it as /root1/.
     */
    static File root = new File("target/phone/.microemulator/filesystem/root1").getAbsoluteFile();

    // Empties the phone's memory, record stores and pack list, then writes a few files
    @Before
    public void reset() throws Exception
    {
        // Set before the emulator starts, so no window is needed.
        System.setProperty("java.awt.headless", "true");
        // Puts the file roots and the file-based record stores under target/phone, so removing
        // that folder resets both.
        System.setProperty("user.home", new File("target/phone").getAbsolutePath());
        // waitFor makes the removal finish before files are written; this needs an rm command on
        // the system.
        Runtime.getRuntime().exec(new String[] { "rm", "-rf", "target/phone" }).waitFor();
        // selectedFiles is shared across tests in this JVM, so it is emptied by hand.
        midlet.selectedFiles.removeAllElements();
        String[] names = { "a.txt", "b.txt", "sub/c.txt", "sub/deep/d.txt" };
        for (int i = 0; i < names.length; i++) {
            // Each file holds its own name, so CRC checks tell the files apart.
            write(names[i], ("text of " + names[i]).getBytes());
        }
    }

    @Test
    public void startListsTheRootsAndBrowsesFolders() throws Exception
    {
        start("memory");
        // At "/" the browser lists the roots array, here only root1.
        assertEquals("[root1]", rows());
        select("root1");
        // rows() sorts the rows, and folders show without their slash.
        assertEquals("[a.txt, b.txt, sub]", rows());
        select("sub");
        assertEquals("/root1/sub/", midlet.browser.currentPath);
        assertEquals("[c.txt, deep]", rows());
        // Back goes up from /root1/sub/ to /root1/.
        press("Back");
        assertEquals("[a.txt, b.txt, sub]", rows());
    }

    @Test
    public void selectingAFileAddsItsPath() throws Exception
    {
        start("memory");
        select("root1");
        select("a.txt");
        // Choosing a file adds its full path and stays on the browser.
        assertEquals("[/root1/a.txt]", sorted(midlet.selectedFiles));
        assertEquals(midlet.browser, current());
    }

    @Test
    public void addFolderAddsEveryFileBelowItAndAFileRowNothing() throws Exception
    {
        start("memory");
        select("root1");
        // A null command only highlights the row and fires nothing.
        select("a.txt", null);
        press("Add folder");
        // A file row under Add folder adds nothing.
        assertEquals(0, midlet.selectedFiles.size());
        select("sub", null);
        press("Add folder");
        assertEquals("[/root1/sub/c.txt, /root1/sub/deep/d.txt]", sorted(midlet.selectedFiles));
        // Adding a folder does not enter it.
        assertEquals("/root1/", midlet.browser.currentPath);
    }

    @Test
    public void packListDeletesClearsAndGoesBack() throws Exception
    {
        start("memory");
        select("root1");
        select("a.txt");
        select("b.txt");
        press("List");
        assertEquals("[/root1/a.txt, /root1/b.txt]", rows());
        // Delete acts on the highlighted row and removes the path from both the list and
        // selectedFiles.
        select("/root1/a.txt", ((PackScreen) current()).deleteCommand);
        assertEquals("[/root1/b.txt][/root1/b.txt]", rows() + sorted(midlet.selectedFiles));
        press("Clear");
        assertEquals("[][]", rows() + sorted(midlet.selectedFiles));
        press("Back");
        assertEquals(midlet.browser, current());
    }

    @Test
    public void packWritesEveryListedFileByItsName() throws Exception
    {
        // A name outside Latin-1 checks how entry names are encoded.
        write("sub/файл.txt", "cyrillic".getBytes());
        start("memory");
        select("root1");
        select("a.txt");
        select("sub");
        select("файл.txt");
        // The default archive name is jzipman.zip in the folder shown, here /root1/sub/.
        assertEquals("Complete", pack("Pack", "/root1/sub/jzipman.zip", null).getTitle());
        File archive = new File(root, "sub/jzipman.zip");
        // With strip path on by default, entries carry only the file name; the second of each pair
        // is the file's place under root1.
        assertEntries(archive, "a.txt", "a.txt", "файл.txt", "sub/файл.txt");
        // The Cyrillic name is stored as code page 866 bytes, one byte a character
        assertTrue(text(archive).contains("\u00e4\u00a0\u00a9\u00ab.txt"));
    }

    @Test
    public void breakStopsAfterTheCurrentFile() throws Exception
    {
        // Ten million random bytes hardly compress, so packing them leaves time in which Break can
        // be pressed.
        byte[] big = new byte[10000000];
        new Random(1).nextBytes(big);
        write("big.bin", big);
        start("memory");
        select("root1");
        select("big.bin");
        select("a.txt");
        press("List");
        List list = (List) current();
        press("Pack");
        // Packing goes on after Ok returns, so the loop below polls the list rows.
        press("Ok");
        // Break once the first file's row shows, while that file is packed
        for (int i = 0; i < 500 && (list.size() == 0 || !list.getString(0).startsWith("big.bin")); i++) {
            Thread.sleep(10);
        }
        // Only Back and Break are offered while packing runs
        assertEquals(2, commands().size());
        press("Break");
        assertEquals("Complete", waitForAlert().getTitle());
        // Only big.bin reached the archive; a.txt, queued after it, was left out.
        assertEntries(new File(root, "jzipman.zip"), "big.bin", "big.bin");
    }

    @Test
    public void anEmptyNameOrAMissingFolderShowsPackingError() throws Exception
    {
        start("memory");
        select("root1");
        select("a.txt");
        // An empty name, and a path into a folder that does not exist.
        String[] names = { "", "/root1/none/x.zip" };
        for (int i = 0; i < names.length; i++) {
            // The default name is offered again each time, as the failed attempt changed nothing.
            assertTrue(pack("Pack", "/root1/jzipman.zip", names[i]).getString().startsWith("Packing error"));
            // The program goes on: OK returns to the list, Back to the browser
            press("OK");
            press("Back");
            assertEquals(midlet.browser, current());
        }
    }

    @Test
    public void packToGifWritesTheArchiveBehindTheGif() throws Exception
    {
        start("memory");
        select("root1");
        select("a.txt");
        select("b.txt");
        assertEquals("Complete", pack("Pack to GIF", "/root1/jzipman.zip.gif", null).getTitle());
        File archive = new File(root, "jzipman.zip.gif");
        // The GIF header file is 47 bytes, and the archive begins with exactly those bytes.
        String gif = text(new File("src/main/resources/stub.gif"));
        assertEquals(47, gif.length());
        assertTrue(text(archive).startsWith(gif));
        // ImageIO still reads the file as a 1-pixel-wide image, while ZipFile reads the archive
        // behind it.
        assertEquals(1, ImageIO.read(archive).getWidth());
        assertEntries(archive, "a.txt", "a.txt", "b.txt", "b.txt");
    }

    @Test
    public void zipJarAndZipBehindGifListTheirEntries() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // text() and ISO-8859-1 map each char back to its original byte.
        bytes.write(text(new File("src/main/resources/stub.gif")).getBytes("ISO-8859-1"));
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // A comment after the end record makes ZipSource search backwards instead of finding the
        // record in the last 22 bytes.
        zip.setComment("a comment after the end record");
        zip.putNextEntry(new ZipEntry("one.txt"));
        zip.putNextEntry(new ZipEntry("dir/two.txt"));
        zip.close();
        byte[] gif = bytes.toByteArray();
        write("x.zip.gif", gif);
        // Skipping 47 bytes drops the GIF and leaves a plain ZIP; the same bytes also serve as the
        // .jar.
        write("x.zip", Arrays.copyOfRange(gif, 47, gif.length));
        write("x.jar", Arrays.copyOfRange(gif, 47, gif.length));
        start("memory");
        select("root1");
        String[] names = { "x.zip.gif", "x.zip", "x.jar" };
        for (int i = 0; i < names.length; i++) {
            // Each opens as an ArchiveBrowser whose title is a type prefix followed by the path.
            open(names[i], "zip:/root1/" + names[i], "[dir/two.txt, one.txt]");
        }
    }

    @Test
    public void rarListsItsEntries() throws Exception
    {
        ByteArrayOutputStream rar = new ByteArrayOutputStream();
        // The marker, the archive header (type 0x73), two stored files, the end block (type 0x7B)
        rar.write(new byte[] { 'R', 'a', 'r', '!', 0x1A, 7, 0, 0, 0, 0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0 }, 0, 20);
        String[] files = { "one.txt", "first", "dir\\two.txt", "second file" };
        for (int i = 0; i < files.length; i += 2) {
            // Type 0x74, flag 0x8000 for the data after the header, the sizes, the name, the data
            rar.write(ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).put(2, (byte) 0x74)
                .putShort(3, (short) 0x8000).putShort(5, (short) (32 + files[i].length()))
                .putInt(7, files[i + 1].length()).putShort(26, (short) files[i].length()).array());
            rar.write((files[i] + files[i + 1]).getBytes());
        }
        rar.write(new byte[] { 0, 0, 0x7B, 0, 0, 7, 0 }, 0, 7);
        write("x.rar", rar.toByteArray());
        start("memory");
        select("root1");
        // The backslash stays in the name as stored.
        open("x.rar", "rar:/root1/x.rar", "[dir\\two.txt, one.txt]");
    }

    @Test
    public void aBrokenArchiveShowsAnError() throws Exception
    {
        // Files with archive extensions but content that is no archive.
        write("bad.zip", "plain text, not a zip".getBytes());
        write("bad.rar", "plain text, not a rar".getBytes());
        start("memory");
        select("root1");
        String[] names = { "bad.zip", "bad.rar" };
        for (int i = 0; i < names.length; i++) {
            select(names[i]);
            // A failed open shows an alert titled Error instead of the entry list.
            assertEquals("Error", current().getTitle());
            press("OK");
            assertEquals(midlet.browser, current());
        }
    }

    @Test
    public void configChangesExtensionsStripPathAndCompression() throws Exception
    {
        // Once .jar is dropped from the extensions, selecting this file adds it to the pack list
        // instead of opening it.
        write("x.jar", new byte[] { 'P', 'K' });
        // Zeros shrink at any level above 0, so a compressed size at least the plain size shows
        // level 0 was used.
        write("sub/big.txt", new byte[100000]);
        start("memory");
        // Back keeps nothing, OK keeps the values
        config().extensions.setString("none");
        // The edit is dropped by Back, so the next screen shows the default again.
        press("Back");
        ConfigScreen config = config();
        assertEquals(".zip;.zip.gif;.jar;.rar", config.extensions.getString());
        // Only .zip stays an archive extension, strip path is off and compression is 0.
        config.extensions.setString(".zip");
        config.options.setSelectedIndex(1, false);
        config.compression.setValue(0);
        press("OK");
        select("root1");
        select("x.jar");
        assertEquals("[/root1/x.jar]", sorted(midlet.selectedFiles));
        select("sub");
        select("big.txt");
        // Back goes up from /root1/sub/ to /root1/, so the default archive name is
        // /root1/jzipman.zip.
        press("Back");
        pack("Pack", "/root1/jzipman.zip", null);
        ZipFile zip = new ZipFile(new File(root, "jzipman.zip"));
        // With strip path off, the entry keeps its folder.
        ZipEntry entry = zip.getEntry("sub/big.txt");
        assertTrue(entry.getCompressedSize() >= entry.getSize());
        // Only the two selected files.
        assertEquals(2, zip.size());
        zip.close();
    }

    @Test
    public void aboutShowsTheVersion() throws Exception
    {
        start("memory");
        press("About");
        // The first item of the About form holds the version between a space and a newline.
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().contains(" 1.0.0\n"));
        press("Ok");
        assertEquals(midlet.browser, current());
    }

    @Test
    public void exitSavesSettingsAndTheFolderWhileConfirmExitIsOn() throws Exception
    {
        // "file" keeps the record store on disk under target/phone, so the next start reads what
        // this one saved.
        start("file");
        select("root1");
        select("sub");
        config().compression.setValue(3);
        press("OK");
        // With confirm exit on by default, Exit saves both the settings and the folder shown.
        press("Exit");
        start("file");
        // The second start opens in /root1/sub/, the folder shown at Exit.
        assertEquals("[c.txt, deep]", rows());
        ConfigScreen config = config();
        assertEquals(3, config.compression.getValue());
        // With confirm exit off, the folder shown at Exit is not saved
        config.options.setSelectedIndex(0, false);
        press("OK");
        // Goes up to /root1/ before exiting; the check below shows the folder saved earlier was
        // kept.
        press("Back");
        press("Exit");
        start("file");
        assertEquals("/root1/sub/", midlet.browser.currentPath);
        // The settings were saved at this Exit anyway.
        assertEquals(false, config().options.isSelected(0));
    }

    static void write(String name, byte[] data) throws Exception
    {
        // Creates the parent folders, so names may include subfolders.
        new File(root, name).getParentFile().mkdirs();
        Files.write(new File(root, name).toPath(), data);
    }

    // rms is "memory", or "file" for a record store that outlives the run
    static void start(String rms) throws Exception
    {
        // Loading the MIDlet with the system class loader makes it the same midlet class whose
        // statics the tests read.
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
            "--impl", "org.microemu.cldc.file.FileSystem",
            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "midlet" });
        // Waits until the first screen is shown.
        settle();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return display().getCurrent();
    }

    // Waits for the screen changes asked for so far, which the emulator's event thread makes in turn
    static void settle() throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // The runnable runs after every event queued before it, so the latch opens once earlier
        // screen changes are done; after 10 seconds the test goes on regardless.
        display().getDisplay().callSerially(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    // Presses the command of the current screen that has this label
    static void press(String label) throws Exception
    {
        for (Object c : commands()) {
            if (((Command) c).getLabel().equals(label)) {
                // Goes through DisplayAccess so the command reaches the screen's listener as a
                // real press would.
                display().commandAction((Command) c, current());
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current().getTitle());
    }

    static Vector<?> commands() throws Exception
    {
        // getCommands is not public on Displayable, so it is called by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<?>) commands.invoke(current());
    }

    // Selects the row with this text in the current list, and presses the command there
    static void select(String row, Command fire) throws Exception
    {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            // Every row with this text is selected; in an IMPLICIT list the last match stays
            // selected.
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
            }
        }
        if (fire != null) {
            display().commandAction(fire, list);
            settle();
        }
    }

    static void select(String row) throws Exception
    {
        // SELECT_COMMAND is what an IMPLICIT list fires when a row is chosen.
        select(row, List.SELECT_COMMAND);
    }

    // The rows of the current list, sorted
    static String rows()
    {
        List list = (List) current();
        Vector<String> rows = new Vector<String>();
        for (int i = 0; i < list.size(); i++) {
            rows.add(list.getString(i));
        }
        return sorted(rows);
    }

    static String sorted(Collection<?> items)
    {
        // TreeSet sorts and drops duplicates, giving a fixed text such as [a.txt, b.txt] to
        // compare.
        return new TreeSet<Object>(items).toString();
    }

    static ConfigScreen config() throws Exception
    {
        press("Config");
        return (ConfigScreen) current();
    }

    static Alert waitForAlert() throws Exception
    {
        // Polls every 20 ms for about 10 seconds; if no alert came, the cast below fails.
        for (int i = 0; i < 500 && !(current() instanceof Alert); i++) {
            Thread.sleep(20);
        }
        return (Alert) current();
    }

    // Presses Pack or Pack to GIF in the list, checks the default name, types the name where one
    // is given and confirms; gives the alert shown at the end
    static Alert pack(String command, String defaultName, String name) throws Exception
    {
        // Opens the pack list from the browser first.
        press("List");
        press(command);
        TextField field = (TextField) ((Form) current()).get(0);
        assertEquals(defaultName, field.getString());
        if (name != null) {
            field.setString(name);
        }
        press("Ok");
        return waitForAlert();
    }

    // Checks that the archive holds the bytes of the files of root1 given after their entry
    // names, and nothing else; the names are read as code page 866
    static void assertEntries(File archive, String... namesAndPaths) throws Exception
    {
        // IBM866 is code page 866, the encoding the program stores names in.
        ZipFile zip = new ZipFile(archive, Charset.forName("IBM866"));
        // The count check makes any extra entry fail.
        assertEquals(namesAndPaths.length / 2, zip.size());
        for (int i = 0; i < namesAndPaths.length; i += 2) {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(new File(root, namesAndPaths[i + 1]).toPath()));
            // Compares CRCs instead of the full contents.
            assertEquals(crc.getValue(), zip.getEntry(namesAndPaths[i]).getCrc());
        }
        zip.close();
    }

    static String text(File file) throws Exception
    {
        // ISO-8859-1 maps each byte to one char, so byte sequences can be searched as text.
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    // Opens the archive from the browser, checks its title and entries, and goes back
    static void open(String name, String title, String entries) throws Exception
    {
        select(name);
        assertTrue(current() instanceof ArchiveBrowser);
        // Title and rows in one string, so a failure shows both.
        assertEquals(title + " " + entries, current().getTitle() + " " + rows());
        press("Back");
        assertEquals(midlet.browser, current());
    }
}
