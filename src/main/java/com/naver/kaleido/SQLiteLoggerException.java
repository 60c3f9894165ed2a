/*
 * Unchecked exception carrying either a message or a cause, so callers need no throws clause.
 */
package com.naver.kaleido;

/**
 * Unchecked failure of a SQLiteLogger.
 */
class SQLiteLoggerException extends RuntimeException {
    SQLiteLoggerException(String message) {
        super(message);
    }

    SQLiteLoggerException(Throwable cause) {
        super(cause);
    }
}
