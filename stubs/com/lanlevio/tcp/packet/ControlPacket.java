package com.lanlevio.tcp.packet;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tcp.packet.ControlPacket: a packet of
 * type 0 that controls the connection (command 4: the connection is being closed).
 */
public class ControlPacket extends Packet {

	ControlPacket(byte cmd) {
		super((byte) 0, cmd);
	}
}
