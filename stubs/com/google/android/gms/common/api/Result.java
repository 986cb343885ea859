// Stand-in for Google Play services' Result (com.google.android.gms.common.api): the outcome of a
// games service call.
package com.google.android.gms.common.api;

/**
 * The outcome of a call that was answered through a {@link PendingResult}.
 */
public interface Result {
	Status getStatus();
}
