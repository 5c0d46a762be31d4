/*
 * Opens a device camera by facing, shows its preview in a SurfaceView, and rotates, compresses or
 * saves captured image bytes. CameraView ties the camera's life to its surface: creating the
 * surface opens the camera and attaches it turned 90 degrees, a surface change starts the preview,
 * and destroying the surface stops and releases it. rotateBitmap, compressBitmap and saveFile are
 * separate byte helpers. Each catches its own exceptions and returns null, or an empty array in
 * one case, instead of throwing.
 */
package net.ralrivel.alioth.module.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraUtils {

	/**
	 * These are the accepted values for the type argument of openCamera; any other value makes it
	 * return null.
	 */
	public static final int FRONT = 1;
	public static final int BACK = 2;
	
	/**
	 * 获取Camera实例 
	 * @return
	 */

	@SuppressLint("NewApi")
	public static Camera openCamera(int type) {
		
		int frontIndex = -1;  
	    int backIndex = -1;  
	    int cameraCount = Camera.getNumberOfCameras();
	    Camera.CameraInfo info = new Camera.CameraInfo();  
        // When several cameras share a facing, the later index wins. For cameras back 0, front 1
        // and back 2, BACK opens index 2.
        for (int cameraIndex = 0; cameraIndex < cameraCount; cameraIndex ++) {  
            Camera.getCameraInfo(cameraIndex, info);  
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {  
            	frontIndex = cameraIndex;  
            } else if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {  
            	backIndex = cameraIndex;  
            }  
        }

        if(type == FRONT && frontIndex != -1){
        	return Camera.open(frontIndex);  
        }else if(type == BACK && backIndex != -1){
        	return Camera.open(backIndex);  
        }
        
        // Reached when no camera has the requested facing, or when type is neither FRONT nor BACK.
        return null;
	}
	
	
	public static class CameraView extends SurfaceView{
		private SurfaceHolder holder = null;
		private Camera mCamera;
		private int mType;
		
		public CameraView(Context context,int type) {
			super(context);
			holder = getHolder();
			mType = type;
			holder.addCallback(new SurfaceHolder.Callback() {
				
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					release();
					
				}
				
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					// The camera is opened only once the surface exists, because setPreviewDisplay
					// needs a holder that already has a surface.
					mCamera = openCamera(mType);
					// No camera with this facing: the preview stays empty.
					if (mCamera == null) {
						return;
					}
					try {
						// A fixed 90-degree turn, applied to either facing whatever the device's
						// rotation.
						mCamera.setDisplayOrientation(90);
						mCamera.setPreviewDisplay(holder);
					} catch (IOException exception) {
						mCamera.release();
					}
				}
				
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
					if (mCamera == null) {
						return;
					}
					Camera.Parameters params  = mCamera.getParameters();
					// Writes the parameters back unchanged before startPreview; the width and
					// height are not applied.
					mCamera.setParameters(params);
					mCamera.startPreview();
					
				}
			});
		}
		public Camera getCamera(){
			return mCamera;
		}
		
		public void release(){
			// Any exception, such as a NullPointerException when no camera was opened, is
			// swallowed, so release can be called more than once.
			try {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			} catch (Exception e) {
			}
		}
	}
	
	public static byte[] rotateBitmap(Context context, byte[] data,int rotation) {
		ByteArrayOutputStream baos = null;
		Bitmap bitmap = null;
		byte[] newData = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Only portrait orientation rotates. In landscape newData stays null, so callers get
            // null instead of the original bytes.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 竖屏时按指定角度旋转
                Matrix matrix = new Matrix();
				matrix.reset();
				matrix.postRotate(rotation);
                // The filter flag smooths the rotated pixels. With rotation 90, a 640x480 image
                // becomes 480x640.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                		bitmap.getHeight(), matrix, true);
                baos = new ByteArrayOutputStream();
                // Encodes as PNG whatever the input format was, so the result is lossless and can
                // be larger than the input.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                newData = baos.toByteArray();
            }
        } catch (Exception e) {
            
        }finally{
        	// Recycles the rotated bitmap after its bytes have been copied out.
        	if(null != bitmap && !bitmap.isRecycled()){
        		bitmap.recycle();
        	}
        	if(null != baos ){
        		try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        	}
        }
        return newData;
    }
	
	public static byte[] compressBitmap(Context context, byte[] data) {
		ByteArrayOutputStream baos = null;
		byte[] newData = null;
        try {
            // If decoding yields null, compress throws after baos already exists, so the method
            // returns an empty array. It returns null only when data itself is null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            baos = new ByteArrayOutputStream();
            // Quality 50 of 100 trades detail for a smaller size.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        }catch(Exception ex){
        	ex.printStackTrace();
        }
        finally{
        	if(null != baos){
        		try {
	            	baos.close();
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
        	}
        }
        if(null != baos){
        	// Reading after close works because closing a ByteArrayOutputStream does not affect
        	// its contents.
        	newData = baos.toByteArray();
        }
        return newData;
    }
	
	/**
	 * Always writes to the same file, overwriting the previous capture. Returns null when the
	 * write fails.
	 */
	public static String saveFile(byte[] data){
		String fileName = null;
		FileOutputStream fos = null;
		try {
            // Files go under alioth/temp on primary external storage. If mkdirs fails, opening the
            // stream throws and the method returns null.
            String path = Environment.getExternalStorageDirectory() + "/alioth/temp/";
            fileName = path + "alioth_camera.jpg";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path, "alioth_camera.jpg");
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
        	if(null != fos ){
        		try {
					fos.close();
				} catch (Exception e) {
				}
        	}
        }
        return fileName;
	}
}
