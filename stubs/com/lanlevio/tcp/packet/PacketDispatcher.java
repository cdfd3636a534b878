package com.lanlevio.tcp.packet;

import com.lanlevio.tools.CustomLog;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tcp.packet.PacketDispatcher: hands a
 * packet read from (or not sent on) the connection on. This build has no UCS packet handlers,
 * so each packet is logged.
 */
public class PacketDispatcher {

	public static void dispatch(Packet packet) {
		CustomLog.v("PACKET " + (packet instanceof ControlPacket ? "CONTROL" : "DATA")
				+ " type=" + packet.getType() + " cmd=" + packet.getCmd());
	}
}
