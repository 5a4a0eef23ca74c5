// Stand-in for the back office's account service, which the onboarding wizard and the company settings call (cro/api):
// the sign-in of a company's user (POST {LICENCE}/auth/login, answering a bearer token), the company's data with its
// licences (GET {LICENCE}/ecr/a1/company, for that token) and the check whether an establishment's marks are taken
// (POST /v3/sync/validator/validate/establishment, for the PKI identity of a device that holds one of the company's
// licences). It holds the accounts a test registers; passwords are kept salted and hashed. Taking a licence is not
// here: BackOffice's licence server refuses it. Reached from BackOffice.handle.
package backoffice;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class CompanyAccounts {

    public static final String LOGIN = BackOffice.LICENCE + "/auth/login";
    public static final String COMPANY = BackOffice.LICENCE + "/ecr/a1/company";
    public static final String ESTABLISHMENT_VALIDATION = "/v3/sync/validator/validate/establishment";

    /** A company as the back office keeps it; licences are JSON objects as the company data answer lists them. */
    public static final class Company {
        public final String id;
        public final String tenantId;
        public final String vatId;
        public final String name;
        public final String street;
        public final String houseNumber;
        public final String zip;
        public final String city;
        public final List<JSONObject> licences = Collections.synchronizedList(new ArrayList<>());

        public Company(String id, String tenantId, String vatId, String name, String street, String houseNumber,
                       String zip, String city) {
            this.id = id;
            this.tenantId = tenantId;
            this.vatId = vatId;
            this.name = name;
            this.street = street;
            this.houseNumber = houseNumber;
            this.zip = zip;
            this.city = city;
        }

        /** Adds a licence: ACTIVE, duration MONTHLY or YEARLY; deviceId null while no device holds it. */
        public Company licence(String id, String duration, String deviceId, String establishmentMark, String posMark) {
            try {
                JSONObject additional = new JSONObject().put("sleep", false).put("suspended", false)
                        .put("barring", false).put("expired", false);
                if (establishmentMark != null) additional.put("establishmentMark", establishmentMark);
                if (posMark != null) additional.put("posMark", posMark);
                long now = System.currentTimeMillis();
                long days = duration.equals("YEARLY") ? 365 : 30;
                licences.add(new JSONObject().put("id", id).put("status", "ACTIVE").put("duration", duration)
                        .put("createdAt", date(now)).put("validFrom", date(now))
                        .put("expiryDate", date(now + days * 24 * 60 * 60 * 1000))
                        .put("deviceId", deviceId == null ? "null" : deviceId).put("tenantLicenseId", id)
                        .put("additional", additional.toString()));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }

    /** Dates of the company data answer: UTC, microseconds. */
    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static final class Account {
        final byte[] salt;
        final byte[] passwordHash;
        final Company company;

        Account(byte[] salt, byte[] passwordHash, Company company) {
            this.salt = salt;
            this.passwordHash = passwordHash;
            this.company = company;
        }
    }

    private static final Map<BackOffice, CompanyAccounts> OF = new WeakHashMap<>();

    /** The accounts of that back office. */
    public static synchronized CompanyAccounts of(BackOffice backOffice) {
        return OF.computeIfAbsent(backOffice, b -> new CompanyAccounts());
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Company of each bearer token handed out. */
    private final Map<String, Company> sessions = new ConcurrentHashMap<>();

    /** Registers (or replaces) a user of company who signs in with username and password. */
    public void register(String username, String password, Company company) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        accounts.put(username, new Account(salt, hash(salt, password), company));
    }

    /** Answers the requests this service serves; false leaves the request to BackOffice. */
    boolean answered(HttpExchange exchange, String method, String path, byte[] body) throws IOException, JSONException {
        if (path.equals(LOGIN) && method.equals("POST")) {
            login(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } else if (path.equals(COMPANY) && method.equals("GET")) {
            company(exchange, bearer(exchange));
        } else if (path.equals(ESTABLISHMENT_VALIDATION) && method.equals("POST")) {
            validateEstablishment(exchange, exchange.getRequestHeaders().getFirst("X-SeaCat-Identity"),
                    new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } else {
            return false;
        }
        return true;
    }

    private void login(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        Account account = accounts.get(request.optString("username"));
        if (account == null || !MessageDigest.isEqual(account.passwordHash, hash(account.salt, request.optString("password")))) {
            BackOffice.json(exchange, 200, new JSONObject().put("message", "fa.msg.auth.failed").put("code", 4003));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = hex(bytes);
        sessions.put(token, account.company);
        BackOffice.json(exchange, 200, new JSONObject().put("message", "fa.msg.success").put("code", 200)
                .put("result", new JSONObject().put("type", "Bearer").put("token", token)));
    }

    private void company(HttpExchange exchange, String token) throws IOException, JSONException {
        Company company = token == null ? null : sessions.get(token);
        if (company == null) {
            BackOffice.json(exchange, 401, new JSONObject().put("message", "fa.msg.unauthorized").put("code", 4001));
            return;
        }
        JSONArray licences = new JSONArray();
        synchronized (company.licences) {
            for (JSONObject licence : company.licences) licences.put(licence);
        }
        JSONObject result = new JSONObject().put("id", company.id).put("tenantId", company.tenantId)
                .put("vatId", company.vatId).put("companyName", company.name).put("addressStreet", company.street)
                .put("addressNumber", company.houseNumber).put("addressZip", company.zip)
                .put("addressCity", company.city).put("licences", licences);
        BackOffice.json(exchange, 200, new JSONObject().put("message", "fa.msg.success").put("code", 200).put("result", result));
    }

    /** A mark exists when one of the company's licences carries it (a POS mark within the same establishment). */
    private void validateEstablishment(HttpExchange exchange, String identityId, JSONObject request)
            throws IOException, JSONException {
        Company company = identityId == null ? null : companyHolding(identityId);
        if (company == null) {
            BackOffice.json(exchange, 403, new JSONObject().put("message", "device holds no licence").put("success", false));
            return;
        }
        String establishmentMark = request.optString("establishmentmark");
        String posMark = request.optString("posmark");
        boolean establishmentExists = false;
        boolean posExists = false;
        synchronized (company.licences) {
            for (JSONObject licence : company.licences) {
                JSONObject additional = new JSONObject(licence.getString("additional"));
                if (!establishmentMark.equals(additional.optString("establishmentMark", null))) continue;
                establishmentExists = true;
                if (posMark.equals(additional.optString("posMark", null))) posExists = true;
            }
        }
        JSONObject data = new JSONObject()
                .put("establishmentmark", new JSONObject().put("exists", establishmentExists).put("value", establishmentMark))
                .put("posmark", new JSONObject().put("exists", posExists).put("value", posMark));
        BackOffice.json(exchange, 200, new JSONObject().put("message", "validated").put("success", true).put("data", data));
    }

    private Company companyHolding(String identityId) throws JSONException {
        for (Account account : accounts.values()) {
            synchronized (account.company.licences) {
                for (JSONObject licence : account.company.licences) {
                    if (identityId.equals(licence.optString("deviceId"))) return account.company;
                }
            }
        }
        return null;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : null;
    }

    /** The salted SHA-256 of a password, as the account stand-ins keep it. */
    public static byte[] hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
