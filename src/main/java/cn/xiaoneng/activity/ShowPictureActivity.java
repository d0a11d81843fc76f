/*
 * Shows one picture full screen. The source URL, type and local path come from the intent extras
 * "picturesource", "picturetype" and "picturelocal". A gif is drawn in a WebView through a small
 * HTML page whose IMG points at the local file. Other pictures are loaded into an ImageView by
 * ImageShow, whose handler attaches a PhotoViewAttacher when message 100 arrives. A bottom bar
 * with back and save buttons appears on long press or the menu key; a tap hides it, or closes the
 * activity if it is already hidden. Saving writes the shown view's drawing cache as a JPEG into
 * the SDK user picture directory.
 */
package cn.xiaoneng.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.image.ImageShow;
import uk.co.senab.photoview.PhotoViewAttacher;
import cn.xiaoneng.uiutils.XNUIUtils;

import com.xiaoneng.xnchatui.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowPictureActivity extends Activity {
	private ImageView iv_bigpicture;
	private WebView wv_biggif;
	private PhotoViewAttacher pva;
	
	private TextView tv_Pic_back;
	private TextView tv_Stolocal; //save to local
	private LinearLayout ll_Bottom;
	
	private String sourceurl;
	private String extension;
	private String localdir;
	/**
	 * Times of the last touch down and up on the WebView, used to tell a tap from a hold.
	 */
	private long start=0;
	private long end=0;
	
	
	/**
	 * Created only for non-gif pictures and handed to ImageShow.
	 */
	public Handler picHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
        setContentView(R.layout.xn_activity_myimage_dialog);
        ll_Bottom = (LinearLayout)findViewById(R.id.ll_pic_bottom);
        wv_biggif = (WebView)findViewById(R.id.wv_biggif);
        iv_bigpicture = (ImageView)findViewById(R.id.show_image_item);
        iv_bigpicture.setDrawingCacheEnabled(true); //使能画图缓存,为了保存图片
        tv_Pic_back = (TextView)findViewById(R.id.tv_pic_back);
        tv_Stolocal = (TextView)findViewById(R.id.tv_stolocal);
        
		Intent intent = getIntent();
		sourceurl = intent.getStringExtra("picturesource");
		extension = intent.getStringExtra("picturetype"); //文件后缀
		localdir = intent.getStringExtra("picturelocal"); //本地路径
		// The text "unknown" as the source means the picture is shown from the local path instead.
		if(sourceurl.equals("unknown")){
			sourceurl = localdir;
		}
		// A source ending in "gif" forces gif mode, whatever the type extra says.
		if(sourceurl.endsWith("gif")){
			extension = "gif";
		}
		
        tv_Pic_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ShowPictureActivity.this.finish();
			}
        });
        
        tv_Stolocal.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					// Saves the drawn view that shows the picture, not the original file.
					saveFile((extension.equals("gif") ? wv_biggif : iv_bigpicture).getDrawingCache(),extension);
					// Reached only when saveFile returns normally. A thrown save error is just
					// printed, with no toast.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.xn_tt_savepicture_success), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        });
        
        if(extension.equals("gif")){ //动态gif图片
        	iv_bigpicture.setVisibility(View.GONE);
        	wv_biggif.setVisibility(View.VISIBLE);
        	webViewPicture(sourceurl);
        }else{ //普通png等图片
        	wv_biggif.setVisibility(View.GONE);
        	iv_bigpicture.setVisibility(View.VISIBLE);
        	picHandler = new Handler() {
    			@Override
    			public void handleMessage(Message msg) {
    				switch (msg.what) {
    				// Only message 100 is handled. It is the point where zoom and tap handling are
    				// attached to the image view.
    				case 100:
    					pva = new PhotoViewAttacher(iv_bigpicture);
    					pva.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener(){
    						@Override
    						public void onPhotoTap(View view, float x, float y) {
    							// A tap hides a visible bar; otherwise it closes the viewer.
    							if(ll_Bottom.getVisibility()==View.VISIBLE){
    								ll_Bottom.setVisibility(View.GONE);
    							}else{
    								ShowPictureActivity.this.finish();
    							}
    						}
    					 });
    					pva.setOnLongClickListener(new View.OnLongClickListener(){
    						@Override
    						public boolean onLongClick(View view) {
    							ll_Bottom.setVisibility(View.VISIBLE);
    							// Returning false leaves the long press unconsumed.
    							return false;
    						}
    					});
    					break;
    				default:
    					break;
    				}
    			}
    		};
    			
            iv_bigpicture.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				ShowPictureActivity.this.finish();
    			}
            });
            // The same pic_icon drawable is passed for both image resource arguments, and the
            // handler receives the message that sets up PhotoViewAttacher.
            ImageShow.getInstance(this).DisplayImage(3,localdir,sourceurl,iv_bigpicture,null,R.drawable.pic_icon,R.drawable.pic_icon,picHandler);
        }	
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity and consumes the key. Menu shows the bar and then still passes
        // the key to the default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            return true;
        case KeyEvent.KEYCODE_MENU:
        	ll_Bottom.setVisibility(View.VISIBLE);
        	break;
        }
        return super.onKeyDown(keyCode, event);
    }
	

	private void webViewPicture(String url) {
		wv_biggif.setDrawingCacheEnabled(true); //开启draw cache
		// Loads from cache when possible and uses the network only otherwise.
		wv_biggif.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //优先使用缓存
		wv_biggif.getSettings().setSavePassword(false);
		wv_biggif.setWebViewClient(new WebViewClient(){
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		//强制在当前WebView中加载url(应用内打开H5连接)
        		view.loadUrl(url);
        		return true;
        	}

        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		super.onPageStarted(view, url, favicon);
        		//移除系统注入的JS接口
        		wv_biggif.removeJavascriptInterface("accessibility");
        		wv_biggif.removeJavascriptInterface("accessibilityTraversal");
        		wv_biggif.removeJavascriptInterface("searchBoxJavaBridge_");
        	}
        });
		
		wv_biggif.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				//长按显示底部栏
				if(ll_Bottom.getVisibility()==View.GONE){
					ll_Bottom.setVisibility(View.VISIBLE);
				}
	    		// Consuming the long press keeps it from also acting as a tap.
	    		return true;
	    	}
		});
		wv_biggif.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
					case MotionEvent.ACTION_DOWN: {
						start = System.currentTimeMillis();
						break;
					}
					case MotionEvent.ACTION_UP: {
						end = System.currentTimeMillis();
						// A press shorter than 500 ms counts as a tap. For example, down at t and
						// up at t+300 ms toggles the bar or closes the viewer, while t+600 ms does
						// nothing. Returning false lets the long-click listener still see the
						// events.
						if (end - start < 500){
							if(ll_Bottom.getVisibility()==View.VISIBLE){
								ll_Bottom.setVisibility(View.GONE);
							}else{
								ShowPictureActivity.this.finish();
							}
						}
						break;
					}
					default: break;
				}
				return false;
			}
		});
		String sourceurl = "file://"+localdir;
		String executeurl = "<HTML><body bgcolor='#FFFFFF'><div align=center><IMG style='width:100%;'src='"+sourceurl+"'/></div></body></html>";
		wv_biggif.loadDataWithBaseURL(sourceurl, executeurl,"text/html","UTF-8",null);
	}

	private void saveFile(Bitmap bm, String extension) throws IOException {
		try {
			// Only the last directory level is created if missing, since mkdir does not make
			// parents.
			String picturedir = XNUIUtils.getXNSDKconfigsFromSP().get("xn_pic_user_manage_dir");
			// The name is the current millis, then "user.", then the extension.
			String filename = System.currentTimeMillis()+"user."+extension;
			File dirfile = new File(picturedir);
			if(!dirfile.exists()){dirfile.mkdir();}
			File myCaptureFile = new File(picturedir,filename);
			if(!myCaptureFile.exists()){myCaptureFile.createNewFile();}
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			try {
			    // The bitmap is encoded at JPEG quality 100. If compress returns false, an
			    // IOException is raised instead.
			    if(bm.compress(Bitmap.CompressFormat.JPEG, 100, bos)){
			    	bos.flush();
			    } else {
			    	throw new IOException("picture not written");
			    }
			} finally {
				// The stream is closed whether encoding succeeded or failed.
				bos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The caller shows the saved toast only when this returns.
			throw new IOException(e);
		}
	}
}
