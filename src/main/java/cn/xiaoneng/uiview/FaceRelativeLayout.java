/*
 * Builds the chat input bar: a text box, a send or plus button, emoji and voice toggles, a shared
 * bottom panel and an optional robot entry. init must be called after inflation, because it looks
 * up child views. It pages the plus functions, wires listeners, and restores saved state from the
 * current ChatSessionData. Clicks pass a session gate, then switch between keyboard, emoji pages,
 * function pages and voice mode. Both panels reuse one ViewPager, the pageViews list and the dot
 * row. saveView and updateView store and restore the bar's state through btn_status and
 * readytosendtext.
 */
package cn.xiaoneng.uiview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.activity.ValuationActivity;
import cn.xiaoneng.adapter.EmojiAdapter;
import cn.xiaoneng.adapter.FunctionPlusAdapter;
import cn.xiaoneng.adapter.FacePagerAdapter;
import cn.xiaoneng.chatsession.ChatSession;
import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.TextMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.emotion.XNEmotion;
import cn.xiaoneng.entity.ChatEmojiBody;
import cn.xiaoneng.uiapi.EPlusFunctionType;
import cn.xiaoneng.uiapi.FunctionSettingsBody;
import cn.xiaoneng.uicore.ChatSessionData;
import cn.xiaoneng.uicore.XNSDKUICore;
import cn.xiaoneng.uiutils.ToastUtils;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.voice.XNRecorder;

