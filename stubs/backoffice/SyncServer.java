// Stand-in for the back office's sync service, for running the app on a desktop JVM: a WebSocket server on 127.0.0.1
// (ephemeral port, the served Java-WebSocket library) speaking the app's message protocol (MessengerService). It keeps
// each realm's transactions with their offsets: those put into a realm (put()) go to the device as sync frames, from
// the offset the device says it expects next; those the device sends are kept (received()) and acknowledged. Barrier
// requests are answered with a barrier frame, every request with its ack. Point the app at it with the system property
// Application.SYNC_SERVER_PROPERTY = url(). The same realms are served over HTTP through the back office (http()): each
// realm's queue of frames the device has not acknowledged, the acknowledgement, and the put of the device's transactions.
package backoffice;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SyncServer extends WebSocketServer {
    // MessengerService's message types and InboundSyncService's frame types
    private static final int SYNC_FRAME = 1, TRANSACTION_ACK = 2, REQUEST_ACK = 3;
    private static final int TRANSACTION_WITH_OFFSET = 23, REQUEST = 24;
    private static final int FRAME_DELTA = 2, FRAME_BARRIER = 3;
    private static final int REQUEST_BARRIER_FRAME = 2;

    /** Per realm, the frames for the device (type and content), offset = index + 1. */
    private final Map<Integer, List<Object[]>> outgoing = new ConcurrentHashMap<>();
    /** Per realm, the transactions the device sent, by their offset. */
    private final Map<Integer, Map<Long, String>> incoming = new ConcurrentHashMap<>();
    /** Per open connection, the next offset of each realm it expects. */
    private final Map<WebSocket, Map<Integer, Long>> expected = new ConcurrentHashMap<>();
    /** Per open connection, the device's identity. */
    private final Map<WebSocket, String> devices = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean refuseWebSocket = false;
    /** Per realm, the last offset the device acknowledged over HTTP. */
    private final Map<Integer, Long> acknowledged = new ConcurrentHashMap<>();
    /** The realms by the names of their HTTP paths (APIEndpoints). */
    private static final Map<String, Integer> REALMS = Map.of("ledger", 1, "config", 2, "catalog", 3, "auditlog", 4,
            "warehouse", 5, "partner", 6, "message", 7);

    public SyncServer() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
    }

    public SyncServer startServer() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("sync server did not start");
        return this;
    }

    public String url() {
        return "http://" + getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** While set, WebSocket handshakes are refused, as by a network that lets only HTTP through. */
    public void setRefuseWebSocket(boolean refuse) {
        refuseWebSocket = refuse;
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket connection, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        if (refuseWebSocket) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "WebSocket refused");
        return super.onWebsocketHandshakeReceivedAsServer(connection, draft, request);
    }

    /** Puts a transaction (its JSON, as MongoDBTransaction writes it) into a realm; open devices get it at once. */
    public synchronized long put(int realm, String transaction) {
        return add(realm, FRAME_DELTA, transaction);
    }

    /** Puts a frame of another type (e.g. a messages realm command, type 5) for one device (its X-SeaCat-Identity) only. */
    public synchronized long message(String device, int realm, int type, String content) { return add(realm, type, content, device); }

    /** The transactions the device sent for a realm, in offset order. */
    public List<String> received(int realm) {
        return new ArrayList<>(new java.util.TreeMap<>(incoming.getOrDefault(realm, Map.of())).values());
    }

    private synchronized long add(int realm, int type, String content, String... device) {
        List<Object[]> frames = outgoing.computeIfAbsent(realm, r -> new ArrayList<>());
        frames.add(new Object[]{type, content, device.length > 0 ? device[0] : null});
        for (WebSocket connection : expected.keySet()) sendPending(connection);
        return frames.size();
    }

    private synchronized void sendPending(WebSocket connection) {
        Map<Integer, Long> next = expected.get(connection);
        if (next == null || !connection.isOpen()) return;
        for (Map.Entry<Integer, List<Object[]>> realm : outgoing.entrySet()) {
            List<Object[]> frames = realm.getValue();
            for (long offset = next.getOrDefault(realm.getKey(), 1L); offset <= frames.size(); offset++) {
                byte[] frame = frame(realm.getKey(), offset, frames.get((int) offset - 1));
                Object device = frames.get((int) offset - 1)[2];
                if (device == null || device.equals(devices.get(connection))) // a frame for one device reaches it alone
                    connection.send(ByteBuffer.allocate(12 + frame.length).putInt(SYNC_FRAME).putLong(offset).put(frame).array());
                next.put(realm.getKey(), offset + 1);
            }
        }
    }

    /**
     * HTTP: GET .../realm/{realm}/queue, the frames not yet acknowledged; PUT|POST .../realm/offset-ack,
     * {"realm id": [{"offset": n, "frame_type": t}]}; PUT .../realm/{realm}/put, a transaction with its "Offset" header.
     * Returns the JSON answer, or null for a path it doesn't serve.
     */
    public synchronized JSONObject http(String method, String path, String offsetHeader, String body) throws JSONException {
        String[] parts = path.substring(path.indexOf("/realm/") + "/realm/".length()).split("/");
        if (parts.length == 1 && parts[0].equals("offset-ack") && !method.equals("GET")) {
            JSONObject acks = new JSONObject(body);
            for (java.util.Iterator<String> realms = acks.keys(); realms.hasNext(); ) {
                String realm = realms.next();
                JSONArray items = acks.getJSONArray(realm);
                for (int i = 0; i < items.length(); i++) {
                    acknowledged.merge(Integer.parseInt(realm), items.getJSONObject(i).getLong("offset"), Math::max);
                }
            }
            return new JSONObject().put("success", true);
        }
        Integer realm = parts.length == 2 ? REALMS.get(parts[0]) : null;
        if (realm == null) return null;
        if (parts[1].equals("queue") && method.equals("GET")) {
            JSONArray data = new JSONArray();
            List<Object[]> frames = outgoing.getOrDefault(realm, List.of());
            for (long offset = acknowledged.getOrDefault(realm, 0L) + 1; offset <= frames.size(); offset++) {
                data.put(new JSONObject().put("offset", offset)
                        .put("msg_bytes", Base64.getEncoder().encodeToString(frame(realm, offset, frames.get((int) offset - 1)))));
            }
            return new JSONObject().put("data", data);
        }
        if (parts[1].equals("put") && !method.equals("GET")) {
            incoming.computeIfAbsent(realm, r -> new ConcurrentHashMap<>()).put(Long.parseLong(offsetHeader), body);
            return new JSONObject().put("success", true);
        }
        return null;
    }

    private static byte[] frame(int realm, long offset, Object[] frame) {
        byte[] content = ((String) frame[1]).getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(12 + content.length).putInt((Integer) frame[0]).putInt(realm).putInt((int) offset)
                .put(content).array();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        Map<Integer, Long> next = new ConcurrentHashMap<>();
        handshake.iterateHttpFields().forEachRemaining(name -> {
            if (name.startsWith("X-Last-Offset-Partition-")) {
                next.put(Integer.parseInt(name.substring("X-Last-Offset-Partition-".length())),
                        Long.parseLong(handshake.getFieldValue(name)));
            }
        });
        devices.put(connection, String.valueOf(handshake.getFieldValue("X-SeaCat-Identity")));
        expected.put(connection, next);
        sendPending(connection);
    }

    @Override
    public void onMessage(WebSocket connection, ByteBuffer message) {
        int type = message.getInt();
        if (type == TRANSACTION_WITH_OFFSET) {
            int realm = message.getInt();
            long offset = message.getLong();
            byte[] payload = new byte[message.remaining()];
            message.get(payload);
            incoming.computeIfAbsent(realm, r -> new ConcurrentHashMap<>())
                    .put(offset, new String(payload, StandardCharsets.UTF_8));
            connection.send(ByteBuffer.allocate(16).putInt(TRANSACTION_ACK).putInt(realm).putLong(offset).array());
        } else if (type == REQUEST) {
            long offset = message.getLong();
            if (message.remaining() >= 8 && message.getInt() == REQUEST_BARRIER_FRAME) {
                int realm = message.getInt();
                byte[] barrier = new byte[message.remaining()];
                message.get(barrier);
                add(realm, FRAME_BARRIER, new String(barrier, StandardCharsets.UTF_8));
            }
            connection.send(ByteBuffer.allocate(12).putInt(REQUEST_ACK).putLong(offset).array());
        }
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        expected.remove(connection);
        devices.remove(connection);
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
