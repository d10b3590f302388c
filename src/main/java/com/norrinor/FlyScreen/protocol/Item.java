package com.norrinor.FlyScreen.protocol;

public class Item {
	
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
