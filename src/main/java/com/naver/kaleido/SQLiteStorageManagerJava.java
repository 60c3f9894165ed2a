package com.naver.kaleido;

import java.io.File;

/*
* SQLite Storage manager implementation for Java
* */

class SQLiteStorageManagerJava extends StorageManager {


    private String databasePassword;

    /*
    * Constructor
    * @param databasePassword local database password
    * */
    public SQLiteStorageManagerJava(String databasePassword) {
        this.databasePassword = databasePassword;
        log.debug("Init JDBCStorageManager");


    }


    @Override
    protected File[] getDatabaseFiles(String name) {

        // The main file plus SQLite's shared-memory and write-ahead-log files. existStorage looks
        // at the main file only, and removeStorage deletes whichever exist.
        File[] ret = new File[3];
        ret[0] = new File(name + ".db");
        ret[1] = new File(name + ".db-shm");
        ret[2] = new File(name + ".db-wal");

        return ret;

    }


    @Override
    protected Storage create(String name) {
        SQLiteLogger logger = SQLiteLoggerJavaFactory.create(name, databasePassword);
        // The logger must be initialised before the tables are created on it below.
        logger.init();
        Storage storage = new SQLiteStorage(logger);
        storage.initWorkspaceTables();//create Table4Client, Table4DataType...

        return storage;
    }


}
