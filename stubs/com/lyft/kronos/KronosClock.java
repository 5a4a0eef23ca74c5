// Stand-in for Lyft's Kronos clock (an NTP-synchronised clock library, not served here): the time the
// device clock would show once corrected by the offset measured at the last NTP sync.
package com.lyft.kronos;

public interface KronosClock {
    /** Device time corrected by the last NTP offset; plain device time before any sync. */
    long getCurrentTimeMs();

    /** NTP time, or null while no sync has succeeded. */
    Long getCurrentNtpTimeMs();

    /** Synchronises with the NTP servers on the calling thread; true when one answered. */
    boolean sync();

    /** Synchronises on a background thread. */
    void syncInBackground();

    void shutdown();
}
