/*
 * RelativeLayout that stores its context so mInflate can inflate a layout resource without a
 * parent, returning a detached view whose root layout_ attributes are ignored, the same as
 * ExpandView.
 */
package cn.xiaoneng.uiview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class XCustomMsg extends RelativeLayout {
    private Context mContext;

    public XCustomMsg(Context context) {
        super(context);
        mContext = context;
    }

    public XCustomMsg(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public XCustomMsg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public View mInflate(int layout) {
        return LayoutInflater.from(mContext).inflate(layout, null);
    }

}
