/*
 * Loads JSON configuration into the static fields of a class and its nested classes by reflection,
 * and writes them back out as indented JSON. The resource-based load opens a URL or classpath
 * stream, parses it as UTF-8 and hands the top-level object to setClass. setClass walks
 * superclasses first, then each nested non-enum class under a key equal to its simple name, then
 * each declared field under a key equal to its name. The Kaleido nested class holds the runtime
 * settings and builds request and push URLs from the environment information chosen by its
 * Environment field.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config.java
 * Configuration properties.
 */
class Config {
    static final Logger log = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final String MAX_HISTORY_SIZE = "maxHisSize";

    private static final String Library = "java";
    private static final String Version = "1.3.5-SNAPSHOT";

    private static final Integer RequestVersion = 1;
    private static final Integer MaxDataKeyLength = 256;
    private static final Integer MaxArraySize = 1024;
    private static Integer ObsoleteEpoch = 4;

    public static Integer getRequestVersion() {
        return RequestVersion;
    }
    public static Integer getMaxDataKeyLength() {
        return MaxDataKeyLength;
    }
    public static Integer getMaxArraySize() {
        return MaxArraySize;
    }

    public static Integer getObsoleteEpoch() {
        return ObsoleteEpoch;
    }

    /**
     * Fields are expected to be static: Field.set ignores the target argument for static fields,
     * so passing the Class object as obj works only for them.
     */
    private static void setField(Class obj, Field field, JsonElement elem) throws IllegalAccessException {
        boolean accessibility = field.isAccessible();
        field.setAccessible(true);

        Class type = field.getType();
        // An absent element or a JSON null clears the field to null, whatever its declared type.
        if (elem == null || elem.isJsonNull()) {
            field.set(obj, null);
            field.setAccessible(accessibility);
            return;
        }

        if (type.equals(String.class)) {
            field.set(obj, elem.getAsString());
        } else if (type.equals(String[].class)) {
            // Each array element is read with getAsString, so ["a","b"] becomes a two-element
            // String[] holding "a" and "b".
            String[] strings = new String[elem.getAsJsonArray().size()];

            for (int i = 0; i < strings.length; i++) {
                strings[i] = elem.getAsJsonArray().get(i).getAsString();
            }
            field.set(obj, strings);
        } else if (type.equals(Integer.class)) {
            field.set(obj, elem.getAsInt());
        } else if (type.equals(Boolean.class)) {
            field.set(obj, elem.getAsBoolean());
        } else if (type.equals(JsonObject.class)) {
            field.set(obj, elem.getAsJsonObject());
        } else if (type.equals(EnvironmentInformation.class)) {
            // Gson maps the JSON object onto a new EnvironmentInformation, and syntax errors are
            // rethrown as KaleidoRuntimeException.
            try {
                Gson gson = new Gson();
                field.set(obj, gson.fromJson(elem.getAsJsonObject(), EnvironmentInformation.class));
            } catch (JsonSyntaxException e) {
                throw new KaleidoRuntimeException("EnvironmentInfo is malformed. " + e);
            }
        } else {
            // Fall back to a static setter named after the field
            Method method;
            try {
                method = obj.getDeclaredMethod("set" + field.getName(), JsonElement.class);
                method.invoke(null, elem);
            } catch (Exception e) {
                // The setter is invoked with a null receiver, so it must be static and take one
                // JsonElement; a field named Foo needs setFoo(JsonElement). A missing setter, a
                // non-static one or an exception thrown inside it all end up as this
                // IllegalArgumentException.
                throw new IllegalArgumentException("Unsupported configurable type: " + obj.getName() + ", "
                        + field.getName());
            }
        }

        field.setAccessible(accessibility);
    }

    /**
     * With critical set, every nested class and every declared field must have a key in jobj, or
     * loading stops with an IllegalAccessException. Otherwise a missing key leaves that field's
     * current value, such as its initializer, in place.
     */
    protected static void setClass(Class obj, JsonObject jobj, boolean critical) throws IllegalAccessException {
        if (obj == null || jobj == null) {
            return;
        }

        // Superclass fields are set before this class's own. For a nested class extending Object
        // the recursion ends once getSuperclass returns null.
        setClass(obj.getSuperclass(), jobj, critical);

        // subclass
        Class[] classes = obj.getDeclaredClasses();
        for (Class c : classes) {
            if (c.isEnum()) {
                continue;
            }
            JsonElement elem = jobj.get(c.getSimpleName());
            if (elem == null && critical) {
                throw new IllegalAccessException("Could not found KEY: " + obj.getSimpleName() + "." + c.getSimpleName());
            }
            // A missing nested-class key in non-critical mode passes null, which the null check
            // above turns into a no-op. A key whose value is not a JSON object fails this cast.
            setClass(c, (JsonObject) elem, critical);
        }

        // main field
        Field[] fields = obj.getDeclaredFields();
        for (Field field : fields) {
            JsonElement elem = jobj.get(field.getName());
            if (elem == null) {
                if (critical) {
                    throw new IllegalAccessException("Could not found KEY: " + obj.getSimpleName() + "." + field.getName());
                }
            } else {
                setField(obj, field, elem);
            }
        }
    }

