package com.naver.kaleido;

/**
 * A data type kept in a local store and synced through a {@link KaleidoClient}.
 *
 * <p>The implementations are {@link KaleidoIntCnt}, {@link KaleidoRealCnt}, {@link KaleidoVariable},
 * {@link KaleidoArray}, {@link KaleidoHashMap} and {@link KaleidoLinkedList}.</p>
 *
 * @see DataHandler
 * @see OperationHandler
 */
public interface KaleidoDataType {

    /**
     * @return the key of the data object
     */
    String getKey();

    /**
     * @return the kind of the data object
     */
    DataType getType();

    /**
     * @return the state of the data object
     */
    DataTypeState getState();

    /**
     * @return the code of the last state change told to the data handler, or null
     */
    OnState.Code getStateCode();

    /**
     * @return a replayer with the stored operations of the data object, or null when it is not
     * managed by a client
     */
    <T extends KaleidoDataType> Replayer<T> getReplayer();

    /**
     * Sets the handler of the operations from other clients. Only the OperationHandler of the
     * same data type is accepted.
     *
     * @param handler the handler
     */
    <H extends OperationHandler> void setRemoteOperationHandler(H handler);

    /**
     * @return the handler of the operations from other clients
     */
    <H extends OperationHandler> H getRemoteOperationHandler();

    /**
     * @return the value of the data object as a Java object
     */
    Object getAsNativeObject();

    /**
     * Sets how many operations are kept in the history.
     *
     * @param historySize the number of operations
     */
    void setHistorySize(int historySize);

    /**
     * Unloads the data object from its client.
     */
    void unload();

    /**
     * Gives the data object to the user. Only a master user can do it.
     *
     * @param user the new owner
     */
    void changeOwnerForMasterUser(KaleidoUser user);

    /**
     * @return the data handler, or null
     */
    DataHandler<? extends KaleidoDataType> getDataHandler();

    /**
     * @param handler the handler notified of the state changes and the remote operations
     */
    void setDataHandler(DataHandler<? extends KaleidoDataType> handler);

    /**
     * Detaches an attached data object from the server.
     *
     * @return false if the data object is not attached
     */
    boolean detach();

    /**
     * Deletes the data object.
     *
     * @return false if it could not be deleted
     */
    boolean delete();

    /**
     * Changes the key after {@link OnState.Code#ERR_CREATE_KEY_CONFLICT}.
     *
     * @param key the new key
     * @return true if the key is changed
     */
    boolean changeConflictKey(String key);

    /**
     * @return the specification of the data object
     */
    DataTypeSpec getTypeSpec();

    /**
     * @return the access control list of the data object
     */
    KaleidoAcl getKaleidoAcl();

    /**
     * @return the permission of all users and of logged-in users, or null
     */
    PublicPermission getPublicPermission();

    /**
     * @param perm the permission of all users and of logged-in users
     */
    void setPublicPermission(PublicPermission perm);

    /**
     * Gives a permission to a user.
     *
     * @param user the user
     * @param perm the permission
     */
    void addPermittedUserPermission(KaleidoUser user, Permission perm);

    /**
     * Takes the permission of a user away.
     *
     * @param user the user
     */
    void removePermittedUserPermission(KaleidoUser user);
}
