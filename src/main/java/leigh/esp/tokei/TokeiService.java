/*
 * Answers every request with the current instant as JSON. It gives the instant as an ISO-8601
 * string under time and as epoch milliseconds under epochMillis.
 */
package leigh.esp.tokei;

import java.io.IOException;
import java.time.Instant;
import java.util.HashSet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import leigh.eo.EO;
import leigh.eo.EOJsonSerializer;
import leigh.mecha.http.server.PrefixedHttpService;

/**
 * The clock: answers the server's current time as JSON.
 */
public class TokeiService extends PrefixedHttpService {
    public TokeiService(HashSet<String> prefixes) {
        super(prefixes);
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Both fields come from this one Instant, so they always describe the same millisecond.
        Instant now = Instant.now();
        EO time = new EO();
        time.put("time", now.toString());
        time.put("epochMillis", now.toEpochMilli());
        response.setContentType("application/json");
        response.getWriter().write(EOJsonSerializer.toJson(time).toString());
    }
}
