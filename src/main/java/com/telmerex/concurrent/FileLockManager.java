package com.telmerex.concurrent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Locks files between threads of this JVM. A file locked by one caller makes every other
 * caller of {@link #lock(File)} for the same path wait until it is unlocked. Locks are not
 * reentrant.
 */
public final class FileLockManager {

    private static final FileLockManager INSTANCE = new FileLockManager();

    // Key is the normalized absolute path, value the token of the lock that holds it.
    private final Map<String, Long> locks = new HashMap<>();
    private long lastToken = 0;

    private FileLockManager() {
    }

    public static FileLockManager getInstance() {
        return INSTANCE;
    }

    /**
     * Waits until the file is free, then locks it.
     *
     * @return the token that {@link #unlock(File, long)} must be given
     */
    public synchronized long lock(File file) {
        String key = keyOf(file);
        boolean interrupted = false;
        while (locks.containsKey(key)) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        long token = ++lastToken;
        locks.put(key, token);
        return token;
    }

    /**
     * Releases the lock when the token is the one holding the file; other tokens are ignored.
     */
    public synchronized void unlock(File file, long token) {
        String key = keyOf(file);
        Long holder = locks.get(key);
        if (holder != null && holder == token) {
            locks.remove(key);
            notifyAll();
        }
    }

    private static String keyOf(File file) {
        return file.getAbsoluteFile().toPath().normalize().toString();
    }
}
