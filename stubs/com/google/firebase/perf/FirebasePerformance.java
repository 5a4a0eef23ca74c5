// Stand-in for Firebase Performance Monitoring (an outside reporting service, not served here): keeps the
// collection flag and the attributes in memory.
package com.google.firebase.perf;

import java.util.HashMap;
import java.util.Map;

public class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();
    private final Map<String, String> attributes = new HashMap<>();
    private boolean collectionEnabled = true;

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isPerformanceCollectionEnabled() {
        return collectionEnabled;
    }

    /**
     * The flag is held for this process only in this stub, unlike Performance Monitoring, which
     * keeps the setting for later launches.
     */
    public synchronized void setPerformanceCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void putAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
