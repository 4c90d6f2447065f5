// A small stand-in for the maker's library.
package leigh.mecha.log;

import org.slf4j.Logger;

public class MechaLogger {
    private final Logger logger;

    MechaLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }
}
