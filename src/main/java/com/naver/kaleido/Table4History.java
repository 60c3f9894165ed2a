/*
 * Keeps each client's operation log and reads it back as decoded operations. Every write
 * serialises the operation with toBytes and stores it with its ordering metadata. Every read
 * decodes the Snapshot blob. Local operations are stored with Integer.MIN_VALUE as their client
 * number. When such a row is read back, that marker is replaced by the caller's client number, so
 * stored local rows stay independent of the number. Each query method passes its result out of the
 * cursor callback through a one-element array. It therefore returns null when the cursor is null,
 * while the aggregate methods return 0 in that case.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Operation history. The client key is handed to queries.get rather than bound as
 * a parameter, so it shapes the statement text itself.
 */
class Table4History {
    /**
     * Parsed once and shared. Every lookup also passes the client key, which shapes the statement
     * text as the class comment describes.
     */
    private static QueryParser queries = new QueryParser("queries/history.sql");

    public static void createTable(SQLiteLogger logger, int clientKey) {
        logger.execute(queries.get("@create-table", clientKey));
    }

    public static void dropTable(SQLiteLogger logger, int clientKey) {
        logger.execute(queries.get("@drop-table", clientKey));
    }

    public static void insertRemoteOperation(SQLiteLogger logger, int clientKey,
                                             int dataIntKey,
                                             PrivOperations.Operation operation) {
        // A remote operation keeps its own local lamport and client number.
        insertOperation(logger, clientKey, dataIntKey,
                operation.getLocalLamport(), operation.getEpoch(), operation.getLamport(),
                operation.getClientNum(), operation.getSeq(), operation.getType().getCode(),
                operation.toBytes());
    }

    public static void insertLocalOperation(SQLiteLogger logger, int clientKey,
                                            int dataIntKey,
                                            PrivOperations.Operation operation) {
        // A local operation uses its lamport as its local lamport too. Integer.MIN_VALUE marks the
        // row as local, and cursorToOperation later swaps the marker for the real client number.
        insertOperation(logger, clientKey, dataIntKey,
                operation.getLamport(), operation.getEpoch(), operation.getLamport(),
                Integer.MIN_VALUE, operation.getSeq(), operation.getType().getCode(),
                operation.toBytes());
    }

    public static void deleteNoOperation(SQLiteLogger logger, int clientKey,
                                         int dataIntKey, long localLamport) {
        // Removes the single entry of this data object identified by its local lamport.
        logger.execute(queries.get("@delete-operation", clientKey), dataIntKey, localLamport);
    }

    private static void insertOperation(SQLiteLogger logger, int clientKey,
                                        int dataIntKey, long localLamport,
                                        short epoch, long lamport, int operationClientNum, int seq,
                                        byte type, byte[] bytes) {
        // Binding order is data key, local lamport, epoch, lamport, client number, seq, type code,
        // then the serialised operation.
        logger.execute(queries.get("@insert-operation", clientKey),
                dataIntKey, localLamport, epoch, lamport, operationClientNum, seq,
                type, bytes);
    }

