/*
 * Callback that maps one existing value to a new value, declaring no checked exceptions.
 */
package app.callbacks;

import app.functions.Callback;

public interface Transformer extends Callback {
	Object transform(Object oldValue);
}
