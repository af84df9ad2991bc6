/*
 * Callback that supplies a value from no input, declaring no checked exceptions.
 */
package app.callbacks;

import app.functions.Callback;

public interface Producer extends Callback {
	Object produce();
}
