/*
 * These tests send a ClientPushPull that carries the packs of a hash map and an array through
 * toBytes and Request.decode, then compare the header, every pack field and every operation's
 * bytes. The same test also checks that a different version in the first two bytes makes decode
 * return null. Other tests check that short byte streams throw, that equal ClientIds hash alike,
 * how DataProperty clones and compares, and that a remote property operation does not overwrite a
 * newer custom value. Each test gets an offline client in @Before, and @After removes it together
 * with its local workspace.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.Custom;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.PropertyOperation;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A push-pull request goes through its byte form and back.
 */
public class WireFormatTest {
    /**
     * JUnit makes a new instance for each test, and the nanoTime suffix gives each one its own
     * workspace name, so local data left from another run or test is not reused.
     */
    private final String workspace = "wire-format-" + System.nanoTime();
    private KaleidoClient client;

    @Before
    public void offlineClient() {
        // The manager is initialized before getClient; the client is never connected, so all data
        // stays local.
        KaleidoManager.init(new JavaContext());
        client = KaleidoManager.getClient(new NaverCookie("alice", "ses-alice"), workspace, "alice");
    }

    @After
    public void removeClient() {
        KaleidoManager.removeClient(client);
        // Deleting the workspace must succeed, or the test fails in teardown.
        assertTrue(KaleidoManager.deleteLocalWorkspace(workspace));
    }

    @Test
    public void clientPushPullComesBackEqual() {
        // Creating the map, two puts and one remove queue four operations, whose order is checked
        // after decoding.
        KaleidoHashMap<String, Integer> map = KaleidoHashMap.create(client, "map", null, String.class, Integer.class);
        map.put("x", 1);
        map.put("y", 2);
        map.remove("x");
        // A server lamport, as a reply sets it, with none of the operations acknowledged yet.
        map.setCheckPoint(new CheckPoint(42, Integer.MIN_VALUE));
        // The array starts with three elements and then has one set, so its pack carries
        // operations of a second type.
        KaleidoArray<Integer> array = KaleidoArray.create(client, "array", null, Integer.class, new Integer[]{1, 2, 3});
        array.set(1, 20);
        OpQueuePack mapPack = map.createOpQueuePack();
        // Adding the snapshot bit makes the map's summary differ from the array's, so the test
        // shows that the summary byte survives encoding.
        mapPack.addSummary(OpQueuePack.BIT_SNAPSHOT);
        List<OpQueuePack> packs = Arrays.asList(mapPack, array.createOpQueuePack());
        // A client number just above Integer.MIN_VALUE is negative, so the round trip also checks
        // that the sign survives; 3 is the push-pull id.
        PrivProtocol.ClientPushPull sent = new PrivProtocol.ClientPushPull(Integer.MIN_VALUE + 7, 3, packs);

        byte[] bytes = sent.toBytes();
        PrivProtocol.ClientPushPull got = PrivProtocol.Request.decode(bytes);

        assertEquals(PrivProtocol.Request.VERSION, got.getVersionNum());
        assertEquals(PrivProtocol.Request.CLIENT_PUSHPULL, got.getRequestNum());
        assertEquals(Integer.MIN_VALUE + 7, got.getClientNum());
        assertEquals(3, got.pushPullId);
        assertEquals(packs.size(), got.opQueuePacks.size());
        for (int i = 0; i < packs.size(); i++) {
            OpQueuePack p = packs.get(i);
            OpQueuePack q = got.opQueuePacks.get(i);
            assertEquals(p.getDtuid(), q.getDtuid());
            assertEquals(p.getKey(), q.getKey());
            assertEquals(p.getType(), q.getType());
            assertEquals(p.getEpoch(), q.getEpoch());
            // Checkpoints, summaries and type specs are compared with equals, so each must come
            // back with equal values.
            assertEquals(p.getCheckPoint(), q.getCheckPoint());
            assertEquals(p.getSummary(), q.getSummary());
            assertEquals(p.getTypeSpec(), q.getTypeSpec());
            List<Operation> ops = p.getOperations();
            assertEquals(ops.size(), q.getOperations().size());
            for (int j = 0; j < ops.size(); j++) {
                Operation op = q.getOperations().get(j);
                // Operations are compared by class and by their re-encoded bytes rather than by
                // equals.
                assertEquals(ops.get(j).getClass(), op.getClass());
                assertArrayEquals(ops.get(j).toBytes(), op.toBytes());
            }
        }
        List<OperationType> mapOps = new ArrayList<>();
        for (Operation op : got.opQueuePacks.get(0).getOperations()) {
            mapOps.add(op.getType());
        }
        // The remove of x stays as its own HASHMAP_REMOVE after both puts and is not merged into
        // the put of x.
        assertEquals(Arrays.asList(OperationType.CREATE, OperationType.HASHMAP_PUT, OperationType.HASHMAP_PUT,
                OperationType.HASHMAP_REMOVE), mapOps);

        // The version is written big-endian as a short: the shift puts the high byte at index 0,
        // and the byte cast keeps the low 8 bits at index 1.
        short otherVersion = (short) (PrivProtocol.Request.VERSION + 1);
        bytes[0] = (byte) (otherVersion >> 8);
        bytes[1] = (byte) otherVersion;
        // An unknown version makes decode return null instead of throwing.
        assertNull(PrivProtocol.Request.decode(bytes));
    }

