/*
 * Splits a raw Kotlin result value into success data or a Failure's exception, fixed at
 * construction; a successful null stays a success with null data.
 */
package app.webview;

import kotlin.Result.Failure;

public final class AsyncResult {
	public final Object value;

	public final Object data;
	public final Throwable error;
	public final boolean failed;

	public AsyncResult(Object obj) {
		this.value = obj;

		boolean isFailure = obj instanceof Failure;
		this.data = isFailure ? null : obj;
		this.error = isFailure ? ((Failure) obj).exception : null;
		this.failed = isFailure;
	}
}
