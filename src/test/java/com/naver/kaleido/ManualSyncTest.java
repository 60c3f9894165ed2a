/*
 * Checks that two clients of different users in one workspace exchange data only when the test
 * calls sync, since every client uses a manual agent through SyncServerTestBase.connected. Most
 * tests follow one path: client a creates data types and syncs to push them, client b attaches by
 * key and syncs to pull them, and then both edit and sync again. The tests cover convergence of
 * every data type, reloading stored data after a client is removed and connected again, handler
 * callbacks for remote operations, the ACL check on attach, and attach failures and deletes.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonObject;
import org.junit.Test;

/**
 * Two clients of different users syncing through the server stand-in by explicit sync() calls.
 */
public class ManualSyncTest extends SyncServerTestBase {

    @Test
    public void everyDataTypeConvergesAfterSync() throws Exception {
        KaleidoClient a = connected("alice", "manual-converge", JavaSyncAgents.createManual());
        KaleidoClient b = connected("bob", "manual-converge", JavaSyncAgents.createManual());
        KaleidoIntCnt intA = KaleidoIntCnt.create(a, "int", READ_WRITE, 1);
        KaleidoRealCnt realA = KaleidoRealCnt.create(a, "real", READ_WRITE, 1.5);
        KaleidoVariable<String> varA = KaleidoVariable.create(a, "var", READ_WRITE, String.class, "first");
        KaleidoHashMap<String, Integer> mapA = KaleidoHashMap.create(a, "map", READ_WRITE, String.class, Integer.class);
        mapA.put("x", 1);
        KaleidoArray<Integer> arrayA = KaleidoArray.create(a, "array", READ_WRITE, Integer.class, new Integer[]{1, 2, 3});
        KaleidoLinkedList<String> listA = KaleidoLinkedList.create(a, "list", READ_WRITE, String.class,
                Arrays.asList("p", "q"));
        // Pushes all six creates, so they are on the server before b attaches.
        sync(a);

        KaleidoIntCnt intB = KaleidoIntCnt.attach(b, "int");
        KaleidoRealCnt realB = KaleidoRealCnt.attach(b, "real");
        KaleidoVariable<String> varB = KaleidoVariable.attach(b, "var", String.class);
        KaleidoHashMap<String, Integer> mapB = KaleidoHashMap.attach(b, "map", String.class, Integer.class);
        // The array attach passes 3, the length of the array that a created.
        KaleidoArray<Integer> arrayB = KaleidoArray.attach(b, "array", Integer.class, 3);
        KaleidoLinkedList<String> listB = KaleidoLinkedList.attach(b, "list", String.class);
        // The assertions below read b's values only after this sync has pulled them.
        sync(b);
        assertEquals(1, intB.get());
        assertEquals(1.5, realB.get(), 0);
        assertEquals("first", varB.get());
        assertEquals(Collections.singletonMap("x", 1), mapB.getAsNativeObject());
        assertArrayEquals(new Integer[]{1, 2, 3}, arrayB.getAsNativeObject());
        assertArrayEquals(new String[]{"p", "q"}, listB.getAsNativeObject());

        intA.inc(2);
        intB.inc(3);
        realA.inc(1);
        realB.dec(0.25);
        varB.set("second");
        mapA.put("y", 2);
        mapB.put("z", 3);
        arrayA.set(0, 10);
        arrayB.set(2, 30);
        listA.addLast("r");
        listB.addFirst("o");
        // The order a, b, a matters: a pushes its edits, b pushes its own and pulls a's, and a's
        // second sync pulls b's. Worked: int 1+2+3 = 6, real 1.5+1-0.25 = 2.25, array {10, 2, 30},
        // map keys x, y and z, and the list gains o and r for 4 items.
        sync(a, b, a);
        assertEquals(6, intA.get());
        assertEquals(6, intB.get());
        // A tolerance is used because 2.25 comes from double arithmetic.
        assertEquals(2.25, realA.get(), 1e-9);
        // b's real value must equal a's with delta 0, not just be close to it.
        assertEquals(realA.get(), realB.get(), 0);
        // Only b set the variable, so a must now hold b's value.
        assertEquals("second", varA.get());
        assertEquals(3, mapA.size());
        assertEquals(mapA.getAsNativeObject(), mapB.getAsNativeObject());
        assertArrayEquals(new Integer[]{10, 2, 30}, arrayA.getAsNativeObject());
        assertArrayEquals(arrayA.getAsNativeObject(), arrayB.getAsNativeObject());
        assertEquals(4, listA.size());
        assertArrayEquals(listA.getAsNativeObject(), listB.getAsNativeObject());
    }

