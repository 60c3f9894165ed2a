package com.naver.kaleido;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

/**
 * Replayer over stored operations of a data type, or over the given ones.
 */
class ReplayerImpl<T extends KaleidoDataType> implements Replayer<T> {
    private final List<PrivOperations.Operation> operations;

    /**
     * Holds all stored operations of the data type.
     */
    ReplayerImpl(Storage4DataType storage, ClientId cid, int storageKey) {
        this(storage, cid, storageKey, storage.getAllOperations(cid, storageKey));
    }

    ReplayerImpl(Storage4DataType storage, ClientId cid, int storageKey, List<PrivOperations.Operation> filteredOp) {
        this.operations = filteredOp;
    }

    @Override
    public int size() {
        return operations.size();
    }

    @Override
    public List<JsonObject> getOperations() {
        List<JsonObject> ret = new ArrayList<>();
        for (PrivOperations.Operation operation : operations) {
            ret.add(operation.getAsJsonObject());
        }
        return ret;
    }
}
