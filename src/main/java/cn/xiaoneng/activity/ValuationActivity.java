/*
 * Shows a rating screen where the user picks a satisfaction score from 5 down to 1, picks a
 * resolution status of 30, 10 or 20, and may type a comment, then sends these as a system message.
 * onCreate sets the layout and calls initView, which binds the views, attaches the text watcher
 * and the touch listener, paints the default choices, and then calls initdata to wire the click
 * handlers. The handlers share the evaluate and solvestatus fields: each tap sets one field and
 * repaints its group, and the confirm handler reads both fields to build the message. Cancel and
 * confirm both close the screen, but only a successful confirm sets result code 100.
 */
package cn.xiaoneng.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.coreapi.SystemMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.uicore.XNSDKUICore;
import cn.xiaoneng.uiutils.ToastUtils;

import com.xiaoneng.xnchatui.R;

/**
 *评价对话框
 */
public class ValuationActivity extends Activity {
    RelativeLayout re;
    //非常满意
    ImageView item_vgood;
    //非常满意
    TextView sdk_item_vgood;
    //满意
    ImageView item_good;
    //满意
    TextView sdk_item_good;
    //一般
    ImageView item_ordinary;
    //一般
    TextView sdk_item_ordinary;
    //不满意
    ImageView item_displeasure;
    //不满意
    TextView sdk_item_displeasure;
    //非常不满意
    ImageView item_ungood;
    //非常不满意
    TextView sdk_item_ungood;
    //取消
    TextView sdk_cancel;
    //确定
    TextView sdk_define;
    //意见建议留言
    EditText et_proposal;
    //已解决
    TextView tv_solved;
    //未解决
    TextView tv_unsolved;
    //解决中
    TextView tv_solving;
    //默认非常满意
    int evaluate = 5;
    //是否解决  30 已解决
    int solvestatus = 30;
    //提示
    private ToastUtils mToastUtils;
    //软键盘
    private InputMethodManager manager = null;
    //非常满意
    RelativeLayout re_vgood;
    //满意
    RelativeLayout re_good;
    //一般
    RelativeLayout re_ordinary;
    //整个父布局
    RelativeLayout rl_valu;
    //不满意
    RelativeLayout re_displeasure;
    //非常不满意
    RelativeLayout re_ungood;
    /**
     * The layout must be set before initView runs, because initView looks up every view by id in
     * it and calls methods on what it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_valuationpage);
        initView();
    }

    //加载布局
    private void initView(){
        //非常满意
        item_vgood =  findViewById( R.id.item_vgood );
        //非常满意
        sdk_item_vgood =  findViewById( R.id.sdk_item_vgood );
        //满意
        item_good =  findViewById( R.id.item_good );
        //满意
        sdk_item_good =  findViewById( R.id.sdk_item_good );
        //一般
        item_ordinary =  findViewById( R.id.item_ordinary );
        //一般
        sdk_item_ordinary =  findViewById( R.id.sdk_item_ordinary );
        //不满意
        item_displeasure =  findViewById( R.id.item_displeasure );
        //不满意
        sdk_item_displeasure =  findViewById( R.id.sdk_item_displeasure );
        //非常不满意
        item_ungood =  findViewById( R.id.item_ungood );
        //非常不满意
        sdk_item_ungood =  findViewById( R.id.sdk_item_ungood );
        //取消
        sdk_cancel =  findViewById( R.id.sdk_cancel );
        //确定
        sdk_define =  findViewById( R.id.sdk_define );
        //非常满意
        re_vgood = findViewById( R.id.re_vgood );
        //满意
        re_good = findViewById( R.id.re_good );
        //一般
        re_ordinary = findViewById( R.id.re_ordinary );
        //不满意
        re_displeasure = findViewById( R.id.re_displeasure );
        //非常不满意
        re_ungood = findViewById( R.id.re_ungood );
        //整个父布局
        rl_valu = findViewById(R.id.rl_valu);
        //意见建议
        et_proposal =  findViewById( R.id.sdk_support );
        // The watcher is attached as soon as the comment field is found, so input over 200
        // characters is cut while the user types.
        et_proposal.addTextChangedListener(mTextWatcher);
        //已解决
        tv_solved =  findViewById( R.id.solved );
        //未解决
        tv_unsolved =  findViewById( R.id.unsolved );
        //解决中
        tv_solving =  findViewById( R.id.solving );
        //提示
        mToastUtils = new ToastUtils();
        //软键盘
        manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        //键盘遮盖问题
        rl_valu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A press or a drag on the background layout hides the soft keyboard so it stops
                // covering the form, while a release does nothing.
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        if(view.getId() == R.id.rl_valu){
                            //键盘遮挡
                            if(getCurrentFocus()!=null&&getCurrentFocus().getWindowToken()!=null){
                                // Focus and its window token are checked first, because with no
                                // focused view there is no window to hide the keyboard from.
                                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(view.getId() == R.id.rl_valu){
                            //键盘遮挡
                            if(getCurrentFocus()!=null&&getCurrentFocus().getWindowToken()!=null){
                                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the touch still reaches the
                // other handlers after the keyboard is hidden.
                return false;
            }
        });
        //满意度默认颜色
        mScoreColorselect(evaluate);
        //已解决
        mSolveColorselect(solvestatus);
        //数据
        initdata();
    }

    //逻辑
    private void initdata() {
        //满意度非常满意
        re_vgood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scores run from 5 for the best choice down to 1 for the worst, and getScoreText
                // and mScoreColorselect use the same codes.
                evaluate = 5;
                mScoreColorselect(evaluate);
            }
        });
        //满意度满意
        re_good.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                evaluate = 4;
                mScoreColorselect(evaluate);
            }
        });
        //满意度一般
        re_ordinary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                evaluate = 3;
                mScoreColorselect(evaluate);
            }
        });
        //满意度不满意
        re_displeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                evaluate = 2;
                mScoreColorselect(evaluate);
            }
        });
        //满意度非常不满意
        re_ungood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                evaluate = 1;
                mScoreColorselect(evaluate);
            }
        });
        //已解决
        tv_solved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The status codes are 30 for solved, 10 for unsolved and 20 for in progress, and
                // getSolveText maps them to their labels.
                solvestatus =30;
                mSolveColorselect(solvestatus);
            }
        });
        //未解决
        tv_unsolved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                solvestatus =10;
                mSolveColorselect(solvestatus);
            }
        });
        //解决中
        tv_solving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                solvestatus = 20;
                mSolveColorselect(solvestatus);
            }
        });
        //取消
        sdk_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The session is checked for null first. With no current session, cancel just
                // closes the screen.
                if(XNSDKUICore.getInstance().getCurrentChatSessionData()!=null){
                    XNSDKUICore.getInstance().getCurrentChatSessionData().toDestoryChatSession = false;
                }
                ValuationActivity.this.finish();
            }
        });
        //确定
        sdk_define.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no current session there is nothing to rate, so the tap is ignored and the
                // screen stays open.
                if(XNSDKUICore.getInstance().getCurrentChatSessionData() == null){
                    return;
                }
                // When the session's net flag is set, a toast is shown and the screen closes
                // without sending anything and without setting a result.
                if(XNSDKUICore.getInstance().getCurrentChatSessionData()._isNetInvalid){
                    mToastUtils.showToast(view.getContext(),getResources().getString(R.string.xn_netinvalid_valuation));
                    ValuationActivity.this.finish();
                    return;
                }
                //重置评价标记
                XNSDKUICore.getInstance().getCurrentChatSessionData()._evaluateFlagNum = 0;
                // Both evaluation counters on the session are zeroed before the message is built,
                // so they are already reset when the send starts.
                XNSDKUICore.getInstance().getCurrentChatSessionData()._enableevaluation = 0;
                //发送一条系统消息
                SystemMessageBody chatmessage = new SystemMessageBody();
                chatmessage.msgsubtype = 53;
                // The message carries the numeric score and status along with their text labels,
                // so a receiver gets both the codes and readable words. For example, evaluate 4
                // and solvestatus 20 send score 4, the xn_ad_appraise_good text, status 20 and the
                // xn_val_going text.
                chatmessage.score = evaluate;
                chatmessage.solvestatus = solvestatus;
                chatmessage.solvestatustext = getSolveText(solvestatus);
                chatmessage.scoreresult = getScoreText(evaluate);
                // The comment is trimmed, so a field holding only spaces is sent as an empty
                // proposal.
                chatmessage.proposal = et_proposal.getText().toString().trim();
                chatmessage.isonlyone = true;
                XNChatSDK.getInstance().sendSystemMessage(chatmessage);
                // Result code 100 tells the caller the rating was sent. The cancel and net-flag
                // paths finish without it.
                setResult(100);
                ValuationActivity.this.finish();
            }
        });
    }
    /**
     * Maps a status code to its label string. For example, 10 gives xn_val_no, and any code other
     * than 10, 20 or 30 gives an empty string.
     */
    private String getSolveText(int solvestatus) {
        if(solvestatus == 20){
            return getApplicationContext().getResources().getString(R.string.xn_val_going);
        }else if(solvestatus == 10){
            return getApplicationContext().getResources().getString(R.string.xn_val_no);
        }else if(solvestatus == 30){
            return getApplicationContext().getResources().getString(R.string.xn_val_done);
        }
        return "";
    }
    /**
     * Maps a score to its label string. For example, 5 gives xn_ad_appraise_vg, and anything
     * outside 1 to 5 gives an empty string.
     */
    private String getScoreText(int score){
        if(score == 5){
            return getApplicationContext().getResources().getString(R.string.xn_ad_appraise_vg);
        }else if(score == 4){
            return getApplicationContext().getResources().getString(R.string.xn_ad_appraise_good);
        }else if(score == 3){
            return getApplicationContext().getResources().getString(R.string.xn_ad_appraise_normal);
        }else if(score == 2){
            return getApplicationContext().getResources().getString(R.string.xn_ad_appraise_bad);
        }else if(score == 1){
            return getApplicationContext().getResources().getString(R.string.xn_ad_appraise_vb);
        }
        return "";
    }
    //设置已解决默认按钮颜色
    private void mSolveColorselect(int solvestatus) {
        // All three status buttons are repainted on every call, so the button matching the code
        // gets the valuation background and white text, and the other two go back to valuation2
        // with black text. For example, 10 highlights only tv_unsolved. A code outside 10, 20 and
        // 30 leaves all three unselected.
        if(solvestatus == 30){
            tv_solved.setBackgroundResource(R.drawable.valuation);
            tv_solved.setTextColor(getResources().getColor(R.color.xn_white));//已解决
        }else {
            tv_solved.setBackgroundResource(R.drawable.valuation2);
            tv_solved.setTextColor(getResources().getColor(R.color.xn_black));//已解决
        }
        if(solvestatus == 10){
            tv_unsolved.setBackgroundResource(R.drawable.valuation);
            tv_unsolved.setTextColor(getResources().getColor(R.color.xn_white));//未解决
        }else {
            tv_unsolved.setBackgroundResource(R.drawable.valuation2);
            tv_unsolved.setTextColor(getResources().getColor(R.color.xn_black));//未解决
        }
        if(solvestatus == 20){
            tv_solving.setBackgroundResource(R.drawable.valuation);
            tv_solving.setTextColor(getResources().getColor(R.color.xn_white));//解决中
        }else {
            tv_solving.setBackgroundResource(R.drawable.valuation2);
            tv_solving.setTextColor(getResources().getColor(R.color.xn_black));//解决中
        }
    }
    //设置满意度按钮颜色
    private void mScoreColorselect(int score){
        // All five score rows are repainted on every call, so only the row matching the score
        // shows the selected icon and the xn_valuation_text colour, and any earlier choice is
        // cleared. For example, after a tap on re_good, score 4 lights item_good and resets the
        // other four rows.
        if(score==5){
            item_vgood.setImageResource(R.drawable.sdk_pj_item_select);
            sdk_item_vgood.setTextColor(getResources().getColor(R.color.xn_valuation_text));
        }else {
            item_vgood.setImageResource(R.drawable.sdk_pj_item_un);
            sdk_item_vgood.setTextColor(getResources().getColor(R.color.xn_valuation_text2));
        }

        if(score==4){
            item_good.setImageResource(R.drawable.sdk_pj_item_select);
            sdk_item_good.setTextColor(getResources().getColor(R.color.xn_valuation_text));
        }else {
            item_good.setImageResource(R.drawable.sdk_pj_item_un);
            sdk_item_good.setTextColor(getResources().getColor(R.color.xn_valuation_text2));
        }
        if(score==3){
            item_ordinary.setImageResource(R.drawable.sdk_pj_item_select);
            sdk_item_ordinary.setTextColor(getResources().getColor(R.color.xn_valuation_text));
        }else {
            item_ordinary.setImageResource(R.drawable.sdk_pj_item_un);
            sdk_item_ordinary.setTextColor(getResources().getColor(R.color.xn_valuation_text2));
        }
        if(score==2){
            item_displeasure.setImageResource(R.drawable.sdk_pj_item_select);
            sdk_item_displeasure.setTextColor(getResources().getColor(R.color.xn_valuation_text));
        }else {
            item_displeasure.setImageResource(R.drawable.sdk_pj_item_un);
            sdk_item_displeasure.setTextColor(getResources().getColor(R.color.xn_valuation_text2));
        }
        if(score==1){
            item_ungood.setImageResource(R.drawable.sdk_pj_item_select);
            sdk_item_ungood.setTextColor(getResources().getColor(R.color.xn_valuation_text));
        }else {
            item_ungood.setImageResource(R.drawable.sdk_pj_item_un);
            sdk_item_ungood.setTextColor(getResources().getColor(R.color.xn_valuation_text2));
        }
    }
    //监听输入框
    TextWatcher mTextWatcher = new TextWatcher() {
        // Holds the latest full text passed to onTextChanged, so afterTextChanged can check its
        // length.
        private CharSequence temp;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }
        @Override
        public void afterTextChanged(Editable s) {
            try {
                int MAXTEXTVIEWSIZE = 200;
                // Past 200 characters the text is cut to its first 200 and a toast is shown. For
                // example, pasting text that reaches 230 characters with the cursor at 230 leaves
                // 200 characters with the cursor at 200.
                if (temp.length() > MAXTEXTVIEWSIZE) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.xn_inputvaluatuion_maxsize), Toast.LENGTH_SHORT).show();
                    // The cursor position is read before setText replaces the text, because
                    // setText moves the cursor.
                    int selEndIndex = Selection.getSelectionEnd(s);
                    String str = s.toString();
                    //截取新字符串
                    String newStr2 = str.substring(0, MAXTEXTVIEWSIZE);
                    // setText runs this watcher again, but the new text is exactly 200 characters,
                    // so that second pass does not cut anything.
                    et_proposal.setText(newStr2);
                    // The field's new Editable is fetched again so the cursor is set on the text
                    // now shown, not on the old one.
                    s = et_proposal.getText();
                    //新字符串的长度
                    int newLen = s.length();
                    //旧光标位置超过字符串长度
                    if (selEndIndex > newLen) {
                        selEndIndex = s.length();
                    }
                    //设置新光标所在的位置
                    Selection.setSelection(s, selEndIndex);
                }
            }catch (Exception e){
                // Any exception while cutting the text is printed, and the field keeps whatever
                // text it holds at that point.
                e.printStackTrace();
            }
        }
    };
}
