-- Datatype table (Table4DataType). ClientKey is the local key of the owning client.

@create-table
CREATE TABLE IF NOT EXISTS Datatype (
    DataIntKey INTEGER PRIMARY KEY AUTOINCREMENT,
    ClientKey INTEGER NOT NULL,
    Dtuid BLOB,
    Key TEXT NOT NULL,
    Type INTEGER,
    TypeSpec BLOB,
    Epoch INTEGER,
    Lamport INTEGER,
    Seq INTEGER,
    State INTEGER,
    CpLamport INTEGER,
    CpSeq INTEGER,
    Property BLOB
);

@create-index
CREATE INDEX IF NOT EXISTS DatatypeClientKeyIndex ON Datatype (ClientKey, Key);

@drop-table
DROP TABLE IF EXISTS Datatype;

@insert-datatype
INSERT INTO Datatype (ClientKey, Dtuid, Key, Type, TypeSpec, Epoch, Lamport, Seq, State, CpLamport, CpSeq, Property)
VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);

@update-datatype
UPDATE Datatype SET Dtuid = ?, Epoch = ?, Lamport = ?, Seq = ?, State = ?, CpLamport = ?, CpSeq = ?, Property = ?
WHERE DataIntKey = ?;

@update-datatype-attached
UPDATE Snapshot SET Snapshot = ?
WHERE DataIntKey = ? AND DataIntKey IN (SELECT DataIntKey FROM Datatype WHERE ClientKey = ? AND Key = ?);

@update-check-point
UPDATE Datatype SET CpLamport = ?, CpSeq = ? WHERE DataIntKey = ?;

@delete-datatype
DELETE FROM Datatype WHERE ClientKey = ? AND Key = ?;

@delete-all-datatype-in-client
DELETE FROM Datatype WHERE ClientKey = ?;

@load-property-with-dataintkey
SELECT Property FROM Datatype WHERE DataIntKey = ?;

@update-property
UPDATE Datatype SET Property = ? WHERE DataIntKey = ?;

@load-all-datatypes
SELECT DataIntKey, Dtuid, Key, Type, TypeSpec, Epoch, Lamport, Seq, State, CpLamport, CpSeq, Property
FROM Datatype WHERE ClientKey = ? ORDER BY DataIntKey;

@load-datatype-with-dataintkey
SELECT d.DataIntKey, d.Dtuid, d.Key, d.Type, d.TypeSpec, d.Epoch, d.Lamport, d.Seq, d.State,
       d.CpLamport, d.CpSeq, d.Property, s.Snapshot
FROM Datatype d LEFT JOIN Snapshot s ON s.DataIntKey = d.DataIntKey
WHERE d.DataIntKey = ?;

@load-datatype
SELECT d.DataIntKey, d.Dtuid, d.Key, d.Type, d.TypeSpec, d.Epoch, d.Lamport, d.Seq, d.State,
       d.CpLamport, d.CpSeq, d.Property, s.Snapshot
FROM Datatype d LEFT JOIN Snapshot s ON s.DataIntKey = d.DataIntKey
WHERE d.ClientKey = ? AND d.Key = ?;
