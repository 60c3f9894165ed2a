-- Operation history (Table4History). Each client has its own table History_{0}, where {0} is the
-- client key. Local operations are stored with ClientNum -2147483648 (Integer.MIN_VALUE);
-- OpQueuePack operations (Type 6) with negative LocalLamports.

@create-table
CREATE TABLE IF NOT EXISTS History_{0} (
    DataIntKey INTEGER NOT NULL,
    LocalLamport INTEGER NOT NULL,
    Epoch INTEGER,
    Lamport INTEGER,
    ClientNum INTEGER,
    Seq INTEGER,
    Type INTEGER,
    Snapshot BLOB
);

@drop-table
DROP TABLE IF EXISTS History_{0};

@insert-operation
INSERT INTO History_{0} (DataIntKey, LocalLamport, Epoch, Lamport, ClientNum, Seq, Type, Snapshot)
VALUES (?, ?, ?, ?, ?, ?, ?, ?);

@delete-operation
DELETE FROM History_{0} WHERE DataIntKey = ? AND LocalLamport = ?;

@get-all-operations-of-kaleidodata
SELECT * FROM History_{0} WHERE DataIntKey = ? AND Type <> 6 ORDER BY LocalLamport;

@get-local-operations-from-seq
SELECT * FROM History_{0} WHERE DataIntKey = ? AND ClientNum = ? AND Seq >= ? AND Type <> 6 ORDER BY Seq;

@get-opqueuepack-operations
SELECT * FROM History_{0} WHERE DataIntKey = ? AND Type = 6 ORDER BY LocalLamport DESC;

@get-operations-from-local-lamport
SELECT * FROM History_{0} WHERE DataIntKey = ? AND LocalLamport > ? ORDER BY LocalLamport;

@get-operations-between-local-lamports
SELECT * FROM History_{0} WHERE DataIntKey = ? AND LocalLamport >= ? AND LocalLamport <= ? ORDER BY LocalLamport;

@get-operations
SELECT * FROM History_{0} WHERE DataIntKey = ? AND Seq > ? ORDER BY LocalLamport;

@get-max-seq-of-kaleidodata
SELECT MAX(Seq) AS MaxSeq FROM History_{0} WHERE DataIntKey = ? AND ClientNum = -2147483648 AND Type <> 6;

@get-min-localLamport
SELECT MIN(LocalLamport) AS MinLocalLamport FROM History_{0} WHERE DataIntKey = ? AND LocalLamport < 0;

@count-operations
SELECT COUNT(*) AS count FROM History_{0} WHERE DataIntKey = ?;

@delete-opqueuepack-operations
DELETE FROM History_{0} WHERE DataIntKey = ? AND Type = 6;

@delete-all-operations
DELETE FROM History_{0} WHERE DataIntKey = ?;

@get-create-operations
SELECT * FROM History_{0} WHERE Type = ? AND DataIntKey = ?;

@update-snapshot
UPDATE History_{0} SET Snapshot = ? WHERE DataIntKey = ? AND LocalLamport = ?;
