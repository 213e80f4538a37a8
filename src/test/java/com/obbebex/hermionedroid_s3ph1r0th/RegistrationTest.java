/*
 * Walks the registration pages of FirstActivity through the base class's fillForm. A complete form
 * reaches page 4, and confirming it writes the application row. Each faulty field stops the flow
 * on page 3 with a titled dialog and writes nothing. The helpers read a view's text, its
 * visibility and the title of the latest dialog.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.ApplicationInformation;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RegistrationTest extends AppTestBase {
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String dialogTitle() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.d_txt_title)).getText().toString();
	}

	static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void registrationWritesTheRowAndOpensLogin() throws Exception {
		FirstActivity first = fillForm("Vet North", "SN-1001", "north1", "north1", "desk@north.org");
		assertEquals(View.VISIBLE, shown(first, R.id.ly_page4));
		assertEquals("north1", text(first, R.id.txt_passwd));
		Button confirm = first.findViewById(R.id.btn_confirm);
		// Confirm starts disabled and shows a countdown from "5". The test waits up to 15 seconds
		// for it to become enabled and read "Confirm".
		assertFalse(confirm.isEnabled());
		assertEquals("5", confirm.getText().toString());
		waitFor(confirm::isEnabled, 15000);
		assertEquals("Confirm", confirm.getText().toString());
		// the page 4 Back button, then Back, go to the boxes, which must be ticked again
		first.findViewById(R.id.btn_cancel).performClick();
		first.onBackPressed();
		assertEquals(View.VISIBLE, shown(first, R.id.ly_page2));
		first.findViewById(R.id.chk_terms).performClick();
		first.findViewById(R.id.chk_conditions).performClick();
		first.findViewById(R.id.btn_page3).performClick();

		confirm(first);
		ApplicationInformation row = GlobalVars.dao.getAppInfo();
		assertEquals("Vet North", row.getOrganiztion());
		assertEquals("SN-1001", row.getSerial());
		assertEquals("north1", row.getPasswd());
		assertEquals("desk@north.org", row.getEmail());
		// The row also stores the app version, 5 and 4.
		assertEquals(5, row.getMajorVerion());
		assertEquals(4, row.getMinorVerion());
	}

	@Test
	public void eachMistakeShowsItsDialogAndSavesNothing() {
		// The empty organization is reported first. The next fixes bring up the e-mail check and
		// then the password match.
		FirstActivity first = fillForm("", "SN-7", "abc", "abc", "me@clinic.org");
		assertEquals("Missing information", dialogTitle());
		((EditText) first.findViewById(R.id.edt_org)).setText("Clinic");
		((EditText) first.findViewById(R.id.edt_email)).setText("me.clinic.org");
		first.findViewById(R.id.btn_page3).performClick();
		assertEquals("Invalid e-mail", dialogTitle());
		((EditText) first.findViewById(R.id.edt_email)).setText("me@clinic.org");
		((EditText) first.findViewById(R.id.edt_cfpasswd)).setText("abd");
		first.findViewById(R.id.btn_page3).performClick();
		assertEquals("Password", dialogTitle());
		assertEquals(View.VISIBLE, shown(first, R.id.ly_page3));
		// After three refusals no application row exists.
		assertNull(GlobalVars.dao.getAppInfo());

		first.onBackPressed();
		assertEquals(View.VISIBLE, shown(first, R.id.ly_page2));
		assertFalse(((CheckBox) first.findViewById(R.id.chk_terms)).isChecked());
		first.onBackPressed();
		assertEquals(View.VISIBLE, shown(first, R.id.ly_page1));
		// On page 1 the back key asks to quit instead of leaving.
		first.onBackPressed();
		assertEquals("Quit", dialogTitle());
	}
}
