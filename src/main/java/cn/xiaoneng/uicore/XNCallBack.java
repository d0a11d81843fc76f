/*
 * Keeps one lazily created shared instance holding a function-settings list and a click callback;
 * setXNFunctions stores both together, and later xiaonengCallBack calls pass a context and key to
 * that callback, silently doing nothing while none is set.
 */
package cn.xiaoneng.uicore;

import android.content.Context;

import cn.xiaoneng.uiapi.FunctionSettingsBody;

import java.util.List;

/**
 * 点击回调接口
 */

public class XNCallBack {

	/**
	 * Created on the first getInstance call, then reused by each later call.
	 */
	public static XNCallBack mXNCallBack = null;
	public List<FunctionSettingsBody> functionList;

	public static XNCallBack getInstance() {
		if (mXNCallBack == null) {
			mXNCallBack = new XNCallBack();
		}
		return mXNCallBack;
	}

	/**
	 * 功能列表及点击回调
	 */
	public XiaoNengCallBack xiaonengCallBack = null;
	/**
	 * Replaces any earlier list and callback, so only the latest pair is used.
	 */
	public void setXNFunctions(List<FunctionSettingsBody> functionList, XiaoNengCallBack xiaonengCallBack){
		this.functionList = functionList;
		this.xiaonengCallBack = xiaonengCallBack;
	}
	public void xiaonengCallBack(Context context,int key){
		if(this.xiaonengCallBack != null){
			this.xiaonengCallBack.onClickToSelect(context,key);
		}
	}
	public interface XiaoNengCallBack{
		/**
		 * 客户点击功能
		 * @param context
		 * @param key 标记是选择什么功能
		 */
		void onClickToSelect(Context context,int key);
	}

}
