package com.naver.kaleido;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL on one database. Failures surface as the unchecked SQLiteLoggerException.
 */
abstract class SQLiteLogger {
    static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * Reads the rows of a query. The cursor is valid only inside handle and may be null.
     */
    interface QueryTask {
        void handle(SQLiteCursor cursor);
    }

    /**
     * Opens the database.
     */
    public abstract void init();

    public abstract void execute(String query);

    /**
     * Runs a statement with positional arguments; a null argument binds NULL.
     */
    public abstract void execute(String query, Object... args);

    /**
     * Runs an "INSERT INTO table (columns) VALUES (...)" statement and returns the new row id.
     */
    public abstract long insert(String query, Object... args);

    /**
     * Runs a query and hands its cursor to the task once, before the cursor is closed.
     */
    public abstract void query(QueryTask queryTask, String query, Object... args);

    public abstract void beginTransaction();

    /**
     * Commits when commit is true, otherwise rolls back.
     */
    public abstract void endTransaction(boolean commit);

    public abstract boolean inTransaction();

    public abstract void close();
}
