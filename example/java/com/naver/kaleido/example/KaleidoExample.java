/*
 * Runs two clients in one workspace that share a hash map and an integer counter. Alice creates
 * both under a public read-write ACL and writes to them; then Bob attaches to the same keys and
 * writes too. After a pause, each client prints the map and counter it sees. The manager is
 * initialised before any client is obtained. Each data object is polled by waitFor until it is
 * ATTACHED before it is used. At the end, both clients are removed and the local workspace is
 * deleted.
 */
package com.naver.kaleido.example;

import java.io.File;

import com.naver.kaleido.DataTypeState;
import com.naver.kaleido.JavaContext;
import com.naver.kaleido.JavaSyncAgents;
import com.naver.kaleido.KaleidoAcl;
import com.naver.kaleido.KaleidoClient;
import com.naver.kaleido.KaleidoDataType;
import com.naver.kaleido.KaleidoHashMap;
import com.naver.kaleido.KaleidoIntCnt;
import com.naver.kaleido.KaleidoManager;
import com.naver.kaleido.NaverOauth;
import com.naver.kaleido.PublicPermission;

/**
 * Two clients of one workspace share a map and a counter through the server stand-in (stubs/), with
 * realtime sync. Uses the public API only.
 */
public class KaleidoExample {
    static final String WORKSPACE = "example-workspace";

    public static void main(String[] args) throws Exception {
        // A kaleido_conf property given on the command line is kept; otherwise it is set to the
        // file URI of stubs/kaleido.json, resolved against the working directory.
        if (System.getProperty("kaleido_conf") == null) {
            System.setProperty("kaleido_conf", new File("stubs/kaleido.json").toURI().toString());
        }
        KaleidoManager.init(new JavaContext());

        KaleidoClient alice = KaleidoManager.getClient(new NaverOauth("alice-token"), WORKSPACE, "alice");
        KaleidoClient bob = KaleidoManager.getClient(new NaverOauth("bob-token"), WORKSPACE, "bob");
        System.out.println("alice connects: " + alice.connect(JavaSyncAgents.createRealtime()).get().getCode());
        System.out.println("bob connects:   " + bob.connect(JavaSyncAgents.createRealtime()).get().getCode());

        KaleidoAcl shared = KaleidoAcl.create(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE);
        KaleidoHashMap<String, String> aliceMap =
                KaleidoHashMap.attachOrCreate(alice, "example-map", shared, String.class, String.class);
        KaleidoIntCnt aliceCounter = KaleidoIntCnt.attachOrCreate(alice, "example-counter", shared);
        waitFor("alice", aliceMap, aliceCounter);
        aliceMap.put("greeting", "hello");
        aliceMap.put("from", "alice");
        aliceCounter.inc(5);

        // Bob uses attach, not attachOrCreate, and passes no ACL, so he joins the objects under
        // the keys Alice created.
        KaleidoHashMap<String, String> bobMap = KaleidoHashMap.attach(bob, "example-map", String.class, String.class);
        KaleidoIntCnt bobCounter = KaleidoIntCnt.attach(bob, "example-counter");
        waitFor("bob", bobMap, bobCounter);
        bobCounter.inc(2);
        bobMap.put("reply", "hi alice");

        // A fixed one-second pause gives realtime sync time to carry each side's changes across.
        // If both increments have synced, each counter reads 7, which is 5 from Alice plus 2 from
        // Bob.
        Thread.sleep(1000);
        System.out.println("alice sees map " + aliceMap.getAsNativeObject() + " and counter " + aliceCounter.get());
        System.out.println("bob sees   map " + bobMap.getAsNativeObject() + " and counter " + bobCounter.get());

        KaleidoManager.removeClient(alice);
        KaleidoManager.removeClient(bob);
        KaleidoManager.deleteLocalWorkspace(WORKSPACE);
        System.exit(0);
    }

    /**
     * Polls each object every 100 ms, up to 100 times, so about 10 seconds per object. It then
     * prints the object's state whether or not it reached ATTACHED.
     */
    static void waitFor(String who, KaleidoDataType... data) throws InterruptedException {
        for (KaleidoDataType d : data) {
            for (int i = 0; i < 100 && d.getState() != DataTypeState.ATTACHED; i++) {
                Thread.sleep(100);
            }
            System.out.println(who + " holds " + d.getKey() + ": " + d.getState());
        }
    }
}
