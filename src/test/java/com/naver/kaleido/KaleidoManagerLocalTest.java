/*
 * Tests manager start-up, configuration dump and load, client sharing, and local deletion of
 * clients and workspaces, with no server. Some results depend on a fresh JVM, such as start before
 * init or what a test left on disk. For these, the test runs LocalJobProcess and compares the
 * lines it prints. After each test, the cleanUp method removes this class's active clients and
 * database files.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, clients and local administration without a server.
 */
public class KaleidoManagerLocalTest {
    private static final String WORKSPACE = "KaleidoManagerLocalTest";
    private static final Authentication MASTER = new MasterAuth("master-key");

    @BeforeClass
    public static void init() {
        KaleidoManager.init(new JavaContext());
    }

    @After
    public void deleteWorkspaces() {
        LocalJobProcess.cleanUp(WORKSPACE);
    }

    @Test
    public void startLoadsTheConfigurationFromUrlOrClassResource() throws Exception {
        // Each run prints two lines. First, getClient before init throws KaleidoRuntimeException.
        // Second comes the environment init read from the given configuration, or the exception
        // name when that configuration is missing. A file URL gives local, a class resource gives
        // from-resource, and a missing name gives IllegalArgumentException.
        String url = new File("stubs/kaleido.json").toURI().toString();
        String before = "KaleidoRuntimeException\n";
        assertEquals(before + "local\n", LocalJobProcess.run(url, "start"));
        assertEquals(before + "from-resource\n", LocalJobProcess.run("kaleido_resource.json", "start"));
        assertEquals(before + "IllegalArgumentException\n", LocalJobProcess.run("no_such_conf.json", "start"));
    }

    @Test
    public void dumpedConfigurationLoadsBack() throws Exception {
        StringWriter dumped = new StringWriter();
        // Dump, load that dump and dump again; equal texts mean loading keeps every setting the
        // dump writes.
        Config.dump(Config.class, dumped);
        Config.load(Config.class, new ByteArrayInputStream(dumped.toString().getBytes(Config.UTF_8)));
        StringWriter again = new StringWriter();
        Config.dump(Config.class, again);
        assertEquals(dumped.toString(), again.toString());
        // The dumped text holds RequestHost with the value 127.0.0.1.
        assertTrue(again.toString().contains("\"RequestHost\": \"127.0.0.1\""));
    }

    @Test
    public void clientIsSharedWhileActiveAndReadBackFromDatabase() throws Exception {
        String workspace = WORKSPACE + "Clients";
        KaleidoClient client = KaleidoManager.getClient(MASTER, workspace, "c1");
        // While c1 is active, getClient returns the same instance even with another master key,
        // but a NaverOauth credential is refused.
        assertSame(client, KaleidoManager.getClient(new MasterAuth("other-key"), workspace, "c1"));
        assertThrows(KaleidoRuntimeException.class,
                () -> KaleidoManager.getClient(new NaverOauth("token"), workspace, "c1"));
        // The count becomes 7 + 3 = 10, which is read back after reopening and in the child
        // process.
        KaleidoIntCnt.create(client, "count", null, 7).inc(3);

        // removeClient returns true for the active client, and false when called again.
        assertTrue(KaleidoManager.removeClient(client));
        assertFalse(KaleidoManager.removeClient(client));
        // NaverOauth is still refused after the client is removed.
        assertThrows(KaleidoRuntimeException.class,
                () -> KaleidoManager.getClient(new NaverOauth("token"), workspace, "c1"));
        KaleidoClient again = KaleidoManager.getClient(MASTER, workspace, "c1");
        assertNotSame(client, again);
        assertEquals(10, KaleidoIntCnt.attach(again, "count").get());
        assertTrue(KaleidoManager.removeClient(again));

        // The child prints 1 stored client, the exception from NaverOauth, the stored count 10,
        // and true for removing the client.
        assertEquals("1\nKaleidoRuntimeException\n10\ntrue\n",
                LocalJobProcess.run(System.getProperty("kaleido_conf"), "read", workspace, "c1"));
    }

    @Test
    public void localClientsAndWorkspaceAreDeletedOnceNotInUse() {
        String workspace = WORKSPACE + "Admin";
        // A workspace with no database yet lists no clients.
        assertEquals(Collections.emptyList(), KaleidoManager.getLocalClientList(workspace));
        KaleidoClient a = KaleidoManager.getClient(MASTER, workspace, "a");
        KaleidoClient b = KaleidoManager.getClient(MASTER, workspace, "b");
        KaleidoIntCnt.create(a, "n", null, 1);
        KaleidoIntCnt.create(b, "n", null, 2);
        // Clients are listed by the hash of their keys, a then b.
        assertEquals(Arrays.asList(PrivTransform.Transform.sha256("a"), PrivTransform.Transform.sha256("b")),
                KaleidoManager.getLocalClientList(workspace));
        // Deleting is refused while the client, or any client of the workspace, is active.
        assertFalse(KaleidoManager.deleteLocalClient(workspace, "a"));
        assertFalse(KaleidoManager.deleteLocalWorkspace(workspace));

        KaleidoManager.removeClient(a);
        KaleidoManager.removeClient(b);
        // Once a and b are removed, a is deleted and a second delete returns false, leaving only b
        // listed.
        assertTrue(KaleidoManager.deleteLocalClient(workspace, "a"));
        assertFalse(KaleidoManager.deleteLocalClient(workspace, "a"));
        assertEquals(Collections.singletonList(PrivTransform.Transform.sha256("b")),
                KaleidoManager.getLocalClientList(workspace));
        a = KaleidoManager.getClient(MASTER, workspace, "a");
        b = KaleidoManager.getClient(MASTER, workspace, "b");
        // Getting a again gives a client with no data types, while b still reads 2; the workspace
        // cannot be deleted while they are active.
        assertEquals(0, a.sizeOfDataTypes());
        assertEquals(2, KaleidoIntCnt.attach(b, "n").get());
        assertFalse(KaleidoManager.deleteLocalWorkspace(workspace));

        KaleidoManager.removeClient(a);
        KaleidoManager.removeClient(b);
        // With both removed, deleting the workspace removes its .db file and leaves no listed
        // clients.
        assertTrue(KaleidoManager.deleteLocalWorkspace(workspace));
        assertFalse(new File(workspace + ".db").exists());
        assertEquals(Collections.emptyList(), KaleidoManager.getLocalClientList(workspace));
    }

    @Test
    public void newProcessDeletesClientAndWorkspaceOnDisk() throws Exception {
        String workspace = WORKSPACE + "AdminProcess";
        // Stores clients a and b on disk, then releases them so the child process may delete them.
        KaleidoManager.removeClient(KaleidoManager.getClient(MASTER, workspace, "a"));
        KaleidoManager.removeClient(KaleidoManager.getClient(MASTER, workspace, "b"));

        // The child prints 2 clients, true for deleting a, 1 client left, and true for deleting
        // the workspace.
        assertEquals("2\ntrue\n1\ntrue\n",
                LocalJobProcess.run(System.getProperty("kaleido_conf"), "admin", workspace, "a"));
        assertFalse(new File(workspace + ".db").exists());
    }
}
