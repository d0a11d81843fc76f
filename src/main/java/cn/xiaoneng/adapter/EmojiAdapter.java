/*
 * Adapts one list of emoji keys to views, making one ImageView per key from its drawable id, the
 * delete key included, with the position used as the item id.
 */
package cn.xiaoneng.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.xiaoneng.entity.ChatEmojiBody;

import java.util.List;

/**
 * One page of the emoji panel: an image per emoji.
 */
public class EmojiAdapter extends BaseAdapter {

	private Context mContext;
	private List<ChatEmojiBody> mData;

	public EmojiAdapter(Context context, List<ChatEmojiBody> data) {
		mContext = context;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is an ImageView, so a view of another type is
		// never cast; otherwise a new ImageView is made with the adapter's context.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		imageView.setImageResource(mData.get(position).getId());
		return imageView;
	}
}
