/*
 * Stand-in for the wireless ultrasound probe (outside hardware that can't be had). Listens on
 * 127.0.0.1 for the app's control and data connections and runs an FTP server for the firmware
 * upload; answers each command from the values the app set and, while live, streams B-mode frames
 * computed from them (Phantom). Packets: 14-byte header "HC", version 00 01, target 02 00, session,
 * type, body size (little-endian), then the body, whose first two bytes are the command code.
 */
package probe;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class ProbeStandIn {
	// packet types: requests 1 (device) and 3 (FPGA), replies 2 and 4, B-mode frame 0x0100
	public static final int DEVICE = 1, DEVICE_RESP = 2, FPGA = 3, FPGA_RESP = 4, FRAME = 0x100;
	static final int FPS = 20;

	public record Cmd(int type, int code, byte[] body) {
	}

	private final List<Cmd> received = Collections.synchronizedList(new ArrayList<Cmd>());
	private final Map<Integer, Integer> regs = new HashMap<Integer, Integer>();
	private volatile int probeType, depth = 10, fl = 5, gain = 128, dr = 72, freqIdx = 2;
	private volatile int lines = 128, samples = 1024;
	private volatile int[] tgc = { 50, 50, 50, 50 };
	private volatile String name = "PROBE", ssid = "PROBE", key = "", firmware = "M1.03.01";
	private volatile boolean busy, live, running;
	private volatile long framesSent;
	private byte[] doppler;
	private ServerSocket controlServer, dataServer;
	private volatile Socket control, data;
	private FtpServer ftp;
	private Path ftpRoot;
	private final long t0 = System.currentTimeMillis();

	public static void main(String[] args) throws Exception {
		ProbeStandIn p = new ProbeStandIn();
		p.start(args.length > 0 ? Integer.parseInt(args[0]) : 1234, args.length > 1 ? Integer.parseInt(args[1]) : 1235,
				args.length > 2 ? Integer.parseInt(args[2]) : 21);
		System.out.println("probe stand-in: control " + p.controlPort() + ", data " + p.dataPort() + ", ftp root " + p.ftpRoot());
		Thread.currentThread().join();
	}

	public synchronized void start(int controlPort, int dataPort, int ftpPort) throws Exception {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		controlServer = new ServerSocket(controlPort, 4, lo);
		dataServer = new ServerSocket(dataPort, 4, lo);
		ftpRoot = Files.createTempDirectory("probe-ftp");
		Files.createDirectories(ftpRoot.resolve("tmp"));
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(ftpPort);
		sf.addListener("default", lf.createListener());
		sf.setUserManager(new AnyUser());
		ftp = sf.createServer();
		ftp.start();
		running = true;
		thread(this::acceptControl);
		thread(this::acceptData);
		thread(this::stream);
	}

	public synchronized void stop() {
		running = false;
		live = false;
		close(controlServer);
		close(dataServer);
		close(control);
		close(data);
		if (ftp != null)
			ftp.stop();
		try (Stream<Path> w = Files.walk(ftpRoot)) {
			w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (IOException e) {
			// left for the system's temp cleanup
		}
	}

	public int controlPort() { return controlServer.getLocalPort(); }
	public int dataPort() { return dataServer.getLocalPort(); }
	public Path ftpRoot() { return ftpRoot; }
	public List<Cmd> received() { synchronized (received) { return new ArrayList<Cmd>(received); } }
	public int depth() { return depth; }
	public int focalLength() { return fl; }
	public int gain() { return gain; }
	public int[] tgc() { return tgc.clone(); }
	public int dr() { return dr; }
	public int freqIdx() { return freqIdx; }
	public int lines() { return lines; }
	public int samples() { return samples; }
	public String name() { return name; }
	public String ssid() { return ssid; }
	public String key() { return key; }
	public String firmware() { return firmware; }
	public void setFirmware(String version) { firmware = version; }
	public boolean isLive() { return live; }
	public long framesSent() { return framesSent; }
	public void setProbeType(int type) { probeType = type; }
	// a busy probe refuses the next connection with a non-zero SCAN_READY
	public void setBusy(boolean b) { busy = b; }

	// the probe's freeze/live button
	public boolean sendKeyEvent() {
		return send(control, DEVICE_RESP, 8, new byte[] { 3, 1 });
	}

	public boolean sendAlarm(int code) {
		return send(control, DEVICE_RESP, 255, new byte[] { (byte) code });
	}

	private void acceptControl() {
		while (running) {
			try {
				Socket s = controlServer.accept();
				s.setTcpNoDelay(true);
				control = s;
				thread(() -> serve(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void acceptData() {
		while (running) {
			try {
				Socket s = dataServer.accept();
				s.setTcpNoDelay(true);
				close(data);
				data = s;
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		send(s, DEVICE_RESP, 1, new byte[] { (byte) (busy ? 1 : 0) });
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] h = new byte[14];
			while (running) {
				in.readFully(h);
				ByteBuffer hb = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
				int size = hb.getInt(10);
				if (h[0] != 'H' || h[1] != 'C' || size < 2)
					throw new IOException("bad header " + Arrays.toString(h));
				byte[] body = new byte[size];
				in.readFully(body);
				int type = hb.getShort(8) & 0xFFFF, code = u16(body, 0);
				received.add(new Cmd(type, code, body));
				try {
					if (type == DEVICE)
						device(s, code, body);
					else if (type == FPGA)
						fpga(s, code, body);
				} catch (RuntimeException e) {
					System.err.println("probe: bad request " + code + ": " + e);
				}
			}
		} catch (IOException e) {
			// disconnect
		}
		if (s == control)
			live = false;
		close(s);
	}

	private void device(Socket s, int code, byte[] b) {
		byte[] r;
		switch (code) {
		case 2:
			live = u16(b, 2) == 1;
			r = Arrays.copyOfRange(b, 2, 4);
			break;
		case 5:
			live = false;
			return;
		case 6:
			String image = str(b, 3, b.length);
			boolean ok = firmwareArrived(image);
			// the image's name carries its version: image-M1.03.01-20160628.zip
			if (ok && image.matches(".*image-[^-/]+-\\d+\\.zip"))
				firmware = image.replaceAll(".*image-([^-/]+)-\\d+\\.zip", "$1");
			r = new byte[] { (byte) (ok ? 0 : 1) };
			break;
		case 256:
			r = name.getBytes(StandardCharsets.UTF_8);
			break;
		case 257:
			name = str(b, 2, 35);
			r = new byte[2];
			break;
		case 258:
			r = new byte[66];
			put(r, 0, ssid);
			put(r, 33, key);
			break;
		case 259:
			ssid = str(b, 2, 35);
			key = str(b, 35, 68);
			r = new byte[2];
			break;
		case 265:
			r = new byte[31];
			put(r, 0, firmware);
			put(r, 15, "2016-06-28");
			r[25] = 1;
			r[27] = 1;
			put(r, 29, "01");
			break;
		case 266:
			r = deviceInfo();
			break;
		case 3:
			r = new byte[2];
			break;
		default:
			r = Arrays.copyOfRange(b, 2, b.length);
		}
		send(s, DEVICE_RESP, code, r);
	}

	private void fpga(Socket s, int code, byte[] b) {
		byte[] r = Arrays.copyOfRange(b, 2, b.length);
		switch (code) {
		case 272:
			r = new byte[] { (byte) probeType, 0 };
			break;
		case 273:
			probeType = b[2];
			break;
		case 257:
			depth = u16(b, 2);
			break;
		case 259:
		case 294:
			fl = u16(b, 2);
			break;
		case 263:
			depth = u16(b, 2);
			fl = u16(b, 4);
			dr = u16(b, 6);
			tgc = tgc(b, 10, 2047);
			lines = b[21] == 1 ? 256 : 128;
			samples = b[22] == 1 ? 512 : 1024;
			break;
		case 265:
			dr = u16(b, 2);
			break;
		case 261:
			tgc = tgc(b, 4, 4095);
			break;
		case 280:
			tgc = tgc(b, 4, 2047);
			break;
		case 284:
			gain = b[3] & 0xFF;
			break;
		case 292:
			freqIdx = b[2];
			break;
		case 291:
			r = new byte[] { (byte) freqIdx, 0 };
			break;
		case 520:
			lines = b[3] == 1 ? 256 : 128;
			break;
		case 522:
			samples = b[2] == 1 ? 512 : 1024;
			break;
		case 514:
			doppler = r;
			r = new byte[] { 0 };
			break;
		case 513:
			r = doppler != null ? doppler : new byte[29];
			break;
		case 524:
			r = new byte[] { 0 };
			break;
		case 3:
			regs.put(u16(b, 2), u16(b, 4));
			break;
		case 2:
			int v = regs.getOrDefault(u16(b, 2), 0);
			r = new byte[] { b[2], b[3], (byte) v, (byte) (v >> 8) };
			break;
		}
		send(s, FPGA_RESP, code, r);
	}

	private byte[] deviceInfo() {
		ByteBuffer r = ByteBuffer.allocate(130).order(ByteOrder.LITTLE_ENDIAN);
		put(r.array(), 0, name);
		put(r.array(), 33, ssid);
		put(r.array(), 66, key);
		put(r.array(), 100, "02:00:7F:00:00:01");
		// battery drains 1 % per minute of streaming
		float batt = Math.max(5, 100 - framesSent / (FPS * 60f));
		r.position(119);
		r.putFloat(batt).putFloat(3.4f + 0.8f * batt / 100).putShort((short) (live ? 38 : 30)).put((byte) FPS);
		return r.array();
	}

	private boolean firmwareArrived(String path) {
		Path p = ftpRoot.resolve(path.replaceFirst("^/+", "")).normalize();
		try {
			return p.startsWith(ftpRoot) && Files.isRegularFile(p) && Files.size(p) > 0;
		} catch (IOException e) {
			return false;
		}
	}

	private void stream() {
		short num = 0;
		while (running) {
			long t = System.currentTimeMillis();
			Socket s = data;
			if (live && s != null) {
				int l = lines, n = samples;
				byte[] p = new byte[14 + 10 + l * n];
				ByteBuffer bb = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
				header(bb, FRAME, 10 + l * n);
				bb.putShort(num++).putInt((int) (t - t0)).putShort((short) l).putShort((short) n);
				Phantom.frame(p, 24, l, n, depth, fl, gain, tgc, dr, freqIdx, num);
				try {
					OutputStream out = s.getOutputStream();
					out.write(p);
					out.flush();
					framesSent++;
				} catch (IOException e) {
					close(s);
					if (data == s)
						data = null;
				}
			}
			try {
				Thread.sleep(Math.max(1, 1000 / FPS - (System.currentTimeMillis() - t)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private boolean send(Socket s, int type, int code, byte[] content) {
		if (s == null)
			return false;
		byte[] p = new byte[14 + 2 + content.length];
		ByteBuffer bb = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
		header(bb, type, 2 + content.length);
		bb.putShort((short) code).put(content);
		try {
			synchronized (s) {
				OutputStream out = s.getOutputStream();
				out.write(p);
				out.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void header(ByteBuffer bb, int type, int size) {
		bb.put(new byte[] { 'H', 'C', 0, 1, 2, 0, 0, 0 }).putShort((short) type).putInt(size);
	}

	private static int[] tgc(byte[] b, int off, int full) {
		int[] t = new int[4];
		for (int i = 0; i < 4; i++)
			t[i] = Math.round(u16(b, off + 2 * i) * 100f / full);
		return t;
	}

	private static int u16(byte[] b, int off) {
		return off + 1 < b.length ? (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 : 0;
	}

	private static String str(byte[] b, int from, int to) {
		to = Math.min(to, b.length);
		int end = from;
		while (end < to && b[end] != 0)
			end++;
		return new String(b, from, Math.max(0, end - from), StandardCharsets.UTF_8);
	}

	// NUL-padded field; the app's fields are 33 bytes or less
	private static void put(byte[] b, int off, String s) {
		byte[] v = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(v, 0, b, off, Math.min(v.length, 32));
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "probe");
		t.setDaemon(true);
		t.start();
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// closed already
		}
	}

	// every user name and password logs in, home is the FTP root (with its tmp folder)
	private class AnyUser implements UserManager {
		public User getUserByName(String n) {
			BaseUser u = new BaseUser();
			u.setName(n);
			u.setHomeDirectory(ftpRoot.toString());
			u.setAuthorities(List.of(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
			return u;
		}

		public User authenticate(Authentication a) {
			return getUserByName(a instanceof UsernamePasswordAuthentication ? ((UsernamePasswordAuthentication) a).getUsername() : "anonymous");
		}

		public String[] getAllUserNames() { return new String[0]; }
		public void delete(String n) { }
		public void save(User u) { }
		public boolean doesExist(String n) { return true; }
		public String getAdminName() { return "admin"; }
		public boolean isAdmin(String n) { return false; }
	}
}
