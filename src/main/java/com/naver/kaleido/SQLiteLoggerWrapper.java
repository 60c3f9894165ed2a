/*
 * Serializes access to another SQLiteLogger and keeps other threads out while a transaction is
 * open. Every call runs its work inside a synchronized block on tranLock, so only one statement
 * runs at a time. Other threads block there while a transaction owned by a different thread is
 * open. beginTransaction records the calling thread as owner. endTransaction wakes the waiting
 * threads and clears the flag, letting them proceed once the underlying transaction has ended.
 */
package com.naver.kaleido;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Wrapper class for SQLiteLogger
 */
class SQLiteLoggerWrapper extends SQLiteLogger {
    /**
     * tranLock guards transaction and threadId. While a transaction is open, only its owning thread
     * may use the database.
     */
    private final Object tranLock = new Object();
    private boolean transaction = false;
    /**
     * Meaningful only while transaction is true.
     */
    private long threadId;
    private SQLiteLogger logger;

    SQLiteLoggerWrapper(@Nonnull SQLiteLogger logger) {
        this.logger = logger;
    }

    public SQLiteLogger getLogger() {
        return logger;
    }

    @Override
    public void init() {
        logger.init();
    }

    @Override
    public void execute(String query) {
        execute(query, (Object[]) null);
    }

    @Override
    public long insert(final String query, final Object... args) {
        // A one-element array lets the anonymous executor hand the row id back out.
        final long[] ret = new long[1];
        waitUntilDatabaseAvailable(new CompletionExecutor() {
            @Override
            public Object execute() {
                ret[0] = logger.insert(query, args);
                return null;
            }
        });
        return ret[0];
    }

    @Override
    public void execute(final String query, final Object... args) {
        waitUntilDatabaseAvailable(new CompletionExecutor() {
            @Override
            public Object execute() {
                try {
                    logger.execute(query, args);
                } catch (Exception e) {
                    log.error("fail to execute \"{}\" with {}:{}", query, Arrays.toString(args), e);
                    // The exception reaches the caller unchanged after logging.
                    throw e;
                }
                return null;
            }
        });
    }

    @Override
    public void query(final QueryTask queryTask, final String query, final Object... args) {
        waitUntilDatabaseAvailable(new CompletionExecutor() {
            @Override
            public Object execute() {
                logger.query(queryTask, query, args);
                return true;
            }
        });
    }

    @Override
    public void beginTransaction() {
        waitUntilDatabaseAvailable(new CompletionExecutor() {
            @Override
            public Object execute() {
                transaction = true;
                // Recorded so that the owning thread's own statements inside the transaction pass
                // the wait check.
                threadId = Thread.currentThread().getId();
                logger.beginTransaction();
                return null;
            }
        });

    }

    @Override
    public void endTransaction(final boolean commit) {
        // Ending when no transaction is open does nothing.
        if (!transaction) {
            return;
        }

        waitUntilDatabaseAvailable(new CompletionExecutor() {
            @Override
            public Object execute() {
                // The waiting threads cannot resume until this synchronized block exits. By then
                // the flag is cleared and the underlying transaction has ended.
                tranLock.notifyAll();
                transaction = false;
                logger.endTransaction(commit);
                return null;
            }
        });
    }

    @Override
    public boolean inTransaction() {
        return transaction;
    }

    @Override
    public void close() {
        logger.close();
    }

    private Object waitUntilDatabaseAvailable(CompletionExecutor executor) {
        synchronized (tranLock) {
            // The loop re-checks the condition after every wakeup. The owning thread never waits,
            // and the monitor is reentrant, so its nested calls go straight through.
            while (transaction && threadId != Thread.currentThread().getId()) {
                try {
                    tranLock.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the wait is abandoned with an
                    // exception.
                    Thread.currentThread().interrupt();
                    throw new SQLiteLoggerException(e);
                }
            }
            return executor.execute();
        }
    }

    interface CompletionExecutor {
        Object execute();
    }
}
