/*
 * Checks clients with realtime agents, where changes travel without the test calling sync, so each
 * check polls with await until the expected state appears. Some tests pair a realtime client with
 * a manual one so that one side's changes leave only on explicit sync. They cover push and pull in
 * both directions, pulling stored data types after a restart, switching agents by disconnect and
 * reconnect, and failed reconnect attempts that must not pile up threads.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * Clients with realtime agents: the server stand-in pushes over the WebSocket and the agents pull.
 */
public class RealtimeSyncTest extends SyncServerTestBase {

    @Test
    public void changesReachOtherClientWithoutSync() throws Exception {
        final List<OnSync> results = Collections.synchronizedList(new ArrayList<OnSync>());
        KaleidoClient a = connected("alice", "realtime-push", JavaSyncAgents.createRealtime());
        // b's agent reports each sync result into results, which the last await checks for OK.
        KaleidoClient b = connected("bob", "realtime-push", JavaSyncAgents.createRealtime(results::add));
        final KaleidoHashMap<String, Integer> mapA = KaleidoHashMap.create(a, "map", READ_WRITE, String.class, Integer.class);
        mapA.put("a", 1);
        // The realtime agent pushes the create on its own, so the test waits for ATTACHED instead
        // of calling sync.
        await("the create", () -> mapA.getState() == DataTypeState.ATTACHED);
        final KaleidoHashMap<String, Integer> mapB = KaleidoHashMap.attach(b, "map", String.class, Integer.class);
        await("the attach", () -> Integer.valueOf(1).equals(mapB.get("a")));
        mapA.put("b", 2);
        await("a's change at b", () -> Integer.valueOf(2).equals(mapB.get("b")));
        mapB.put("c", 3);
        await("b's change at a", () -> Integer.valueOf(3).equals(mapA.get("c")));
        await("the sync handler", () -> results.contains(OnSync.OK));
    }

    @Test
    public void pushForStoredDataTypeIsPulledAfterRestart() throws Exception {
        KaleidoClient a = connected("alice", "realtime-restart", JavaSyncAgents.createRealtime());
        // b is manual, so its changes reach the server only on sync(b).
        KaleidoClient b = connected("bob", "realtime-restart", JavaSyncAgents.createManual());
        final KaleidoIntCnt created = KaleidoIntCnt.create(a, "r-cnt", READ_WRITE, 5);
        await("the create", () -> created.getState() == DataTypeState.ATTACHED);
        KaleidoIntCnt counterB = KaleidoIntCnt.attach(b, "r-cnt");
        sync(b);

        KaleidoManager.removeClient(a);
        final List<OnSync> results = Collections.synchronizedList(new ArrayList<OnSync>());
        a = connected("alice", "realtime-restart", JavaSyncAgents.createRealtime(results::add));
        // After the restart the realtime agent push-pulls the stored data type without any attach
        // call.
        await("the push-pull of the stored data type", () -> results.contains(OnSync.OK));
        // Cleared so that the next await waits for a new OK and not the one just seen.
        results.clear();
        counterB.inc(10);
        sync(b);
        await("the pull that b's change starts", () -> results.contains(OnSync.OK));
        // 5 from the create plus b's increment of 10.
        assertEquals(15, ((KaleidoIntCnt) a.getDataType("r-cnt")).get());
    }

    @Test
    public void disconnectAndReconnect() throws Exception {
        KaleidoClient a = connected("alice", "realtime-reconnect", JavaSyncAgents.createRealtime());
        KaleidoClient b = connected("bob", "realtime-reconnect", JavaSyncAgents.createManual());
        assertTrue(a.isConnected());
        assertEquals("REALTIME", a.getSyncType());
        final KaleidoIntCnt counterA = KaleidoIntCnt.create(a, "counter", READ_WRITE);
        await("the create", () -> counterA.getState() == DataTypeState.ATTACHED);

        a.disconnect();
        assertFalse(a.isConnected());
        assertEquals("NONE", a.getSyncType());
        // While disconnected, sync completes with ERR_NETWORK_FAIL instead of throwing.
        assertEquals(OnSync.ERR_NETWORK_FAIL, get(a.sync()));
        // The increment made offline stays local and is pushed by the sync after the reconnect.
        counterA.inc(5);
        assertEquals(OnConnect.Code.OK, get(a.reconnect(JavaSyncAgents.createManual())).getCode());
        assertTrue(a.isConnected());
        assertEquals("MANUAL", a.getSyncType());
        sync(a);
        KaleidoIntCnt counterB = KaleidoIntCnt.attach(b, "counter");
        sync(b);
        assertEquals(5, counterB.get());

        counterB.inc(2);
        sync(b);
        // Switching back to a realtime agent must pull b's change, made while a was manual: 5 + 2
        // = 7.
        assertEquals(OnConnect.Code.OK, get(a.reconnect(JavaSyncAgents.createRealtime())).getCode());
        assertEquals("REALTIME", a.getSyncType());
        await("b's change made while a synced manually", () -> counterA.get() == 7);
    }

    @Test
    public void failedReconnectAttemptsLeaveNoThreads() throws Exception {
        NaverCookie cookie = new NaverCookie("alice", "ses-alice");
        // The server does not know a client that never connected, so every attempt fails.
        ClientId unknown = ((KaleidoClientImpl) client(cookie, "realtime-retry", "alice")).getClientId();
        WebSocket webSocket = KaleidoManagerImpl.createConnection(PrivAuthentication.create(cookie, "realtime-retry"));
        webSocket.setClientId(unknown);
        // Threads that already exist are recorded so that only new ones are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        webSocket.setKeepConnect(true);
        Thread.sleep(2500); // attempts after 0, 500 and 1500 ms; the next waits until 3500 ms
        int threads = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Counts new non-daemon threads whose names start as Executors' default thread factory
            // names them.
            if (!before.contains(thread) && !thread.isDaemon() && thread.getName().startsWith("pool-")) threads++;
        }
        // Stops the retries before the assertion, so a failing test does not leave them running.
        webSocket.setKeepConnect(false);
        assertEquals("only the thread of the pending attempt", 1, threads);
    }
}
