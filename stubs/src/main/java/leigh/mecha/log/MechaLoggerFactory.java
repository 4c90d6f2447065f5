// A small stand-in for the maker's library.
package leigh.mecha.log;

import org.slf4j.LoggerFactory;

public class MechaLoggerFactory {
    public static MechaLogger getLogger(Class<?> clazz) {
        return new MechaLogger(LoggerFactory.getLogger(clazz));
    }
}
