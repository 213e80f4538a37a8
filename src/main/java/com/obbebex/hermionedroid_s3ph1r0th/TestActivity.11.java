package com.obbebex.hermionedroid_s3ph1r0th;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.obbebex.android.hermione.BaseActivity;
import com.obbebex.android.hermione.socket.ControlPacketListener;
import com.obbebex.android.hermione.socket.DataPacketListener;
import com.obbebex.android.hermione.utils.Log;

/**
 * Screen that implements seek bar, click, data packet and control packet listeners. Its controls
 * are switched by GlobalVars.devType, where devType 2 gets a reduced set.
 */
public class TestActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, DataPacketListener, ControlPacketListener {

        LinearLayout ly_mesure, ly_tgc, ly_dummy, ly_preset, ly_clear, ly_graymap, ly_drange;
        ImageButton btn_Mesure, btn_record, btn_clear;
        Button btn_preset, btn_graymap;
        SeekBar section1, section2, section3, section4;
        SeekBar vseek_bar;
        ImageButton tgc1_left, tgc1_right, tgc2_left, tgc2_right, tgc3_left, tgc3_right, tgc4_left, tgc4_right;
        ImageButton dr_left, dr_right;

        ImageButton gain_left, gain_right;
        SeekBar seek_gain;


    /**
     * Only one NLM dialog is kept. showNLM cancels any earlier one before building a new one.
     */
    Dialog adlg;
    /**
     * Opens a settings dialog at the top left that does not dim or block the screen. It is filled
     * from the NLM values and bisigrange held in GlobalVars. The static ctx must be set before
     * this is called.
     */
    void showNLM() {

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (adlg != null) {
            adlg.cancel();

            adlg = null;
        }
        adlg = new Dialog(ctx);
        adlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        adlg.setContentView(R.layout.dlg_bil);
        adlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        adlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // FLAG_NOT_TOUCH_MODAL sends touches outside the dialog to the windows behind it, so the
        // activity stays usable while the dialog is open.
        adlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        adlg.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);

        final EditText edt_iter = (EditText) adlg.findViewById(R.id.d_edt_iter);
        final EditText edt_fwidth = (EditText) adlg.findViewById(R.id.d_edt_fwidth);
        final EditText edt_sigdomain = (EditText) adlg.findViewById(R.id.d_edt_sigdomain);
        final EditText edt_sigrange = (EditText) adlg.findViewById(R.id.d_edt_sigrange);

        final Button btn_onoff = (Button) adlg.findViewById(R.id.d_btn_onoff);
        Button btn_apply = (Button) adlg.findViewById(R.id.d_btn_apply);
        Button btn_cancel = (Button) adlg.findViewById(R.id.d_btn_cancel);

        edt_iter.setText(GlobalVars.nlmH + "");
        edt_fwidth.setText(GlobalVars.nlmTw + "");
        edt_sigdomain.setText(GlobalVars.nlmSw + "");
        edt_sigrange.setText(GlobalVars.bisigrange + "");

        // The ON state is set here only when isNLM is true. Otherwise the button keeps the text
        // and colour from the layout.
        if (GlobalVars.isNLM) {
            btn_onoff.setTextColor(Color.GREEN);
            btn_onoff.setText("ON");
        }


        // Listeners



