package com.norrinor.FlyScreen;

/**
 * A key with the value shown for it, e.g. a country code or a weather location in a Spinner.
 */
public class KeyValueHelper {
	public String key;
	public String value;

	public KeyValueHelper(String key, String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
