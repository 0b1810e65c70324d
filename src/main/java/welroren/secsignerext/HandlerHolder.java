package welroren.secsignerext;

/**
 * A session that keeps UI states (handlers) under a {@link HandlerKey}.
 */
public interface HandlerHolder {

    AbstractTO getHandler(HandlerKey key);

    void putHandler(HandlerKey key, AbstractTO handler);
}
