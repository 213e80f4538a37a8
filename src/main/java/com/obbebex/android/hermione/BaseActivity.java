/*
 * Gives subclass activities shared setup and dialog helpers: on creation it loads server addresses
 * and ports from private preferences into a static settings object, builds a static socket factory
 * from them, keeps the screen on and caches the context the dialogs use. The list and event
 * dialogs report button or row choices as Handler messages instead of acting themselves. A wait
 * wheel is shown and hidden through a volatile flag shared between the calling thread and the UI
 * thread. Pause and resume mark global state, and one confirm dialog shuts down the whole process.
 */
package com.obbebex.android.hermione;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbebex.android.hermione.dao.HermioneDroidSettings;
import com.obbebex.android.hermione.socket.HermioneSocketFactory;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.hermionedroid.R;
import com.obbebex.hermionedroid_s3ph1r0th.ButtonListADT;
import com.obbebex.hermionedroid_s3ph1r0th.FileListADT;
import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;
import com.obbebex.hermionedroid_s3ph1r0th.SnapshotButtonListADT;
import com.obbebex.hermionedroid_s3ph1r0th.TestActivity;

public class BaseActivity extends Activity {

	/** start setting variables */
	protected static HermioneDroidSettings mSettings = new HermioneDroidSettings();
	/**
	 * Replaced in each onCreate, so every activity extending this class rebuilds the one shared
	 * factory from the settings current at its creation.
	 */
	protected static HermioneSocketFactory mSocketFactory;

