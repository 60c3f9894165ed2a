/*
 * Tests PushPullTask directly with data types of a client that never connects, so no sync agent
 * runs alongside the task. Each test gets a new workspace, client and task; afterwards the task is
 * finished, the client removed and the workspace deleted. The tests cover which updates a reply
 * acknowledges, finding a tracked data type after its hash changes, and the wait that ends either
 * on suspension or on a new update.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivUid.Dtuid;
import com.naver.kaleido.PushPullTask.PushPullType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of PushPullTask that the sync jobs rest on, with data types of an offline client.
 */
public class PushPullTaskTest {
    /**
     * The nanoTime suffix gives each test instance a workspace name of its own.
     */
    private final String workspace = "push-pull-task-" + System.nanoTime();
    private KaleidoClient client;
    private PushPullTask task;

    @Before
    public void offlineClient() {
        KaleidoManager.init(new JavaContext());
        client = KaleidoManager.getClient(new NaverCookie("alice", "ses-alice"), workspace, "alice");
        task = new PushPullTask(((KaleidoClientImpl) client).getClientId());
    }

    @After
    public void removeClient() {
        // The task is finished before its client is removed, and deleting the workspace must
        // succeed.
        task.finish();
        KaleidoManager.removeClient(client);
        assertTrue(KaleidoManager.deleteLocalWorkspace(workspace));
    }

    @Test
    public void replyAcknowledgesOnlySentVersionsAndKeepsTracking() {
        KaleidoIntCnt a = KaleidoIntCnt.create(client, "a", null);
        KaleidoIntCnt b = KaleidoIntCnt.create(client, "b", null);
        task.addUpdatedDatatype(a);
        PrivProtocol.ClientPushPull first = task.createPushPullRequest();
        // a is updated again after the first request was built, and b for the first time; the
        // reply to the first request must not clear these updates.
        task.addUpdatedDatatype(a);
        task.addUpdatedDatatype(b);
        task.receiveReply(first.pushPullId);
        assertTrue(task.hasUpdatedDatatype());

        // The second request carries both pending updates, so its reply leaves nothing to push.
        PrivProtocol.ClientPushPull second = task.createPushPullRequest();
        task.receiveReply(second.pushPullId);
        assertFalse(task.hasUpdatedDatatype());
        // An acknowledged data type is still tracked: a manual sync pulls for it too.
        assertEquals(dtuids(a, b), dtuids(task.createPushPullRequest()));
    }

    @Test
    public void trackedDataTypeIsFoundAfterItsHashChanges() {
        KaleidoIntCnt a = KaleidoIntCnt.create(client, "a", null);
        task.addUpdatedDatatype(a);
        int hash = a.hashCode();
        // A new Dtuid changes hashCode, yet the task must still find a and include it in requests.
        a.setDtuid(new Dtuid());
        assertTrue(hash != a.hashCode());
        assertTrue(task.contains(a));
        assertEquals(dtuids(a), dtuids(task.createPushPullRequest()));

        // Removal clears the pending update as well as the tracking, so the next request is empty.
        task.removeDatatypes(a);
        assertFalse(task.contains(a));
        assertFalse(task.hasUpdatedDatatype());
        assertEquals(dtuids(), dtuids(task.createPushPullRequest()));
    }

    @Test
    public void waitEndsWhenSuspendedOrUpdated() throws Exception {
        KaleidoIntCnt a = KaleidoIntCnt.create(client, "a", null);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // waitForPushPull blocks; the 50 ms sleep and the isDone check show that it has not
            // returned by itself.
            Future<PushPullType> waiting = executor.submit(task::waitForPushPull);
            Thread.sleep(50);
            assertFalse(waiting.isDone());
            task.suspendWaitForPushPull();
            assertEquals(PushPullType.SUSPENDED, waiting.get(5, TimeUnit.SECONDS));

            // Clears the suspension before the second wait, which must block again until an update
            // arrives.
            task.resetWait();
            waiting = executor.submit(task::waitForPushPull);
            Thread.sleep(50);
            assertFalse(waiting.isDone());
            task.addUpdatedDatatype(a);
            assertEquals(PushPullType.HAS_UPDATED, waiting.get(5, TimeUnit.SECONDS));
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Both helpers return sets, so comparisons ignore the order of data types and packs.
     */
    private static Set<Dtuid> dtuids(KaleidoDataTypeImpl... datatypes) {
        Set<Dtuid> set = new HashSet<>();
        for (KaleidoDataTypeImpl data : datatypes) {
            set.add(data.getDtuid());
        }
        return set;
    }

    private static Set<Dtuid> dtuids(PrivProtocol.ClientPushPull request) {
        Set<Dtuid> set = new HashSet<>();
        for (OpQueuePack pack : request.opQueuePacks) {
            set.add(pack.getDtuid());
        }
        return set;
    }
}
