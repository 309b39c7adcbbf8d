/*
 * Callback that BaseApp's polling loop invokes once per cycle.
 */
package dsic.base;

public interface MessageHandler {

    public Object messageReceived(Object message) throws Exception;
}
