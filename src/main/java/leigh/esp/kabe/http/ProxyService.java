/*
 * Forwards a client request to a remote HTTP server and streams the reply back. The path after the
 * registered prefix and any query string are appended to remoteBaseUrl, and the method and body
 * are rebuilt as an Apache HttpPost or HttpGet. The upstream status, headers and body are then
 * copied into the ClientRequest. KabeServer looks instances up by getPath and drops them once
 * lastKnownGood is more than 10 seconds old. The body is copied in one of two ways, chosen by the
 * client's output encoding.
 */
package leigh.esp.kabe.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import leigh.eo.EO;
import leigh.eo.EOJsonSerializer;
import leigh.esp.kabe.ClientRequest;
import leigh.esp.kabe.Service;
import leigh.mecha.log.MechaLogger;
import leigh.mecha.log.MechaLoggerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;

public class ProxyService implements Service {
    private static final MechaLogger logger = MechaLoggerFactory.getLogger(ProxyService.class);
    private final CloseableHttpClient httpClient;
    private final String remoteBaseUrl;
    private final int prefixLength;
    /**
     * Set once when the object is built and never refreshed.
     */
    private final Instant lastKnownGood = Instant.now();
    private final String path;

    public ProxyService(CloseableHttpClient httpClient, String remoteBaseUrl, String pathPrefix) {
        this.httpClient = httpClient;
        this.remoteBaseUrl = remoteBaseUrl;
        // handleClientRequest trims this many characters, relying on the request path having
        // matched this prefix in KabeServer.getService.
        this.prefixLength = pathPrefix.length();
        this.path = pathPrefix;
    }

    @Override
    public String toString() {
        return "ProxyService{" +
                "httpClient=" + httpClient +
                ", remoteBaseUrl='" + remoteBaseUrl + '\'' +
                ", prefixLength=" + prefixLength +
                ", lastKnownGood=" + lastKnownGood +
                ", path='" + path + '\'' +
                '}';
    }

    @Override
    public void handleClientRequest(ClientRequest clientRequest) throws IOException {
        // Example: prefix "/svc" and path "/svc/a/b" give "/a/b", and "?x=1" is added below if a
        // query exists.
        String requestPath = clientRequest.getPath().substring(prefixLength);
        HttpClientContext localContext = HttpClientContext.create();
        // A new cookie store per call keeps cookies set by the remote server from carrying over to
        // later requests made through the shared client.
        CookieStore cookieStore = new BasicCookieStore();
        localContext.setCookieStore(cookieStore);
        String query = clientRequest.getQueryString();
        if (query != null) {
            requestPath = requestPath + "?" + query;
        }
        HttpRequestBase proxyRequest;
        switch (clientRequest.getMethod()) {
            case "POST":
                // The client body is streamed, not buffered; a non-numeric Content-Length makes
                // Integer.parseInt throw before anything is sent.
                proxyRequest = new HttpPost(remoteBaseUrl + requestPath);
                proxyRequest.setHeader("Content-Type", clientRequest.getRequestHeader("Content-Type"));
                // A chunked body has no Content-Length; -1 streams it on with an unknown length.
                String contentLength = clientRequest.getRequestHeader("Content-Length");
                ((HttpPost)proxyRequest).setEntity(new InputStreamEntity(clientRequest.getInputStream(),
                        contentLength == null ? -1 : Integer.parseInt(contentLength)));
                break;
            case "GET":
            // Every method other than POST, such as PUT or DELETE, lands here.
            default:
                EO parameters = clientRequest.getParameterEo();
                // Parsed parameters turn the request into a POST that carries them as a JSON
                // object; with none, a plain GET is sent.
                if (parameters.size() > 0) {
                    proxyRequest = new HttpPost(remoteBaseUrl + requestPath);
                    ((HttpPost)proxyRequest).setEntity(new StringEntity(EOJsonSerializer.toJson(parameters).toString(), ContentType.APPLICATION_JSON));
                } else {
                    proxyRequest = new HttpGet(remoteBaseUrl + requestPath);
                }
                break;
        }
        // Runs after the request object exists, so the copied headers land on whichever kind was
        // built.
        clientRequest.copyRequestHeaders(proxyRequest);
        // Added to every proxied reply, ahead of the upstream's own headers.
        clientRequest.setResponseHeader("Access-Control-Allow-Origin", "*");
        CloseableHttpResponse proxyRes = null;
        try {
            proxyRes = httpClient.execute(proxyRequest, localContext);
            clientRequest.setStatus(proxyRes.getStatusLine().getStatusCode());
            HttpEntity proxyEntity = proxyRes.getEntity();
            // The random id only tags debug lines for this call; the log records the header name,
            // not the cookie value.
            final UUID req = UUID.randomUUID();
            for (Header h : proxyRes.getAllHeaders()) {
                if (h.getName().equals("Set-Cookie")) {
                    logger.debug("Set-Cookie: {} {}", req.toString(), h.getName());
                }
                clientRequest.setResponseHeader(h);
            }
            // With no entity, only the status and headers reach the client.
            if (proxyEntity != null) {
                InputStream is = proxyEntity.getContent();
                OutputStream os = clientRequest.getOutputStream();
                switch (clientRequest.getOutputEncoding()) {
                    case "ndj":
                        logger.info("Request specified JSON encoding...");
                        proxyFast(os, is);
                        break;
                    case "raw":
                        proxyRaw(os, is);
                        break;
                    default:
                        // An unknown encoding replaces the upstream status with 400 after the
                        // upstream headers were already copied, and the upstream body is left
                        // unread.
                        clientRequest.setStatus(400);
                        os.write("Invalid encoding specified.".getBytes(StandardCharsets.UTF_8));
                        break;
                }
            }
        } finally {
            // Closing releases the pooled connection even when copying failed.
            if (proxyRes != null) {
                proxyRes.close();
            }
        }
    }

    private void proxyRaw(OutputStream os, InputStream is) throws IOException {
        // Copies until end of stream without flushing between chunks.
        IOUtils.copy(is, os);
    }

    private void proxyFast(OutputStream os, InputStream is) throws IOException {
        while (true) {
            // Each chunk of up to 4096 bytes is written and flushed as soon as it is read, so the
            // client sees data as it arrives; a read returning -1 ends the copy.
            byte[] buf = new byte[4096];
            int rc = is.read(buf);
            if (rc < 0) {
                return;
            } else {
                os.write(buf, 0, rc);
                os.flush();
            }
        }
    }

    @Override
    public Instant lastKnownGood() {
        return lastKnownGood;
    }

    @Override
    public String getPath() {
        return path;
    }
}