    public static void load(final Class obj, String resource) {
        if (resource == null) {
            return;
        }

        InputStream in;
        // The resource is tried as a URL first. If that fails with an IOException, such as a
        // malformed URL, it is read as a classpath resource resolved relative to obj.
        try {
            in = new URL(resource).openStream();
        } catch (IOException ioe) {
            in = obj.getResourceAsStream(resource);
        }

        if (in == null) {
            log.error("[KALEIDO] Could not loaded '{}' resource.", resource);
            throw new IllegalArgumentException("Could not loaded a resource: " + resource);
        }

        try (InputStream opened = in) {
            // Access, encoding and close errors are rethrown unchecked, with the resource named in
            // the message.
            load(obj, opened);
        } catch (IllegalAccessException | IOException e) {
            throw new IllegalArgumentException("Could not be loadable: " + resource, e);
        }
    }

    /**
     * The stream is parsed as UTF-8 and is not closed here, so the caller keeps ownership of it.
     * The top-level JSON value must be an object for the cast, and non-critical mode is used, so
     * partial documents are accepted.
     */
    public static void load(final Class obj, InputStream in) throws UnsupportedEncodingException, IllegalAccessException {
        if (in == null) {
            return;
        }

        JsonParser parser = new JsonParser();
        setClass(obj, (JsonObject)parser.parse(new InputStreamReader(in, "UTF-8")), false);
    }

