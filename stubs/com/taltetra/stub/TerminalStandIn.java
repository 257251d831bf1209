/*
 * Stand-in for the card-payment terminal, which is a device and not here. It serves the pipes of
 * the socket that ZFBluetoothManage connected under Robolectric: it reads the library's frames,
 * keeps each request packet, and answers each with the reply that its caller set. It knows none
 * of the terminal's commands.
 */
package com.taltetra.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.taltetra.Bluetooth.ZFBluetoothManage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TerminalStandIn extends Thread {
    public static final int OK = 0x41;
    public static final int ERROR = 0x45;

    /** serial number of the last reply frame; static, as the library's frame number is */
    private static int replySerial = 0;

    private final BluetoothSocket socket;
    private final InputStream fromLibrary;
    private final OutputStream toLibrary;
    private final BlockingQueue<byte[]> requests = new LinkedBlockingQueue<>();
    private int replyType;
    private byte[] replyData;
    private byte[] replyPacket;
    private boolean acknowledge;

    private TerminalStandIn(BluetoothSocket socket) {
        this.socket = socket;
        fromLibrary = shadowOf(socket).getOutputStreamSink();
        toLibrary = shadowOf(socket).getInputStreamFeeder();
        setDaemon(true);
    }

    /** Serves the socket that ZFBluetoothManage holds now, until it is closed. */
    public static TerminalStandIn attach() {
        TerminalStandIn terminal = new TerminalStandIn(new ZFBluetoothManage().GetBluetoothSocket());
        terminal.start();
        return terminal;
    }

    /** Answers each following request with a packet of this type carrying statusAndData. */
    public synchronized void reply(int type, int... statusAndData) {
        replyType = type;
        replyData = new byte[statusAndData.length];
        for (int i = 0; i < statusAndData.length; i++) {
            replyData[i] = (byte) statusAndData[i];
        }
        replyPacket = null;
    }

    /** Answers each following request with this packet as it stands. */
    public synchronized void replyPacket(byte[] packet) {
        replyPacket = packet;
    }

    /** Sends an ACK packet (55 AA 00 'X') in a frame of its own before each following reply. */
    public synchronized void acknowledge() {
        acknowledge = true;
    }

    /** The next request packet received, or null when none comes within 5 seconds. */
    public byte[] takeRequest() throws InterruptedException {
        return requests.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        while (socket.isConnected()) {
            try {
                if (fromLibrary.available() < 2) {
                    Thread.sleep(5);
                    continue;
                }
                int head = fromLibrary.read();
                int length = (head & 0x03) * 256 + fromLibrary.read();
                for (int i = 0; i < length; i++) {
                    packet.write(fromLibrary.read());
                }
                if ((head & 0x80) != 0) {
                    byte[] request = packet.toByteArray();
                    packet.reset();
                    requests.add(request);
                    byte[] answer = answer(request);
                    if (answer != null) {
                        if (acknowledge) {
                            send(new byte[] { 0x55, (byte) 0xAA, 0, 'X', 0, 0, 0 });
                        }
                        send(answer);
                    }
                }
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Every request gets the same set reply whatever its command, echoing only the frame number at
     * 6 and the command bytes at 9 and 10. A real terminal answers according to the command, so
     * tests set each reply before the call that reads it.
     */
    private synchronized byte[] answer(byte[] request) {
        if (replyPacket != null) {
            return replyPacket;
        }
        if (replyData == null) {
            return null;
        }
        int p = 2 + replyData.length;
        byte[] answer = new byte[p + 12];
        answer[0] = 0x55;
        answer[1] = (byte) 0xAA;
        answer[5] = (byte) replyType;
        answer[6] = request[6];
        answer[7] = (byte) (p >> 8);
        answer[8] = (byte) p;
        answer[9] = request[9];
        answer[10] = request[10];
        System.arraycopy(replyData, 0, answer, 11, replyData.length);
        for (int i = 2; i <= 8 + p; i++) {
            answer[9 + p] ^= answer[i];
        }
        answer[10 + p] = (byte) 0xCC;
        answer[11 + p] = 0x33;
        return answer;
    }

    /**
     * Sends the packet as one frame, once the library has read the one before; the pipe refuses a
     * write while its last reader is dead (an asynchronous worker reads only once data is there,
     * so no reply reaches one that follows another worker's read on the same connection).
     */
    private void send(byte[] answer) throws IOException, InterruptedException {
        while (socket.getInputStream().available() > 0) {
            Thread.sleep(5);
        }
        replySerial = replySerial % 31 + 1;
        byte[] frame = new byte[answer.length + 2];
        frame[0] = (byte) (0x80 | replySerial << 2 | answer.length >> 8);
        frame[1] = (byte) answer.length;
        System.arraycopy(answer, 0, frame, 2, answer.length);
        for (int tries = 0; ; tries++) {
            try {
                toLibrary.write(frame);
                toLibrary.flush();
                return;
            } catch (IOException e) {
                if (tries == 200) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
    }
}
