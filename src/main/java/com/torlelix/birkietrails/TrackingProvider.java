package com.torlelix.birkietrails;

public interface TrackingProvider {

	boolean isTracking();
	
	void startTracking();
	void stopTracking();

	//These methods reset/start
	void resetIfNewDay();
	void resetToday();
	void resetEver();
	
	//These methods will return tracking if tracking is enabled and fallback to last stored if not currently tracking
	float getTotalDistanceToday();
	float getTotalDistanceEver();

	float getTopSpeedToday();
	float getTopSpeedEver();
	
	//These methods will return time even if not currently tracking. time will not increase if not tracking
	long getTotalTimeToday();
	long getTotalTimeEver();
	
	boolean isAnonymousTrackingEnabled();
	void enableAnonymousTracking();
	void disableAnonymousTracking();
}
