/*
 * Builds and parses a binary frame made of a 14-byte header (identifier, protocol version, target,
 * session, packet type, each two bytes, then a four-byte body size) followed by a body. The
 * parsing constructors slice a received frame into the header arrays, store its session id in
 * GlobalVars, and copy out a body clamped to the bytes actually present. The Write/Read builders
 * fill the header from CommandTable constants and build a fixed-size little-endian ByteBuffer body
 * that starts with a command code, taking values from arguments or GlobalVars. toByte concatenates
 * the fields for sending, and ExtractBody decodes image-frame payloads into the public frame
 * fields.
 */
package com.obbebex.android.hermione.socket.packets;

import com.obbebex.android.hermione.utils.Log;
import com.obbebex.hermionedroid_s3ph1r0th.GlobalVars;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class Packet {
	/**
	 * Raw header fields plus the body, in wire order; toByte writes them in this order. Checksum
	 * is stored through its accessors but toByte never writes it.
	 */
	byte[] Identifier;
	byte[] ProtocolVersion;
	byte[] TartgetId;
	byte[] SessionId;
	byte[] PacketType;
	byte[] BodySize;
	byte[] Body;
	byte[] Checksum;

	/**
	 * Frame metadata with defaults for a 128 by 1024 frame; ExtractBody overwrites them when it
	 * decodes a 0x0102 frame, and otherwise they keep these values.
	 */
	public byte FrameType = (byte)0;
	public byte FrameStart = (byte)1;
	public byte FrameSequence = (byte)0;
	public byte FrameCount = (byte)2;
	public byte ROI_Start_Scanline = (byte)0;
	public byte ROI_End_Scanline = (byte)127;
	public byte ROI_Start_Depth = (byte)0;
	public byte ROI_End_Depth = (byte)0;
	public byte SteerAngle = (byte)0;

	public short FrameNum = 0;
	public short ImageHeight = 128;
	public short ImageWidth = 1024;
	public short ROI_Start_X_Pixel = 0;
	public short ROI_Start_Y_Pixel = 0;
	public short ROI_End_X_Pixel = 127;
	public short ROI_End_Y_Pixel = 1023;
	public short DataWidthSize = 1;

	/**
	 * Default size is 128 times 1024, which is 131072 bytes and matches the default ImageHeight
	 * and ImageWidth.
	 */
	public int FrameTimeStamp = 100;
	public int FrameDataSize = 128*1024;
	public int MeanVelocity = 0;
	public byte[] FrameData = null;
	/**
	 * Frame samples narrowed to one byte each; ExtractBody sets this only on the 0x0102 path.
	 */
	public byte[] dopplerData = null;
	/**
	 * Bytes per source sample behind dopplerData: ExtractBody sets 4 when the payload held floats
	 * and 1 when it held bytes.
	 */
	public int dataUnit = 4; 
	
	/**
	 * Dimensions used by the 0x0100 path of ExtractBody, whose product sizes FrameData.
	 */
	public short Scanlines = 128;
	public short Samples = 1024;
	
	
	public byte[] getIdentifier() {
		return Identifier;
	}

	public void setIdentifier(byte[] identifier) {
		Identifier = identifier;
	}

	public byte[] getProtocolVersion() {
		return ProtocolVersion;
	}

	public void setProtocolVersion(byte[] protocolVersion) {
		ProtocolVersion = protocolVersion;
	}

	public byte[] getTartgetId() {
		return TartgetId;
	}

	public void setTartgetId(byte[] tartgetId) {
		TartgetId = tartgetId;
	}

	public byte[] getSessionId() {
		return SessionId;
	}

	public void setSessionId(byte[] sessionId) {
		SessionId = sessionId;
	}

	public byte[] getPacketType() {
		return PacketType;
	}

	public void setPacketType(byte[] packetType) {
		PacketType = packetType;
	}

	public byte[] getBodySize() {
		return BodySize;
	}

	public void setBodySize(byte[] bodySize) {
		BodySize = bodySize;
	}

	/**
	 * Encodes the length through GlobalVars.intToByteArrayL; each builder calls this with the same
	 * number it passes to ByteBuffer.allocate, so the header length matches the body.
	 */
	public void setBodySize(int payload) {
		BodySize = GlobalVars.intToByteArrayL(payload);
	}
	
	/**
	 * Reads the first two body bytes, which hold the command code that every builder writes first.
	 * Body must hold at least two bytes; the two- and three-argument constructors leave Body null
	 * when ExtractBody is false.
	 */
	public int getCommandType() {
		byte[] commandType_b = {Body[0], Body[1]};
		
		return GlobalVars.byteArrayToShortL(commandType_b);
	}
	
	public byte[] getBody() {
		return Body;
	}

	public void setBody(byte[] body) {
		Body = body;
	}

	public byte[] getChecksum() {
		return Checksum;
	}

	public void setChecksum(byte[] checksum) {
		Checksum = checksum;
	}
	
	/**
	 * Parses a full frame and logs its header. A negative body size yields an empty body, and a
	 * size larger than the data present is cut to the data actually there, through bodyEnd.
	 */
	public Packet(byte[] input) {
		Identifier = Arrays.copyOfRange(input, 0, 2);
		ProtocolVersion = Arrays.copyOfRange(input, 2, 4);
		TartgetId = Arrays.copyOfRange(input, 4, 6);
		SessionId = Arrays.copyOfRange(input, 6, 8);
		
		// Every parsing constructor stores a copy of the received session id globally, and the
		// builders that call setSessionId(GlobalVars.SessionId) reuse it.
		GlobalVars.SessionId = Arrays.copyOfRange(SessionId, 0, SessionId.length);
		
		PacketType = Arrays.copyOfRange(input, 8, 10);
		BodySize = Arrays.copyOfRange(input, 10, 14);
		int BodySize_int = GlobalVars.byteArrayToIntL(BodySize);
		Body = Arrays.copyOfRange(input, 14, bodyEnd(input, BodySize_int));
		
		Log.e("TimeCheck","**************** Packet   Contents *************");
		Log.e("TimeCheck","Identifier:"+GlobalVars.byteArrayToHex(Identifier));
		Log.e("TimeCheck","ProtocolVersion:"+GlobalVars.byteArrayToHex(ProtocolVersion));
		Log.e("TimeCheck","TartgetId:"+GlobalVars.byteArrayToHex(TartgetId));
		Log.e("TimeCheck","PacketType:"+GlobalVars.byteArrayToHex(PacketType));
		Log.e("TimeCheck","BodySize:"+GlobalVars.byteArrayToHex(BodySize));
		Log.e("TimeCheck","IntBodySize:"+BodySize_int);
		Log.e("TimeCheck","*************************************************");
	}
	
	
	/**
	 * Same header parsing without logging; with ExtractBody false only the header fields are kept,
	 * which suits callers that decode the payload separately through ExtractBody.
	 */
	public Packet(byte[] input, boolean ExtractBody) {
		Identifier = Arrays.copyOfRange(input, 0, 2);
		ProtocolVersion = Arrays.copyOfRange(input, 2, 4);
		TartgetId = Arrays.copyOfRange(input, 4, 6);
		SessionId = Arrays.copyOfRange(input, 6, 8);
		
		GlobalVars.SessionId = Arrays.copyOfRange(SessionId, 0, SessionId.length);
		
		PacketType = Arrays.copyOfRange(input, 8, 10);
		BodySize = Arrays.copyOfRange(input, 10, 14);
		int BodySize_int = GlobalVars.byteArrayToIntL(BodySize);
		if(ExtractBody){
			Body = Arrays.copyOfRange(input, 14, bodyEnd(input, BodySize_int));
		}
	}
	
	
	/**
	 * Behaves the same as the two-argument constructor; extractScandata is not read.
	 */
	public Packet(byte[] input, boolean ExtractBody, boolean extractScandata) {
		Identifier = Arrays.copyOfRange(input, 0, 2);
		ProtocolVersion = Arrays.copyOfRange(input, 2, 4);
		TartgetId = Arrays.copyOfRange(input, 4, 6);
		SessionId = Arrays.copyOfRange(input, 6, 8);
		
		GlobalVars.SessionId = Arrays.copyOfRange(SessionId, 0, SessionId.length);
		
		PacketType = Arrays.copyOfRange(input, 8, 10);
		BodySize = Arrays.copyOfRange(input, 10, 14);
		int BodySize_int = GlobalVars.byteArrayToIntL(BodySize);
		if(ExtractBody){
			Body = Arrays.copyOfRange(input, 14, bodyEnd(input, BodySize_int));
		}
	}
	
	/**
	 * Returns the exclusive end index of the body inside input. Examples: a 20-byte input
	 * declaring 100 body bytes has 6 available, so the end is 20; a declared size of 4 gives 18; a
	 * negative size gives 14, which is an empty body.
	 */
	private static int bodyEnd(byte[] input, int bodySize) {
		int available = Math.max(input.length - 14, 0);
		return 14 + Math.min(Math.max(bodySize, 0), available);
	}
	
	/**
	 * Used before calling one of the builders; until a builder runs, the header arrays and Body
	 * are null, and toByte would then fail.
	 */
	public Packet() {
	}
	
	
	/**
	 * Concatenates the header arrays and Body into one array in wire order, advancing cnt by each
	 * field's length. All of Identifier, ProtocolVersion, TartgetId, PacketType, BodySize and Body
	 * must be set. No checksum is appended.
	 */
	public byte[] toByte() {
		int cnt = 0;
		
		if(SessionId == null) {
			SessionId = new byte[2];
			SessionId[0] = 0x00;
			SessionId[1] = 0x00;
		}
		// The session field is written as 0xFF 0xFF whatever SessionId held before, so builders
		// that skip setSessionId still produce a complete header.
		SessionId = new byte[2];
		SessionId[0] = (byte) 0xFF;
		SessionId[1] = (byte) 0xFF;
		
		// With two-byte header fields and a four-byte size, the output is 14 bytes plus the body;
		// a 4-byte keep-alive body gives 18.
		int totalLength = Identifier.length + ProtocolVersion.length + TartgetId.length + SessionId.length + PacketType.length + BodySize.length + Body.length;
		byte[] output = new byte[totalLength];
		
		System.arraycopy(Identifier, 0, output, 0, Identifier.length);
		cnt += Identifier.length;
		
		System.arraycopy(ProtocolVersion, 0,  output, cnt, ProtocolVersion.length);
		cnt += ProtocolVersion.length;
		
		System.arraycopy(TartgetId, 0,  output, cnt, TartgetId.length);
		cnt += TartgetId.length;
		
		System.arraycopy(SessionId, 0,  output, cnt, SessionId.length);
		cnt += SessionId.length;
		
		System.arraycopy(PacketType, 0,  output, cnt, PacketType.length);
		cnt += PacketType.length;
		
		System.arraycopy(BodySize, 0,  output, cnt, BodySize.length);
		cnt += BodySize.length;
		
		System.arraycopy(Body, 0,  output, cnt, Body.length);
		cnt += Body.length;
		
		return output;
	}
	
	/**
	 * Builds command 3 with a zero argument under the device packet type; KeepAlive builds the
	 * same body without setting the session id.
	 */
	public void WriteKeepAlive() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)3));
		body.put(GlobalVars.shortToByteArrayL((short)0));
		
		setBody(body.array());
		
	}
	
	/**
	 * Produces the same header and body as ReadDevice: command 266 followed by a zero short.
	 */
	public void WriteReadDevice() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)266));
		body.put(GlobalVars.shortToByteArrayL((short)0));
		
		setBody(body.array());
		
	}
	
	/**
	 * The body is allocated at 18 bytes but only the command code 8193 is written;
	 * ByteBuffer.allocate zero-fills, so the remaining bytes go out as zeros.
	 */
	public void WriteReadSpec() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(18);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(18);
		body.put(GlobalVars.shortToByteArrayL((short)8193));
		setBody(body.array());
		
	}
	
	/**
	 * Same body as ReadFW: command 265 alone in a 2-byte body.
	 */
	public void WriteReadFw() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(2);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(2);
		body.put(GlobalVars.shortToByteArrayL((short)265));
		setBody(body.array());
		
	}
	
	/**
	 * Command 5 with no argument, in a 2-byte body.
	 */
	public void WriteShutdown() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(2);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(2);
		body.put(GlobalVars.shortToByteArrayL((short)5));
		setBody(body.array());
		
	}
	
	/**
	 * Command 2 followed by the caller's short, under the device packet type; ReadREG uses the
	 * same code 2 under the FPGA packet type, so the packet type tells the two apart.
	 */
	public void WriteLiveMode(short bad) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)2));
		body.put(GlobalVars.shortToByteArrayL(bad));
		setBody(body.array());
		
	}
	
	
	
	/**
	 * FPGA command 257 followed by the depth short, with both values logged in hex. Code 257 also
	 * appears in WriteDeviceName under the device packet type.
	 */
	public void WriteDepth(short depth) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
	
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)257));
		
		Log.i("TimeCheck","Packet CommandType :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL((short)257)));
	
		body.put(GlobalVars.shortToByteArrayL(depth));
		Log.i("TimeCheck","Packet BodyValue :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL(depth)));
		
		setBody(body.array());
		
	}
	
	/**
	 * Builds a 14-byte FPGA body: command 261, a zero short, four gain values, then a trailing 1.
	 * Each GlobalVars.tgc entry is scaled as tgc*4095/100 and cast to short, so 100 becomes 4095
	 * and 0 stays 0. No session id is set here; toByte supplies the session field.
	 */
	public void WriteTGC() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		
	
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(14);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(14);
		body.put(GlobalVars.shortToByteArrayL((short)261));
		
		Log.i("TimeCheck","Packet CommandType :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL((short)261)));
	
		body.put(GlobalVars.shortToByteArrayL((short)0));
	
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[0]*4095/100)));
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[1]*4095/100)));
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[2]*4095/100)));
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[3]*4095/100)));
		
		body.put(GlobalVars.shortToByteArrayL((short)1));
		
		setBody(body.array());
		
	}
	/**
	 * Same shape as WriteTGC but with command 280, a 2047 scale (100 becomes 2047) and two
	 * trailing zero shorts, for 16 bytes in all.
	 */
	public void WriteDTGC() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		
	
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(16);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(16);
		body.put(GlobalVars.shortToByteArrayL((short)280));
		
		Log.i("TimeCheck","Packet CommandType :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL((short)280)));
	
		body.put(GlobalVars.shortToByteArrayL((short)0));
	
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[0]*2047/100)));
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[1]*2047/100)));
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[2]*2047/100)));
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[3]*2047/100)));
		
		body.put(GlobalVars.shortToByteArrayL((short)0));
		body.put(GlobalVars.shortToByteArrayL((short)0));
		
		setBody(body.array());
		
	}
	
	
	/**
	 * FPGA command 259 followed by the given value; WriteWIFI also uses 259, but under the device
	 * packet type.
	 */
	public void WriteFocalLength(short depth) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		
	
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)259));
		
		Log.i("TimeCheck","Packet CommandType :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL((short)259)));
	
		body.put(GlobalVars.shortToByteArrayL(depth));
		Log.i("TimeCheck","Packet BodyValue :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL(depth)));
		
		setBody(body.array());
		
	}
	
	/**
	 * Command 294 followed by two shorts, for 6 bytes: 2 for the code and 2 for each value.
	 */
	public void WriteMultiFocalLength(short depth, short depth2) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		
	
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(6);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(6);
		body.put(GlobalVars.shortToByteArrayL((short)294));
		Log.i("TimeCheck","Packet CommandType :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL((short)294)));
	
		body.put(GlobalVars.shortToByteArrayL(depth));
		Log.i("TimeCheck","Packet BodyValue :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL(depth)));
		body.put(GlobalVars.shortToByteArrayL(depth2));
		Log.i("TimeCheck","Packet BodyValue :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL(depth2)));
		
		setBody(body.array());
		
	}
	
	
	/**
	 * FPGA command 265 followed by the dynamic-range short; ReadFW sends 265 with no argument
	 * under the device packet type.
	 */
	public void WriteDR(short dr) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		
	
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)265));
		Log.i("TimeCheck","Packet CommandType :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL((short)265)));
	
		body.put(GlobalVars.shortToByteArrayL(dr));
		Log.i("TimeCheck","Packet BodyValue :"+ GlobalVars.byteArrayToHex(GlobalVars.shortToByteArrayL(dr)));
		
		setBody(body.array());
		
	}
	
	/**
	 * Command 282 followed by four 3-byte groups, each a zero byte then a ratio and a threshold
	 * from GlobalVars, giving 2 plus 12, which is 14 bytes.
	 */
	public void WriteFilterOption() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		
	
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(14);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(14);
		body.put(GlobalVars.shortToByteArrayL((short)282));
		
		body.put((byte)0x00);
		body.put(GlobalVars.Axial_black_rt);
		body.put(GlobalVars.Axial_black_th);
		body.put((byte)0x00);
		body.put(GlobalVars.Axial_white_rt);
		body.put(GlobalVars.Axial_white_th);
		body.put((byte)0x00);
		body.put(GlobalVars.Lateral_black_rt);
		body.put(GlobalVars.Lateral_black_th);
		body.put((byte)0x00);
		body.put(GlobalVars.Lateral_white_rt);
		body.put(GlobalVars.Lateral_white_th);
		
		setBody(body.array());
		
	}
	
	public void WriteFilterCtrl() {
		
		
		
	}
	
	/**
	 * Command 288, then the DCR and DTGC bytes from GlobalVars, then a zero byte, giving 5 bytes.
	 */
	public void WriteImageProcessCtrl() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		
	
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(5);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(5);
		
		body.put(GlobalVars.shortToByteArrayL((short)288));
		
		body.put(GlobalVars.DCR);
		body.put(GlobalVars.DTGC);
		body.put((byte)0);
		
		setBody(body.array());
		
	}
	
	
	/**
	 * Sends the whole setting block from GlobalVars. The 23 bytes are the code, four shorts
	 * (depth, focal length, dynamic range, and 0), four TGC shorts scaled by 2047/100, the short
	 * 2, the byte 2, and two flag bytes: 2+8+8+2+1+1+1.
	 */
	public void WriteDevSetting() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(23);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(23);
		body.put(GlobalVars.shortToByteArrayL((short)263));
		
		body.put(GlobalVars.shortToByteArrayL((short)(int)GlobalVars.depth));
		body.put(GlobalVars.shortToByteArrayL((short)GlobalVars.fl));
		body.put(GlobalVars.shortToByteArrayL((short)GlobalVars.dr));
		body.put(GlobalVars.shortToByteArrayL((short)0));
		
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[0]*2047/100)));
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[1]*2047/100)));
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[2]*2047/100)));
		body.put(GlobalVars.shortToByteArrayL((short)(GlobalVars.tgc[3]*2047/100)));
		
		body.put(GlobalVars.shortToByteArrayL((short)2));
		body.put((byte)0x02);
		
		// The flag is 1 only when exactly 256 lines are configured and 0 for any other count; the
		// samples flag below works the same way for 512.
		if(GlobalVars.lines==256)
			body.put((byte)0x01);
		else
			body.put((byte)0x00);
		
		if(GlobalVars.samples==512)
			body.put((byte)0x01);
		else
			body.put((byte)0x00);
		
		setBody(body.array());
		
	}
	
	
	/**
	 * Asks the device side with command 266 and a zero argument.
	 */
	public void ReadDevice() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)266));
		body.put(GlobalVars.shortToByteArrayL((short)0));
		
		setBody(body.array());
		
	}
	
	/**
	 * Command 256 alone; the 2-byte body carries no argument.
	 */
	public void ReadDeviceName() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(2);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(2);
		body.put(GlobalVars.shortToByteArrayL((short)256));
		setBody(body.array());
		
	}
	
	
	/**
	 * Command 258 alone in a 2-byte body.
	 */
	public void ReadWIFI() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(2);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(2);
		body.put(GlobalVars.shortToByteArrayL((short)258));
		setBody(body.array());
		
	}
	
	/**
	 * Command 265 alone in a 2-byte body, under the device packet type.
	 */
	public void ReadFW() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setSessionId(GlobalVars.SessionId);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(2);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(2);
		body.put(GlobalVars.shortToByteArrayL((short)265));
		setBody(body.array());
		
	}
	
	/**
	 * Same body as WriteKeepAlive but leaves SessionId untouched; toByte writes the session field
	 * either way.
	 */
	public void KeepAlive() {
		
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)3));
		body.put(GlobalVars.shortToByteArrayL((short)0));
		
		setBody(body.array());
		
	}
	
	/**
	 * Command 257 followed by the name copied into a zero-filled 33-byte field, so shorter names
	 * are padded with zeros. A name longer than 33 bytes makes System.arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	public void WriteDeviceName(byte[] name) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(35);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(35);
		body.put(GlobalVars.shortToByteArrayL((short)257));
		
		byte[] senddata = new byte[33];
		Arrays.fill(senddata, (byte)0x00);
		System.arraycopy(name, 0, senddata, 0, name.length);
		body.put(senddata);
		
		setBody(body.array());
		
	}
	
	
	/**
	 * Command 259 followed by tmp in a zero-padded 66-byte field; tmp must not exceed 66 bytes, or
	 * System.arraycopy throws.
	 */
	public void WriteWIFI(byte[] tmp) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(68);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(68);
		body.put(GlobalVars.shortToByteArrayL((short)259));
		
		byte[] senddata = new byte[66];
		Arrays.fill(senddata, (byte)0x00);
		System.arraycopy(tmp, 0, senddata, 0, tmp.length);
		body.put(senddata);
		
		setBody(body.array());
		
	}
	
	/**
	 * Command 6, a zero byte, then fw, all inside 259 bytes, which leaves room for 256 fw bytes. A
	 * shorter fw leaves zeros at the end; a longer one makes ByteBuffer.put throw
	 * BufferOverflowException.
	 */
	public void WriteFWUpdate(byte[] fw) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setPacketType(CommandTable.PACKET_TYPE_DEVICE_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(259);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(259);
		body.put(GlobalVars.shortToByteArrayL((short)6));
		body.put((byte)0);
		body.put(fw);
		
		setBody(body.array());
		
	}
	
	/**
	 * FPGA command 2 followed by the register number and a zero placeholder for the data.
	 */
	public void ReadREG(short reg) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		
		ByteBuffer body = ByteBuffer.allocate(6);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(6);
		body.put(GlobalVars.shortToByteArrayL((short)2));
		
		body.put(GlobalVars.shortToByteArrayL(reg));
		body.put(GlobalVars.shortToByteArrayL((short)0));
		
		setBody(body.array());
	}
	
	/**
	 * FPGA command 3 followed by the register number and the value, 6 bytes in all.
	 */
	public void WriteREG(short reg, short data) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		
		ByteBuffer body = ByteBuffer.allocate(6);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(6);
		body.put(GlobalVars.shortToByteArrayL((short)3));
		
		body.put(GlobalVars.shortToByteArrayL(reg));
		body.put(GlobalVars.shortToByteArrayL(data));
		
		setBody(body.array());
	}
	
	/**
	 * Command 520, then a constant byte 2, then the on/off byte.
	 */
	public void WriteLineDensity(byte onoff) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)520));
		
		body.put((byte)2);
		body.put(onoff);
		
		setBody(body.array());
	}
	
	/**
	 * Command 522 followed by the on/off byte, 3 bytes in all.
	 */
	public void WriteLineSample(byte onoff) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		
		ByteBuffer body = ByteBuffer.allocate(3);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(3);
		body.put(GlobalVars.shortToByteArrayL((short)522));
		
		body.put(onoff);
		
		setBody(body.array());
	}
	
	/**
	 * Command 272 followed by a zero short, written little-endian because of the buffer order.
	 */
	public void ReadProbeType() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)272));
		
		body.putShort((short)0);
		setBody(body.array());
		
	}
	
	/**
	 * Command 273 followed by the one-byte index.
	 */
	public void WriteProbeType(byte probeTypeIndex) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(3);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(3);
		body.put(GlobalVars.shortToByteArrayL((short)273));
		
		body.put(probeTypeIndex);
		setBody(body.array());
		
	}
	
	/**
	 * Command 291 followed by a zero short.
	 */
	public void ReadFrequency() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)291));
		
		body.putShort((short)0);
		setBody(body.array());
		
	}
	
	/**
	 * Command 292, then the index byte, then the float 6.5 written in 4 little-endian bytes by
	 * putFloat, giving 2+1+4, which is 7 bytes. The float is always 6.5, whatever the index.
	 */
	public void WriteFrequency(byte probeTypeIndex) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		ByteBuffer body = ByteBuffer.allocate(7);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(7);
		body.put(GlobalVars.shortToByteArrayL((short)292));
		
		body.put(probeTypeIndex);
		body.putFloat(6.5f);
		setBody(body.array());
		
	}
	
	/**
	 * Command 284 followed by the offset byte and the value byte.
	 */
	public void WriteGAIN(byte offset, byte value) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)284));
		
		body.put(offset);
		body.put(value);
		
		setBody(body.array());
	}
	
	
	/**
	 * Command 524 followed by one gain byte.
	 */
	public void WriteCGAIN(byte gain) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		
		ByteBuffer body = ByteBuffer.allocate(3);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(3);
		body.put(GlobalVars.shortToByteArrayL((short)524));
		
		body.put(gain);
		
		
		setBody(body.array());
	}
	
	/**
	 * Command 513 followed by two zero bytes.
	 */
	public void ReadDopplerParam() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		
		ByteBuffer body = ByteBuffer.allocate(4);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(4);
		body.put(GlobalVars.shortToByteArrayL((short)513));
		
		body.put((byte)0);
		body.put((byte)0);
		
		setBody(body.array());
	}
	
	
	
	/**
	 * Serializes GlobalVars.dopplerParam in a fixed order that the 31-byte size depends on. The
	 * layout is the code (2), four ROI bytes, ensemble and burst bytes, the PRF and start-offset
	 * shorts (4), four tx/active bytes, five mode bytes, the repeat-count short (2), the B burst
	 * byte, the B PRF short (2), and five table, steer, run and roi bytes. Adding or reordering a
	 * field means changing both size calls.
	 */
	public void WriteDopplerParam() {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		
		ByteBuffer body = ByteBuffer.allocate(31);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(31);
		body.put(GlobalVars.shortToByteArrayL((short)514));
		
		body.put(GlobalVars.dopplerParam.roi_start_scanline);
		body.put(GlobalVars.dopplerParam.roi_end_scanline);
		body.put(GlobalVars.dopplerParam.roi_start_depth);
		body.put(GlobalVars.dopplerParam.roi_end_depth);
		
		body.put(GlobalVars.dopplerParam.c_mode_ensemble_num);
		body.put(GlobalVars.dopplerParam.c_mode_burst_num);
		body.put(GlobalVars.shortToByteArrayL(GlobalVars.dopplerParam.c_mode_prf));
		body.put(GlobalVars.shortToByteArrayL(GlobalVars.dopplerParam.start_offset));
		
		body.put(GlobalVars.dopplerParam.tx_b_sum_data);	
		body.put(GlobalVars.dopplerParam.tx_c_sum_data);	
		body.put(GlobalVars.dopplerParam.b_mode_active);	
		body.put(GlobalVars.dopplerParam.c_mode_active);	
		
		body.put(GlobalVars.dopplerParam.c_mode_threashold);	
		body.put(GlobalVars.dopplerParam.down_sample_mode);	
		body.put(GlobalVars.dopplerParam.interleave_mode);	
		body.put(GlobalVars.dopplerParam.interleave_scanlines);	
		body.put(GlobalVars.dopplerParam.doppler_mode);
		
		body.put(GlobalVars.shortToByteArrayL(GlobalVars.dopplerParam.c_mode_repeat_count));
		
		body.put(GlobalVars.dopplerParam.b_mode_burst_num);
		body.put(GlobalVars.shortToByteArrayL(GlobalVars.dopplerParam.b_mode_prf));
	
		body.put(GlobalVars.dopplerParam.df_table_sample_index);
		body.put(GlobalVars.dopplerParam.df_table_depth_index);
		body.put(GlobalVars.dopplerParam.steer_degree);
		body.put(GlobalVars.dopplerParam.run_device_doppler);	
		body.put(GlobalVars.dopplerParam.roi_size);	
		
		setBody(body.array());
		
		
		// The & 0xFF forms log the bytes unsigned, so a stored -1 appears as 255 next to its
		// signed value.
		Log.e("PacketRecv","WriteDopplerParam  c_mode_threashold:" +  (int) GlobalVars.dopplerParam.c_mode_threashold);
		Log.e("PacketRecv","WriteDopplerParam  c_mode_threasholdFF:" +  (GlobalVars.dopplerParam.c_mode_threashold & 0xFF));
		
		Log.e("PacketRecv","WriteDopplerParam  app_b_threashold:" +  GlobalVars.dopplerParam.app_b_threashold);
		Log.e("PacketRecv","WriteDopplerParam  app_b_threasholdFF:" +  (GlobalVars.dopplerParam.app_b_threashold & 0xFF));
		
		
		Log.e("PacketRecv","WriteDopplerParam  cgain:" +  (int) GlobalVars.dopplerParam.cgain);
		Log.e("PacketRecv","WriteDopplerParam  cgain:" +  (GlobalVars.dopplerParam.cgain & 0xFF));
		
		Log.e("PacketRecv","WriteDopplerParam  sl:" +  (GlobalVars.dopplerParam.roi_start_scanline & 0xFF));
		Log.e("PacketRecv","WriteDopplerParam  el:" +  (GlobalVars.dopplerParam.roi_end_scanline & 0xFF));
		
		Log.e("PacketRecv","WriteDopplerParam  sd:" +  (GlobalVars.dopplerParam.roi_start_depth & 0xFF));
		Log.e("PacketRecv","WriteDopplerParam  ed:" +  (GlobalVars.dopplerParam.roi_end_depth & 0xFF));
		
	}
	
	/**
	 * Command 512 followed by the one flag byte.
	 */
	public void WriteDopplerControl(byte flag) {
		setIdentifier(CommandTable.IDENTIFIER);
		setProtocolVersion(CommandTable.PROTOCOL_VERSION);
		setTartgetId(CommandTable.TARGET_SERVER);
		setPacketType(CommandTable.PACKET_TYPE_FPGA_SEND);
		
		
		ByteBuffer body = ByteBuffer.allocate(3);
		body.order(ByteOrder.LITTLE_ENDIAN);
		
		setBodySize(3);
		
		body.put(GlobalVars.shortToByteArrayL((short)512));
		
		body.put(flag);
		
		setBody(body.array());
	}

	
	
	
	public void makeHeader() {
		
	}
	
	/**
	 * Decodes a frame payload whose layout depends on the packet type. The header must already be
	 * parsed, because the type comes from getPacketType rather than from input. Any failure, such
	 * as too few bytes for a field or a negative allocation size, lands in the catch; fields
	 * decoded before the failure keep their new values.
	 */
	public void ExtractBody(byte[] input) {
		
		try{
			ByteBuffer bb = ByteBuffer.wrap(input);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			
			int commandType = GlobalVars.byteArrayToShortL(getPacketType());
			
			// The 0x0100 layout is frame number (2), timestamp (4), scanlines (2) and samples (2),
			// then Scanlines times Samples bytes of data. For example, 128 by 1024 is 131072
			// bytes, which is within the 262144 limit, while 1024 by 512 is 524288 and is
			// rejected.
			if(commandType == 0x0100){
				FrameNum = bb.getShort();
				FrameTimeStamp = bb.getInt();
				Scanlines = bb.getShort();
				Samples = bb.getShort();
				
				
				int maxDataSize = 512*512;
				
				// an oversized frame gets a negative size, so the allocation below fails
				int dataDize = Scanlines*Samples;
				if(dataDize>maxDataSize) {
					dataDize = -1;
				}
				
				FrameData= new byte[dataDize];
				
				bb.get(FrameData);
			}
			else if(commandType == 0x0102) {
				// The 0x0102 header is nine single bytes, eight shorts and three ints, 37 bytes in
				// all, read little-endian before FrameDataSize bytes of data.
				FrameType = bb.get();
				FrameStart = bb.get();
				FrameSequence = bb.get();
				FrameCount = bb.get();
				ROI_Start_Scanline = bb.get();
				ROI_End_Scanline = bb.get();
				ROI_Start_Depth = bb.get();
				ROI_End_Depth = bb.get();
				SteerAngle = bb.get();
				FrameNum = bb.getShort();
				ImageHeight = bb.getShort();
				ImageWidth =  bb.getShort();
				ROI_Start_X_Pixel =  bb.getShort();
				ROI_Start_Y_Pixel =  bb.getShort();
				ROI_End_X_Pixel =  bb.getShort();
				ROI_End_Y_Pixel =  bb.getShort();
				DataWidthSize = bb.getShort();
				FrameTimeStamp = bb.getInt();
				FrameDataSize =  bb.getInt();
				MeanVelocity =  bb.getInt();
				
				int maxDataSize = 512*512;
				
				
				// FrameDataSize comes from the payload; a negative value also fails at the
				// allocation and ends in the catch.
				int dataDize = FrameDataSize;
				if(dataDize>maxDataSize) {
					dataDize = -1;
				}
				
				
				FrameData= new byte[dataDize];
				
				bb.get(FrameData);
				
				// more bytes than pixels means the frame carries float samples
				if(ImageHeight*ImageWidth< dataDize) {
					// asFloatBuffer exposes a quarter as many floats as there are bytes; for
					// example, 32768 bytes for a 128 by 64 image give 8192 floats, one per pixel.
					ByteBuffer byte_buffer = ByteBuffer.wrap(FrameData);
					byte_buffer.order(ByteOrder.LITTLE_ENDIAN);
					FloatBuffer mFloatBuffer = byte_buffer.asFloatBuffer();
					float[] dopplerDataf = new float[mFloatBuffer.capacity()];
					
					mFloatBuffer.get(dopplerDataf);
					dopplerData = new byte[dopplerDataf.length];
					
					for(int i = 0; i< dopplerDataf.length; i++) {
						// Narrowing a float to byte goes through int, so the fraction is dropped
						// and only the low 8 bits are kept; 300.7 becomes 300 and then 44.
						dopplerData[i] = (byte)dopplerDataf[i]; 
					}
					
					dataUnit = 4;
				} else {
					// Byte samples are copied as they are, so dopplerData does not share its array
					// with FrameData.
					dopplerData = FrameData.clone();

					dataUnit = 1;
				}
				
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

	}
	
}
