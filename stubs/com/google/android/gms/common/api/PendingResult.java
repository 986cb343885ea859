// Stand-in for Google Play services' PendingResult (com.google.android.gms.common.api): the
// answer to an asynchronous games service call.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * The stand-in answers every call in memory before returning, so the result is already here and
 * both forms of {@code await} return it at once.
 */
public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult( R result ) {
		this.result = result;
	}

	public R await() {
		return result;
	}

	public R await( long time, TimeUnit unit ) {
		return result;
	}
}
