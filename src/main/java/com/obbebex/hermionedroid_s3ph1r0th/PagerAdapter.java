/*
 * Builds the single page of a ViewPager, a layout with brightness and contrast sliders and step
 * buttons, and pushes every change into the static GlobalVars state, then signals the owner's
 * handler with an empty message. instantiateItem must run first, because it assigns the slider,
 * text and preset-button fields that the listeners and ChangeViewStatus later use. Preset
 * selection reads a UserPreset from GlobalVars.arrPreset, a list nested three deep and indexed by
 * probetype, curr_preset_app and curr_preset_user. PresetEdit renames and stores a slot through a
 * dialog, and SavePreset relabels the buttons and writes the whole nested list as JSON to
 * SharedPreferences. ChangeViewStatus brings the buttons, sliders and labels back in line with
 * GlobalVars.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.obbebex.android.hermione.utils.DEFINE;
import com.obbebex.android.hermione.utils.Log;
import com.obbebex.android.hermione.widget.RangeSeekBar;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The class has the same simple name as the support library class it extends, so the superclass
 * has to be written fully qualified.
 */
public class PagerAdapter extends android.support.v4.view.PagerAdapter {

    /**
     * Must be an Activity, because instantiateItem casts it to look up the preset buttons.
     */
    Context ctx;
    LayoutInflater mInflater;
    Handler handler;
    int mode = 0;
    /**
     * Inflated pages keyed by position, filled in by instantiateItem.
     */
    SparseArray<View> views = new SparseArray<View>();

    TextView txt_bright;
    TextView txt_contrast;
    SeekBar seek_bright;
    SeekBar seek_contrast;
    SeekBar seek_gamma;
    TextView txt_gamma;
    SeekBar seek_sigmoid;
    TextView txt_sigmoid;
    SeekBar seek_sigcenter;
    TextView txt_sigcenter;
    CheckBox chk_useoffsetmin;
    CheckBox chk_useoffsetmax;

    RangeSeekBar<Integer> seek_gray;

    Button btn_gamma0;
    Button btn_gamma1;
    Button btn_gamma2;
    Button btn_gamma3;
    Button btn_gray0;
    Button btn_gray1;
    Button btn_gray2;
    Button btn_gray3;

    ImageButton bright_left;
    ImageButton bright_right;
    ImageButton contrast_left;
    ImageButton contrast_right;

    Button btn_reset;

    Button btn_save_preset;
    Button rdo_common;
    Button rdo_user1;
    Button rdo_user2;
    Button rdo_user3;
    Button rdo_user4;
    Button rdo_user5;

    RadioButton rdo_gy;
    RadioButton rdo_ob;
    RadioButton rdo_general;
    Dialog adlg;

    TextView txt_freq;
    TextView txt_app;

    /**
     * The handler receives an empty message with what 3 after each brightness or contrast change
     * and after each step or gamma/gray button click.
     */
    public PagerAdapter(Context _ctx, Handler _handler, int _mode) {
        ctx = _ctx;
        mInflater = LayoutInflater.from(ctx);
        handler = _handler;
        mode = _mode;
    }

