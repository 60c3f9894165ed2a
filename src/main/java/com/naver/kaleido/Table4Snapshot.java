/*
 * Keeps snapshot blobs in their own table. Inserts and updates pick the row by data key, while the
 * deletes go by client key and key, or by client key alone.
 */
package com.naver.kaleido;

class Table4Snapshot {
    private static QueryParser queries = new QueryParser("queries/snapshot.sql");

    public static void createTable(SQLiteLogger logger) {
        logger.execute(queries.get("@create-table"));
    }

    public static void dropTable(SQLiteLogger logger) {
        logger.execute(queries.get("@drop-table"));
    }

    public static int insertSnapshot(SQLiteLogger logger,
                                     int dataIntKey,
                                     byte[] snapshot) {
        // Returns the logger's insert result narrowed to int. The data key is bound before the
        // snapshot.
        return (int) logger.insert(queries.get("@insert-snapshot"), dataIntKey, snapshot);
    }

    public static void updateSnapshot(SQLiteLogger logger,
                                      int dataIntKey, byte[] snapshot) {
        // The snapshot is bound first and the data key last.
        logger.execute(queries.get("@update-snapshot"), snapshot, dataIntKey);
    }

    /**
     * Deletes by client key and key, not by row key.
     */
    public static void deleteSnapshot(SQLiteLogger logger, int clientKey, String key) {
        logger.execute(queries.get("@delete-snapshot"), clientKey, key);
    }

    public static void deleteAllSnapshotInClient(SQLiteLogger logger, int clientKey) {
        // Only the client key is bound.
        logger.execute(queries.get("@delete-all-snapshot-in-client"), clientKey);
    }
}
