/*
 * One instance per process holds two optional links. serverLink is set by connectToServer when
 * this side is the client, and clientLink is set by the accept thread when this side serves.
 * getBLEState reports which link exists, checking serverLink first, and sendToBLEServer or
 * sendToBLEClient writes UTF-8 text to the matching socket. Both fields are volatile because the
 * accept thread writes clientLink while other threads read it.
 */
package com.lenovo.xfasrdemo.datatransfer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Links this device to one peer over a classic Bluetooth RFCOMM socket, either as the client of a
 * peer that serves or as the server of a peer that connects, and writes results to it.
 */
public class BluetoothP2PManager {
    private static final String TAG = "BluetoothP2PManager";
    /**
     * Both sides must use this same UUID, since the client looks up the server's RFCOMM record by
     * it.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("6e2d4f3a-8c1b-4f5e-9a7d-2b3c4d5e6f70");
    private static BluetoothP2PManager mInstance;
    private final BluetoothAdapter adapter;
    private volatile BluetoothSocket serverLink;
    private volatile BluetoothSocket clientLink;

    private BluetoothP2PManager(Context context) {
        // The adapter is fetched once, and this is the only use of the context.
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static synchronized BluetoothP2PManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BluetoothP2PManager(context);
        }
        return mInstance;
    }

    /**
     * 0: no peer linked; 1: linked to a peer that serves; 2: serving a linked client.
     */
    public int getBLEState() {
        if (serverLink != null) {
            return 1;
        }
        return clientLink != null ? 2 : 0;
    }

    /** Connects to the peer that serves at this address; blocks until linked. */
    public BluetoothSocket connectToServer(String address) throws IOException {
        BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERVICE_UUID);
        // connect blocks; if it throws, serverLink keeps whatever value it had before.
        socket.connect();
        serverLink = socket;
        return socket;
    }

    /** Serves, and accepts one client on a background thread. Closing the returned socket stops it. */
    public BluetoothServerSocket serveClient() throws IOException {
        BluetoothServerSocket server = adapter.listenUsingRfcommWithServiceRecord(TAG, SERVICE_UUID);
        new Thread(() -> {
            try {
                // After one accept the server socket is closed, so only one client is taken;
                // closing it before a client arrives makes accept throw, which is logged, and
                // clientLink is left as it was.
                clientLink = server.accept();
                server.close();
            } catch (IOException e) {
                Log.e(TAG, "accept failed: " + e);
            }
        }).start();
        return server;
    }

    public void sendToBLEServer(String text) {
        write(serverLink, text);
    }

    public void sendToBLEClient(String text) {
        write(clientLink, text);
    }

    /**
     * Write failures are only logged, so callers get no sign that the peer missed the text.
     */
    private void write(BluetoothSocket socket, String text) {
        try {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + e);
        }
    }
}
