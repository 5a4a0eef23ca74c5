// Stands in for a network receipt printer speaking ESC/POS over raw TCP (AppSocket), as the program's
// NetworkPrinter reaches it: it connects to the printer's address on the AppSocket port (9100), writes
// the job's bytes and closes. This stand-in listens on a loopback address of its own (127.x.y.z), so a
// run points a network printer entity at getAddress(); it records every byte of every connection and
// gives the printed text back, read from the ESC/POS stream the way a printer reads it.
package devicestubs.escpos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class EscPosPrinterStandIn implements AutoCloseable {
    /** The raw printing port the program's NetworkPrinter connects to. */
    public static final int APP_SOCKET_PORT = 9100;

    private final ServerSocket server;
    private final List<byte[]> connections = new ArrayList<>();
    private final Thread acceptor;

    private EscPosPrinterStandIn(ServerSocket server) {
        this.server = server;
        acceptor = new Thread(this::acceptLoop, "escpos-printer-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Listens on a free loopback address of 127.0.0.0/8 at the AppSocket port. */
    public static EscPosPrinterStandIn start() throws IOException {
        Random random = new Random();
        IOException last = null;
        for (int attempt = 0; attempt < 20; attempt++) {
            String address = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(250) + "." + (2 + random.nextInt(250));
            ServerSocket socket = new ServerSocket();
            try {
                socket.bind(new InetSocketAddress(InetAddress.getByName(address), APP_SOCKET_PORT));
                return new EscPosPrinterStandIn(socket);
            } catch (IOException e) {
                socket.close();
                last = e;
            }
        }
        throw last;
    }

    /** The address to give the printer entity. */
    public String getAddress() {
        return server.getInetAddress().getHostAddress();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                InputStream in = client.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) >= 0) received.write(buffer, 0, n);
                synchronized (connections) {
                    connections.add(received.toByteArray());
                    connections.notifyAll();
                }
            } catch (IOException e) {
                // closed while waiting, or the client dropped: nothing more to record
            }
        }
    }

    /** Waits until at least count connections have ended; true if they did within timeoutMillis. */
    public boolean awaitJobs(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (connections) {
            while (connections.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                connections.wait(left);
            }
            return true;
        }
    }

    /** The bytes of each connection so far, in the order they were received. */
    public List<byte[]> jobs() {
        synchronized (connections) {
            return new ArrayList<>(connections);
        }
    }

    /** The text the printer puts on paper for one job's bytes. */
    public static String printedText(byte[] data) {
        Charset charset = Charset.forName("windows-1250");
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int i = 0;
        while (i < data.length) {
            int b = data[i] & 0xFF;
            if (b == 0x1B && i + 1 < data.length) {           // ESC
                int cmd = data[i + 1] & 0xFF;
                if (cmd == 'd' && i + 2 < data.length) {
                    for (int k = 0; k < (data[i + 2] & 0xFF); k++) text.write('\n');
                }
                i += 2 + escArgs(cmd);
            } else if (b == 0x1D && i + 1 < data.length) {    // GS
                int cmd = data[i + 1] & 0xFF;
                if (cmd == 'v' && i + 7 < data.length) {        // GS v 0 m xL xH yL yH raster data
                    int x = (data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8;
                    int y = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
                    i += 8 + x * y;
                } else if (cmd == '(' && i + 3 < data.length) { // GS ( fn pL pH ...
                    i += 5 + ((data[i + 3] & 0xFF) | (data[i + 4] & 0xFF) << 8);
                } else if (cmd == 'V' && i + 2 < data.length) { // GS V m [n]
                    int m = data[i + 2] & 0xFF;
                    i += (m == 65 || m == 66) ? 4 : 3;
                } else if (cmd == 'L' || cmd == 'W') {
                    i += 4;
                } else {
                    i += 3;
                }
            } else if (b == 0x1C) {                          // FS . / FS &: no arguments
                i += 2;
            } else if (b == '\n' || b >= 0x20) {
                text.write(b);
                i++;
            } else {
                i++;                                         // other control bytes print nothing
            }
        }
        return new String(text.toByteArray(), charset);
    }

    private static int escArgs(int cmd) {
        switch (cmd) {
            case '@': case '2': case '<':
                return 0;
            case 'p':
                return 3;
            case '$':
                return 2;
            default:
                return 1;
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        // a printer switched off takes no more connections: the socket stops listening only once the
        // acceptor's blocked accept has returned, so wait for it (bounded, in case a client still sends)
        try {
            acceptor.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
