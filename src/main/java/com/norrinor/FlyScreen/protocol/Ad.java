package com.norrinor.FlyScreen.protocol;

/**
 * Holds only the ad provider ID and has no behaviour of its own.
 */
public class Ad {

	/*
	 * Attributes
	 */
	
	int adProviderId; // ID of the ad provider
}
