/*
 * Takes a photo with the system camera, stores it in the SDK's user picture directory, then
 * compresses it, makes a thumbnail and sends it as a picture message. In a fresh start, onCreate
 * calls makeUserPhotoDir to choose photoFile, then openSystemCamera to derive photoUri. On API 29
 * and above, photoUri is a new MediaStore row; on 24–28 it is a FileProvider URI; below 24 it is a
 * file URI. onActivityResult checks the result, and sendPhotoToNet copies the MediaStore row into
 * photoFile on API 29+ before compressing mCameraImagePath. mCameraImagePath and photoUri are
 * saved in onSaveInstanceState, so a recreated activity goes straight to result handling.
 */
package cn.xiaoneng.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.os.EnvironmentCompat;
import android.widget.Toast;

import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.image.BitmapUtil;
import cn.xiaoneng.image.ImageCompress;
import cn.xiaoneng.uiutils.XNUIUtils;
import cn.xiaoneng.utils.NtLog;

import com.xiaoneng.xnchatui.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShowCameraActivity extends Activity { //打开照相
    /**
     * Target that the camera writes the shot into. It is passed as EXTRA_OUTPUT and deleted on
     * cancel when it is a MediaStore row.
     */
    Uri photoUri = null; //分区存储
    private File photoFile = null;
    /**
     * Absolute path of photoFile. This is the file that compression reads.
     */
    String mCameraImagePath = null;
    String photoFileDir = null;
    private boolean isAndroidQ = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;  //判断系统版本是否为android10及以上
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
			// On recreation the camera is not relaunched. The saved path and photo URI are treated
			// as a finished OK capture.
			if (savedInstanceState != null) {
				mCameraImagePath = savedInstanceState.getString(IMAGEFILEPATH);
				photoUri = savedInstanceState.getParcelable(PHOTOURI);
				// A blank saved path leaves photoFile null. Both branches fake an OK result for
				// request 1000, so the checks in onActivityResult decide what happens.
				if (mCameraImagePath!=null && mCameraImagePath.trim().length()!=0){
					photoFile = new File(mCameraImagePath);
			    	onActivityResult(1000,RESULT_OK,null);
				}else{
					photoFile =null;
					onActivityResult(1000,RESULT_OK,null);
				}
	        } else {
	        	makeUserPhotoDir(); //创建用户图片目录
	        	// makeUserPhotoDir may already have called finish, when storage is not mounted or
	        	// on error. In that case the camera is not opened.
	        	if (!isFinishing()) openSystemCamera(); //打开相机
	        }

        } catch (Exception e) {
			e.printStackTrace();
			finishActivity(1000);
	        finish();
			return;
		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) { //保存拍照文件路径，页面重建时恢复
        // Both keys are read back in onCreate when the activity is recreated.
        outState.putString(IMAGEFILEPATH, mCameraImagePath+"");
        outState.putParcelable(PHOTOURI, photoUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void makeUserPhotoDir() { //创建用户图片目录并生成拍照文件
        try {
			// The directory comes from the SDK config map and is created with all parents if
			// missing.
			photoFileDir = XNUIUtils.getXNSDKconfigsFromSP().get("xn_pic_user_manage_dir"); //sdk 用户分区目录
			File photoDirFile = new File(photoFileDir);if (!photoDirFile.exists()) { photoDirFile.mkdirs(); photoDirFile = null; }
			// Without mounted external storage, the no-write toast is shown and photoFile stays
			// null.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
				showGetPhotofailedTips(R.string.xn_tt_sdcardtip_nowriteright);
				finish(); return; 
			}

            // The name is the current millis followed by "source.jpg". For example, millis 123
            // gives "123source.jpg".
            String photoname = System.currentTimeMillis()+"source.jpg";
            try { photoFile = new File(photoFileDir, photoname);
            }catch (Exception ex){ex.printStackTrace();}
			return;
		} catch (Exception e1) {
			e1.printStackTrace();
			showGetPhotofailedTips(R.string.xn_tt_sdcardtip_nowriteright);
			finish(); 
			return;
		}
    }
    
    public void openSystemCamera() { //启动拍照
    	try {
    		// If photoFile is null, this call throws, and the catch shows the no-camera-app toast
    		// and finishes.
    		mCameraImagePath=photoFile.getAbsolutePath();
    		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    		// On API 29 and above, the camera writes into a new MediaStore row instead of
    		// photoFile. photoFile is filled later by copying.
    		if(isAndroidQ){
    			photoUri = createImageUri(); //创建图片文件的uri，分区存储设计
    		} else { //android10以下
    			//photoFile 生成 photoUri
    			if(photoFile!=null){
                    mCameraImagePath=photoFile.getAbsolutePath();
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //android7.0及以上使用FileProvider获取uri
	            		// The FileProvider authority is the package name plus ".fileProvider".
	            		photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", photoFile);
	            	}else{ //android7.0以下直接使用photoFile获取uri
	            		photoUri = Uri.fromFile(photoFile);
	            	}
		        }
    		}
	        // Checks that some app can handle the capture intent before starting it. An empty
	        // result shows a toast and closes.
	        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY); //避免找不到相机应用直接点闪退
	        if (resInfoList == null || resInfoList.size()==0) {
	        	showGetPhotofailedTips(R.string.xn_tt_cameratip_nofindapplication);
	        	finish();
	        	return;
	        } else {
        		// The camera is launched only when a target URI exists.
        		if (photoUri != null) { //用于保存拍照图片的uri
		            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		            // Lets the camera app write into the content URI it was given.
		            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); //授予写入权限
		            startActivityForResult(captureIntent,1000); 
	        	}
	        }
        	return;
		} catch (Exception e) {
    		e.printStackTrace();
    		showGetPhotofailedTips(R.string.xn_tt_cameratip_nofindapplication);
    		finish();
        	return;
		}
    }

    private File createImageFile() throws IOException {
        // Builds a file in the app's own Pictures directory, named from the current time as
        // yyyyMMdd_HHmmss with no extension. It returns null when that location's storage is not
        // mounted.
        String imageFileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File tempFile = new File(storageDir, imageFileName);
        if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(tempFile)))
            return null;
        return tempFile;
    }

    /**
     * Inserts an empty row and returns its URI. The external images collection is used when
     * external storage is mounted, otherwise the internal one.
     */
    private Uri createImageUri() {
        String status = Environment.getExternalStorageState();
        // 判断是否有SD卡,优先使用SD卡存储,当没有SD卡时使用手机存储
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } else {
            return this.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    try {
	    	if(resultCode != RESULT_OK){
	    		// The blank row made for the shot on API 29 and above is dropped with it.
	    		if (isAndroidQ && photoUri != null) getContentResolver().delete(photoUri, null, null);
		        showGetPhotofailedTips(R.string.xn_tt_cameratip_cancel);
		        finishActivity(1000);
		        finish();
		        return;
	    	}
	    	
	    	// Only the camera request code 1000 goes on to sending.
	    	if (requestCode != 1000) {  //不是拍照回应则退出
	        	finishActivity(1000);
	        	finish();
	        	return; 
        	}
	    	// The file checks run only when photoUri is null. A file of 100 bytes or less counts
	    	// as a failed capture, so a 100-byte file is rejected while a 101-byte file is sent.
	    	if(photoUri==null && photoFile==null){ //关闭页面
	    		showGetPhotofailedTips(R.string.xn_tt_cameratip_getfilefailed);
	    		finishActivity(1000);
	        	finish();
				return;
		    } else if (photoUri==null && !photoFile.exists()){ //关闭页面
	    		showGetPhotofailedTips(R.string.xn_tt_cameratip_creatfilefailed);
	    		finishActivity(1000);
	        	finish();
				return;
			} else if (photoUri==null && photoFile.length()<=100){    //关闭页面
				showGetPhotofailedTips(R.string.xn_tt_cameratip_getfilefailed);
				finishActivity(1000);
	        	finish();
				return;
			}
	    	// Any exception from sending reaches the catch below.
	    	sendPhotoToNet();
	    	finishActivity(1000);
        	finish();
		} catch (Exception e2) { //关闭页面
			e2.printStackTrace();
			showGetPhotofailedTips(R.string.xn_toast_sendfail);
			finishActivity(1000);
	        finish();
			return;
		}
    }
    
    private void sendPhotoToNet() throws Exception {
    	try {
			//把拍照内容复制到photoFile，压缩并生成缩略图后发送
	    	String sourcefilepath = mCameraImagePath;
	    	NtLog.i_ui("拍照，photoFile="+photoFile+";sourcefilepath="+sourcefilepath);
	    	// The copy must run before compression, because compression reads mCameraImagePath,
	    	// which is photoFile's absolute path. Below API 29 the camera wrote into photoFile
	    	// itself, and copying the file onto itself would empty it.
	    	if (isAndroidQ) {
	    		InputStream inputstream = this.getContentResolver().openInputStream(photoUri);
	    		BitmapUtil.copyFile(photoFile,inputstream);
	    	}
			String uploadfilepath = ImageCompress.compressImageFile(sourcefilepath); //压缩文件后再发送
	    	// The thumbnail is made from the compressed file with argument 160.
	    	String thumblocalpath = BitmapUtil.getImageThumbnail(uploadfilepath,160); //缩略图
	    	PictureMessageBody chatmessage = new PictureMessageBody();
		    chatmessage.picturelocal = uploadfilepath;
		    chatmessage.picturethumblocal = thumblocalpath;
		    chatmessage.isemotion = 0;
		    XNChatSDK.getInstance().sendPictureMessage(chatmessage);
		} catch (Exception e) {
			// Logged, then handed to the caller, which shows the send-failed toast.
			e.printStackTrace();
			throw e;
		}
    }
    
    private void showGetPhotofailedTips(int strResId){
    	Toast.makeText(getBaseContext(), getResources().getString(strResId), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Bundle keys for the saved state. IMAGEFILEPATH is public, while PHOTOURI is private.
     */
    public static final String IMAGEFILEPATH = "mCameraImagePath";
    private static final String PHOTOURI = "photoUri";
    
}
