package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.android.hermione.socket.packets.Packet;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The rules in GlobalVars that the jobs rest on, each against what its callers need. */
public class GlobalVarsRulesTest extends AppTestBase {
	@Test
	public void littleEndianMatchesThePacketLayout() {
		GlobalVars.tgc = new int[] { 50, 0, 100, 25 };
		Packet p = new Packet();
		p.WriteDTGC();
		byte[] wire = p.toByte();
		// "HC", version 00 01, target 01 00, session FF FF, FPGA_SEND 03 00, body size 16, command 280
		byte[] head = { 0x48, 0x43, 0, 1, 1, 0, -1, -1, 3, 0, 16, 0, 0, 0, 0x18, 0x01 };
		assertArrayEquals(head, Arrays.copyOf(wire, 16));
		// tgc * 2047 / 100: 1023 = FF 03, 0, 2047 = FF 07, 511 = FF 01
		assertArrayEquals(new byte[] { 0, 0, -1, 3, 0, 0, -1, 7, -1, 1 }, Arrays.copyOfRange(wire, 16, 26));

		Packet back = new Packet(wire);
		assertEquals(280, back.getCommandType());
		assertEquals(16, GlobalVars.byteArrayToIntL(back.getBodySize()));
		assertEquals(3, GlobalVars.byteArrayToShortL(back.getPacketType()));
		// a reply's content is longer than the short the app reads from it
		assertEquals(-2, GlobalVars.byteArrayToShortL(new byte[] { -2, -1, 9 }));
		assertEquals(0x12345678, GlobalVars.byteArrayToIntL(GlobalVars.intToByteArrayL(0x12345678)));
	}

	@Test
	public void isEmailTakesWhatTheRegistrationFormMayStore() {
		for (String ok : new String[] { "a@b.org", "first.last+tag@mail.example.co.uk" })
			assertTrue(ok, GlobalVars.isEmail(ok));
		for (String bad : new String[] { "", "ab.org", "a@b", "@b.org", "a@", "a b@c.org", "a@b@c.org" })
			assertFalse(bad, GlobalVars.isEmail(bad));
	}

	@Test
	public void wifiKeyNeedsLettersAndDigitsOnly() {
		assertTrue(GlobalVars.validatePassword("probe1234"));
		for (String bad : new String[] { "abcdefgh", "12345678", "probe 1234", "probe-1234", "pröbe1234" })
			assertFalse(bad, GlobalVars.validatePassword(bad));
	}

	@Test
	public void fetalAgeInsideAndOutsideTheAssetTables() {
		ArrayList<float[]> ac = new ArrayList<>(), efw = new ArrayList<>();
		GlobalVars.readFetal(ac, "AC.csv", ctx);
		GlobalVars.readFetal(efw, "EFW.csv", ctx);
		assertArrayEquals(new float[] { 70, 13.59f }, ac.get(0), 0);
		assertArrayEquals(new float[] { 380, 41.95f }, ac.get(ac.size() - 1), 0);
		// millimetres, as the measuring views pass them (cm * 10)
		assertEquals(13.59f, GlobalVars.getFetalData(ac, 7.0 * 10), 1e-4);
		assertEquals(13.99f, GlobalVars.getFetalData(ac, 75), 1e-4);
		assertEquals(41.95f, GlobalVars.getFetalData(ac, 380), 1e-4);
		assertEquals(-1, GlobalVars.getFetalData(ac, 69.9), 0);
		assertEquals(-1, GlobalVars.getFetalData(ac, 380.1), 0);
		assertEquals(10.5f, GlobalVars.getFetalData(efw, 40), 1e-4);
		assertEquals(-1, GlobalVars.getFetalData(efw, 5000), 0);
	}

	@Test
	public void brightAndContrastSlidersRoundTrip() {
		for (int p = 0; p <= 100; p++) {
			String label = GlobalVars.SetBright(p);
			assertEquals(label, GlobalVars.GetBrightString());
			assertEquals(p, GlobalVars.GetBrightProgress());
			label = GlobalVars.SetContrast(p);
			assertEquals(label, GlobalVars.GetContrastString());
			assertEquals(p, GlobalVars.GetContrastProgress());
		}
		// the middle is no change; the ends are the range the players clamp a file's contrast to
		GlobalVars.SetBright(50);
		assertEquals(0, GlobalVars.bright);
		GlobalVars.SetContrast(0);
		assertEquals(0.5f, GlobalVars.contrast, 0);
		GlobalVars.SetContrast(100);
		assertEquals(1.5f, GlobalVars.contrast, 0);
		// a preset's contrast shows at its slider position
		GlobalVars.contrast = 1.12f;
		GlobalVars.SetContrast(GlobalVars.GetContrastProgress());
		assertEquals(1.12f, GlobalVars.contrast, 1e-6);
	}
}
