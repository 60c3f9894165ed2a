/*
 * Each HTTP request is decoded, signed in and answered while the whole stub is locked, so clients,
 * workspaces and data logs change one request at a time. For a push-pull, each pack extends its
 * data type's log only with the operations that follow the client's last seq without a gap, and it
 * returns the other clients' operations after the pack's checkpoint lamport. Every other
 * subscriber of a changed data type is told the new server lamport after the reply is written:
 * over its WebSocket if that socket is open, otherwise when it next connects.
 */
package com.naver.kaleido;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataResult.FullDataResult;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.DeleteOperation;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivProtocol.Request;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * A stand-in for the real sync server, written from what this library sends and expects; it is
 * not the real server. It keeps everything in memory and answers the HTTP requests
 * (clients/create, activate, inactivate, pushpull, query/user) and the push WebSocket: per data
 * type it keeps the ordered log of accepted operations, whose length is the server lamport of
 * CheckPoint, and each client's acknowledged seq, and relays the operations without merging them.
 * Sign-in is a stand-in too: a master key must be the one given at start, and any other
 * credential is accepted and maps to the same owner each time. Read rights come from the ACL
 * carried by a data type's create operation.
 * <p>
 * Run: {@code mvn -q test-compile exec:java -Dexec.mainClass=com.naver.kaleido.KaleidoServerStub
 * -Dexec.args="18080 master-key"}, or {@link #start(int, String)} and {@link #stop()} in-process.
 */
public class KaleidoServerStub {
    static final Logger log = LoggerFactory.getLogger(KaleidoServerStub.class);

    private final Server server;
    private final String masterKey;
    private final Map<Integer, Client> clients = new HashMap<>();
    private final Map<String, Workspace> workspaces = new HashMap<>();
    private int lastNum = Integer.MIN_VALUE;

    private KaleidoServerStub(int port, String masterKey) {
        this.server = new Server(port);
        this.masterKey = masterKey;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]).server.join();
    }

    /**
     * Starts a server with empty state on the port; the master key is the one MasterAuth must give.
     */
    public static KaleidoServerStub start(int port, String masterKey) throws Exception {
        final KaleidoServerStub stub = new KaleidoServerStub(port, masterKey);
        WebSocketHandler push = new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.getPolicy().setIdleTimeout(60 * 60 * 1000);
                factory.setCreator(stub::connect);
            }
        };
        push.setHandler(stub.new Http());
        stub.server.setHandler(push);
        stub.server.start();
        log.info("Kaleido server stub listens on {}", port);
        return stub;
    }

    public void stop() throws Exception {
        server.stop();
    }

    private static final class Client {
        final int num;
        final PrivUid.Cuid cuid;
        final Dtuid owner;
        Session ws;
        final Set<Data> missed = new LinkedHashSet<>();

        Client(int num, PrivUid.Cuid cuid, Dtuid owner) {
            this.num = num;
            this.cuid = cuid;
            this.owner = owner;
        }
    }

    private static final class Workspace {
        final Map<String, Data> byKey = new HashMap<>();
        final Map<Dtuid, Data> byDtuid = new HashMap<>();
        final Map<String, Dtuid> users = new HashMap<>();
    }

    /**
     * A data type; the log index of an operation plus 1 is its server lamport.
     */
    private static final class Data {
        final Dtuid dtuid;
        final String key;
        final byte type;
        final short epoch;
        final FullDataTypeSpec spec;
        final int creator;
        final DataProperty prop;
        final List<Operation> log = new ArrayList<>();
        final List<Integer> authors = new ArrayList<>();
        final Map<Integer, Integer> lastSeq = new HashMap<>();
        final Set<Integer> subs = new HashSet<>();
        boolean deleted;

        Data(OpQueuePack p, int creator, DataProperty prop) {
            this.dtuid = p.getDtuid();
            this.key = p.getKey();
            this.type = p.getType();
            this.epoch = p.getEpoch();
            this.spec = p.getTypeSpec();
            this.creator = creator;
            this.prop = prop;
        }

        int seqOf(int num) {
            Integer seq = lastSeq.get(num);
            return seq == null ? Integer.MIN_VALUE : seq;
        }
    }

    /**
     * The signed-in user of a request.
     */
    private static final class Who {
        final String userId;
        final UserType type;
        final Dtuid owner;

        Who(String userId, UserType type) {
            this.userId = userId;
            this.type = type;
            this.owner = uidOf(type.code() + ":" + userId);
        }
    }

    static Dtuid uidOf(String name) {
        return Dtuid.fromString(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString());
    }

    /**
     * Returns null for a wrong master key. A login cookie, bearer token or NEOID token is taken as
     * the user id as it is; without any credential the user is anonymous.
     */
    private Who signIn(HttpServletRequest req) {
        String key = req.getHeader("X-KALEIDO-master-key");
        if (key != null) {
            return key.equals(masterKey) ? new Who("master", UserType.MASTER) : null;
        }
        String id = null;
        if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if (cookie.getName().equals("NID_AUT")) id = cookie.getValue();
            }
        }
        String bearer = req.getHeader("Authorization");
        if (id == null && bearer != null) id = bearer.substring("Bearer ".length());
        if (id == null) id = req.getHeader("X-NEOID-access-token");
        return id == null ? new Who("", UserType.ANONYMOUS) : new Who(id, UserType.NORMAL);
    }

    private class Http extends AbstractHandler {
        @Override
        public void handle(String target, org.eclipse.jetty.server.Request base, HttpServletRequest req,
                           HttpServletResponse resp) throws IOException {
            base.setHandled(true);
            String uri = req.getRequestURI();
            int at = uri.indexOf("/workspaces/"), end = uri.indexOf("/requests/");
            Request msg = Request.decode(IO.readBytes(req.getInputStream()));
            Who who = signIn(req);
            List<Runnable> pushes = new ArrayList<>();
            Object out;
            if (at < 0 || end < at || msg == null) {
                out = HttpServletResponse.SC_BAD_REQUEST;
            } else if (who == null) {
                out = HttpServletResponse.SC_UNAUTHORIZED;
            } else {
                synchronized (KaleidoServerStub.this) {
                    out = answer(uri.substring(at + "/workspaces/".length(), end), who, msg, pushes);
                }
            }
            log.info("{} {} -> {}", uri, msg, out);
            if (out instanceof Integer) {
                resp.setStatus((Integer) out);
                return;
            }
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("application/kaleido");
            if (out != null) resp.getOutputStream().write(((Request) out).toBytes());
            for (Runnable push : pushes) {
                push.run();
            }
        }
    }

    /**
     * Returns the reply message, null for an empty 200, or an Integer HTTP status.
     */
    private Object answer(String workspaceKey, Who who, Request msg, List<Runnable> pushes) {
        Workspace ws = workspaces.computeIfAbsent(workspaceKey, k -> new Workspace());
        if (who.type == UserType.NORMAL) ws.users.put(who.userId, who.owner);
        if (msg instanceof PrivProtocol.ClientCreate) {
            PrivProtocol.ClientCreate create = (PrivProtocol.ClientCreate) msg;
            Client client = null;
            for (Client c : clients.values()) {
                if (c.cuid.equals(create.cuid)) client = c;
            }
            if (client == null) {
                client = new Client(++lastNum, create.cuid, who.owner);
                clients.put(client.num, client);
            }
            return new PrivProtocol.ClientCreateReply(client.num, PrivProtocol.ClientCreateReply.CODES.OK,
                    System.currentTimeMillis(), client.owner);
        }
        Client client = clients.get(msg.getClientNum());
        if (client == null) return HttpServletResponse.SC_NOT_FOUND;
        if (msg instanceof PrivProtocol.ClientActivate) {
            PrivProtocol.ClientActivate activate = (PrivProtocol.ClientActivate) msg;
            byte code = !client.cuid.equals(activate.cuid) ? PrivProtocol.ClientActivateReply.CODES.ERR_NOT_MATCHED_CUID
                    : !client.owner.equals(who.owner) ? PrivProtocol.ClientActivateReply.CODES.ERR_NOT_MATCHED_OWNER
                    : PrivProtocol.ClientActivateReply.CODES.OK;
            return new PrivProtocol.ClientActivateReply(client.num, code);
        }
        if (msg instanceof PrivProtocol.ClientInactivate) return null;
        if (msg instanceof PrivProtocol.ClientUserQuery) {
            PrivProtocol.ClientUserQuery query = (PrivProtocol.ClientUserQuery) msg;
            Dtuid uid = ws.users.get(query.userId);
            if (uid == null && query.makeIfNotExist) {
                ws.users.put(query.userId, uid = new Who(query.userId, UserType.NORMAL).owner);
            }
            return uid == null ? HttpServletResponse.SC_NOT_FOUND
                    : new PrivProtocol.ClientUserQueryReply(client.num, uid, query.userId);
        }
        if (!(msg instanceof PrivProtocol.ClientPushPull)) return HttpServletResponse.SC_BAD_REQUEST;
        PrivProtocol.ClientPushPull pushPull = (PrivProtocol.ClientPushPull) msg;
        List<OpQueuePack> replies = new ArrayList<>();
        Set<Data> changed = new LinkedHashSet<>();
        for (OpQueuePack pack : pushPull.opQueuePacks) {
            replies.add(pushPull(ws, client, who, pack, changed));
        }
        for (Data d : changed) {
            for (int num : d.subs) {
                Client sub = clients.get(num);
                if (num == client.num) continue;
                if (sub.ws == null || !sub.ws.isOpen()) {
                    sub.missed.add(d);
                    continue;
                }
                Session session = sub.ws;
                byte[] bytes = pushOnly(sub.num, Collections.singleton(d));
                pushes.add(() -> session.getRemote().sendBytesByFuture(ByteBuffer.wrap(bytes)));
            }
        }
        return new PrivProtocol.ClientPushPullReply(client.num, pushPull.pushPullId, replies);
    }

    /**
     * Handles one pack of a push-pull in order: attach, create, then the operations.
     */
    private OpQueuePack pushPull(Workspace ws, Client c, Who who, OpQueuePack p, Set<Data> changed) {
        Data d = ws.byKey.get(p.getKey());
        if (p.hasAttachBit() && d != null) {
            if (d.type != p.getType()) return error(p, FullDataResult.ERR_ATTACH_WRONG_TYPE);
            if (!d.prop.isReadable(who.owner, who.type)) return error(p, FullDataResult.ERR_NOT_ATTACHED_NO_AUTHORTY);
            if (p.hasCreateBit()) d.lastSeq.put(c.num, Math.max(d.seqOf(c.num), p.getCheckPoint().getSeq()));
            d.subs.add(c.num);
            return new OpQueuePack(d.dtuid, d.key, d.type, p.getEpoch(), new OpQueue(new LinkedList<>(d.log)),
                    new CheckPoint(d.log.size(), d.seqOf(c.num)), OpQueuePack.BIT_ATTACH, d.spec);
        }
        if (p.hasAttachBit() && !p.hasCreateBit()) return error(p, FullDataResult.ERR_NOT_EXIST);
        d = ws.byDtuid.get(p.getDtuid());
        if (p.hasCreateBit()) {
            if (d != null && d.creator != c.num) return error(p, FullDataResult.ERR_CREATE_DUPLICATE_DTUID);
            if (d == null && ws.byKey.containsKey(p.getKey())) return error(p, FullDataResult.ERR_CREATE_KEY_USED);
            if (d == null && p.hasDeleteBit()) {
                return new OpQueuePack(p.getDtuid(), p.getKey(), p.getType(), p.getEpoch(), new OpQueue(),
                        p.getCheckPoint(), OpQueuePack.BIT_DELETE, p.getTypeSpec());
            }
            if (d == null) {
                d = new Data(p, c.num, ((CreateOperation) p.peek()).getProperty());
                ws.byKey.put(d.key, d);
                ws.byDtuid.put(d.dtuid, d);
            }
        }
        if (d == null) return error(p, FullDataResult.ERR_NOT_EXIST);
        d.subs.add(c.num);
        int last = d.seqOf(c.num), before = d.log.size();
        for (Operation op : p.getOpQueue()) {
            if (op.getSeq() <= last) continue;
            if (op.getSeq() != last + 1) break;
            last = op.getSeq();
            if (d.deleted) continue;
            d.log.add(op);
            d.authors.add(c.num);
            if (op instanceof DeleteOperation) {
                d.deleted = true;
                ws.byKey.remove(d.key);
            }
        }
        d.lastSeq.put(c.num, last);
        if (d.log.size() > before) changed.add(d);
        OpQueue others = new OpQueue();
        for (int i = (int) Math.min(p.getCheckPoint().getLamport(), d.log.size()); i < d.log.size(); i++) {
            if (d.authors.get(i) != c.num) others.append(d.log.get(i));
        }
        byte summary = OpQueuePack.BIT_NORMAL;
        if (p.hasDetachBit()) {
            summary |= OpQueuePack.BIT_DETACH;
            d.subs.remove(c.num);
        }
        if (p.hasDeleteBit() && d.deleted) summary |= OpQueuePack.BIT_DELETE;
        return new OpQueuePack(p.getDtuid(), p.getKey(), d.type, p.getEpoch(), others, new CheckPoint(d.log.size(), last),
                summary, d.spec);
    }

    private static OpQueuePack error(OpQueuePack p, FullDataResult result) {
        OpQueue q = new OpQueue();
        q.append(new ErrorOperation(result));
        return new OpQueuePack(p.getDtuid(), p.getKey(), p.getType(), p.getEpoch(), q, p.getCheckPoint(),
                OpQueuePack.BIT_ERROR, p.getTypeSpec());
    }

    /**
     * A ServerPushOnly telling the client the server lamport of each data type, so that it pulls.
     */
    private static byte[] pushOnly(int num, Set<Data> datas) {
        List<OpQueuePack> packs = new ArrayList<>();
        for (Data d : datas) {
            packs.add(new OpQueuePack(d.dtuid, d.key, d.type, d.epoch, new OpQueue(),
                    new CheckPoint(d.log.size(), Integer.MIN_VALUE), OpQueuePack.BIT_NORMAL, d.spec));
        }
        return new PrivProtocol.ServerPushOnly(num, packs).toBytes();
    }

    /**
     * The WebSocket upgrade: the connection of a known client is its activation. Pushes it missed
     * while it had no connection are sent once it connects.
     */
    private Object connect(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
        Who who = signIn(req.getHttpServletRequest());
        String num = req.getHeader("X-KALEIDO-client-num");
        Client client;
        synchronized (this) {
            client = num == null ? null : clients.get(Integer.valueOf(num));
        }
        try {
            if (who == null) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "wrong master key");
                return null;
            }
            if (client == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "unknown client");
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return new Push(client);
    }

    private class Push extends WebSocketAdapter {
        final Client client;
        Session session;

        Push(Client client) {
            this.client = client;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            byte[] missed = null;
            synchronized (KaleidoServerStub.this) {
                this.session = session;
                client.ws = session;
                if (!client.missed.isEmpty()) missed = pushOnly(client.num, client.missed);
                client.missed.clear();
            }
            session.getRemote().sendBytesByFuture(ByteBuffer.wrap(new PrivProtocol.ClientActivateReply(client.num,
                    PrivProtocol.ClientActivateReply.CODES.OK).toBytes()));
            if (missed != null) session.getRemote().sendBytesByFuture(ByteBuffer.wrap(missed));
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            synchronized (KaleidoServerStub.this) {
                if (client.ws == session) client.ws = null;
            }
        }
    }
}