import com.xiaoneng.xnchatui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 主要完成丰富输入功能，包括表情，发送等
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener {

	/**
	 * Holds the pages that the ViewPager currently shows. Each emoji or plus click rebuilds it, so
	 * it holds either emoji grids or function grids, never both.
	 */
	private ArrayList<View> pageViews;
	private ArrayList<ImageView> pointViews;
	private LinearLayout layout_point;
	private MyViewPager vp_face;
	private RelativeLayout faceView;
	/**
	 * Points at the emoji lists held by XNEmotion, one list per page; this class does not copy
	 * them.
	 */
	private List<List<ChatEmojiBody>> emojis;
	public List<FunctionSettingsBody> functionList = new ArrayList<FunctionSettingsBody>();
	/**
	 * Each entry is a subList view over functionList, so changing an item in functionList also
	 * shows up on its page.
	 */
	List<List<FunctionSettingsBody>> function_list = null;
	/**
	 * Is filled only by Init_functionViewPager; refreshEvaluateFunction returns early while it is
	 * still null.
	 */
	private List<FunctionPlusAdapter> functionAdapter_list = null;
	public ImageView ib_robot;
	public RelativeLayout rl_robot;
	public TextView ib_roberttext;

	/**
	 * Is the page index used to pick the highlighted dot; Init_faceData resets it to 0 and
	 * page-change listeners update it.
	 */
	private int currentPageTag = 0;
	public Button btnRecord;

	public ImageButton faceBtn;
	public ImageButton btnVoice;
	private ImageButton addBtn;

	public EditText mEditTextContent;
	private Button btn_send;
	/**
	 * Is set to true by a send click only while the panel is hidden, and reset to false at the
	 * start of every click that passes the gate.
	 */
	public  boolean _textInputed = false;

	private int _singlePagefunctionNum;//一页的function体 数量
	private int _NumColumns;//function gridview的列
	private String confirm;
	private String cancel;

	/**
	 * Are mode tags passed to switchFunctionHeight to choose the panel height for emojis or for
	 * plus functions.
	 */
	private static final int EMOTION = 100;
	private static final int FUNCTION_PLUS = 200;
	public  int _model = 0;
	public  XNRecorder xnRecorder = null;

	public  void setModel(int model) {
		_model = model;
	}
	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onFinishInflate(){
		super.onFinishInflate();
	}

	/**
	 * Exceptions are printed and swallowed, so a failure leaves the bar partly wired instead of
	 * crashing the host screen.
	 */
	public  void init() {
		try{
			emojis = XNEmotion.getInstance().emojiLists;
			functionList.addAll(XNSDKUICore.getInstance().getAllDefaultPlusFunctions(getContext()));

			int pageNum = 1;

			// Chooses the columns and page size from the function count. For example, 2 functions
			// give 3 columns and 3 per page, 4 give 4 and 4, and 6 give 4 columns and 8 per page.
			// 10 functions give 10/8 = 1 page, plus one more for the remainder 2, so 2 pages of 8.
			if(functionList.size() <= 3){
				_NumColumns = 3;
				_singlePagefunctionNum = 3;
			}else {
				if(functionList.size() == 4){
					_NumColumns = 4;
					_singlePagefunctionNum = 4;
				}
				if(functionList.size() > 4 && functionList.size() <= 8){
					_NumColumns = 4;
					_singlePagefunctionNum = 8;
				}
				if(functionList.size() > 8){

					_NumColumns = 4;
					_singlePagefunctionNum = 8;
					pageNum = functionList.size() / 8;
					if(functionList.size() % 8 != 0){
						pageNum += 1;
					}
				}
			}

			// 用空白项补满最后一页
			for (int i = 0; i < _singlePagefunctionNum*pageNum; i++) {
				FunctionSettingsBody item = new FunctionSettingsBody();
				// Appends blank items until the list holds pages times page size. For 10 functions
				// on 2 pages, the loop adds 6 blanks at positions 10 to 15, so each subList below
				// is full. An item is built on every pass, but it is added only past the current
				// end.
				if (i >= functionList.size()) {
					item.functionIcon = 0;
					item.functionName = "";
					item.functionPosition = i;
					functionList.add(item);
				}
			}

			function_list = new ArrayList<List<FunctionSettingsBody>>();

			// Slices the padded list into equal pages, such as 0 to 8 and 8 to 16. subList stays
			// backed by functionList, so these are views and not copies.
			for (int i = 0; i < pageNum; i++) {
				function_list.add(functionList.subList(_singlePagefunctionNum * i, _singlePagefunctionNum * (i + 1)));
			}


			// The order matters: initView finds the views that updateView writes to, initData
			// creates the ToastUtils that onClick uses, and initListener wires clicks only once
			// every view has been found.
			initView();
			updateView();
			initData();
			initListener();
		}catch (Exception e) {
			e.printStackTrace();
		}

	}


	/****
	 * 初始化视图
	 */
	private void initView() {
		// Looks up the child views by id and caches the current session data used by onClick and
		// the item listeners. It also switches the bar into robot mode when the session asks for
		// it.
		try {
			confirm = getResources().getString(R.string.xn_confirm);
			cancel = getResources().getString(R.string.xn_cancel);

			mInputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			vp_face = (MyViewPager)findViewById(R.id.vp_contains);
			mEditTextContent = (EditText)findViewById(R.id.et_sendmessage);
			btnRecord = (Button)findViewById(R.id.btn_record);
			btnVoice = (ImageButton)findViewById(R.id.btn_voice);
			layout_point =(LinearLayout)findViewById(R.id.iv_image);

			mEditTextContent.setOnClickListener(this);
			//单击表情按钮
			faceBtn = (ImageButton)findViewById(R.id.btn_face);
			faceView = (RelativeLayout)findViewById(R.id.ll_facechoose);
			addBtn = (ImageButton)findViewById(R.id.btn_plus);
			btn_send=(Button)findViewById(R.id.btn_send);

			ib_roberttext = (TextView) findViewById(R.id.ib_roberttext);
			rl_robot = (RelativeLayout)findViewById(R.id.rl_robot);
			ib_robot = (ImageView)findViewById(R.id.ib_robot);
			_chatData = XNSDKUICore.getInstance().getCurrentChatSessionData();
			ChatSession chatsession = XNChatSDK.getInstance().findChatSessionBySettingid(_chatData._settingid);
			if(_chatData != null && chatsession != null){
				int _userType = chatsession._usertype;
				// In robot mode (user type 1 and scene mode 1), the emoji and voice buttons are
				// hidden and the robot entry is shown. If voice recording was visible, the text
				// box is brought back.
				if (_userType == 1 && _chatData.scenemode==1) {
					faceBtn.setVisibility(View.GONE);
					btnVoice.setVisibility(View.GONE);
					rl_robot.setVisibility(View.VISIBLE);
					if(btnRecord.getVisibility() == View.VISIBLE){
						btnRecord.setVisibility(View.INVISIBLE);
						mEditTextContent.setVisibility(View.VISIBLE);
						btnVoice.setBackgroundResource(R.drawable.btnvoice1);
					}
					rl_robot.setClickable(true);
				} else {
					faceBtn.setVisibility(View.VISIBLE);
					btnVoice.setVisibility(View.VISIBLE);
					rl_robot.setVisibility(View.GONE);
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public InputMethodManager mInputMethodManager = null;
	/**
	 * Creates the toast helper and the recorder. The recorder gets this layout and is destroyed in
	 * onDetachedFromWindow.
	 */
	private void initData() {
		try {
			mToastUtils = new ToastUtils();
			xnRecorder = new XNRecorder(getContext(),this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public TelephonyManager manager;
	/**
	 * Must run after initView, because it calls methods on the cached buttons and the text box.
	 */
	private void initListener() {
		try {
			btnVoice.setOnClickListener(this);
			faceBtn.setOnClickListener(this);
			addBtn.setOnClickListener(this);
			btn_send.setOnClickListener(this);

			manager = (TelephonyManager) getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			mEditTextContent.addTextChangedListener(mTextWatcher);

			//输入框获得焦点时隐藏表情
			mEditTextContent.setOnFocusChangeListener(new OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// When the text box gets focus, it closes an open panel and puts the emoji
					// icon back, so the keyboard and the panel are not both shown.
					if(hasFocus){
						if(faceView.getVisibility() == View.VISIBLE){
							faceView.setVisibility(View.GONE);
							faceBtn.setBackgroundResource(R.drawable.emo);

						}
					}
				}
			});
			// Tapping the robot entry sends a fixed robot-flagged text message, then a system
			// message of subtype 662, both through the SDK singleton.
			rl_robot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TextMessageBody textMessageBody = new TextMessageBody();
					textMessageBody.textmsg = v.getContext().getResources().getString(R.string.xn_swifttorobot);
					textMessageBody.fontsize = 20;
					textMessageBody.color = "0x000000";
					textMessageBody.italic = false;
					textMessageBody.bold = false;
					textMessageBody.underline = false;
					textMessageBody.isrobert = true;
					XNChatSDK.getInstance().sendTextMessage(textMessageBody);
					SystemMessageBody queuemessage= new SystemMessageBody();
					queuemessage.msgsubtype = 662;
					XNChatSDK.getInstance().sendSystemMessage(queuemessage);

				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/****
	 * 监听器，检测文字改变
	 */

	TextWatcher mTextWatcher = new TextWatcher() {
		// Keeps the text from the most recent onTextChanged, so afterTextChanged can check its
		// length.
		private CharSequence temp;

		@Override
		//每次text发生变化都会调用这个
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Sends a message flagged as a prediction with the full current text on every change,
			// including each keystroke and each programmatic setText.
			temp = s;
			TextMessageBody predicttextMessageBody = new TextMessageBody();
			predicttextMessageBody.textmsg = temp.toString();
			predicttextMessageBody.fontsize = 20;
			predicttextMessageBody.color = "0x000000";
			predicttextMessageBody.italic = false;
			predicttextMessageBody.bold = false;
			predicttextMessageBody.underline = false;
			predicttextMessageBody.ispredict = true;
			XNChatSDK.getInstance().sendTextMessage(predicttextMessageBody);

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				// Trims text longer than 400 characters and clamps the cursor. For example,
				// pasting up to 450 characters with the cursor at 450 leaves 400 characters with
				// the cursor at 400. The setText call fires this watcher again, but 400 is not
				// over the limit, so it does not loop.
				int MAX_SIZE = 400;
				if (temp.length() > MAX_SIZE) {
					Toast.makeText(getContext(),getContext().getResources().getString(R.string.xn_inputtext_size), Toast.LENGTH_SHORT).show();
					int selEndIndex = Selection.getSelectionEnd(s);
					String str = s.toString();
					String newStr = str.substring(0,MAX_SIZE);
					mEditTextContent.setText(newStr);
					s = mEditTextContent.getText();
					int newLen = s.length();
					if(selEndIndex > newLen)
					{
						selEndIndex = s.length();
					}
					//设置新光标所在的位置
					Selection.setSelection(s, selEndIndex);
				}

				//如果字符长度为0，显示功能按钮，否则显示发送按钮
				int selectionStart = s.length();
				// Uses the possibly trimmed Editable: any content shows send and hides plus, and
				// empty text does the opposite. This is the visibility that saveView reads.
				if(selectionStart!=0){
					btn_send.setVisibility(View.VISIBLE);
					addBtn.setVisibility(View.INVISIBLE);
				}else{
					btn_send.setVisibility(View.INVISIBLE);
					addBtn.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns true only when it actually closed a visible panel, so a caller can tell whether a
	 * back press was used here.
	 */
	public  boolean hideFaceView(){
		try {
			// 隐藏表情选择框
			if (faceView.getVisibility() == View.VISIBLE) {
				faceView.setVisibility(View.GONE);
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	private ChatSessionData _chatData = null;
	public ToastUtils mToastUtils;
	/**
	 * Sets the icon and label of the first evaluate item, then refreshes every function page
	 * adapter. This works because the pages share the same item objects through the subList views.
	 */
	public  void refreshEvaluateFunction(boolean ishasevaluate){
		try {
			for(FunctionSettingsBody functionSettingsBody:functionList){
				if(functionSettingsBody!=null&&functionSettingsBody.plusFunctionType==EPlusFunctionType.DEFAULT_EVALUATE){
					NtLog.i_logic("评价设置，ishasevaluate="+ishasevaluate);
					if(ishasevaluate){
						functionSettingsBody.functionIcon=R.drawable.summary;
						functionSettingsBody.functionName=getContext().getResources().getString(R.string.xn_sdk_havevaluation);
					}else{
						functionSettingsBody.functionIcon=R.drawable.chat_summary_style;
						functionSettingsBody.functionName=getContext().getResources().getString(R.string.xn_valuation);
					}
					break;
				}

			}
			// Before the plus panel has been opened, no adapters exist, so only the data changes;
			// the next Init_functionViewPager picks it up.
			if(functionAdapter_list==null){
				return;
			}
			for(FunctionPlusAdapter functionAdapter:functionAdapter_list){
				if(functionAdapter==null){
					continue;
				}
				functionAdapter.notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * faceOpened and plusOpened record which button last opened the shared panel, 1 for open. Each
	 * panel click resets the other flag, so at most one of them stays 1.
	 */
	int faceOpened=0;
	int plusOpened=0;
	private int voiceMode=0;
	/**
	 * First gates the click on session state, then sends it by view id. The gate runs in this
	 * order: no session data, no SDK authority (shows a dialog), history not ready, and then, only
	 * while the network is not marked invalid, requesting, offline or queuing states. Only the
	 * text box skips those last three checks.
	 */
	@Override
	public void onClick(View v) {
		try {
			if(_chatData == null){
				return;
			}


			/***系统授权**/
			if(_chatData._XNSDKAuthority == -1){//系统授权没通过
				XNGeneralDialog.getInstance(getContext(), R.style.XNDialog,getContext().getResources().getString(R.string.xn_contact_provider),confirm,cancel,null).show();
				return;
			}
			//初始化离线消息没有完成，不允许发消息
			if(_chatData._LocalOrHistoryMsgReady == false){
				return;
			}
			//是否网络失败，网络失败了啥都可以做
			if(_chatData._isNetInvalid == false){
				// This block runs only while the network is not marked invalid. When it is
				// invalid, all three state toasts are skipped and the click goes on.
				if(v.getId()==R.id.et_sendmessage){//点击输入框随便点，方便用户输入话术，不做判断。
				}else{
					//坐席拒接接入状态：点击发送消息的button、点击表情、点击功能按钮时弹出toast提示（离线、排队、请求会话）
					if(_chatData._isRequestingKf){
						mToastUtils.showToast(v.getContext(),getResources().getString(R.string.xn_requestkf));
						return ;
					}
					if(_chatData._ui_offline){

						//离开留言且显示留言按钮的情况
						if(_chatData.isopen == 0){
							mToastUtils.showToast(v.getContext(), getResources().getString(R.string.xn_leave));
						}else{
							mToastUtils.showToast(v.getContext(), getResources().getString(R.string.xn_offline));
						}
						return;
					}
					if(_chatData._isQueuing == true){
						mToastUtils.showToast(v.getContext(), getResources().getString(R.string.xn_queuing_toast));
						return;
					}
				}
			}


			_textInputed = false;
			// Rebuilds the emoji pages, then the dots, then sets the adapter. This order is needed
			// because Init_Point and Init_faceData read the pageViews just built.
			if(v.getId()==R.id.btn_face){
				Init_faceViewPager();
				Init_Point();
				Init_faceData();

				// faceOpened is 1 after the face button opened the panel. plusOpened is 1 after the
				// plus button opened it. Both buttons share faceView, so these values decide whether
				// a click shows the panel or goes back to the keyboard.
				if(plusOpened == 0){//plusOpened==0为键盘 点后为表情
					if(faceOpened == 1){//faceOpened为1是表情，点后为键盘
						if(faceView.getVisibility() == View.VISIBLE){//为表情，faceOpened=1,plusOpened=0,点后为键盘
							faceBtn.setBackgroundResource(R.drawable.emo);
							btnRecord.setVisibility(View.INVISIBLE);
							btnVoice.setBackgroundResource(R.drawable.btnvoice1);
							mEditTextContent.setVisibility(View.VISIBLE);
							//手动请求焦点
							mEditTextContent.requestFocus();
							mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//切换软键盘的显示与隐藏
							faceView.setVisibility(View.GONE);
						}else{
							//为键盘，点后为表情
							faceOpened = 1;
							//键盘隐藏，表情显示，如果键盘存在，则隐藏
							mInputMethodManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							faceBtn.setBackgroundResource(R.drawable.key1);
							btnRecord.setVisibility(View.INVISIBLE);
							btnVoice.setBackgroundResource(R.drawable.btnvoice1);
							mEditTextContent.setVisibility(View.VISIBLE);
							// Asks the keyboard to hide first, then shows the panel in a Runnable
							// posted 100 ms later, not at once. The same pattern repeats in each
							// branch below that opens the panel.
							faceView.postDelayed(new Runnable() {
								@Override
								public void run() {
									faceView.setVisibility(View.VISIBLE);
								}
							}, 100);
						}
					}else{
						//为键盘，点后为表情
						faceOpened = 1;
						//键盘隐藏，表情显示
						mInputMethodManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						faceBtn.setBackgroundResource(R.drawable.key1);
						btnRecord.setVisibility(View.INVISIBLE);
						btnVoice.setBackgroundResource(R.drawable.btnvoice1);
						mEditTextContent.setVisibility(View.VISIBLE);
						faceView.postDelayed(new Runnable() {
							@Override
							public void run() {
								faceView.setVisibility(View.VISIBLE);
							}
						}, 100);
					}
				}else{
					//为表情，点后为键盘
					plusOpened=0;
					//键盘隐藏状态，表情变成键盘那个图标
					mInputMethodManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					faceBtn.setBackgroundResource(R.drawable.key1);
					btnRecord.setVisibility(View.INVISIBLE);
					mEditTextContent.setVisibility(View.VISIBLE);
					faceView.postDelayed(new Runnable() {
						@Override
						public void run() {
							faceView.setVisibility(View.VISIBLE);
						}
					}, 100);
				}
			}
			else if(v.getId()==R.id.et_sendmessage)
			{
				//点击输入框，隐藏表情
				if(faceView.getVisibility()==View.VISIBLE)
				{
					faceView.setVisibility(View.GONE);
				}
				//表情按钮恢复表情图标
				faceBtn.setBackgroundResource(R.drawable.emo);
				//隐藏录音按钮
				btnRecord.setVisibility(View.INVISIBLE);
				//显示编辑框
				mEditTextContent.setVisibility(View.VISIBLE);
				btnVoice.setBackgroundResource(R.drawable.btnvoice1);
			}
			else if(v.getId()==R.id.btn_plus)
			{
				// Rebuilds the function pages, dots and adapter in the same order as the emoji
				// branch. The panel is then shown or hidden using the same two flags, and the
				// emoji icon is always put back.
				Init_functionViewPager();
				Init_Point();
				Init_functionData();

				//图标换回去
				faceBtn.setBackgroundResource(R.drawable.emo);

				if(faceOpened == 0){//为键盘，plusOpened为1是表情。
					if(plusOpened == 1){//为表情，plusOpened为0是键盘
						if(faceView.getVisibility() == View.GONE){//表情隐藏，加号下图标为表情，faceOpened=0,plusOpened=1
							plusOpened = 1;//表情显示，加号显示键盘图标。
							btnRecord.setVisibility(View.INVISIBLE);
							mEditTextContent.setVisibility(View.VISIBLE);
							btnVoice.setBackgroundResource(R.drawable.btnvoice1);

							mInputMethodManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							faceView.postDelayed(new Runnable() {
								@Override
								public void run() {
									faceView.setVisibility(View.VISIBLE);
								}
							}, 100);
						}else{
							//表情显示，输入法隐藏,点后 输入法显示
							btnRecord.setVisibility(View.INVISIBLE);
							mEditTextContent.setVisibility(View.VISIBLE);
							btnVoice.setBackgroundResource(R.drawable.btnvoice1);
							//手动请求焦点
							mEditTextContent.requestFocus();
							mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//切换软键盘的显示与隐藏

							faceView.setVisibility(View.GONE);
						}

					}else{
						//输入法为显示，表情为隐藏。点后，表情显示，输入法隐藏。
						plusOpened = 1;
						//表情显示
						btnRecord.setVisibility(View.INVISIBLE);
						mEditTextContent.setVisibility(View.VISIBLE);
						btnVoice.setBackgroundResource(R.drawable.btnvoice1);
						mInputMethodManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						faceView.postDelayed(new Runnable() {
							@Override
							public void run() {
								faceView.setVisibility(View.VISIBLE);
							}
						}, 100);
					}
				}else{//加号为表情显示
					// If the emoji panel was last opened, it only clears that flag and shows the
					// panel, now filled with function pages. plusOpened is not set here, so the
					// next plus click runs the branch for the case where neither flag is set.
					faceOpened = 0;
					mInputMethodManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					btnRecord.setVisibility(View.INVISIBLE);
					mEditTextContent.setVisibility(View.VISIBLE);
					btnVoice.setBackgroundResource(R.drawable.btnvoice1);
					faceView.postDelayed(new Runnable() {
						@Override
						public void run() {
							faceView.setVisibility(View.VISIBLE);
						}
					}, 100);
				}
			}else if(v.getId()==R.id.btn_voice){
				// voiceMode is 0 in text mode and 1 in voice mode. updateView sets it to 1 when it
				// restores voice mode, and saveView stores 1 as btn_status 2.
				if(voiceMode == 0)
				{
					// Entering voice mode shows the record button in place of the text box, hides
					// the keyboard and the panel, and sets voiceMode to 1 so the next click goes
					// back to text.
					btnRecord.setVisibility(View.VISIBLE);
					mEditTextContent.setVisibility(View.GONE);
					btnVoice.setBackgroundResource(R.drawable.key1);
					faceBtn.setBackgroundResource(R.drawable.emo);
					//隐藏软件盘
					mInputMethodManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					//隐藏表情
					faceView.setVisibility(View.GONE);
					voiceMode=1;
				}else if(voiceMode==1)
				{
					btnRecord.setVisibility(View.INVISIBLE);
					mEditTextContent.setVisibility(View.VISIBLE);
					//手动请求焦点
					mEditTextContent.requestFocus();
					mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//切换软键盘的显示与隐藏

					btnVoice.setBackgroundResource(R.drawable.btnvoice1);
					faceBtn.setBackgroundResource(R.drawable.emo);
					voiceMode=0;
				}
			}
			else if(v.getId()==R.id.btn_send){
				// Always restores the plus button and clears the box. Only non-blank text is sent;
				// blank text shows an error toast instead. The sent text keeps its untrimmed form.
				if(faceView.getVisibility()==View.GONE){
					_textInputed = true;
				}
				addBtn.setVisibility(View.VISIBLE);
				btn_send.setVisibility(View.INVISIBLE);
				String contString = mEditTextContent.getText().toString();

				if (contString.trim().length() != 0) {
					TextMessageBody textMessageBody = new TextMessageBody();
					textMessageBody.textmsg = contString;
					textMessageBody.fontsize = 20;
					textMessageBody.color = "0x000000";
					textMessageBody.italic = false;
					textMessageBody.bold = false;
					textMessageBody.underline = false;
					XNChatSDK.getInstance().sendTextMessage(textMessageBody);

				}
				else{
					Toast.makeText(getContext(), getContext().getResources().getString(R.string.xn_toast_errorinput), Toast.LENGTH_SHORT).show();
				}
				//清空编辑框
				mEditTextContent.setText("");

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// 重新显示和隐藏，后赋值数据
	public void updateView() {
		// Restores the state written by saveView. Status 1 puts the draft text back, with emoji
		// codes rendered, and shows send, but a blank draft returns early. Status 2 puts back
		// voice mode and its icons. Status 0 changes nothing.
		try {

			if(XNSDKUICore.getInstance() == null){
				return;
			}
			if(XNSDKUICore.getInstance().getCurrentChatSessionData() == null){
				return;
			}
			int status = XNSDKUICore.getInstance().getCurrentChatSessionData().btn_status;
			//0 表示初始态是两个按钮都显示
			//1 表示发送按钮显示，功能按钮隐藏
			if(status == 1){
				String textstr = XNSDKUICore.getInstance().getCurrentChatSessionData().readytosendtext;
				if(textstr == null || textstr.trim().length() ==0){
					return;
				}
				SpannableStringBuilder spannableString = XNEmotion.getInstance().getExpressionString(getContext(),textstr);
				mEditTextContent.setText(spannableString );

				addBtn.setVisibility(View.INVISIBLE);
				btn_send.setVisibility(View.VISIBLE);

			}
			//2 表示语音开始
			if(status == 2){
				voiceMode = 1;
				//开始录音
				btnRecord.setVisibility(View.VISIBLE);
				mEditTextContent.setVisibility(View.INVISIBLE);
				btnVoice.setBackgroundResource(R.drawable.key1);
				if(mInputMethodManager!=null){
					mInputMethodManager.hideSoftInputFromWindow(mEditTextContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				faceView.setVisibility(View.GONE);

			}



		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 重新显示和隐藏，先保存数据
	public void saveView() {
		// Records 1 when send is visible and 0 otherwise, and saves the draft text in both cases.
		// Voice mode then overwrites the status with 2, so a voice draft is restored as voice mode
		// and not as text.
		try {

			if(XNSDKUICore.getInstance() == null){
				return;
			}
			if(XNSDKUICore.getInstance().getCurrentChatSessionData() == null){
				return;
			}

			if(btn_send.getVisibility() == View.VISIBLE){
				//发送按钮可点状态，保存值。
				if(mEditTextContent != null){
					XNSDKUICore.getInstance().getCurrentChatSessionData().btn_status = 1;
					XNSDKUICore.getInstance().getCurrentChatSessionData().readytosendtext =mEditTextContent.getText().toString() ;
				}

			}else{
				if(mEditTextContent != null){
					XNSDKUICore.getInstance().getCurrentChatSessionData().btn_status = 0;
					XNSDKUICore.getInstance().getCurrentChatSessionData().readytosendtext =mEditTextContent.getText().toString() ;
				}

			}
			if(voiceMode == 1){//语音开始行为
				XNSDKUICore.getInstance().getCurrentChatSessionData().btn_status = 2;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//一排功能最多4个，则大于4个功能时，高度需要增高
	public void switchFunctionHeight(int faceOrPlus){
		// Function panels with 8 per page get 230 dp, panels with 3 per page get 126 dp, and emoji
		// panels always get 126 dp. A page size of exactly 4 matches neither function branch, so
		// the current height is kept.
		try {
			ViewGroup.LayoutParams lp = faceView.getLayoutParams();
			if(faceOrPlus == FUNCTION_PLUS){
				if( _singlePagefunctionNum > 4){

					lp.height = XNCoreUtils.dip2px(getContext(), 230);
					faceView.setLayoutParams(lp);

				}

				if(_singlePagefunctionNum < 4){

					lp.height = XNCoreUtils.dip2px(getContext(), 126);
					faceView.setLayoutParams(lp);

				}

			}


			if(faceOrPlus == EMOTION){
				lp.height = XNCoreUtils.dip2px(getContext(), 126);
				faceView.setLayoutParams(lp);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 初始化视图数据
	 */
	public void Init_faceViewPager() {
		try {
			switchFunctionHeight(EMOTION);
			pageViews = new ArrayList<View>();
			// Builds one seven-column grid for each emoji list except the last, in list order.
			// Every grid shares faceOnItemClickListener.
			for (int i = 0; i <emojis.size() - 1; i++) {//循环取出每一页的所有表情
				//创建显示画面的view
				GridView view = new GridView(getContext());

				//初始化adapter,每页表情的adapter
				EmojiAdapter adapter = new EmojiAdapter(getContext(), emojis.get(i));

				view.setAdapter(adapter);
				//给表情设置监听器
				view.setOnItemClickListener(faceOnItemClickListener);
				view.requestFocus();
				view.setNumColumns(7);
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setHorizontalSpacing(2);
				view.setVerticalSpacing(12);
				view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				view.setCacheColorHint(Color.TRANSPARENT);
				view.setPadding(0, 14, 10, 0);
				view.setSelector(new ColorDrawable(Color.TRANSPARENT));
				view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				view.setGravity(Gravity.CENTER);
				pageViews.add(view);
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * 初始化点
	 */
	public void Init_Point() {
		// Rebuilds the dot row from the current pageViews, highlighting index currentPageTag. With
		// fewer than two pages it only clears the row and leaves pointViews as it was.
		try {
			layout_point.removeAllViews();
			if(pageViews == null || pageViews.size()<2){
				return;
			}
			pointViews = new ArrayList<ImageView>();
			ImageView imageView;
			for (int i = 0; i < pageViews.size(); i++) {
				imageView = new ImageView(getContext());
				if (i == currentPageTag)
					imageView.setImageResource(R.drawable.d2);
				else
					imageView.setImageResource(R.drawable.d1);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
				layoutParams.leftMargin = 12;
				layoutParams.rightMargin = 12;
				layoutParams.width = 12;
				layoutParams.height = 12;
				layout_point.addView(imageView, layoutParams);
				pointViews.add(imageView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 填充数据
	 */
	private void Init_functionData() {
		try {
			// Shows the function pages starting at currentPageTag. When there are at least two
			// dots, changing page swaps the highlighted dot from the old tag to the new position.
			vp_face.setAdapter(new FacePagerAdapter(pageViews));
			vp_face.setCurrentItem(currentPageTag);
			vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageSelected(int position) {
					if (pointViews.size() > 1) {
						pointViews.get(currentPageTag).setImageResource(R.drawable.d1);
						pointViews.get(position).setImageResource(R.drawable.d2);
					}
					currentPageTag = position;
				}

				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				public void onPageScrollStateChanged(int state) {

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 填充数据
	 */
	private void Init_faceData() {
		try {
			// Starts the emoji pager at item 1 and sets the tag to 0, so the tag runs one behind
			// the pager position.
			vp_face.setAdapter(new FacePagerAdapter(pageViews));

			vp_face.setCurrentItem(1);
			currentPageTag = 0;

			vp_face.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageSelected(int position) {

					currentPageTag = position - 1;

					// Selecting position 0 moves the pager on to 1, and selecting the index of the
					// last dot moves it back by one.
					if (position == pointViews.size() - 1 || position == 0) {
						if (position == 0) {
							vp_face.setCurrentItem(position + 1);
						} else {
							vp_face.setCurrentItem(position - 1);
						}
					}

				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 初始化视图数据
	 */
	public void Init_functionViewPager() {
		// Builds one grid for each page slice with the computed column count, and keeps each
		// adapter so that refreshEvaluateFunction can notify it later.
		try {
			switchFunctionHeight(FUNCTION_PLUS);
			pageViews = new ArrayList<View>();
			functionAdapter_list = new ArrayList<FunctionPlusAdapter>();
			for (int i = 0; i <function_list.size(); i++) {//循环取出每一页的所有功能
				//创建显示画面的view
				GridView gridView = new GridView(getContext());

				FunctionPlusAdapter adapter = new FunctionPlusAdapter(getContext(), function_list.get(i));
				gridView.setAdapter(adapter);
				gridView.requestFocus();
				functionAdapter_list.add(adapter);
				gridView.setOnItemClickListener(functionOnItemClickListener);
				gridView.setNumColumns(_NumColumns);
				gridView.setHorizontalSpacing(0);
				gridView.setVerticalSpacing(0);

				gridView.setBackgroundColor(Color.rgb(220, 220, 220));
				gridView.setCacheColorHint(Color.TRANSPARENT);
				gridView.setPadding(1, 0, 1, 1);
				gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
				gridView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				gridView.setGravity(Gravity.TOP);

				pageViews.add(gridView);
			}


		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	AdapterView.OnItemClickListener faceOnItemClickListener =new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// The tapped grid's own adapter gives the emoji, whichever page is showing.
				ChatEmojiBody emoji  = (ChatEmojiBody) parent.getAdapter().getItem(position);
				if (emoji.getId() == R.drawable.face_del_icon) {
					int selection = mEditTextContent.getSelectionStart();
					String text = mEditTextContent.getText().toString().trim();
					if (selection > 1) {
						String text2 = text.substring(selection - 2);
						// 光标前是表情，整体删除
						if ("]".equals(text2)) {
							int start = text.lastIndexOf("[");
							int end = selection;
							mEditTextContent.getText().delete(start, end);
							return;
						}
						mEditTextContent.getText().delete(selection - 1, selection);
					}
					if(selection == 1){
						mEditTextContent.getText().delete(selection - 1, selection);
					}

				}
				// An emoji with a non-empty code is appended as a rendered span followed by a
				// space. Blank padding items are not shown here, but the delete icon reaches this
				// check too.
				if (!TextUtils.isEmpty(emoji.getCharacter())) {
					SpannableString spannableString = XNEmotion.getInstance().addFace(getContext(), emoji.getId(), emoji.getCharacter());
					mEditTextContent.append(spannableString);
					mEditTextContent.append(" ");

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}};
		AdapterView.OnItemClickListener functionOnItemClickListener =new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// Checks in this order: evaluate, then picture, camera and video permissions,
					// then functionClass, then the self-defined callback. A single item can both
					// start functionClass and fire the self-defined listener.
					FunctionSettingsBody functionBody  = (FunctionSettingsBody) parent.getAdapter().getItem(position);

					if(functionBody.plusFunctionType == EPlusFunctionType.DEFAULT_EVALUATE){
						// Evaluation is blocked while the network is invalid. With
						// _evaluateFlagNum 1 it opens ValuationActivity in a new task. Otherwise
						// it only shows a toast, when nothing has been evaluated and the label is
						// not the "already evaluated" text.
						if(_chatData._isNetInvalid == true){
							mToastUtils.showToast(getContext(),getContext().getResources().getString(R.string.xn_netinvalid_valuation));
							return;
						}

						if(_chatData._evaluateFlagNum == 1){
							Intent intent = new Intent(getContext(), ValuationActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(intent);
							return;
						}else {
							String evaluatetext  = view.getContext().getResources().getString(R.string.xn_sdk_havevaluation);
							if(_chatData._ealuated==false&&!functionBody.functionName.equals(evaluatetext)) {
								mToastUtils.showToast(getContext(), getContext().getResources().getString(R.string.xn_noevaluat));
							}
							return;
						}

					}
					boolean permissionflag;
					if(functionBody.plusFunctionType == EPlusFunctionType.DEFAULT_PICTRUE){

						String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
						// When getPermissions returns 1 for request code 200, the click ends
						// there. Below API 23 a hint toast is always shown. From API 23 the toast
						// is shown only when shouldShowRequestPermissionRationale returns false
						// for storage.
						if(XNSDKUICore.getInstance().getPermissions((Activity) getContext(),200,permissions)==1){//如果要发照片，则判断读取sd卡权限
							if(Build.VERSION.SDK_INT < 23){
								mToastUtils.showToast(getContext(), getContext().getResources().getString(R.string.xn_toast_restoreauthority));
							}else{
								permissionflag = ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), permissions[0]);
								if(!permissionflag ){//用户点拒绝不授权
									mToastUtils.showToast(getContext(),getContext().getResources().getString(R.string.xn_toast_restoreauthority));
								}
							}
							return;
						}
					}

					if(functionBody.plusFunctionType == EPlusFunctionType.DEFAULT_CAMERA){
						String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
						// Uses the same pattern with request code 1. On API 23 and up, only the
						// camera permission, the second entry, is checked for the rationale.
						if(XNSDKUICore.getInstance().getPermissions((Activity) getContext(),1,permissions)==1) {//照相机申请权限，存储申请权限
							if (Build.VERSION.SDK_INT < 23) {
								mToastUtils.showToast(getContext(), getContext().getResources().getString(R.string.xn_toast_storecamauthority));
							} else {
									permissionflag = ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), permissions[1]);
								if(!permissionflag ){
									mToastUtils.showToast(getContext(),getContext().getResources().getString(R.string.xn_toast_storecamauthority));
								}
							}
						    return;
						}

					}
					if(functionBody.plusFunctionType == EPlusFunctionType.DEFAULT_VIDEO){
						String[] permissions = {Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
						// Uses the same pattern with request code 2. On API 23 and up, only
						// RECORD_AUDIO, the first entry, is checked for the rationale.
						if(XNSDKUICore.getInstance().getPermissions((Activity) getContext(),2,permissions)==1) {//录制音频，读写存储卡申请权限
							if (Build.VERSION.SDK_INT < 23) {
								mToastUtils.showToast(getContext(), getContext().getResources().getString(R.string.xn_toast_videoauthority));
							} else {
								permissionflag = ActivityCompat.shouldShowRequestPermissionRationale((Activity) getContext(), permissions[0]);
								if(!permissionflag ){
									mToastUtils.showToast(getContext(),getContext().getResources().getString(R.string.xn_toast_videoauthority));
								}
							}
							return;
						}
					}
					// Sets isInternalPageCoverChatWindow before starting the function's activity
					// in a new task. The self-defined branch below sets the same flag.
					if(functionBody.functionClass != null){
						_chatData.isInternalPageCoverChatWindow = true;
						Intent intent = new Intent(getContext(),functionBody.functionClass);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(intent);
					}

					if(functionBody.plusFunctionType == EPlusFunctionType.SELFDEFINE){
						_chatData.isInternalPageCoverChatWindow = true;
						if((XNSDKUICore.getInstance().onPlusFunctionClickListener != null)){
							XNSDKUICore.getInstance().onPlusFunctionClickListener.onPlusFunctionClick(functionBody.functionName);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}


		};

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// Clears the telephony reference only when a recorder exists, then destroys the
			// recorder that initData created. Any exception is printed and swallowed.
			try {
				if(manager != null){
					if(xnRecorder != null){
						manager = null;
					}
				}
				if(xnRecorder != null){
					xnRecorder.destory();
				}


			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