    /**
     * Decodes every row with cursorToOperation only. Unlike transformListOfOperations, it does not
     * copy the LocalLamport column onto the operations.
     */
    public static List<PrivOperations.Operation> getAllOperationsOfDatatype(
            SQLiteLogger logger, final ClientId cid, int dataIntKey) {
        final List[] ret = new List[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                List<PrivOperations.Operation> list = new ArrayList<>();
                while (cursor.next()) {
                    list.add(cursorToOperation(cid.getNum(), cursor));
                }
                ret[0] = list;
            }
        }, queries.get("@get-all-operations-of-kaleidodata", cid.getKey()), dataIntKey);
        return ret[0];
    }

    /**
     * Integer.MIN_VALUE is bound between the data key and seq, which lets the statement pick rows
     * carrying the local marker. The result is a LinkedList, and local lamports are not set on its
     * operations.
     */
    public static LinkedList<PrivOperations.Operation> getLocalOperationsFromSeq(
            SQLiteLogger logger, final ClientId cid, int dataIntKey, int seq) {
        final LinkedList[] ret = new LinkedList[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                LinkedList<PrivOperations.Operation> list = new LinkedList<>();
                while (cursor.next()) {
                    list.add(cursorToOperation(cid.getNum(), cursor));
                }
                ret[0] = list;
            }
        }, queries.get("@get-local-operations-from-seq", cid.getKey()),
                dataIntKey, Integer.MIN_VALUE, seq);
        return ret[0];
    }

    /**
     * Binds only the data key. The statement named for operation-queue packs decides which rows
     * come back, and each one gets its local lamport restored.
     */
    public static List<PrivOperations.Operation> getOpQueuePackOpFromLocalLamport(
            SQLiteLogger logger, final ClientId cid, int dataIntKey) {
        final List[] ret = new List[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                ret[0] = transformListOfOperations(cid.getNum(), cursor);
            }
        }, queries.get("@get-opqueuepack-operations", cid.getKey()), dataIntKey);
        return ret[0];
    }

    public static List<PrivOperations.Operation> getOperationsFromLocalLamport(
            SQLiteLogger logger, final ClientId cid, int dataIntKey, long localLamport) {
        final List[] ret = new List[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                ret[0] = transformListOfOperations(cid.getNum(), cursor);
            }
        }, queries.get("@get-operations-from-local-lamport", cid.getKey()), dataIntKey, localLamport);
        return ret[0];
    }

    public static List<PrivOperations.Operation> getOperationsBetweenLocalLamports(
            SQLiteLogger logger, final ClientId cid,
            int dataIntKey, long startLamport, long endLamport) {
        final List[] ret = new List[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                ret[0] = transformListOfOperations(cid.getNum(), cursor);
            }
        }, queries.get("@get-operations-between-local-lamports", cid.getKey()),
                dataIntKey, startLamport, endLamport);
        return ret[0];
    }

    public static List<PrivOperations.Operation> getOperations(
            SQLiteLogger logger, final ClientId cid, int dataIntKey, int seq) {
        final List[] ret = new List[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                ret[0] = transformListOfOperations(cid.getNum(), cursor);
            }
        }, queries.get("@get-operations", cid.getKey()), dataIntKey, seq);
        return ret[0];
    }

    /**
     * Returns 0 when the cursor is null or yields no row, because the int array starts at zero. If
     * several rows came back, the last MaxSeq read would win.
     */
    public static int getMaxSeq(SQLiteLogger logger, ClientId id, int dataIntKey) {
        final int[] ret = new int[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                while (cursor.next()) {
                    ret[0] = cursor.getInt("MaxSeq");
                }
            }
        }, queries.get("@get-max-seq-of-kaleidodata", id.getKey()), dataIntKey);
        return ret[0];
    }

    /**
     * Returns 0 when no row is read, in the same way getMaxSeq does.
     */
    public static long getMinLocalLamport(SQLiteLogger logger, ClientId id, int dataIntKey) {
        final long[] ret = new long[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                while (cursor.next()) {
                    ret[0] = cursor.getLong("MinLocalLamport");
                }
            }
        }, queries.get("@get-min-localLamport", id.getKey()), dataIntKey);
        return ret[0];
    }

    /**
     * Wraps cursorToOperation and also restores the local lamport, which cursorToOperation leaves
     * unset.
     */
    private static List<PrivOperations.Operation> transformListOfOperations(int clientNum, SQLiteCursor cursor) {
        List<PrivOperations.Operation> list = new ArrayList<>();
        while (cursor.next()) {
            PrivOperations.Operation operation = cursorToOperation(clientNum, cursor);
            operation.setLocalLamport(cursor.getLong("LocalLamport"));
            list.add(operation);
        }
        return list;
    }

    private static PrivOperations.Operation cursorToOperation(int clientNum, SQLiteCursor cursor) {
        int currClientNum = cursor.getInt("ClientNum");

        PrivOperations.Operation operation = PrivOperations.Operation.decode(cursor.getBlob("Snapshot"));
        // For example, a local row stored with Integer.MIN_VALUE and read with clientNum 7 comes
        // back with client number 7. Rows that carry any other number keep the number decoded from
        // the blob.
        if (currClientNum == Integer.MIN_VALUE) {
            operation.setClientNum(clientNum);
        }
        return operation;
    }

    /**
     * Returns 0 if the cursor is null or yields no row.
     */
    public static int count(SQLiteLogger logger, int clientKey, int dataIntKey) {
        final int[] ret = new int[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                while (cursor.next()) {
                    ret[0] = cursor.getInt("count");
                }
            }
        }, queries.get("@count-operations", clientKey), dataIntKey);
        return ret[0];
    }

    public static void deleteOpQueuePackOperations(SQLiteLogger logger, int clientKey, int dataIntKey) {
        logger.execute(queries.get("@delete-opqueuepack-operations", clientKey), dataIntKey);
    }

    public static void deleteAllOperations(SQLiteLogger logger, int clientKey, int dataIntKey) {
        logger.execute(queries.get("@delete-all-operations", clientKey), dataIntKey);
    }

    /**
     * Binds the CREATE type code and the data key, and casts every decoded row to CreateOperation.
     * The statement therefore must return only create operations, or the cast fails. Each property
     * gets the client's owner and is set back on the operation, so the new owner is part of the
     * operation's bytes.
     */
    public static void updateOwnerOfCreateOperation(SQLiteLogger logger, final ClientId cid, final int dataIntKey) {
        final List<PrivOperations.CreateOperation> copList = new ArrayList<>();
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;

                while (cursor.next()) {
                    PrivOperations.CreateOperation createOperation = (PrivOperations.CreateOperation) cursorToOperation(cid.getNum(), cursor);
                    createOperation.setLocalLamport(cursor.getLong("LocalLamport"));
                    PrivDataProperty.DataProperty property = createOperation.getProperty();
                    property.setOwner(cid.getOwner());
                    createOperation.setProperty(property);
                    copList.add(createOperation);
                }
            }
        }, queries.get("@get-create-operations", cid.getKey()), PrivOperationType.OperationType.CREATE.getCode(), dataIntKey);

        // With no create rows there is nothing to rewrite.
        if (copList.size() == 0) return;

        for (PrivOperations.CreateOperation operation : copList) {
            // Each updated operation is written back after the cursor is done. The row is matched
            // by data key and by the local lamport read from that row.
            logger.execute(queries.get("@update-snapshot", cid.getKey()),
                    operation.toBytes(), dataIntKey, operation.getLocalLamport());
        }
    }
}
