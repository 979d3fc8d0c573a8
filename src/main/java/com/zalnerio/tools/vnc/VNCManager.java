package com.zalnerio.tools.vnc;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

import com.glavsoft.exceptions.AuthenticationFailedException;
import com.glavsoft.exceptions.FatalException;
import com.glavsoft.exceptions.TransportException;
import com.glavsoft.exceptions.UnsupportedProtocolVersionException;
import com.glavsoft.exceptions.UnsupportedSecurityTypeException;
import com.zalnerio.xscanpet.VNCCallBack;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small RFB (VNC) client that types into a PC: the phone acts as a keyboard wedge. It negotiates
 * RFB 3.3, 3.7 or 3.8 with security "None" or "VNC authentication", then sends one KeyEvent down
 * and up per character. Sends are queued on the session's own thread in call order, so callers on
 * the UI thread never block; a send without a session throws. A session that drops (read end, or a
 * failed write) is reported to the connecting fragment through VNCCallBack on the UI thread.
 */
public class VNCManager {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int HANDSHAKE_TIMEOUT_MS = 15000;

    private static final int SECURITY_INVALID = 0;
    private static final int SECURITY_NONE = 1;
    private static final int SECURITY_VNC_AUTH = 2;

    private static final int KEYSYM_RETURN = 0xff0d;
    private static final int KEYSYM_TAB = 0xff09;

    private static Session session;
    private static int generation;

