package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The object holding a data object and a replayer with its operations.
 *
 * <p>The {@link #getData()} method returns the data object
 * and the {@link #getReplayer()} method returns a replayer with the operations of the data object.</p>
 *
 * @param <T> Type of the object getting by {@link #getData()}
 */
public final class OnRemote<T extends KaleidoDataType> {

    private Replayer<T> replayer;
    private T data;

    OnRemote(Replayer<T> replayer, T data) {
        this.replayer = replayer;
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    static <W extends KaleidoDataType> OnRemote<W> create(Replayer<? extends KaleidoDataType> replayer,
                                                          PrivKaleidoData.KaleidoDataTypeImpl data,
                                                          Class<W> WClass) {
        // Raw construction with an unchecked cast. WClass only fixes W; a data object that is not
        // actually a W fails at the caller.
        return new OnRemote(replayer, data);
    }


    /**
     * Get a replayer for the data object.
     *
     * @return a {@link Replayer} object for the data object
     * @see Replayer
     */
    public Replayer<T> getReplayer() {
        return replayer;
    }

    /**
     * Get the data object
     *
     * @return the data object
     */
    public T getData() {
        return data;
    }

    /**
     * Get the number of operations held by the replayer.
     *
     * @return the number of operations held by the replayer
     * @see #getOperations()
     */
    public int size() {
        // Both size and getOperations delegate to the replayer.
        return replayer.size();
    }

    /**
     * Get all operations held by the replayer as JsonObject type.
     *
     * @return list of the operations as JsonObject type
     */
    public List<JsonObject> getOperations() {
        return replayer.getOperations();
    }
}
