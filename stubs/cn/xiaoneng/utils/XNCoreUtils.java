package cn.xiaoneng.utils;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the vendor chat core's helpers: XML config reading and dp conversion. */
public class XNCoreUtils {

	/** Each child element of rootTag, name to text. */
	public static Map<String, String> pullFromXMLToMapFU(String rootTag, String encoding, InputStream in) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, encoding == null || encoding.length() == 0 ? null : encoding);
		int depth = -1;
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG && rootTag.equals(parser.getName())) {
				depth = parser.getDepth();
			} else if (type == XmlPullParser.START_TAG && depth > 0 && parser.getDepth() == depth + 1) {
				map.put(parser.getName(), parser.nextText());
			}
		}
		in.close();
		return map;
	}

	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
