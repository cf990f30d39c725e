/*
 * Calls OIO-generated API interfaces against a local HttpServer, then checks both what the server
 * received and what the listeners got. The handler records each request in seen and answers with
 * the body from answer. Paths under /status/N reply with status N, and paths under /slow reply
 * after 1500 ms. Result and idleUntil run the main looper until an asynchronous answer arrives and
 * check it came on the main thread. The tests cover the request encodings, error and timeout
 * delivery, blocking execute, the header and body rewriters with a checker, a custom DNS,
 * cancelling by tag, and OIORun.
 */
package com.fenretix.volley.oio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.fenretix.volley.oio.http.Body;
import com.fenretix.volley.oio.http.FormUrlEncoded;
import com.fenretix.volley.oio.http.GET;
import com.fenretix.volley.oio.http.Multipart;
import com.fenretix.volley.oio.http.POST;
import com.fenretix.volley.oio.http.PartMap;
import com.fenretix.volley.oio.http.Path;
import com.fenretix.volley.oio.http.QueryMap;
import com.fenretix.volley.toolbox.CancelError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class OIOTest {

    public interface Api {
        @GET("users/@{}/items")
        Call<Echo> items(@Path String id, @QueryMap Map<String, String> query);

        @POST("echo")
        Call<Echo> post(@Body Map<String, Object> body);

        @FormUrlEncoded
        @POST("form")
        Call<Echo> form(@Body Map<String, Object> body);

        @Multipart
        @POST("upload")
        Call<JSONObject> upload(@PartMap Map<String, DataPart> parts);

        @GET("status/500")
        Call<Echo> fail();

        @GET("slow")
        Call<Echo> slow();

        @GET("slow/other")
        Call<Echo> otherSlow();
    }

    /**
     * The fields match the keys of the default answer, so a parsed reply shows which method and
     * URI the server saw.
     */
    public static class Echo {
        String method;
        String uri;
    }

    /** What the server was sent. */
    static final class Seen {
        /**
         * Built on a server pool thread from the exchange, after the whole request body has been
         * read.
         */
        final String method, uri, contentType, host;
        final Map<String, List<String>> headers;
        final byte[] body;

        Seen(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            uri = ex.getRequestURI().toString();
            headers = ex.getRequestHeaders();
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            host = ex.getRequestHeaders().getFirst("Host");
            this.body = body;
        }

        /**
         * ISO-8859-1 maps each byte to one char, so binary bodies, such as the multipart upload,
         * can be compared as strings byte for byte.
         */
        String text() {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    private HttpServer server;
    /**
     * Each test take()s one record per request, in order; take blocks until the handler has added
     * that request.
     */
    private final BlockingQueue<Seen> seen = new LinkedBlockingQueue<>();
    /** Answers a request with a body; by default it echoes the method and URI. */
    private volatile Function<Seen, String> answer = s -> "{\"method\":\"" + s.method + "\",\"uri\":\"" + s.uri + "\"}";
    private OIO oio;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            Seen s = new Seen(ex, ex.getRequestBody().readAllBytes());
            seen.add(s);
            // For "/status/500", substring(8) is "500", so the reply status is 500; every other
            // path gets 200.
            int status = s.uri.startsWith("/status/") ? Integer.parseInt(s.uri.substring(8)) : 200;
            if (s.uri.startsWith("/slow")) {
                try {
                    // 1500 ms is well above the 300 ms timeout used in the error test, so /slow
                    // calls time out there.
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] out = answer.apply(s).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // The length is known before writing, so the reply is sent with a fixed
            // Content-Length.
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // oio is null when a test failed before building it; it is stopped before the server goes
        // down.
        if (oio != null) oio.stop();
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private OIO.Builder builder() {
        return new OIO.Builder(RuntimeEnvironment.getApplication()).baseUrl(base());
    }

    /** The outcome of one asynchronous call, recording whether it arrived on the main thread. */
    static final class Result<R> {
        /**
         * await treats null as nothing delivered yet, whether the call succeeded or failed.
         */
        final AtomicReference<Object> value = new AtomicReference<>();
        volatile boolean onMain;

        Result<R> run(Call<R> call) {
            // Success and error go into the same slot, and the caller tells them apart by type.
            call.execute(r -> set(r), e -> set(e));
            return this;
        }

        private void set(Object o) {
            // onMain is written before value, so once await sees the value, the flag already
            // belongs to that delivery.
            onMain = onMain();
            value.set(o);
        }

        Object await() throws InterruptedException {
            // Listeners posted to Robolectric's main looper only run while it is idled. On
            // timeout, onMain is still false, so the assertion below fails.
            idleUntil(() -> value.get() != null, 5000);
            assertTrue("delivered on the main thread", onMain);
            return value.get();
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    private static void idleUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Stops as soon as the condition holds or the deadline passes; the 5 ms sleep gives server
        // and worker threads time to progress.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static <R> Object call(Call<R> call) throws InterruptedException {
        return new Result<R>().run(call).await();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Keys and values alternate, and LinkedHashMap keeps their order, so form bodies come out
        // in a known order; an odd count throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void asyncCallsOfEachKindReachServerAndDeliverOnMainThread() throws Exception {
        oio = builder().build();
        // this is passed as the tag; cancelAllByTagDeliversNothing shows what a tag is for.
        Api api = oio.create(Api.class, this);

        Map<String, String> query = new LinkedHashMap<>();
        query.put("page", "2");
        query.put("size", "10");
        Echo get = (Echo) call(api.items("42", query));
        assertEquals("GET", get.method);
        // Query entries are appended in insertion order, page then size.
        assertEquals("/users/42/items?page=2&size=10", get.uri);
        // Drops this request's record, so the next take gets the POST's.
        seen.take();

        Echo post = (Echo) call(api.post(map("name", "ann", "age", 3)));
        assertEquals("/echo", post.uri);
        Seen s = seen.take();
        assertTrue(s.contentType, s.contentType.startsWith("application/json"));
        assertEquals("ann", JsonParser.parseString(s.text()).getAsJsonObject().get("name").getAsString());

        call(api.form(map("a", "x y", "n", 1)));
        s = seen.take();
        assertTrue(s.contentType, s.contentType.startsWith("application/x-www-form-urlencoded"));
        // The space is encoded as "+", and every pair, the last one included, is followed by "&".
        assertEquals("a=x+y&n=1&", s.text());

        // The zero byte, 0xFF and a CR LF pair check that the part's bytes are sent unchanged.
        byte[] file = {0, 1, (byte) 0xFF, 'z', '\r', '\n'};
        Map<String, DataPart> parts = new LinkedHashMap<>();
        parts.put("file", new DataPart("a.bin", file));
        JSONObject up = (JSONObject) call(api.upload(parts));
        assertEquals("/upload", up.getString("uri"));
        s = seen.take();
        assertTrue(s.contentType, s.contentType.startsWith("multipart/form-data;boundary="));
        // The boundary is everything after the first '=' in the content type.
        String boundary = s.contentType.substring(s.contentType.indexOf('=') + 1);
        // Expected layout: the opening boundary, the disposition header, a blank line, the raw
        // bytes, then the closing boundary with "--" and CRLF.
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\n\r\n"
                + new String(file, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n", s.text());
    }

    @Test
    public void errorStatusAndTimeoutReachErrorListener() throws Exception {
        // DefaultRetryPolicy(300, 0, 1f) gives a 300 ms timeout with no retries, so the 1500 ms
        // /slow reply arrives too late.
        oio = builder().retryPolicy(new DefaultRetryPolicy(300, 0, 1f)).build();
        Api api = oio.create(Api.class);

        Object status = call(api.fail());
        assertTrue(String.valueOf(status), status instanceof ServerError);
        // The 500 status arrives as a ServerError that still carries the network response.
        assertEquals(500, ((VolleyError) status).networkResponse.statusCode);

        assertTrue(call(api.slow()) instanceof TimeoutError);
    }

    @Test
    public void synchronousExecuteRunsOffMainThreadAndIsRefusedOnIt() throws Exception {
        oio = builder().build();
        Api api = oio.create(Api.class);

        // The Robolectric test thread is the main looper's thread, so a blocking execute there is
        // refused.
        assertThrows(NetworkOnMainThreadException.class, () -> api.post(map("k", "v")).execute());

        Future<Response<Echo>> future = Executors.newSingleThreadExecutor().submit(() -> api.post(map("k", "v")).execute());
        // Keeps the main looper running while the worker thread waits on its blocking call.
        idleUntil(future::isDone, 5000);
        Response<Echo> response = future.get(0, TimeUnit.MILLISECONDS);
        assertTrue(response.isSuccess());
        assertEquals("/echo", response.result.uri);

        // two slow blocking calls at once each wait for their own answer
        Future<Response<Echo>> first = Executors.newSingleThreadExecutor().submit(() -> api.slow().execute());
        // Both calls are in flight for about 1500 ms at once; each must get its own successful
        // response.
        Future<Response<Echo>> second = Executors.newSingleThreadExecutor().submit(() -> api.otherSlow().execute());
        idleUntil(() -> first.isDone() && second.isDone(), 8000);
        assertTrue(first.get(0, TimeUnit.MILLISECONDS).isSuccess());
        assertNotNull(second.get(0, TimeUnit.MILLISECONDS));
        assertTrue(second.get(0, TimeUnit.MILLISECONDS).isSuccess());
    }

    @Test
    public void rewritersShapeBodiesAndCheckerRejectsBody() throws Exception {
        // /status/200 answers with code 7 under HTTP 200; every other path answers with code 0 and
        // the echo inside data.
        answer = s -> s.uri.equals("/status/200")
                ? "{\"code\":7,\"msg\":\"denied\"}"
                : "{\"code\":0,\"data\":{\"method\":\"" + s.method + "\",\"uri\":\"" + s.uri + "\"}}";
        oio = builder()
                .rewriteHeader(() -> Collections.singletonMap("X-App", "demo"))
                .rewriteRequestBody((request, json) -> {
                    request.headers().put("X-Signed", "yes");
                    JsonObject wrapped = new JsonObject();
                    wrapped.add("payload", json);
                    return wrapped.toString();
                })
                .rewriteResponseBody((request, json) -> json.getAsJsonObject().get("data"))
                .responseBodyChecker(new ResponseBodyChecker() {
                    @Override
                    public JsonElement beforeResponseJson(ProtectedRequest request, String body) throws Exception {
                        JsonObject object = JsonParser.parseString(body).getAsJsonObject();
                        if (object.get("code").getAsInt() != 0) {
                            throw new IllegalStateException(object.get("msg").getAsString());
                        }
                        return object;
                    }

                    @Override
                    public JsonElement bodyConvert(JsonElement element) {
                        return element;
                    }
                })
                .build();

        Echo echo = (Echo) call(oio.create(Api.class).post(map("k", "v")));
        assertEquals("/echo", echo.uri);
        Seen s = seen.take();
        assertEquals("{\"payload\":{\"k\":\"v\"}}", s.text());
        // The server's Headers store names with only the first letter in upper case, so "X-App" is
        // looked up as "X-app".
        assertEquals("demo", s.headers.get("X-app").get(0));
        assertEquals("yes", s.headers.get("X-signed").get(0));

        Object rejected = call(oio.create(RejectApi.class).rejected());
        assertTrue(String.valueOf(rejected), rejected instanceof ParseError);
        // The exception thrown by the checker arrives as the cause of the ParseError.
        assertEquals("denied", ((ParseError) rejected).getCause().getMessage());
    }

    public interface RejectApi {
        /**
         * The reply has HTTP status 200 but carries code 7, so only the checker rejects it.
         */
        @GET("status/200")
        Call<Echo> rejected();
    }

    @Test
    public void dnsRewritesHostToGivenAddress() throws Exception {
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<URL> connected = new AtomicReference<>();
        oio = new OIO.Builder(RuntimeEnvironment.getApplication())
                .baseUrl("http://api.oio.invalid:" + server.getAddress().getPort() + "/")
                .dns(host -> {
                    asked.add(host);
                    // Every asked host resolves to the loopback address the server listens on.
                    return Collections.singletonList(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
                })
                .oioHurlStack((HttpURLConnection c) -> connected.set(c.getURL()))
                .build();

        Echo echo = (Echo) call(oio.create(Api.class).items("1", Collections.emptyMap()));
        assertEquals("/users/1/items", echo.uri);
        // The resolver was asked exactly once, with the bare host name.
        assertEquals(Collections.singletonList("api.oio.invalid"), asked);
        assertEquals("127.0.0.1", connected.get().getHost());
    }

    @Test
    public void cancelAllByTagDeliversNothing() throws Exception {
        oio = builder().build();
        Object tag = new Object();
        // Started under tag, then cancelled by tag while the server is still sleeping on it.
        Result<Echo> cancelled = new Result<Echo>().run(oio.create(Api.class, tag).slow());
        oio.cancelAll(tag);
        // Started under a different tag, so cancelAll(tag) leaves it alone.
        Result<Echo> kept = new Result<Echo>().run(oio.create(Api.class, "other").slow());

        assertTrue(kept.await() instanceof Echo);
        // After the kept call arrives, the looper idles another 300 ms so that any late delivery
        // to the cancelled call would show up.
        idleUntil(() -> false, 300);
        assertNull(cancelled.value.get());
    }

    @Test
    public void fetchAndUseRunsTaskInBackgroundAndAnswersOnMainThread() throws Exception {
        oio = builder().build();
        Api api = oio.create(Api.class);
        OIORun run = new OIORun(10);
        List<String> where = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<String> uri = new AtomicReference<>();
        AtomicReference<VolleyError> failed = new AtomicReference<>(), replaced = new AtomicReference<>();

        // Arguments are key, task, result listener and error listener; the task here makes a
        // blocking POST.
        run.fetchAndUse("ok", () -> {
            where.add("task main=" + onMain());
            return api.post(map("k", "v")).execute().result.uri;
        }, u -> {
            where.add("result main=" + onMain());
            uri.set(u);
        }, failed::set);
        // A task that throws reaches the error listener on the main thread, as a VolleyError that
        // is not a CancelError.
        run.fetchAndUse("throws", () -> {
            throw new IllegalStateException("boom");
        }, v -> where.add("unexpected"), e -> {
            where.add("error main=" + onMain());
            failed.set(e);
        });
        // Sleeps 10 s; a second task under the same key, 100 ms later, replaces it.
        run.fetchAndUse("same", () -> {
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException ignored) {
            }
            return "first";
        }, v -> where.add("unexpected"), replaced::set);
        idleUntil(() -> false, 100);
        // The replaced first task gets a CancelError, and its "first" result is never delivered.
        run.fetchAndUse("same", () -> "second", v -> where.add("second"), replaced::set);

        idleUntil(() -> uri.get() != null && failed.get() != null && replaced.get() != null && where.contains("second"), 8000);
        assertEquals("/echo", uri.get());
        assertTrue(String.valueOf(failed.get()), failed.get() != null && !(failed.get() instanceof CancelError));
        assertTrue(String.valueOf(replaced.get()), replaced.get() instanceof CancelError);
        assertTrue(where.toString(), where.containsAll(List.of("task main=false", "result main=true", "error main=true")));
        // Exactly four entries: the first task, its result, the thrown error and "second". Any
        // "unexpected" entry would make five.
        assertEquals(where.toString(), 4, where.size());
    }
}
