/*
 * Singleton entry point whose login passes uid, name and level unchanged to XNChatSDK.
 */
package cn.xiaoneng.uiapi;

import cn.xiaoneng.coreapi.XNChatSDK;

public class Ntalker {

	private static final Ntalker instance = new Ntalker();

	public static Ntalker getInstance() {
		return instance;
	}

	public void login(String uid, String uname, int userlevel) {
		XNChatSDK.getInstance().login(uid, uname, userlevel);
	}
}
