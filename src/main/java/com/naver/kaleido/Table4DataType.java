/*
 * Stores each data-type object as one row of the datatype table, using named statements loaded
 * from a query file. The write methods copy fields out of a live data-type object into statement
 * parameters. The read methods turn cursor rows into either a live object built by the data
 * factory, without its snapshot, or a raw record that includes the snapshot blob. Every method
 * takes the logger from the caller and shares the single static query parser. Since every
 * statement targets the table, createTable has to run before the other calls.
 */
package com.naver.kaleido;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Table4DataType {
    /**
     * Loaded once when the class initialises and shared by every static method. Each method looks
     * up its statement by an "@" name.
     */
    private static QueryParser queries = new QueryParser("queries/datatypes.sql");

    /**
     * The index statement runs after the table statement so that the table it indexes already
     * exists.
     */
    public static void createTable(SQLiteLogger logger) {
        logger.execute(queries.get("@create-table"));
        logger.execute(queries.get("@create-index"));
    }

    public static void dropTable(SQLiteLogger logger) {
        logger.execute(queries.get("@drop-table"));
    }

    public static int insertDatatype(SQLiteLogger logger,
                                     int clientKey,
                                     PrivKaleidoData.KaleidoDataTypeImpl impl) {
        // Returns whatever the logger's insert yields, narrowed to int. The argument order must
        // match the placeholders of the insert statement. No snapshot goes in here;
        // updateDatatypeAttached writes it later. The property is serialised with toBytes(false),
        // the same flag that updateOwner passes to fromBytes when it reads the property back.
        return (int) logger.insert(queries.get("@insert-datatype"),
                clientKey, impl.getDtuid().toBytes(), impl.getKey(),
                impl.getFullType().code, impl.encodeTypeSpec(),
                impl.getEpoch(), impl.getLamport(), impl.getSeq(),
                impl.getFullState().getCode(),
                impl.getCheckPoint().getLamport(), impl.getCheckPoint().getSeq(),
                impl.getProperty().toBytes(false));
    }

    public static void updateDatatype(SQLiteLogger logger, int dataIntKey,
                                      PrivKaleidoData.KaleidoDataTypeImpl impl) {
        // The row key goes last because it fills the final placeholder. Client key and key are
        // not among the updated values.
        logger.execute(queries.get("@update-datatype"),
                impl.getDtuid().toBytes(), impl.getEpoch(),
                impl.getLamport(), impl.getSeq(), impl.getFullState().getCode(),
                impl.getCheckPoint().getLamport(), impl.getCheckPoint().getSeq(),
                impl.getProperty().toBytes(false), dataIntKey);
    }

    public static void updateDatatypeAttached(SQLiteLogger logger,
                                              int clientKey,
                                              int dataIntKey,
                                              String key, byte[] snapshot) {
        // Binding order is snapshot, row key, client key, then key.
        logger.execute(queries.get("@update-datatype-attached"),
                snapshot, dataIntKey, clientKey, key);
    }

    public static void updateCheckPoint(SQLiteLogger logger,
                                        int dataIntKey,
                                        PrivCheckPoint.CheckPoint point) {
        // Only the checkpoint's lamport and seq change. The row key is bound last, after them.
        logger.execute(queries.get("@update-check-point"),
                point.getLamport(), point.getSeq(), dataIntKey);
    }

    public static void deleteDatatype(SQLiteLogger logger, int clientKey, String key) {
        // Picks rows by client key and key rather than by row key.
        logger.execute(queries.get("@delete-datatype"), clientKey, key);
    }

    public static void deleteAllDatatypesInClient(SQLiteLogger logger, int clientKey) {
        // Only the client key is bound, so the statement's scope is set by that key alone.
        logger.execute(queries.get("@delete-all-datatype-in-client"), clientKey);
    }

    /**
     * Pairs the row key with a live object built from the same row. The column names must match
     * those the load statement selects. When withSnapshot is false the factory receives null
     * instead of the Snapshot blob. Both callers in this class pass false.
     */
    private static AbstractMap.SimpleEntry<Integer, PrivKaleidoData.KaleidoDataTypeImpl> cursorToDatatype(int clientNum, SQLiteCursor cursor, boolean withSnapshot) {
        return new AbstractMap.SimpleEntry<>(
                cursor.getInt("DataIntKey"),
                PrivDataFactory.DataFactory.create(clientNum,
                        cursor.getBlob("Dtuid"), cursor.getString("Key"),
                        cursor.getByte("Type"), cursor.getBlob("TypeSpec"),
                        cursor.getShort("Epoch"), cursor.getLong("Lamport"), cursor.getInt("Seq"),
                        cursor.getInt("State"),
                        cursor.getLong("CpLamport"), cursor.getInt("CpSeq"),
                        withSnapshot ? cursor.getBlob("Snapshot") : null,
                        cursor.getBlob("Property")));
    }

    /**
     * Unlike cursorToDatatype, this always reads the Snapshot column, so any statement feeding it
     * must select that column. The client number comes from the caller and is not read from the
     * row; it sits between Lamport and Seq in the constructor arguments.
     */
    private static RecordKaleidoData cursorToRawData(int clientNum, SQLiteCursor cursor) {
        return new RecordKaleidoData(
                cursor.getInt("DataIntKey"), cursor.getBlob("Dtuid"),
                cursor.getString("Key"), cursor.getByte("Type"), cursor.getBlob("TypeSpec"),
                cursor.getShort("Epoch"), cursor.getLong("Lamport"), clientNum, cursor.getInt("Seq"),
                cursor.getInt("State"),
                cursor.getLong("CpLamport"), cursor.getInt("CpSeq"),
                cursor.getBlob("Snapshot"),
                cursor.getBlob("Property"));
    }

    public static void updateOwner(SQLiteLogger logger, final int dataIntKey, final PrivUid.Dtuid owner) {
        // Runs in two phases. The callback only decodes each Property blob and sets the new owner,
        // collecting the results in this list. The writes happen after query returns, so no update
        // runs while the cursor is being read. If no row matches, nothing is written.
        final List<PrivDataProperty.DataProperty> propList = new ArrayList<>();
        logger.query(new SQLiteLogger.QueryTask() {
            public void handle(SQLiteCursor cursor) {
                // A null cursor counts as no rows, which leaves propList empty.
                if (cursor == null) return;
                while (cursor.next()) {
                    PrivDataProperty.DataProperty dataProperty = PrivDataProperty.DataProperty.fromBytes(cursor.getBlob("Property"), false);
                    dataProperty.setOwner(owner);
                    propList.add(dataProperty);
                }
            }
        }, queries.get("@load-property-with-dataintkey"), dataIntKey);

        for (PrivDataProperty.DataProperty property : propList) {
            logger.execute(queries.get("@update-property"), property.toBytes(false), dataIntKey);
        }
    }

    public static Map<Integer, PrivKaleidoData.KaleidoDataTypeImpl> prefetchAllDatatypes(
            SQLiteLogger logger, final ClientId cid) {
        // A one-element array carries the map out of the anonymous callback, because the callback
        // can only capture effectively final locals. The result is null if the cursor is null, and
        // an empty map if there are no rows.
        final Map[] ret = new Map[1];
        logger.query(new SQLiteLogger.QueryTask() {
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                Map<Integer, PrivKaleidoData.KaleidoDataTypeImpl> map = new HashMap<>();
                while (cursor.next()) {
                    AbstractMap.SimpleEntry<Integer, PrivKaleidoData.KaleidoDataTypeImpl> entry = cursorToDatatype(cid.getNum(), cursor, false);
                    // The map is keyed by DataIntKey. A repeated key would keep the later row.
                    map.put(entry.getKey(), entry.getValue());
                }
                ret[0] = map;
            }
        }, queries.get("@load-all-datatypes"), cid.getKey());
        return ret[0];
    }

    public static PrivKaleidoData.KaleidoDataTypeImpl prefetchDatatype(
            SQLiteLogger logger, final ClientId cid, int dataIntKey) {
        PrivKaleidoData.KaleidoDataTypeImpl[] ret = new PrivKaleidoData.KaleidoDataTypeImpl[1];
        logger.query(new SQLiteLogger.QueryTask() {
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                // If several rows came back, the last one read would win. The method returns null
                // when there are none.
                while (cursor.next()) {
                    AbstractMap.SimpleEntry<Integer, PrivKaleidoData.KaleidoDataTypeImpl> entry = cursorToDatatype(cid.getNum(), cursor, false);
                    ret[0] = entry.getValue();
                }
            }
        }, queries.get("@load-datatype-with-dataintkey"), dataIntKey);
        return ret[0];
    }

    public static AbstractMap.SimpleEntry<Integer, RecordKaleidoData> loadDatatype(
            SQLiteLogger logger, final ClientId cid, String key) {
        final AbstractMap.SimpleEntry[] ret = {null};
        logger.query(new SQLiteLogger.QueryTask() {
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                int count = 0;
                while (cursor.next()) {
                    ++count;
                    // On a second row the method throws instead of silently picking one.
                    if (count > 1) {
                        throw new RuntimeException("Duplicated data objects are not allowed");
                    }
                    RecordKaleidoData data = cursorToRawData(cid.getNum(), cursor);
                    // The entry's key is the record's own dataIntKey, so callers get the row key
                    // without a second lookup.
                    ret[0] = new AbstractMap.SimpleEntry<>(data.dataIntKey, data);
                }
            }
        }, queries.get("@load-datatype"), cid.getKey(), key);
        return ret[0];
    }

    /**
     * Works like loadDatatype but looks the row up by row key and returns the bare record. It
     * throws on a duplicate and returns null when nothing is found.
     */
    public static RecordKaleidoData getRawDatatype(SQLiteLogger logger, final ClientId cid,
                                                   int dataIntKey) {
        final RecordKaleidoData[] ret = {null};
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                int count = 0;
                while (cursor.next()) {
                    ++count;
                    if (count > 1) {
                        throw new RuntimeException("Duplicated data objects are not allowed");
                    }
                    ret[0] = cursorToRawData(cid.getNum(), cursor);
                }
            }
        }, queries.get("@load-datatype-with-dataintkey"), dataIntKey);
        return ret[0];
    }
}
