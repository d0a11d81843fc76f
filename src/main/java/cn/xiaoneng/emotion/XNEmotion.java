package cn.xiaoneng.emotion;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import cn.xiaoneng.entity.ChatEmojiBody;
import cn.xiaoneng.utils.XNCoreUtils;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emojis and their text codes. The panel makes pages of all lists but the last and bounces
 * off its first and last page, so emojiLists holds an empty edge list, 5 lists of 6 emojis (each
 * ending with the delete key), then two empty lists: the last edge and the list that gets no page.
 */
public class XNEmotion {

	private static final String[] NAMES = ("smile laugh wink cry angry cool kiss shy sleep sweat shock sad "
			+ "love tongue grin blush sick doubt bye clap good bad ok heart rose sun moon star cake gift").split(" ");
	private static final int[] IDS = {R.drawable.xn_emoji_smile, R.drawable.xn_emoji_laugh, R.drawable.xn_emoji_wink,
			R.drawable.xn_emoji_cry, R.drawable.xn_emoji_angry, R.drawable.xn_emoji_cool, R.drawable.xn_emoji_kiss,
			R.drawable.xn_emoji_shy, R.drawable.xn_emoji_sleep, R.drawable.xn_emoji_sweat, R.drawable.xn_emoji_shock,
			R.drawable.xn_emoji_sad, R.drawable.xn_emoji_love, R.drawable.xn_emoji_tongue, R.drawable.xn_emoji_grin,
			R.drawable.xn_emoji_blush, R.drawable.xn_emoji_sick, R.drawable.xn_emoji_doubt, R.drawable.xn_emoji_bye,
			R.drawable.xn_emoji_clap, R.drawable.xn_emoji_good, R.drawable.xn_emoji_bad, R.drawable.xn_emoji_ok,
			R.drawable.xn_emoji_heart, R.drawable.xn_emoji_rose, R.drawable.xn_emoji_sun, R.drawable.xn_emoji_moon,
			R.drawable.xn_emoji_star, R.drawable.xn_emoji_cake, R.drawable.xn_emoji_gift};
	private static final XNEmotion instance = new XNEmotion();

	public List<List<ChatEmojiBody>> emojiLists = new ArrayList<List<ChatEmojiBody>>();
	private Map<String, Integer> codes = new HashMap<String, Integer>();

	public static XNEmotion getInstance() {
		return instance;
	}

	private XNEmotion() {
		emojiLists.add(new ArrayList<ChatEmojiBody>());
		List<ChatEmojiBody> page = null;
		for (int i = 0; i < IDS.length; i++) {
			if (i % 6 == 0) {
				page = new ArrayList<ChatEmojiBody>();
				emojiLists.add(page);
			}
			String code = "[" + NAMES[i] + "]";
			codes.put(code, IDS[i]);
			page.add(new ChatEmojiBody(IDS[i], code));
			if (i % 6 == 5) {
				page.add(new ChatEmojiBody(R.drawable.face_del_icon, ""));
			}
		}
		emojiLists.add(new ArrayList<ChatEmojiBody>());
		emojiLists.add(new ArrayList<ChatEmojiBody>());
	}

	/**
	 * The text with each known [code] shown as its image; unknown codes stay text.
	 */
	public SpannableStringBuilder getExpressionString(Context context, String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher m = Pattern.compile("\\[[a-z]+\\]").matcher(text);
		while (m.find()) {
			Integer id = codes.get(m.group());
			if (id != null) {
				builder.setSpan(imageSpan(context, id), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	public SpannableString addFace(Context context, int id, String code) {
		SpannableString s = new SpannableString(code);
		s.setSpan(imageSpan(context, id), 0, code.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}

	private ImageSpan imageSpan(Context context, int id) {
		Drawable d = context.getResources().getDrawable(id);
		int size = XNCoreUtils.dip2px(context, 20);
		d.setBounds(0, 0, size, size);
		return new ImageSpan(d);
	}
}
