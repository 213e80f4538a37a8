/*
 * Holds the 16-bit command codes and fixed header byte pairs used to build device and FPGA
 * packets. Most write commands have a matching _BODYSIZE constant giving their body length. Some
 * reads also have one, and other commands have none. The numbering schemes overlap:
 * FPGA_READ_DEPTH and DEVICE_READ_DEVICE_NAME are both 0x0100, and DEVICE_SCAN_READY through
 * DEVICE_APP_SHUTDOWN reuse the numbers of FPGA_RESET through FPGA_PRESET_REG. A code therefore
 * identifies a command only together with the packet type it is sent with.
 */
package com.obbebex.android.hermione.socket.packets;

public class CommandTable {
	final public static short FPGA_RESET = 1;
	final public static short FPGA_READ_REG = 2;
	/**
	 * A _BODYSIZE constant is a length in bytes, not a command code, even though it shares the
	 * short type; for example, FPGA_READ_REG_BODYSIZE is 6.
	 */
	final public static short FPGA_READ_REG_BODYSIZE = 6;
	final public static short FPGA_WRITE_REG = 3;
	final public static short FPGA_WRITE_REG_BODYSIZE = 6;
	final public static short FPGA_SHOW_REG = 4;
	final public static short FPGA_PRESET_REG = 5;
	final public static short FPGA_MEM_DUMP = 6;
	/**
	 * The second FPGA group starts at 0x0100; its reads and writes mostly sit in adjacent odd and
	 * even pairs, for example 0x0100 and 0x0101.
	 */
	final public static short FPGA_READ_DEPTH = 0x100;
	final public static short FPGA_WRITE_DEPTH = 0x101;
	final public static short FPGA_WRITE_DEPTH_BODYSIZE = 4;
	final public static short FPGA_READ_FOCAL_LEGNTH = 0x102;
	final public static short FPGA_WRITE_FOCAL_LEGNTH = 0x103;
	final public static short FPGA_WRITE_FOCAL_LEGNTH_BODYSIZE = 4;
	final public static short FPGA_READ_TGC_CTRL = 0x104;
	final public static short FPGA_WRITE_TGC_CTRL = 0x105;
	/**
	 * 0xe is a 14-byte body; FPGA_WRITE_APP_SETTING_BODYSIZE below, 0x17, is 23 bytes.
	 */
	final public static short FPGA_WRITE_TGC_CTRL_BODYSIZE = 0xe;
	final public static short FPGA_READ_DR_CTRL = 0x108;
	final public static short FPGA_WRITE_DR_CTRL = 0x109;
	final public static short FPGA_WRITE_DR_CTRL_BODYSIZE = 4;
	final public static short FPGA_READ_APP_SETTING = 0x106;
	final public static short FPGA_WRITE_APP_SETTING = 0x107;
	final public static short FPGA_WRITE_APP_SETTING_BODYSIZE = 0x17;
	final public static short FPGA_READ_FRAME_MODE = 0x010a;
	final public static short FPGA_WRITE_FRAME_MODE = 0x010b;
	/**
	 * The 0x02xx codes hold line and Doppler control commands, alongside the 0x01xx ones.
	 */
	final public static short FPGA_WRITE_LINE_DENSITY = 0x0208;
	final public static short FPGA_WRITE_LINE_DENSITY_BODYSIZE = 4;
	final public static short FPGA_WRITE_LINE_SAMPLE = 0x020a;
	final public static short FPGA_WRITE_LINE_SAMPLE_BODYSIZE = 3;
	final public static short FPGA_READ_FREQUENCY = 0x0123;
	final public static short FPGA_WRITE_FREQUENCY = 0x0124;
	final public static short FPGA_READ_FREQUENCY_BODYSIZE = 4;
	final public static short FPGA_WRITE_FREQUENCY_BODYSIZE = 7;
	final public static short FPGA_READ_MULTI_FOCAL_LEGNTH = 0x0125;
	final public static short FPGA_WRITE_MULTI_FOCAL_LEGNTH = 0x0126;
	final public static short FPGA_WRITE_MULTI_FOCAL_LEGNTH_BODYSIZE = 6;
	
	final public static short FPGA_READ_PROBE_TYPE = 0x0110;
	final public static short FPGA_READ_PROBE_TYPE_BODYSIZE = 0x04;
	final public static short FPGA_WRITE_PROBE_TYPE = 0x0111;
	final public static short FPGA_WRITE_PROBE_TYPE_BODYSIZE = 0x03;
	
	final public static short FPGA_WRITE_IMAGE_PROCESS_CTRL = 0x0120;
	final public static short FPGA_WRITE_IMAGE_PROCESS_CTRL_BODYSIZE = 0x05;
	final public static short FPGA_WRITE_GAIN = 0x011c;
	final public static short FPGA_WRITE_GAIN_BODYSIZE = 0x04;
	final public static short FPGA_WRITE_BW_FILTER_CTRL = 0x011a;
	final public static short FPGA_WRITE_BW_FILTER_CTRL_BODYSIZE = 0x0e;
	final public static short FPGA_WRITE_FILTER = 0x0113;
	final public static short FPGA_WRITE_FILTER_BODYSIZE = 0x0e;
	final public static short FPGA_WRITE_DTGC_CTRL = 0x0118;
	final public static short FPGA_WRITE_DTGC_CTRL_BODYSIZE = 0x10;
	final public static short FPGA_WRITE_DOPPLER_PARAM = 0x0202;
	/**
	 * 0x1f is a 31-byte body, the largest among the FPGA commands.
	 */
	final public static short FPGA_WRITE_DOPPLER_PARAM_BODYSIZE = 0x1f;
	final public static short FPGA_READ_DOPPLER_PARAM = 0x0201;
	final public static short FPGA_READ_DOPPLER_PARAM_BODYSIZE = 4;

