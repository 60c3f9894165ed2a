-- A header comment before the first name is dropped.

@select  -- a name may carry a comment
SELECT a, b
  FROM T_{0}   -- the table key goes here
 WHERE b = ?;

@delete
DELETE FROM T_{0}
