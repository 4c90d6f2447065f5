package leigh.esp.kabe;

import java.io.IOException;
import java.io.Serializable;
import java.time.Instant;

/**
 * A service that KabeServer routes the requests under its path to.
 */
public interface Service extends Serializable {
    String getPath();

    Instant lastKnownGood();

    void handleClientRequest(ClientRequest clientRequest) throws IOException, ClassNotFoundException;
}
