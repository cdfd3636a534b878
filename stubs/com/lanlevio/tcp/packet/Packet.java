package com.lanlevio.tcp.packet;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tcp.packet.Packet: one frame on the TCP
 * connection, a type byte (0 = control, see ControlPacket) and a command byte.
 */
public class Packet {

	private final byte mType;
	private final byte mCmd;

	Packet(byte type, byte cmd) {
		mType = type;
		mCmd = cmd;
	}

	/** A packet of the given type and command; type 0 gives a ControlPacket. */
	public static Packet CreateDataPack(byte type, byte cmd) {
		if (type == 0)
			return new ControlPacket(cmd);
		return new Packet(type, cmd);
	}

	public byte getType() {
		return mType;
	}

	public byte getCmd() {
		return mCmd;
	}

	/** The frame as written to the connection. */
	public byte[] toBytes() {
		return new byte[] { mType, mCmd };
	}
}
