/*
 * Finds a three-letter contract code left in the app's former WebView local storage by scanning
 * files under its WebView data folder. getVertragswerkFromLocalStorage tries a fixed order of
 * folders and file types, and it either reads each matching file line by line as text or opens it
 * as a SQLite database. getVWK uppercases each line or stored value and matches it against
 * availableVertragswerkKuerzel. The first hit ends the whole search and is returned in lower case,
 * and null means no file held a known code.
 */
package de.dorreza.migratecordovalocalstorage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

public class MigrateLocalStorage {

    /**
     * Each row starts with the quoted three-letter code, followed by other strings that also
     * identify it. getVWK returns the first entry without its quotes when any string of the row
     * appears. The entries are uppercase because the searched text is uppercased first.
     */
    private static String[][] availableVertragswerkKuerzel = {
            { "\"ATS\"", "-ATS.", "AHRENS" },
            { "\"BTS\"", "-BTS.",   "BÖGE"  },
            { "\"ETS\"", "-ETS.", "EGGERS"  },
            { "\"KOT\"", "-KOT.", "KOTZENBERG" },
            { "\"KUB\"", "-KUB.", "KUNTZE", "BURGHEIM" },
            { "\"MAW\"", "-MAW.", "MARWITZ" },
            { "\"MTM\"", "-MTM.", "MERK" },
            { "\"RIC\"", "-RIC.", "RICHTER" },
            { "\"STY\"", "-STY.", "STEYER" },
            { "\"TSM\"", "-TSM.", "MACKLENBURG" },
            { "\"TSW\"", "-TSW.", "D-WEST" },
            { "\"WEL\"", "-WEL.", "WELSCHER" },
            { "\"WTS\"", "-WTS.", "WULFF" },
    };

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }

    public String getVertragswerk(Context ctx) {
        String localVw = getVertragswerkFromLocalStorage();
        // Null means no pass found a code. Both outcomes are logged.
        if (localVw != null) {
            Log.i("REPAPP", " -- -- -- --");
            Log.i("REPAPP", " VWK:" + localVw);
            Log.i("REPAPP", " -- -- -- --");
            return localVw;
        }
        Log.i("REPAPP", " -- -- -- --");
        Log.i("REPAPP", " VWK: <null>");
        Log.i("REPAPP", " -- -- -- --");
        return null;
    }

    private String getVertragswerkFromLocalStorage() {
        // These are the two LevelDB folders searched first, without recursion.
        String[] dbLocalstoragePath = { "/data/data/de.dorreza.reparaturapp/app_webview/Default/Local Storage/leveldb",
                "/data/data/de.dorreza.reparaturapp/app_webview/Local Storage/leveldb" };

        // as text - ldb
        for (int j=0; j<dbLocalstoragePath.length;j++) {
            // Text mode with no name prefix: any file ending in .ldb is read line by line.
            String vwk = getVertragswerkFromLocalStorage(dbLocalstoragePath[j], null, ".ldb", false, true, false, false);
            if (vwk != null) return vwk;
        }
        // .. somewhere else?
        String vwk = getVertragswerkFromLocalStorage("/data/data/de.dorreza.reparaturapp/app_webview", null, ".ldb", true, true, false, false);
        if (vwk != null) return vwk;

        // as text - sst
        for (int j=0; j<dbLocalstoragePath.length;j++) {
            // .sst files are read as text in the same way as .ldb files.
            vwk = getVertragswerkFromLocalStorage(dbLocalstoragePath[j], null, ".sst", false, true, false, false);
            if (vwk != null) return vwk;
        }
        // .. somewhere else?
        vwk = getVertragswerkFromLocalStorage("/data/data/de.dorreza.reparaturapp/app_webview", null, ".sst", true, true, false, false);
        if (vwk != null) return vwk;

        // as SQLite
        for (int j=0; j<dbLocalstoragePath.length;j++) {
            // SQLite mode: after lowercasing, names must start with file and end with
            // localstorage, and matching files are opened as databases.
            vwk = getVertragswerkFromLocalStorage(dbLocalstoragePath[j], "file", "localstorage", false, false, false, true);
            if (vwk != null) return vwk;
        }
        // .. somewhere else?
        vwk = getVertragswerkFromLocalStorage("/data/data/de.dorreza.reparaturapp/app_webview", "file", "localstorage", true, false, false, true);
        if (vwk != null) return vwk;

        // as text - ldb
        for (int j=0; j<dbLocalstoragePath.length;j++) {
            // The .ldb pass over the two folders runs again here, ahead of the .log files.
            vwk = getVertragswerkFromLocalStorage(dbLocalstoragePath[j], null, ".ldb", false, true, false, false);
            if (vwk != null) return vwk;
        }

        // as text - log
        for (int j=0; j<dbLocalstoragePath.length;j++) {
            // Log files are read as text in the same way.
            vwk = getVertragswerkFromLocalStorage(dbLocalstoragePath[j], null, ".log", false, true, false, false);
            if (vwk != null) return vwk;
        }
        // .. somewhere else?
        vwk = getVertragswerkFromLocalStorage("/data/data/de.dorreza.reparaturapp/app_webview", null, ".ldb", true, true, false, false);
        if (vwk != null) return vwk;
        // The last recursive pass. If it finds nothing, the search gives null.
        vwk = getVertragswerkFromLocalStorage("/data/data/de.dorreza.reparaturapp/app_webview", null, ".log", true, true, false, false);
        if (vwk != null) return vwk;

        return null;
    }

    private String getVertragswerkFromLocalStorage(String folder, String firstWhere, String endsWith, boolean recursive, boolean useJavaIo, boolean debug, boolean asSQLite) {
        return getVertragswerkFromLocalStorage(new File(folder), firstWhere, endsWith, recursive, useJavaIo, debug, asSQLite);
    }
    /**
     * A missing or unreadable folder gives null from listFiles and ends the search here. In text
     * or SQLite mode, a matching file that yields no code lets the search go on with the next
     * file, as a sub-folder that yields none does.
     */
    private String getVertragswerkFromLocalStorage(File folder, String firstWhere, String endsWith, boolean recursive, boolean useJavaIo, boolean debug, boolean asSQLite) {
        if (folder == null)
            return null;
        File[] subfiles = folder.listFiles();
        if (subfiles == null)
            return null;

        // Lowercased once so that it matches the lowercased file names in any case. The lowercased
        // suffix is also what gets passed on when recursing.
        String fileNameEnd = endsWith.toLowerCase();

        for (File file : subfiles) {
            // Directories are entered only in recursive mode. Otherwise they are skipped, because
            // isFile is false for them.
            if (recursive && file.isDirectory()) {
                String v = getVertragswerkFromLocalStorage(file, firstWhere, fileNameEnd, recursive, useJavaIo, debug, asSQLite);
                if (v != null)
                    return v;
            } else if (file.isFile()) {
                String name = file.getName().toLowerCase();
                // firstWhere is compared against the lowercased name, so a prefix matches only if
                // it is given in lower case.
                if (name.endsWith(fileNameEnd) && (firstWhere == null || name.startsWith(firstWhere))) {
                    Log.i("REPAPP", "Lookup: " + file.getAbsolutePath());
                    if (useJavaIo) {
                        String v = readVertragswerkFromTextfile(file);
                        if (v != null)
                            return v;
                    } else {
                        // With debug set and text mode off, the first matching file ends the
                        // search with null without being read.
                        if (debug) {
                            return null;
                        } else {
                            if (asSQLite) {
                                String v = readVertragswerkFromSQLite(file.getAbsolutePath());
                                if (v != null)
                                    return v;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Rows are tried in table order, and each string of a row in turn, so the first row with any
     * match wins, not the earliest position in the line. For example, a line holding -MAW. matches
     * the MAW row, and substring(1, 4) of the quoted first entry gives MAW.
     */
    private String getVWK(String line) {
        for (String vwkInfo[] : availableVertragswerkKuerzel) {
            for (String info : vwkInfo) {
                int pos = line.indexOf(info);
                if (pos > -1) {
                    return vwkInfo[0].substring(1, 4);
                }
            }
        }
        return null;
    }

    private String readVertragswerkFromSQLite(String filePath) {
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
            // Reads every key/value row of ItemTable. On an empty table the cursor is already
            // after the last row, so the loop does not run.
            cursor = database.rawQuery("SELECT key,value FROM ItemTable", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String key = cursor.getString(0);
                if (key != null)
                    key = key.trim().toLowerCase();
                // Keys are trimmed and lowercased, so only the dblappcfg entry is examined.
                if (key != null && key.equals("dblappcfg")) {
                    byte[] value = cursor.getBlob(1);
                    // The value blob is decoded as UTF-16LE text and uppercased before matching.
                    String jsonBlob = new String(value, Charset.forName("UTF-16LE")).toUpperCase();
                    String vwk = getVWK(jsonBlob);
                    if (vwk != null) {
                        Log.i("REPAPP", "VWK from SQLite");
                        // Lowercased for the caller, e.g. MAW becomes maw. A row without a match
                        // lets the loop go on.
                        return vwk.toLowerCase();
                    }
                    // else -> continue
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            if (database != null)
                database.close();
        }
        return null;
    }

    private String readVertragswerkFromTextfile(File file) {
        if (file == null) return null;
        BufferedReader bufferedReader = null;
        try {
            // FileReader uses the platform default charset, and readLine splits on line breaks, so
            // a code is found only if it lies whole within one line.
            FileReader fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                line = line.toUpperCase();
                String vwk = getVWK(line);
                if (vwk != null) {
                    Log.i("REPAPP", "VWK from Textfile");
                    return vwk.toLowerCase();
                }
                // else -> continue
            }
        } catch (IOException ioe) {
            // A read error is logged and this file gives null, so the search moves on to the next
            // file.
            ioe.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        return null;
    }
}
