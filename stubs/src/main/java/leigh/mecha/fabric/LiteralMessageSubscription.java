// A small stand-in for the maker's library.
package leigh.mecha.fabric;

/**
 * Subscribes a handler to the messages published under one literal name.
 */
public class LiteralMessageSubscription {
    final MessageHandler handler;
    final String literal;

    public LiteralMessageSubscription(MessageHandler handler, String literal) {
        this.handler = handler;
        this.literal = literal;
    }
}
