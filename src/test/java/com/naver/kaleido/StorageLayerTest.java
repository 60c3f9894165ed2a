/*
 * Checks the storage rules the local jobs rely on, against SQLite databases whose names start with
 * a shared prefix, all removed after each test. QueryParser is checked alone and then against the
 * workspace tables by compiling every named statement. SQLiteStorageManagerJava is checked for
 * one-time migrations and for reference-counted storages shared until their last close.
 * SQLiteQueue is checked for commit and rollback, and the storage layer for how it records pack
 * operations and the owners of remote creates.
 */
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
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivUid.Dtuid;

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
        // Removes the databases of every test in this class by their common prefix.
        LocalJobProcess.cleanUp(PREFIX);
    }

    private static SQLiteLoggerJavaDefault open(String name) {
        SQLiteLoggerJavaDefault logger = new SQLiteLoggerJavaDefault(name);
        logger.init();
        return logger;
    }

    /**
     * Collects one string column from each row; the task reads the cursor inside query, so the
     * list is full on return.
     */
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
        // Without arguments the {0} placeholder is left in place; with 12 it becomes T_12.
        assertEquals("SELECT a, b FROM T_{0} WHERE b = ?", named.get("@select"));
        assertEquals("DELETE FROM T_12", named.get("@delete", 12));
        assertEquals(2, named.getAllQueries().length);
        // Names are looked up with their leading @, so a bare name throws.
        assertThrows(KaleidoRuntimeException.class, () -> named.get("select"));
        // A file without named statements is split into its plain statements.
        assertArrayEquals(new String[] {"CREATE TABLE P (x INTEGER)", "INSERT INTO P (x) VALUES (1)"},
                new QueryParser("queryparser/plain.sql").getAllQueries());
        // A missing resource file throws when the parser is constructed.
        assertThrows(KaleidoRuntimeException.class, () -> new QueryParser("queryparser/missing.sql"));
    }

    @Test
    public void everyNamedStatementCompilesAgainstTheWorkspaceTables() throws Exception {
        SQLiteLoggerJavaDefault logger = open(PREFIX + "Compile");
        new SQLiteStorage(logger).initWorkspaceTables();
        // A history table with suffix 3 exists, so statements whose {0} is replaced by 3 name a
        // real table.
        Table4History.createTable(logger, 3);
        Connection connection = logger.getConnection();
        for (String file : new String[] {"client", "datatypes", "snapshot", "history", "schema"}) {
            for (String statement : new QueryParser("queries/" + file + ".sql").getAllQueries()) {
                // prepareStatement compiles each statement without running it and throws if a
                // table or column is missing.
                connection.prepareStatement(statement.replace("{0}", "3")).close();
            }
        }
        logger.close();
    }

    @Test
    public void migrationRunsOnceAcrossReopening() {
        String name = PREFIX + "Schema";
        StorageManager manager = new SQLiteStorageManagerJava(null);
        // Opening and closing twice must run the migration only the first time.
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
        // While loaded, the same name gives the same instance, and each getStorage adds a
        // reference.
        assertSame(storage, manager.getStorage(name));
        // Two getStorage calls need two closes: after the first the storage is still loaded and
        // usable.
        manager.close(name);
        assertTrue(manager.isLoaded(name));
        storage.insertClient(ClientId.createLocal("key", UserType.MASTER), 1, 1, 0);
        manager.close(name);
        assertFalse(manager.isLoaded(name));
        // The last close unloads the storage and leaves no WAL file beside the database.
        assertFalse(new File(name + ".db-wal").exists());

        // With the storage unloaded, getStorageIfExist opens the file on disk as a new instance
        // that still holds the inserted client.
        Storage reopened = manager.getStorageIfExist(name);
        assertNotSame(storage, reopened);
        assertEquals(Collections.singletonList("key"), reopened.getClientList());
        manager.close(name);
    }

    @Test
    public void transactionCommitsOnlyWhenTheTaskSucceeds() throws Exception {
        SQLiteLogger logger = SQLiteLoggerJavaFactory.create(PREFIX + "Tx", null);
        logger.init();
        SQLiteQueue queue = new SQLiteQueue(logger);
        logger.execute("CREATE TABLE T (Id INTEGER PRIMARY KEY, Value TEXT)");
        final String insert = "INSERT INTO T (Value) VALUES (?)";
        // insert returns the new row id, here 1 for the first row.
        assertEquals(1, logger.insert(insert, "one"));

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                // The insert gets row id 2, but returning false rolls the transaction back.
                assertEquals(2, logger.insert(insert, (Object) null));
                return false;
            }
        });
        // A thrown task also rolls back, and the exception reaches the caller.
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
                // Returning true commits, so row 1's value becomes null and is the only row left.
                logger.execute("UPDATE T SET Value = ? WHERE Id = ?", null, 1);
                return true;
            }
        });
        // inDatabase passes the task's exception to the caller as well.
        assertThrows(IllegalStateException.class, () -> queue.inDatabase(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                throw new IllegalStateException();
            }
        }));
        // Another thread gets the database once the thrown task has ended its transaction.
        assertEquals(Collections.singletonList(null), CompletableFuture.supplyAsync(
                () -> rows(logger, "SELECT Value FROM T", "Value")).get(10, TimeUnit.SECONDS));
        queue.close();
    }

    @Test
    public void insertLeavesNoStatementRunning() {
        SQLiteLoggerJavaDefault logger = open(PREFIX + "Insert");
        logger.execute("CREATE TABLE T (Id INTEGER PRIMARY KEY)");
        assertEquals(1, logger.insert("INSERT INTO T (Id) VALUES (?)", 1));
        // VACUUM fails while any statement on the connection is still running.
        logger.execute("VACUUM");
        logger.close();
    }

    @Test
    public void removeStorageHoldsTheMapLock() throws Exception {
        StorageManager manager = new SQLiteStorageManagerJava(null);
        Thread remover = new Thread(() -> manager.removeStorage(PREFIX + "Remove"));
        // Holding the monitor of manager.storages, the remover thread must block inside
        // removeStorage.
        synchronized (manager.storages) {
            remover.start();
            // Polls until the remover blocks or ends, so the assertion does not run too early.
            while (remover.isAlive() && remover.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            assertEquals(Thread.State.BLOCKED, remover.getState());
        }
        remover.join();
    }

    @Test
    public void historyKeepsPackLamportsApartAndStoresOwnersOfRemoteCreates() {
        String name = PREFIX + "History";
        StorageManager manager = new SQLiteStorageManagerJava(null);
        Storage storage = manager.getStorage(name);
        ClientId cid = ClientId.createLocal("key", UserType.MASTER);
        storage.insertClient(cid, 1, 1, 0);

        CheckPoint cp = new CheckPoint();
        // The first call stores one pack with local lamport 0, the second two packs with -2 and 0.
        storage.insertOpQueuePack(cid, 1, cp, Collections.singletonList(pack(cp, 0)), false);
        storage.insertOpQueuePack(cid, 1, cp, Arrays.asList(pack(cp, -2), pack(cp, 0)), false);
        List<Long> lamports = new ArrayList<>();
        for (Operation operation : storage.getOpQueuePackOpFromLocalLamport(cid, 1, 0)) {
            lamports.add(operation.getLocalLamport());
        }
        // The three packs read back as -1, -2 and -3, so no two of them share a local lamport.
        assertEquals(Arrays.asList(-1L, -2L, -3L), lamports);

        CreateOperation create = new CreateOperation();
        create.snapshot = new byte[0];
        create.setProperty(PrivDataProperty.DataProperty.createForTest());
        create.setLamport(3);
        create.setLocalLamport(7);
        // Stores a remote create for data type 2, whose property has no owner yet.
        storage.insertRemoteOperation(cid, 2, create);
        cid.setOwner(new Dtuid());
        // The owner set on cid must be written into the stored create's property.
        storage.updateDatatypeOwner(cid, 2);
        CreateOperation stored = (CreateOperation) storage.getAllOperations(cid, 2).get(0);
        assertEquals(cid.getOwner(), stored.getProperty().getOwner());
        manager.close(name);
    }

    /**
     * Builds an attached pack operation for a fresh Dtuid, sharing the given checkpoint.
     */
    private static OpQueuePackOperation pack(CheckPoint cp, long localLamport) {
        OpQueuePackOperation operation = new OpQueuePackOperation(FullDataState.ATTACHED,
                new OpQueuePack(new Dtuid(), "data", (byte) 0, (short) 0, new OpQueue(), cp), cp);
        operation.setLocalLamport(localLamport);
        return operation;
    }
}
