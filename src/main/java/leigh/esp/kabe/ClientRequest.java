package leigh.esp.kabe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import leigh.eo.EO;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * One client request and its response, as the services see them.
 */
public class ClientRequest {
    // HttpClient sets these itself on the outbound request.
    private static final Set<String> skippedRequestHeaders = Set.of("host", "content-length", "transfer-encoding");
    // The server sets these for the body it writes.
    private static final Set<String> skippedResponseHeaders = Set.of("content-length", "transfer-encoding", "connection");
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public ClientRequest(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public String getPath() {
        return request.getRequestURI();
    }

    public String getQueryString() {
        return request.getQueryString();
    }

    public String getMethod() {
        return request.getMethod();
    }

    public String getRequestHeader(String name) {
        return request.getHeader(name);
    }

    public InputStream getInputStream() throws IOException {
        return request.getInputStream();
    }

    /**
     * The query and form parameters, first value each.
     */
    public EO getParameterEo() {
        EO eo = new EO();
        request.getParameterMap().forEach((name, values) -> eo.put(name, values[0]));
        return eo;
    }

    public void copyRequestHeaders(HttpRequestBase proxyRequest) {
        for (String name : Collections.list(request.getHeaderNames())) {
            if (!skippedRequestHeaders.contains(name.toLowerCase())) {
                proxyRequest.setHeader(name, request.getHeader(name));
            }
        }
    }

    public void setResponseHeader(String name, String value) {
        response.setHeader(name, value);
    }

    /**
     * Adds rather than sets, so that repeated headers such as Set-Cookie all stay.
     */
    public void setResponseHeader(Header header) {
        if (!skippedResponseHeaders.contains(header.getName().toLowerCase())) {
            response.addHeader(header.getName(), header.getValue());
        }
    }

    public void setStatus(int status) {
        response.setStatus(status);
    }

    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }

    /**
     * The encoding asked for in the X-Kabe-Encoding header, raw when absent.
     */
    public String getOutputEncoding() {
        String encoding = request.getHeader("X-Kabe-Encoding");
        return encoding == null ? "raw" : encoding;
    }
}
