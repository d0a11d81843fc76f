package cn.xiaoneng.coreapi;

/** Stand-in for the vendor chat core's message body: only the fields the UI sets or reads. */
public class PictureMessageBody {
	public String picturelocal, picturethumblocal;
	public int isemotion;
}
