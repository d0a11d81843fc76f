package cn.xiaoneng.coreapi;

/** Stand-in for the vendor chat core's chat start parameters: only the fields the UI sets or reads. */
public class ChatParamsBody {
	public String startPageTitle, startPageUrl, chatWindowClassName;
}
