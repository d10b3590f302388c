package com.norrinor.FlyScreen.protocol.twitpic;

/**
 * TwitPic's answer to an upload: status "ok" with the picture's URL, or "fail" with the error code.
 */
public class TwitPicResponse {
	String status;
	String mediaUrl;
	String errorCode;

	TwitPicResponse(String status, String mediaUrl, String errorCode) {
		this.status = status;
		this.mediaUrl = mediaUrl;
		this.errorCode = errorCode;
	}

	public String getStatus() {
		return status;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
