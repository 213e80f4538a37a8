/*
 * Runs the app's DICOM send and worklist jobs against real dcmtk processes on the loopback
 * address. Each test starts a peer on a free port through peer() and writes that port into
 * SERVER_SETTING with register(int, int). It then drives the activities and checks what the peer
 * received or what the app stored, reading DICOM files back as text with dcmdump. Started
 * processes collect in peers and files go under tmp; stopPeers kills every process, resets
 * GlobalVars.AppMode and deletes the folder after each test.
 */
package com.obbebex.hermionedroid_s3ph1r0th;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.obbebex.android.hermione.dao.PatientInformation;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The DICOM network jobs against dcmtk's storescp and wlmscpfs on 127.0.0.1. */
public class DicomNetworkTest extends AppTestBase {
	/**
	 * Every process started by peer(), in start order; pacsCheckAtStart takes index 0 because it
	 * starts only one.
	 */
	private final List<Process> peers = new ArrayList<>();
	private File tmp;

	@Before
	public void makeTmp() throws Exception {
		// storescp writes what it receives here (-od) and wlmscpfs reads its AE-title folders from
		// here (-dfp); a fresh folder per test keeps the listFiles count exact.
		tmp = Files.createTempDirectory("dicom").toFile();
	}

	@After
	public void stopPeers() throws Exception {
		// Waiting after destroyForcibly makes sure the peer has exited and writes nothing more
		// into tmp before the folder is deleted.
		for (Process p : peers)
			p.destroyForcibly().waitFor();
		// AppMode is static and sendListStoresSnapshot sets it, so it is put back here for the
		// tests that follow.
		GlobalVars.AppMode = 0;
		try (var files = Files.walk(tmp.toPath())) {
			// Reverse order of the walk puts children before their parents, so each directory is
			// already empty when File.delete reaches it.
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/** Starts a dcmtk peer on a free port and returns the port once it accepts. */
	private int peer(String... cmd) throws Exception {
		int port;
		// The probe socket is closed at the end of this block so the peer can bind the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		List<String> args = new ArrayList<>(List.of(cmd));
		// storescp and wlmscpfs take the port as their last argument.
		args.add("" + port);
		// stderr is merged into stdout and both are discarded, so the peer never blocks writing to
		// an unread pipe.
		Process p = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		peers.add(p);
		final int fp = port;
		// Polls for up to 10 seconds until a TCP connect succeeds; a refused connect returns false
		// and the poll tries again.
		waitFor(() -> {
			try (Socket c = new Socket("127.0.0.1", fp)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		return port;
	}

	/** Points SERVER_SETTING at the ports and registers the app; the next start goes to LoginActivity. */
	private void register(int dicomPort, int workPort) {
		// commit() writes synchronously, so both ports are stored before register() and the
		// activities it starts can read them.
		ctx.getSharedPreferences("SERVER_SETTING", 0).edit()
				.putInt("DicomServerPort", dicomPort).putInt("WorkServerPort", workPort).commit();
		register();
	}

	private static String dump(File f) throws Exception {
		// dcmdump prints the dataset as text; ISO_8859_1 maps each byte to one char, so any output
		// decodes and the tests can match plain substrings.
		Process p = new ProcessBuilder("dcmdump", f.getPath()).redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void pacsCheckAtStart() throws Exception {
		int port = peer("storescp", "-od", tmp.getPath());
		// The flag is cleared first, so the wait can only pass once the check made at start finds
		// storescp listening.
		GlobalVars.isPACSReachable = false;
		register(port, 1);
		start(LoginActivity.class);
		waitFor(() -> GlobalVars.isPACSReachable, 30000);

		// The only peer is killed and the flag set the other way, so the second start has to find
		// the port closed by itself.
		peers.remove(0).destroyForcibly().waitFor();
		GlobalVars.isPACSReachable = true;
		start(LoginActivity.class);
		waitFor(() -> !GlobalVars.isPACSReachable, 30000);
	}

	@Test
	public void sendListStoresSnapshot() throws Exception {
		GlobalVars.AppMode = 1; // the build where btn_sendlist shows
		register(peer("storescp", "-od", tmp.getPath()), 1);
		// the hub selects the first patient
		PatientInformation p = GlobalVars.dao.getAllPatients().get(0);
		// The name and ID written here are what both stored files must carry when dumped below.
		p.setFirstName("Doe^Jane");
		p.setPatientID("P-7");
		GlobalVars.dao.updatePatientInfo(p);
		LoginActivity login = loginRegistered();
		TestActivity scan = openScan(login);
		waitFor(() -> scan.snapData != null, 20000);
		// Each click is awaited as a new send-list row before the next one, so the two snapshots
		// make two rows.
		for (int n = 1; n <= 2; n++) {
			final int count = n;
			scan.findViewById(R.id.btn_snapshot).performClick();
			waitFor(() -> GlobalVars.dao.getAllSendInfo().size() == count, 20000);
		}

		waitFor(() -> GlobalVars.isPACSReachable, 20000);
		login.findViewById(R.id.btn_sendlist).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.d_list) != null, 20000);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.d_list);
		// The dialog shows one entry for the two rows, and clicking it sends both, as the two
		// stored files below show.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(() -> {
			TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.d_txt_content);
			return t != null && t.getText().toString().contains("Dicom send finished.");
		}, 30000);

		File[] stored = tmp.listFiles();
		// storescp stores one file per received image, so two files mean both rows went out.
		assertEquals(2, stored.length);
		for (File f : stored) {
			String d = dump(f);
			assertTrue(d, d.contains("(0010,0010) PN [Doe^Jane]") && d.contains("(0010,0020) LO [P-7]"));
			// Rows (0028,0010) must be 720; Columns (0028,0011) is only checked to be present.
			assertTrue(d, d.contains("(0028,0010) US 720") && d.contains("(0028,0011) US "));
		}
		// each row is marked sent and keeps its own file
		Set<String> sent = new HashSet<>();
		// Status and path are joined per row: two distinct strings mean the rows kept different
		// files, and the prefix "true " means each is marked sent.
		for (SendItem item : GlobalVars.dao.getAllSendInfo())
			sent.add(item.getStatus() + " " + item.getPath());
		assertEquals(2, sent.size());
		assertTrue(sent.toString(), sent.stream().allMatch(r -> r.startsWith("true ")));
	}

