/*
 * Runs tasks against one SQLiteLogger in three ways. inDatabase wraps the task in a transaction
 * that is always committed. inTransaction commits only when the task returns true, and rolls back
 * when it returns false or throws. execute runs the task with no transaction.
 */
package com.naver.kaleido;

class SQLiteQueue {
    private SQLiteLogger sqLiteLogger;

    public SQLiteQueue(SQLiteLogger logger) {
        this.sqLiteLogger = logger;
    }

    abstract static class SQLiteTask {
        public abstract boolean execute(SQLiteLogger logger);
    }

    void inDatabase(SQLiteQueue.SQLiteTask task) {
        // Always commits, whatever the task returns, and also when it throws.
        sqLiteLogger.beginTransaction();
        try {
            task.execute(sqLiteLogger);
        } finally {
            sqLiteLogger.endTransaction(true);
        }
    }

    void inTransaction(SQLiteTask task) {
        boolean status;
        try {
            sqLiteLogger.beginTransaction();
            // The task's return value decides commit (true) or rollback (false).
            status = task.execute(sqLiteLogger);
        } catch (Throwable e) {
            try {
                // If the rollback itself fails, that failure is thrown instead of the task's
                // exception.
                sqLiteLogger.endTransaction(false);
            } catch (Exception ex) {
                throw new SQLiteLoggerException(ex);
            }
            throw e;
        }
        try {
            sqLiteLogger.endTransaction(status);
        } catch (Exception e) {
            throw new SQLiteLoggerException(e);
        }
    }

    void execute(SQLiteTask task) {
        // The task runs outside any transaction, and its return value is ignored.
        task.execute(sqLiteLogger);
    }

    public void close() {
        sqLiteLogger.close();
    }
}