    /**
     * Only nested classes are written, each as a JSON object named by its simple name and holding
     * its non-final fields, followed by its own nested classes. Fields declared directly on the
     * class passed in are not written.
     */
    private static void writeClass(JsonWriter jw, Class obj) throws IOException {
        if (obj == null || jw == null) {
            return;
        }

        writeClass(jw, obj.getSuperclass());

        Class[] classes = obj.getDeclaredClasses();
        for (Class c : classes) {
            if (c.isEnum()) {
                continue;
            }
            jw.name(c.getSimpleName());
            jw.beginObject();

            Field[] fields = c.getDeclaredFields();
            for (Field field : fields) {
                boolean access = field.isAccessible();
                field.setAccessible(true);

                // Final fields such as MinHistorySize are left out of the dump.
                if ((field.getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
                    continue;
                }

                try {
                    jw.name(field.getName());
                    if (field.getType().equals(String.class)) {
                        // Passing the class object as the target reads the static field's value.
                        jw.value((String) field.get(c));
                    } else if (field.getType().equals(String[].class)) {
                        jw.beginArray();
                        for (String s : (String[]) field.get(c)) {
                            jw.value(s);
                        }
                        jw.endArray();
                    } else if (field.getType().equals(Integer.class)) {
                        jw.value((Integer) field.get(c));
                    } else if (field.getType().equals(Boolean.class)) {
                        jw.value(((Boolean) field.get(c)).booleanValue());
                    } else if (field.getType().equals(JsonObject.class)) {
                        // Streams.write serializes the JsonObject tree directly into the open
                        // writer at the current name.
                        Streams.write((JsonObject) field.get(c), jw);
                    } else if (field.getType().equals(int[].class)) {
                        jw.beginArray();
                        for (int i : (int[]) field.get(c)) {
                            jw.value(i);
                        }
                        jw.endArray();
                    } else if (field.getType().equals(EnvironmentInformation.class)) {
                        Gson gson = new Gson();
                        Streams.write(gson.toJsonTree((EnvironmentInformation) field.get(c)), jw);
                    } else {
                        // Fall back to a static getter named after the field
                        try {
                            Method method = c.getDeclaredMethod("get" + field.getName());
                            // The static getter get<FieldName> is called with no receiver, and its
                            // result is written as a string through toString.
                            jw.value(method.invoke(null).toString());
                        } catch (Exception e) {
                            log.error("Failed to parse configuration. ", e);
                            throw new IllegalArgumentException("Unsupported configurable type!. ");
                        }
                    }
                } catch (IllegalAccessException e) {
                }

                field.setAccessible(access);
            }

            writeClass(jw, c);

            jw.endObject();
        }
    }

    /**
     * Wraps the nested-class objects in one outer object with two-space indentation. The writer is
     * flushed but not closed, so the caller must close it.
     */
    public static void dump(Class obj, Writer writer) throws IOException {
        JsonWriter jw = new JsonWriter(writer);
        jw.setIndent("  ");
        jw.beginObject();
        writeClass(jw, obj);
        jw.endObject();
        jw.flush();
    }

    public static String getLibrary() {
        return Library;
    }

    public static String getVersion() {
        return Version;
    }

    /**
     * Field names match JSON keys exactly, so a document like {"Kaleido": {"Timeout": 5000}} sets
     * Timeout through setClass.
     */
    public static class Kaleido {
        private static String Environment;
        private static EnvironmentInformation EnvironmentInfo;

        private static final Integer MinHistorySize = 10;
        private static final Integer MaxHistorySize = 50000;
        private static Integer Timeout             = 10000;
        private static Boolean InMemoryStorage     = false;
        private static Integer MaxLocalBuffer      = 3000;
        private static Integer InitialRetrialDelay = 3000;
        private static Integer MaxRetrialDelay     = 60000;

        private static String ApiGwConsumerId      = "kaleido";
        private static Integer CapacityLimit       = 10485760;

        public static String getEnvironment() {
            return Environment;
        }

        public static void setEnvironment(String environment) {
            Environment = environment;
        }

        /**
         * A null Environment or "dev" in any letter case selects the dev preset, and "real"
         * selects the real preset. Any other name needs EnvironmentInfo to have been set, by JSON
         * or by setEnvironmentInfo, and that object's fields are validated on every call.
         */
        private static EnvironmentInformation getEnvironmentInfo() {
            if (Environment == null || Environment.toLowerCase().equals("dev")) {
                return EnvironmentInformation.getDevEnvInfo();
            }
            if (Environment.toLowerCase().equals("real")) {
                return EnvironmentInformation.getRealEnvInfo();
            }

            if (EnvironmentInfo == null) {
                throw new IllegalStateException("Build configuration is not properly set. " +
                        "Set 'Environment' field as either 'real' or 'dev'");
            }
            EnvironmentInfo.validateFields();
            return EnvironmentInfo;
        }

        public static void setEnvironmentInfo(EnvironmentInformation environmentInfo) {
            EnvironmentInfo = environmentInfo;
        }

        static String getRequestURL() {
            EnvironmentInformation envInfo = getEnvironmentInfo();
            String urlType = envInfo.getRequestPort() == 443 ? "https" : "http";
            String url = String.format("%s://%s:%d", urlType,
                    envInfo.getRequestHost(), envInfo.getRequestPort());
            url += envInfo.getRequestAddressFormat();

            return url;
        }

        static String getPushURL() {
            EnvironmentInformation envInfo = getEnvironmentInfo();
            // Uses the same rule as the request URL, with wss for port 443 and ws for any other
            // port.
            String urlType = envInfo.getPushPort() == 443 ? "wss" : "ws";

            String url = String.format("%s://%s:%d", urlType, envInfo.getPushHost(), envInfo.getPushPort());
            url += envInfo.getPushAddressFormat();

            return url;
        }

        public static int getMaxHistorySize() {
            return MaxHistorySize;
        }
        public static int getMinHistorySize() {
            return MinHistorySize;
        }

        static Integer getTimeout() {
            return Timeout;
        }
        /**
         * Setters change the static value at once, but a later load that contains the same key
         * overwrites it.
         */
        public static void setTimeout(final int timeout) {
            Timeout = timeout;
        }
        static Boolean getInMemoryStorage() {
            return InMemoryStorage;
        }
        public static void setInMemoryStorage(final boolean inMemoryStorage) {
            InMemoryStorage = inMemoryStorage;
        }
        static Integer getMaxLocalBuffer() {
            return MaxLocalBuffer;
        }
        public static void setMaxLocalBuffer(final int maxLocalBuffer) {
            MaxLocalBuffer = maxLocalBuffer;
        }
        static Integer getInitialRetrialDelay() {
            return InitialRetrialDelay;
        }
        static Integer getMaxRetrialDelay() {
            return MaxRetrialDelay;
        }

        public static String getApiGwConsumerId() {
            return ApiGwConsumerId;
        }

        public static void setApiGwConsumerId(final String consumerId) {
            ApiGwConsumerId = consumerId;
        }

        public static Integer getCapacityLimit() {
            return CapacityLimit;
        }

        public static void setCapacityLimit(final int capacityLimit) {
            CapacityLimit = capacityLimit;
        }
    }
}
