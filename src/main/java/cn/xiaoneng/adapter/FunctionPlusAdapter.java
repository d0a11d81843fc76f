/*
 * Renders the plus-panel function buttons, one row per FunctionSettingsBody, each with its icon
 * and name. Rows are recycled through a ViewHolder stored in the view tag. The blank spacer is
 * hidden on the first four positions when there are more than four items. For the evaluate entry,
 * the current chat session's evaluated flag is read, and when it is set the item's name is
 * replaced with the "already evaluated" string.
 */
package cn.xiaoneng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.xiaoneng.uiapi.EPlusFunctionType;
import cn.xiaoneng.uiapi.FunctionSettingsBody;
import cn.xiaoneng.uicore.XNSDKUICore;
import cn.xiaoneng.utils.NtLog;

import com.xiaoneng.xnchatui.R;

import java.util.List;

/**
 * 通用功能按钮说明
 */
public class FunctionPlusAdapter extends BaseAdapter {

    Context mContext;
    List<FunctionSettingsBody> mData;
    LayoutInflater inflater;
    int notTotoast = 0;

    /**
     * Leaves mData null, so a list must be present before the adapter is queried, since getCount
     * reads its size.
     */
    public FunctionPlusAdapter(Context context) {
        mContext = context;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public FunctionPlusAdapter(Context context, List<FunctionSettingsBody> data) {
        mContext = context;
        mData = data;
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final FunctionSettingsBody functionbody = mData.get(position);
        final ViewHolder viewholder;
        if (convertView == null) {
            // Inflated without a parent, so layout params from the root of the item layout are not
            // applied against the grid.
            convertView = inflater.inflate(R.layout.xn_message_function_layout,
                    null);
            viewholder = new ViewHolder();
            viewholder.imagebtn = (ImageView) convertView
                    .findViewById(R.id.messageFunctionBtn);
            viewholder.txtView = (TextView) convertView
                    .findViewById(R.id.messageFunctionName);
            viewholder.ll_blank = (LinearLayout) convertView.findViewById(R.id.ll_blank);
            // The holder kept in the tag lets a recycled row skip the findViewById lookups.
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }


        // With more than four items, the first four positions hide their blank spacer; a
        // recycled row shows it again first.
        viewholder.ll_blank.setVisibility(View.VISIBLE);
        // For example, with 6 items positions 0 to 3 hide the spacer and positions 4 and 5 show
        // it. With 4 or fewer items, every position shows it.
        if (mData.size() > 4) {
            if (position < 4) {
                viewholder.ll_blank.setVisibility(View.GONE);
            }
        }

        viewholder.imagebtn.setImageResource(functionbody.functionIcon);
        viewholder.txtView.setText(functionbody.functionName);
        //评价设置
        if (functionbody.plusFunctionType == EPlusFunctionType.DEFAULT_EVALUATE) {
            NtLog.i_logic("评价设置，_ealuated=" + XNSDKUICore.getInstance().getCurrentChatSessionData()._ealuated);
            // The flag is read from the session on every bind, so the label updates once the user
            // has evaluated and the view is rebound.
            if (XNSDKUICore.getInstance().getCurrentChatSessionData()._ealuated) {
                viewholder.imagebtn
                        .setImageResource(functionbody.functionIcon);
                // The new name is written into the list item itself, so it persists for later
                // binds of this position.
                functionbody.functionName = mContext.getResources().getString(R.string.xn_sdk_havevaluation);
                viewholder.txtView.setText(functionbody.functionName);
            }
        }
        return convertView;
    }

    class ViewHolder {
        ImageView imagebtn;
        TextView txtView;
        LinearLayout ll_blank;
    }

}
