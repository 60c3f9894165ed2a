/*
 * These tests check user lookups and sign-in outcomes of KaleidoClient, using the helpers, key and
 * server of SyncServerTestBase. The first test queries users before and after connecting, and
 * creates a missing user through the master-only query. The second checks what a wrong master key
 * reports and which authentications a master client refuses. The third checks that a failed or
 * refused connect leaves the client able to connect again.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

/**
 * User queries and sign-in against the server stand-in.
 */
public class UserAndAuthenticationTest extends SyncServerTestBase {

    @Test
    public void queryUserFindsMissesAndMakesUsers() throws Exception {
        KaleidoClient master = client(new MasterAuth(MASTER_KEY), "users", "master");
        // Before connect, queryUser gives null instead of a future, so nothing is sent yet.
        assertNull(master.queryUser("alice"));
        assertEquals(OnConnect.Code.OK, get(master.connect(JavaSyncAgents.createManual())).getCode());
        // Only alice signs in here, so the workspace knows her; carol never connects, which is why
        // the plain query at the next step misses her.
        connected("alice", "users", JavaSyncAgents.createManual());

        UserQueryResult alice = get(master.queryUser("alice"));
        assertEquals(UserQueryResult.Code.OK, alice.getCode());
        assertEquals("alice", alice.getUser().getUserId());
        assertEquals(UserQueryResult.Code.ERR_USER_NOT_FOUND, get(master.queryUser("carol")).getCode());
        // The list is synchronized because the handler may be called on another thread than the
        // test's.
        final List<UserQueryResult> handled = Collections.synchronizedList(new ArrayList<UserQueryResult>());
        // With true, a missing user is created, so carol now gets OK instead of
        // ERR_USER_NOT_FOUND.
        UserQueryResult carol = get(master.queryUserForMasterUser("carol", true, handled::add));
        assertEquals(UserQueryResult.Code.OK, carol.getCode());
        // A later plain query finds the same user, so the creation lasted and was not done again
        // under a new id.
        assertEquals(carol.getUser(), get(master.queryUser("carol")).getUser());
        // The handler may run after the future completes, so the test waits until it has seen the
        // very result object returned above.
        await("the query handler", () -> handled.contains(carol));
    }

    @Test
    public void wrongMasterKeyFailsAuthentication() throws Exception {
        // Any key other than MASTER_KEY must fail.
        MasterAuth wrong = new MasterAuth("not-the-master-key");
        final List<OnAuthFail> failures = Collections.synchronizedList(new ArrayList<OnAuthFail>());
        // The handler is set on the authentication before the client is built with it, so the
        // first failure already reaches the list.
        wrong.setHandler(failures::add);
        KaleidoClient client = client(wrong, "authentication", "master");
        // A rejected key completes connect normally with ERR_AUTHENTICATION rather than failing
        // the future.
        assertEquals(OnConnect.Code.ERR_AUTHENTICATION, get(client.connect(JavaSyncAgents.createManual())).getCode());
        assertFalse(client.isConnected());
        await("the OnAuthFail handler", () -> !failures.isEmpty());
        assertEquals(OnAuthFail.Code.ERR_INVALID_ACCESS_TOKEN, failures.get(0).getCode());
        // The failure names the exact authentication and client objects, checked by identity.
        assertSame(wrong, failures.get(0).getAuthentication());
        assertSame(client, failures.get(0).getClient());

        // A master client must refuse both null and a cookie credential with
        // KaleidoRuntimeException; the AssertionError from fail is not caught, so an accepted
        // value ends the test.
        for (Authentication improper : new Authentication[]{null, new NaverCookie("alice", "ses-alice")}) {
            try {
                client.setAuthentication(improper);
                fail("accepted " + improper);
            } catch (KaleidoRuntimeException expected) {
            }
        }
        // After the failed attempt, the correct key lets the same client connect, here with a
        // realtime agent.
        client.setAuthentication(new MasterAuth(MASTER_KEY));
        assertEquals(OnConnect.Code.OK, get(client.connect(JavaSyncAgents.createRealtime())).getCode());
    }

    @Test
    public void failedConnectIsReportedAndTheNextConnectRuns() throws Exception {
        KaleidoClient client = client(new NaverCookie("carol", "ses-carol"), "failed-connect", "carol");
        // An empty 200 answer to the create request is an OK result without a reply.
        SyncAgent emptyReply = JavaSyncAgents.createManual();
        emptyReply.sender = (request, authentication) -> new RequestSendResult(null, OnSync.OK);
        // The connect future then fails, so get throws ExecutionException instead of giving a
        // result.
        assertThrows(ExecutionException.class, () -> get(client.connect(emptyReply)));
        // A fresh agent on the same client connects OK, so the failed attempt left no state behind
        // that blocks it.
        assertEquals(OnConnect.Code.OK, get(client.connect(JavaSyncAgents.createManual())).getCode());

        client.disconnect();
        // The client was made for carol, so signing in as dave is refused as an owner mismatch and
        // the client stays disconnected.
        client.setAuthentication(new NaverCookie("dave", "ses-dave"));
        assertEquals(OnConnect.Code.ERR_NOT_MATCHED_OWNER,
                get(client.connect(JavaSyncAgents.createManual())).getCode());
        assertFalse(client.isConnected());
        // Switching back to carol's cookie connects again without rebuilding the client.
        client.setAuthentication(new NaverCookie("carol", "ses-carol"));
        assertEquals(OnConnect.Code.OK, get(client.connect(JavaSyncAgents.createManual())).getCode());
        assertTrue(client.isConnected());
    }
}
