package com.naver.kaleido;

/**
 * Row cursor of a query. Call next before the first getter; getters read the current row by
 * column name.
 */
interface SQLiteCursor {
    boolean next();

    byte getByte(String column);

    short getShort(String column);

    int getInt(String column);

    long getLong(String column);

    float getFloat(String column);

    double getDouble(String column);

    byte[] getBlob(String column);

    String getString(String column);
}
