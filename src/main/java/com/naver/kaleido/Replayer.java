package com.naver.kaleido;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The operations of a {@link KaleidoDataType}.
 *
 * @param <T> Type of {@link KaleidoDataType}
 * @see OnRemote#getReplayer()
 */
public interface Replayer<T extends KaleidoDataType> {

    /**
     * @return the number of operations
     */
    int size();

    /**
     * @return the operations as JsonObject type
     */
    List<JsonObject> getOperations();
}
