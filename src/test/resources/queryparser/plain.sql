-- A script without names: one statement per ";".
CREATE TABLE P (x INTEGER);
INSERT INTO P (x)
VALUES (1);
