/*
 * Shows a leave-message form for the current chat session, checks the input and passes the result
 * to the chat SDK. onCreate hides all boxes. setLeaveMsgBySettings then shows and labels them from
 * the session's settings list, or uses a fixed four-box layout when that list is empty, which also
 * sets leave_flag. On submit, the leave_flag path checks the fields inline, while the settings
 * path calls checkToast for each box in the order message, name, phone, email and stops at the
 * first tip. A valid body gets start-page data from setStartPageParams, then goes to
 * sendLeaveMessage, and the page finishes. A TextWatcher strips disallowed characters from the
 * message box as the user types.
 */
package cn.xiaoneng.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.coreapi.LeaveMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.uicore.ChatSessionData;
import cn.xiaoneng.uicore.XNSDKUICore;
import cn.xiaoneng.uiutils.ToastUtils;
import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.utils.XNCoreUtils;

import com.xiaoneng.xnchatui.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class LeaveMsgActivity extends Activity{
	
	private RelativeLayout sdt_chat_back;
	private TextView sdk_chat_finsh;
	private EditText tv_text,tv_name,tv_phone,tv_email;
	private TextView tv_board;
	private RelativeLayout re_father;
	private InputMethodManager imm;
	private ToastUtils mToastUtils;
	/**
	 * True only when the session has no field settings; on submit it selects the fixed validation
	 * path instead of the per-box checkToast chain.
	 */
	private boolean leave_flag = false;
	
	public static LeaveMsgActivity leaveMsgActivity;
	/**
	 * These four flags are set from settings entries 0 to 3; each is true only for a box that is
	 * both shown and required.
	 */
	boolean textNeedInput = false;
	boolean nameNeedInput = false;
	boolean phoneNeedInput = false;
	boolean emailNeedInput = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_leavemsgpage);
        // Static reference to the most recently created instance. It is overwritten on each
        // onCreate and cleared when that instance is destroyed.
        leaveMsgActivity = this;
        sdt_chat_back = (RelativeLayout) findViewById(R.id.sdt_chat_back);
        re_father = (RelativeLayout) findViewById(R.id.re_father);
        sdk_chat_finsh = (TextView) findViewById(R.id.sdk_leave_finish);
        tv_board = (TextView) findViewById(R.id.tv_leavemsgBoard);
        tv_text = (EditText) findViewById(R.id.tv_leavemsg);
        tv_name = (EditText) findViewById(R.id.tv_name);
        tv_phone = (EditText) findViewById(R.id.tv_phone);
        tv_email = (EditText) findViewById(R.id.tv_email);
        // Only the message box is filtered; the other boxes accept any text.
        tv_text.addTextChangedListener(mTextWatcher);
        // Every box starts hidden and setLeaveMsgBySettings decides which become visible, so with
        // no session data none do.
        tv_text.setVisibility(View.GONE);
        tv_name.setVisibility(View.GONE);
        tv_phone.setVisibility(View.GONE);
        tv_email.setVisibility(View.GONE);
        tv_board.setVisibility(View.GONE);
        // ADJUST_RESIZE shrinks the layout above the keyboard instead of panning it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    	// Screen height, read once here and used to place the filter toast.
    	height = wm.getDefaultDisplay().getHeight();	
        setLeaveMsgBySettings(XNSDKUICore.getInstance().getCurrentChatSessionData());

        // Tapping the background closes the soft keyboard.
        re_father.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm = (InputMethodManager) LeaveMsgActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
        
        
        sdt_chat_back.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// inLeavePage is set on every exit from this page: the on-screen back button, the
            	// hardware back key and a successful submit.
            	GlobalParam.getInstance().inLeavePage = true;
                finish();
            }
        });
        
        sdk_chat_finsh.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	try
            	{
            		// Set before validation, so it stays set even when a tip is shown and the page
            		// remains open.
            		GlobalParam.getInstance().inLeavePage = true;
            		String leavename = tv_name.getText().toString().trim();
	                String leavetxt = tv_text.getText().toString().trim();	           
	                String leavephonenum = tv_phone.getText().toString().trim();
	                String leaveemail = tv_email.getText().toString().trim();

                    if(leave_flag){
	                    if (TextUtils.isEmpty(leavetxt)) { 
		                	setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_content)); 
		                }else if(TextUtils.isEmpty(leavename)){
		                	setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_name));
		                }else if(TextUtils.isEmpty(leaveemail) && TextUtils.isEmpty(leavephonenum)){
		                	setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_phoneormail));
		                }else if(!TextUtils.isEmpty(leavephonenum) && !checkNumber(leavephonenum)){
		                	setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_truephone));
		                }else if(!checkEmail(leaveemail) && !TextUtils.isEmpty(leaveemail)){
		                	setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_trueemail));
		                } else{
		                	LeaveMessageBody leaveMessageBody = new LeaveMessageBody();
		                	leaveMessageBody.leavename = leavename;
		                	leaveMessageBody.phonenumber = leavephonenum;
		                	leaveMessageBody.email = leaveemail;
		                	leaveMessageBody.leavetext = leavetxt;
                            // Start-page data is optional; without it the body carries only the
                            // typed fields.
                            ChatSessionData chatData = null;
                            if (XNSDKUICore.getInstance() != null) {
                                chatData = XNSDKUICore.getInstance().getCurrentChatSessionData();
                            }
                            setStartPageParams(chatData,leaveMessageBody);
		                    XNChatSDK.getInstance().sendLeaveMessage(leaveMessageBody);
		                    finish();
		                }
			        }else
			        {
                        // Each checkToast call stores its box's trimmed text in the body or shows
                        // that box's own tip, so a later box is checked only after the earlier
                        // ones pass.
                        LeaveMessageBody leaveMessageBody = new LeaveMessageBody();
                        boolean canSentText = checkToast(textNeedInput, tv_text, leaveMessageBody);
						if(canSentText){
							boolean canSentName = checkToast(nameNeedInput, tv_name, leaveMessageBody);
							if(canSentName){
								boolean canSentPhoneNum = checkToast(phoneNeedInput, tv_phone, leaveMessageBody);
								if(canSentPhoneNum){
									boolean canSentEmail = checkToast(emailNeedInput, tv_email, leaveMessageBody);
									if(canSentEmail){
										NtLog.i_ui("留言设置，email="+leaveMessageBody.email+",leavename="+leaveMessageBody.leavename+",leavetext="+leaveMessageBody.leavetext+",phonenumber="+leaveMessageBody.phonenumber);
										ChatSessionData chatData = null;
										if (XNSDKUICore.getInstance() != null) {
											chatData = XNSDKUICore.getInstance().getCurrentChatSessionData();
										}
										setStartPageParams(chatData,leaveMessageBody);
										XNChatSDK.getInstance().sendLeaveMessage(leaveMessageBody);
										finish();
									}
								}
							}
						}
			        }
                        
            	}catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            }
        });
        
        // Sent once each time the page is created.
        XNChatSDK.getInstance().sendStatisticalData(22);
        
	}
	
	
	/**
	 * Returns false for a missing view or hint, which blocks submit. An empty optional field
	 * passes without writing to the body. The field is told by the box it is given (tv_text,
	 * tv_name, tv_phone, tv_email), which picks its format check and where its value is stored.
	 * The tip names the field by the hint text before the first "(", such as "Email" in
	 * "Email(optional)".
	 */
	private boolean checkToast(boolean needinput,EditText et, LeaveMessageBody leaveMessageBody) {
		if(et == null)
			return false;
		
		if(TextUtils.isEmpty(et.getHint()))
			return false;
		
		String ettexthint = et.getHint().toString().trim();
		String ettext = et.getText().toString().trim();
		String ettexthint2 = null;
		if(ettexthint.contains("(")){
			ettexthint2 = ettexthint.substring(0, ettexthint.indexOf("("));
		}
		if(needinput && TextUtils.isEmpty(ettext)){
			setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_1) + ettexthint2 + 
					getResources().getString(R.string.xn_tt_leavemsgtip_2));
			return false;
		}else if(!TextUtils.isEmpty(ettext)){
			// Boxes are matched by identity, so only tv_email and tv_phone get a format check;
			// name and message text are stored trimmed but otherwise as typed.
			if(et == tv_email && !checkEmail(ettext)){
				setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_trueemail));
				return false;
			}else if(et == tv_phone && !checkNumber(ettext)){
            	setToastTips(getResources().getString(R.string.xn_tt_leavemsgtip_truephone));
				return false;
			}
			if(et == tv_email){
				leaveMessageBody.email = ettext;
			}
			if(et == tv_phone){
				leaveMessageBody.phonenumber = ettext;
			}
			if(et == tv_name){
				leaveMessageBody.leavename = ettext;
			}
			if(et == tv_text){
				leaveMessageBody.leavetext = ettext;
			}
		}
		return true;
	}

	private void setLeaveMsgBySettings(ChatSessionData chatData){
		if(chatData == null)
			return;

		// A null or empty list gives the fixed layout: all four boxes shown with built-in hints
		// and a 120dp message box with text starting at the top.
		if(chatData.leaveMsgSettingList == null || chatData.leaveMsgSettingList.size() == 0) {
			leave_flag = true;
			tv_text.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = tv_text.getLayoutParams();
			lp.height = XNCoreUtils.dip2px(tv_text.getContext(), 120.0F);
			tv_text.setLayoutParams(lp);
			tv_text.setGravity(Gravity.TOP);
			tv_text.setHint(getResources().getString(R.string.xn_leavemesg_words_hint));
			tv_name.setVisibility(View.VISIBLE);
			tv_name.setHint(getResources().getString(R.string.xn_leavemesg_name_hint));
			tv_phone.setVisibility(View.VISIBLE);
			tv_phone.setHint(getResources().getString(R.string.xn_leavemesg_tel_hint));
			tv_email.setVisibility(View.VISIBLE);
			tv_email.setHint(getResources().getString(R.string.xn_leavemesg_email_hint));
		}else{
			// Entries 0 to 3 configure the message, name, phone and email boxes in that order, so
			// the list needs at least four entries. Each hint is the entry title plus one of two
			// suffixes, chosen by whether the box is required.
			textNeedInput = checkIsNeedToInput(chatData.leaveMsgSettingList.get(0).required, chatData.leaveMsgSettingList.get(0).show);
			if(textNeedInput){
				tv_text.setHint(chatData.leaveMsgSettingList.get(0).title + getResources().getString(R.string.xn_leavemesg_words_hint2));
			}else{
				tv_text.setHint(chatData.leaveMsgSettingList.get(0).title + getResources().getString(R.string.xn_leavemesg_words_hint3));
			}
			// Called after setHint because it decides the box height by reading that hint.
			setLeaveMsgContentHeight(tv_text, chatData.leaveMsgSettingList.get(0).required, chatData.leaveMsgSettingList.get(0).show);
			nameNeedInput = checkIsNeedToInput(chatData.leaveMsgSettingList.get(1).required, chatData.leaveMsgSettingList.get(1).show);
			if(nameNeedInput){
				tv_name.setHint(chatData.leaveMsgSettingList.get(1).title + getResources().getString(R.string.xn_leavemesg_words_hint2));
			}else{
				tv_name.setHint(chatData.leaveMsgSettingList.get(1).title + getResources().getString(R.string.xn_leavemesg_words_hint3));
			}
			setLeaveMsgContentHeight(tv_name, chatData.leaveMsgSettingList.get(1).required, chatData.leaveMsgSettingList.get(1).show);
			phoneNeedInput = checkIsNeedToInput(chatData.leaveMsgSettingList.get(2).required, chatData.leaveMsgSettingList.get(2).show);
			if(phoneNeedInput){
				tv_phone.setHint(chatData.leaveMsgSettingList.get(2).title + getResources().getString(R.string.xn_leavemesg_words_hint2));
			}else{
				tv_phone.setHint(chatData.leaveMsgSettingList.get(2).title + getResources().getString(R.string.xn_leavemesg_words_hint3));
			}
			setLeaveMsgContentHeight(tv_phone, chatData.leaveMsgSettingList.get(2).required, chatData.leaveMsgSettingList.get(2).show);
			emailNeedInput = checkIsNeedToInput(chatData.leaveMsgSettingList.get(3).required, chatData.leaveMsgSettingList.get(3).show);
			if(emailNeedInput){
				tv_email.setHint(chatData.leaveMsgSettingList.get(3).title + getResources().getString(R.string.xn_leavemesg_words_hint2));
			}else{
				tv_email.setHint(chatData.leaveMsgSettingList.get(3).title + getResources().getString(R.string.xn_leavemesg_words_hint3));
			}
			setLeaveMsgContentHeight(tv_email, chatData.leaveMsgSettingList.get(3).required, chatData.leaveMsgSettingList.get(3).show);
		}

		// An isannounce of 0 shows the board with the session's leavewords; any other value hides
		// it.
		if(chatData.isannounce == 0)
		{
			setLeaveMsgView(tv_board,1,1);
			tv_board.setText(chatData.leavewords);
		}else{
			tv_board.setVisibility(View.GONE);
		}
	}

	private void setLeaveMsgContentHeight(EditText et,int required, int show){
		 if(et == null)
		 	return;

		// A shown box whose hint contains the leave-message resource string becomes 90dp tall with
		// its text starting at the top.
		if(show == 1){
			et.setVisibility(View.VISIBLE);
				// A shown box with an empty hint keeps its layout height.
				if(TextUtils.isEmpty(et.getHint()))
					return;

			if (et.getHint().toString().trim().contains(getResources().getString(R.string.xn_leave_message))) {//留言
				ViewGroup.LayoutParams lp = et.getLayoutParams();
				lp.height = XNCoreUtils.dip2px(et.getContext(), 90.0F);
				et.setLayoutParams(lp);
				et.setGravity(Gravity.TOP);
			}
		}else{
			et.setVisibility(View.GONE);
		}
	}

	private void setLeaveMsgView(View et,int required, int show){
		if(et == null)
			return;

		// Only show decides visibility: 1 shows the view and any other value hides it.
		if(show == 1){
			et.setVisibility(View.VISIBLE);
		}else{
			et.setVisibility(View.GONE);
		}
	}

	private boolean checkIsNeedToInput(int required, int show) {
		// For example, show 1 with required 0 gives an optional box, and show 0 hides the box
		// whatever required is.
		if(show == 1){
			if(required == 1){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	private void setToastTips(String tipstr) {
		// A new ToastUtils is created for each tip.
		mToastUtils=new ToastUtils();
		mToastUtils.showToast(LeaveMsgActivity.this, tipstr);
	}


    @Override
    protected void onDestroy() {
        // The static is cleared only if it still points here, so a newer instance's reference
        // survives when an older one is destroyed.
        if (leaveMsgActivity == this) leaveMsgActivity = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed here so the leave-page flag is set before finishing, as the on-screen
    	// back button does.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
	        //拦截事件传递,自己处理
	    	GlobalParam.getInstance().inLeavePage = true;
	    	finish();
	        return true;
    	}else{
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
    private void setStartPageParams(ChatSessionData chatData,LeaveMessageBody leaveMessageBody){
    	// Both start-page title and URL must be non-blank; otherwise the body's parent page fields
    	// are left untouched.
    	if (chatData == null || chatData._chatParams == null) {
    		return;
		}

		if (chatData._chatParams.startPageTitle == null || chatData._chatParams.startPageTitle.trim().length() == 0) {
			return;
		}

		if (chatData._chatParams.startPageUrl == null || chatData._chatParams.startPageUrl.trim().length() == 0) {
			return;
		}

		leaveMessageBody.parentpagetitle = chatData._chatParams.startPageTitle;
		leaveMessageBody.parentpageurl = chatData._chatParams.startPageUrl;
	}
    
    /**
     * 得到自定义的progressDialog
     */
    public Dialog createLoadingDialog(Context context,String msg) {
        // Builds the dialog only; showing and dismissing it is left to the caller.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.xn_activity_my_pg_bar, null);// 得到加载view
        LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.xn_pb_login);// 加载布局
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.sdk_img);
        TextView tipTextView = (TextView) v.findViewById(R.id.sdktipTextView);// 提示文字
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.sdk_loading_animation);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new Dialog(context, R.style.xn_activity_my_pg_bar);// 创建自定义样式dialog

        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout1, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));//设置布局
        return loadingDialog;
    }

    /**
     * wm and height are set once in onCreate, and height positions the filter toast.
     */
    private WindowManager wm;
    private int height;
    /**
     * Holds the latest filter toast; each filtered edit makes a new one.
     */
    private Toast toast;
	TextWatcher mTextWatcher=new TextWatcher() {
	    @Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {  
		   // Reads the whole box rather than the changed span. Writing the filtered text back
		   // fires this callback again, but the second pass finds nothing to strip, so the
		   // recursion ends there.
		   String text = tv_text.getText().toString();
           String str = stringFilter(text);
           if(!text.equals(str)){
	            tv_text.setText(str);
	          //设置新的光标所在位置  
	            tv_text.setSelection(str.length());  
	            toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.xn_tt_leavemsgtip_righttext),
	                    Toast.LENGTH_SHORT);  
				// Shown near the top, offset downward by half the screen height.
				toast.setGravity(Gravity.TOP, 0, height/2);
				toast.show();
          }
        }
	    @Override
		public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {  
	    }
	    @Override
		public void afterTextChanged(Editable s) {
	       
	    }  
	};  

    
  //邮件
	private boolean checkEmail(String leaveemail) {
		String emailRegex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";  
	    return leaveemail.matches(emailRegex);  
	}

	//电话
	private boolean checkNumber(String leavephonenum) {
		// matches() requires the whole string to fit one alternative. For example '12345678'
		// passes as eight digits, and '010-1234567' passes as three digits, a hyphen and seven
		// digits, while '123456' fits no branch.
		String telRegex = "(?<![-\\d])(179(11|51|00)|100(10|86|00)|12\\d{3}|955\\d{2})(?!\\d)|(?<![-\\d])(\\d{3}-?\\d{8}|\\d{3}-?\\d{7}|\\d{4}-?\\d{8}|\\d{4}-?\\d{7}|1+[34578]+\\d-?\\d{4}-?\\d{4}|\\d{8}|\\d{7})(?!\\d)";
	    return leavephonenum.matches(telRegex);
	}
	
	private String stringFilter(String str) throws PatternSyntaxException {
	      // Removes every character outside the class: ASCII letters and digits, the CJK ideograph
	      // range in the class, whitespace, '*', and the listed full-width and ASCII punctuation.
	      // For example, 'hi!' becomes 'hi', since only the full-width exclamation mark is listed.
	      String regEx="[^a-zA-Z0-9\u4E00-\u9FA5\\s* fnrtv，,。？：；‘’！“”—……、@]";
	      Pattern p = Pattern.compile(regEx);
	      Matcher m = p.matcher(str);
	      return m.replaceAll("");
	 }


}
