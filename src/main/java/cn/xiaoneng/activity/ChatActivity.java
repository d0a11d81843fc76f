package cn.xiaoneng.activity;

import android.app.Activity;
import android.os.Bundle;

import cn.xiaoneng.uicore.XNSDKUIListener;
import cn.xiaoneng.uiview.FaceRelativeLayout;

import com.xiaoneng.xnchatui.R;

/**
 * The chat window: hosts the input bar and keeps its draft when paused.
 */
public class ChatActivity extends Activity {

	public FaceRelativeLayout faceRelativeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xn_chat_input_bar);
		faceRelativeLayout = (FaceRelativeLayout) findViewById(R.id.faceRelativeLayout);
		faceRelativeLayout.init();
		XNSDKUIListener.getInstance()._OnToChatListener = new XNSDKUIListener.OnToChatListener() {
			@Override
			public void onNotityStopVoice() {
				// This window plays no voice messages, so there is nothing to stop.
			}
		};
	}

	@Override
	protected void onPause() {
		faceRelativeLayout.saveView();
		super.onPause();
	}
}
