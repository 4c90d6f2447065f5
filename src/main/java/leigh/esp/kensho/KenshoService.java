/*
 * Checks the key request parameter against a set of keys parsed once from properties at
 * construction. The answer is 200 with {"valid":true} for a listed key, 403 with {"valid":false}
 * otherwise, or a 400 error when the key is missing or empty.
 */
package leigh.esp.kensho;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import leigh.mecha.http.server.PrefixedHttpService;

/**
 * Key verification: a key is valid when it is one of the comma-separated keys of kensho.keys.
 */
public class KenshoService extends PrefixedHttpService {
    private final Set<String> keys;

    public KenshoService(HashSet<String> prefixes, Properties properties) {
        super(prefixes);
        // The split drops whitespace around commas and at the ends, so "k1, k2" gives k1 and k2.
        // When kensho.keys is absent, no non-empty key matches.
        keys = new HashSet<>(Arrays.asList(properties.getProperty("kensho.keys", "").trim().split("\\s*,\\s*")));
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String key = request.getParameter("key");
        if (key == null || key.isEmpty()) {
            response.sendError(400, "Parameter key is required.");
            return;
        }
        boolean valid = keys.contains(key);
        response.setStatus(valid ? 200 : 403);
        response.setContentType("application/json");
        response.getWriter().write("{\"valid\":" + valid + "}");
    }
}
