package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertNotNull;

import com.obbebex.android.hermione.dao.ApplicationInformation;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void routesToRegistrationThenToLogin() {
		assertNotNull(start(FirstActivity.class));

		ApplicationInformation info = new ApplicationInformation();
		info.setOrganization("Clinic");
		info.setSerial("S1");
		info.setPasswd("pw");
		info.setEmail("a@b.org");
		GlobalVars.dao.createApplicationInfo(info);
		assertNotNull(start(LoginActivity.class));
	}
}