	/** A worklist entry for wlmscpfs, written with dump2dcm into the AE title's folder. */
	private static void worklistEntry(File ae, String name, String id, String study) throws Exception {
		// The .dump text goes beside the AE folder, not inside it, so the folder holds only the
		// lockfile and the .wl files.
		File dump = new File(ae.getParentFile(), id + ".dump");
		// dump2dcm syntax, one element per line: the SQ line opens a sequence, (fffe,e000) starts
		// its single item, and (fffe,e00d) and (fffe,e0dd) close the item and the sequence.
		Files.writeString(dump.toPath(), String.join("\n", "(0008,0050) SH [A" + id + "]",
				"(0010,0010) PN [" + name + "]", "(0010,0020) LO [" + id + "]", "(0010,0040) CS [F]",
				"(0020,000d) UI [" + study + "]", "(0032,1060) LO [Abdomen]", "(0040,0100) SQ", "(fffe,e000) -",
				"(0008,0060) CS [US]", "(0040,0001) AE [OMMWKLST]", "(0040,0002) DA [20240101]",
				"(0040,0003) TM [090000]", "(0040,0006) PN [Vet^Ann]", "(0040,0007) LO [Abdomen]",
				"(0040,0009) SH [S" + id + "]", "(fffe,e00d) -", "(fffe,e0dd) -", "(0040,1001) SH [R" + id + "]", ""));
		Process p = new ProcessBuilder("dump2dcm", dump.getPath(), new File(ae, id + ".wl").getPath()).start();
		// A nonzero exit from dump2dcm fails the test here rather than later as a short worklist.
		assertEquals(0, p.waitFor());
	}

	@Test
	public void worklistChoiceMakesPatient() throws Exception {
		// The folder name is the AE title wlmscpfs serves, and it must contain a lockfile for
		// wlmscpfs to use the folder.
		File ae = new File(tmp, "OMMWKLST");
		ae.mkdir();
		new File(ae, "lockfile").createNewFile();
		worklistEntry(ae, "Doe^Rex", "P1", "1.2.826.0.1.3680043.2.1");
		worklistEntry(ae, "Roe^Tom", "P2", "1.2.826.0.1.3680043.2.2");
		// The DICOM port is unused here; only the worklist port points at a peer.
		register(1, peer("wlmscpfs", "-dfp", tmp.getPath()));
		LoginActivity login = start(LoginActivity.class);

		// WorkListActivity lists the worklist; nothing in the app starts it
		WorkListActivity worklist = Robolectric.buildActivity(WorkListActivity.class).setup().get();
		// The two rows are the two .wl entries written above.
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.d_list);
		assertEquals(2, rows.getAdapter().getCount());
		// LoginActivity's worklist dialog (msg 2) reads GlobalVars.arrWorkItem; nothing in the app fills it or sends 2
		GlobalVars.arrWorkItem = worklist.arrWorkItem;
		login.worklisthandler.sendEmptyMessage(2);
		idle();
		// Row order is whatever order the worklist query returned, so the position of P2 is looked
		// up rather than assumed.
		int i = worklist.arrWorkItem.get(0).PatientID.equals("P2") ? 0 : 1;
		rows = ShadowDialog.getLatestDialog().findViewById(R.id.d_list);
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, 0);
		idle();

		PatientInformation p = GlobalVars.dao.getAllPatients().get(1);
		// The test expects Roe^Tom stored as first name Roe and animal name Tom, and gender F
		// stored as 1.
		assertEquals("Roe Tom P2 1", p.getFirstName() + " " + p.getAnimalName() + " " + p.getPatientID() + " " + p.getGender());
		// The study is looked up by the chosen entry's Study Instance UID, and its DICOM file must
		// carry that entry's name and ID.
		String d = dump(new File(GlobalVars.dao.getStudyInfo("1.2.826.0.1.3680043.2.2").getPath()));
		assertTrue(d, d.contains("(0010,0010) PN [Roe^Tom]") && d.contains("(0010,0020) LO [P2]"));
		// After the choice, LoginActivity starts the next screen on its own; follow then checks
		// that it is TestActivity.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
		follow(login, TestActivity.class);
	}
}
