// Stand-in for the migration service's certificate store, which the fiscalization settings call (cro
// screenSettings/fiscalization, through FreshApApiManager): a device exports its fiscal certificate, encrypted with a
// password the user chose, under its licence (POST {MIGRATION}/certificate, header x-license-id, {"data": base64},
// answering {"success": true, "data": true}), and a device of the same licence fetches it back (GET of the same path;
// the body is the stored text). A request without a licence id is refused. Reached from BackOffice.handle.
package backoffice;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class CertificateCloud {

    public static final String CERTIFICATE = BackOffice.MIGRATION + "/certificate";

    private static final Map<BackOffice, CertificateCloud> OF = new WeakHashMap<>();

    /** The certificate store of that back office. */
    public static synchronized CertificateCloud of(BackOffice backOffice) {
        return OF.computeIfAbsent(backOffice, b -> new CertificateCloud());
    }

    /** The encrypted certificate, base64, by licence id. */
    private final Map<String, String> certificates = new ConcurrentHashMap<>();

    /** The encrypted certificate stored under licenceId, or null. */
    public String certificateOf(String licenceId) {
        return certificates.get(licenceId);
    }

    /** Answers the requests this service serves; false leaves the request to BackOffice. */
    boolean answered(HttpExchange exchange, String method, String path, byte[] body) throws IOException, JSONException {
        if (!path.equals(CERTIFICATE)) return false;
        String licenceId = exchange.getRequestHeaders().getFirst("x-license-id");
        if (licenceId == null || licenceId.isEmpty()) {
            BackOffice.json(exchange, 400, new JSONObject().put("success", false).put("message", "no licence"));
        } else if (method.equals("POST")) {
            String data = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("data");
            certificates.put(licenceId, data);
            BackOffice.json(exchange, 200, new JSONObject().put("success", true).put("data", true));
        } else if (method.equals("GET") && certificates.containsKey(licenceId)) {
            BackOffice.send(exchange, 200, "application/json", certificates.get(licenceId).getBytes(StandardCharsets.UTF_8));
        } else {
            BackOffice.json(exchange, 404, new JSONObject().put("success", false).put("message", "no certificate"));
        }
        return true;
    }
}
