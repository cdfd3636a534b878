package com.lanlevio.tcp;

import com.lanlevio.tcp.packet.Packet;
import com.lanlevio.tcp.packet.PacketDispatcher;
import com.lanlevio.tools.CustomLog;

import java.io.IOException;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tcp.PacketReader: reads two-byte packets
 * (type, command) from the connection on its own thread and hands each to PacketDispatcher.
 */
final class PacketReader implements Runnable {

	final TcpConnection connection;
	Thread thread;
	volatile boolean done;

	PacketReader(TcpConnection connection) {
		this.connection = connection;
	}

	void startup() {
		done = false;
		thread = new Thread(this, "PacketReader");
		thread.start();
	}

	/** Stops reading; the read under way ends when the connection closes its socket. */
	void shutdown(boolean immediately) {
		done = true;
		if (thread != null)
			thread.interrupt();
	}

	@Override
	public void run() {
		try {
			while (!done) {
				byte type = connection.inputStream.readByte();
				byte cmd = connection.inputStream.readByte();
				PacketDispatcher.dispatch(Packet.CreateDataPack(type, cmd));
			}
		} catch (IOException e) {
			if (!done)
				CustomLog.v("TCP READ ERROR: " + e);
			done = true;
		}
	}
}
