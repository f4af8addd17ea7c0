/*
 * Application subclass holding one mutable UserInfo, reachable through the application context.
 */
package org.selrivo;

import android.app.Application;

public class MyGlobal extends Application {
	public UserInfo user = new UserInfo();	// 当前登录用户，未登录时为空用户
}
