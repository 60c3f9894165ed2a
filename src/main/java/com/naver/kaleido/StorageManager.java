package com.naver.kaleido;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one reference-counted Storage per workspace name. Lookups and changes to the map
 * synchronize on the map itself.
 */
abstract class StorageManager {

    static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /*
    * A variable holding mapping between a workspace and Storage (each workspace has a corresponding storage)
    * */
    protected final Map<String, Storage> storages = new HashMap<>();


    /*
    * return storage for given workspace name
    * create storage if database file exists
    * otherwise, return null storage
    * */
    public Storage getStorageIfExist(String name) {
        synchronized (storages) {
            Storage storage = doGetLoadedStorage(name);
            // A storage is opened here only when its database file already exists, so this never
            // creates a new workspace.
            if (storage == null && existStorage(name)) {
                return createStorage(name);
            }
            return storage;
        }
    }

    private Storage doGetLoadedStorage(String name) {
        Storage storage = storages.get(name);
        // An entry whose count has fallen to zero counts as not loaded, and callers go on to
        // create a fresh one.
        if (storage != null && storage.isOpened()) {
            // Every storage handed out holds one reference, and the caller must give it back with
            // close(name).
            storage.ref();
            return storage;
        }
        return null;
    }

    /*
    * return storage for given workspace name
    * create storage if it is not loaded
    * otherwise, return already created one
    * */
    public Storage getStorage(String name) {
        synchronized (storages) {
            Storage storage = doGetLoadedStorage(name);
            if (storage == null) {
                return createStorage(name);
            }
            return storage;
        }
    }


    public boolean isLoaded(String name) {
        synchronized (storages) {
            return storages.get(name) != null;
        }
    }


    public void close(String name) {
        synchronized (storages) {
            Storage storage = storages.get(name);
            // Closing a name that is not in the map throws NullPointerException. At zero
            // references the storage is closed and the entry is dropped.
            storage.close();
            if (!storage.isOpened()) {
                log.info("Storage {} is closed", name);
                storages.remove(name);
            }
        }
    }



    /*
    * create storage
    * also holding mapping between workspace name and storage
    * */
    public Storage createStorage(String name) {
        synchronized (storages) {
            Storage storage = storages.get(name);
            // A stale entry that is no longer opened is replaced rather than reused.
            if (storage == null || !storage.isOpened()) {
                storage = create(name);
                storages.put(name, storage);
            }

            // A new storage starts at zero references, so this ref is what makes it count as
            // opened.
            storage.ref();
            return storage;
        }


    }


    public boolean existStorage(String name) {
        if (existFile(getDatabaseFiles(name)[0])) {//Returns array of files used by SQLite
            log.info("Workspace database exists");
            return true;
        }
        return false;
    }


    public boolean removeStorage(String name) {
        synchronized (storages) {
            Storage storage = storages.get(name);
            if (storage != null) {
                // The storage is closed before its files are deleted.
                storage.close();
            }

            boolean removed = false;
            File[] files = getDatabaseFiles(name);

            for (int i = 0; i < files.length; i++) {
                if (existFile(files[i])) {
                    if (files[i].delete()) {
                        removed = true;
                        log.info("Successfully removed {}", files[i].getName());
                    }
                }
            }

            removed = storages.remove(name) != null ? true : removed;

            return removed;
        }
    }

    private boolean existFile(File file) {
        return file != null && file.exists() && !file.isDirectory();
    }

    abstract protected Storage create(String name);

    abstract protected File[] getDatabaseFiles(String name);
}
