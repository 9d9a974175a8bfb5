/*
 * Drives the bc MIDlet in MicroEmulator's headless runner and checks what it leaves in the phone's
 * files and record stores, which live as plain folders on the host. Before each test, card wipes
 * the emulator home and lays out e:/docs with a text file, a 300-byte binary and an empty folder.
 * start launches the suite; mark, choose and press select rows and fire commands, and shown polls
 * until the display moves on. packDocs chains these steps to pack every file in e:/docs and
 * returns the archive bytes for the pack and unpack tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Starts bc in MicroEmulator and drives it as a user would; the phone's files lie under user.home. */
public class bcTest {
    static final File HOME = new File(System.getProperty("user.home"), ".microemulator");
    static final File FS = new File(HOME, "filesystem");
    /**
     * The card root e: is a host folder under FS, so the tests build and read phone files with
     * java.io and java.nio.
     */
    static final File DOCS = new File(FS, "e:/docs");
    static final File ARCHIVE = new File(FS, "e:/pack/pack");
    /**
     * The trailing space matters: start appends its own arguments and splits the whole string on
     * single spaces.
     */
    static final String FILE_API = "--impl org.microemu.cldc.file.FileSystem --rms file ";
    DisplayAccess da;

    @Before
    public void card() throws Exception {
        if (HOME.exists()) {
            // Reverse order deletes children before their folders, because a folder can only be
            // deleted once it is empty.
            Files.walk(HOME.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        new File(DOCS, "sub").mkdirs();
        write("a.txt", "hello".getBytes());
        write("b.bin", binary());
    }

    static byte[] binary() {
        // 300 bytes is more than 255, so the size field needs two nonzero bytes: 300 is
        // 0x0000012C, stored as 0, 0, 1, 44.
        byte[] b = new byte[300];
        for (int i = 0; i < b.length; i++) {
            // The cast wraps, so i = 37 gives 259, stored as 3; the content covers many byte
            // values.
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    static void write(String name, byte[] b) throws Exception {
        Files.write(new File(DOCS, name).toPath(), b);
    }

    Displayable start(String args) throws Exception {
        Headless.main((args + "--appclassloader system bc --propertiesjad bc.jad").split(" "));
        da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return shown(null);
    }

    /** Waits until the display shows something other than old. */
    Displayable shown(Displayable old) throws Exception {
        // At most 100 polls 50 ms apart, about five seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            Displayable d = da.getCurrent();
            if (d != null && d != old) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("display did not change from " + old);
    }

    static ArrayList<String> rows(Displayable d) {
        List l = (List) d;
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            rows.add(l.getString(i));
        }
        return rows;
    }

    List mark(String row) {
        List l = (List) da.getCurrent();
        l.setSelectedIndex(rows(l).indexOf(row), true);
        return l;
    }

    /** Fires the list's select command on row, as the phone's select key does. */
    List choose(String row) throws Exception {
        List l = mark(row);
        da.keyPressed(-5);
        return (List) shown(l);
    }

    Command command(String label) {
        for (Object o : da.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    void press(String label) {
        // Calls the listener directly with the current screen, so no key mapping is involved.
        da.commandAction(command(label), da.getCurrent());
    }

    @Test
    public void startPrintsRecordOneLengthThenShowsRoots() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Displayable roots = start(FILE_API);
            // Splitting on any line break means "loi" must be printed as a whole line, here when
            // no record 1 exists yet.
            assertTrue(Arrays.asList(printed.toString().split("\\R")).contains("loi"));
            assertEquals("/", roots.getTitle());
            assertEquals(Arrays.asList("e:/"), rows(roots));
            // command throws when a label is missing, so the loop checks that all four commands
            // are present.
            for (String label : new String[] {"Exit", "select all", "pack", "unpack"}) {
                command(label);
            }
            // Stores a 3-byte record 1 in "save", so the second start prints its length, 3,
            // instead of "loi".
            new data().save("save", 1, new byte[3]);
            printed.reset();
            start(FILE_API);
        } finally {
            System.setOut(out);
        }
        assertTrue(Arrays.asList(printed.toString().split("\\R")).contains("3"));
    }

    @Test
    public void withoutFileApiAnAlertNamesTheSuite() throws Exception {
        // An earlier start in this JVM leaves the extension's property set.
        System.clearProperty("microedition.io.file.FileConnection.version");
        Alert alert = (Alert) start("");
        assertEquals("bc\nbc\nFileConnection API not available", alert.getString());
    }

    @Test
    public void browseEntersFoldersAndGoesBackUp() throws Exception {
        start(FILE_API);
        List card = choose("e:/");
        assertEquals("e:/", card.getTitle());
        // Only docs/ exists on the card at this point, and every folder below the root starts with
        // "..".
        assertEquals(Arrays.asList("..", "docs/"), rows(card));
        List docs = choose("docs/");
        assertEquals("e:/docs/", docs.getTitle());
        assertEquals("..", rows(docs).get(0));
        assertTrue(rows(docs).containsAll(Arrays.asList("sub/", "a.txt", "b.bin")));
        assertEquals("e:/", choose("..").getTitle());
        assertEquals("/", choose("..").getTitle());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        start(FILE_API);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        press("Exit");
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    byte[] packDocs() throws Exception {
        start(FILE_API);
        choose("e:/");
        List docs = choose("docs/");
        press("select all");
        press("pack");
        assertEquals("e:/docs/", shown(docs).getTitle());
        return Files.readAllBytes(ARCHIVE.toPath());
    }

    @Test
    public void packWritesCountSizesAndHiddenNamesEachTime() throws Exception {
        start(FILE_API);
        choose("e:/");
        choose("docs/");
        // With no row marked, pack writes no archive and leaves the docs list showing.
        press("pack");
        assertFalse(ARCHIVE.exists());
        assertEquals("e:/docs/", da.getCurrent().getTitle());

        byte[] archive = packDocs();
        // Two entries, a.txt and b.bin; the folder sub/ is not counted.
        assertEquals(2, archive[0]);
        int p = 1, sizes = 0;
        ArrayList<Integer> found = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Skips the name's length byte and its name; names here are short, so the signed byte
            // is positive.
            p += 1 + archive[p];
            // ByteBuffer reads big-endian, the same order the archive uses for sizes.
            found.add(ByteBuffer.wrap(archive, p, 4).getInt());
            sizes += found.get(i);
            p += 4;
        }
        assertTrue(found.containsAll(Arrays.asList(5, 300)));
        // The contents start right after the last header and nothing follows them.
        assertEquals(archive.length, p + sizes);
        // ISO-8859-1 maps each byte to one char, so the search sees the raw bytes; the names are
        // XORed and must not appear plainly.
        String text = new String(archive, "ISO-8859-1");
        assertFalse(text.contains("a.txt") || text.contains("b.bin"));

        // Packing again, in the same run and after a restart, writes the same archive anew.
        assertTrue(ARCHIVE.delete());
        press("pack");
        assertArrayEquals(archive, Files.readAllBytes(ARCHIVE.toPath()));
        assertTrue(ARCHIVE.delete());
        assertArrayEquals(archive, packDocs());
    }

    @Test
    public void unpackRestoresFilesButNoneThatClimbOut() throws Exception {
        // Names holding an encoded slash, backslashes and ".." must not put files x or y outside
        // e:/unpack.
        write("a%2f..%2fx", "up".getBytes());
        write("b\\..\\..\\y", "up".getBytes());
        // 70000 is above 65535, so this size needs a third nonzero byte.
        byte[] big = new byte[70000];
        write("c.bin", big);
        write("é.txt", "up".getBytes());
        packDocs();
        choose("..");
        List packs = choose("pack/");
        File unpacked = new File(FS, "e:/unpack");
        // Unpacking with ".." marked must do nothing: after 200 ms the same list shows and no
        // unpack folder exists.
        mark("..");
        press("unpack");
        Thread.sleep(200);
        assertSame(packs, da.getCurrent());
        assertFalse(unpacked.exists());

        mark("pack");
        press("unpack");
        Form done = (Form) shown(packs);
        assertEquals("image", done.getTitle());
        assertEquals("tao thanh cong", ((StringItem) done.get(0)).getText());
        String[] names = unpacked.list();
        Arrays.sort(names);
        // Only four files come back; the two entries whose names climb out are left out.
        assertEquals(Arrays.asList("a.txt", "b.bin", "c.bin", "é.txt"), Arrays.asList(names));
        assertArrayEquals(binary(), Files.readAllBytes(new File(unpacked, "b.bin").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(unpacked, "c.bin").toPath()));

        press("Back");
        // Back leaves the result form and shows the pack folder list again.
        assertEquals("e:/pack/", shown(done).getTitle());
    }
}
