package cn.xiaoneng.coreapi;

/** Stand-in for the vendor chat core's message body: only the fields the UI sets or reads. */
public class VoiceMessageBody {
	public String voicelocal;
	public int voicelength;
}
