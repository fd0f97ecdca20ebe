/*
 * Checks how getVertragswerk finds a code in stored WebView data and returns it in lower case.
 * Each test writes storage files, either LevelDB .ldb and .log files or an older SQLite
 * localstorage file, under the fixed app folder. It then calls either the plug-in method, which
 * resolves the key vwk, or MigrateLocalStorage directly. The folder is deleted before and after
 * every test, so files from one test or from an interrupted run never feed another.
 */
package de.dorreza.migratecordovalocalstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.sqlite.SQLiteDatabase;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The files are made under the fixed WebView path that MigrateLocalStorage searches, and removed
 * afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrateLocalStoragePluginTest {

    /**
     * These are absolute paths on the machine running the tests, not inside Robolectric's sandbox,
     * hence the explicit deletion.
     */
    private static final File APP = new File("/data/data/de.dorreza.reparaturapp");
    private static final File WEBVIEW = new File(APP, "app_webview");
    private static final File LEVELDB = new File(WEBVIEW, "Default/Local Storage/leveldb");

    private final MigrateLocalStoragePlugin plugin = new MigrateLocalStoragePlugin();

    @Before
    public void setUp() throws IOException {
        // Also run here in case an earlier run stopped before its @After.
        deleteApp();
        plugin.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void deleteApp() throws IOException {
        if (!APP.exists())
            return;
        // Reverse order puts children before their parents, so each folder is already empty when
        // File.delete reaches it.
        try (Stream<Path> paths = Files.walk(APP.toPath())) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static File write(File folder, String name, String text) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        // Files.write truncates an existing file, so writing the same name again replaces its
        // content.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    @Test
    public void echoResolvesTheValueItWasGiven() throws Exception {
        PluginCall call = new PluginCall(new JSObject("{\"value\":\"hallo\"}"));
        plugin.echo(call);

        assertEquals("hallo", call.getResolved().getString("value"));
    }

    @Test
    public void getVertragswerkResolvesTheLowerCaseCodeOrNone() throws Exception {
        write(LEVELDB, "000003.log", "no code here");
        PluginCall none = new PluginCall(new JSObject());
        plugin.getVertragswerk(none);
        // A file without a code resolves with no vwk key at all, rather than failing.
        assertFalse(none.getResolved().has("vwk"));

        // Worked example: the text "Werk-ats.1" yields "ats".
        write(LEVELDB, "000005.ldb", "x\n{\"vertragswerk\":\"Werk-ats.1\"}\n");
        PluginCall found = new PluginCall(new JSObject());
        plugin.getVertragswerk(found);
        assertEquals("ats", found.getResolved().getString("vwk"));
    }

    @Test
    public void ldbFileWinsOverLogFile() throws IOException {
        write(LEVELDB, "000003.log", "-KOT.");
        write(LEVELDB, "000005.ldb", "-ATS.");

        // Both files hold a code, and the one from the .ldb file is returned.
        assertEquals("ats", new MigrateLocalStorage().getVertragswerk(null));
    }

    @Test
    public void laterFileInFolderIsReadWhenAnEarlierOneHoldsNoCode() throws IOException {
        write(LEVELDB, "000005.ldb", "nothing");
        write(LEVELDB, "000007.ldb", "nothing");
        // The second file in listFiles order gets the code.
        write(LEVELDB, LEVELDB.listFiles()[1].getName(), "WELSCHER");

        // "WELSCHER" yields "wel".
        assertEquals("wel", new MigrateLocalStorage().getVertragswerk(null));
    }

    @Test
    public void sqliteIsReadOnlyInTheDblappcfgValue() {
        File folder = new File(WEBVIEW, "Local Storage");
        folder.mkdirs();
        // The older SQLite form keeps keys and BLOB values in ItemTable.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "file__0.localstorage"), null);
        db.execSQL("CREATE TABLE ItemTable (key TEXT, value BLOB)");
        // Values are stored as UTF-16LE bytes; this row holds a code under another key, and it
        // must be ignored.
        db.execSQL("INSERT INTO ItemTable VALUES (?, ?)", new Object[] { "other", "-KOT.".getBytes(StandardCharsets.UTF_16LE) });
        // Only the value under " DblAppCfg", leading space included, is searched, giving "sty".
        db.execSQL("INSERT INTO ItemTable VALUES (?, ?)", new Object[] { " DblAppCfg", "{\"vw\":\"-sty.\"}".getBytes(StandardCharsets.UTF_16LE) });
        db.close();

        assertEquals("sty", new MigrateLocalStorage().getVertragswerk(null));
    }
}
