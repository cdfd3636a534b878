/*
 * Holds one shared TCP socket and the reader and writer built over its streams. connect opens the
 * socket with a 15-second timeout, builds the writer and reader, and starts both only if
 * isConnected holds. Each failure kind closes the connection and reports its own reason code to
 * every registered listener. close sends a control packet through the writer while connected,
 * shuts the reader and writer down, closes the socket and runs session cleanup.
 */
package com.lanlevio.tcp;

import com.reason.UcsReason;
import com.lanlevio.listenerInterface.ConnectionListener;
import com.lanlevio.tcp.packet.ControlPacket;
import com.lanlevio.tcp.packet.Packet;
import com.lanlevio.tcp.packet.PacketDispatcher;
import com.lanlevio.tools.CustomLog;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

public final class TcpConnection {

    private static TcpConnection instance = null;
    /**
     * Raw list, so each entry is cast to ConnectionListener when read; connect notifies all of
     * them on failure.
     */
    protected static ArrayList listeners = new ArrayList();
    /**
     * Kept apart from the list; neither connect nor close calls it.
     */
    protected static ConnectionListener connectionListener;
    protected PacketWriter writer;
    protected PacketReader reader;
    protected String host;
    protected int port;
    protected DataInputStream inputStream;
    protected OutputStream outputStream;
    private Socket socket;

    public static ArrayList getListeners() {
        return listeners;
    }

    public static void addListener(ConnectionListener connectionListener) {
        listeners.add(connectionListener);
    }

    public static ConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public static void setConnectionListener(
            ConnectionListener connectionListener) {
        TcpConnection.connectionListener = connectionListener;
    }

    public static TcpConnection getInstance() {
        if (instance == null)
            instance = new TcpConnection();
        return instance;
    }

    /**
     * Packets are dropped when no writer exists, that is before connect succeeds or after close.
     */
    public final void sendPacket(Packet packet) {
        if (writer != null)
            writer.sendPacket(packet);
    }

    /**
     * synchronized so two connect calls on the shared instance cannot interleave socket setup.
     */
    public final synchronized void connect(String hosttoConnect, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(hosttoConnect, port), 15000);
            try {
                inputStream = new DataInputStream(socket.getInputStream());
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.writer = new PacketWriter(this);
            this.reader = new PacketReader(this);
            // Host and port are recorded only after the socket has connected.
            this.port = port;
            this.host = hosttoConnect;
        } catch (UnknownHostException e) {
            close(true);
            Iterator iter = listeners.iterator();
            while (iter.hasNext())
                ((ConnectionListener) iter.next())
                        .onConnectionFailed(new UcsReason(300506).setMsg(e.toString()));
            e.printStackTrace();
        } catch (IOException e) {
            close(true);
            Iterator iter = listeners.iterator();
            while (iter.hasNext())
                ((ConnectionListener) iter.next())
                        .onConnectionFailed(new UcsReason(300507).setMsg(e.toString()));
            e.printStackTrace();
        } catch (Exception e) {
            close(true);
            Iterator iter = listeners.iterator();
            while (iter.hasNext())
                ((ConnectionListener) iter.next())
                        .onConnectionFailed(new UcsReason(300508).setMsg(e.toString()));
            e.printStackTrace();
        } finally {
            // Runs after success and failure alike; after a failure close has cleared the reader
            // and writer, so nothing starts.
            if (isConnected()) {
                if (reader != null)
                    reader.startup();
                if (writer != null)
                    writer.startup();
            }
        }
    }

    /**
     * isDuplicated is passed unchanged to the reader and writer shutdown.
     */
    public final void close(boolean isDuplicated) {
        // Send a control packet to the server before tearing the connection down
        if (isConnected()) {
            TcpConnection connection = getInstance();
            if (connection.isConnected()) {
                ControlPacket controlPacket = (ControlPacket) Packet
                        .CreateDataPack((byte) 0, (byte) 4);
                connection = getInstance();
                if (connection.isConnected()) {
                    connection = getInstance();
                    if (connection.writer != null)
                        connection.writer.sendPacket(controlPacket);
                } else {
                    PacketDispatcher.dispatch(controlPacket);
                }
            }
        }
        if (reader != null) {
            reader.shutdown(isDuplicated);
            // Clearing reader and writer makes isConnected false and turns sendPacket into a
            // no-op.
            reader = null;
        }
        if (writer != null) {
            writer.shutdown(isDuplicated);
            writer = null;
        }
        try {
            if (socket != null) {
                socket.close();
                CustomLog.v("SOCKET CLOSE ... ");
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Cleanup runs even when closing the socket throws.
            TcpSessionCleaner.cleanup();
            System.gc();
        }
    }

    public final boolean isConnected() {
        // The done flags let a stopped reader or writer mark the connection as down while the
        // socket still reports connected.
        return (socket != null && reader != null && writer != null
                && socket.isConnected() && !reader.done && !writer.done);
    }
}
