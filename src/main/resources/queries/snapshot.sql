-- Snapshot table (Table4Snapshot). One row per Datatype row, sharing its DataIntKey.

@create-table
CREATE TABLE IF NOT EXISTS Snapshot (
    DataIntKey INTEGER PRIMARY KEY,
    Snapshot BLOB
);

@drop-table
DROP TABLE IF EXISTS Snapshot;

@insert-snapshot
INSERT INTO Snapshot (DataIntKey, Snapshot) VALUES (?, ?);

@update-snapshot
UPDATE Snapshot SET Snapshot = ? WHERE DataIntKey = ?;

@delete-snapshot
DELETE FROM Snapshot WHERE DataIntKey IN (SELECT DataIntKey FROM Datatype WHERE ClientKey = ? AND Key = ?);

@delete-all-snapshot-in-client
DELETE FROM Snapshot WHERE DataIntKey IN (SELECT DataIntKey FROM Datatype WHERE ClientKey = ?);
