package com.naver.kaleido;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class JavaContextImpl extends Context {
    Class clazz;
    final static String KALEIDO_CONF = "kaleido_conf";

    public JavaContextImpl(Class resourcePathRelatedClass) {
        this.clazz = resourcePathRelatedClass;
        // Registers JavaContextImpl.class so the JavaSyncAgents factories pass checkInit once a
        // context exists.
        JavaSyncAgents.init(JavaContextImpl.class);
    }

    @Override
    protected WebSocket createWebSocket(PrivAuthentication auth) {
        return new WebSocketJetty(auth);
    }

    @Override
    protected StorageManager getStorageManager(String databasePassword) {
        return new SQLiteStorageManagerJava(databasePassword);
    }

    @Override
    protected InputStream getConfig() {
        InputStream is;

        // Try to load from System property
        String s = System.getProperty(KALEIDO_CONF);
        // Try to load from System environment variable
        if(s == null) {
            s = System.getenv().get(KALEIDO_CONF);
        }

        // If a system property or environment variable does not exist, return null. (Set default)
        if(s == null) {
            return null;
        }

        // Try to load from url or Class resource
        try {
            is = new URL(s).openStream();
        } catch (IOException e) {
            // A value that is not a URL throws MalformedURLException, which is an IOException, so
            // plain paths are retried here as class resources.
            if(clazz != null) {
                is = clazz.getResourceAsStream(s);
            } else {
                is = JavaContextImpl.class.getResourceAsStream(s);
            }
        }

        // getResourceAsStream returns null when the resource is not found.
        if(is == null) {
            log.error("[KALEIDO] Could not loaded '{}' resource.", s);
            throw new IllegalArgumentException("Could not loaded a resource: " + s);
        }
        return is;
    }
    
    @Override
    protected Class getInitializedClass() {
        return this.clazz;
    }
}