    @Test
    public void storedDataTypesArePulledAfterRestart() throws Exception {
        KaleidoClient a = connected("alice", "manual-restart", JavaSyncAgents.createManual());
        KaleidoClient b = connected("bob", "manual-restart", JavaSyncAgents.createManual());
        KaleidoHashMap.create(a, "r-map", READ_WRITE, String.class, String.class).put("a", "1");
        KaleidoIntCnt.create(a, "r-cnt", READ_WRITE, 5);
        sync(a);
        KaleidoHashMap<String, String> mapB = KaleidoHashMap.attach(b, "r-map", String.class, String.class);
        KaleidoIntCnt counterB = KaleidoIntCnt.attach(b, "r-cnt");
        sync(b);

        // Removing a and connecting again with the same user and workspace gives a new client over
        // the same local workspace.
        KaleidoManager.removeClient(a);
        a = connected("alice", "manual-restart", JavaSyncAgents.createManual());
        mapB.put("b", "2");
        counterB.inc(10);
        // b pushes its put and its increment before a syncs, so a's sync can pull them.
        sync(b, a);
        // The restarted client gets the stored data types by key through getDataType, without
        // attaching them.
        KaleidoHashMap<String, String> mapA = a.getDataType("r-map");
        KaleidoIntCnt counterA = a.getDataType("r-cnt");
        sync(a);
        assertEquals(mapB.getAsNativeObject(), mapA.getAsNativeObject());
        assertEquals(2, mapA.size());
        // 5 from a's create plus b's increment of 10.
        assertEquals(15, counterA.get());
    }

