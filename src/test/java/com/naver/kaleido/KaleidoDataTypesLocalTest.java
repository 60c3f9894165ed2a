/*
 * Exercises the six data types against local storage only. One helper creates and changes one of
 * each type, and another reads the values back. The tests check that these values survive removing
 * and reopening the client, and they also cover deletion, unloading, in-memory storage and refused
 * changes. Each test uses its own workspace name under a shared prefix. After each test, cleanUp
 * removes that prefix's active clients and database files and switches in-memory storage back off.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The six data types without a server.
 */
public class KaleidoDataTypesLocalTest {
    private static final String WORKSPACE = "KaleidoDataTypesLocalTest";
    private static final Authentication MASTER = new MasterAuth("master-key");

    @BeforeClass
    public static void init() {
        // Runs once before all tests, since every test gets its clients from KaleidoManager.
        KaleidoManager.init(new JavaContext());
    }

    @After
    public void cleanUp() {
        // Restores file-backed storage, which inMemoryStorageLeavesNoDatabaseFile turns on, so
        // later tests write database files again.
        KaleidoConfig.setInMemoryStorage(false);
        // Removes clients still active in this class's workspaces and deletes their files, so each
        // test starts from an empty database.
        LocalJobProcess.cleanUp(WORKSPACE);
    }

    /**
     * Creates one of each type, changes it with its own operations and checks the values.
     */
    private static void createAndChange(KaleidoClient client) throws Exception {
        // Counter starts at 10: inc(2) gives 12, multi(2) gives 24, div(4) gives 6 and dec gives
        // 5. Each call returns the new value, and assertValues expects 5.
        KaleidoIntCnt intCnt = KaleidoIntCnt.create(client, "int", null, 10);
        assertEquals(12, intCnt.inc(2));
        assertEquals(24, intCnt.multi(2));
        assertEquals(6, intCnt.div(4));
        assertEquals(5, intCnt.dec());

        // inc(2.5) returns 2.5 and div(2) returns 1.25, both compared with zero tolerance.
        KaleidoRealCnt realCnt = KaleidoRealCnt.create(client, "real", null);
        assertEquals(2.5, realCnt.inc(2.5), 0);
        assertEquals(1.25, realCnt.div(2), 0);

        KaleidoVariable<String> variable = KaleidoVariable.create(client, "var", null, String.class, "first");
        // set returns the previous value, so "first" comes back.
        assertEquals("first", variable.set("second"));
        assertEquals("second", variable.get());

        KaleidoHashMap<String, Integer> map = KaleidoHashMap.create(client, "map", null, String.class, Integer.class);
        map.put("a", 1);
        map.put("b", 2);
        // put and remove return the previous value, 1 for a and 2 for b, leaving only a=3.
        assertEquals(Integer.valueOf(1), map.put("a", 3));
        assertEquals(Integer.valueOf(2), map.remove("b"));

        // Array of size 3: set on a slot never written returns null, and setAll(0, [p, q]) fills
        // slots 0 and 1, leaving slot 2 null.
        KaleidoArray<String> array = KaleidoArray.create(client, "array", null, String.class, 3);
        assertNull(array.set(1, "x"));
        array.setAll(0, Arrays.asList("p", "q"));
        assertEquals("q", array.get(1));

        KaleidoLinkedList<Integer> list = KaleidoLinkedList.create(client, "list", null, Integer.class);
        // The list goes [1,2,3], then [0,1,2,3]; remove(2) returns 2, leaving [0,1,3], and set(0,
        // 9) gives [9,1,3], as assertValues expects.
        list.addAll(Arrays.asList(1, 2, 3));
        list.addFirst(0);
        assertEquals(Integer.valueOf(2), list.remove(2));
        list.set(0, 9);
    }

