/*
 * Stand-in for Google Play services' OnSuccessListener (a host program these machines lack).
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
