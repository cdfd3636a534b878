package com.lanlevio.tcp;

import com.lanlevio.tcp.packet.Packet;
import com.lanlevio.tools.CustomLog;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the vendored UCS (yzx) SDK's com.lanlevio.tcp.PacketWriter: queues packets and
 * writes them to the connection on its ConnectionThread, whose run() calls runWriteLoop.
 */
final class PacketWriter {

	final TcpConnection connection;
	final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
	ConnectionThread thread;
	volatile boolean done;

	PacketWriter(TcpConnection connection) {
		this.connection = connection;
	}

	void sendPacket(Packet packet) {
		if (!done)
			queue.add(packet);
	}

	void startup() {
		done = false;
		thread = new ConnectionThread(this);
		thread.start();
	}

	/** Stops writing; unless immediately, the packets still queued are written first. */
	void shutdown(boolean immediately) {
		if (!immediately) {
			Packet packet;
			try {
				while ((packet = queue.poll()) != null)
					write(packet);
			} catch (IOException e) {
				CustomLog.v("TCP WRITE ERROR: " + e);
			}
		}
		done = true;
		queue.clear();
		if (thread != null)
			thread.interrupt();
	}

	synchronized void write(Packet packet) throws IOException {
		connection.outputStream.write(packet.toBytes());
		connection.outputStream.flush();
	}

	/** 写线程主体: runs on thread until the writer is done or has a newer thread. */
	static void runWriteLoop(PacketWriter writer, ConnectionThread thread) {
		try {
			while (!writer.done && writer.thread == thread) {
				writer.write(writer.queue.take());
			}
		} catch (InterruptedException e) {
			// shutdown
		} catch (IOException e) {
			CustomLog.v("TCP WRITE ERROR: " + e);
			writer.done = true;
		}
	}
}
