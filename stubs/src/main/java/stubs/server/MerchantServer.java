/*
 * Listens for HTTP on a port the system picks at start(), so getBaseUrl works only between start()
 * and stop(). Requests run one at a time on a single-thread executor, and the uploads and push
 * reports they record are read and changed under this object's lock. Each answer uses the same
 * envelope of hasError, errorCode, errorMsg and optional data. Unknown paths get status 404.
 * Multipart bodies are searched part by part for the first part named "file". A report for a
 * device token already recorded replaces the earlier one.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the merchant server behind the WeCash base URL, which cannot be had here: plain HTTP on 127.0.0.1 with
 * the paths the app and the WeCash SDK call. {@code merchant/commons/uploadImg} keeps the multipart {@code file} and
 * answers where it is served from ({@code merchant/commons/img/{id}}); {@code merchant/pushToken/report} records the
 * device token and alias under the session's tokenId header.
 */
public final class MerchantServer {

    /**
     * One stored upload.
     */
    public static final class Upload {
        public final String id;
        public final String fileName;
        public final byte[] bytes;

        Upload(String id, String fileName, byte[] bytes) {
            this.id = id;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /**
     * One recorded push token report.
     */
    public static final class PushToken {
        public final String tokenId;
        public final String deviceToken;
        public final String alias;

        PushToken(String tokenId, String deviceToken, String alias) {
            this.tokenId = tokenId;
            this.deviceToken = deviceToken;
            this.alias = alias;
        }
    }

    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final List<PushToken> pushTokens = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newSingleThreadExecutor();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * The base URL to hand the app as its WeCash environment, ending in "/".
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<Upload> getUploads() {
        return new ArrayList<>(uploads.values());
    }

    public synchronized List<PushToken> getPushTokens() {
        return new ArrayList<>(pushTokens);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = WalletServer.normalize(exchange.getRequestURI());
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] answer;
        synchronized (this) {
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("merchant/commons/uploadImg")) {
                answer = uploadImg(exchange.getRequestHeaders().getFirst("Content-Type"), body).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("merchant/pushToken/report")) {
                answer = pushTokenReport(exchange.getRequestHeaders().getFirst("tokenId"), body).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("merchant/commons/img/")
                    && uploads.containsKey(path.substring("merchant/commons/img/".length()))) {
                type = "application/octet-stream";
                answer = uploads.get(path.substring("merchant/commons/img/".length())).bytes;
            } else {
                status = 404;
                answer = result("ME00404", "未知接口 " + path, null).toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static JsonObject result(String errorCode, String errorMsg, JsonObject data) {
        JsonObject out = new JsonObject();
        out.addProperty("hasError", errorCode != null);
        out.addProperty("errorCode", errorCode == null ? "" : errorCode);
        out.addProperty("errorMsg", errorMsg == null ? "" : errorMsg);
        if (data != null) {
            out.add("data", data);
        }
        return out;
    }

    private JsonObject uploadImg(String contentType, byte[] body) {
        Matcher boundary = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (boundary == null || !boundary.find()) {
            return result("ME00400", "不是multipart请求", null);
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find() && "file".equals(name.group(1))) {
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                if (content.length == 0) {
                    return result("ME00400", "文件为空", null);
                }
                String id = "img" + (uploads.size() + 1) + "-" + Integer.toHexString(Arrays.hashCode(content));
                Upload upload = new Upload(id, file.find() ? file.group(1) : id, content);
                uploads.put(id, upload);
                JsonObject data = new JsonObject();
                data.addProperty("url", getBaseUrl() + "merchant/commons/img/" + id);
                data.addProperty("fileName", upload.fileName);
                data.addProperty("size", content.length);
                return result(null, null, data);
            }
            at = next;
        }
        return result("ME00400", "缺少file", null);
    }

    private JsonObject pushTokenReport(String tokenId, byte[] body) {
        JsonObject report;
        try {
            report = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return result("ME00400", "请求体不是JSON", null);
        }
        String deviceToken = WalletServer.str(report, "deviceToken");
        String alias = WalletServer.str(report, "alias");
        if (deviceToken.isEmpty() || alias.isEmpty()) {
            return result("ME00400", "缺少deviceToken或alias", null);
        }
        pushTokens.removeIf(old -> old.deviceToken.equals(deviceToken));
        pushTokens.add(new PushToken(tokenId, deviceToken, alias));
        JsonObject data = new JsonObject();
        data.addProperty("deviceToken", deviceToken);
        data.addProperty("alias", alias);
        return result(null, null, data);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
