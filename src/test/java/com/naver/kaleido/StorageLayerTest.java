package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The storage rules the local jobs rest on: named SQL, migrations, reference counting and
 * transactions.
 */
public class StorageLayerTest {
    private static final String PREFIX = "StorageLayerTest";

    @After
    public void cleanUp() {
        LocalJobProcess.cleanUp(PREFIX);
    }

    private static SQLiteLoggerJavaDefault open(String name) {
        SQLiteLoggerJavaDefault logger = new SQLiteLoggerJavaDefault(name);
        logger.init();
        return logger;
    }

    private static List<String> rows(SQLiteLogger logger, String query, String column, Object... args) {
        final List<String> rows = new ArrayList<>();
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                while (cursor.next()) {
                    rows.add(cursor.getString(column));
                }
            }
        }, query, args);
        return rows;
    }

    @Test
    public void queryParserSplitsNamedStatementsAndPlainScripts() {
        QueryParser named = new QueryParser("queryparser/named.sql");
        assertEquals("SELECT a, b FROM T_{0} WHERE b = ?", named.get("@select"));
        assertEquals("DELETE FROM T_12", named.get("@delete", 12));
        assertEquals(2, named.getAllQueries().length);
        assertThrows(KaleidoRuntimeException.class, () -> named.get("select"));
        assertArrayEquals(new String[] {"CREATE TABLE P (x INTEGER)", "INSERT INTO P (x) VALUES (1)"},
                new QueryParser("queryparser/plain.sql").getAllQueries());
        assertThrows(KaleidoRuntimeException.class, () -> new QueryParser("queryparser/missing.sql"));
    }

    @Test
    public void everyNamedStatementCompilesAgainstTheWorkspaceTables() throws Exception {
        SQLiteLoggerJavaDefault logger = open(PREFIX + "Compile");
        new SQLiteStorage(logger).initWorkspaceTables();
        Table4History.createTable(logger, 3);
        Connection connection = logger.getConnection();
        for (String file : new String[] {"client", "datatypes", "snapshot", "history", "schema"}) {
            for (String statement : new QueryParser("queries/" + file + ".sql").getAllQueries()) {
                connection.prepareStatement(statement.replace("{0}", "3")).close();
            }
        }
        logger.close();
    }

    @Test
    public void migrationRunsOnceAcrossReopening() {
        String name = PREFIX + "Schema";
        StorageManager manager = new SQLiteStorageManagerJava(null);
        manager.getStorage(name);
        manager.close(name);
        manager.getStorage(name);
        manager.close(name);

        SQLiteLoggerJavaDefault logger = open(name);
        assertEquals(Collections.singletonList("queries/migrations/001.sql"),
                rows(logger, "SELECT Script FROM SchemaHistory", "Script"));
        logger.close();
    }

    @Test
    public void storageIsSharedUntilItsLastCloseAndFoundOnDiskAfterwards() {
        String name = PREFIX + "Refs";
        StorageManager manager = new SQLiteStorageManagerJava(null);
        assertNull(manager.getStorageIfExist(name));
        assertFalse(new File(name + ".db").exists());

        Storage storage = manager.getStorage(name);
        assertSame(storage, manager.getStorage(name));
        manager.close(name);
        assertTrue(manager.isLoaded(name));
        storage.insertClient(ClientId.createLocal("key", UserType.MASTER), 1, 1, 0);
        manager.close(name);
        assertFalse(manager.isLoaded(name));
        assertFalse(new File(name + ".db-wal").exists());

        Storage reopened = manager.getStorageIfExist(name);
        assertNotSame(storage, reopened);
        assertEquals(Collections.singletonList("key"), reopened.getClientList());
        manager.close(name);
    }

    @Test
    public void transactionCommitsOnlyWhenTheTaskSucceeds() {
        SQLiteLogger logger = SQLiteLoggerJavaFactory.create(PREFIX + "Tx", null);
        logger.init();
        SQLiteQueue queue = new SQLiteQueue(logger);
        logger.execute("CREATE TABLE T (Id INTEGER PRIMARY KEY, Value TEXT)");
        final String insert = "INSERT INTO T (Value) VALUES (?)";
        assertEquals(1, logger.insert(insert, "one"));

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                assertEquals(2, logger.insert(insert, (Object) null));
                return false;
            }
        });
        assertThrows(IllegalStateException.class, () -> queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                logger.insert(insert, "thrown");
                throw new IllegalStateException();
            }
        }));
        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                logger.execute("UPDATE T SET Value = ? WHERE Id = ?", null, 1);
                return true;
            }
        });
        assertEquals(Collections.singletonList(null), rows(logger, "SELECT Value FROM T", "Value"));
        queue.close();
    }
}
