/*
 * Starts the test sync server on port 18080 with a master key once per test class, and stops it
 * after the last test. Tests create clients through client or connected, which record each client
 * and workspace so the After method can remove the clients and delete the local workspaces. The
 * get, sync and await helpers wait at most 10 seconds, so a stalled future or condition fails the
 * test instead of hanging.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the server stand-in of stubs/ on the port stubs/kaleido.json names, once per test class,
 * and removes the clients and local workspaces a test made.
 */
abstract class SyncServerTestBase {
    static final String MASTER_KEY = "master-key";
    /**
     * An ACL with public read and write, so a client of another user may attach.
     */
    static final KaleidoAcl READ_WRITE = KaleidoAcl.create(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE);
    private static KaleidoServerStub server;
    private final List<KaleidoClient> clients = new ArrayList<>();
    /**
     * A set, so a workspace shared by several clients is deleted only once, in the order first
     * used.
     */
    private final Set<String> workspaces = new LinkedHashSet<>();

    @BeforeClass
    public static void startServer() throws Exception {
        KaleidoManager.init(new JavaContext());
        server = KaleidoServerStub.start(18080, MASTER_KEY);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void removeClients() {
        // Clients are removed before their workspaces are deleted.
        for (KaleidoClient client : clients) {
            KaleidoManager.removeClient(client);
        }
        for (String workspace : workspaces) {
            KaleidoManager.deleteLocalWorkspace(workspace);
        }
    }

    KaleidoClient client(Authentication auth, String workspace, String key) {
        KaleidoClient client = KaleidoManager.getClient(auth, workspace, key);
        clients.add(client);
        workspaces.add(workspace);
        return client;
    }

    /**
     * A client of its own user (the user id is the login cookie), connected with the agent.
     */
    KaleidoClient connected(String user, String workspace, SyncAgent agent) throws Exception {
        KaleidoClient client = client(new NaverCookie(user, "ses-" + user), workspace, user);
        // Fails the test unless connecting with the given agent completes with OK within 10
        // seconds.
        assertEquals(OnConnect.Code.OK, get(client.connect(agent)).getCode());
        return client;
    }

    static <T> T get(Future<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    /**
     * Syncs the clients one after another in the order given; each sync must return OK.
     */
    static void sync(KaleidoClient... clients) throws Exception {
        for (KaleidoClient client : clients) {
            assertEquals(OnSync.OK, get(client.sync()));
        }
    }

    /**
     * Polls every 20 ms and fails with the given text once 10 seconds have passed.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
