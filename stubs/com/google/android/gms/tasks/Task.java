/*
 * Stand-in for Google Play services' Task (a host program these machines lack): a task that is
 * already complete when it is handed out, so a success listener runs at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		// Runs on the caller's thread; the real Task calls back on the main thread.
		listener.onSuccess(result);
		return this;
	}
}
