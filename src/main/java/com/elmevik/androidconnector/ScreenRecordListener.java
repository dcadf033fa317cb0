/*
 * Events a screen recorder reports; MainActivity turns each of the seven into a success or error
 * reply.
 */
package com.elmevik.androidconnector;

public interface ScreenRecordListener {

	abstract void recordFeatureNotAvailable();

	abstract void onRecordStart();

	abstract void onRecordFailedToStart();

	abstract void onRecordStop();

	abstract void onRecordFailedToStop();

	abstract void onRecordCancel();

	abstract void onRecordFailedToCancel();

}
