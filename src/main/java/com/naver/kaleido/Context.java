package com.naver.kaleido;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the configuration stream, a class, a storage manager and a web socket.
 */
abstract class Context {
    static final Logger log = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    protected abstract InputStream getConfig();
    protected abstract Class getInitializedClass();
    protected abstract StorageManager getStorageManager(String databasePassword);
    protected abstract WebSocket createWebSocket(PrivAuthentication privAuth);

}