	final public static short FPGA_DOPPLER_CTRL = 0x0200;
	final public static short FPGA_DOPPLER_CTRL_BODYSIZE = 3;

	final public static short FPGA_READ_CGAIN = 0x020B;
	final public static short FPGA_READ_CGAIN_BODYSIZE = 3;
	
	final public static short FPGA_WRITE_CGAIN = 0x020C;
	final public static short FPGA_WRITE_CGAIN_BODYSIZE = 3;
	
	/**
	 * Device commands restart at 0x0100, so the same values as the FPGA group appear here with
	 * another meaning.
	 */
	final public static short DEVICE_READ_DEVICE_NAME = 0x0100;
	final public static short DEVICE_READ_DEVICE_NAME_BODYSIZE = 2;
	
	final public static short DEVICE_WRITE_DEVICE_NAME = 0x0101;
	final public static short DEVICE_WRITE_DEVICE_NAME_BODYSIZE = 0x23;
	
	final public static short DEVICE_READ_WIFI_SETUP = 0x0102;
	final public static short DEVICE_READ_WIFI_SETUP_BODYSIZE = 2;
	
	final public static short DEVICE_WRITE_WIFI_SETUP = 0x0103;
	/**
	 * 0x44 is a 68-byte body; DEVICE_WRITE_DEVICE_NAME_BODYSIZE above is 0x23, or 35 bytes.
	 */
	final public static short DEVICE_WRITE_WIFI_SETUP_BODYSIZE = 0x44;
	
	final public static short DEVICE_FW_UPGRADE  = 0x0006;
	/**
	 * 0x0103 is a size of 259 bytes, the largest body in the table; it equals the value of
	 * DEVICE_WRITE_WIFI_SETUP only by number.
	 */
	final public static short DEVICE_FW_UPGRADE_BODYSIZE  = 0x0103;
	
	final public static short DEVICE_READ_ENCODE_IMAGE = 0x0104;
	final public static short DEVICE_WRITE_ENCODE_IMAGE = 0x0105;
	
	final public static short DEVICE_READ_BATTERY = 0x0106;
	final public static short DEVICE_READ_TEMPERATURE = 0x0107;
	
	final public static short DEVICE_READ_WIFI_MAC = 0x0108;
	final public static short DEVICE_READ_FW_VERSION  = 0x0109;
	final public static short DEVICE_READ_FW_VERSION_BODYSIZE  = 2;
	
	final public static short DEVICE_READ_DEVICE_INFO  = 0x010A;
	final public static short DEVICE_READ_DEVICE_INFO_BODYSIZE  = 4;
	
	/**
	 * The only code in the 0x2xxx range.
	 */
	final public static short DEVICE_READ_SPECINFO  = 0x2001;
	final public static short DEVICE_READ_SPECINFO_BODYSIZE  = 0x12;
	
	final public static short DEVICE_READ_FRAMERATE = 0x010C;
	final public static short DEVICE_WRITE_FRAMERATE = 0x010D;
	
	/**
	 * Scan-session commands use the small codes 1 to 8 plus 0x00ff.
	 */
	final public static short DEVICE_SCAN_READY = 0x1;
	final public static short DEVICE_SCAN        = 0x2;
	final public static short DEVICE_SCAN_BODYSIZE = 4;
	final public static short DEVICE_KEEP_ALIVE  = 0x3;
	final public static short DEVICE_KEEP_ALIVE_BODYSIZE = 4;
	final public static short DEVICE_APP_SHUTDOWN  = 5;
	final public static short DEVICE_APP_SHUTDOWN_BODYSIZE  = 2;
	final public static short DEVICE_KEY_EVENT  = 0x0008;
	final public static short DEVICE_EMERGENCY = 0x00ff;
	
	/**
	 * The first two header bytes, matching the opening of ScanPacketHeader.headerSignature.
	 */
	final public static byte[] IDENTIFIER = { 0x48, 0x43 /* HC */ };
	final public static byte[] PROTOCOL_VERSION = { 0x00, 0x01 /*
																 * Ver. 0.1
																 */};
	/**
	 * TARGET_SERVER and PACKET_TYPE_DEVICE_SEND hold the same bytes, and so do both _RESP types,
	 * so only the field a pair is written into tells them apart.
	 */
	final public static byte[] TARGET_SERVER  = { 0x01, 0x00};
	final public static byte[] TARGET_CLIENT  = { 0x02, 0x00};
	final public static byte[] PACKET_TYPE_FPGA_SEND  = { 0x03, 0x00};
	final public static byte[] PACKET_TYPE_FPGA_RESP  = { 0x04, 0x00};
	final public static byte[] PACKET_TYPE_DEVICE_SEND  = { 0x01, 0x00};
	final public static byte[] PACKET_TYPE_DEVICE_RESP  = { 0x04, 0x00};
}
