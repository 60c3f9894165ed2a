/*
 * Callback for ready, reward and error events, each given a zone id.
 */
package com.teldeza.adcolony;

public interface PerpleAdColonyCallback
{
	void onReady(String zoneId);
	void onReward(String zoneId);
	void onError(String zoneId);
}
