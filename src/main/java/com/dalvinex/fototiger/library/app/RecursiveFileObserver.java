package com.dalvinex.fototiger.library.app;

import android.os.FileObserver;

import java.io.File;
import java.util.HashMap;

/**
 * A FileObserver for a folder and all its subfolders, including those created while it watches.
 * Each event is reported once, as a single event constant with the file's absolute path.
 */
abstract class RecursiveFileObserver extends FileObserver {

    private final String mPath;
    private final int mMask;
    /** One observer per watched folder, keyed by its absolute path */
    private final HashMap<String, FileObserver> mObservers = new HashMap<>();

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    @Override
    public void startWatching() {
        watch(new File(mPath));
    }

    @Override
    public void stopWatching() {
        synchronized (mObservers) {
            for (FileObserver observer : mObservers.values()) {
                observer.stopWatching();
            }
            mObservers.clear();
        }
    }

    private void watch(File folder) {
        if (!folder.isDirectory()) {
            return;
        }
        synchronized (mObservers) {
            if (mObservers.containsKey(folder.getAbsolutePath())) {
                return;
            }
            FileObserver observer = new FolderObserver(folder.getAbsolutePath());
            mObservers.put(folder.getAbsolutePath(), observer);
            observer.startWatching();
        }
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                watch(child);
            }
        }
    }

    @Override
    public abstract void onEvent(int event, String path);

    private class FolderObserver extends FileObserver {
        private final String mFolder;

        FolderObserver(String folder) {
            // New subfolders are always watched for, whatever the caller's mask.
            super(folder, mMask | CREATE | MOVED_TO);
            mFolder = folder;
        }

        @Override
        public void onEvent(int event, String name) {
            int type = event & ALL_EVENTS;
            String path = name == null ? mFolder : mFolder + File.separator + name;
            if (type == CREATE || type == MOVED_TO) {
                watch(new File(path));
            }
            if ((type & mMask) != 0) {
                RecursiveFileObserver.this.onEvent(type, path);
            }
        }
    }
}