	/**
	 * Set by showWaitWheel before it posts the dialog and again when the dialog shows; cleared on
	 * the UI thread when it is dismissed. While it is false, hideWaitWheel posts nothing.
	 */
	protected volatile boolean isWaitWheelRunning = false;
	
	
	View view;
	LayoutInflater inflater;
	/**
	 * Set to this activity in onCreate; the helpers that construct their own Dialog use it, so
	 * they must not run before onCreate.
	 */
	Context context;
	/**
	 * Owned by showWaitWheel and hideWaitWheel, read and replaced only inside their UI-thread
	 * runnables; null when no wait wheel is up.
	 */
	protected ProgressDialog mProgressDlg;
	@Override
	protected void onPause() {
		// Records in shared globals that the app went to the background and when; onResume
		// overwrites the same timestamp, so it holds the time of the last transition either way.
		GlobalVars.isAppPause = true;
		GlobalVars.AppPauseTime = System.currentTimeMillis();
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		GlobalVars.isAppPause = false;
		GlobalVars.AppPauseTime = System.currentTimeMillis();
		
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// load the device settings
		loadSettings();
		
		// Keeps the display from sleeping while this activity's window is visible.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		
		
		// creating a new socket factory using the device settings
		mSocketFactory= new HermioneSocketFactory(mSettings);
		context=this;
		// Cached for subclasses, taken from this activity's own context.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	

	/**
	 * Builds the title from the throwable's string form and the detail text from every stack
	 * frame, each followed by a newline and two tabs; frames a and b give "a\n\t\tb\n\t\t". It
	 * then shows them through showErrorMessage and drops any wait wheel. Both calls post to the UI
	 * thread, so worker threads may call this.
	 */
	protected void handleException(Throwable e, String message) {

		String title = "Exception Occured " + e.toString();

		String detailedMessage = "";
		StackTraceElement[] stack = e.getStackTrace();
		for (StackTraceElement s : stack) {
			detailedMessage += s.toString() + "\n\t\t";
		}

		showErrorMessage(title, message, detailedMessage);

		hideWaitWheel();
	}

	/**
	 * Posts the layout work to the UI thread, so any thread may call it. The caller supplies a
	 * fresh Dialog: requestWindowFeature has to come before setContentView and throws on a dialog
	 * whose content is already set, which the catch only prints. OK just dismisses.
	 */
	protected void showSimpleMessage(final String title, final String message, final Dialog dlg) {
		
		 runOnUiThread(new Runnable() {
	            public void run() {
	            	try
	            	{
	            		
	            		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            		dlg.setContentView(R.layout.dlg_showmsg);
	            		
	            		TextView txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
	            		txt_title.setText(title);
	            		
	            		TextView txt_content = (TextView)dlg.findViewById(R.id.d_txt_content);
	            		txt_content.setText("\n"+message+"\n");
	            		
	            		Button btn_ok = (Button)dlg.findViewById(R.id.d_btn_ok);
	            		btn_ok.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dlg.dismiss();
							}
						});
	            		
	            		dlg.show();
	            	}catch(Exception e)
	            	{
	            		e.printStackTrace();
	            	}
	            }
		 });
	}
	
	/**
	 * Builds and shows a two-button dialog directly on the calling thread, unlike the posting
	 * helpers, so it is meant for UI-thread callers. Cancel only dismisses; OK dismisses and then
	 * calls finish on the given activity from a newly started thread.
	 */
	protected void showFinishDialog(final String title, final String message,final Activity act) {
		try
		{
			// Uses the cached context, which belongs to this activity even when act is another
			// one.
			final Dialog dlg = new Dialog(context);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.dlg_okcancel);
			
			TextView txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
			txt_title.setText(title);
			
			TextView txt_content = (TextView)dlg.findViewById(R.id.d_txt_content);
			txt_content.setText("\n"+message+"\n");
			
			Button btn_ok = (Button)dlg.findViewById(R.id.d_btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					Thread th=new Thread()
					{
						public void run()
						{
							act.finish();
						}
					};
					th.start();
				}
			});
			
			Button btn_cancel = (Button)dlg.findViewById(R.id.d_btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					
				}
			});
			
			dlg.show();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}	
	
	/**
	 * Confirm dialog whose OK button tears down the whole app on a new thread and then kills the
	 * process; Cancel only dismisses. Like showFinishDialog it runs on the calling thread.
	 */
	protected void showKillAppDialog(final String title, final String message,final Activity act) {
		try
		{
			final Dialog dlg = new Dialog(context);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.dlg_okcancel);
			
			TextView txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
			txt_title.setText(title);
			
			TextView txt_content = (TextView)dlg.findViewById(R.id.d_txt_content);
			txt_content.setText("\n"+message+"\n");
			
			Button btn_ok = (Button)dlg.findViewById(R.id.d_btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					Thread th=new Thread()
					{
						public void run()
						{
							// Persists the current imaging values under "DEVICE_SETTING" with a
							// synchronous commit, which has to finish before killProcess at the
							// end ends the process.
							SharedPreferences prefs = getSharedPreferences("DEVICE_SETTING", MODE_PRIVATE);
                			SharedPreferences.Editor editor = prefs.edit();
                			editor.putInt("Depth", (int) GlobalVars.depth);
                			editor.putInt("FL", GlobalVars.fl);
                			editor.putInt("TGC1", GlobalVars.tgc[0]);
                			editor.putInt("TGC2", GlobalVars.tgc[1]);
                			editor.putInt("TGC3", GlobalVars.tgc[2]);
                			editor.putInt("TGC4", GlobalVars.tgc[3]);
                			editor.putInt("DR", GlobalVars.dr);
                			editor.commit();   
                			
                			
                			
                			// While recording, a cache file larger than recordSize megabytes stops
                			// the recording; with recordSize 100 the limit is 104,857,600 bytes.
                			// The length check runs while holding the file item's monitor.
                			if(GlobalVars.isRecording && GlobalVars.fileCacheItem!=null)
                			{
                				synchronized(GlobalVars.fileCacheItem)
	                			{
		                			long size = GlobalVars.fileCacheItem.length();
		                			if ( size >( 1024 * 1024L ) * GlobalVars.recordSize )
									{
		                				TestActivity.RecordStop(0);
									}
	                			}
                			}
							
							
							// Teardown order: send the freeze-scan command, close and clear dao,
							// clear MainAlive, close and drop the control socket, clear
							// clinicianInfo, call DicomServerDestroy, call am.finishAllActivity,
							// and only then kill the process.
							if(GlobalVars.controlSocket!=null)
	                			 GlobalVars.controlSocket.sendFreezeScanCommand();
	                		
							
							if(GlobalVars.dao != null )
						 		GlobalVars.dao.close();
						 	GlobalVars.dao = null;
	                		
	                		GlobalVars.MainAlive = false;
	                		Log.e("TimeCheck", "GlobalVars.MainAlive:" + GlobalVars.MainAlive);
	                		if(GlobalVars.controlSocket!=null)
	                			GlobalVars.controlSocket.setClose(true);
	                		GlobalVars.controlSocket = null;
	                		GlobalVars.clinicianInfo = null;
		            		
		            		GlobalVars.jni.DicomServerDestroy();
	                		
	                		/********************************************************************
	                		** send message to all views + activities 
	                		********************************************************************/
	                		GlobalVars.am.finishAllActivity();
	                		

		        			// Ends this process outright; nothing after this line in the thread
		        			// runs.
		        			android.os.Process.killProcess(android.os.Process.myPid());
						}
					};
					th.start();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
			
			Button btn_cancel = (Button)dlg.findViewById(R.id.d_btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					
				}
			});
			
			dlg.show();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shorthand for the full form with cancelable set to true, so the back key can cancel the
	 * dialog.
	 */
	protected void showEventDialog(final String title, final String message,
			final String ok,final String cancel,
			final int ok_event, final int cancel_event,
			final Handler handler, final Dialog dlg) {
		showEventDialog(title,message,ok,cancel,ok_event,cancel_event,handler,dlg,true);	
	}

	
	/**
	 * Fills a caller-supplied fresh dialog with title, message and custom button labels on the
	 * calling thread. Neither button dismisses the dialog; each only sends its event code to the
	 * handler, so the handler must dismiss it.
	 */
	protected void showEventDialog(final String title, final String message,
			final String ok,final String cancel,
			final int ok_event, final int cancel_event,
			final Handler handler, final Dialog dlg, boolean cancelable ) {
		try
		{
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.dlg_okcancel);
			dlg.setCancelable(cancelable);
			
			
			TextView txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
			txt_title.setText(title);
			
			TextView txt_content = (TextView)dlg.findViewById(R.id.d_txt_content);
			txt_content.setText("\n"+message+"\n");
			
			Button btn_ok = (Button)dlg.findViewById(R.id.d_btn_ok);
			btn_ok.setText(ok);
			btn_ok.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(ok_event);
				}
			});
			
			Button btn_cancel = (Button)dlg.findViewById(R.id.d_btn_cancel);
			// The cancel button appears only when a label is given and cancel_event is below 9999;
			// a null label or an event of 9999 or more hides it and leaves OK alone. Label "No"
			// with event 5 shows it, while event 9999 hides it.
			if(cancel!=null && cancel_event<9999)
			{
				btn_cancel.setText(cancel);
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						handler.sendEmptyMessage(cancel_event);
					}
				});
			}else
			{
				btn_cancel.setVisibility(View.GONE);
			}
			
			dlg.show();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the UI thread a list dialog over the given adapter. Tapping a row sends a message
	 * with what set to ok_event and arg1 set to the row position, so the third row gives arg1 2;
	 * cancel sends cancel_event. Nothing here dismisses the dialog, so the handler must.
	 */
	protected void showListDialog(final String title, final String cancel,
			final int ok_event,final int cancel_event,final Handler handler,
			final Dialog dlg, final ButtonListADT adapter) {
		 runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg.setContentView(R.layout.dlg_showlist);					
					
					TextView txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
					txt_title.setText(title);
					
					ListView list = (ListView) dlg.findViewById(R.id.d_list);
					
					list.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View itemView, int position,
								long itemId) {
							Message msg = new Message();
							msg.what = ok_event;
							msg.arg1 = position;
							handler.sendMessage(msg);
						}
					});					
					
					Button btn_cancel = (Button)dlg.findViewById(R.id.d_btn_cancel);
					btn_cancel.setText(cancel);
					btn_cancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							handler.sendEmptyMessage(cancel_event);
						}
					});
					
					dlg.show();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		 });
		
	}
    
	/**
	 * Same row and cancel messaging as showListDialog but for any BaseAdapter; the outer catch
	 * wraps only the posting call and discards what it catches.
	 */
	protected void showWorkListDialog(final String title, final String cancel,
			final int ok_event,final int cancel_event,final Handler handler,
			final Dialog dlg, final BaseAdapter adapter) {
		try
		{
			 runOnUiThread(new Runnable() {
				public void run() {
					try
					{
						dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dlg.setContentView(R.layout.dlg_showlist);					
						
						TextView txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
						txt_title.setText(title);
						
						ListView list = (ListView) dlg.findViewById(R.id.d_list);
						
						list.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View itemView, int position,
									long itemId) {
								Message msg = new Message();
								msg.what = ok_event;
								msg.arg1 = position;
								handler.sendMessage(msg);
							}
						});					
						
						Button btn_cancel = (Button)dlg.findViewById(R.id.d_btn_cancel);
						btn_cancel.setText(cancel);
						btn_cancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								handler.sendEmptyMessage(cancel_event);
							}
						});
						
						dlg.show();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			 });
		}catch(Exception ex)
		{			
		}
	}    
	
	/**
	 * Same as showWorkListDialog, typed for SnapshotButtonListADT adapters.
	 */
	protected void showPlayListDialog(final String title, final String cancel,
			final int ok_event,final int cancel_event,final Handler handler,
			final Dialog dlg, final SnapshotButtonListADT adapter) {
		try
		{
			 runOnUiThread(new Runnable() {
				public void run() {
					try
					{
						dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dlg.setContentView(R.layout.dlg_showlist);					
						
						TextView txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
						txt_title.setText(title);
						
						ListView list = (ListView) dlg.findViewById(R.id.d_list);
						
						list.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						
						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View itemView, int position,
									long itemId) {
								Message msg = new Message();
								msg.what = ok_event;
								msg.arg1 = position;
								handler.sendMessage(msg);
							}
						});					
						
						Button btn_cancel = (Button)dlg.findViewById(R.id.d_btn_cancel);
						btn_cancel.setText(cancel);
						btn_cancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								handler.sendEmptyMessage(cancel_event);
							}
						});
						
						dlg.show();
					}catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			 });
		}catch(Exception ex)
		{			
		}
	}     
	
	/**
	 * Same as showListDialog, typed for FileListADT adapters; row taps report the position in arg1
	 * and cancel sends cancel_event.
	 */
	protected void showFileListDialog(final String title, final String cancel,
			final int ok_event,final int cancel_event,final Handler handler,
			final Dialog dlg, final FileListADT adapter) {
		 runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg.setContentView(R.layout.dlg_showlist);					
					
					TextView txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
					txt_title.setText(title);
					
					ListView list = (ListView) dlg.findViewById(R.id.d_list);
					
					list.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View itemView, int position,
								long itemId) {
							Message msg = new Message();
							msg.what = ok_event;
							msg.arg1 = position;
							handler.sendMessage(msg);
						}
					});					
					
					Button btn_cancel = (Button)dlg.findViewById(R.id.d_btn_cancel);
					btn_cancel.setText(cancel);
					btn_cancel.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							handler.sendEmptyMessage(cancel_event);
						}
					});
					
					dlg.show();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		 });
	}
	
	
	
	/**
	 * Posts to the UI thread a one-button message dialog labelled Close; pressing it dismisses the
	 * dialog and finishes this activity, not any other.
	 */
	protected void showCloseDialog(final String title, final String message) {
		 runOnUiThread(new Runnable() {
			public void run() {
				try
				{
					final Dialog dlg = new Dialog(context);
					dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dlg.setContentView(R.layout.dlg_showmsg);
					
					TextView txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
					txt_title.setText(title);
					
					TextView txt_content = (TextView)dlg.findViewById(R.id.d_txt_content);
					txt_content.setText("\n"+message+"\n");
					
					Button btn_ok = (Button)dlg.findViewById(R.id.d_btn_ok);
					btn_ok.setText("Close");
					btn_ok.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dlg.dismiss();
							finish();
						}
					});
					
					dlg.show();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		 });
	}	
	
	/**
	 * Shows a button-less progress layout on the calling thread; it goes away only through the
	 * caller's dismiss or, when b_cancellable is true, a user cancel.
	 */
	protected void showProgressDialog(final String title, final String message,final Dialog dlg, boolean b_cancellable) {
		try
		{
			dlg.setCancelable(b_cancellable);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.dlg_progress);
			
			TextView txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
			txt_title.setText(title);
			
			TextView txt_content = (TextView)dlg.findViewById(R.id.d_txt_content);
			txt_content.setText("\n"+message+"\n");
			
			
			dlg.show();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Posts to the UI thread an alert with the title, the message and, as its custom view, a
	 * multi-line text of detailedMessage at size 15. It is not cancelable, so the OK button, whose
	 * click dismisses the dialog by default while its listener does nothing more, is the only way
	 * out.
	 */
	protected void showErrorMessage(final String title, final String message,
			final String detailedMessage) {
		
		 runOnUiThread(new Runnable() {
	            public void run() {
	            	try
	            	{
	            		
	            		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	            				BaseActivity.this);

	            		TextView details = new TextView(BaseActivity.this);
	            		details.setSingleLine(false);
	            		details.setText(detailedMessage);
	            		details.setTextSize(15);

	            		alertDialogBuilder.setView(details);
	            		alertDialogBuilder.setTitle(title);

	            		// set dialog message
	            		alertDialogBuilder.setMessage(message).setCancelable(false)
	            				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            					public void onClick(DialogInterface dialog, int id) {
	            						
	            					}
	            				});

	            		// create alert dialog
	            		AlertDialog alertDialog = alertDialogBuilder.create();

	            		// show it
	            		alertDialog.show();


	            	}catch(Exception e)
	            	{
	            		e.printStackTrace();
	            	}
	            }
		 });
	}

	/**
	 * Reads the control and data server addresses and ports from the private "hermione"
	 * preferences into the static mSettings, using built-in defaults for any key not yet stored.
	 * onCreate calls it before building the socket factory, so the factory sees these values;
	 * saveSettings writes the same four keys back.
	 */
	public void loadSettings() {

		SharedPreferences settings = getSharedPreferences(
				"hermione",
				Activity.MODE_PRIVATE);

		// getting from preferences or assigning default ip adresses
		mSettings.setmControlServerIp(settings.getString(
				GlobalConstants.SETTINGS_CONTROL_IP_SERVERNAME,
				"192.168.10.1"));

		mSettings.setmControlServerPort(settings.getInt(
				GlobalConstants.SETTINGS_CONTROL_PORT,
				1234));

		mSettings.setmDataServerIp(settings.getString(
				GlobalConstants.SETTINGS_DATA_IP_SERVERNAME,
				"192.168.10.1"));

		mSettings.setmDataServerPort(settings.getInt(
				GlobalConstants.SETTINGS_DATA_PORT,
				1235));

	}

	/**
	 * Writes the four server fields of mSettings to the "hermione" preferences under the keys
	 * loadSettings reads; commit is synchronous, so a later loadSettings sees the new values.
	 */
	public void saveSettings() {

		SharedPreferences settings = getSharedPreferences(
				"hermione",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(GlobalConstants.SETTINGS_CONTROL_IP_SERVERNAME,
				mSettings.getmControlServerIp());

		editor.putInt(GlobalConstants.SETTINGS_CONTROL_PORT,
				mSettings.getmControlServerPort());

		editor.putString(GlobalConstants.SETTINGS_DATA_IP_SERVERNAME,
				mSettings.getmDataServerIp());

		editor.putInt(GlobalConstants.SETTINGS_DATA_PORT,
				mSettings.getmDataServerPort());

		editor.commit();
	}
	
	
	/**
	 * creates / shows a new progress dialog ( Wait Wheel ) which cannot be canceled by the user
	 * 
	 * @param title the progress dialog title
	 * @param message the progress dialog message
	 */
	protected void showWaitWheel( final String title, final String message) {
		// Set before posting, so a hideWaitWheel called right after on this thread still posts its
		// dismiss even if the show has not run yet; both runnables run in posting order on the UI
		// thread, so the hide follows the show.
		isWaitWheelRunning = true;
		runOnUiThread(new Runnable() {
			public void run() {
				
				isWaitWheelRunning = true;
				// Dismisses a wheel left from an earlier call so only one is on screen and the
				// field never loses track of a shown dialog.
				if( mProgressDlg != null )
					mProgressDlg.dismiss();
				// Indeterminate progress; ProgressDialog.show already displays it.
				mProgressDlg = ProgressDialog.show(BaseActivity.this, title, message, true);
				mProgressDlg.show();
			}
		});
	}

	/**
	 * hides / removes the progress dialog
	 */
	protected void hideWaitWheel() {
		
		// Checked on the calling thread; if no show has set the flag, nothing is posted and any
		// dialog stays as it is.
		if( isWaitWheelRunning ) {
			runOnUiThread(new Runnable() {
				public void run() {
					if( mProgressDlg != null ) {
						mProgressDlg.dismiss();
						mProgressDlg = null;
					}
					// Cleared only after the dismiss, inside the UI runnable, so a show posted
					// later sets it again before its dialog appears.
					isWaitWheelRunning = false;
				}
			});
		}
		
		
	}
	
	/**
	 * Posts a long toast to the UI thread, so worker threads can call it.
	 */
	public void sayToast(final String string) {
		
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseActivity.this, string, Toast.LENGTH_LONG).show();
			}
		});
		
	}

	protected void onCreate(Bundle savedInstanceState, Handler control) {
	}

	/**
	 * progress dialog whose message text can be updated through its handler (what == 0, obj = text)
	 */
	public class PmsgDialog extends Dialog {
		Button btn_ok;
		/**
		 * The no-argument Handler constructor binds it to the Looper of the thread that builds the
		 * dialog, so text updates run on that thread.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// String concatenation turns any obj into text; a null obj shows as "null".
					txt_content.setText("" + msg.obj);
					break;
				default:
					break;
				}
			}
		};
		TextView txt_title;
		TextView txt_content;

		/**
		 * Builds and shows the passed dlg rather than this dialog itself, and keeps dlg's title
		 * and content views so the handler updates dlg's text. b sets whether the user can cancel
		 * it.
		 */
		public PmsgDialog(Context context, String title, String message, Dialog dlg, boolean b) {
			super(context);
			dlg.setCancelable(b);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.dlg_progress);
			
			txt_title = (TextView)dlg.findViewById(R.id.d_txt_title);
			txt_title.setText(title);
			
			txt_content = (TextView)dlg.findViewById(R.id.d_txt_content);
			txt_content.setText("\n"+message+"\n");
			
			dlg.show();
		}

		/**
		 * Callers send what 0 with the new text in obj to change the message.
		 */
		public Handler getHandler() {
			return handler;
		}
	}
}
