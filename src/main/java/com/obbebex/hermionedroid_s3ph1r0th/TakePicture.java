/*
 * Shows a live camera preview, takes a JPEG when the save button is pressed, turns it by an angle
 * worked out from the display rotation and screen class, writes it under the app's files directory
 * and returns its path as the activity result. onCreate sorts the screen into GlobalVars.devType
 * (0, 1 or 2) and locks the orientation, and devType then picks the angle tables in the preview
 * and picture code. The inner surface view opens the camera in surfaceCreated, sets size and
 * orientation in surfaceChanged and frees it in surfaceDestroyed; capture does nothing while no
 * camera is open. The fields r and isBack are shared between the preview code and the picture
 * callback.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class TakePicture extends Activity {
	Context context;
	String pid;
	/**
	 * surfaceChanged and changeCamera store the preview orientation here; the picture callback
	 * assigns its own angle before reading it.
	 */
	int r;
	/**
	 * Starts true because surfaceCreated calls Camera.open() with no id, which opens the first
	 * back-facing camera; changeCamera flips it, and the picture callback reads it.
	 */
	boolean isBack = true;
	public static String IMAGE_FILE = "capture.jpg";

	@Override
	protected void onResume() {
		super.onResume();

		// Metrics are read again on every resume; both branches pass the shorter side to
		// getDefaultScale, so a 1920x1080 display passes 1080.
		GlobalVars.currentAct = this;
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);

		if (GlobalVars.devType == 2) {
			if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels) {
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			} else {
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		} else {
			if (GlobalVars.metrics.widthPixels > GlobalVars.metrics.heightPixels) {
				GlobalVars.getDefaultScale(GlobalVars.metrics.heightPixels);
			} else {
				GlobalVars.getDefaultScale(GlobalVars.metrics.widthPixels);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activiti_camera);
		GlobalVars.am.addActivity(this);
		context = this;
		
		GlobalVars.metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GlobalVars.metrics);
		GlobalVars.density = GlobalVars.metrics.density;
		GlobalVars.densityDPI = GlobalVars.metrics.densityDpi;
		
		// The mask keeps only the screen-size bits: xlarge gives devType 0 and large gives 1, both
		// sensor landscape; any other size, undefined included, gives 2 in sensor portrait.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                // larger screen device
                this.setRequestedOrientation(
                		ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);//land
                GlobalVars.devType = 0;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // large screen device
            	this.setRequestedOrientation(
                		ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);//land
            	GlobalVars.devType = 1;
                break;
            default:
            	this.setRequestedOrientation(
                		ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            	GlobalVars.devType = 2;
        }
		
		// The view casts the outer context field to Activity when it reads the display rotation,
		// so context must be set above before any surface callback runs.
		final CameraSurfaceView cameraView = new CameraSurfaceView(getApplicationContext());

		FrameLayout preview = (FrameLayout) findViewById(R.id.previewFrame);
		preview.addView(cameraView);


		Button cancel = (Button) findViewById(R.id.cancelCamera);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GlobalVars.pausetime = System.currentTimeMillis();
				finish();
			}
		});
		
		Button saveBtn = (Button) findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The boolean capture returns is ignored, so a press while no camera is open
				// leaves the screen as it is.
				cameraView.capture(new Camera.PictureCallback() {
					public void onPictureTaken(byte[] data, Camera camera) {
						try {
							final BitmapFactory.Options options = new BitmapFactory.Options();
							// Decodes at half width and half height, so a 4000x3000 JPEG becomes
							// 2000x1500.
							options.inSampleSize = 2;
							final Bitmap decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
								final int width = decodedBitmap.getWidth();
								final int height = decodedBitmap.getHeight();
								
								int degrees = 0;
								final Matrix matrix = new Matrix();
								int rotation = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();
								
								// Portrait devices map ROTATION_0 to 45 and ROTATION_90 to 0; the
								// others map each rotation to its own angle (0, 90, 180, 270).
								if(GlobalVars.devType == 2){
									switch (rotation) {
						            case Surface.ROTATION_0: degrees = 45; break;
						            case Surface.ROTATION_90: degrees = 0; break;
						            case Surface.ROTATION_180: degrees = 180; break;
						            case Surface.ROTATION_270: degrees = 270; break;
						            }
								}else{
									switch (rotation) {
						            case Surface.ROTATION_0: degrees = 0; break;
						            case Surface.ROTATION_90: degrees = 90; break;
						            case Surface.ROTATION_180: degrees = 180; break;
						            case Surface.ROTATION_270: degrees = 270; break;
						            }
								}
								

								int result;
								
								result = degrees;
								
								r = result;

								Log.e("TimeCheck", "11 degrees:"+degrees+"  rotation:"+rotation+"  r:"+r);
								
								// For the back camera the angle is applied twice, once about the
								// origin and once about the centre; createBitmap places the result
								// inside its bounding box, so r = 90 gives a net turn of 180
								// degrees, while the front camera gets one turn of r.
								if (isBack)
									matrix.postRotate(r);
								final Bitmap outputBitmap;
								if (r != 0) {
									matrix.postRotate(r, width / 2, height / 2);
									outputBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, width, height, matrix, true);
								}
								else {
									// A mutable copy is made so that the output is a separate
									// bitmap from the decoded one, which is recycled next.
									outputBitmap = decodedBitmap.copy(decodedBitmap.getConfig(), true);
								}

								decodedBitmap.recycle();

								// The pid extra becomes the file-name prefix; if it is absent,
								// string concatenation writes it as "null".
								String pid = getIntent().getStringExtra("pid");
								String temp = SaveBitmapToFileCache(outputBitmap, pid);
								
								Bundle extra = new Bundle();
								extra.putString("path", temp);
								
								Intent it = new Intent();
								it.putExtras(extra);
								
								// RESULT_OK only when a path came back; otherwise the "path" extra
								// is null and RESULT_CANCELED is set.
								setResult(temp != null ? RESULT_OK : RESULT_CANCELED, it);
								GlobalVars.pausetime = System.currentTimeMillis();
								finish();
						} catch (final Exception e) {
				            Log.e("SampleCapture", "Failed to insert image.", e);
				        }
					}
				});
			}
		});
	}
	/**
	 * Writes the bitmap to <filesDir>/<prefix>_profile_<millis>.jpg at JPEG quality 100. Returns
	 * null when opening or writing the file failed.
	 */
	private String SaveBitmapToFileCache(Bitmap bitmap, String strFilePath) 
    { 
        String bgFilePath = this.getFilesDir().getAbsolutePath()+"/";
        File filePath = new File(bgFilePath);
        File fileCacheItem = new File(bgFilePath + strFilePath + "_profile_" + System.currentTimeMillis() + ".jpg");

        OutputStream out = null; 
        Log.i("dirPath", bgFilePath+"");
        Log.i("filePath.exists()", filePath.exists()+"");
        Log.i("fileCacheItem.getAbsoluteFile()", fileCacheItem.getAbsoluteFile()+"");

    	// The result of mkdirs is not checked; a failure shows up as an exception when the stream
    	// is opened.
    	if(!filePath.exists() ){
    		filePath.mkdirs();
        }

        try 
        { 
        	Log.i("fileCacheItem.exists()", fileCacheItem.exists()+"");
        	if(fileCacheItem.exists()){
        		// The log arguments make calls of their own, so delete runs up to three times and
        		// createNewFile twice; the second createNewFile returns false because the file
        		// then exists.
        		Log.i("fileCacheItem.delete()", fileCacheItem.delete()+"");
        		fileCacheItem.delete();
        		Log.i("fileCacheItem.delete()", fileCacheItem.delete()+"");
        	}
        	Log.i("\tfileCacheItem.createNewFile();", fileCacheItem.createNewFile()+"");
        	fileCacheItem.createNewFile();
        	
            out = new FileOutputStream(fileCacheItem); 
            // When compress reports failure, null is returned, and the finally block still closes
            // the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                return null;
            }
        }
        catch (Exception e) 
        { 
            e.printStackTrace(); Log.i("bgFilePath", "Exception");
            return null;
        }
        finally 
        { 
            // the stream stays null when the file could not be opened
            if (out != null) {
                try {
                    out.close(); Log.i("out.close()", "  ");
                }
                catch (IOException e) {
                	Log.i("bgFilePath", "Exception");
                	e.printStackTrace();
                }
            }
        } 
        Log.i("fileCacheItem.exists()", fileCacheItem.exists()+"");
        return fileCacheItem.getAbsolutePath(); 
    } 
	
	@Override
	protected void onDestroy() {
		// The time is taken before super.onDestroy, as on cancel and save.
		GlobalVars.pausetime = System.currentTimeMillis();
		super.onDestroy();
	}

	/**
	 * Inherited Directly from the Surface View, SurfaceHolder.Callback
	 */
	private class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

		private SurfaceHolder mHolder;
		/**
		 * Null until surfaceCreated and again after surfaceDestroyed; capture checks this field.
		 */
		private Camera camera = null;

		public CameraSurfaceView(Context context) {
			super(context);
			// Moreover we will connect the Surfaceholder to our SurfaceObject. For that firstly we will have to get the SurfaceHolder using its getHolder method and then with the addCallback method we will connect the created callback to the SurfaceHolder.
			mHolder = getHolder();
			mHolder.addCallback(this);
			// Older platform versions need this surface type for a camera preview.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			camera = Camera.open();

			try {
				camera.setPreviewDisplay(mHolder);
			}
			catch (final Exception e) {
				Log.e("CameraSurfaceView", "Failed to set camera preview.", e);
			}
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Camera.Parameters params = camera.getParameters();
			
			final List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			// The first size the driver lists is used, with no match to the view's width and
			// height.
			final Camera.Size size = sizes.get(0);
			params.setPreviewSize(size.width, size.height);
			camera.setParameters(params);
			
			int degrees = 0;
			int rotation = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();

			// On xlarge screens the table is offset by 90, so ROTATION_270 gives 360.
			if(GlobalVars.devType == 0){
				switch (rotation) {
	            case Surface.ROTATION_0: degrees = 90; break;
	            case Surface.ROTATION_90: degrees = 180; break;
	            case Surface.ROTATION_180: degrees = 270; break;
	            case Surface.ROTATION_270: degrees = 360; break;
	            }
			}else if(GlobalVars.devType == 1){
				switch (rotation) {
	            case Surface.ROTATION_0: degrees = 0; break;
	            case Surface.ROTATION_90: degrees = 90; break;
	            case Surface.ROTATION_180: degrees = 180; break;
	            case Surface.ROTATION_270: degrees = 270; break;
	            }
			}else{
				switch (rotation) {
	            case Surface.ROTATION_0: degrees = 0; break;
	            case Surface.ROTATION_90: degrees = 90; break;
	            case Surface.ROTATION_180: degrees = 180; break;
	            case Surface.ROTATION_270: degrees = 270; break;
	            }
			}
			Log.e("TimeCheck", "devtype: "+GlobalVars.devType+" degrees:"+degrees+"  rotation:"+rotation+"  r:"+r);
			
			int result;
			
			// Adding 360 keeps the dividend non-negative. For example, portrait at ROTATION_0
			// gives degrees 0 and result 90, xlarge at ROTATION_0 gives 90 and result 0, and
			// xlarge at ROTATION_270 gives 360 and result 90.
			result = (90 - degrees + 360) % 360;
				
			camera.setDisplayOrientation(result);
			r = result;
			
			// The preview starts only after the size and orientation are set.
			camera.startPreview();
		}
		

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing lets the next surfaceCreated open the camera again, and nulling makes
			// capture return false until then.
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		/**
		 * Switches between the front and back cameras.
		 */
		public void changeCamera() {
			// The open camera is released first, since Camera.open throws while the camera is
			// held.
			camera.stopPreview();
			camera.release();
			if (isBack) {
				isBack = false;
				camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			}
			else {
				isBack = true;
				camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			}

			try {
				camera.setPreviewDisplay(mHolder);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			Camera.Parameters params = camera.getParameters();
			final List<Camera.Size> sizes = params.getSupportedPreviewSizes();
			final Camera.Size size = sizes.get(0);
			params.setPreviewSize(size.width, size.height);
			camera.setParameters(params);
			
			int degrees = 0;
			int rotation = ((Activity)context).getWindowManager().getDefaultDisplay().getRotation();

			// Both landscape classes use the table offset by 90 here, so with devType 1 at
			// ROTATION_90, degrees is 180 and the result is 270.
			if(GlobalVars.devType != 2){
				switch (rotation) {
	            case Surface.ROTATION_0: degrees = 90; break;
	            case Surface.ROTATION_90: degrees = 180; break;
	            case Surface.ROTATION_180: degrees = 270; break;
	            case Surface.ROTATION_270: degrees = 360; break;
	            }
			}else{
				switch (rotation) {
	            case Surface.ROTATION_0: degrees = 0; break;
	            case Surface.ROTATION_90: degrees = 90; break;
	            case Surface.ROTATION_180: degrees = 180; break;
	            case Surface.ROTATION_270: degrees = 270; break;
	            }
			}
			

			int result;

			result = (90 - degrees + 360) % 360;
				
			camera.setDisplayOrientation(result);
			r = result;
			
			camera.startPreview();
		}
		
		public boolean capture(Camera.PictureCallback handler) {
			if (camera != null) {
				// The arguments are shutter, raw and JPEG callbacks, so the handler gets JPEG
				// bytes, which the save callback decodes.
				camera.takePicture(shutterCallback, null, handler);
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * Runs at the moment of capture and plays AudioManager sound effect 4.
	 */
	private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			final AudioManager audo = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audo.playSoundEffect(4);
		}
	};
}
