package app.functions;

/** Common type of the callback interfaces in app.callbacks. */
public interface Callback {
}
