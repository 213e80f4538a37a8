package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.ApplicationInformation;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import probe.ProbeStandIn;

/** The settings screen's jobs (J56-J66), from InitActivity through the hub or the scan screen. */
public class SettingsTest extends AppTestBase {
	@Before
	public void resetGlobals() {
		GlobalVars.controlHander = null;
		GlobalVars.controlSocket = null;
		GlobalVars.isReady = false;
		GlobalVars.isLogin = false;
		GlobalVars.device_name = GlobalVars.ssid = GlobalVars.ssid_key = "";
	}

	/** Registers, logs in with the password and returns the hub. */
	LoginActivity hub() {
		start(FirstActivity.class);
		ApplicationInformation info = new ApplicationInformation();
		info.setOrganization("Clinic");
		info.setSerial("S1");
		info.setPasswd("pw");
		info.setEmail("a@b.org");
		GlobalVars.dao.createApplicationInfo(info);
		LoginActivity hub = start(LoginActivity.class);
		((EditText) hub.findViewById(R.id.edt_pw)).setText("pw");
		hub.findViewById(R.id.btn_login).performClick();
		idle();
		return hub;
	}

	/** The hub's settings button, without a connection. */
	FullSettingActivity fromHub(LoginActivity hub) {
		hub.findViewById(R.id.btn_setting).performClick();
		return follow(hub, FullSettingActivity.class);
	}

