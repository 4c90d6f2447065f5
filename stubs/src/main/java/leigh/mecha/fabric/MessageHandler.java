// A small stand-in for the maker's library.
package leigh.mecha.fabric;

public interface MessageHandler {
    /**
     * Returns true when this handler took the message.
     */
    boolean handleMessage(Object message) throws Exception;
}
