// Stand-in for the app's web service (webservices/apps.svc on service.example), which can't be had
// here. It serves HTTPS on 127.0.0.1:443 with the certificate of -Djavax.net.ssl.keyStore, keeps
// accounts and balances while it runs, credits the shops of shops.csv once a shop a day and serves
// their logos. Start: see the README; it stops after the given seconds (default 3600) or on a signal.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppsService {

    private static final Path DIR = Paths.get("stubs", "webservice");
    private static final String LOGO_URL = "https://service.example/logos/";

    // The scan settings every account gets.
    private static final int VISIT_TIME = 21600;
    private static final int MAX_SIGHTINGS = 4;
    private static final int RSSI = -80;

    private static class Account {
        String password;
        String userId;
        int credits;
        Set<String> creditedShopDays = new HashSet<String>();
    }

    private final HttpsServer server;
    private final Map<String, String[]> shops = new HashMap<String, String[]>();
    private final Map<String, Account> accountsByEmail = new HashMap<String, Account>();
    private final Map<String, Account> accountsById = new HashMap<String, Account>();

    private AppsService() throws Exception {
        for (String line : Files.readAllLines(DIR.resolve("shops.csv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                String[] field = line.split(";", -1);
                shops.put(field[0], new String[] {field[1], field[2], field[3]});
            }
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.keyStore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        // The first TLS provider: in Robolectric's sandbox that is Conscrypt, as for the app.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/webservices/apps.svc/", this::call);
        server.createContext("/logos/", this::logo);
        server.start();
    }

    public static AppsService start() throws Exception {
        return new AppsService();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        final AppsService service = start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        System.out.println("Web-service stand-in on https://service.example (127.0.0.1:443)");
        Thread.sleep(1000L * (args.length > 0 ? Long.parseLong(args[0]) : 3600));
        System.exit(0);
    }

    private void call(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject result = handle(method, request);
            if (result == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/json", new JSONObject().put(method + "Result", result).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", new byte[0]);
        }
    }

    private synchronized JSONObject handle(String method, JSONObject request) throws JSONException {
        if (method.equals("RegisterUser")) {
            String email = request.getString("email");
            if (accountsByEmail.containsKey(email)) {
                return refusal(1, "Er bestaat al een account met dit e-mailadres.");
            }
            Account account = new Account();
            account.password = request.getString("password");
            account.userId = String.valueOf(1000 + accountsById.size());
            accountsByEmail.put(email, account);
            accountsById.put(account.userId, account);
            return userResult(account);
        }
        if (method.equals("AuthenticateUser")) {
            Account account = accountsByEmail.get(request.getString("email"));
            if (account == null || !account.password.equals(request.getString("password"))) {
                return refusal(1, "Onbekend e-mailadres of onjuist wachtwoord.");
            }
            return userResult(account);
        }
        if (!method.equals("ScanQrCode") && !method.equals("ScanPlaceArrive") && !method.equals("ScanBeaconArrive") && !method.equals("ScanPlaceDepart")) {
            return null;
        }
        Account account = accountsById.get(request.optString("userId"));
        if (account == null) {
            return refusal(3, "Onbekende gebruiker.");
        }
        String code = request.optString("qrCode", request.optString("placeName", request.optString("beaconCode")));
        String[] shop = shops.get(code);
        if (shop == null) {
            return refusal(2, "Deze code hoort niet bij een Shop & Spaar winkel.");
        }
        JSONObject result = new JSONObject().put("ResultCode", 0).put("ResultName", shop[0]).put("ResultLogo", shop[1].isEmpty() ? "" : LOGO_URL + shop[1]);
        if (!method.equals("ScanPlaceDepart")) {
            String day = code + "@" + Instant.ofEpochSecond((long) request.getDouble("timeStamp")).atZone(ZoneId.systemDefault()).toLocalDate();
            if (account.creditedShopDays.add(day)) {
                account.credits += Integer.parseInt(shop[2]);
            }
            result.put("ResultCredits", account.credits);
        }
        return result;
    }

    private static JSONObject userResult(Account account) throws JSONException {
        return new JSONObject().put("ResultCode", 0).put("ResultUser", account.userId).put("ResultCredits", account.credits)
                .put("ResultTime", VISIT_TIME).put("ResultMaxSightings", MAX_SIGHTINGS).put("ResultRssi", RSSI);
    }

    private static JSONObject refusal(int code, String text) throws JSONException {
        return new JSONObject().put("ResultCode", code).put("ResultText", text);
    }

    private void logo(HttpExchange exchange) throws IOException {
        Path file = DIR.resolve("logos").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