    @Override
    public int getCount() {
        // Only position 0 is ever instantiated, so the container index and the views key are
        // always 0.
        return 1;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the inflated view itself as the page key, so identity comparison
        // is enough.
        return arg0 == arg1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = null;
        // Inflated without a parent, then attached further down by container.addView.
        view = mInflater.inflate(R.layout.flipper_01, null);

        txt_bright = ((TextView) view.findViewById(R.id.txt_bright));
        // The label comes from SetBright, passed the stored brightness shifted by 50; with bright
        // at 0 the call receives 50, the middle of the 0–100 slider range.
        txt_bright.setText(GlobalVars.SetBright(GlobalVars.bright + 50));

        seek_bright = (SeekBar) view.findViewById(R.id.seek_bright);
        // Max is set before progress, so the restored value is clamped to 0..100.
        seek_bright.setMax(100);
        seek_bright.setProgress(GlobalVars.GetBrightProgress());

        seek_bright.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress,
                                          boolean fromUser) {
                // Calls to setProgress from code, as at startup and from the step buttons, arrive
                // with fromUser false and skip this block; the step buttons call SetBright
                // themselves.
                if (fromUser) {
                    txt_bright.setText(
                            GlobalVars.SetBright(progress));

                    handler.sendEmptyMessage(3);

                }
            }
        });
        Log.e("TimeCheck", "pager Contrast:" + GlobalVars.contrast);
        bright_left = (ImageButton) view.findViewById(R.id.bright_left);
        bright_right = (ImageButton) view.findViewById(R.id.bright_right);
        contrast_left = (ImageButton) view.findViewById(R.id.contrast_left);
        contrast_right = (ImageButton) view.findViewById(R.id.contrast_right);
        // These buttons are looked up in the hosting Activity's own layout, not in the inflated
        // page, so they are null unless the Activity layout holds these ids.
        rdo_common = (Button) ((Activity) ctx).findViewById(R.id.rdo_common);
        rdo_user1 = (Button) ((Activity) ctx).findViewById(R.id.rdo_user1);
        rdo_user2 = (Button) ((Activity) ctx).findViewById(R.id.rdo_user2);
        rdo_user3 = (Button) ((Activity) ctx).findViewById(R.id.rdo_user3);
        rdo_user4 = (Button) ((Activity) ctx).findViewById(R.id.rdo_user4);
        rdo_user5 = (Button) ((Activity) ctx).findViewById(R.id.rdo_user5);

        // All four step buttons share btnClickListener, which dispatches on the view id.
        bright_left.setOnClickListener(btnClickListener);
        bright_right.setOnClickListener(btnClickListener);
        contrast_left.setOnClickListener(btnClickListener);
        contrast_right.setOnClickListener(btnClickListener);

        txt_contrast = (TextView) view.findViewById(R.id.txt_contrast);
        txt_contrast.setText(GlobalVars.GetContrastString());

        seek_contrast = (SeekBar) view.findViewById(R.id.seek_contrast);
        // Same pattern as the brightness slider: only touches by the user apply SetContrast and
        // notify the handler.
        seek_contrast.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress,
                                          boolean fromUser) {

                if (fromUser) {
                    txt_contrast.setText(
                            GlobalVars.SetContrast(progress));
                    handler.sendEmptyMessage(3);

                }
            }
        });

        seek_contrast.setMax(100);
        // Progress is set to 1 and then to GetContrastProgress; neither call is fromUser, so
        // neither reaches SetContrast or the handler.
        seek_contrast.setProgress(1);

        // Logs the stored contrast as a progress-style value, for example 1.25 gives 25.
        Log.e("TimeCheck", "seek_contrast1:" + (int) ((GlobalVars.contrast - 1) * 100));
        Log.e("TimeCheck", "seek_contrast2:" + GlobalVars.contrast);
        seek_contrast.setProgress(GlobalVars.GetContrastProgress());
        // The label is rewritten after the progress is restored, so it shows the stored contrast
        // and not the intermediate value of 1.
        txt_contrast.setText(GlobalVars.GetContrastString());

        // The returned view becomes the page key object that isViewFromObject compares and
        // destroyItem removes.
        if (view != null) {
            container.addView(view, position);
            views.put(position, view);
        }
        return view;
    }

    /**
     * Maps the clicked button id to preset slot 0 (common) through 5; an id not listed leaves
     * curr_preset_user unchanged and reloads the current slot.
     */
    OnClickListener rdoUserListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int curr_preset_user = GlobalVars.curr_preset_user;

            switch (v.getId()) {
                case R.id.rdo_common:
                    GlobalVars.curr_preset_user = 0;
                    break;
                case R.id.rdo_user1:
                    GlobalVars.curr_preset_user = 1;
                    break;
                case R.id.rdo_user2:
                    GlobalVars.curr_preset_user = 2;
                    break;
                case R.id.rdo_user3:
                    GlobalVars.curr_preset_user = 3;
                    break;
                case R.id.rdo_user4:
                    GlobalVars.curr_preset_user = 4;
                    break;
                case R.id.rdo_user5:
                    GlobalVars.curr_preset_user = 5;
                    break;
            }
            try {
                // Index errors or nulls in the nested preset lists are caught and printed, and
                // ChangeViewStatus and message 13000 to scanHanlder still run afterwards.
                UserPreset preset = GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app)
                        .get(GlobalVars.curr_preset_user);

                Toast.makeText(ctx, "Preset " + preset.name + " selected.", Toast.LENGTH_SHORT).show();
                // The preset's data is loaded first, then the filter setting is applied again for
                // the current filteridx.
                preset.LoadData();
                GlobalVars.setFilterSetting(GlobalVars.filteridx);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ChangeViewStatus();
            GlobalVars.scanHanlder.sendEmptyMessage(13000);
        }
    };

    OnClickListener rdoTypeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    OnClickListener btnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            int idx;
            switch (v.getId()) {

                case R.id.bright_left:
                    // One step down; at progress 0 the index becomes -1, fails the check, and
                    // nothing changes.
                    idx = seek_bright.getProgress() - 1;
                    if (idx >= 0) {
                        txt_bright.setText(
                                GlobalVars.SetBright(idx));

                        // The value is applied through SetBright before setProgress, because the
                        // slider's listener ignores progress set from code.
                        seek_bright.setProgress(idx);
                    }
                    break;
                case R.id.bright_right:
                    idx = seek_bright.getProgress() + 1;
                    // The upper bound matches setMax(100): at progress 100 the index is 101 and
                    // the click is ignored.
                    if (idx <= 100) {
                        txt_bright.setText(
                                GlobalVars.SetBright(idx));

                        seek_bright.setProgress(idx);
                    }
                    break;
                case R.id.contrast_left:
                    // The contrast steps follow the same bounds as brightness, 0 to 100, and call
                    // SetContrast directly for the same reason.
                    idx = seek_contrast.getProgress() - 1;
                    if (idx >= 0) {
                        txt_contrast.setText(
                                GlobalVars.SetContrast(idx));

                        seek_contrast.setProgress(idx);
                    }
                    break;
                case R.id.contrast_right:
                    idx = seek_contrast.getProgress() + 1;
                    if (idx <= 100) {
                        txt_contrast.setText(
                                GlobalVars.SetContrast(idx));

                        seek_contrast.setProgress(idx);
                    }
                    break;
                // Each gamma button fixes one set of values: off gives gamma 1.0 and sigmoid 0,
                // button 1 gives 1.6 and 0, button 2 gives 2.0 and 0, button 3 gives 1.5 and 7.4;
                // ChangeViewStatus applies the same table again from graymapid.
                case R.id.btn_gamma_off:
                    btn_gamma0.setBackgroundResource(R.drawable.btn01_pressed);
                    btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                    btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                    btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                    GlobalVars.graymapid = 0;
                    GlobalVars.gamma = 1.0f;
                    GlobalVars.sigmoid = 0.0f;
                    break;
                case R.id.btn_gamma_1:
                    btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                    btn_gamma1.setBackgroundResource(R.drawable.btn01_pressed);
                    btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                    btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                    GlobalVars.graymapid = 1;
                    GlobalVars.gamma = 1.6f;
                    GlobalVars.sigmoid = 0.0f;
                    break;
                case R.id.btn_gamma_2:
                    btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                    btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                    btn_gamma2.setBackgroundResource(R.drawable.btn01_pressed);
                    btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                    GlobalVars.graymapid = 2;
                    GlobalVars.gamma = 2.0f;
                    GlobalVars.sigmoid = 0.0f;
                    break;
                case R.id.btn_gamma_3:
                    btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                    btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                    btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                    btn_gamma3.setBackgroundResource(R.drawable.btn01_pressed);
                    GlobalVars.graymapid = 3;
                    GlobalVars.gamma = 1.5f;
                    GlobalVars.sigmoid = 7.4f;
                    break;
                // The gray buttons take grayMin and grayMax from entries 0 to 3 of the DEFINE
                // tables. They also write graymapid, the index the gamma buttons use, so the
                // following ChangeViewStatus sets the gamma highlight, gamma and sigmoid to match
                // this choice.
                case R.id.btn_gray_off:
                    btn_gray0.setBackgroundResource(R.drawable.btn03_pressed);
                    btn_gray1.setBackgroundResource(R.drawable.btn_default);
                    btn_gray2.setBackgroundResource(R.drawable.btn_default);
                    btn_gray3.setBackgroundResource(R.drawable.btn_default);

                    GlobalVars.grayMin = DEFINE.GRAY_MIN_TABLE[0];
                    GlobalVars.grayMax = DEFINE.GRAY_MAX_TABLE[0];
                    GlobalVars.graymapid = 0;
                    break;
                case R.id.btn_gray_1:

                    btn_gray0.setBackgroundResource(R.drawable.btn_default);
                    btn_gray1.setBackgroundResource(R.drawable.btn03_pressed);
                    btn_gray2.setBackgroundResource(R.drawable.btn_default);
                    btn_gray3.setBackgroundResource(R.drawable.btn_default);

                    GlobalVars.grayMin = DEFINE.GRAY_MIN_TABLE[1];
                    GlobalVars.grayMax = DEFINE.GRAY_MAX_TABLE[1];
                    GlobalVars.graymapid = 1;
                    break;
                case R.id.btn_gray_2:
                    btn_gray0.setBackgroundResource(R.drawable.btn_default);
                    btn_gray1.setBackgroundResource(R.drawable.btn_default);
                    btn_gray2.setBackgroundResource(R.drawable.btn03_pressed);
                    btn_gray3.setBackgroundResource(R.drawable.btn_default);
                    GlobalVars.grayMin = DEFINE.GRAY_MIN_TABLE[2];
                    GlobalVars.grayMax = DEFINE.GRAY_MAX_TABLE[2];
                    GlobalVars.graymapid = 2;
                    break;
                case R.id.btn_gray_3:
                    btn_gray0.setBackgroundResource(R.drawable.btn_default);
                    btn_gray1.setBackgroundResource(R.drawable.btn_default);
                    btn_gray2.setBackgroundResource(R.drawable.btn_default);
                    btn_gray3.setBackgroundResource(R.drawable.btn03_pressed);
                    GlobalVars.grayMin = DEFINE.GRAY_MIN_TABLE[3];
                    GlobalVars.grayMax = DEFINE.GRAY_MAX_TABLE[3];
                    GlobalVars.graymapid = 3;
                    break;
            }

            // Runs for every click, including ids not listed above, so the highlights and dev-mode
            // sliders are redrawn and the handler is notified even when a step was rejected at its
            // bound.
            ChangeViewStatus();

            handler.sendEmptyMessage(3);

        }
    };

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem, so removing it undoes the addView done
        // there.
        container.removeView((View) object);
    }

    /**
     * Each section has its own try block, so a failure in one, such as a field that was never
     * assigned, is printed and the later sections still run; the outer try covers the probe label
     * switch.
     */
    public void ChangeViewStatus() {

        try {
            Log.e("TimeCheck", " ChangeViewStatus");

            try {
                // graymapid selects the highlighted gamma button and also writes gamma and sigmoid
                // back to that index's fixed pair, so gamma or sigmoid values set by other code
                // are replaced here; values outside 0..3 leave everything unchanged.
                switch (GlobalVars.graymapid) {
                    case 0:
                        btn_gamma0.setBackgroundResource(R.drawable.btn01_pressed);
                        btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                        btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                        btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                        GlobalVars.graymapid = 0;
                        GlobalVars.gamma = 1.0f;
                        GlobalVars.sigmoid = 0.0f;
                        break;
                    case 1:
                        btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                        btn_gamma1.setBackgroundResource(R.drawable.btn01_pressed);
                        btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                        btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                        GlobalVars.graymapid = 1;
                        GlobalVars.gamma = 1.6f;
                        GlobalVars.sigmoid = 0.0f;
                        break;
                    case 2:
                        btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                        btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                        btn_gamma2.setBackgroundResource(R.drawable.btn01_pressed);
                        btn_gamma3.setBackgroundResource(R.drawable.btn_default);
                        GlobalVars.graymapid = 2;
                        GlobalVars.gamma = 2.0f;
                        GlobalVars.sigmoid = 0.0f;
                        break;
                    case 3:
                        btn_gamma0.setBackgroundResource(R.drawable.btn_default);
                        btn_gamma1.setBackgroundResource(R.drawable.btn_default);
                        btn_gamma2.setBackgroundResource(R.drawable.btn_default);
                        btn_gamma3.setBackgroundResource(R.drawable.btn01_pressed);
                        GlobalVars.graymapid = 3;
                        GlobalVars.gamma = 1.5f;
                        GlobalVars.sigmoid = 7.4f;
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The gray highlight follows the same graymapid, so the gamma row and the gray row
                // always show the same index.
                switch (GlobalVars.graymapid) {
                    case 0:
                        btn_gray0.setBackgroundResource(R.drawable.btn03_pressed);
                        btn_gray1.setBackgroundResource(R.drawable.btn_default);
                        btn_gray2.setBackgroundResource(R.drawable.btn_default);
                        btn_gray3.setBackgroundResource(R.drawable.btn_default);
                        break;
                    case 1:
                        btn_gray0.setBackgroundResource(R.drawable.btn_default);
                        btn_gray1.setBackgroundResource(R.drawable.btn03_pressed);
                        btn_gray2.setBackgroundResource(R.drawable.btn_default);
                        btn_gray3.setBackgroundResource(R.drawable.btn_default);
                        break;
                    case 2:
                        btn_gray0.setBackgroundResource(R.drawable.btn_default);
                        btn_gray1.setBackgroundResource(R.drawable.btn_default);
                        btn_gray2.setBackgroundResource(R.drawable.btn03_pressed);
                        btn_gray3.setBackgroundResource(R.drawable.btn_default);
                        break;
                    case 3:
                        btn_gray0.setBackgroundResource(R.drawable.btn_default);
                        btn_gray1.setBackgroundResource(R.drawable.btn_default);
                        btn_gray2.setBackgroundResource(R.drawable.btn_default);
                        btn_gray3.setBackgroundResource(R.drawable.btn03_pressed);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                // The dev-mode controls are only touched when isDevmode is set.
                if (GlobalVars.isDevmode) {
                    txt_sigmoid.invalidate();
                    seek_sigmoid.invalidate();

                    // setProgress is posted to the slider's message queue, so it runs after the
                    // current layout pass; sigmoid 7.4 becomes progress 74.
                    seek_sigmoid.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("TimeCheck", "sigmoid:" + GlobalVars.sigmoid);
                            Log.e("TimeCheck", "setProgress:" + (int) (GlobalVars.sigmoid * 10));
                            seek_sigmoid.setProgress((int) (GlobalVars.sigmoid * 10));
                            seek_sigmoid.invalidate();
                        }
                    });

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (GlobalVars.isDevmode) {

                    txt_gamma.setText(GlobalVars.gamma + "");
                    // Gamma is shifted to fit the slider: gamma 1.6 gives 160 minus 50, that is
                    // 110, and gamma 1.0 gives 50.
                    seek_gamma.setProgress((int) (GlobalVars.gamma * 100) - 50);

                    txt_sigmoid.setText(GlobalVars.sigmoid + "");
                    seek_sigmoid.setProgress((int) (GlobalVars.sigmoid * 10));

                    txt_sigcenter.setText(GlobalVars.sigcenter + "");
                    // sigcenter is scaled by 100, so 0.5 becomes progress 50.
                    seek_sigcenter.setProgress((int) (GlobalVars.sigcenter * 100));

                    // The gray range slider shows the current grayMin and grayMax bounds.
                    seek_gray.setSelectedMinValue(GlobalVars.grayMin);
                    seek_gray.setSelectedMaxValue(GlobalVars.grayMax);

                    chk_useoffsetmax.setChecked(GlobalVars.grayUseOffsetMax);
                    chk_useoffsetmin.setChecked(GlobalVars.grayUseOffsetMin);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Probe name and frequency
            switch (GlobalVars.probetype) {
                case 0:
                    txt_app.setText("300C");
                    txt_freq.setText("3.5MHz");
                    break;
                case 1:
                    txt_app.setText("300L");
                    switch (GlobalVars.freqIdx) {
                        case 0:
                            txt_freq.setText("7.5MHz");
                            break;
                        case 1:
                            txt_freq.setText("5MHz");
                            break;
                        case 2:
                            txt_freq.setText("7.5MHz");
                            break;
                        case 3:
                            txt_freq.setText("10MHz");
                            break;
                    }
                    break;
                case 2:
                    txt_app.setText("300MC");
                    switch (GlobalVars.freqIdx) {
                        case 0:
                            txt_freq.setText("6.5MHz");
                            break;
                        case 1:
                            txt_freq.setText("4MHz");
                            break;
                        case 2:
                            txt_freq.setText("6.5MHz");
                            break;
                        case 3:
                            txt_freq.setText("9MHz");
                            break;
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Relabels the six preset buttons from the current probe/app list and then stores all presets;
     * the list needs at least six entries, otherwise the index error is caught before anything is
     * written.
     */
    public void SavePreset() {
        try {
            ArrayList<UserPreset> arrpreset = GlobalVars.arrPreset.get(GlobalVars.probetype)
                    .get(GlobalVars.curr_preset_app);
            // An empty name falls back to "Preset n", where n is the slot number; a null name
            // throws and skips the save.
            String name = arrpreset.get(1).name;
            if (name.equals(""))
                name = "Preset 1";
            rdo_user1.setText(name + "");
            name = arrpreset.get(2).name;
            if (name.equals(""))
                name = "Preset 2";
            rdo_user2.setText(name + "");
            name = arrpreset.get(3).name;
            if (name.equals(""))
                name = "Preset 3";
            rdo_user3.setText(name + "");
            name = arrpreset.get(4).name;
            if (name.equals(""))
                name = "Preset 4";
            rdo_user4.setText(name + "");
            name = arrpreset.get(5).name;
            if (name.equals(""))
                name = "Preset 5";
            rdo_user5.setText(name + "");
            // Slot 0 is renamed in memory before serialization, so the stored JSON always carries
            // this name for it.
            arrpreset.get(0).name = "Default 1";
            rdo_common.setText("Default 1");

            SharedPreferences Presetprefs = ctx.getSharedPreferences("Preset",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor peditor = Presetprefs.edit();
            // Builds the JSON array of arrays of arrays in the same order as arrPreset (probe
            // type, app, user slot), with one getJsonData entry per preset.
            JSONArray arrPresetType = new JSONArray();
            for (int i = 0; i < GlobalVars.arrPreset.size(); i++) {
                JSONArray arrPresetApp = new JSONArray();
                for (int j = 0; j < GlobalVars.arrPreset.get(i).size(); j++) {
                    JSONArray arrPresetUser = new JSONArray();

                    for (int k = 0; k < GlobalVars.arrPreset.get(i).get(j).size(); k++) {
                        arrPresetUser.put(GlobalVars.arrPreset.get(i).get(j).get(k).getJsonData());
                    }
                    arrPresetApp.put(arrPresetUser);
                }
                arrPresetType.put(arrPresetApp);
            }
            peditor.putString("PresetData", arrPresetType.toString());
            // commit writes synchronously on the calling thread, and its boolean result is not
            // checked.
            peditor.commit();
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Opens a name dialog for slot idx of the current probe/app list; OK stores the name and
     * persists everything, and Cancel only closes the dialog.
     */
    public void PresetEdit(final int idx) {

        final Dialog dlg = new Dialog(ctx);

        // The window feature must be requested before setContentView; Android throws if it is
        // requested after the content is set.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dlg_editcancel);

        final InputMethodManager mImm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE); // set input method manager

        TextView txt_title = (TextView) dlg.findViewById(R.id.d_txt_title);
        txt_title.setText("Preset Name");

        final EditText edt_name = (EditText) dlg.findViewById(R.id.d_edt_content);
        ArrayList<UserPreset> arrpreset = GlobalVars.arrPreset.get(GlobalVars.probetype)
                .get(GlobalVars.curr_preset_app);
        String name = arrpreset.get(idx).name;
        // An empty stored name is prefilled as "Preset " plus the slot index, for example "Preset
        // 3".
        if (name.equals(""))
            name = "Preset " + idx;
        edt_name.setText(name);

        Button btn_ok = (Button) dlg.findViewById(R.id.d_btn_ok);
        btn_ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                int curr_preset_user = GlobalVars.curr_preset_user;
                // The edited slot becomes the current user preset before SaveData stores the
                // entered name into it.
                GlobalVars.curr_preset_user = idx;
                GlobalVars.arrPreset.get(GlobalVars.probetype).get(GlobalVars.curr_preset_app)
                        .get(idx).SaveData(edt_name.getText().toString() + "");
                // SavePreset relabels the buttons and writes the updated list to
                // SharedPreferences.
                SavePreset();
                // The keyboard is hidden before dismiss, while the edit text still has its window
                // token.
                mImm.hideSoftInputFromWindow(edt_name.getWindowToken(), 0);
                dlg.dismiss();

                // The name is read back from the preset after SaveData, so the toast shows what
                // was actually stored.
                Toast.makeText(ctx,
                        "Preset " + GlobalVars.arrPreset.get(GlobalVars.probetype)
                                .get(GlobalVars.curr_preset_app).get(idx).name + " saved.",
                        Toast.LENGTH_SHORT).show();
                // A second dialog held in adlg, when it is set, is closed along with this one.
                if (adlg != null)
                    adlg.cancel();
            }
        });
        Button btn_cancel = (Button) dlg.findViewById(R.id.d_btn_cancel);
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mImm.hideSoftInputFromWindow(edt_name.getWindowToken(), 0);
                dlg.dismiss();
            }
        });

        dlg.show();
    }

}
