/*
 * Thread that runs the owning writer's write loop, passing itself along.
 */
package com.lanlevio.tcp;

final class ConnectionThread extends Thread {
	final PacketWriter owner;

	ConnectionThread(PacketWriter owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		PacketWriter.runWriteLoop(owner, this);
	}
}