    @Test
    public void truncatedByteStreamFailsToDecode() {
        // Ten zero bytes are too few for a Dtuid here, and reading past the end must throw
        // KaleidoRuntimeException.
        assertThrows(KaleidoRuntimeException.class,
                () -> PrivDeserializer.DeserializerBuilder.getByteStream(new byte[10]).readDtuid());
        // The same holds for a Cuid read from a fresh ten-byte stream.
        assertThrows(KaleidoRuntimeException.class,
                () -> PrivDeserializer.DeserializerBuilder.getByteStream(new byte[10]).readCuid());
    }

    @Test
    public void clientIdsThatAreEqualHashAlike() {
        // The local id gets number 5 after creation, as a server reply would give it.
        ClientId local = ClientId.createLocal("tuple", UserType.NORMAL);
        local.setNum(5);
        // Built from the same cuid, number and user type, but with an empty string where
        // createLocal got "tuple".
        ClientId fromServer = new ClientId(local.getCuid(), 5, "", UserType.NORMAL);
        assertEquals(local, fromServer);
        // Equal ids must have equal hash codes, or hash-based maps and sets would treat them as
        // different keys.
        assertEquals(local.hashCode(), fromServer.hashCode());
    }

    @Test
    public void propertyCloneKeepsAllAndEqualsNeedsTheSamePublicAce() {
        Map<String, Custom> custom = new HashMap<>();
        custom.put("k", new Custom("v", Timestamp.oldest));
        // The clone must keep the custom entry, here "v" under "k".
        DataProperty clone = new DataProperty(Dtuid.nullOne, null, null, null, custom).clone();
        assertEquals("v", clone.getCustom("k"));
        DataProperty withPublicAce = DataProperty.createForTest();
        // A property from the two-argument constructor must not equal the one from createForTest.
        assertNotEquals(new DataProperty(Dtuid.nullOne, null), withPublicAce);
    }

    @Test
    public void remotePropertyOperationKeepsWhatItCarries() {
        KaleidoIntCnt counter = KaleidoIntCnt.create(client, "int", null);
        // The counter's local custom value for k is "newer", at timestamp (2, 0).
        counter.getProperty().updateCustom("k", "newer", new Timestamp(2, 0));
        PropertyOperation older = PropertyOperation.createForCustom("k", "older");
        // The incoming operation carries "older" at timestamp (1, 0), earlier than (2, 0).
        older.ts = new Timestamp(1, 0);
        older.executeRemote(counter);
        // Because (1, 0) is earlier, executeRemote keeps "newer" on the counter.
        assertEquals("newer", counter.getProperty().getCustom("k"));
        // The operation itself still carries its own value, "older".
        assertEquals("older", older.getProperty().getCustom("k"));
    }
}
