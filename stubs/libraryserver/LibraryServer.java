package libraryserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the library's servers, which can't be reached from here: webservices.library-app.example (accounts,
 * checkout), webservices.capiramobile.com (catalog, events), config.example (configuration files) and
 * sdws03.sirsidynix.net (the ILS's new items). One HTTPS server on 127.0.0.1:443 answers them all, with the key in
 * the keystore that javax.net.ssl.trustStore names; stubs/hosts points the four names at it. It works on the data
 * in library-data.json beside it, held in memory until reset().
 */
public class LibraryServer {

    private static final String DATA_FILE = "stubs/libraryserver/library-data.json";
    private static final String CONFIGURATION_FOLDER = "src/main/res/raw/";
    private static final int LOAN_DAYS = 21;

    private static HttpsServer server;
    private static JsonObject data;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        reset();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", LibraryServer::handle);
        server.start();
    }

    /** Reloads the data file, undoing every change made since. Due dates are counted in days from today. */
    public static synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement patron : data.getAsJsonArray("patrons")) {
            for (JsonElement checkout : patron.getAsJsonObject().getAsJsonArray("checkouts")) {
                JsonObject item = checkout.getAsJsonObject();
                item.addProperty("dueDate", LocalDate.now().plusDays(item.remove("dueInDays").getAsInt()).toString());
            }
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery(), 1);
        if (exchange.getRequestMethod().equals("POST")) {
            // the app Uri-encodes its values before the form encoding, so they are decoded twice
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), 2));
        }

        byte[] body;
        try {
            if (path.startsWith("/configurations/library/")) {
                body = Files.readAllBytes(Paths.get(CONFIGURATION_FOLDER + path.substring(path.lastIndexOf('/') + 1)));
            } else if (path.startsWith("/example_ilsws/rest/standard/searchInfoDesk")) {
                body = newItems(Integer.parseInt(params.get("limit"))).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                // the first part of the path is the app's API version
                JsonObject answer = answer(exchange.getRequestMethod(), path.substring(path.indexOf('/', 1)), params);
                if (answer == null) {
                    throw new NoSuchFileException(path);
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (NoSuchFileException e) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String raw, int decodings) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String value = pair.substring(equals + 1);
            for (int i = 0; i < decodings; i++) {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            }
            params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), value);
        }
        return params;
    }

    private static JsonObject answer(String method, String route, Map<String, String> params) {
        switch (route) {
            case "/search/":
                return search(params.getOrDefault("query", ""), params.getOrDefault("material", ""));
            case "/search/details/":
                return details(params.get("id"));
            case "/search/isbn/":
                return isbn(params.get("isbn"));
            case "/events/":
                return events(params.getOrDefault("query", ""), params.getOrDefault("library", ""));
            case "/eventprefs/":
                return method.equals("POST") ? savePreferences(params) : preferences(params.get("barcode"));
        }

        JsonObject patron = patron(params.get("barcode"), params.get("password"));
        switch (route) {
            case "/authentication/":
                return authenticate(patron);
            case "/account/":
                return patron == null ? result(false, "Invalid barcode or password.") : account(patron, params.get("type"));
            case "/account/update/":
                return patron == null ? result(false, "Invalid barcode or password.") : update(patron, params.get("itemids").split(","), params.get("action"));
            case "/account/request/":
                return patron == null ? result(false, "Invalid barcode or password.") : request(patron, params.get("itemid"), params.get("location"));
            case "/checkout/":
                return patron == null ? checkoutResult(false, "Invalid barcode or password.", "", "") : checkout(patron, params.get("itemid"));
        }
        return null;
    }

    private static JsonObject result(boolean result, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject patron(String barcode, String password) {
        for (JsonElement element : data.getAsJsonArray("patrons")) {
            JsonObject patron = element.getAsJsonObject();
            if (patron.get("barcode").getAsString().equals(barcode) && patron.get("password").getAsString().equals(password)) {
                return patron;
            }
        }
        return null;
    }

    private static JsonObject item(String field, String value) {
        for (JsonElement element : data.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            if (item.get(field).getAsString().equals(value)) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject authenticate(JsonObject patron) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", patron != null);
        if (patron != null) {
            JsonObject profile = patron.deepCopy();
            profile.remove("password");
            profile.remove("holds");
            double fines = profile.remove("fines").getAsDouble();
            profile.addProperty("totalCheckouts", profile.remove("checkouts").getAsJsonArray().size());
            profile.addProperty("finesAmount", fines);
            profile.addProperty("hasFines", fines > 0);
            answer.add("patron", profile);
        }
        return answer;
    }

    private static JsonObject account(JsonObject patron, String type) {
        JsonArray items = patron.getAsJsonArray(type).deepCopy();
        if (type.equals("checkouts")) {
            for (JsonElement checkout : items) {
                boolean overdue = LocalDate.parse(checkout.getAsJsonObject().get("dueDate").getAsString()).isBefore(LocalDate.now());
                checkout.getAsJsonObject().addProperty("overdue", overdue ? 1 : 0);
            }
        }
        JsonObject fines = new JsonObject();
        fines.add("amount", patron.get("fines"));
        JsonObject account = new JsonObject();
        account.add(type, items);
        account.add("fines", fines);
        JsonObject answer = new JsonObject();
        answer.add("patron", account);
        return answer;
    }

    private static JsonObject update(JsonObject patron, String[] itemIds, String action) {
        List<String> ids = List.of(itemIds);
        int changed = 0;
        Iterator<JsonElement> items = patron.getAsJsonArray(action.equals("renew") ? "checkouts" : "holds").iterator();
        while (items.hasNext()) {
            JsonObject item = items.next().getAsJsonObject();
            if (!ids.contains(item.get("recordId").getAsString())) {
                continue;
            }
            changed++;
            if (action.equals("renew")) {
                LocalDate due = LocalDate.parse(item.get("dueDate").getAsString());
                LocalDate from = due.isAfter(LocalDate.now()) ? due : LocalDate.now();
                item.addProperty("dueDate", from.plusDays(LOAN_DAYS).toString());
            } else if (action.equals("cancel")) {
                items.remove();
            } else {
                item.addProperty("frozen", action.equals("freeze") ? 1 : 0);
            }
        }
        if (changed == 0) {
            return result(false, "None of the selected items could be updated.");
        }
        return result(true, changed + " item(s) updated: " + action + ".");
    }

    private static JsonObject request(JsonObject patron, String recordId, String location) {
        JsonObject item = item("recordId", recordId);
        if (item == null || !item.get("isRequestable").getAsBoolean()) {
            return result(false, "This item cannot be requested.");
        }
        JsonArray holds = patron.getAsJsonArray("holds");
        for (JsonElement hold : holds) {
            if (hold.getAsJsonObject().get("recordId").getAsString().equals(recordId)) {
                return result(false, "You already have a hold on " + item.get("title").getAsString() + ".");
            }
        }
        JsonObject hold = new JsonObject();
        hold.addProperty("recordId", recordId);
        hold.add("title", item.get("title"));
        hold.addProperty("status", "Pending");
        hold.addProperty("pickup", location);
        hold.addProperty("ready", 0);
        hold.addProperty("cancellable", 1);
        hold.addProperty("freezeable", 1);
        hold.addProperty("frozen", 0);
        hold.addProperty("freezeId", "");
        holds.add(hold);
        return result(true, item.get("title").getAsString() + " has been requested for pickup at " + location + ".");
    }

    private static JsonObject checkoutResult(boolean success, String message, String title, String dueDate) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("message", message);
        answer.addProperty("title", title);
        answer.addProperty("dueDate", dueDate);
        return answer;
    }

    private static boolean checkedOut(String copyBarcode) {
        for (JsonElement patron : data.getAsJsonArray("patrons")) {
            for (JsonElement checkout : patron.getAsJsonObject().getAsJsonArray("checkouts")) {
                if (checkout.getAsJsonObject().get("copy").getAsString().equals(copyBarcode)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject checkout(JsonObject patron, String copyBarcode) {
        JsonObject item = null;
        for (JsonElement element : data.getAsJsonArray("items")) {
            if (element.getAsJsonObject().getAsJsonArray("copies").contains(new JsonPrimitive(copyBarcode))) {
                item = element.getAsJsonObject();
            }
        }
        if (item == null) {
            return checkoutResult(false, "Item not found.", "", "");
        }
        if (checkedOut(copyBarcode)) {
            return checkoutResult(false, "This copy is already checked out.", "", "");
        }
        String dueDate = LocalDate.now().plusDays(LOAN_DAYS).toString();
        JsonObject checkout = new JsonObject();
        checkout.add("recordId", item.get("recordId"));
        checkout.addProperty("copy", copyBarcode);
        checkout.add("title", item.get("title"));
        checkout.addProperty("status", "Checked out");
        checkout.addProperty("dueDate", dueDate);
        patron.getAsJsonArray("checkouts").add(checkout);
        return checkoutResult(true, "Checked out.", item.get("title").getAsString(), dueDate);
    }

    private static boolean matches(String query, String text) {
        for (String word : query.toLowerCase().split("\\s+")) {
            if (!text.toLowerCase().contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject search(String query, String material) {
        JsonArray results = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            boolean materialMatches = material.isEmpty()
                    || (material.equals("New and On Order") ? item.get("isNew").getAsBoolean() : item.get("material").getAsString().equalsIgnoreCase(material));
            String text = item.get("title").getAsString() + " " + item.get("author").getAsString() + " " + item.get("subjects").getAsString();
            if (materialMatches && matches(query, text)) {
                results.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", results.size());
        answer.add("results", results);
        return answer;
    }

    private static JsonObject details(String recordId) {
        JsonObject item = item("recordId", recordId);
        if (item == null) {
            return result(false, "Record not found.");
        }
        int available = 0;
        for (JsonElement copy : item.getAsJsonArray("copies")) {
            available += checkedOut(copy.getAsString()) ? 0 : 1;
        }
        String html = "<h2>" + item.get("title").getAsString() + "</h2>"
                + "<p>" + item.get("author").getAsString() + "</p>"
                + "<p>" + item.get("publisher").getAsString() + " " + item.get("edition").getAsString() + "</p>"
                + "<p>" + item.get("location").getAsString() + " " + item.get("callNumber").getAsString() + "</p>"
                + "<p>" + item.get("summary").getAsString() + "</p>"
                + "<p>Available: " + available + " of " + item.getAsJsonArray("copies").size() + "</p>";
        JsonObject answer = new JsonObject();
        answer.addProperty("html", html);
        return answer;
    }

    private static JsonObject isbn(String isbn) {
        JsonObject item = "".equals(isbn) ? null : item("isbn", isbn);
        JsonObject answer = new JsonObject();
        answer.addProperty("result", item != null);
        if (item != null) {
            JsonObject found = item.deepCopy();
            found.add("volumes", new JsonArray());
            answer.add("item", found);
        }
        return answer;
    }

    private static JsonObject newItems(int limit) {
        JsonArray titles = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            if (!item.get("isNew").getAsBoolean() || titles.size() >= limit) {
                continue;
            }
            JsonObject title = new JsonObject();
            title.add("title", item.get("title"));
            title.add("titleID", item.get("recordId"));
            title.add("author", item.get("author"));
            title.add("materialType", item.get("material"));
            title.add("callNumber", item.get("callNumber"));
            // as the ILS does, a title leaves out the fields it has no value for
            if (!item.get("edition").getAsString().isEmpty()) {
                title.add("edition", item.get("edition"));
            }
            for (String field : new String[] {"isbn", "upc"}) {
                if (!item.get(field).getAsString().isEmpty()) {
                    JsonArray values = new JsonArray();
                    values.add(item.get(field));
                    title.add(field.toUpperCase(), values);
                }
            }
            titles.add(title);
        }
        JsonObject answer = new JsonObject();
        answer.add("HitlistTitleInfo", titles);
        return answer;
    }

    private static JsonObject events(String query, String library) {
        JsonArray results = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            String text = event.get("title").getAsString() + " " + event.get("summary").getAsString();
            if ((library.isEmpty() || event.get("library").getAsString().equals(library)) && matches(query, text)) {
                results.add(event);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return answer;
    }

    private static JsonObject preferences(String barcode) {
        JsonObject stored = data.getAsJsonObject("eventPreferences");
        JsonObject answer = new JsonObject();
        answer.add("preferences", stored.has(barcode) ? stored.get(barcode) : new JsonArray());
        return answer;
    }

    private static JsonObject savePreferences(Map<String, String> params) {
        JsonArray preferences = new JsonArray();
        for (String preference : params.get("preferences").split("\\|")) {
            if (!preference.isEmpty()) {
                preferences.add(preference);
            }
        }
        data.getAsJsonObject("eventPreferences").add(params.get("barcode"), preferences);
        return result(true, "Preferences saved.");
    }
}