    //----------------------------------------------------------------------------------------------
    // public API
    //----------------------------------------------------------------------------------------------
    /** Opens a session, replacing any open one. Runs on a background thread (blocking I/O). */
    public static boolean openConnection(String password, String host, int port, Fragment callback)
            throws UnsupportedProtocolVersionException, UnsupportedSecurityTypeException,
            AuthenticationFailedException, TransportException, FatalException, IOException {
        closeConnection();
        int mine;
        synchronized (VNCManager.class) {
            mine = ++generation;
        }
        if (host == null || host.trim().length() == 0) return false;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host.trim(), port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            handshake(socket, password);
            socket.setSoTimeout(0);
        } catch (Exception e) {
            closeQuietly(socket);
            throw e;
        }
        Session opened = new Session(socket, callback);
        boolean current;
        synchronized (VNCManager.class) {
            current = mine == generation;
            if (current) session = opened;
        }
        if (!current) {
            opened.close();
            return false;
        }
        opened.startReader();
        return true;
    }

    /** Ends the session on purpose (no drop report); nothing happens when none is open. */
    public static void closeConnection() {
        Session old;
        synchronized (VNCManager.class) {
            old = session;
            session = null;
            generation++;
        }
        if (old != null) old.close();
    }

    public static void sendString(String text) throws IOException {
        if (text == null) text = "";
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        int previous = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // "\r\n" is one line end: one Return
            if (!(cp == '\n' && previous == '\r')) addKey(keys, keysym(cp));
            previous = cp;
        }
        send(keys.toByteArray());
    }

    public static void sendCharENTER() throws IOException {
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        addKey(keys, KEYSYM_RETURN);
        send(keys.toByteArray());
    }

    public static void sendCharTAB() throws IOException {
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        addKey(keys, KEYSYM_TAB);
        send(keys.toByteArray());
    }

    //----------------------------------------------------------------------------------------------
    // key events
    //----------------------------------------------------------------------------------------------
    /** X keysym of a character: Latin-1 as is, other Unicode as 0x01000000 + code; -1 to skip. */
    private static int keysym(int cp) {
        if (cp == '\n' || cp == '\r') return KEYSYM_RETURN;
        if (cp == '\t') return KEYSYM_TAB;
        if (cp < 0x20 || (cp >= 0x7f && cp < 0xa0)) return -1; // other control characters
        if (cp <= 0xff) return cp;
        return 0x01000000 | cp;
    }

    /** KeyEvent (type 4): down, then up. */
    private static void addKey(ByteArrayOutputStream out, int keysym) {
        if (keysym < 0) return;
        for (int down = 1; down >= 0; down--) {
            out.write(4);
            out.write(down);
            out.write(0);
            out.write(0);
            out.write(keysym >>> 24);
            out.write(keysym >>> 16);
            out.write(keysym >>> 8);
            out.write(keysym);
        }
    }

    private static void send(byte[] message) throws IOException {
        Session current;
        synchronized (VNCManager.class) {
            current = session;
        }
        if (current == null) throw new IOException("Not connected to the VNC server");
        current.write(message);
    }

    //----------------------------------------------------------------------------------------------
    // handshake: ProtocolVersion, security, ClientInit, ServerInit
    //----------------------------------------------------------------------------------------------
    private static void handshake(Socket socket, String password)
            throws UnsupportedProtocolVersionException, UnsupportedSecurityTypeException,
            AuthenticationFailedException, TransportException, FatalException, IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        try {
            // ProtocolVersion "RFB xxx.yyy\n"
            byte[] versionBytes = new byte[12];
            in.readFully(versionBytes);
            String version = new String(versionBytes, "ISO-8859-1");
            int major, minor;
            try {
                if (!version.startsWith("RFB ") || version.charAt(7) != '.' || version.charAt(11) != '\n')
                    throw new NumberFormatException();
                major = Integer.parseInt(version.substring(4, 7));
                minor = Integer.parseInt(version.substring(8, 11));
            } catch (NumberFormatException e) {
                throw new UnsupportedProtocolVersionException(version.trim());
            }
            if (major < 3 || (major == 3 && minor < 3))
                throw new UnsupportedProtocolVersionException(version.trim());
            if (major > 3 || minor >= 8) minor = 8;
            else if (minor != 7) minor = 3;
            out.write(("RFB 003.00" + minor + "\n").getBytes("ISO-8859-1"));
            out.flush();

            // security
            int type;
            if (minor == 3) {
                type = in.readInt();
                if (type == SECURITY_INVALID) throw new FatalException(readReason(in));
                if (type != SECURITY_NONE && type != SECURITY_VNC_AUTH)
                    throw new UnsupportedSecurityTypeException("" + type);
            } else {
                int count = in.readUnsignedByte();
                if (count == 0) throw new FatalException(readReason(in));
                byte[] types = new byte[count];
                in.readFully(types);
                boolean none = false, vncAuth = false;
                StringBuilder offered = new StringBuilder();
                for (byte t : types) {
                    none |= t == SECURITY_NONE;
                    vncAuth |= t == SECURITY_VNC_AUTH;
                    offered.append(offered.length() > 0 ? "," : "").append(t & 0xff);
                }
                boolean hasPassword = password != null && password.length() > 0;
                if (vncAuth && (hasPassword || !none)) type = SECURITY_VNC_AUTH;
                else if (none) type = SECURITY_NONE;
                else throw new UnsupportedSecurityTypeException(offered.toString());
                out.write(type);
                out.flush();
            }
            if (type == SECURITY_VNC_AUTH) {
                byte[] challenge = new byte[16];
                in.readFully(challenge);
                out.write(encryptChallenge(password, challenge));
                out.flush();
            }
            // SecurityResult: always in 3.8, only after VNC authentication before
            if (type == SECURITY_VNC_AUTH || minor == 8) {
                if (in.readInt() != 0) {
                    String reason = minor == 8 ? readReason(in) : "";
                    throw new AuthenticationFailedException(reason);
                }
            }

            // ClientInit: shared, so other viewers stay connected
            out.write(1);
            out.flush();

            // ServerInit: width, height, pixel format (16), name
            byte[] serverInit = new byte[2 + 2 + 16];
            in.readFully(serverInit);
            long nameLength = in.readInt() & 0xffffffffL;
            while (nameLength > 0) {
                long skipped = in.skip(nameLength);
                if (skipped <= 0) {
                    in.readByte();
                    skipped = 1;
                }
                nameLength -= skipped;
            }
        } catch (EOFException e) {
            throw new TransportException("Connection closed by the server", e);
        }
    }

    private static String readReason(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > 65536) return "";
        byte[] reason = new byte[length];
        in.readFully(reason);
        return new String(reason, "ISO-8859-1");
    }

    /** VNC authentication: DES (ECB) of the challenge keyed by the password, bits of each key byte reversed. */
    private static byte[] encryptChallenge(String password, byte[] challenge) throws FatalException {
        byte[] key = new byte[8];
        if (password != null) {
            for (int i = 0; i < key.length && i < password.length(); i++) {
                key[i] = (byte) (Integer.reverse(password.charAt(i) & 0xff) >>> 24);
            }
        }
        try {
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            return des.doFinal(challenge);
        } catch (Exception e) {
            throw new FatalException("DES not available: " + e.getMessage(), e);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    //----------------------------------------------------------------------------------------------
    // open session: sender thread, reader thread, drop report
    //----------------------------------------------------------------------------------------------
    private static class Session {
        private final Socket socket;
        private final WeakReference<Fragment> callback;
        private final ExecutorService sender = Executors.newSingleThreadExecutor();
        private volatile boolean closed;

        Session(Socket socket, Fragment callback) {
            this.socket = socket;
            this.callback = new WeakReference<Fragment>(callback);
        }

        /** Reads and drops what the server sends (bell, clipboard...) until the connection ends. */
        void startReader() {
            Thread reader = new Thread(new Runnable() {
                public void run() {
                    byte[] buffer = new byte[4096];
                    try {
                        InputStream in = socket.getInputStream();
                        while (in.read(buffer) >= 0) {
                            // nothing to do with server messages
                        }
                    } catch (IOException e) {
                        // connection broken
                    }
                    dropped();
                }
            }, "VNCManager-reader");
            reader.setDaemon(true);
            reader.start();
        }

        void write(final byte[] message) throws IOException {
            if (closed) throw new IOException("Not connected to the VNC server");
            if (message.length == 0) return;
            sender.execute(new Runnable() {
                public void run() {
                    if (closed) return;
                    try {
                        OutputStream out = socket.getOutputStream();
                        out.write(message);
                        out.flush();
                    } catch (IOException e) {
                        dropped();
                    }
                }
            });
        }

        void close() {
            closed = true;
            sender.shutdown();
            closeQuietly(socket);
        }

        /** The connection ended without closeConnection: report it once, on the UI thread. */
        private void dropped() {
            synchronized (VNCManager.class) {
                if (closed || session != this) return;
                session = null;
            }
            close();
            final Fragment fragment = callback.get();
            if (!(fragment instanceof VNCCallBack)) return;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        ((VNCCallBack) fragment).stopTasksAndRunNewSession();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
