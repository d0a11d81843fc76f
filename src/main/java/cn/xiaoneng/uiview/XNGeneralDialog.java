/*
 * Confirm dialog with an optional cancel button, kept as one static instance: getInstance replaces
 * any previous dialog, and the texts and listener sit in static fields so onCreate can fill the
 * views when the dialog is first shown. Both buttons call the listener with an empty string and
 * then dismiss. The static reference is cleared when the dialog leaves its window or through
 * destoryInstance.
 */
package cn.xiaoneng.uiview;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.xiaoneng.xnchatui.R;

public class XNGeneralDialog extends AlertDialog {


	public interface OnCustomDialogListener {
		void back(String name);
		void confirm(String name);
	}

	private static XNGeneralDialog xndialog =null;
	TextView tv_tip;
	TextView tv_etName,tv_toconfirm,tv_tocancel;
	View view1;
	Context context;
	/**
	 * Shared by every instance, so the latest getInstance call sets them for all.
	 */
	private static String thistiptext=null,cancletext=null,confirmtext=null;
	static Context lastContext = null;
	private static OnCustomDialogListener _customDialogListener;
	/**
	 * Every call dismisses the previous dialog, builds a new one and overwrites the static
	 * instance, texts and listener. Views exist only after onCreate, which reads the texts from
	 * these static fields.
	 */
	public static XNGeneralDialog getInstance(Context context, int theme,String tiptext, String confirm, String cancle,OnCustomDialogListener customDialogListener){
		dismissGeneralDialog();
		_customDialogListener = customDialogListener;

		xndialog = new XNGeneralDialog(context, theme);
		xndialog.setCancelable(false);
		xndialog.setCanceledOnTouchOutside(false);
		thistiptext = tiptext;
		cancletext = cancle;
		confirmtext = confirm;
		if (xndialog.tv_etName!= null) xndialog.tv_etName.setText(thistiptext);
		if (xndialog.tv_tocancel!= null) xndialog.tv_tocancel.setText(cancletext);
		if (xndialog.tv_toconfirm!= null) xndialog.tv_toconfirm.setText(confirmtext);
		
		return xndialog;
	}
	public XNGeneralDialog(Context context,int themeResId){
		super(context,themeResId);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_normal_dialog);
		tv_tip = (TextView)findViewById(R.id.tv_title);
		tv_etName = (TextView)findViewById(R.id.tv_contents);
		tv_etName.setText(thistiptext);
		tv_toconfirm = (TextView)findViewById(R.id.tv_toconfirm);
		tv_tocancel = (TextView)findViewById(R.id.tv_tocancel);

		view1 = findViewById(R.id.view1);
		
		tv_toconfirm.setText(confirmtext);
		tv_tocancel.setText(cancletext);
		
		// The cancel button and its separator view1 are hidden unless both a listener and a cancel
		// text are given.
		if(_customDialogListener == null || cancletext == null){
			view1.setVisibility(View.GONE);
			tv_tocancel.setVisibility(View.GONE);
		}else{
			tv_tocancel.setVisibility(View.VISIBLE);
		}

		tv_toconfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The static listener is read at click time, not when the dialog is created.
				if(_customDialogListener != null)_customDialogListener.confirm("");
				dismiss();
			}
		});
		tv_tocancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(_customDialogListener != null)_customDialogListener.back("");
				dismiss();
			}
		});
	}

	/** A dialog whose window is gone, dismissed or closed with its activity, is let go. */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (xndialog == this) xndialog = null;
	}

	/**
	 * Only a showing dialog is dismissed; the reference is left for onDetachedFromWindow to clear.
	 */
	public static void dismissGeneralDialog() {
		if (xndialog != null && xndialog.isShowing()) {
			xndialog.dismiss();
		}
	}
	/**
	 * Drops the reference without dismissing, so a showing dialog stays up and a later
	 * dismissGeneralDialog no longer reaches it.
	 */
	public static void destoryInstance() {
		if(xndialog == null) {return;}
		xndialog= null;
	}
}
