package com.naver.kaleido;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL statements read from a classpath resource. A line starting with "@name" opens the statement
 * of that name, which runs to the next "@" line. A file without names is split on ";".
 * Whitespace is collapsed, and "--" comments and the trailing ";" are dropped.
 */
class QueryParser {
    /**
     * Replaced by the table key in get(name, tableKey), e.g. "History_{0}".
     */
    private static final String TABLE_KEY = "{0}";

    private final Map<String, String> queries = new LinkedHashMap<>();
    private final List<String> statements = new ArrayList<>();

    QueryParser(String resourcePath) {
        InputStream in = QueryParser.class.getClassLoader().getResourceAsStream(resourcePath);
        if (in == null) {
            throw new KaleidoRuntimeException("Query file not found: " + resourcePath);
        }

        String name = null;
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int comment = line.indexOf("--");
                if (comment >= 0) {
                    line = line.substring(0, comment);
                }
                if (line.trim().startsWith("@")) {
                    if (name != null) {
                        add(name, text.toString());
                    }
                    name = line.trim().split("\\s+")[0];
                    text.setLength(0);
                } else {
                    text.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            throw new KaleidoRuntimeException(e);
        }

        if (name != null) {
            add(name, text.toString());
        } else {
            for (String statement : text.toString().split(";")) {
                add(null, statement);
            }
        }
    }

    private void add(String name, String text) {
        String statement = text.replaceAll("\\s+", " ").trim();
        if (statement.endsWith(";")) {
            statement = statement.substring(0, statement.length() - 1).trim();
        }
        if (name != null) {
            queries.put(name, statement);
            statements.add(statement);
        } else if (!statement.isEmpty()) {
            statements.add(statement);
        }
    }

    /**
     * @param name statement name with its leading "@", e.g. "@create-table"
     */
    String get(String name) {
        String query = queries.get(name);
        if (query == null) {
            throw new KaleidoRuntimeException("Unknown query: " + name);
        }
        return query;
    }

    /**
     * The statement with the table key put into its table name.
     */
    String get(String name, int tableKey) {
        return get(name).replace(TABLE_KEY, String.valueOf(tableKey));
    }

    /**
     * Every statement of the file, in file order.
     */
    String[] getAllQueries() {
        return statements.toArray(new String[0]);
    }
}
