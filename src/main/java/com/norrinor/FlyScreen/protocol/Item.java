/*
 * A serializable base class that holds one arbitrary extra object, set and read through its
 * accessors.
 */
package com.norrinor.FlyScreen.protocol;

public class Item implements java.io.Serializable {
	
	Object extraInfo;
	
	public Item() {
	}

	public Object getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Object extraInfo) {
		this.extraInfo = extraInfo;
	}

}
