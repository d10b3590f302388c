/*
 * Holds one attachment media element's type, alt text, source and link.
 */
package com.norrinor.FlyScreen.protocol;

public class IMMedia {

	/*
	 * Attributes
	 */
	String type;
	String alt;
	String src;
	String href;
	
	public IMMedia (){
		
	}
}
