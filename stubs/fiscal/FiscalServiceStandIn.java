// Stand-in for the tax authority's fiscal service (the SOAP receipt service the fiscalizer posts RacunZahtjev to),
// for running the app on a desktop JVM where that server can't be reached. An HTTPS server on 127.0.0.1 (ephemeral
// port, its own self-signed server certificate; the app trusts any server certificate and presents its fiscal
// certificate as the client). For each request it checks the XML signature of the request against the certificate
// the request carries, that the certificate is valid now and that its subject names the OIB the receipt names, then
// answers a receipt (RacunZahtjev) with a fresh JIR and a tip on a receipt (NapojnicaZahtjev) with a message that it is
// recorded (HTTP 200), or either with the error code the request earns inside the same answer (HTTP 500):
// s001 request not readable, s002 certificate not valid, s004 invalid signature, s005 OIB not the certificate's.
// Point the app at it with the system property FiscalService.SERVER_PROPERTY ("ecr.fiscal.server" = url()).
package fiscal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

public final class FiscalServiceStandIn {
    public static final String PATH = "/FiskalizacijaService";
    private static final String F73 = "http://www.apis-it.hr/fin/2012/types/f73";
    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    private final List<String> issuedJirs = Collections.synchronizedList(new ArrayList<>());
    private final List<String> recordedTips = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;

    public FiscalServiceStandIn start() {
        try {
            char[] pass = "standin".toCharArray();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            X500Name name = new X500Name("CN=127.0.0.1");
            Date now = new Date();
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60_000),
                            new Date(now.getTime() + 86_400_000L), name, keys.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setKeyEntry("server", keys.getPrivate(), pass, new X509Certificate[]{certificate});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context) {
                @Override
                public void configure(HttpsParameters params) {
                    params.setSSLParameters(context.getDefaultSSLParameters());
                }
            });
            server.createContext(PATH, this::handle);
            server.setExecutor(Executors.newSingleThreadExecutor());
            server.start();
            return this;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The JIRs answered so far, oldest first. */
    public List<String> issuedJirs() {
        return new ArrayList<>(issuedJirs);
    }

    /** The amounts of the tips recorded so far, as the requests give them. */
    public List<String> recordedTips() {
        return new ArrayList<>(recordedTips);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String messageId = "";
        String answerName = "RacunOdgovor";
        String answer;
        int status;
        try {
            Document document = parse(exchange.getRequestBody());
            Element request = first(document.getDocumentElement(), F73, "RacunZahtjev");
            Element tipRequest = first(document.getDocumentElement(), F73, "NapojnicaZahtjev");
            if (request == null && tipRequest != null) {
                request = tipRequest;
                answerName = "NapojnicaOdgovor";
            }
            Element header = request == null ? null : first(request, F73, "Zaglavlje");
            Element receipt = request == null ? null : first(request, F73, "Racun");
            if (header != null) messageId = text(header, "IdPoruke");
            String error = check(request, receipt);
            if (error == null && request == tipRequest) {
                recordedTips.add(text(receipt, "iznosNapojnice"));
                answer = "<tns:PorukaOdgovora><tns:Poruka>Napojnica zaprimljena</tns:Poruka></tns:PorukaOdgovora>";
                status = 200;
            } else if (error == null) {
                String jir = UUID.randomUUID().toString();
                issuedJirs.add(jir);
                answer = "<tns:Jir>" + jir + "</tns:Jir>";
                status = 200;
            } else {
                answer = "<tns:Greske><tns:Greska><tns:SifraGreske>" + error.substring(0, 4) + "</tns:SifraGreske>"
                        + "<tns:PorukaGreske>" + error.substring(5) + "</tns:PorukaGreske></tns:Greska></tns:Greske>";
                status = 500;
            }
        } catch (Exception e) {
            answer = "<tns:Greske><tns:Greska><tns:SifraGreske>s001</tns:SifraGreske><tns:PorukaGreske>"
                    + "Poruka nije u skladu s XML shemom</tns:PorukaGreske></tns:Greska></tns:Greske>";
            status = 500;
        }
        String time = new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss", Locale.US).format(new Date());
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<tns:" + answerName + " xmlns:tns=\"" + F73 + "\" Id=\"" + answerName + "\">"
                + "<tns:Zaglavlje><tns:IdPoruke>" + messageId + "</tns:IdPoruke><tns:DatumVrijeme>" + time
                + "</tns:DatumVrijeme></tns:Zaglavlje>" + answer
                + "</tns:" + answerName + "></soap:Body></soap:Envelope>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The error ("code message") the request earns, or null when it is accepted. */
    private static String check(Element request, Element receipt) throws Exception {
        if (request == null || receipt == null) return "s001 Poruka nije u skladu s XML shemom";
        Element signature = first(request, DSIG, "Signature");
        Element certificateText = signature == null ? null : first(signature, DSIG, "X509Certificate");
        if (certificateText == null) return "s004 Neispravan digitalni potpis";
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificateText.getTextContent())));
        try {
            certificate.checkValidity();
        } catch (Exception e) {
            return "s002 Certifikat nije valjan";
        }
        DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signature);
        context.setIdAttributeNS(request, null, "Id");
        // the service's signatures are RSA-SHA1, which the JDK refuses under its secure validation
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
        if (!xmlSignature.validate(context)) return "s004 Neispravan digitalni potpis";
        String oib = text(receipt, "Oib");
        if (oib.isEmpty() || !certificate.getSubjectX500Principal().getName().contains(oib)) {
            return "s005 OIB iz poruke zahtjeva nije jednak OIB-u iz certifikata";
        }
        return null;
    }

    private static Document parse(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(buffer.toByteArray()));
    }

    private static Element first(Element parent, String namespace, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element parent, String localName) {
        Element element = first(parent, F73, localName);
        return element == null ? "" : element.getTextContent().trim();
    }
}
