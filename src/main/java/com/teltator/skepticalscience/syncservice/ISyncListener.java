/*
 * Callbacks for a sync run: its start, then completion or an error.
 */
package com.teltator.skepticalscience.syncservice;

public interface ISyncListener {

	public void onSyncStarted();

	public void onSyncComplete();

	public void onSyncError(Throwable e);

}
