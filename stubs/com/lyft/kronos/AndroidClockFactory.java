// Stand-in for Lyft's Kronos clock factory (not served here): builds a clock that measures its offset
// against public NTP servers with the commons-net NTP client.
package com.lyft.kronos;

import android.content.Context;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

public final class AndroidClockFactory {
    private static final List<String> DEFAULT_NTP_HOSTS =
            Arrays.asList("0.pool.ntp.org", "1.pool.ntp.org", "2.pool.ntp.org", "3.pool.ntp.org");
    private static final int TIMEOUT_MS = 5000;

    private AndroidClockFactory() {
    }

    public static KronosClock createKronosClock(Context context) {
        return new NtpClock(DEFAULT_NTP_HOSTS);
    }

    private static final class NtpClock implements KronosClock {
        private final List<String> hosts;
        private volatile Long offsetMs = null;
        private volatile Thread syncThread = null;

        NtpClock(List<String> hosts) {
            this.hosts = hosts;
        }

        @Override
        public long getCurrentTimeMs() {
            Long offset = offsetMs;
            return System.currentTimeMillis() + (offset != null ? offset : 0L);
        }

        @Override
        public Long getCurrentNtpTimeMs() {
            Long offset = offsetMs;
            return offset != null ? System.currentTimeMillis() + offset : null;
        }

        @Override
        public boolean sync() {
            NTPUDPClient client = new NTPUDPClient();
            client.setDefaultTimeout(TIMEOUT_MS);
            try {
                client.open();
                for (String host : hosts) {
                    try {
                        TimeInfo info = client.getTime(InetAddress.getByName(host));
                        info.computeDetails();
                        if (info.getOffset() != null) {
                            offsetMs = info.getOffset();
                            return true;
                        }
                    } catch (Exception ignored) {
                        // the next host is tried
                    }
                }
            } catch (Exception ignored) {
                // no socket: the clock stays on device time
            } finally {
                client.close();
            }
            return false;
        }

        @Override
        public synchronized void syncInBackground() {
            if (syncThread != null && syncThread.isAlive()) return;
            syncThread = new Thread(this::sync, "KronosSync");
            syncThread.setDaemon(true);
            syncThread.start();
        }

        @Override
        public void shutdown() {
            Thread thread = syncThread;
            if (thread != null) thread.interrupt();
        }
    }
}