        btn_onoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalVars.isNLM) {

                    btn_onoff.setTextColor(Color.RED);
                    btn_onoff.setText("OFF");
                    GlobalVars.isNLM = false;

                } else {
                    btn_onoff.setTextColor(Color.GREEN);
                    btn_onoff.setText("ON");
                    GlobalVars.isNLM = true;
                }
                // Message 3 is sent after every toggle, the same message Apply sends, so the
                // handler sees the new isNLM value.
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
        });
        btn_apply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Values are parsed one by one into GlobalVars. Empty or non-numeric text throws
                // NumberFormatException, which leaves the earlier fields already stored and skips
                // message 3.
                GlobalVars.nlmH = Integer.parseInt(edt_iter.getText().toString());
                GlobalVars.nlmTw = Integer.parseInt(edt_fwidth.getText().toString());
                GlobalVars.nlmSw = Integer.parseInt(edt_sigdomain.getText().toString());
                GlobalVars.bisigrange = Float.parseFloat(edt_sigrange.getText().toString());

                // The dialog stays open after Apply so values can be tuned repeatedly.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                GlobalVars.scanHanlder.sendEmptyMessage(3);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                // The keyboard is hidden for each field, since any of them may hold focus.
                imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_fwidth.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_sigdomain.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_sigrange.getWindowToken(), 0);


                        adlg.cancel();

            }
        });
        // The dismiss path hides the keyboard again, so it also closes when the dialog ends by a
        // touch outside.
        adlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.e("TimeCheck", "DLG DISMISS");

                InputMethodManager imm = (InputMethodManager) adlg.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edt_iter.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_fwidth.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_sigdomain.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(edt_sigrange.getWindowToken(), 0);
                adlg.cancel();

            }
        });
        adlg.setCanceledOnTouchOutside(true);
        adlg.show();
    }
  public void setDevUI() {
      // Any exception is only printed. A failure in setFilterSetting skips the NLM and Doppler
      // steps.
      try {
          GlobalVars.setFilterSetting(GlobalVars.filteridx);
          // devType 2 keeps its NLM setting and never gets the Doppler UI. Doppler is applied only
          // for probetype 1.
          if(GlobalVars.devType != 2) {
              setNLM(false);
              if(GlobalVars.probetype==1) {
                  setDopplerUI();
              }
          }
      } catch (Exception e) {
          e.printStackTrace();
      }

  }
	
	
    public void SaveRewind(boolean isDicom){

    }

    public static Context ctx;
    /**
     * true enables TGC, dynamic range, record and gain, and dims Measure and Clear to 0.3 alpha.
     * false reverses this. Preset stays enabled both ways. For devType 2, true only hides Clear
     * and false leaves the buttons unchanged.
     */
    public void SetEnable(boolean b) {
        if(b) {
            section1.setEnabled(true);
            section2.setEnabled(true);
            section3.setEnabled(true);
            section4.setEnabled(true);
            vseek_bar.setEnabled(true);
            tgc1_left.setEnabled(true);
            tgc1_right.setEnabled(true);
            tgc2_left.setEnabled(true);
            tgc2_right.setEnabled(true);
            tgc3_left.setEnabled(true);
            tgc3_right.setEnabled(true);
            tgc4_left.setEnabled(true);
            tgc4_right.setEnabled(true);
            dr_left.setEnabled(true);
            dr_right.setEnabled(true);
            if(GlobalVars.devType != 2) {
                btn_Mesure.setVisibility(View.VISIBLE);
                btn_Mesure.setEnabled(false);
                btn_Mesure.setAlpha(0.3f);
                btn_clear.setVisibility(View.VISIBLE);
                btn_clear.setEnabled(false);
                btn_clear.setAlpha(0.3f);
                btn_record.setVisibility(View.VISIBLE);
                btn_record.setEnabled(true);
                btn_record.setAlpha(1.0f);
                btn_preset.setEnabled(true);
                btn_preset.setAlpha(1.0f);
                seek_gain.setEnabled(true);
                gain_left.setEnabled(true);
                gain_right.setEnabled(true);
            } else {
                btn_clear.setVisibility(View.GONE);

            }
        } else {
            section1.setEnabled(false);
            section2.setEnabled(false);
            section3.setEnabled(false);
            section4.setEnabled(false);
            vseek_bar.setEnabled(false);
            tgc1_left.setEnabled(false);
            tgc1_right.setEnabled(false);
            tgc2_left.setEnabled(false);
            tgc2_right.setEnabled(false);
            tgc3_left.setEnabled(false);
            tgc3_right.setEnabled(false);
            tgc4_left.setEnabled(false);
            tgc4_right.setEnabled(false);
            dr_left.setEnabled(false);
            dr_right.setEnabled(false);
            if(GlobalVars.devType != 2) {
                btn_Mesure.setVisibility(View.VISIBLE);
                btn_Mesure.setEnabled(true);
                btn_Mesure.setAlpha(1.0f);
                btn_clear.setVisibility(View.VISIBLE);
                btn_clear.setEnabled(true);
                btn_clear.setAlpha(1.0f);
                btn_record.setVisibility(View.VISIBLE);
                btn_record.setEnabled(false);
                btn_record.setAlpha(0.3f);
                btn_preset.setEnabled(true);
                btn_preset.setAlpha(1.0f);
                seek_gain.setEnabled(false);
                gain_left.setEnabled(false);
                gain_right.setEnabled(false);
            }
        }
    }

    /**
     * Closes the side panels. Other devices also reset the panel buttons to btn_default. devType 2
     * closes the TGC and dynamic range panels instead.
     */
    public void HideLayout() {
        if(GlobalVars.devType != 2) {
            // runOnUiThread runs at once when already on the UI thread and posts otherwise. The
            // direct calls below repeat the same changes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ly_mesure.setVisibility(View.GONE);
                    ly_preset.setVisibility(View.GONE);
                    ly_clear.setVisibility(View.GONE);
                    ly_dummy.setVisibility(View.GONE);
                    ly_graymap.setVisibility(View.GONE);
                }
            });
            ly_mesure.setVisibility(View.GONE);
            ly_preset.setVisibility(View.GONE);
            ly_clear.setVisibility(View.GONE);
            ly_dummy.setVisibility(View.GONE);
            ly_graymap.setVisibility(View.GONE);
            btn_clear.setBackgroundResource(R.drawable.btn_default);
            btn_Mesure.setBackgroundResource(R.drawable.btn_default);
            btn_preset.setBackgroundResource(R.drawable.btn_default);
            btn_graymap.setBackgroundResource(R.drawable.btn_default);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ly_mesure.setVisibility(View.GONE);
                    ly_tgc.setVisibility(View.GONE);
                    ly_drange.setVisibility(View.GONE);
                    ly_clear.setVisibility(View.GONE);
                }
            });
            ly_mesure.setVisibility(View.GONE);
            ly_tgc.setVisibility(View.GONE);
            ly_drange.setVisibility(View.GONE);
            ly_clear.setVisibility(View.GONE);
        }
    }
}
