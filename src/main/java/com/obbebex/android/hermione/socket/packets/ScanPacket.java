/*
 * Holds packet fields as byte arrays. Only Body is filled at construction, and every other field
 * stays null until its setter runs; the Identifier through PacketType fields have no accessors
 * here.
 */
package com.obbebex.android.hermione.socket.packets;

import java.util.Arrays;

public class ScanPacket {
	byte[] Identifier;				//2byte
	byte[] ProtocolVersion;				//2byte
	byte[] TartgetId;				//2byte
	byte[] PacketType;				//2byte
	byte[] BodySize;					//4byte
	byte[] Body;					//가변
	byte[] Checksum;				//2byte

	public ScanPacket(byte[]data) {
		// Copying the full range keeps Body separate from the caller's array; an empty input gives
		// an empty Body.
		Body = Arrays.copyOfRange(data, 0, data.length);										
	}
			
	public byte[] getBodySize() {
		return BodySize;
	}

	public void setBodySize(byte[] bodySize) {
		this.BodySize = bodySize;
	}

	public byte[] getBody() {
		return Body;
	}

	public void setBody(byte[] body) {
		this.Body = body;
	}

	public byte[] getChecksum() {
		return Checksum;
	}

	public void setChecksum(byte[] checksum) {
		this.Checksum = checksum;
	}
}
