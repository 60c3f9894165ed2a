/*
 * Brings the local database schema up to date. It finds the last recorded migration script, runs
 * each later script in queue order, and records each script's name once that script's statements
 * have executed. Migration stops with false at the first script that fails to run or to be
 * recorded, so a later call resumes from the last recorded script.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Table4Schema {
    /**
     * The anonymous Object's enclosing class is Table4Schema, so the logger is named after this
     * class.
     */
    static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
    private static QueryParser queries = new QueryParser("queries/schema.sql");

    public static void createTable(SQLiteLogger logger) {
        logger.execute(queries.get("@create-table"));
    }

    /**
     * For example, with the queue holding only 001.sql and "queries/migrations/001.sql" recorded
     * last, the skip loop polls that entry, matches it and leaves the queue empty. Nothing runs
     * and the method returns true. If the recorded name is not in the queue, the skip loop drains
     * it and nothing runs either.
     */
    public static boolean migrate(SQLiteLogger logger) {
        Queue<String> files = getMigrationFiles();
        String lastScript = getLastScript(logger);
        String script;

        if (lastScript != null) {
            // skip scripts up to and including the last applied one
            do {
                script = files.poll();
            } while (script != null && !script.equals(lastScript));
        }

        while (true) {
            script = files.poll();
            if (script == null) break;

            // The script runs before it is recorded. If recording fails, the script's statements
            // have already executed, yet the method returns false.
            if (!migrate(logger, script)) {
                return false;
            } else if (!record(logger, script)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any exception while parsing or executing returns false. Statements executed before the
     * failure are not rolled back here.
     */
    private static boolean migrate(SQLiteLogger logger, String filePath) {
        String[] statements;
        try {
            QueryParser parser = new QueryParser(filePath);
            statements = parser.getAllQueries();
            for (String statement : statements) {
                logger.execute(statement);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static boolean record(SQLiteLogger logger, String script) {
        try {
            // Stores the script path with the current time in epoch milliseconds.
            logger.insert(queries.get("@record"),
                    script, (new Date()).getTime());
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static String getLastScript(SQLiteLogger logger) {
        final List<String> lastScripts = new ArrayList<>();
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) return;
                // Only the first row is read, so which script counts as last depends on the
                // ordering in the statement.
                if (cursor.next()) {
                    lastScripts.add(cursor.getString("Script"));
                }
            }
        }, queries.get("@get-last-script"));
        return lastScripts.size() > 0 ? lastScripts.get(0) : null;
    }

    private static Queue<String> getMigrationFiles() {
        // A PriorityQueue polls names in natural String order. Zero-padded names such as 001.sql
        // therefore come out in numeric order.
        Queue<String> queue = new PriorityQueue<>();
        queue.add("queries/migrations/001.sql");
        return queue;
    }
}
