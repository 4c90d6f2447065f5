/*
 * Starts the whole program once for all tests. An echo server on a free local port replies 201
 * with the method, URI, Content-Type and body it received, plus two Set-Cookie headers. A
 * temporary properties file gives Kensho the keys k1 and k2, and KabeServer.main is run with it.
 * The tests then use port 8123 for the 404 page, Keikai and proxying, and port 8124 for Tokei and
 * Kensho. Registered routes stay in the shared server, so each test uses its own prefix.
 */
package leigh.esp.kabe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import leigh.BuildVersion;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the program through KabeServer.main on its fixed ports, with an upstream that echoes
 * what it got.
 */
class KabeServerTest {
    /**
     * HTTP/1.1 is pinned so that plain-http requests go out without an HTTP/2 upgrade attempt.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static String upstream;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port; the address read back after start gives the
        // real port for upstream.
        HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", exchange -> {
            // The reply reads "METHOD URI CONTENT-TYPE BODY". A missing Content-Type prints as
            // null, so a bodiless GET of /base/a gives "GET /base/a null ".
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "a=1");
            exchange.getResponseHeaders().add("Set-Cookie", "b=2");
            // The length is the byte count of the UTF-8 body, not the character count, which
            // matters for the non-ASCII body echoed in registeredPrefixIsProxied.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        echo.start();
        upstream = "http://127.0.0.1:" + echo.getAddress().getPort();
        Path props = Files.createTempFile("kabe", ".properties");
        Files.writeString(props, "kensho.keys=k1, k2\n");
        KabeServer.main(new String[]{props.toString()});
        // Polls Tokei every 100 ms until port 8124 accepts connections. It rethrows the
        // ConnectException after 102 failed attempts, which is roughly 10 s.
        for (int i = 0; ; i++) {
            try {
                get("http://localhost:8124/tokei");
                return;
            } catch (ConnectException e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String url, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        // headers takes alternating names and values and rejects an empty array, so it is skipped
        // when no headers are given.
        return send(headers.length == 0 ? request : request.headers(headers));
    }

    private static HttpResponse<String> register(String prefix, String url) throws Exception {
        // prefix and url go into the query unencoded, so callers pass only values that need no
        // escaping.
        return get("http://localhost:8123/keikai?prefix=" + prefix + "&url=" + url);
    }

    @Test
    void unmatchedPathIs404Page() throws Exception {
        HttpResponse<String> res = get("http://localhost:8123/nothing");
        assertEquals(404, res.statusCode());
        // Only the start is checked, since a charset may follow text/plain.
        assertTrue(res.headers().firstValue("Content-Type").get().startsWith("text/plain"));
        assertEquals("404 Kabe\n" + BuildVersion.ESP_PROD_STR, res.body());
    }

    @Test
    void registeredPrefixIsProxied() throws Exception {
        assertEquals(200, register("/echo", upstream + "/base").statusCode());
        HttpResponse<String> res = get("http://localhost:8123/echo/a");
        assertEquals(201, res.statusCode());
        // The registered url's /base path is joined with what follows /echo, so /echo/a reaches
        // /base/a; the trailing space comes from the empty body.
        assertEquals("GET /base/a null ", res.body());
        // Both cookies arrive in order, so repeated upstream headers survive the proxy.
        assertEquals(List.of("a=1", "b=2"), res.headers().allValues("Set-Cookie"));
        // The proxy adds Access-Control-Allow-Origin: * to the reply it passes back.
        assertEquals("*", res.headers().firstValue("Access-Control-Allow-Origin").get());
        // Parameters turn a GET into a POST of their JSON.
        assertEquals("POST /base/a?x=%E6%97%A5 application/json; charset=UTF-8 {\"x\":\"\u65e5\"}",
                get("http://localhost:8123/echo/a?x=%E6%97%A5").body());
        // A POST with a JSON body reaches the upstream with its body and Content-Type unchanged.
        res = send(HttpRequest.newBuilder(URI.create("http://localhost:8123/echo/p"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"k\":1}")));
        assertEquals("POST /base/p application/json {\"k\":1}", res.body());
        // ofInputStream gives no known length, so the client sends the body chunked; the upstream
        // still receives the one byte and text/plain.
        res = send(HttpRequest.newBuilder(URI.create("http://localhost:8123/echo/c")).header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(new byte[]{'c'}))));
        assertEquals("POST /base/c text/plain c", res.body());
        // ndj is accepted as an encoding, and for this plain-text upstream reply the body still
        // comes back as the echo.
        assertEquals("GET /base/n null ", get("http://localhost:8123/echo/n", "X-Kabe-Encoding", "ndj").body());
    }

    @Test
    void keikaiNeedsPrefixAndUrl() throws Exception {
        // A form body with prefix but no url must be refused, which shows Keikai reads body
        // parameters too.
        HttpResponse<String> res = send(HttpRequest.newBuilder(URI.create("http://localhost:8123/keikai"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("prefix=/half")));
        assertEquals(400, res.statusCode());
        assertEquals(400, register("/half", "").statusCode());
        // Neither failed call registered /half, so the path stays unrouted and gets the 404 page.
        assertEquals(404, get("http://localhost:8123/half/a").statusCode());
    }

    @Test
    void unknownEncodingIs400() throws Exception {
        register("/enc", upstream);
        // An encoding name that is not accepted gets 400 with this message.
        HttpResponse<String> res = get("http://localhost:8123/enc/a", "X-Kabe-Encoding", "zip");
        assertEquals(400, res.statusCode());
        assertEquals("Invalid encoding specified.", res.body());
    }

    @Test
    void longestLivePrefixWins() throws Exception {
        register("/route", upstream + "/short");
        register("/route/long", upstream + "/long");
        // Matching ignores case, and of the two matching prefixes the longer one, /route/long,
        // wins, giving /long/x.
        assertEquals("GET /long/x null ", get("http://localhost:8123/ROUTE/Long/x").body());
        // Only the shorter route is refreshed; the longer one expires and the request falls through.
        for (int i = 0; i < 3; i++) {
            // Three rounds of 4 s take about 12 s. /route is refreshed each round, while
            // /route/long, registered once, is by then no longer live.
            Thread.sleep(4000);
            register("/route", upstream + "/short");
        }
        assertEquals("GET /short/long/x null ", get("http://localhost:8123/route/long/x").body());
    }

    @Test
    void tokeiTellsTheTime() throws Exception {
        long before = System.currentTimeMillis();
        HttpResponse<String> res = get("http://localhost:8124/tokei");
        assertEquals(200, res.statusCode());
        assertEquals("application/json", res.headers().firstValue("Content-Type").get());
        JsonObject time = JsonParser.parseString(res.body()).getAsJsonObject();
        long millis = time.get("epochMillis").getAsLong();
        // epochMillis must lie between the clock readings taken before and after the request.
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        // Both fields come from one instant, so parsing time gives back the same millisecond.
        assertEquals(millis, Instant.parse(time.get("time").getAsString()).toEpochMilli());
    }

    @Test
    void kenshoChecksKeys() throws Exception {
        HttpResponse<String> res = get("http://localhost:8124/kensho?key=k2");
        assertEquals(200, res.statusCode());
        assertEquals("{\"valid\":true}", res.body());
        res = get("http://localhost:8124/kensho?key=k3");
        assertEquals(403, res.statusCode());
        assertEquals("{\"valid\":false}", res.body());
        // An empty key is treated as a missing one: 400, not 403.
        assertEquals(400, get("http://localhost:8124/kensho?key=").statusCode());
    }
}
