/*
 * A dialog that lets the user browse directories and return one of them. The constructor loads the
 * layout, lists the starting path with getDir and shows itself. getDir rebuilds the shared
 * mFilelist and wraps it in a new FileListADT. Tapping a readable folder moves into it. Create
 * opens a second dialog that makes a subfolder of mCurrFile. OK sends mCurrFile back to the
 * caller's handler. A single onClick serves the buttons of both dialogs by comparing view
 * identity; the create-dialog buttons stay null until showCreate runs.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obbebex.android.hermione.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDialog extends Dialog implements View.OnClickListener {

	List<File> mFilelist;

	File mCurrFile;

	ListView fileListView;
	TextView txt_path;
	
	Button btn_create;
	Button btn_ok;
	Button btn_cancel;

	Context ctx;

	FileListADT fileADT;
	Handler returnHandler;
	Handler handler;
	Dialog mDlg;

	TextView txt_title;
	String CreateFileName;

	int isDicom = 0;

	public FileDialog(Handler _returnHandler, Context context, String title,
			Dialog dlg, boolean doDicom, String _path) {
		super(context);
		// Each FileListADT is given this handler as the target for the messages it posts.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				int what = msg.what;
			}
		};

		ctx = context;
		returnHandler = _returnHandler;

		mFilelist = new ArrayList<File>();
		mDlg = dlg;

		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.dlg_filelist);

		txt_title = (TextView)findViewById(R.id.d_txt_title);
		txt_title.setText(title);


		path = _path;

		fileListView = (ListView) findViewById(R.id.d_list);
		fileListView.setOnItemClickListener(mItemClickListener);
		
		getDir(path);
		

		txt_path = (TextView) findViewById(R.id.d_txt_path);
		// The path label starts at "/" whatever _path is; it is only updated when the user taps a
		// folder.
		txt_path.setText("/");
		
		btn_create = (Button) findViewById(R.id.d_btn_create);
		btn_ok = (Button) findViewById(R.id.d_btn_ok);
		btn_cancel = (Button) findViewById(R.id.d_btn_cancel);

		btn_cancel.setOnClickListener(this);
		btn_create.setOnClickListener(this);
		btn_ok.setOnClickListener(this);

		if(doDicom ==true){
			isDicom = 1;
		}
		
		show();
	}

	//en - get file list
//ko - 파일 리스트 가져오기
	void getDir(String dirPath) {

		mFilelist.clear();

		File f = new File(dirPath);
		File[] files = f.listFiles();
		// listFiles returns null when the path is not a readable directory, so an empty array
		// keeps the sort and the loop valid.
		if (files == null) {
			files = new File[0];
		}
		// File ordering compares pathnames, so subfolders appear in pathname order.
		Arrays.sort(files, 0, files.length);

		// Index 0 is always the parent directory; the adapter shows it as "../", and tapping it
		// moves up a level.
		mFilelist.add(new File(f.getParent())); // 상위 디렉토리

		mCurrFile = f;

		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			if (file.isDirectory() && !file.isHidden()) {
				mFilelist.add(file);
			}
		}

		// A new adapter is built on every call, but it wraps the same mFilelist object that was
		// just refilled.
		fileADT = new FileListADT(ctx, R.layout.file_row, mFilelist, handler);

		fileListView.setAdapter(fileADT);

		fileADT.notifyDataSetChanged();
	}

	//en - item click event
//ko - 아이템 클릭 이벤트
	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			final File file = mFilelist.get(position);
			
			if (file.isDirectory()) {
				if (file.canRead()) {
					// Tapping the entry that equals the external storage's parent only resets the
					// label and does not navigate. For example, from /storage/emulated/0, "../"
					// points to /storage/emulated and the listing stays where it is.
					if(file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getParent())){
						Log.e("TimeCheck", "1 ");
						txt_path.setText("/");
					}else{
						txt_path.setText(""+file.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(),""));
						
						if(file.getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
							Log.e("TimeCheck", "2 ");
							txt_path.setText("/");
						}

						getDir(mFilelist.get(position).getAbsolutePath());
					}
				} else {
					new AlertDialog.Builder(ctx)
							.setTitle(
									ctx.getString(R.string.DLG_MSG_CANT_SELECT_HEAD)
											+ file.getName()
											+ ctx.getString(R.string.DLG_MSG_CANT_SELECT_TAIL))
							.setPositiveButton(ctx.getString(R.string.BTN_OK), null)
							.show();
				}
			}
		}
	};

	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onClick(View v) {

		if (v == btn_cancel) {

			dismiss();
		} else if (v == btn_create) {
			showCreate();
		} else if (v == btn_Createok) {
			
			CreateFileName = "";
			CreateFileName += edt_content.getText().toString();
			
			mImm.hideSoftInputFromWindow(edt_content.getWindowToken(), 0);

			// The new folder goes into the directory currently shown. An empty name resolves to
			// that directory itself, which exists, so the "already exists" alert appears.
			File file = new File(mCurrFile.getAbsolutePath() + "/" + CreateFileName);

			 if(!file.exists()) {
				 
				 Log.e("TimeCheck", "mCurrFile.getAbsolutePath()+CreateFileName "+mCurrFile.getAbsolutePath()+CreateFileName);
				
				// mkdir runs inside the log argument, so the folder is created here and its
				// boolean result is logged; the list is then reloaded to show it.
				Log.e("TimeCheck", "mCurrFile.getAbsolutePath() " + file.mkdir());
				getDir(mCurrFile.getAbsolutePath());
			} else {
				new AlertDialog.Builder(ctx)
						.setTitle(
								ctx.getString(R.string.DLG_MSG_CANT_SELECT_HEAD)
										+ file.getName()
										+ ctx.getString(R.string.DLG_MSG_CANT_SELECT_TAIL_ALREADY))
						.setPositiveButton(ctx.getString(R.string.BTN_OK), null)
						.show();
			}

			// The create dialog closes whether or not the folder was made.
			createDlg.dismiss();
		} else if (v == btn_Createcancel) {
			mImm.hideSoftInputFromWindow(edt_content.getWindowToken(), 0);
			createDlg.dismiss();
		} else if (v == btn_ok) {

			// The reply has what = 10, obj = the directory being shown, and arg1 = 1 if doDicom
			// was true, otherwise 0.
			Message msg = new Message();
			msg.what = 10;
			msg.obj = (File)mCurrFile;
			msg.arg1 = isDicom;
			returnHandler.sendMessage(msg);
			dismiss();
		}
	}

	Button btn_Createok;
	Button btn_Createcancel;
	String path;
	
	Dialog createDlg;
	EditText edt_content;

	InputMethodManager mImm;

	/**
	 * Each call builds a new dialog and reassigns btn_Createok, btn_Createcancel and edt_content,
	 * so onClick compares against the buttons of the most recent create dialog.
	 */
	public void showCreate() {

		createDlg = new Dialog(ctx);

		mImm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			
		
		createDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		createDlg.setContentView(R.layout.dlg_editcancel);

		TextView txt_title = (TextView)createDlg.findViewById(R.id.d_txt_title);
		txt_title.setText(ctx.getString(R.string.DLG_TITLE_CREATE_FOLDER));

		edt_content = (EditText) createDlg.findViewById(R.id.d_edt_content);
		edt_content.setText("");
		
		// A private IME option that asks keyboards which honour it to open in English input mode.
		edt_content.setPrivateImeOptions("defaultInputmode=english;");

		
		btn_Createok = (Button) createDlg.findViewById(R.id.d_btn_ok);
		btn_Createok.setText(ctx.getString(R.string.BTN_CREATE));
		btn_Createok.setOnClickListener(this);
		
		btn_Createcancel = (Button) createDlg.findViewById(R.id.d_btn_cancel);
		btn_Createcancel.setText(ctx.getString(R.string.BTN_CANCEL));
		btn_Createcancel.setOnClickListener(this);

		createDlg.show();
	}
;
}
