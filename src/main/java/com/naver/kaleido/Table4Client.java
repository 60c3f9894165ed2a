/*
 * Static helpers that read and write client rows through SQLiteLogger, with each SQL statement
 * looked up by key from the queries/client.sql resource. Reads pass a QueryTask callback that
 * fills a one-element array or a list captured from the enclosing method, because the anonymous
 * class can only capture final locals. The method returns that value once query returns.
 * loadClient, getCuid and getClientKey expect at most one row and throw KaleidoRuntimeException on
 * a second; existClient logs instead and returns false.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Table4Client {
	final static Logger log = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());
	/**
	 * Parsed once when the class loads and shared by every method.
	 */
	private static QueryParser queries = new QueryParser("queries/client.sql");

	public static void createTable(SQLiteLogger sqliteLogger) {
		sqliteLogger.execute(queries.get("@create-table"));
	}

	public static void dropTable(SQLiteLogger sqliteLogger) {
		sqliteLogger.execute(queries.get("@drop-table"));
	}

	public static int insertClient(SQLiteLogger sqliteLogger, ClientId id, long createTime, long accessTime, int state) {

		// The cuid and owner are stored as bytes and the owner type as its string form; the long
		// returned by insert is cast down to int.
		int result = (int) sqliteLogger.insert(queries.get("@insert-client"), id.getNum(), id.getCuid().toBytes(), id.getLocalKey(),
				id.getOwner().toBytes(), id.getOwnerType().toString(), createTime, accessTime, state);
		log.debug("Client {},{} has been inserted into database.", result, id.getCuid().toString());
		return result;
	}

	public static void updateClient(SQLiteLogger sqliteLogger, int key, long accessTime, byte[] owner, int clientNum) {
		// Order follows @update-client: access time, client number, owner, then key.
		sqliteLogger.execute(queries.get("@update-client"), accessTime, clientNum, owner, key);
	}

	public static void deleteClient(SQLiteLogger sqliteLogger, String localKey) {
		sqliteLogger.execute(queries.get("@delete-client"), localKey);
	}

	public static RecordClient loadClient(SQLiteLogger sqliteLogger, String localKey) {

		// Stays null when no row matches or the cursor is null, so callers get null for an unknown
		// local key.
		final RecordClient[] ret = new RecordClient[1];
		sqliteLogger.query(new SQLiteLogger.QueryTask() {
			@Override
			public void handle(com.naver.kaleido.SQLiteCursor cursor) {
				if (cursor == null) return;
				int size = 0;
				while (cursor.next()) {
					size++;
					// A second row aborts the load instead of silently keeping the last one.
					if (size > 1)
						throw new KaleidoRuntimeException("Client must be unique");
					ret[0] = new RecordClient(cursor.getInt("ClientKey"),
							cursor.getInt("ClientNum"),
							cursor.getBlob("Cuid"),
							cursor.getString("LocalKey"),
							cursor.getBlob("Owner"),
							cursor.getString("OwnerType"),
							cursor.getLong("CreateTime"),
							cursor.getLong("AccessTime"),
							cursor.getInt("State"));
				}
			}
		}, queries.get("@load-client"), localKey);

		return ret[0];
	}

	public static List<String> getClientList(SQLiteLogger sqliteLogger) {

		final List<String> ret = new ArrayList<>();
		sqliteLogger.query(new SQLiteLogger.QueryTask() {
			@Override
			public void handle(com.naver.kaleido.SQLiteCursor cursor) {
				// Collects every matching local key in cursor order; no rows give an empty list.
				while (cursor.next())
					ret.add(cursor.getString("LocalKey"));
			}
		}, queries.get("@load-client-list"));

		return ret;
	}

	public static boolean existClient(SQLiteLogger sqliteLogger, String localKey) {
		final int[] size = {0};
		sqliteLogger.query(new SQLiteLogger.QueryTask() {
			@Override
			public void handle(com.naver.kaleido.SQLiteCursor cursor) {
				while (cursor.next()) size[0]++;
			}
		}, queries.get("@exist-client"), localKey);

		// A duplicate is logged and treated as not existing; zero rows also give false.
		if (size[0] > 1) {
			log.error("UNIQUE VIOLATION FOR Client NAME");
			return false;
		}

		return size[0] == 1;
	}

	public static void updateClientState(SQLiteLogger sqliteLogger, int key, long accessTime, int state) {

		// Refreshes the access time along with the state.
		sqliteLogger.execute(queries.get("@update-client-state"), accessTime, state, key);
		log.debug("Client {} has been updated.", key);
	}

	public static byte[] getCuid(SQLiteLogger sqliteLogger, int key) {

		// Null when the key has no row or the cursor is null.
		final byte[][] ret = {null};
		sqliteLogger.query(new SQLiteLogger.QueryTask() {
			@Override
			public void handle(com.naver.kaleido.SQLiteCursor cursor) {
				if (cursor == null) return;
				int size = 0;
				while (cursor.next()) {
					size++;
					if (size > 1) throw new KaleidoRuntimeException("Duplicated client");
					ret[0] = cursor.getBlob("Cuid");
				}
			}
		}, queries.get("@get-cuid"), key);

		return ret[0];
	}

	public static Integer getClientKey(SQLiteLogger sqliteLogger, String localKey) {

		// Boxed so a missing row returns null rather than 0.
		final Integer[] ret = {null};
		sqliteLogger.query(new SQLiteLogger.QueryTask() {
			@Override
			public void handle(com.naver.kaleido.SQLiteCursor cursor) {
				if (cursor == null) return;
				int size = 0;
				while (cursor.next()) {
					size++;
					if (size > 1) throw new KaleidoRuntimeException("Duplicated client");
					ret[0] = cursor.getInt("ClientKey");
				}
			}
		}, queries.get("@get-client-key"), localKey);

		return ret[0];
	}
}
