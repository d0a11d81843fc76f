package cn.xiaoneng.chatsession;

/** Stand-in for the vendor chat core's chat session: the user type the server gave (1: robot). */
public class ChatSession {
	public int _usertype;
}
