package com.naver.kaleido;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * Kaleido 상의 data type을 생성/attach하고 서버와 동기화하는 client.
 * {@link KaleidoManager#getClient(Authentication, String, String)}로 얻는다.
 */
public interface KaleidoClient {
    /**
     * key에 해당하는 data type을 반환한다. 없으면 null을 반환한다.
     */
    <T extends KaleidoDataType> T getDataType(@Nonnull String key);

    /**
     * key에 해당하는 data type을 반환한다. 저장소에서 로드될 경우 handler가 등록된다.
     */
    <T extends KaleidoDataType> T getDataType(@Nonnull String key, DataHandler<? extends KaleidoDataType> handler);

    /**
     * attach된 data type의 수를 반환한다.
     */
    int sizeOfDataTypes();

    /**
     * key에 해당하는 data type이 attach되어 있는지 여부를 반환한다.
     */
    boolean contains(@Nonnull String key);

    /**
     * data type이 이 client에 attach되어 있는지 여부를 반환한다.
     */
    boolean contains(@Nonnull KaleidoDataType datatype);

    /**
     * 서버와 동기화하고, 그 결과를 handler에도 전달한다.
     */
    Future<OnSync> sync(BasicHandler<OnSync> handler);

    /**
     * attach된 data type들의 key 집합을 반환한다.
     */
    Set<String> getKeySetOfAttachedDataTypes();

    /**
     * attach된 모든 data type을 로드하여 key별로 반환한다.
     */
    Map<String, KaleidoDataType> getAndLoadAllDataTypes();

    /**
     * 서버와 동기화한다.
     */
    Future<OnSync> sync();

    /**
     * 서버와 연결되어 있는지 여부를 반환한다.
     */
    boolean isConnected();

    /**
     * client 이름(sha-256으로 hashing된 client key)을 반환한다.
     */
    String getName();

    /**
     * workspace 이름을 반환한다.
     */
    String getWorkspaceKey();

    /**
     * client 소유자 인증 정보를 반환한다.
     */
    Authentication getAuthentication();

    /**
     * client 소유자 인증 정보를 변경한다. 소유자 유형이 다르면 KaleidoRuntimeException이 발생한다.
     */
    void setAuthentication(Authentication authentication);

    /**
     * sync agent의 종류(REALTIME, MANUAL)를 반환한다. sync agent가 없으면 "NONE"을 반환한다.
     */
    String getSyncType();

    /**
     * 연결을 끊고 주어진 sync agent로 다시 연결하며, 그 결과를 handler에도 전달한다.
     */
    Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler);

    /**
     * 연결을 끊고 주어진 sync agent로 다시 연결한다.
     */
    Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent);

    /**
     * 주어진 sync agent로 서버에 연결하고, 그 결과를 handler에도 전달한다.
     */
    Future<OnConnect> connect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler);

    /**
     * 주어진 sync agent로 서버에 연결한다.
     */
    Future<OnConnect> connect(@Nonnull SyncAgent syncAgent);

    /**
     * userId에 해당하는 user를 조회한다. 연결되어 있지 않으면 null을 반환한다.
     */
    Future<UserQueryResult> queryUser(String userId);

    /**
     * userId에 해당하는 user를 조회하고, 그 결과를 handler에도 전달한다. 연결되어 있지 않으면 null을 반환한다.
     */
    Future<UserQueryResult> queryUser(String userId, BasicHandler<UserQueryResult> handler);

    /**
     * master user로서 userId에 해당하는 user를 조회하며, makeIfNotExist가 true이면 없는 user를 생성한다.
     */
    Future<UserQueryResult> queryUserForMasterUser(String userId, boolean makeIfNotExist, BasicHandler<UserQueryResult> handler);

    /**
     * 서버와의 연결을 끊는다.
     */
    void disconnect();

    /**
     * ACL이 주어지지 않은 data type에 쓰이는 기본 ACL의 복사본을 반환한다.
     */
    KaleidoAcl getDefaultAcl();

    /**
     * ACL이 주어지지 않은 data type에 쓰이는 기본 ACL을 설정한다. 인자의 복사본이 저장된다.
     */
    void setDefaultAcl(KaleidoAcl defaultAcl);
}
