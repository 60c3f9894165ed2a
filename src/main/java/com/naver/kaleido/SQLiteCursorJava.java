/*
 * Adapts a JDBC ResultSet to the SQLiteCursor interface. Each method reads the current row by
 * column name and rethrows any SQLException as an unchecked KaleidoRuntimeException, so callers
 * working through SQLiteCursor handle no checked exceptions. The cursor does not own the
 * ResultSet: the logger that created it closes it after the query task returns.
 */
package com.naver.kaleido;

import java.sql.ResultSet;
import java.sql.SQLException;

class SQLiteCursorJava implements SQLiteCursor {
    ResultSet resultSet;

    public SQLiteCursorJava(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    @Override
    public boolean next() {
        try {
            // A JDBC ResultSet starts before the first row, so next must return true before any
            // getter is called.
            return resultSet.next();
        } catch (SQLException e) {
            throw new KaleidoRuntimeException(e);
        }
    }

    @Override
    public byte getByte(String column) {
        try {
            // For SQL NULL, the JDBC numeric getters return 0. getString and getBytes return null
            // instead.
            return resultSet.getByte(column);
        } catch (SQLException e) {
            throw new KaleidoRuntimeException(e);
        }
    }

    @Override
    public short getShort(String column) {
        try {
            return resultSet.getShort(column);
        } catch (SQLException e) {
            throw new KaleidoRuntimeException(e);
        }
    }

    @Override
    public int getInt(String column) {
        try {
            return resultSet.getInt(column);
        } catch (SQLException e) {
            throw new KaleidoRuntimeException(e);
        }
    }

    @Override
    public long getLong(String column) {
        try {
            return resultSet.getLong(column);
        } catch (SQLException e) {
            throw new KaleidoRuntimeException(e);
        }
    }

    @Override
    public float getFloat(String column) {
        try {
            return resultSet.getFloat(column);
        } catch (SQLException e) {
            throw new KaleidoRuntimeException(e);
        }
    }

    @Override
    public double getDouble(String column) {
        try {
            return resultSet.getDouble(column);
        } catch (SQLException e) {
            throw new KaleidoRuntimeException(e);
        }
    }

    @Override
    public byte[] getBlob(String column) {
        try {
            // The JDBC name for a BLOB read is getBytes, so getBlob maps to it.
            return resultSet.getBytes(column);
        } catch (SQLException e) {
            throw new KaleidoRuntimeException(e);
        }
    }

    @Override
    public String getString(String column) {
        try {
            return resultSet.getString(column);
        } catch (SQLException e) {
            throw new KaleidoRuntimeException(e);
        }
    }
}
