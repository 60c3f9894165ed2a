/*
 * Implements SQLiteLogger over one JDBC connection from the sqlite-jdbc driver. Every statement is
 * prepared and its arguments are bound by position. A transaction is autocommit turned off between
 * beginTransaction and endTransaction. insert returns the new row id by asking the same connection
 * for last_insert_rowid after the insert.
 */
package com.naver.kaleido;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

class SQLiteLoggerJavaDefault extends SQLiteLogger {
    private Connection connection;
    private String dbName;

    SQLiteLoggerJavaDefault(String dbName) {
        if (Config.Kaleido.getInMemoryStorage()) {
            this.dbName = ":memory:";
        } else {
            // A relative path, so the file is created in the working directory, for example
            // "kaleido.db".
            this.dbName = dbName + ".db";
        }
    }

    @Override
    public void init() {
        try {
            // Loading the driver class registers it with DriverManager before the connection URL
            // is resolved.
            Class.forName("org.sqlite.JDBC");

            Properties properties = new Properties();
            // The sqlite-jdbc driver reads journal_mode from the connection properties and opens
            // the database in WAL mode.
            properties.put("journal_mode", "WAL");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbName, properties);
        } catch (Exception e) {
            throw new SQLiteLoggerException(e.getClass().getName() + ": " + e.getMessage());
        }
        log.debug("Opened database {} successfully", dbName);
    }

    @Override
    public void execute(String query) {
        execute(query, (Object[]) null);
    }

    @Override
    public long insert(String sql, Object... args) {
        try {
            try (PreparedStatement preparedStatement = createPreparedStatement(sql, args)) {
                preparedStatement.execute();
            }
            try (Statement stmt = connection.createStatement()) {
                // last_insert_rowid() is tracked per connection, so it must run on this connection
                // right after the insert. Closing the statement closes its result set.
                ResultSet resultSet = stmt.executeQuery("select last_insert_rowid()");
                return resultSet.getLong(1);
            }
        } catch (Exception e) {
            throw new SQLiteLoggerException(e);
        }
    }

    @Override
    public void execute(String query, Object... args) {
        try {
            // Each "?" becomes "{}" so SLF4J fills in the arguments. For example, "delete from t
            // where id = ?" with [7] logs "delete from t where id = 7".
            log.info("SQL: " + query.replaceAll("\\?", "{}"), args);
            try (PreparedStatement preparedStatement = createPreparedStatement(query, args)) {
                preparedStatement.execute();
            }
        } catch (Exception e) {
            throw new SQLiteLoggerException(e);
        }
    }

    private PreparedStatement createPreparedStatement(String query, Object... args) {
        try {
            // The statement is returned open. insert and execute close it with try-with-resources,
            // and query closes it in its finally block.
            PreparedStatement preparedStatement = connection.prepareStatement(query);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    // JDBC parameter indexes are 1-based. Null arguments are bound explicitly as
                    // SQL NULL.
                    if (args[i] == null) {
                        preparedStatement.setNull(i + 1, Types.NULL);
                    } else {
                        preparedStatement.setObject(i + 1, args[i]);
                    }
                }
            }
            return preparedStatement;
        } catch (Exception e) {
            throw new SQLiteLoggerException(e);
        }
    }

    @Override
    public void query(final QueryTask queryTask, String query, Object... args) {
        // Called outside the try, so a preparation failure reaches the caller as the
        // SQLiteLoggerException already thrown there.
        PreparedStatement preparedStatement = createPreparedStatement(query, args);
        ResultSet resultSet = null;
        SQLiteCursorJava sqLiteCursorJava = null;
        try {
            log.info("||| SQL: " + query.replaceAll("\\?", "{}"), args);
            resultSet = preparedStatement.executeQuery();

            if (resultSet != null) {
                sqLiteCursorJava = new SQLiteCursorJava(resultSet);
            }

            // The result set and statement stay open while the task reads the cursor, and are
            // closed only after handle returns.
            queryTask.handle(sqLiteCursorJava);
            resultSet.close();
            preparedStatement.closeOnCompletion();
        } catch (Exception e) {
            throw new SQLiteLoggerException(e);
        } finally {
            // The finally block repeats these closes, which has no effect on already-closed JDBC
            // objects. It also closes everything when handle throws.
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    @Override
    public void beginTransaction() {
        try {
            // With autocommit off, every later statement on this connection joins the transaction
            // until endTransaction.
            connection.setAutoCommit(false);
        } catch (Exception e) {
            throw new SQLiteLoggerException("Failed to set commit mode to manual. " + e);
        }
    }

    @Override
    public void endTransaction(boolean commit) {
        try {
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
        } catch (Exception e) {
            throw new SQLiteLoggerException(e);
        } finally {
            // Autocommit is restored even when commit or rollback fails. An exception thrown here
            // replaces the earlier one.
            try {
                connection.setAutoCommit(true);
            } catch (Exception e) {
                throw new SQLiteLoggerException("Failed to set commit mode to auto. " + e);
            }
        }
    }

    /**
     * Exposes the single underlying connection to package code.
     */
    Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        try {
            connection.close();
        } catch (Exception e) {
            throw new SQLiteLoggerException("Failed to close Database");
        }
    }

    @Override
    public boolean inTransaction() {
        return false;
    }
}
