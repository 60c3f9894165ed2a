/*
 * Keeps the library-wide static state: the one Context, the StorageManager it provides, and the
 * map of live clients. The public manager class forwards every call here, and checkInit makes each
 * one except init fail until init has set the context. doGetClient fills activeClients and
 * removeClient empties it, both using the key from getKeyForClient. The delete and list helpers
 * open a workspace's storage through the StorageManager and close it again before returning.
 */
package com.naver.kaleido;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * KaleidoManager 객체의 inner functions (not APIs)
 */
abstract class KaleidoManagerImpl {
  /**
   * The anonymous subclass's enclosing class is KaleidoManagerImpl, so the logger is named after
   * this class.
   */
  final static Logger log = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
  /**
   * Null means init has not run; checkInit tests it.
   */
  private static Context context = null;
  private static StorageManager storageManager;
  /**
   * Live clients, keyed by workspace key plus hashed client key, so a repeated getClient returns
   * the same instance.
   */
  static final Map<String, KaleidoClientImpl> activeClients = new HashMap<>();

  protected static <C extends Context> void init(@Nonnull C context, String databasePassword) {
    log.info("KaleidoManager.init =======================================================================================================>");

    // A repeat init only swaps the context. The config and the StorageManager from the first call
    // stay, and this call's databasePassword is ignored.
    if (KaleidoManagerImpl.context != null) {
      KaleidoManagerImpl.context = context;
      return;
    }

    KaleidoManagerImpl.context = context;

    /* Config load */
    try {
      Config.load(Config.class, KaleidoManagerImpl.context.getConfig());
    } catch (UnsupportedEncodingException | IllegalAccessException e) {
      // A config load failure is only logged; init still creates the StorageManager.
      log.error("[KALEIDO] Could not loaded a configuration.", e);
    }

    storageManager = KaleidoManagerImpl.context.getStorageManager(databasePassword);
  }

  /**
   * Kaleido client를 생성/반환한다. Kaleido client는 Kaleido 상의 각종 자료를 생성/검색/데이터 변경 등을 위한 instance이다.
   */
  protected static KaleidoClient doGetClient(@Nonnull Authentication auth, @Nonnull String workspaceKey, @Nonnull String clientKey) {
    checkInit();

    final ClientId clientId;
    final PrivAuthentication privAuth = PrivAuthentication.create(auth, workspaceKey);
    final String clientKeyHash = PrivTransform.Transform.sha256(clientKey);
    final String mapKey = getKeyForClient(workspaceKey, clientKeyHash);

    // A live client is reused only if its owner type passes the auth check, otherwise the call
    // throws.
    KaleidoClientImpl clientImpl = activeClients.get(mapKey);
    if (clientImpl != null) {
      if (AuthValidator.checkAuthType(clientImpl.getClientId().getOwnerType(), auth)) {
        return clientImpl;
      } else {
        throw new KaleidoRuntimeException("improper authentication is set.");
      }
    }

    Storage storage = getStorage(workspaceKey);
    RecordClient rcl = storage.loadClient(clientKeyHash);

    // No stored record means a new local ClientId from the hash and the caller's owner type. A
    // stored record keeps its ClientId but must still pass the same auth check.
    if (rcl == null) {
      clientId = ClientId.createLocal(clientKeyHash, auth.getOwnerType()); // storage에 저장된 client가 없으므로 local client 생성

    } else {  // storage에 저장된 client가 있을 때
      clientId = rcl.getClientId(); // client key를 기준으로 database로부터 읽은 rcl 객체의 clientId를 사용한다

      // 저장된 client의 인증 타입과 전달된 인증 정보가 맞는지 확인한다.
      if (!AuthValidator.checkAuthType(clientId.getOwnerType(), auth)) {
        throw new KaleidoRuntimeException("improper authentication is set.");
      }
    }

    clientImpl = new KaleidoClientImpl(clientId, privAuth, workspaceKey, storage);
    // The client is registered only after init returns, so a failing init leaves the map
    // unchanged.
    clientImpl.init();
    activeClients.put(mapKey, clientImpl);

    return clientImpl;
  }

