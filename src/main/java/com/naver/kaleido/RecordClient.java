package com.naver.kaleido;

/**
 * A stored client row. The constructor takes the columns in table order.
 */
class RecordClient {
    private final int clientKey;
    private final int clientNum;
    private final byte[] cuid;
    private final String localKey;
    private final byte[] owner;
    private final String ownerType;

    /**
     * createTime, accessTime and state are not kept.
     */
    RecordClient(int clientKey, int clientNum, byte[] cuid, String localKey, byte[] owner,
                 String ownerType, long createTime, long accessTime, int state) {
        this.clientKey = clientKey;
        this.clientNum = clientNum;
        this.cuid = cuid;
        this.localKey = localKey;
        this.owner = owner;
        this.ownerType = ownerType;
    }

    /**
     * The client id with its key set, so the client is not inserted again.
     */
    ClientId getClientId() {
        return new ClientId(PrivUid.Cuid.fromBytes(cuid), clientNum, localKey, clientKey,
                PrivUid.Dtuid.fromBytes(owner), UserType.of(ownerType));
    }
}
