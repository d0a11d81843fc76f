/*
 * Lets the user pick a picture from the system gallery, turns the choice into a local file path,
 * compresses it, makes a thumbnail and sends it as a picture message through XNChatSDK. onCreate
 * sets no layout and only launches the picker with request code 1000, which onActivityResult then
 * checks. On API 28 and lower the path is read from the MediaStore DATA column. On newer systems
 * the image is decoded through a read-only file descriptor and saved again by BitmapUtil.saveImg.
 * Every branch of onActivityResult calls finish.
 */
package cn.xiaoneng.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import cn.xiaoneng.coreapi.PictureMessageBody;
import cn.xiaoneng.coreapi.XNChatSDK;
import cn.xiaoneng.image.BitmapUtil;
import cn.xiaoneng.image.ImageCompress;

import com.xiaoneng.xnchatui.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShowAlbumActivity extends Activity { //从相册选择图片
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openSystemAlbum();
    }

    //打开系统相册
    private void openSystemAlbum() {
    	try {
	        Intent albumIntent;
	        // Below KitKat the picker is a GET_CONTENT request limited to image types. From KitKat
	        // on it is a PICK request against the external images collection.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	            albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
	            albumIntent.setType("image/*"); //只显示图片
	        } else {
	            albumIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        }
	        // The same 1000 is passed to finishActivity on every exit in onActivityResult.
	        startActivityForResult(albumIntent, 1000); 
    	} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
    }

    //把选择的相片处理后，并调用下多媒体消息发送流程。
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancel, a foreign request code or missing data all close the activity without a toast.
    	if(resultCode != RESULT_OK){
    		finishActivity(1000);
	        finish();
	        return;
    	}
    	if (requestCode != 1000) {
    		finishActivity(1000);
        	finish();
        	return; 
    	}
    	if (data == null) {
    		finishActivity(1000);
    		finish(); 
    		return; 
    	}
    	try {
			String imgPath = null;
			Uri uri = data.getData();
			ParcelFileDescriptor parcelFileDescriptor = null; //图片文件描述
	    	// True for SDK 28 and lower, except a SDK 28 build whose codename is "Q". For example,
	    	// SDK 28 with codename "REL" takes the cursor path, while SDK 29 takes the descriptor
	    	// path.
	    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !(Build.VERSION.SDK_INT == Build.VERSION_CODES.P && Build.VERSION.CODENAME.equalsIgnoreCase("Q"))) {
	    		Cursor cursor = null;
	    	    try {
	    	        String[] proj = {MediaStore.Images.Media.DATA};
	    	        cursor = getContentResolver().query(uri, proj, null, null, null);
	    	        if (cursor != null) {
	    	        	cursor.moveToFirst();
	        	        // Scans every column of the first row and keeps the last value that starts
	        	        // with "/", so a non-path value is ignored.
	        	        for (int i=0;i<cursor.getColumnCount();i++){
	                        if (cursor.getString(i).startsWith("/")) {
	                            imgPath = cursor.getString(i);
	                        }
	        	        }
	                    // The literal text "null" is treated the same as a missing path.
	                    if (imgPath == null || imgPath.trim().length()==0 || imgPath.equals("null")) {
	                    	showGetPicturefailedTips(R.string.xn_toast_getpicturefailed);
	                    	finishActivity(1000);
	    	        		finish(); 
	                    	return;
	                    }
	    	        }else{
	    	        	// With no cursor, the URI's path part is used directly as a file path, but
	    	        	// only if that file exists.
	    	        	File file = new File(uri.getPath());
	    	        	if(file!=null && file.exists()){
	    	        		imgPath = file.getAbsolutePath();
	    	        	}else{
	    	        		showGetPicturefailedTips(R.string.xn_toast_getpicturefailed);
	                    	finishActivity(1000);
	    	        		finish(); 
	                    	return;
	    	        	}
	    	        }
	    	    } catch(Exception e) {
	    	        imgPath = uri.toString().replace("file://","");
	    	    } finally {
	    	        if (cursor != null) {
	    	            cursor.close();
	    	        }
	    	    }
	    	} else {
	    		try {
	    			// The picture is re-encoded into a file named from the current millis plus
	    			// "v.jpg". If opening or decoding throws, the exception is only printed and
	    			// imgPath stays null.
	    			parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
	    			FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
	    			Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
	    			String name =  System.currentTimeMillis() + "v.jpg";
	    			imgPath =BitmapUtil.saveImg(image,name);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						//关闭文件描述
						if(parcelFileDescriptor!=null){
							 parcelFileDescriptor.close();
						}
					} catch (IOException e) {
					}
				}
			} 
	    	//压缩文件后再发送
        	String uploadfilepath = ImageCompress.compressImageFile(imgPath);
		    // The thumbnail is made from the compressed file, not the picked original.
		    String thumblocalpath = BitmapUtil.getImageThumbnail(uploadfilepath,160); 
		    PictureMessageBody chatmessage = new PictureMessageBody();
		    chatmessage.picturelocal = uploadfilepath;
		    chatmessage.picturethumblocal = thumblocalpath;
		    chatmessage.isemotion = 0;
		    XNChatSDK.getInstance().sendPictureMessage(chatmessage);
		    
		    finishActivity(1000);
		    finish(); 
		} catch (Exception e2) {
			e2.printStackTrace();
			showGetPicturefailedTips(R.string.xn_toast_sendfail);
			finishActivity(1000);
    		finish(); 
		}
    }
    
    /**
     * Decodes the whole image from a read-only descriptor and closes the descriptor before
     * returning the bitmap.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Queries only the _ID column of external images and builds one content URI per row. For
     * example, id 42 gives the external images URI followed by "/42". Each URI is logged at error
     * level.
     */
    public static List<Uri> loadPhotoFiles(Context context){
        List<Uri> photoFiles = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, null, null, null);
        while (cursor.moveToNext()){
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            Uri photoUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + File.separator + id);
            Log.e("loadPhotoFiles", "photoUri:"+photoUri);
            photoFiles.add(photoUri);
        }
        cursor.close();
        return photoFiles;
    }

    private void showGetPicturefailedTips(int strResId){
    	Toast.makeText(getBaseContext(), getResources().getString(strResId), Toast.LENGTH_SHORT).show();
    }
    
}
