/*
 * Adapts a Couchbase Lite cursor to the SQLiteCursor interface. Every getter resolves the column
 * index by name on each call and then reads that column of the current row.
 */
package com.naver.kaleido;

import com.couchbase.lite.internal.database.cursor.Cursor;

class SQLiteCursorCouchbase implements SQLiteCursor {
    Cursor cursor;

    SQLiteCursorCouchbase(Cursor cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean next() {
        return cursor.moveToNext();
    }

    @Override
    public byte getByte(String column) {
        // No byte getter is used: the value is read as a short and narrowed, so values outside
        // -128..127 wrap. For example, 200 becomes -56.
        return (byte) cursor.getShort(cursor.getColumnIndex(column));
    }

    @Override
    public short getShort(String column) {
        return (short) cursor.getShort(cursor.getColumnIndex(column));
    }

    @Override
    public int getInt(String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    @Override
    public long getLong(String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    @Override
    public float getFloat(String column) {
        return cursor.getFloat(cursor.getColumnIndex(column));
    }

    @Override
    public double getDouble(String column) {
        return cursor.getDouble(cursor.getColumnIndex(column));
    }

    @Override
    public byte[] getBlob(String column) {
        return cursor.getBlob(cursor.getColumnIndex(column));
    }

    @Override
    public String getString(String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }
}
