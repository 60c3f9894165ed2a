/*
 * Implements the Storage interface on top of a SQLiteQueue. Each data operation wraps its table
 * calls in an anonymous SQLiteTask and passes it to queue.inTransaction or queue.execute. The
 * Table4Client, Table4DataType, Table4Snapshot, Table4Schema and Table4History helpers run the
 * actual statements, using the SQLiteLogger that the queue hands each task. Results come back out
 * of a task through one-element arrays captured by the anonymous class. An integer reference
 * count, raised by StorageManager through ref and lowered by close, decides when the queue itself
 * is closed.
 */
package com.naver.kaleido;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SQLiteStorage implements Storage {
    /**
     * The anonymous subclass's enclosing class is SQLiteStorage, so the logger is named after this
     * class without spelling out its literal.
     */
    static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * This is the only queue through which this class touches the database. It is built from the
     * constructor's logger and closed by close once the reference count reaches zero.
     */
    private SQLiteQueue queue;
    /**
     * Counts current holders. StorageManager.createStorage and doGetLoadedStorage raise it via
     * ref, close lowers it, and isOpened reports whether it is above zero.
     */
    private int ref;

    public SQLiteStorage(SQLiteLogger logger) {
        this.queue = new SQLiteQueue(logger);
        // Starts at zero, so a new instance reports isOpened() as false until a caller invokes
        // ref.
        ref = 0;
    }

    @Override
    public void initWorkspaceTables() {

        // Creates the client, data type, snapshot and schema tables in that order within one
        // transaction, and the migrate result becomes the task's return value. History tables are
        // not created here; insertClient creates one per client.
        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                Table4Client.createTable(logger);
                Table4DataType.createTable(logger);
                Table4Snapshot.createTable(logger);
                Table4Schema.createTable(logger);
                return Table4Schema.migrate(logger);
            }
        });
    }


    @Override
    public int insertClient(ClientId cid, long createTime, long accessTime, int state) {
        // The one-element array lets the anonymous task hand the generated key back, since a
        // captured local cannot be reassigned inside it.
        final int[] clientKey = new int[1];

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                // The key from the new client row must exist before the next two steps, which
                // store it on cid and use it to create that client's history table, so the insert
                // has to come first.
                clientKey[0] = Table4Client.insertClient(logger, cid, createTime, accessTime, state);
                cid.setKey(clientKey[0]);
                Table4History.createTable(logger, clientKey[0]);
                return true;
            }
        });

        return clientKey[0];
    }

    @Override
    public int updateClient(ClientId cid, long accessTime, byte[] uid) {
        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                Table4Client.updateClient(logger, cid.getKey(), accessTime, uid, cid.getNum());
                return true;
            }
        });

        return 0;
    }

    @Override
    public void deleteClient(ClientId cid) {
        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                // Looks the client up by local key. If no row exists, the task returns false
                // before any table is dropped or any row is deleted.
                if (!Table4Client.existClient(logger, cid.getLocalKey())) {
                    return false;
                }

                // Everything keyed by the client key is removed first (the history table,
                // snapshots, data types), and the client row is deleted last.
                int clientKey = cid.getKey();
                Table4History.dropTable(logger, clientKey);
                Table4Snapshot.deleteAllSnapshotInClient(logger, clientKey);
                Table4DataType.deleteAllDatatypesInClient(logger, clientKey);
                Table4Client.deleteClient(logger, cid.getLocalKey());
                return true;
            }
        });


    }

    @Override
    public List<String> getClientList() {
        // Read-only lookups like this one go through queue.execute rather than inTransaction, and
        // their tasks return false. The raw List array is returned unchecked as List<String>.
        final List[] clients = new List[1];
        queue.execute(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                clients[0] = Table4Client.getClientList(logger);
                return false;
            }
        });

        return clients[0];
    }

    @Override
    public boolean existClient(final String name) {

        final boolean[] exist = new boolean[1];

        queue.execute(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                exist[0] = Table4Client.existClient(logger, name);
                return false;
            }
        });

        // Returns whatever the task stored; a slot the task never assigned stays false, the
        // default for boolean arrays.
        return exist[0];
    }

    @Override
    public RecordClient loadClient(final String name) {

        final RecordClient[] client = new RecordClient[1];
        queue.execute(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                client[0] = Table4Client.loadClient(logger, name);
                return false;
            }
        });

        // Null if the task left the slot unassigned.
        return client[0];

    }

    @Override
    public void updateClientState(final int key, final long accessTime, final int state) {
        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                Table4Client.updateClientState(logger, key, accessTime, state);
                return true;
            }
        });
    }


    @Override
    public int insertDatatype(final ClientId cid, final PrivKaleidoData.KaleidoDataTypeImpl datatype) {
        final int[] key = new int[1];
        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                // The key of the new data type row is what links the snapshot row written next,
                // and both inserts share one transaction.
                key[0] = Table4DataType.insertDatatype(logger, cid.getKey(), datatype);
                Table4Snapshot.insertSnapshot(logger, key[0], datatype.getSnapshot());
                return true;
            }
        });

        return key[0];
    }

    @Override
    public void updateDatatype(final int dataIntKey, final PrivKaleidoData.KaleidoDataTypeImpl datatype) {
        // A negative data key returns before the queue is touched. In the keyed methods that
        // follow, writes then do nothing and list reads return a new empty list.
        if (dataIntKey < 0) {
            return;
        }

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                // Rewrites the data type row and its snapshot row together in one transaction.
                Table4DataType.updateDatatype(logger, dataIntKey, datatype);
                Table4Snapshot.updateSnapshot(logger, dataIntKey, datatype.getSnapshot());
                return true;
            }
        });

    }


    @Override
    public AbstractMap.SimpleEntry<Integer, RecordKaleidoData> loadDatatype(final ClientId cid, final String dataKey) {
        // Raw SimpleEntry array; the pair from Table4DataType.loadDatatype is returned unchecked
        // as an Integer to RecordKaleidoData entry.
        final AbstractMap.SimpleEntry[] entry = new AbstractMap.SimpleEntry[1];

        queue.execute(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                entry[0] = Table4DataType.loadDatatype(logger, cid, dataKey);
                return false;
            }
        });

        return (entry[0]);


    }

    @Override
    public RecordKaleidoData getRawDataType(final ClientId cid, final int dataIntKey) {
        final RecordKaleidoData[] data = new RecordKaleidoData[1];

        queue.execute(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                data[0] = Table4DataType.getRawDatatype(logger, cid, dataIntKey);
                return false;
            }
        });

        return data[0];
    }

    @Override
    public Map<Integer, PrivKaleidoData.KaleidoDataTypeImpl> prefetchAllDatatypes(final ClientId cid) {
        final Map[] map = new Map[1];

        queue.execute(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                map[0] = Table4DataType.prefetchAllDatatypes(logger, cid);
                return false;
            }
        });

        return map[0];
    }

    @Override
    public PrivKaleidoData.KaleidoDataTypeImpl prefetchDatatype(final ClientId cid, final int dataIntKey) {
        final PrivKaleidoData.KaleidoDataTypeImpl[] ret = new PrivKaleidoData.KaleidoDataTypeImpl[1];

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                ret[0] = Table4DataType.prefetchDatatype(logger, cid, dataIntKey);
                return false;
            }
        });
        return ret[0];
    }


    @Override
    public void deleteDatatype(final ClientId cid, final int dataIntKey, final String key) {

        if (dataIntKey < 0) {
            return;
        }

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {

                // Snapshot and data type rows are matched by client key plus the string key, while
                // history rows are matched by the integer key, so the caller must pass both keys
                // for the same data type.
                Table4Snapshot.deleteSnapshot(logger, cid.getKey(), key);
                Table4DataType.deleteDatatype(logger, cid.getKey(), key);
                Table4History.deleteAllOperations(logger, cid.getKey(), dataIntKey);
                return true;
            }
        });


    }

    /**
     * Synchronized on this instance, so concurrent calls run one at a time through the
     * read-then-insert sequence below.
     */
    @Override
    public synchronized void insertOpQueuePack(final ClientId cid, final int dataIntKey, final PrivCheckPoint.CheckPoint cp,
                                               final List<PrivOperations.Operation> operations, final boolean reset) {
        if (dataIntKey < 0) {
            return;
        }

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                // With reset set, the data type's whole history is cleared first, so the minimum
                // read next comes from an empty history.
                if (reset) {
                    Table4History.deleteAllOperations(logger, cid.getKey(), dataIntKey);
                }

                // Pack operations get local lamports that count down from the smallest stored
                // value, which keeps them below every existing entry.
                long minLocalLamport = Table4History.getMinLocalLamport(logger, cid, dataIntKey);
                for (PrivOperations.Operation operation : operations) {

                    if (operation.getType() == PrivOperationType.OperationType.OPQUEUEPACK) {
                        // A pack operation whose local lamport already equals the next value down
                        // is stored unchanged; any other pack operation is renumbered. For
                        // example, with a minimum of -3, an operation at -4 keeps -4, and a
                        // following one at 7 becomes -5. When the minimum is not negative, every
                        // pack operation is renumbered, starting one below it.
                        if (minLocalLamport < 0 && operation.getLocalLamport() == minLocalLamport - 1) {
                            minLocalLamport -= 1;
                            Table4History.insertRemoteOperation(logger, cid.getKey(), dataIntKey, operation);
                        } else {
                            minLocalLamport -= 1;
                            operation.setLocalLamport(minLocalLamport);
                            Table4History.insertRemoteOperation(logger, cid.getKey(), dataIntKey, operation);
                        }
                    } else {
                        // Operations of any other type are stored as given and do not move the
                        // running minimum.
                        Table4History.insertRemoteOperation(logger, cid.getKey(), dataIntKey, operation);
                    }
                }
                // Saves the checkpoint after all operations are inserted, within the same
                // transaction.
                Table4DataType.updateCheckPoint(logger, dataIntKey, cp);
                return true;
            }
        });

    }

    @Override
    public void insertRemoteOperation(final ClientId cid, final int dataIntKey, final PrivOperations.Operation op) {

        if (dataIntKey < 0) {
            return;
        }

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                Table4History.insertRemoteOperation(logger, cid.getKey(), dataIntKey, op);
                return true;
            }
        });
    }


    @Override
    public void deleteNoOperation(final ClientId cid, final int dataIntKey, final PrivOperations.Operation op) {

        if (dataIntKey < 0) {
            return;
        }

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                // Rows are matched by the operation's lamport, not its local lamport.
                Table4History.deleteNoOperation(logger, cid.getKey(), dataIntKey, op.getLamport());
                return true;
            }
        });
    }

    @Override
    public void insertLocalOperation(final ClientId cid, final int dataIntKey, final PrivOperations.Operation op) {

        if (dataIntKey < 0) {
            return;
        }

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                Table4History.insertLocalOperation(logger, cid.getKey(), dataIntKey, op);
                return true;
            }
        });
    }


    @Override
    public List<PrivOperations.Operation> getOperationsFromLocalLamport(final ClientId cid, final int dataIntKey, final long clientLamport) {
        // A negative key yields a new empty list rather than null.
        if (dataIntKey < 0) {
            return new ArrayList<>();
        }
        final List[] operations = new List[1];

        queue.execute(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                operations[0] = Table4History.getOperationsFromLocalLamport(logger, cid, dataIntKey, clientLamport);
                return false;

            }
        });

        return operations[0];

    }

    @Override
    public int getMaxSeq(final ClientId cid, final int dataIntKey) {
        if (dataIntKey < 0) {
            // Integer.MIN_VALUE is returned for a negative data key instead of a sequence number.
            return Integer.MIN_VALUE;
        }

        final int[] maxSeq = new int[1];
        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                maxSeq[0] = Table4History.getMaxSeq(logger, cid, dataIntKey);
                return false;
            }
        });
        return maxSeq[0];
    }


    @Override
    public List<PrivOperations.Operation> getOperationsBetweenLocalLamports(final ClientId cid, final int dataIntKey,
                                                             final long fromLamport, final long toLamport) {
        if (dataIntKey < 0) {
            return new ArrayList<>();
        }
        final List[] operations = new List[1];

        queue.execute(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                operations[0] = Table4History.getOperationsBetweenLocalLamports(logger, cid, dataIntKey, fromLamport, toLamport);
                return false;

            }
        });

        return operations[0];
    }

    @Override
    public List<PrivOperations.Operation> getOpQueuePackOpFromLocalLamport(final ClientId cid, final int dataIntKey, final long lamport) {
        if (dataIntKey < 0) {
            return new ArrayList<>();
        }

        final List[] operations = new List[1];

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                operations[0] = Table4History.getOpQueuePackOpFromLocalLamport(logger, cid, dataIntKey);
                return false;
            }
        });
        return operations[0];
    }

    @Override
    public void deleteOpQueuePackOperations(final ClientId cid, final int dataIntKey) {
        if (dataIntKey < 0) {
            return;
        }

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {

                Table4History.deleteOpQueuePackOperations(logger, cid.getKey(), dataIntKey);
                return false;
            }
        });

    }


    @Override
    public List<PrivOperations.Operation> getAllOperations(final ClientId cid, final int dataIntKey) {
        if (dataIntKey < 0) {
            return new ArrayList<>();
        }
        final List[] operations = new List[1];

        queue.execute(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                operations[0] = Table4History.getAllOperationsOfDatatype(logger, cid, dataIntKey);
                return false;
            }
        });

        return operations[0];
    }


    /**
     * Returns a LinkedList: empty for a negative key, otherwise whatever
     * Table4History.getLocalOperationsFromSeq produces for seq.
     */
    @Override
    public LinkedList<PrivOperations.Operation> getLocalOperationsFromSeq(final ClientId cid, final int dataIntKey, final int seq) {

        if (dataIntKey < 0) {
            return new LinkedList<>();
        }

        final LinkedList[] operations = new LinkedList[1];

        queue.execute(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                operations[0] = Table4History.getLocalOperationsFromSeq(logger, cid, dataIntKey, seq);
                return false;
            }
        });

        return operations[0];
    }


    @Override
    public void resetToSnapshot(final ClientId cid, final int dataIntKey, final PrivKaleidoData.KaleidoDataTypeImpl datatype, final PrivOpQueue.OpQueue newOpQueue) {

        if (dataIntKey < 0) {
            return;
        }

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                // The data type and snapshot rows are overwritten first. Then the data type's
                // whole history is cleared and rebuilt from newOpQueue.
                Table4DataType.updateDatatype(logger, dataIntKey, datatype);
                Table4Snapshot.updateSnapshot(logger, dataIntKey, datatype.getSnapshot());

                Table4History.deleteAllOperations(logger, cid.getKey(), dataIntKey);

                // keep only operations that are not yet obsolete relative to the snapshot epoch
                for (PrivOperations.Operation operation : newOpQueue) {
                    // An operation is kept only if its epoch is strictly greater than the snapshot
                    // epoch minus the configured obsolete epoch. For example, a snapshot epoch of
                    // 10 and an obsolete epoch of 3 give a cutoff of 7, so epoch 8 is kept and
                    // epoch 7 is dropped. Kept operations are written as local operations whatever
                    // their origin.
                    if (operation.getEpoch() > datatype.getEpoch() - Config.getObsoleteEpoch().intValue()) {
                        Table4History.insertLocalOperation(logger, cid.getKey(), dataIntKey, operation);
                    }

                }
                return true;
            }
        });
    }

    @Override
    public void updateDatatypeOwner(final ClientId cid, final int dataIntKey) {
        if (dataIntKey < 0) {
            return;
        }

        queue.inTransaction(new SQLiteQueue.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger logger) {
                // Takes the owner from cid and writes it to both the data type row and that data
                // type's create operation in history, within one transaction.
                Table4DataType.updateOwner(logger, dataIntKey, cid.getOwner());
                Table4History.updateOwnerOfCreateOperation(logger, cid, dataIntKey);
                return true;
            }

        });

    }


    @Override
    public void close() {
        // Each close gives up one reference. Only the call that brings the count to exactly zero
        // logs and closes the queue; a further call drives the count below zero and does nothing
        // else.
        if (unref() == 0) {
            log.info("SQLite connection closed");
            queue.close();
        }
    }

    @Override
    public int ref() {
        // Pre-increment, so the first holder sees 1.
        return ++ref;
    }

    @Override
    public int unref() {
        return --ref;
    }

    @Override
    public boolean isOpened() {
        // True only while more references have been taken than released.
        return ref > 0;
    }

}
