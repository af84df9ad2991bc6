/*
 * Callback that merges two values into one result and may throw any Throwable.
 */
package app.callbacks;

import app.functions.Callback;

public interface Combiner extends Callback {
	Object combine(Object value1, Object value2) throws Throwable;
}
