package cn.xiaoneng.coreapi;

/** Stand-in for the vendor chat core's message body: only the fields the UI sets or reads. */
public class TextMessageBody {
	public String textmsg, color;
	public int fontsize;
	public boolean italic, bold, underline, isrobert, ispredict;
}
