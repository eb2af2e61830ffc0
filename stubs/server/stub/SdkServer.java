/*
 * Stand-in for the servers that the code's fixed URLs name and that can't be had here: the SDK
 * portal (connect, init, keepEx, keepUrlEx, clientBill), Sample's charge URL and the resource
 * server (a folder served under /res/ and the backup path /res_bk/, its list, the statistics).
 * On port 8080, the port of those URLs: HTTPS for the portal, with the key that the build makes
 * and the tests' JVM trusts (javax.net.ssl.trustStore), and plain HTTP for the others, each at
 * the address that stubs/hosts gives its host. JSON answers are {"code","message","data"}, URL-encoded as MangoSdk's callbacks decode
 * them. Every request is kept in requests.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkServer {
    public static final int PORT = 8080;
    private static final String SDK_URL = "https://portal.sdkserver.example:8080/sdk/";
    private static final String LIST_NAME = "filelist";

    /** The games it knows, by packageId: appSecret, status (1 released), channelLabel, channelConfig. */
    private static final Map<String, String[]> APPS = new HashMap<String, String[]>();
    static {
        APPS.put("100110100", new String[] {"sample+secret/01", "0", "sample", "{}"});
        APPS.put("100110200", new String[] {"ali+secret/02", "1", "aligames",
                "{\"channelGameId\":654321,\"channelAppKey\":\"ali_app_key\"}"});
    }

    public static final List<String> requests = new CopyOnWriteArrayList<String>();
    private static HttpsServer server;
    private static File resources;

    /** Starts the server once, and serves the resources from dir. */
    public static synchronized void start(File dir) throws Exception {
        resources = dir;
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("portal.sdkserver.example"), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getByName("pay.example"), PORT), 0);
            for (HttpServer each : new HttpServer[] {server, plain}) {
                each.createContext("/", SdkServer::handle);
                each.setExecutor(Executors.newCachedThreadPool());
                each.start();
            }
        }
    }

    private static SSLContext tlsContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), "utf-8");
        requests.add(path + (query == null ? "" : "?" + query));
        Map<String, String> form = parseForm("POST".equals(exchange.getRequestMethod()) ? body : query);
        try {
            if (path.startsWith("/res/") || path.startsWith("/res_bk/")) {
                serveResource(exchange, path.substring(path.indexOf('/', 1) + 1));
            } else if (path.equals("/sdk/charge/sample")) {
                send(exchange, 200, form.containsKey("orderid") && !form.get("orderid").isEmpty() ? "success" : "fail");
            } else {
                send(exchange, 200, URLEncoder.encode(answer(path, form).toString(), "utf-8"));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private static JSONObject answer(String path, Map<String, String> form) throws Exception {
        if (path.equals("/sdk/clientBill")) {
            JSONObject bill = new JSONObject(String.valueOf(form.get("data")));
            String[] app = findApp(bill.optString("gameId") + (bill.optInt("channelId") + 100));
            if (app == null) {
                return result(404, "unknown game", null);
            }
            String sign = String.valueOf(bill.remove("sign"));
            TreeMap<String, String> sorted = new TreeMap<String, String>();
            for (Iterator<String> keys = bill.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!bill.getString(key).isEmpty()) {
                    sorted.put(key, bill.getString(key));
                }
            }
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> entry : sorted.entrySet()) {
                signed.append(signed.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
            }
            return checkSign(sign, signed + app[0]);
        }
        String[] app = APPS.get(form.get("packageId"));
        if (app == null) {
            return result(404, "unknown packageId", null);
        }
        switch (path) {
            case "/sdk/connect":
                return result(200, "ok", new JSONObject().put("status", app[1])
                        .put("loginServer", SDK_URL + "login/").put("payServer", SDK_URL + "pay/"));
            case "/sdk/login/init":
                return result(200, "ok", new JSONObject().put("appSecret", app[0]).put("channelLabel", app[2])
                        .put("channelConfig", new JSONObject(app[3])));
            case "/sdk/pay/keepEx":
                return checkSign(form.get("sign"), String.format("exInfo=%s&orderId=%s&packageId=%s%s",
                        form.get("exInfo"), form.get("orderId"), form.get("packageId"), app[0]));
            case "/sdk/pay/keepUrlEx":
                return checkSign(form.get("sign"), String.format("exInfo=%s&notifyUrl=%s&orderId=%s&packageId=%s%s",
                        form.get("exInfo"), form.get("notifyUrl"), form.get("orderId"), form.get("packageId"), app[0]));
            default:
                return result(404, "unknown command " + path, null);
        }
    }

    private static String[] findApp(String packageIdPrefix) {
        for (Map.Entry<String, String[]> app : APPS.entrySet()) {
            if (app.getKey().startsWith(packageIdPrefix)) {
                return app.getValue();
            }
        }
        return null;
    }

    private static JSONObject checkSign(String sign, String signed) throws Exception {
        return md5(signed.getBytes("utf-8")).equals(sign) ? result(200, "ok", null) : result(403, "sign mismatch", null);
    }

    private static JSONObject result(int code, String message, JSONObject data) throws Exception {
        return new JSONObject().put("code", code).put("message", message).put("data", data == null ? "" : data);
    }

    private static void serveResource(HttpExchange exchange, String name) throws Exception {
        if (name.equals(LIST_NAME)) {
            JSONArray list = new JSONArray();
            for (String file : listFiles(resources, "")) {
                list.put(new JSONObject().put("name", file).put("md5", md5(Files.readAllBytes(new File(resources, file).toPath()))));
            }
            send(exchange, 200, list.toString());
        } else if (name.equals("statistics")) {
            send(exchange, 200, "ok");
        } else if (new File(resources, name).isFile()) {
            byte[] data = Files.readAllBytes(new File(resources, name).toPath());
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } else {
            send(exchange, 404, "not found");
        }
    }

    private static List<String> listFiles(File dir, String prefix) {
        List<String> names = new ArrayList<String>();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                names.addAll(listFiles(file, prefix + file.getName() + "/"));
            } else {
                names.add(prefix + file.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    private static Map<String, String> parseForm(String text) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            form.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = text.getBytes("utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