    @Test
    public void handlersSeeRemoteOperations() throws Exception {
        KaleidoClient a = connected("alice", "manual-handlers", JavaSyncAgents.createManual());
        KaleidoClient b = connected("bob", "manual-handlers", JavaSyncAgents.createManual());
        KaleidoIntCnt counterA = KaleidoIntCnt.create(a, "counter", READ_WRITE);
        sync(a);
        // Events are kept in a synchronized list because the handlers may run on a thread other
        // than the test's, and they are read through await.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        KaleidoIntCnt counterB = KaleidoIntCnt.attach(b, "counter", new DataHandler<KaleidoIntCnt>() {
            @Override
            public void onStateChanged(OnState<KaleidoIntCnt> state) {
                events.add(state.getCode().name());
            }

            @Override
            public void onRemoteOperations(OnRemote<KaleidoIntCnt> remote) {
                for (JsonObject op : remote.getReplayer().getOperations()) {
                    events.add(op.get("type").getAsString());
                }
            }
        });
        // The typed handler records value changes as "old->new" and ignores snapshots.
        counterB.setRemoteOperationHandler(new KaleidoIntCnt.OperationHandler() {
            @Override
            public void onSnapshot(KaleidoIntCnt data, int oldValue, int newValue) {
            }

            @Override
            public void onValueChanged(KaleidoIntCnt data, int oldValue, int newValue) {
                events.add(oldValue + "->" + newValue);
            }
        });
        sync(b);
        // Waits for the CREATE operation that the attach replays to b's handler.
        await("the attach", () -> events.contains("CREATE"));
        counterA.inc(4);
        sync(a, b);
        await("the remote increment", () -> events.contains("0->4"));
        // Expected order: the attach state, the replayed create, then the remote INTCNT_INC
        // operation followed by its value change from 0 to 4.
        assertEquals(Arrays.asList("OK_ATTACH", "CREATE", "INTCNT_INC", "0->4"), events);
    }

    @Test
    public void aclDecidesWhoMayAttach() throws Exception {
        KaleidoClient a = connected("alice", "manual-acl", JavaSyncAgents.createManual());
        KaleidoClient b = connected("bob", "manual-acl", JavaSyncAgents.createManual());
        // A new client's default ACL gives no public access.
        assertEquals(PublicPermission.ALL_NONE_LOGIN_NONE, a.getDefaultAcl().getPublicPermission());
        KaleidoIntCnt.create(a, "private", KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_NONE), 1);
        KaleidoIntCnt.create(a, "public", READ_WRITE, 2);
        a.setDefaultAcl(KaleidoAcl.create(PublicPermission.ALL_READ_LOGIN_READ));
        assertEquals(PublicPermission.ALL_READ_LOGIN_READ, a.getDefaultAcl().getPublicPermission());
        KaleidoIntCnt.create(a, "by-default", null, 3);
        sync(a);

        KaleidoIntCnt privateB = KaleidoIntCnt.attach(b, "private");
        KaleidoIntCnt publicB = KaleidoIntCnt.attach(b, "public");
        KaleidoIntCnt byDefaultB = KaleidoIntCnt.attach(b, "by-default");
        sync(b);
        // b may not attach the private counter: it stays MEMORY_ONLY and b keeps no entry for its
        // key.
        assertEquals(DataTypeState.MEMORY_ONLY, privateB.getState());
        assertFalse(b.contains("private"));
        assertEquals(DataTypeState.ATTACHED, publicB.getState());
        assertEquals(2, publicB.get());
        assertEquals(DataTypeState.ATTACHED, byDefaultB.getState());
        assertEquals(3, byDefaultB.get());
        assertEquals(PublicPermission.ALL_READ_LOGIN_READ, byDefaultB.getPublicPermission());
    }

    @Test
    public void unknownKeyOrWrongTypeFailsToAttachAndDeleteReachesOtherClient() throws Exception {
        KaleidoClient a = connected("alice", "manual-delete", JavaSyncAgents.createManual());
        KaleidoClient b = connected("bob", "manual-delete", JavaSyncAgents.createManual());
        final List<OnState.Code> codes = Collections.synchronizedList(new ArrayList<OnState.Code>());
        // No client ever creates this key, so the attach must fail with ERR_ATTACH_FAIL.
        KaleidoIntCnt unknown = KaleidoIntCnt.attach(b, "nobody-made-it", new DataHandler<KaleidoIntCnt>() {
            @Override
            public void onStateChanged(OnState<KaleidoIntCnt> state) {
                codes.add(state.getCode());
            }

            @Override
            public void onRemoteOperations(OnRemote<KaleidoIntCnt> remote) {
            }
        });
        sync(b);
        await("the attach failure", () -> codes.contains(OnState.Code.ERR_ATTACH_FAIL));
        assertEquals(DataTypeState.MEMORY_ONLY, unknown.getState());
        assertFalse(b.contains("nobody-made-it"));

        KaleidoIntCnt doomedA = KaleidoIntCnt.create(a, "doomed", READ_WRITE);
        sync(a);
        // Attaching an existing key as a different data type also fails and leaves the object
        // MEMORY_ONLY.
        KaleidoRealCnt wrongType = KaleidoRealCnt.attach(b, "doomed");
        sync(b);
        assertEquals(DataTypeState.MEMORY_ONLY, wrongType.getState());
        KaleidoIntCnt doomedB = KaleidoIntCnt.attach(b, "doomed");
        sync(b);
        assertEquals(DataTypeState.ATTACHED, doomedB.getState());
        // After the delete and the syncs of a and then b, both copies are MEMORY_ONLY and b no
        // longer holds the key.
        assertTrue(doomedA.delete());
        sync(a, b);
        assertEquals(DataTypeState.MEMORY_ONLY, doomedA.getState());
        assertEquals(DataTypeState.MEMORY_ONLY, doomedB.getState());
        assertFalse(b.contains("doomed"));
    }
}
