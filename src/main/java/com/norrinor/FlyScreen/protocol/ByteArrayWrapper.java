/*
 * Wraps a raw byte array and cuts byte ranges out of it, either as a new wrapper or decoded as
 * UTF-8 text, so protocol parsers can index by byte offsets rather than by characters.
 */
package com.norrinor.FlyScreen.protocol;

import java.io.UnsupportedEncodingException;

public class ByteArrayWrapper {

	byte[] content;

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}
	
	public ByteArrayWrapper substring(int startIndex, int endIndex){
		int i = 0, j = 0;
		// Copies the half-open range [startIndex, endIndex); an end before the start throws
		// NegativeArraySizeException, and an end past the content throws
		// ArrayIndexOutOfBoundsException.
		byte[] temp = new byte[endIndex - startIndex];
		for(i = startIndex;i < endIndex; i++){
			temp[j] = this.content[i];
			j++;
		}
		ByteArrayWrapper result = new ByteArrayWrapper();
		result.setContent(temp);
		return result;
	}
	
	public String substringAndToString(int startIndex, int endIndex){
		int i = 0, j = 0;
		byte[] temp = new byte[endIndex - startIndex];
		for(i = startIndex;i < endIndex; i++){
			temp[j] = this.content[i];
			j++;
		}
		
		String result = "";
		try {
			// A multi-byte character split by either end of the range decodes to a replacement
			// character, not an error.
			result = new String(temp, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public String substringAndToString(int startIndex){
		return substringAndToString(startIndex, this.content.length);
	}
	
	public ByteArrayWrapper substring(int startIndex){
		return substring(startIndex, this.content.length);
	}
	
	@Override
	public String toString(){
		String result = "";
		try {
			result = new String(this.content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
}
