package com.naver.kaleido;

class SQLiteLoggerJavaFactory {
    /**
     * Both loggers are wrapped so that transactions are serialized across threads.
     */
    static SQLiteLogger create(String dbName, String password) {
        if (password != null) {
            // A password selects the SQLCipher-backed Couchbase Lite logger
            return new SQLiteLoggerWrapper(new SQLiteLoggerJavaCouchbase(dbName, password));
        } else {
            return new SQLiteLoggerWrapper(new SQLiteLoggerJavaDefault(dbName));
        }
    }
}
