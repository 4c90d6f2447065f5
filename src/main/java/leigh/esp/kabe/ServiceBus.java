package leigh.esp.kabe;

/**
 * A source of client requests, started once KabeServer is ready.
 */
public interface ServiceBus {
    void start();
}
