/*
 * RelativeLayout that keeps its context so mInflate can inflate a layout resource with no parent,
 * returning a detached view whose root layout_ attributes are not applied.
 */
package cn.xiaoneng.uiview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class ExpandView extends RelativeLayout {
	private Context mContext;
	public ExpandView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
	}

	public ExpandView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ExpandView(Context context) {
		super(context);
		mContext = context;
	}


	public View mInflate(int layout) {
		return LayoutInflater.from(mContext).inflate(layout, null);
	}
}