    private static void assertValues(KaleidoClient client) {
        // attachOrCreate must find the existing data type rather than make an empty one, or these
        // values would not match.
        assertEquals(5, KaleidoIntCnt.attach(client, "int").get());
        assertEquals(1.25, KaleidoRealCnt.attachOrCreate(client, "real", null).get(), 0);
        assertEquals("second", KaleidoVariable.attach(client, "var", String.class).get());
        Map<String, Integer> map = new HashMap<>();
        map.put("a", 3);
        assertEquals(map, KaleidoHashMap.attachOrCreate(client, "map", null, String.class, Integer.class)
                .getAsNativeObject());
        // Slot 2 was never set, so it reads null.
        assertArrayEquals(new String[] {"p", "q", null},
                KaleidoArray.attach(client, "array", String.class, 3).getAsNativeObject());
        assertArrayEquals(new Integer[] {9, 1, 3},
                KaleidoLinkedList.attach(client, "list", Integer.class).getAsNativeObject());
    }

    @Test
    public void valuesComeBackFromDatabase() throws Exception {
        // The suffix keeps this test's database apart from the other tests' databases.
        String workspace = WORKSPACE + "Values";
        KaleidoClient client = KaleidoManager.getClient(MASTER, workspace, "c");
        createAndChange(client);
        // Six data types, one for each create call in createAndChange.
        assertEquals(6, client.sizeOfDataTypes());
        assertValues(client);
        // Removing the client and getting it again makes the values come back from the database.
        KaleidoManager.removeClient(client);

        client = KaleidoManager.getClient(MASTER, workspace, "c");
        HashSet<String> keys = new HashSet<>(Arrays.asList("int", "real", "var", "map", "array", "list"));
        // The reopened client knows all six keys before any of them is attached here.
        assertEquals(keys, client.getKeySetOfAttachedDataTypes());
        assertTrue(client.contains("list"));
        KaleidoIntCnt intCnt = client.getDataType("int");
        assertEquals(5, intCnt.get());
        // getDataType and attach return the same instance, and getAndLoadAllDataTypes reuses that
        // instance too.
        assertSame(intCnt, KaleidoIntCnt.attach(client, "int"));
        Map<String, KaleidoDataType> all = client.getAndLoadAllDataTypes();
        assertEquals(keys, all.keySet());
        assertSame(intCnt, all.get("int"));
        assertValues(client);
    }

    @Test
    public void deleteAndUnloadAreKeptLocally() {
        String workspace = WORKSPACE + "Delete";
        KaleidoClient client = KaleidoManager.getClient(MASTER, workspace, "c");
        KaleidoIntCnt deleted = KaleidoIntCnt.create(client, "deleted", null, 1);
        KaleidoVariable<String> unloaded = KaleidoVariable.create(client, "unloaded", null, String.class, "v");
        // attachOrCreate of a key with no stored data type leaves it ATTACHING here.
        KaleidoVariable<String> pending = KaleidoVariable.attachOrCreate(client, "pending", null, String.class);
        assertEquals(DataTypeState.ATTACHING, pending.getState());
        // While ATTACHING, set is refused: it returns null and get stays null.
        String refused = pending.set("v");
        assertNull(refused);
        assertNull(pending.get());

        // The first delete returns true and makes the data type MEMORY_ONLY. A second delete
        // returns false, and inc still returns 1, the value the counter was created with.
        assertTrue(deleted.delete());
        assertEquals(DataTypeState.MEMORY_ONLY, deleted.getState());
        assertFalse(deleted.delete());
        assertEquals(1, deleted.inc());
        // After unload the state is UNLOADED, but the client still contains it, and getDataType
        // loads it again with its value.
        unloaded.unload();
        assertEquals(DataTypeState.UNLOADED, unloaded.getState());
        assertTrue(client.contains(unloaded));
        KaleidoVariable<String> reloaded = client.getDataType("unloaded");
        assertEquals("v", reloaded.get());
        // All three keys, deleted, unloaded and pending, are still counted.
        assertEquals(3, client.sizeOfDataTypes());

        KaleidoManager.removeClient(client);
        client = KaleidoManager.getClient(MASTER, workspace, "c");
        // After reopening, states come from the database: deleted stays MEMORY_ONLY, pending stays
        // ATTACHING, and the unloaded one comes back LOCALLY_STORED.
        assertEquals(DataTypeState.MEMORY_ONLY, client.getDataType("deleted").getState());
        assertEquals(DataTypeState.ATTACHING, client.getDataType("pending").getState());
        assertEquals(DataTypeState.LOCALLY_STORED, client.getDataType("unloaded").getState());
    }

