/*
 * Handles broadcasts that control XPush by the "XPushAction" extra: "stop" stops it, "onClickXNIM"
 * hands the intent to XPush.setNotifyUI, and anything else, including a null intent or no extra,
 * starts it. All calls use the application context, and exceptions are printed.
 */
package cn.xiaoneng.uiutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.xiaoneng.utils.NtLog;
import cn.xiaoneng.xpush.XPush;

public class XPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if(intent == null || intent.getStringExtra("XPushAction") == null || !("stop".equals(intent.getStringExtra("XPushAction")) || "onClickXNIM".equals(intent.getStringExtra("XPushAction")))){
                NtLog.i_ui("startXPush 001");
                XPush.startXPushInReceiver(context.getApplicationContext());
            }else{
                if("stop".equals(intent.getStringExtra("XPushAction"))){
                    XPush.stopXPush(context.getApplicationContext());
                }else if("onClickXNIM".equals(intent.getStringExtra("XPushAction"))){
                    XPush.setNotifyUI(context.getApplicationContext(),intent);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
