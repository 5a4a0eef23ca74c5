// Stand-in for the back office's restore service, which the backup tab's restore calls (BackupPresenterImplCro through
// APIManager.postRestoreZipFile): POST /v3/sync/messages/restore/zip, a multipart form whose "file" part is the
// device's backup archive, with the header "Token" = the archive's password encrypted with the back office CA's public
// key (RSA/ECB/PKCS1Padding, base64) and X-SeaCat-Identity = the device. It decrypts the password with the CA's private
// key and keeps the archive for that device when the password opens it (200); otherwise it refuses (400) and keeps
// nothing. restored(identity) then tells that device alone, over the sync WebSocket, that its restore is done: the message
// {"msg_type":"RESTORE","status":true} (frame type 5 in the messages realm), which MessengerService broadcasts and
// MainActivityCro answers by replaying the archive it kept. Reached from BackOffice.handle.
package backoffice;

import com.sun.net.httpserver.HttpExchange;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public final class Restores {

    public static final String RESTORE = "/v3/sync/messages/restore/zip";
    /** MessengerService: the messages realm and the frame type of its JSON commands. */
    private static final int MESSAGES = 7, COMMAND = 5;

    private static final Map<BackOffice, Restores> OF = new WeakHashMap<>();

    /** The restore service of that back office. */
    public static synchronized Restores of(BackOffice backOffice) {
        return OF.computeIfAbsent(backOffice, Restores::new);
    }

    private final BackOffice backOffice;
    /** The archive each device uploaded to restore, by its identity. */
    private final Map<String, byte[]> archives = new ConcurrentHashMap<>();

    private Restores(BackOffice backOffice) {
        this.backOffice = backOffice;
    }

    /** Answers the restore upload; false leaves the request to BackOffice. caKey decrypts the token. */
    boolean answered(HttpExchange exchange, String method, String path, byte[] body, PrivateKey caKey) throws IOException {
        if (!path.equals(RESTORE) || !method.equals("POST")) return false;
        String identity = exchange.getRequestHeaders().getFirst("X-SeaCat-Identity");
        byte[] archive = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        String password = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, caKey);
            password = new String(cipher.doFinal(Base64.getMimeDecoder().decode(exchange.getRequestHeaders().getFirst("Token"))),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            // not a token of this back office
        }
        if (identity == null || archive == null || password == null || !opens(archive, password)) {
            BackOffice.json(exchange, 400, "{\"success\":false,\"message\":\"restore refused\"}");
            return true;
        }
        archives.put(identity, archive);
        BackOffice.json(exchange, 200, "{\"success\":true}");
        return true;
    }

    /** The restore of the device's archive is done: the device is told so; false when none was uploaded. */
    public boolean restored(String identity) {
        if (archives.remove(identity) == null) return false;
        try {
            backOffice.sync().message(identity, MESSAGES, COMMAND, new JSONObject().put("msg_type", "RESTORE").put("status", true).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The bytes of the form's "file" part, or null. */
    private static byte[] filePart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        String delimiter = "--" + contentType.substring(at + "boundary=".length()).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int part = text.indexOf(delimiter); part >= 0; ) {
            int headersEnd = text.indexOf("\r\n\r\n", part);
            int next = text.indexOf("\r\n" + delimiter, part + delimiter.length());
            if (headersEnd < 0 || next < 0) return null;
            if (text.substring(part, headersEnd).contains("name=\"file\"")) {
                return text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            part = next + 2;
        }
        return null;
    }

    /** Whether every entry of the archive reads with the password. */
    private static boolean opens(byte[] archive, String password) {
        File file = null;
        try {
            file = File.createTempFile("restore", ".zip");
            Files.write(file.toPath(), archive);
            try (ZipFile zip = new ZipFile(file, password.toCharArray())) {
                byte[] buffer = new byte[8192];
                for (FileHeader header : zip.getFileHeaders()) {
                    try (InputStream in = zip.getInputStream(header)) {
                        while (in.read(buffer) > 0) { /* read through: the password is checked entry by entry */ }
                    }
                }
                return zip.isValidZipFile();
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (file != null) file.delete();
        }
    }
}
