// Stand-in for the back office the app talks to, for running the app on a desktop JVM (Robolectric) where it must reach
// no server of its own. One HTTP server on 127.0.0.1 (ephemeral port) answers, under the paths the app appends to its
// base URLs, as those servers do: PKI enrolment (signs the device's certificate request with its own CA) and
// certificate check, the update check and APK download, the licence server (which always refuses), the product icons
// checksum and archive, the migration state, and the invoice-type codes it holds (a test registers them). A time
// server answers SNTP on UDP port 123 of the same address when that port can be bound. Point the app at it with the
// system property that Application.serverUrl reads ("ecr.server" = url()). The sync service's WebSocket is SyncServer,
// started with it on a port of its own.
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackOffice {

    /** Path prefixes, as the app's base URLs have them (CroApplication, cro/BuildConfig, UpdateActivityCro). */
    public static final String PKI = "/pki";
    public static final String LICENCE = "/v3/freshap";
    public static final String APK = "/apk";
    public static final String ICONS = "/backoffice/api/icons/zip";
    public static final String MIGRATION = "/migration/ecr";
    /** The invoice-type codes the device's bank-transfer invoices offer (InvoiceTypeCodesLoader). */
    public static final String INVOICE_TYPE_CODES = "/v3/sync/config/invoice-type-codes";

    /** What the update service holds for a device tag: the latest APK of that tag and its bytes. */
    public static final class Apk {
        public final String id;
        public final String fileName;
        public final int versionCode;
        public final String versionName;
        public final byte[] bytes;

        public Apk(String id, String fileName, int versionCode, String versionName, byte[] bytes) {
            this.id = id;
            this.fileName = fileName;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.bytes = bytes;
        }

        public String md5() {
            return md5Hex(bytes);
        }
    }

    private static final long YEAR_MS = 365L * 24 * 60 * 60 * 1000;
    private static final int NTP_PORT = 123;
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    /** Identity issued with each certificate, by serial number. */
    private final Map<BigInteger, String> identities = new ConcurrentHashMap<>();
    /** Latest APK by device tag; a tag with none has no newer version. */
    private final Map<String, Apk> latestApks = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final byte[] iconsArchive;
    /** The invoice-type codes the back office holds, code to name, as a test registers them. */
    private final Map<String, String> invoiceTypeCodes = new ConcurrentHashMap<>();

    private volatile boolean refuseEnrolment = false;
    private HttpServer server;
    private SyncServer sync;
    private DatagramSocket timeSocket;

    public BackOffice() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            caKeys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=Back office stand-in CA");
            Date now = new Date();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                    new Date(now.getTime() - 60_000), new Date(now.getTime() + 10 * YEAR_MS), name, caKeys.getPublic());
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            caCertificate = new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
            iconsArchive = iconSet();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts both servers; url() is then the base to give the app. */
    public synchronized BackOffice start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "back-office");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        startTimeServer();
        try {
            sync = new SyncServer().startServer();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        if (timeSocket != null) timeSocket.close();
        try {
            if (sync != null) sync.stop();
        } catch (InterruptedException ignored) {
        }
        server = null;
        timeSocket = null;
    }

    /** scheme://host:port of the HTTP server. */
    /** The sync service (WebSocket), on its own port: give the app sync().url() as Application.SYNC_SERVER_PROPERTY. */
    public SyncServer sync() {
        return sync;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Whether the SNTP server got its port (123 needs the right to bind low ports). */
    public boolean servesTime() {
        return timeSocket != null;
    }

    /** While set, every enrolment request is refused (HTTP 403) and nothing is signed. */
    public void setRefuseEnrolment(boolean refuse) {
        refuseEnrolment = refuse;
    }

    /** Makes apk the latest of the device tag (e.g. "all"); null removes it, so the tag has no newer version. */
    public void setLatestApk(String tag, Apk apk) {
        if (apk == null) latestApks.remove(tag); else latestApks.put(tag, apk);
    }

    /** Holds an invoice-type code with its name; GET INVOICE_TYPE_CODES lists those held. */
    public void registerInvoiceTypeCode(String code, String name) {
        invoiceTypeCodes.put(code, name);
    }

    public X509Certificate getCaCertificate() {
        return caCertificate;
    }

    /** The identity issued with certificate, or null when this back office did not issue it. */
    public String identityOf(X509Certificate certificate) {
        return identities.get(certificate.getSerialNumber());
    }

    /** "METHOD /path" of every request so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        requests.add(method + " " + path);
        try {
            byte[] body = readAll(exchange.getRequestBody());
            if (CompanyAccounts.of(this).answered(exchange, method, path, body)) return; // login, company, establishment marks
            if (mer.MerServiceStandIn.of(this).answered(exchange, method, path, body)) return; // MER e-invoices (/apis/v2)
            if (CertificateCloud.of(this).answered(exchange, method, path, body)) return; // fiscal certificate export
            if (Restores.of(this).answered(exchange, method, path, body, caKeys.getPrivate())) return; // the restore upload
            if (path.startsWith(PKI + "/")) {
                pki(exchange, method, path.substring(PKI.length()), body);
            } else if (path.startsWith(LICENCE + "/")) {
                licence(exchange, path.substring(LICENCE.length()));
            } else if (path.startsWith(APK + "/")) {
                apk(exchange, method, path.substring(APK.length()));
            } else if (path.equals(ICONS + "/checksum")) {
                json(exchange, 200, obj("success", true, "data", md5Hex(iconsArchive)));
            } else if (path.equals(ICONS)) {
                send(exchange, 200, "application/zip", iconsArchive);
            } else if (path.contains("/realm/")) {
                JSONObject answer = sync.http(method, path, exchange.getRequestHeaders().getFirst("Offset"),
                        new String(body, StandardCharsets.UTF_8));
                if (answer != null) json(exchange, 200, answer);
                else notFound(exchange);
            } else if (path.equals(INVOICE_TYPE_CODES) && method.equals("GET")) {
                JSONArray codes = new JSONArray();
                invoiceTypeCodes.forEach((code, name) -> codes.put(obj("code", code, "name", name)));
                json(exchange, 200, obj("success", true, "data", codes));
            } else if (path.equals(MIGRATION) && method.equals("GET")) {
                // LoginFragmentCro: a device that never ran the old point of sale may use this one
                json(exchange, 200, obj("success", true, "data", obj("state", "NEW", "ecr", true)));
            } else {
                notFound(exchange);
            }
        } catch (JSONException | IllegalArgumentException e) {
            json(exchange, 400, obj("success", false, "message", "bad request: " + e.getMessage()));
        } catch (Exception e) {
            json(exchange, 500, obj("success", false, "message", String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** EcrPki: POST /api/v1/sign {"data": base64 of the PEM request}, POST /api/v1/verify {"data": base64 DER}. */
    private void pki(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
        if (!method.equals("POST")) {
            notFound(exchange);
            return;
        }
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (path.equals("/api/v1/sign")) {
            if (refuseEnrolment) {
                json(exchange, 403, obj("success", false, "message", "enrolment refused"));
                return;
            }
            String pem = new String(Base64.getDecoder().decode(request.getString("data")), StandardCharsets.UTF_8);
            PKCS10CertificationRequest csr = readRequest(pem);
            if (csr == null || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                json(exchange, 400, obj("success", false, "message", "invalid certificate request"));
                return;
            }
            String identityId = newIdentityId();
            X509Certificate certificate = sign(csr);
            identities.put(certificate.getSerialNumber(), identityId);
            JSONObject issued = obj("data", Base64.getEncoder().encodeToString(certificate.getEncoded()),
                    "ca", new JSONArray().put(Base64.getEncoder().encodeToString(caCertificate.getEncoded())));
            json(exchange, 200, obj("success", true, "data", obj("identityId", identityId, "certificate", issued)));
        } else if (path.equals("/api/v1/verify")) {
            String identityId = exchange.getRequestHeaders().getFirst("X-SeaCat-Identity");
            json(exchange, 200, obj("success", true, "data", isValid(request.getString("data"), identityId)));
        } else {
            notFound(exchange);
        }
    }

    /** The licence server stand-in refuses everything: no login, no company, no licence. */
    private void licence(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/auth/login")) {
            json(exchange, 200, obj("message", "fa.msg.auth.failed", "code", 4003));
        } else if (path.startsWith("/ecr/a1/licence/") && !path.endsWith("/state")) {
            json(exchange, 200, obj("message", "fa.msg.licence.unavailable", "code", 7004, "result", false));
        } else {
            json(exchange, 401, obj("message", "fa.msg.unauthorized", "code", 4001, "result", false));
        }
    }

    /** GET /latest/{tag}: the latest APK of the tag, 404 when there is none; GET /{id}: its bytes. */
    private void apk(HttpExchange exchange, String method, String path) throws IOException {
        if (!method.equals("GET")) {
            notFound(exchange);
            return;
        }
        if (path.startsWith("/latest/")) {
            Apk apk = latestApks.get(path.substring("/latest/".length()));
            if (apk == null) {
                json(exchange, 404, obj("message", "fa.msg.apk.notFound", "code", "404"));
                return;
            }
            JSONObject result = obj("id", apk.id, "filename", apk.fileName, "md5", apk.md5(),
                    "versionCode", apk.versionCode, "versionName", apk.versionName);
            json(exchange, 200, obj("message", "fa.msg.success", "code", "200", "result", result));
            return;
        }
        String id = path.substring(1);
        for (Apk apk : latestApks.values()) {
            if (apk.id.equals(id)) {
                send(exchange, 200, "application/vnd.android.package-archive", apk.bytes);
                return;
            }
        }
        notFound(exchange);
    }

    private void notFound(HttpExchange exchange) throws IOException {
        json(exchange, 404, obj("success", false, "message", "not served by the back office stand-in"));
    }

    /** Answers [body] (a JSON object or array) as UTF-8 JSON; the stand-ins beside this one answer through it too. */
    public static void json(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- PKI ----

    private ContentSigner signer() throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    }

    private static PKCS10CertificationRequest readRequest(String pem) throws IOException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object read = parser.readObject();
            return read instanceof PKCS10CertificationRequest ? (PKCS10CertificationRequest) read : null;
        }
    }

    /** A one-year client certificate for the request's subject and key, issued by the CA. */
    private X509Certificate sign(PKCS10CertificationRequest csr) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                new X509CertificateHolder(caCertificate.getEncoded()).getSubject(),
                new BigInteger(127, random).add(BigInteger.valueOf(2)),
                new Date(now.getTime() - 60_000), new Date(now.getTime() + YEAR_MS),
                csr.getSubject(), new JcaPKCS10CertificationRequest(csr).getPublicKey());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer()));
    }

    /** Valid: a certificate this CA signed, within its dates, presented by the identity it was issued to. */
    private boolean isValid(String certificateBase64, String identityId) {
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificateBase64)));
            certificate.verify(caKeys.getPublic());
            certificate.checkValidity();
            String issued = identities.get(certificate.getSerialNumber());
            return issued != null && issued.equals(identityId);
        } catch (Exception e) {
            return false;
        }
    }

    private String newIdentityId() {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) id.append(String.format("%02x", b));
        return id.toString();
    }

    // ---- icons ----

    /**
     * The icon set the app unpacks into files/icons, as IconProvider reads it: categories.json (root categories have no
     * parentId), icons.json (each icon's category and its .svg's path there) and the .svg files, each a solid shape.
     * Names come in the locales the app reads (en, cz, hr, sr-Latn). Food holds the child category Fruit; Drinks is a
     * second root.
     */
    private static byte[] iconSet() throws IOException, JSONException {
        String[][] categories = { // id, parent, en, cz, hr, sr-Latn
                {"food", null, "Food", "J\u00eddlo", "Hrana", "Hrana"},
                {"fruit", "food", "Fruit", "Ovoce", "Vo\u0107e", "Vo\u0107e"},
                {"drinks", null, "Drinks", "N\u00e1poje", "Pi\u0107a", "Pi\u0107a"}};
        String[][] icons = { // id, category, shape, en, cz, hr, sr-Latn
                {"bread", "food", "<rect x='8' y='20' width='48' height='28' fill='#c8902c'/>", "Bread", "Chl\u00e9b", "Kruh", "Hleb"},
                {"apple", "fruit", "<circle cx='32' cy='32' r='24' fill='#d62828'/>", "Apple", "Jablko", "Jabuka", "Jabuka"},
                {"pear", "fruit", "<ellipse cx='32' cy='36' rx='18' ry='24' fill='#9bbf30'/>", "Pear", "Hru\u0161ka", "Kru\u0161ka", "Kru\u0161ka"},
                {"water", "drinks", "<rect x='22' y='4' width='20' height='56' fill='#3a86ff'/>", "Water", "Voda", "Voda", "Voda"}};
        JSONArray categoryList = new JSONArray();
        for (String[] c : categories) {
            categoryList.put(obj("id", c[0], "key", c[0], "parentId", c[1] == null ? JSONObject.NULL : c[1], "name", names(c, 2)));
        }
        JSONArray iconList = new JSONArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] i : icons) {
                iconList.put(obj("id", i[0], "categoryId", i[1], "path", i[0] + ".svg", "originalFileName", i[0] + ".svg",
                        "name", names(i, 3)));
                entry(zip, i[0] + ".svg", "<svg xmlns='http://www.w3.org/2000/svg' width='64' height='64' viewBox='0 0 64 64'>"
                        + i[2] + "</svg>");
            }
            entry(zip, "categories.json", categoryList.toString());
            entry(zip, "icons.json", iconList.toString());
        }
        return bytes.toByteArray();
    }

    private static JSONObject names(String[] row, int from) throws JSONException {
        return obj("en", row[from], "cz", row[from + 1], "hr", row[from + 2], "sr-Latn", row[from + 3]);
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    // ---- time (SNTP, RFC 4330) ----

    private void startTimeServer() {
        try {
            timeSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), NTP_PORT));
        } catch (IOException e) {
            timeSocket = null;
            return;
        }
        DatagramSocket socket = timeSocket;
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[48];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                    socket.receive(request);
                    long received = System.currentTimeMillis();
                    if (request.getLength() < 48) continue;
                    byte[] reply = new byte[48];
                    int version = (buffer[0] >> 3) & 7;
                    // This stub answers any request of 48 bytes or more with mode 4 (server),
                    // whatever mode the request carries. An RFC 4330 server answers a client-mode
                    // (3) request with mode 4 but a symmetric-active (1) request with mode 2.
                    reply[0] = (byte) ((version == 0 ? 3 : version) << 3 | 4); // no leap warning, server mode
                    reply[1] = 1;                                              // stratum 1: own reference clock
                    reply[2] = buffer[2];
                    reply[3] = (byte) -20;                                     // precision about 1 µs
                    System.arraycopy("LOCL".getBytes(StandardCharsets.US_ASCII), 0, reply, 12, 4);
                    // RFC 4330 defines the reference timestamp as the time the server's clock was
                    // last set or corrected; this stub writes the request's receive time there
                    // instead.
                    writeTimestamp(reply, 16, received);
                    System.arraycopy(buffer, 40, reply, 24, 8);                // originate = client's transmit
                    writeTimestamp(reply, 32, received);
                    writeTimestamp(reply, 40, System.currentTimeMillis());
                    requests.add("NTP " + request.getAddress().getHostAddress());
                    socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                } catch (IOException e) {
                    if (socket.isClosed()) return;
                }
            }
        }, "back-office-time");
        thread.setDaemon(true);
        thread.start();
    }

    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>= 8;
            buffer[offset + 4 + i] = (byte) fraction;
            fraction >>= 8;
        }
    }

    // ---- helpers ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    /** A JSON object of the given keys and values, in order. */
    private static JSONObject obj(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    static String md5Hex(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