	/** The hub's Start connects to the probe and opens the scan screen; its settings button opens settings. */
	FullSettingActivity connected(LoginActivity hub) throws Exception {
		hub.findViewById(R.id.btn_start).performClick();
		waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null, 10000);
		TestActivity scan = follow(hub, TestActivity.class);
		scan.findViewById(R.id.btn_fsetting).performClick();
		return follow(scan, FullSettingActivity.class);
	}

	long count(int type, int code) {
		return probe.received().stream().filter(c -> c.type() == type && c.code() == code).count();
	}

	static String label(FullSettingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d.isShowing() ? ((TextView) d.findViewById(R.id.d_txt_content)).getText().toString() : "";
	}

	String text(int id) {
		return ctx.getString(id);
	}

	@Test
	public void firmwareUpdateRefusedThenDone() throws Exception {
		probe.stop();
		probe = new ProbeStandIn();
		probe.setFirmware("M1.02.07");
		probe.start(0, 0, 21);
		ctx.getSharedPreferences("hermione", 0).edit().putInt("controlPort", probe.controlPort())
				.putInt("dataPort", probe.dataPort()).commit();
		FullSettingActivity set = connected(hub());
		View fw = set.findViewById(R.id.btn_fwupdate);
		assertEquals(View.VISIBLE, fw.getVisibility());

		// the image is lost on the probe between upload and update command: the probe refuses
		fw.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok).performClick();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (set.fclient == null && System.currentTimeMillis() < end) {
			if (main.isIdle())
				Thread.sleep(10);
			else
				main.runOneTask();
		}
		Path image = probe.ftpRoot().resolve("tmp/image-M1.03.01-20160628.zip");
		byte[] bundled;
		try (InputStream in = ctx.getAssets().open("image-M1.03.01-20160628.zip")) {
			bundled = in.readAllBytes();
		}
		while (!(Files.exists(image) && Files.size(image) == bundled.length) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertArrayEquals(bundled, Files.readAllBytes(image));
		assertArrayEquals(bundled, Files.readAllBytes(ctx.getFilesDir().toPath().resolve("fw/image-M1.03.01-20160628.zip")));
		Files.delete(image);
		waitFor(() -> shown().startsWith("\n" + text(R.string.DLG_MSG_FWUPDATE_FAIL)), 10000);
		assertEquals("\n" + text(R.string.DLG_MSG_FWUPDATE_FAIL) + "01 \n", shown());
		assertEquals("M1.02.07", probe.firmware());

		fw.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.d_btn_ok).performClick();
		waitFor(() -> shown().equals("\n" + text(R.string.DLG_MSG_FWUPDATE_SUCC) + "\n"), 10000);
		assertEquals("M1.03.01", probe.firmware());
		assertEquals(2, count(ProbeStandIn.DEVICE, 6));
	}

	@Test
	public void probeInfoOnlyWhenConnected() throws Exception {
		LoginActivity hub = hub();
		assertFalse(fromHub(hub).findViewById(R.id.btn_dsetting).isEnabled());

		FullSettingActivity set = connected(hub);
		View info = set.findViewById(R.id.btn_dsetting);
		assertTrue(info.isEnabled());
		waitFor(() -> "PROBE".equals(GlobalVars.device_name), 10000);
		long asked = count(ProbeStandIn.DEVICE, 266);
		info.performClick();
		idle();
		assertTrue(count(ProbeStandIn.DEVICE, 266) > asked);
		assertEquals(View.VISIBLE, set.findViewById(R.id.ly_device).getVisibility());
		assertEquals("PROBE", label(set, R.id.txt_devname));
		assertEquals("WIFI SSID: PROBE", label(set, R.id.txt_wifi_ssid));
		assertEquals("PASSWORD: ", label(set, R.id.txt_wifi_key));
		assertEquals("100%", label(set, R.id.txt_battery));
		assertEquals("S300C", label(set, R.id.txt_fwpname));
		assertEquals("M1.03.01", label(set, R.id.txt_fwversion));
		assertEquals("2016-06-28", label(set, R.id.txt_fwdate));
	}

	@Test
	public void probeRenamedTwice() throws Exception {
		FullSettingActivity set = connected(hub());
		for (String name : new String[] { "Left probe", "Ward 3" }) {
			set.findViewById(R.id.btn_devname).performClick();
			Dialog d = dialog();
			((EditText) d.findViewById(R.id.d_edt_content)).setText(name);
			d.findViewById(R.id.d_btn_ok).performClick();
			waitFor(() -> name.equals(probe.name()), 10000);
			GlobalVars.device_name = "";
			set.findViewById(R.id.btn_dsetting).performClick();
			waitFor(() -> name.equals(GlobalVars.device_name), 10000);
			set.findViewById(R.id.btn_dsetting).performClick();
			assertEquals(name, label(set, R.id.txt_devname));
		}
	}

	@Test
	public void probeWifiChecksThenTwoNetworks() throws Exception {
		LoginActivity hub = hub();
		fromHub(hub).findViewById(R.id.btn_wifi).performClick();
		assertEquals("\n" + text(R.string.DLG_MSG_SSID_NOTCONN) + "\n", shown());

		FullSettingActivity set = connected(hub);
		String[][] tries = { { "", "key12345", "DLG_MSG_SSID_LEN" }, { "Ward-AP", "k1", "DLG_MSG_SSID_KEY_LEN" },
				{ "Ward-AP", "key 1234!", "DLG_MSG_SSID_KEY_WORD" }, { "Ward-AP", "key12345", "DLG_MSG_SSID_CHANGE" },
				{ "Clinic 2", "Secret99abc", "DLG_MSG_SSID_CHANGE" } };
		for (String[] t : tries) {
			set.findViewById(R.id.btn_wifi).performClick();
			Dialog d = dialog();
			((EditText) d.findViewById(R.id.d_edt_ssid)).setText(t[0]);
			((EditText) d.findViewById(R.id.d_edt_key)).setText(t[1]);
			d.findViewById(R.id.d_btn_ok).performClick();
			idle();
			int msg = ctx.getResources().getIdentifier(t[2], "string", ctx.getPackageName());
			assertEquals("\n" + text(msg) + "\n", shown());
			if (t[2].equals("DLG_MSG_SSID_CHANGE")) {
				waitFor(() -> t[0].equals(probe.ssid()) && t[1].equals(probe.key()), 10000);
				GlobalVars.ssid = GlobalVars.ssid_key = "";
				set.findViewById(R.id.btn_dsetting).performClick();
				waitFor(() -> (t[0] + "/" + t[1]).equals(GlobalVars.ssid + "/" + GlobalVars.ssid_key), 10000);
			} else {
				assertEquals(0, count(ProbeStandIn.DEVICE, 259));
			}
		}
		assertEquals(2, count(ProbeStandIn.DEVICE, 259));
	}
}
