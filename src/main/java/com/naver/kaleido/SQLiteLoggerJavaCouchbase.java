package com.naver.kaleido;

import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.internal.database.DatabasePlatformSupport;
import com.couchbase.lite.internal.database.cursor.Cursor;
import com.couchbase.lite.internal.database.sqlite.SQLiteConnection;
import com.couchbase.lite.internal.database.sqlite.SQLiteConnectionListener;
import com.couchbase.lite.internal.database.sqlite.SQLiteDatabase;
import com.couchbase.lite.util.NativeLibraryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class SQLiteLoggerJavaCouchbase extends SQLiteLogger implements SQLiteConnectionListener {
    /**
     * Applies only to file databases. In-memory storage leaves connectionPoolSize at 0.
     */
    private static final int WAL_CONNECTION_POOL_SIZE = 4;
    private static final int databaseOptions = SQLiteDatabase.CREATE_IF_NECESSARY;

    private SQLiteDatabase database;
    private String dbName;
    private char[] dbPassword;
    private int connectionPoolSize = 0;

    SQLiteLoggerJavaCouchbase(String dbName, String password) {
        if (Config.Kaleido.getInMemoryStorage()) {
            this.dbName = ":memory:";
        } else {
            // The path is resolved against the working directory. For example, dbName "kaleido"
            // gives "<user.dir>/kaleido.db".
            this.dbName = System.getProperty("user.dir") + "/" + dbName + ".db";
            connectionPoolSize = WAL_CONNECTION_POOL_SIZE;
        }
        dbPassword = (password != null) ? password.toCharArray() : null;
    }

    /**
     * Extracts a library file to the temporary directory.
     *
     * @param libraryName library name
     * @return the path of the library file
     */
    private static String extractLibraryPath(final String libraryName) throws IOException {
        // Resolved before the cache check, although it is needed only when the library has to be
        // copied.
        final String resourcePath = libraryResourcePathForWindows();
        final File tmpdir = new File(System.getProperty("java.io.tmpdir"))
            .getAbsoluteFile();
        final File libFile = new File(tmpdir, System.mapLibraryName(libraryName));
        // A file of that name already in the temp directory is reused as is and is not
        // overwritten.
        if (libFile.exists()) {
            return libFile.getPath();
        }

        // The leading "/" makes the lookup start at the classpath root rather than in
        // NativeLibraryUtils's package.
        final InputStream is = NativeLibraryUtils.class.getResourceAsStream(resourcePath);
        if (is == null) {
            log.error("{} is not found in {}", libraryName, resourcePath);
            // A null return reaches System.setProperty in setupNativeResource. That call throws
            // NullPointerException, which is rethrown as SQLiteLoggerException.
            return null;
        }

        // Copy the library file from Jar resource to a user property temp dir.
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(libFile);
            final byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed even when the copy fails, and the input stream also when the
            // output file cannot be opened; the output stream is closed first.
            if (os != null) {
                os.close();
            }
            is.close();
        }

        return libFile.getPath();
    }

    private static String libraryResourcePathForWindows() {
        final String arch = System.getProperty("os.arch");
        final String osLibRoot = "/native/windows";
        // Non-word characters are stripped from the architecture name. On Windows, "amd64" yields
        // "/native/windows/amd64/cbljavasqlcipher.dll".
        String path = osLibRoot + "/" + arch.replaceAll("\\W", "").replace("-", "_");
        return path + "/" + System.mapLibraryName("cbljavasqlcipher");
    }

    @Override
    public void init() {
        try {
            // Runs before openDatabase, so the library path property is already set when the
            // database is opened.
            setupNativeResource();
            // The platform hook reports every calling thread as not the main thread.
            SQLiteDatabase.setDatabasePlatformSupport(new DatabasePlatformSupport() {
                @Override
                public boolean isMainThread() {
                    return false;
                }
            });
            database = SQLiteDatabase.openDatabase(dbName, null, databaseOptions, connectionPoolSize, null, this);

            // Write-ahead logging is enabled only for file databases, matching the pool size
            // chosen in the constructor.
            if (!database.isInMemoryDatabase()) {
                database.enableWriteAheadLogging();
            }
        } catch (Exception e) {
            // Only the class name and message survive; the original stack trace is not attached.
            throw new SQLiteLoggerException(e.getClass().getName() + ": " + e.getMessage());
        }
        log.info("Opened database {} successfully", dbName);
    }

    @Override
    public void execute(String query) {
        execute(query, (Object[]) null);
    }

    @Override
    public long insert(String query, Object ... values) {
        try {
            // Parses the SQL text instead of binding it. The table name is the third
            // space-separated token, and the columns come from the first parentheses. For example,
            // "INSERT INTO log (a, b) VALUES (?, ?)" gives table "log" and columns "a" and "b".
            String tableName = query.split(" ")[2];
            ContentValues contentValues = new ContentValues();

            String columnsName = query.substring(query.indexOf("(")+1, query.indexOf(")"));
            String[] column = columnsName.split(",");

            // Values are matched to columns by position. Extra values are ignored, and too few
            // values cause an index error that is rethrown as SQLiteLoggerException.
            for (int i=0; i<column.length; i++) {
                column[i] = column[i].trim();
                Object value = values[i];
                // A null value fails here with NullPointerException. A value of any class not
                // listed below is not added to contentValues.
                Class c = value.getClass();

                if (c == String.class) {
                    contentValues.put(column[i], (String) value);
                } else if (c == Byte.class) {
                    contentValues.put(column[i], (Byte)value);
                } else if (c == Short.class) {
                    contentValues.put(column[i], (Short)value);
                } else if (c == Integer.class) {
                    contentValues.put(column[i], (Integer)value);
                } else if (c == Long.class) {
                    contentValues.put(column[i], (Long)value);
                } else if (c == Float.class) {
                    contentValues.put(column[i], (Float)value);
                } else if (c == Double.class) {
                    contentValues.put(column[i], (Double)value);
                } else if (c == Boolean.class) {
                    contentValues.put(column[i], (Boolean)value);
                } else if (c == byte[].class) {
                    contentValues.put(column[i], (byte[])value);
                }
            }

            return database.insert(tableName, null, contentValues);
        } catch (Exception e) {
            throw new SQLiteLoggerException(e.getClass().getName() + ":" + e.getMessage());
        }
    }

    @Override
    public void execute(String query, Object ... values) {
        try {
            // A null array comes from execute(String) and runs the SQL without bind arguments.
            if (values == null) {
                database.execSQL(query);
            } else {
                database.execSQL(query, values);
            }
        } catch (Exception e) {
            throw new SQLiteLoggerException(e.getClass().getName() + ": " + e.getMessage());
        }
    }

    @Override
    public void query(final QueryTask queryTask, String query, Object... args) {
        try {
            // rawQuery takes only String arguments, so each argument is converted first.
            Cursor cursor = database.rawQuery(query, convertArgs(args));
            try {
                // The task receives null when there is no cursor. Otherwise the cursor is closed
                // after handle returns or throws.
                queryTask.handle(cursor == null ?  null : new SQLiteCursorCouchbase(cursor));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            throw new SQLiteLoggerException(e.getClass().getName() + ": " + e.getMessage());
        }
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }

    @Override
    public void endTransaction(boolean commit) {
        // setTransactionSuccessful is called only when committing, before endTransaction closes
        // the transaction.
        if (commit) {
            database.setTransactionSuccessful();
        }
        database.endTransaction();
    }

    @Override
    public boolean inTransaction() {
        // Always false; SQLiteLoggerWrapper keeps its own transaction flag and answers from that.
        return false;
    }

    @Override
    public void close() {
        database.close();
    }

    // implementation of SQLiteConnectionListener
    @Override
    public void onOpen(SQLiteConnection sqLiteConnection) {
        // Set Key; double quotes in the password are escaped for the quoted literal
        sqLiteConnection.execute("PRAGMA key = \"" + new String(dbPassword).replace("\"", "\"\"") + "\"", null, null);
    }

    @Override
    public void onClose(SQLiteConnection sqLiteConnection) {
        // You may write code to handle DB-Close event
    }

    private void setupNativeResource() {
        String platform = System.getProperty("os.name");
        // Nothing is prepared on other platforms.
        if (platform.contains("Windows")) {
            try {
                // To use SQLiteCipher encryption on Windows,  you should extract a SQLiteCihper native library to the temporary folder
                // and specify the path to the native library
                System.setProperty("com.couchbase.lite.lib.sqlcipher.path", extractLibraryPath("cbljavasqlcipher"));
            } catch (Exception e) {
                throw new SQLiteLoggerException(e.getClass().getName() + ": " + e.getMessage());
            }
        }
    }

    private String[] convertArgs(Object[] args) {
        // Null arguments stay null, which lets rawQuery run without bindings.
        if (args == null) {
            return null;
        }

        String[] newArgs = new String[args.length];
        for (int i=0; i<args.length;++i) {
            // String.valueOf turns 5 into "5" and a null element into the text "null" rather than
            // SQL NULL.
            newArgs[i] = String.valueOf(args[i]);
        }
        return newArgs;
    }
}