  static Class getInitializedClass() {
    return context == null ? null : context.getInitializedClass();
  }

  /**
   * The two keys are joined with no separator.
   */
  static String getKeyForClient(String workspaceKey, String clientKey) {
    return workspaceKey + clientKey;
  }

  /**
   * This must rebuild the same key doGetClient stored, or removeClient would leave the entry in
   * the map.
   */
  static String getKeyForClient(KaleidoClientImpl clientImpl) {
    return getKeyForClient(clientImpl.getWorkspaceKey(), clientImpl.getName());
  }

  static void checkInit() {
    if (context == null) {
      throw new KaleidoRuntimeException("Call KaleidoManager.init() method before creating Kaleido client");
    }
  }

  static boolean checkContext(Class<? extends Context> c) {
    checkInit();
    return c.isInstance(context);
  }

  static WebSocket createConnection(PrivAuthentication auth) {
    checkInit();
    return context.createWebSocket(auth);
  }

  protected static boolean removeClient(KaleidoClient kclient) {
    checkInit();
    KaleidoClientImpl clientImpl = (KaleidoClientImpl) kclient;
    // A removed client has no id left to make its key from, so it is looked up as an instance.
    if (activeClients.containsValue(clientImpl)) {
      activeClients.remove(getKeyForClient(clientImpl));
      clientImpl.destroy();
      storageManager.close(clientImpl.getWorkspaceKey());
      return true;
    }
    return false;
  }


  /**
   * <pre>
   * workspace 내의 client list를 반환한다.
   */
  protected static List<String> doGetLocalClientList(String workspaceKey) {
    checkInit();
    // getStorageIfExist does not create a workspace, so a missing one yields an empty list.
    // Storage that was opened is closed after the list is read.
    Storage storage = storageManager.getStorageIfExist(workspaceKey);
    if (storage == null) {
      return new ArrayList<>();
    }
    List<String> clients = storage.getClientList();
    storageManager.close(workspaceKey);
    return clients;
  }

  /**
   * <pre>
   * 사용 중이지 않은 Kaleido client를 local db에서 삭제한다.
   */
  protected static boolean doDeleteLocalClient(String workspaceKey, String clientKey) {
    checkInit();
    final Storage storage;
    final RecordClient rcl;
    final String clientKeyHash;
    final String mapKey;

    if (storageManager.existStorage(workspaceKey)) {

      /* KaleidoClientImpl이 사용 중일 때 : 삭제하지 않음
       * KaleidoClientImpl이 없을 때 : local storage만 삭제 */

      clientKeyHash = PrivTransform.Transform.sha256(clientKey);
      mapKey = getKeyForClient(workspaceKey, clientKeyHash);
      // An active client is not deleted; only stored records of unused clients are removed.
      if (activeClients.get(mapKey) != null) {
        log.warn("Cannot delete Kaleido client; the client is in use.");
        return false;
      }
      // storage에서 clientId를 얻어서 로컬 데이터 삭제
      storage = storageManager.getStorageIfExist(workspaceKey);
      if (storage != null) {
        rcl = storage.loadClient(clientKeyHash);
        // Each path that opened the storage closes it before returning.
        if (rcl == null) {  // 삭제하려는 client 정보가 없음
          storageManager.close(workspaceKey);
          return false;
        }
        storage.deleteClient(rcl.getClientId());
        storageManager.close(workspaceKey);
        return true;
      }
    }
    return false;
  }

  protected static boolean doDeleteLocalWorkspace(String workspaceKey) {
    checkInit();
    // A loaded workspace is refused so its open storage is not removed.
    if (storageManager.isLoaded(workspaceKey)) {
      log.warn("Cannot clear workspace; the workspace \"{}\" is in use.", workspaceKey);
      return false;
    }

    return storageManager.removeStorage(workspaceKey);
  }


  static Storage getStorage(String storageName) {
    checkInit();
    return storageManager.getStorage(storageName);
  }

  static void deleteDatabase(String storageName) {
    checkInit();
    storageManager.removeStorage(storageName);
  }
}
