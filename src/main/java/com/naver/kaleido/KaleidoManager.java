package com.naver.kaleido;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * <pre>
 * {@code KaleidoManager}는 {@link KaleidoClient} 로컬 instance의 생성/관리/삭제를 담당합니다.
 * <br>
 * {@link KaleidoManager#init(Context)}를 호출하여 Kaleido framework을 초기화 할 수 있습니다.
 *
 * {@code KaleidoManager}는 아래와 같은 방법으로 Kaleido {@link KaleidoClient} 인스턴스를
 * 생성(혹은 획득)합니다.
 *
 * <ul>
 *   <li>{@link #getClient(Authentication, String, String)}</li>
 * </ul>
 *
 * {@code KaleidoManager}는 아래와 같은 방법으로 {@link KaleidoClient} 및 workspace를 삭제합니다.
 * <ul>
 *   <li>{@link #removeClient(KaleidoClient)}</li>
 *   <li>{@link #deleteLocalClient(String, String)}</li>
 *   <li>{@link #deleteLocalWorkspace(String)}</li>
 * </ul>
 * </pre>
 */
public final class KaleidoManager extends KaleidoManagerImpl {
  /**
   * Kaleido library를 초기화한다.
   *
   * <pre>
   * 우선 인자로 받은 Context(혹은 이 클래스를 확장한 클래스)를 저장한다. 이 Context로부터 설정을 가져오도록 한다.
   *
   * database는 workspace별로 생성하도록 한다.
   * </pre>
   *
   * @param context     {@link Context} 타입 객체
   * @param databasePassword local database password
   */
  public static void init(@Nonnull Context context, String databasePassword) {
    // databasePassword is passed through as given. init(Context) passes null for it.
    KaleidoManagerImpl.init(context, databasePassword);
  }

  public static void init(@Nonnull Context context) {
    KaleidoManagerImpl.init(context, null);
  }

  /**
   * <pre>
   * Kaleido client를 생성/반환한다. Kaleido client는 Kaleido 상의 각종 자료를 생성/검색/데이터 변경 등을 위한 instance이다.
   * client key가 workspace 내에서 이미 사용 중이라면 해당 instance를 반환하고, 없다면 새로 생성을 한다.
   *
   * Definition:
   *   getClient(Authentication auth, String workspaceKey, String clientKey)
   *
   * Arguments:
   *   auth (Authentication)          : (required) client 소유자 인증 정보 객체
   *   workspaceKey (String)          : (required) workspace의 이름. workspace는 client와 data를 포괄하는 단위이다.
   *   clientKey (String)             : (required) client key. sha-256으로 hashing한 이름으로 저장된다.
   *
   * Returns:
   *   KaleidoClient : 새로 생성되거나 기존의 KaleidoClient 객체를 반환한다.
   *
   * Exceptions:
   *   - KaleidoRuntimeException : init() 함수가 선행되지 않았거나,
   *       전달된 auth 정보와 기존 client의 authType이 서로 다를 경우 발생한다.
   * </pre>
   */
  public static KaleidoClient getClient(@Nonnull Authentication auth, @Nonnull String workspaceKey, @Nonnull String clientKey) {
    // An already active workspaceKey/clientKey pair returns that same instance. A mismatched
    // authentication type still throws KaleidoRuntimeException in that case.
    return KaleidoManagerImpl.doGetClient(auth, workspaceKey, clientKey);
  }

  /**
   * client list를 반환한다.
   *
   * <pre>
   * Definition:
   *   getLocalClientList(String workspaceKey)
   *
   * Arguments:
   *   workspaceKey (String) : (required) client 정보가 저장된 workspace 이름
   *
   * Returns:
   *   List<String> : workspace 이름으로부터 client key를 얻는다. 복수개의 client key가 list에 담겨져 반환된다.
   *                  workspace가 없으면 빈 list를 반환한다.
   *
   * Exceptions:
   *   - KaleidoRuntimeException : init() 함수가 선행되지 않은 경우 발생한다.
   * </pre>
   */
  public static List<String> getLocalClientList(@Nonnull String workspaceKey) {
    // An unknown workspace yields an empty list.
    return KaleidoManagerImpl.doGetLocalClientList(workspaceKey);
  }

  /**
   * 파라미터(clientKey, workspace)를 기준으로 로컬에 저장된 client를 삭제한다.
   *
   * <pre>
   * Definition:
   *   deleteLocalClient(String workspaceKey, String clientKey)
   *
   * Arguments:
   *   workspaceKey (String) : (required) client 정보가 저장된 workspace 이름
   *   clientKey (String) : (required) 삭제할 client key (내부에서 sha-256으로 hashing된다)
   *
   * Returns:
   *   Boolean : 삭제 작업 완료시 true, 삭제되지 않았을 때 (ex: client 정보가 없거나 client가 사용 중일 때) false를 반환한다.
   *
   * Exceptions:
   *   - KaleidoRuntimeException : init() 함수가 선행되지 않은 경우 발생한다.
   * </pre>
   */
  public static boolean deleteLocalClient(@Nonnull String workspaceKey, @Nonnull String clientKey) {
    // Returns false while the client is active in this process, so call removeClient first.
    return KaleidoManagerImpl.doDeleteLocalClient(workspaceKey, clientKey);
  }

  /**
   * workspace를 삭제한다.
   *
   * <pre>
   * Definition:
   *   deleteLocalWorkspace(String workspaceKey)
   *
   * Arguments:
   *   workspaceKey (String) : (required) 삭제할 workspace 이름
   *
   * Returns:
   *   Boolean : workspace가 삭제된 경우 true, 삭제되지 않은 경우 false를 반환한다.
   *             (ex: workspace가 사용 중인 경우)
   *
   * Exceptions:
   *   - KaleidoRuntimeException : init() 함수가 선행되지 않은 경우 발생한다.
   * </pre>
   */
  public static boolean deleteLocalWorkspace(@Nonnull String workspaceKey) {
    // Returns false while the workspace storage is loaded.
    return KaleidoManagerImpl.doDeleteLocalWorkspace(workspaceKey);
  }

  /**
   * Kaleido client를 삭제한다.
   * <br>
   *
   * @return 해제 성공 여부
   */
  public static boolean removeClient(@Nonnull KaleidoClient kclient) {
    // Returns false for a client that is not in the active map, for example one already removed.
    return KaleidoManagerImpl.removeClient(kclient);
  }

  /**
   * init()에 전달된 Context의 initialized Class 이름을 반환한다.
   */
  protected static String getInitializedClassName() {
    Class cls = KaleidoManagerImpl.getInitializedClass();
    // Returns null before init has been called.
    return cls == null ? null : cls.getName();
  }
}
