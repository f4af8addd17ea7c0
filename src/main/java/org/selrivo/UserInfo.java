/*
 * Mutable holder of a user index and token, which start as 0 and an empty string until set.
 */
package org.selrivo;

public class UserInfo {
	private long userIdx = 0;
	private String userToken = "";

	public long getUserIdx() {
		return userIdx;
	}

	public void setUserIdx(long userIdx) {
		this.userIdx = userIdx;
	}

	public String getUserToken() {
		return userToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
}
