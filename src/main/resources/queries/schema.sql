-- Applied migration scripts (Table4Schema).

@create-table
CREATE TABLE IF NOT EXISTS SchemaHistory (
    Script TEXT NOT NULL,
    AppliedTime INTEGER
);

@record
INSERT INTO SchemaHistory (Script, AppliedTime) VALUES (?, ?);

@get-last-script
SELECT Script FROM SchemaHistory ORDER BY rowid DESC LIMIT 1;
