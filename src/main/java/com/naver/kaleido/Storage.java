package com.naver.kaleido;

import java.util.List;

/**
 * Storage of one workspace: its clients and, through Storage4DataType, their data types. It is
 * reference-counted, and close gives back one reference.
 */
interface Storage extends Storage4DataType {
    /**
     * Creates the workspace tables if they are missing.
     */
    void initWorkspaceTables();

    /**
     * Stores the client, sets its key on cid, and returns that key.
     */
    int insertClient(ClientId cid, long createTime, long accessTime, int state);

    int updateClient(ClientId cid, long accessTime, byte[] uid);

    void deleteClient(ClientId cid);

    /**
     * The local keys of all stored clients.
     */
    List<String> getClientList();

    boolean existClient(String name);

    /**
     * Null when no client has the local key.
     */
    RecordClient loadClient(String name);

    void updateClientState(int key, long accessTime, int state);

    void close();

    int ref();

    int unref();

    boolean isOpened();
}