    @Test
    public void inMemoryStorageLeavesNoDatabaseFile() throws Exception {
        // Set before getClient; the asserts at the end expect neither a .db nor a .db-wal file for
        // this workspace.
        KaleidoConfig.setInMemoryStorage(true);
        String workspace = WORKSPACE + "Memory";
        KaleidoClient client = KaleidoManager.getClient(MASTER, workspace, "c");
        createAndChange(client);
        assertValues(client);
        // The local client list holds PrivTransform.Transform.sha256 of the client key, one entry
        // for "c".
        assertEquals(Arrays.asList(PrivTransform.Transform.sha256("c")), KaleidoManager.getLocalClientList(workspace));
        KaleidoManager.removeClient(client);
        assertFalse(new File(workspace + ".db").exists());
        assertFalse(new File(workspace + ".db-wal").exists());
    }

    @Test
    public void refusedChangesAreNotReportedAsDone() {
        KaleidoClient client = KaleidoManager.getClient(MASTER, WORKSPACE + "Refused", "c");
        KaleidoHashMap<String, String> map = KaleidoHashMap.create(client, "map", null, String.class, String.class);
        // Saves the shared capacity limit and restores it in finally, so later tests are not run
        // with a limit of 0.
        int limit = Config.Kaleido.getCapacityLimit();
        Config.Kaleido.setCapacityLimit(0);
        try {
            // With a limit of 0, put is refused and returns null instead of reporting a stored
            // change.
            assertNull(map.put("a", "over the limit"));
        } finally {
            Config.Kaleido.setCapacityLimit(limit);
        }
        KaleidoIntCnt deleted = KaleidoIntCnt.create(client, "deleted", null, 1);
        assertTrue(deleted.delete());
        // create on a deleted data type is refused and returns false.
        assertFalse(deleted.create());
    }

    @Test
    public void unloadAfterTheClientIsRemoved() {
        KaleidoClient client = KaleidoManager.getClient(MASTER, WORKSPACE + "Removed", "c");
        KaleidoIntCnt counter = KaleidoIntCnt.create(client, "int", null, 1);
        // unload must still work after its client is removed, leaving the state UNLOADED.
        KaleidoManager.removeClient(client);
        counter.unload();
        assertEquals(DataTypeState.UNLOADED, counter.getState());
    }

    @Test
    public void listCursorAndSearches() throws Exception {
        KaleidoClient client = KaleidoManager.getClient(MASTER, WORKSPACE + "Cursor", "c");
        // The list starts as [1,2,3], addFirst makes it [0,1,2,3], and the cursor is placed at
        // index 2.
        KaleidoLinkedList<Integer> list = KaleidoLinkedList.create(client, "list", null, Integer.class,
                Arrays.asList(1, 2, 3));
        list.addFirst(0);
        KaleidoLinkedList.Cursor<Integer> cursor = list.cursor(2);
        // addPreviousAll inserts before the cursor's element 2, giving [0,1,7,8,2,3], and
        // nextInPlace then returns 2.
        cursor.addPreviousAll(Arrays.asList(7, 8));
        assertArrayEquals(new Integer[] {0, 1, 7, 8, 2, 3}, list.getAsNativeObject());
        assertEquals(Integer.valueOf(2), cursor.nextInPlace());
        // remove(3) takes out 8; the cursor still moves afterwards: gotoNext(3) returns true and
        // next returns 3.
        assertEquals(Integer.valueOf(8), list.remove(3));
        assertTrue(cursor.gotoNext(3));
        assertEquals(Integer.valueOf(3), cursor.next());

        // byte[] elements are matched by content: a new array {2} is found at index 1, and a new
        // {1} is removed, leaving one element.
        KaleidoLinkedList<byte[]> bytes = KaleidoLinkedList.create(client, "bytes", null, byte[].class);
        bytes.addAll(Arrays.asList(new byte[] {1}, new byte[] {2}));
        assertEquals(1, bytes.indexOf(new byte[] {2}));
        assertTrue(bytes.removeLastOccurrence(new byte[] {1}));
        assertEquals(1, bytes.size());
    }
}
