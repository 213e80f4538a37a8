package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestBase {
	@Test
	public void routesToRegistrationThenToLogin() {
		// register() starts the app and fails unless it routes to FirstActivity
		register();
		assertNotNull(start(LoginActivity.class));
	}
}
