package com.zalnerio.xscanpet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PC's VNC server in tests: a small RFB 3.8 peer on loopback with VNC authentication. It
 * records the keysym of every key pressed; with dropFirst it closes the first session right after
 * the handshake and serves a second one. It stops by itself (15 s without a client or a key).
 */
class RfbPeer extends Thread {
    final List<Integer> keys = new CopyOnWriteArrayList<>();
    volatile int sessions;
    private final ServerSocket server;
    private final String password;
    private final boolean dropFirst;

    RfbPeer(String password, boolean dropFirst) throws IOException {
        this.password = password;
        this.dropFirst = dropFirst;
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setSoTimeout(15000);
        setDaemon(true);
        start();
    }

    int port() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try (ServerSocket ss = server) {
            for (int n = 0; n < (dropFirst ? 2 : 1); n++) {
                try (Socket s = ss.accept()) {
                    sessions++;
                    s.setSoTimeout(15000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    if (handshake(in, new DataOutputStream(s.getOutputStream())) && !(dropFirst && n == 0))
                        while (in.read() == 4) { // KeyEvent: down, padding, keysym
                            boolean down = in.readByte() != 0;
                            in.readShort();
                            int key = in.readInt();
                            if (down) keys.add(key);
                        }
                }
            }
        } catch (Exception e) {
            // timed out or closed: the peer stops
        }
    }

    private boolean handshake(DataInputStream in, DataOutputStream out) throws Exception {
        out.writeBytes("RFB 003.008\n");
        in.readFully(new byte[12]);
        out.write(new byte[]{1, 2}); // one security type: VNC authentication
        in.readByte();
        byte[] challenge = new byte[16], answer = new byte[16];
        new Random().nextBytes(challenge);
        out.write(challenge);
        in.readFully(answer);
        if (!Arrays.equals(answer, des(challenge))) {
            out.writeInt(1);
            out.writeInt(21);
            out.writeBytes("Authentication failed");
            return false;
        }
        out.writeInt(0);
        in.readByte(); // ClientInit
        out.write(new byte[20]); // ServerInit: size and pixel format
        out.writeInt(2);
        out.writeBytes("PC");
        return true;
    }

    /** VNC authentication: DES of the challenge keyed by the password, each key byte mirrored. */
    private byte[] des(byte[] challenge) throws Exception {
        byte[] key = new byte[8];
        for (int i = 0; i < 8 && i < password.length(); i++)
            for (int b = 0; b < 8; b++)
                if ((password.charAt(i) >> b & 1) != 0) key[i] |= (byte) (0x80 >> b);
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return c.doFinal(challenge);
    }
}
