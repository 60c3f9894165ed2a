/*
 * Implements the Kaleido client by tying together a storage, a DataManager, a PushPullTask and a
 * pluggable SyncAgent around a volatile online/offline state. Callers run init after construction
 * and then connect. Connect hands the agent to a ConnectCall, which runs on its own thread and
 * either creates the client on the server or activates it, depending on whether a client number
 * was assigned. Server replies arrive through the RequestHandlers, which apply pushed and pulled
 * operation packs to the DataManager or record an activation error. Every connect outcome passes
 * through finishWithCode, which keeps only the first result of each attempt, and destroy
 * disconnects before releasing components.
 */
package com.naver.kaleido;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class KaleidoClientImpl implements KaleidoClient {
    /**
     * The anonymous Object subclass yields this class through getEnclosingClass, so the logger is
     * named for KaleidoClientImpl.
     */
    final
    static Logger log = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());

    // components
    private ClientId cid;
    /**
     * This field is volatile so that isConnected, connect and disconnect on other threads see
     * writes made by the connect thread. It starts OFFLINE and becomes ONLINE only through a
     * successful create or activate.
     */
    private volatile ClientState state;
    private Storage storage;
    private String workspaceKey;
    private KaleidoUser owner;
    private PrivAuthentication privAuthentication;
    /**
     * It starts with no public permissions, and the getter and setter pass new KaleidoAcl
     * instances built from it, so the field object itself is never handed out.
     */
    private KaleidoAcl defaultAcl;

    private SyncAgent syncAgent;
    private DataManager dataManager;

    /**
     * These handlers are built once in the constructor and handed to each new SyncAgent in
     * setSyncAgent. Their methods read dataManager and connectCall when called, not when created.
     */
    private RequestHandlers requestHandlers;

    private PushPullTask pushPullTask;
    /**
     * A single ConnectCall is reused by every connect, and its phase flag lets only one attempt
     * run at a time.
     */
    private ConnectCall connectCall;


    KaleidoClientImpl(ClientId cid, PrivAuthentication authentication, String workspaceKey, Storage storage) {
        requestHandlers = new RequestHandlers() {
            @Override
            public void handleServerPushOnly(PrivProtocol.ServerPushOnly msg) {
                // Applies operation packs that the server pushed without a request from this
                // client.
                dataManager.applyServerPushOnly(msg.opQueuePackMap);
            }

            @Override
            public void handleClientActivateReply(PrivProtocol.ClientActivateReply msg) {
                log.info(headL() + "receives REQ: {}", msg);
                // OK records nothing, so the result from sendClientActivate is what connect
                // reports. Each error is recorded through finishWithCode, and if that happens
                // before handleErrorCode runs, the error is the result kept for the attempt.
                switch (msg.code) {
                    case PrivProtocol.ClientActivateReply.CODES.OK:
                        return;
                    case PrivProtocol.ClientActivateReply.CODES.ERR_INVALID_SYNCAGENT:
                        connectCall.finishWithCode(new OnConnect(
                                getClient(),
                                OnConnect.Code.ERR_INVALID_SYNCAGENT,
                                syncAgent.getSyncType().name() + " syncAgent is invalid."));
                        break;
                    case PrivProtocol.ClientActivateReply.CODES.ERR_INVALID_CUID:
                        connectCall.finishWithCode(new OnConnect(
                                getClient(),
                                OnConnect.Code.ERR_INVALID_CUID,
                                "Client \"" + getClientId().getLocalKey() + "\" has been deleted in the Kaleido Cloud."));
                        break;
                    case PrivProtocol.ClientActivateReply.CODES.ERR_NOT_MATCHED_CUID:
                        connectCall.finishWithCode(new OnConnect(
                                getClient(),
                                OnConnect.Code.ERR_NOT_MATCHED_CUID,
                                "Encountered internal error."));
                        break;
                    case PrivProtocol.ClientActivateReply.CODES.ERR_NOT_MATCHED_OWNER:
                        connectCall.finishWithCode(new OnConnect(
                                getClient(),
                                OnConnect.Code.ERR_NOT_MATCHED_OWNER,
                                "Authenticated user is invalid"));
                        break;
                    default:
                        connectCall.finishWithCode(new OnConnect(
                                getClient(),
                                OnConnect.Code.ERR_INTERNAL,
                                "Unexpected case."));
                }
            }

            @Override
            public void handleClientPushPullReply(PrivProtocol.ClientPushPullReply msg) {
                dataManager.applyOpQueuePackList(msg.opQueuePacks);
            }
        };
        this.cid = cid;
        this.state = ClientState.OFFLINE;
        // The PushPullTask must exist before the DataManager, which receives it; it is later
        // handed to each SyncAgent as well.
        pushPullTask = new PushPullTask(cid);
        this.storage = storage;
        this.dataManager = new DataManager(cid, storage, this.pushPullTask);
        this.connectCall = new ConnectCall();
        this.workspaceKey = workspaceKey;
        this.owner = new KaleidoUser();
        this.privAuthentication = authentication;
        // Gives the authentication a back reference to this client.
        authentication.setClient(this);
        this.defaultAcl = KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_NONE);
    }

    /**
     * Necessary initialization
     *
     */
    void init() {
        // insert the client info to the storage
        if (cid.getKey() == null) {
            // Only a client without a key gets a fresh row. Any row for this id is removed first,
            // then one row is inserted with the current time as both time stamps and the code of
            // the OFFLINE state set by the constructor.
            storage.deleteClient(cid);
            storage.insertClient(cid, System.currentTimeMillis(), System.currentTimeMillis(), state.getCode());
        }

        // Prefetch DataType from Storage.
        dataManager.prefetchAllDatatypes();

        // Sets OFFLINE again, which also logs the state.
        setState(ClientState.OFFLINE);
    }

    String headL() {
        ClientId clientId = cid;
        // Casting to long before subtracting Integer.MIN_VALUE shifts the signed number onto
        // 0..4294967295 without overflow. For example, Integer.MIN_VALUE prints as 0, -2147483647
        // as 1 and 0 as 2147483648; a null id also prints 0.
        long clientNum = (long) (clientId != null ? clientId.getNum() : Integer.MIN_VALUE) - Integer.MIN_VALUE;
        return "|C#" + clientNum + "|[]| ";
    }


    synchronized void destroy() {
        // disconnect runs first because it still needs syncAgent and the state. The components are
        // then released, so methods that read these fields will see null afterwards.
        disconnect();

        // referred from components
        dataManager.destroy();
        dataManager = null;
        pushPullTask.finish();
        pushPullTask = null;

        // free components
        storage = null;

        // variables
        cid = null;
    }

    /**
     * If the sever does not allocate a clientID to this clientImpl, it has to send a CreateCall Msg.
     */
    void sendClientCreate() {
        // Sends the local cuid and the agent's type, so the agent must already be installed, which
        // ConnectCall does through setSyncAgent before this runs.
        PrivProtocol.ClientCreate msg = new PrivProtocol.ClientCreate(cid.getCuid(), syncAgent.getType());

        RequestSendResult result = syncAgent.sendRequest(msg);
        if (result.code == OnSync.OK) {
            // On OK the reply carries the assigned number and owner, which must be stored before
            // the result is reported. An error code in the reply is recorded first and kept.
            handleClientCreateReply((PrivProtocol.ClientCreateReply) result.reply);
        }
        handleErrorCode(result.code);
    }

    /**
     * If the client already got a server clientID, then it just active the client to the server.
     * The reconnect functionality just uses sendClientActivate.
     */
    void sendClientActivate() {
        // Marks the agent online for this id, then blocks on the agent's network future until
        // activation settles. The state follows the result, so a failed activation leaves the
        // client OFFLINE.
        syncAgent.setOnline(cid);
        final OnSync syncEvent;
        try {
            syncEvent = syncAgent.getNetworkFuture().get();
            setState(syncEvent.isOk() ? ClientState.ONLINE : ClientState.OFFLINE);
            handleErrorCode(syncEvent);
        } catch (Exception e) {
            log.info("Fail to activate client : " + e.getMessage());
            connectCall.finishWithCode(new OnConnect(
                    this,
                    OnConnect.Code.ERR_INTERNAL,
                    syncAgent.getSyncType().name() + " syncAgent fail to activate client."));
        }
    }

    /**
     * Maps a sync result to a connect code: only OK and ERR_AUTHENTICATION keep their own meaning,
     * and every other value becomes ERR_INTERNAL with a message naming the cause. For example,
     * ERR_TIMEOUT with an agent of type X produces ERR_INTERNAL and "time out for X syncAgent.".
     */
    void handleErrorCode(OnSync syncEvent) {
        OnConnect.Code code;
        String msg;
        switch (syncEvent) {
            case OK:
                code = OnConnect.Code.OK;
                msg = "Connected successfully for ";
                break;
            case ERR_NETWORK_FAIL:
                code = OnConnect.Code.ERR_INTERNAL;
                msg = "fail to connect for ";
                break;
            case ERR_TIMEOUT:
                code = OnConnect.Code.ERR_INTERNAL;
                msg = "time out for ";
                break;
            case ERR_CLIENT_CORRUPTED:
                code = OnConnect.Code.ERR_INTERNAL;
                msg = "client is corrupted for ";
                break;
            case ERR_AUTHENTICATION:
                code = OnConnect.Code.ERR_AUTHENTICATION;
                msg = "fail to authenticate for ";
                break;
            default:
                code = OnConnect.Code.ERR_INTERNAL;
                msg = "internal error for ";
        }
        // If a reply handler already recorded an error for this attempt, finishWithCode drops this
        // result.
        connectCall.finishWithCode(new OnConnect(this, code, msg + syncAgent.getSyncType().name() + " syncAgent."));
    }

    void handleClientCreateReply(PrivProtocol.ClientCreateReply msg) {
        // Error codes record a connect result and leave the state and storage untouched. Because
        // finishWithCode keeps the first result, the code that sendClientCreate passes afterwards
        // is ignored.
        switch (msg.code) {
            case PrivProtocol.ClientCreateReply.CODES.OK:
                // The assigned number and owner are set on the shared id first, so that
                // storage.updateClient and the DataManager see the assigned values.
                cid.setNum(msg.getClientNum());
                cid.setOwner(msg.owner);
                owner.setUid(msg.owner);
                storage.updateClient(cid, msg.createTime, owner.getUid().toBytes());
                dataManager.updateClientId();
                // ONLINE is set before the agent goes online; the OK result itself is recorded
                // afterwards by handleErrorCode in sendClientCreate.
                setState(ClientState.ONLINE);
                log.info(headL() + "Client Created: {} with {}", cid, syncAgent.toString());
                if (syncAgent != null) syncAgent.setOnline(cid);
                return;
            case PrivProtocol.ClientCreateReply.CODES.ERR_INVALID_SYNCAGENT:
                connectCall.finishWithCode(new OnConnect(
                        this,
                        OnConnect.Code.ERR_INVALID_SYNCAGENT,
                        "Invalid sync agent."));
                break;
            case PrivProtocol.ClientCreateReply.CODES.ERR_NOT_MATCHED_AUTHENTICATION:
                connectCall.finishWithCode(new OnConnect(
                        this,
                        OnConnect.Code.ERR_NOT_MATCHED_AUTHENTICATION,
                        "Authenticated user is not matched."));
                break;
            default:
                connectCall.finishWithCode(new OnConnect(
                        this,
                        OnConnect.Code.ERR_INTERNAL,
                        "Unexpected case."));
        }
    }

    @Override
    public <T extends KaleidoDataType> T getDataType(@Nonnull String key) {
        return getDataType(key, null);
    }

    @Override
    public <T extends KaleidoDataType> T getDataType(@Nonnull String key, DataHandler<? extends KaleidoDataType> handler) {
        return doGetDataType(key, null, null, handler);
    }

    <T extends KaleidoDataType> T doGetDataType(
            @Nonnull String key,
            DataType type,
            final PrivDataTypeSpec.FullDataTypeSpec ft,
            DataHandler<? extends KaleidoDataType> handler) {
        // This cast is unchecked: the T the caller chooses must match what the DataManager returns
        // for the key, or a ClassCastException appears where the result is used.
        return (T) dataManager.getDatatype(key, type, ft, handler);
    }

    @Override
    public int sizeOfDataTypes() {
        return dataManager.sizeOfAttachedData();
    }

    @Override
    public boolean contains(@Nonnull String key) {
        return dataManager.contains(key);
    }

    @Override
    public boolean contains(@Nonnull KaleidoDataType datatype) {
        // Looks up by key only, so any datatype with the same key counts as contained.
        return dataManager.contains(datatype.getKey());
    }

    void createKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl kd) {
        dataManager.createKaleidoData(kd);
    }

    void attachKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl kd) {
        dataManager.attachKaleidoData(kd);
    }

    @Override
    public Future<OnSync> sync(BasicHandler<OnSync> handler) {
        if (syncAgent == null) {
            // Without an agent, no sync is attempted and the future carries ERR_NETWORK_FAIL; the
            // handler is passed along with it.
            SimpleFutureCall<OnSync> future = new SimpleFutureCall<OnSync>(OnSync.ERR_NETWORK_FAIL);
            return future.getFuture(handler);
        }
        return syncAgent.sync(handler);
    }

    @Override
    public Set<String> getKeySetOfAttachedDataTypes() {
        return dataManager.getKeySetOfAttachedDataTypes();
    }

    @Override
    public Map<String, KaleidoDataType> getAndLoadAllDataTypes() {
        return dataManager.getAndLoadAllDataTypes();
    }

    @Override
    public Future<OnSync> sync() {
        return sync(null);
    }

    @Override
    public boolean isConnected() {
        return state == ClientState.ONLINE;
    }

    @Override
    public String getName() {
        return cid.getLocalKey();
    }

    @Override
    public String getWorkspaceKey() {
        return workspaceKey;
    }

    @Override
    public Authentication getAuthentication() {
        return privAuthentication.getAuthentication();
    }

    @Override
    public void setAuthentication(Authentication authentication) {
        // A null is rejected, and the new authentication must fit the owner type recorded in the
        // client id. A live agent is updated too, so its later requests use the new
        // authentication.
        if(authentication == null) throw new KaleidoRuntimeException("the authentication is null.");
        if(!AuthValidator.checkAuthType(this.getClientId().getOwnerType(), authentication)){
            throw new KaleidoRuntimeException("improper authentication is set.");
        }
        privAuthentication.setAuthentication(authentication);
        if(syncAgent != null) syncAgent.setAuthentication(privAuthentication);
    }

    @Override
    public String getSyncType() {
        if(syncAgent != null) {
            return syncAgent.getSyncType().name();
        } else {
            return "NONE";
        }
    }

    @Override
    public String toString() {
        // getState is synchronized, so formatting briefly takes this client's lock; after destroy,
        // the DataManager part prints as null.
        return String.format("Kaleido Client [Workspace key : %s, State : %s] %s",
                workspaceKey, getState().name(), dataManager);
    }

    boolean isServerAuthorized() {
        // NOT_ASSIGNED means the server has not yet assigned a client number.
        return cid.getNum() != ClientId.NOT_ASSIGNED;
    }

    ClientId getClientId() {
        return cid;
    }

    synchronized ClientState getState() {
        return state;
    }
    /**
     * The write goes to the volatile field and is logged as old and new state. Calling this before
     * state has a value would fail on older.name(), which is why the constructor assigns OFFLINE
     * directly.
     */
    void setState(ClientState newState) {
        ClientState older = state;
        state = newState;
        log.info(headL() + "changes state {} -> {}", older.name(), state.name());
    }

    @Override
    public Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
        // Only an ONLINE client is disconnected first; otherwise connect decides, and it may
        // report that the current agent is still online.
        if (state == ClientState.ONLINE) disconnect();
        return connect(syncAgent, handler);
    }
    @Override
    public Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent) {
        return reconnect(syncAgent, null);
    }

    @Override
    public Future<OnConnect> connect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
        // An agent that is already online is kept: the attempt is answered with OK at once, and
        // the passed agent is neither installed nor initialised, although the message names the
        // passed agent's type.
        if (this.syncAgent != null && this.syncAgent.isOnline()) {
            OnConnect onConnect =
                    new OnConnect(
                            this,
                            OnConnect.Code.OK,
                            syncAgent.getSyncType().name() + " syncAgent has already connected.");
            SimpleFutureCall<OnConnect> future =
                    new SimpleFutureCall<OnConnect>(onConnect);
            return future.getFuture(handler);
        }
        // Otherwise the shared ConnectCall either starts an attempt or joins the one already
        // running.
        return connectCall.getFuture(syncAgent, handler);
    }

    @Override
    public Future<OnConnect> connect(@Nonnull SyncAgent syncAgent) {
        return connect(syncAgent, null);
    }

    @Override
    public Future<UserQueryResult> queryUser(String userId) {
        return queryUserForMasterUser(userId, false, null);
    }

    @Override
    public Future<UserQueryResult> queryUser(String userId, BasicHandler<UserQueryResult> handler) {
        return queryUserForMasterUser(userId, false, handler);
    }

    @Override
    public Future<UserQueryResult> queryUserForMasterUser(String userId, boolean makeIfNotExist, BasicHandler<UserQueryResult> handler) {
        // Queries need a connected client; otherwise null is returned instead of a future, so
        // callers must check for it.
        if (this.isConnected()) {
            return new UserQueryCall().getFuture(userId, makeIfNotExist, handler);
        } else {
            return null;
        }
    }

    /**
     * Each query gets its own instance and a single-thread executor; calling shutdown right after
     * submit lets that thread end once the query is done.
     */
    private class UserQueryCall implements Callable<UserQueryResult> {
        private Future<UserQueryResult> future;
        private boolean makeIfNotExist;
        private String userId;

        BasicHandler<UserQueryResult> handler = null;

        Future<UserQueryResult> getFuture(String userId, boolean makeIfNotExist, BasicHandler<UserQueryResult> handler) {
            this.handler = handler;
            this.userId = userId;
            this.makeIfNotExist = makeIfNotExist;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            future = executor.submit(this);
            executor.shutdown();
            return future;
        }

        @Override
        public UserQueryResult call() throws Exception {
            // Posts the query with this client's number and the shared authentication, bounded by
            // the configured timeout. An exception here fails the returned future, and the handler
            // is not called.
            final UserQueryResult result = UserQueryHttpRequest.post(
                    new PrivProtocol.ClientUserQuery(cid.getNum(), userId, makeIfNotExist),
                    privAuthentication,
                    Config.Kaleido.getTimeout());

            // The handler runs on a separate thread, so the returned future may complete before
            // the handler has run.
            if (handler != null) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.handle(result);
                    }
                });
                executor.shutdown();
            }

            return result;
        }
    }

    private class ConnectCall implements Callable<OnConnect> {
        /**
         * This field is volatile because callers that lose the phase race read it while spinning;
         * null means no attempt has published a future.
         */
        volatile Future<OnConnect> future;
        /**
         * Holds the result of the current attempt; it is reset at the start of call, and the first
         * value passed to finishWithCode is kept.
         */
        OnConnect onConnect;
        /**
         * A value of 1 means idle and 0 means an attempt is running; compareAndSet(1, 0) lets
         * exactly one caller start each attempt.
         */
        AtomicInteger phase = new AtomicInteger(1);

        BasicHandler<OnConnect> handler = null;

        Future<OnConnect> getFuture(SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
            this.handler = handler;
            if (phase.compareAndSet(1, 0)) {
                // The agent is installed and initialised before submit, so call finds it ready.
                setSyncAgent(syncAgent);
                ExecutorService executor = Executors.newSingleThreadExecutor();
                future = executor.submit(this);
                executor.shutdown();
                return future;
            } else {
                // wait until the running connect call has published its future
                Future<OnConnect> current;
                // Spins until the winner publishes its future; the winner assigns it right after
                // submit. A call that has already finished leaves none, and connect starts anew.
                do {
                    current = future;
                } while (current == null && phase.get() == 0);
                return current != null ? current : connect(syncAgent, handler);
            }
        }

        void finishWithCode(OnConnect onConnect) {
            // Only the first result of an attempt is kept; later reports, such as the code from
            // handleErrorCode after a reply error, do not overwrite it.
            if (this.onConnect == null) this.onConnect = onConnect;
        }

        @Override
        public OnConnect call() throws Exception {
            // Cleared so that a result from an earlier attempt cannot count for this one.
            onConnect = null;
            try {
                // A client with no server number is created on the server; one that has a number
                // is only activated.
                if (!isServerAuthorized()) {
                    sendClientCreate();
                } else {
                    sendClientActivate();
                }

                // onConnect holds what the first finishWithCode recorded during the send above.
                if (onConnect.isError()) {
                    // A failed connect releases the agent and leaves the client offline, so a
                    // later connect installs a fresh one.
                    unsetSyncAgent();
                    setState(ClientState.OFFLINE);
                }

                // The handler is run on a separate thread.
                if (handler != null) {
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(new ClientRunnable(handler, onConnect));
                    executor.shutdown();
                }
            } finally {
                // Resetting in finally lets a new connect start even if the send or notifying the
                // handler throws.
                phase.set(1);
                future = null;
            }

            // The future completes with this value only after phase and future have been reset in
            // the finally block.
            return this.onConnect;
        }
    }

    /**
     * A class to give a handler to the OnConnect
     *
     */
    private static class ClientRunnable implements Runnable {
        final BasicHandler<OnConnect> handler;
        final OnConnect result;

        ClientRunnable(BasicHandler<OnConnect> handler, OnConnect result) {
            this.handler = handler;
            this.result = result;
        }

        @Override
        public void run() {
            handler.handle(result);
        }
    }

    /**
     * Installs and prepares a new agent; in this class it is called only from
     * ConnectCall.getFuture, by the caller that won the phase race.
     */
    private void setSyncAgent(SyncAgent syncAgent) {
        this.syncAgent = syncAgent;
        this.syncAgent.init(privAuthentication);
        this.syncAgent.setPushPullTask(pushPullTask);
        this.syncAgent.setRequestHandlers(requestHandlers);
    }

    private void unsetSyncAgent() {
        // The agent is disposed before the reference is dropped, so callers must know syncAgent is
        // non-null, as disconnect checks.
        syncAgent.dispose();
        syncAgent = null;
    }

    @Override
    public void disconnect() {
        // An OFFLINE client is left as it is, agent included. Otherwise the agent is taken offline
        // and released before the state changes.
        if (state == ClientState.OFFLINE) {
            log.info(headL() + "Client has already been disconnected");
            return;
        }

        if (syncAgent != null) {
            syncAgent.setOffline();
            unsetSyncAgent();
        }

        setState(ClientState.OFFLINE);
    }

    @Override
    public KaleidoAcl getDefaultAcl() {
        // Hands out a new KaleidoAcl built from the stored one, so the caller never gets the field
        // object itself.
        return new KaleidoAcl(defaultAcl);
    }

    @Override
    public void setDefaultAcl(KaleidoAcl defaultAcl) {
        // Stores a new KaleidoAcl built from the argument rather than the caller's object.
        this.defaultAcl = new KaleidoAcl(defaultAcl);
    }

    /**
     * Lets the anonymous RequestHandlers pass the client where a plain this would refer to the
     * handler object.
     */
    KaleidoClient getClient() {
        return this;
    }
}
