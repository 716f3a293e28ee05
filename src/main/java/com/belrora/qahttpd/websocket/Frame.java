package com.belrora.qahttpd.websocket;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

/**
 * One WebSocket frame as defined by RFC 6455, section 5.2.
 * <p>
 * {@code new Frame()} creates an empty outgoing frame that is filled with the setters and
 * serialized with {@link #toBytes()}. {@code new Frame(InputStream, long)} reads exactly one frame
 * sent by a client. Fragmented messages are not reassembled here: every frame, including
 * continuation frames, is returned on its own together with its FIN flag.
 */
public class Frame {

    /**
     * Creates an empty outgoing frame: FIN not set, opcode 0 (continuation), no payload.
     */
    public Frame() {
    }

    /**
     * Reads exactly one frame from the stream and removes the client's masking from its payload.
     * The three reserved bits are not checked, as no extensions are negotiated. A frame without a
     * mask bit is accepted and its payload taken as it is.
     *
     * @param in
     *        the stream to read from; no byte beyond the end of this frame is consumed
     * @param maxPayloadLength
     *        the largest payload length accepted
     * @throws MaxPayloadLengthExceedException
     *         if the announced payload length exceeds maxPayloadLength (or cannot be held in one
     *         byte array); thrown after the header was read and before any payload byte is read
     * @throws SocketException
     *         if the client closed the connection before the first byte of a frame
     * @throws EOFException
     *         if the stream ends before the frame is complete
     * @throws IOException
     *         if reading from the stream fails
     */
    public Frame(InputStream in, long maxPayloadLength) throws IOException, MaxPayloadLengthExceedException {
        byte[] header = new byte[2];
        int firstByte = in.read();
        if (firstByte < 0) {
            throw new SocketException("Connection closed by the client");
        }
        header[0] = (byte) firstByte;
        readFully(in, header, 1, "frame header");

        fin = (header[0] & 0x80) != 0;
        opcode = (byte) (header[0] & 0x0F);
        boolean masked = (header[1] & 0x80) != 0;

        // 7-bit length, or 126 = a 16-bit length follows, or 127 = a 64-bit length follows
        // (network byte order in both cases)
        long length = header[1] & 0x7F;
        if (length == 126) {
            length = readUnsigned(in, 2);
        } else if (length == 127) {
            length = readUnsigned(in, 8); // a set most significant bit gives a negative value
        }

        byte[] maskingKey = null;
        if (masked) {
            maskingKey = new byte[4];
            readFully(in, maskingKey, "masking key");
        }

        if (length < 0 || length > maxPayloadLength || length > MAX_ARRAY_LENGTH) {
            throw new MaxPayloadLengthExceedException("WebSocket frame payload length " + Long.toUnsignedString(length) + " exceeds the limit of " + maxPayloadLength + " bytes");
        }

        payload = new byte[(int) length];
        readFully(in, payload, "frame payload");
        if (masked) {
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= maskingKey[i & 3];
            }
        }
    }

    /**
     * Returns the opcode (0 continuation, 1 text, 2 binary, 8 close, 9 ping, 10 pong).
     */
    public byte getOpcode() {
        return opcode;
    }

    /**
     * Sets the opcode; only its lower four bits are sent.
     */
    public void setOpcode(byte opcode) {
        this.opcode = opcode;
    }

    /**
     * Returns true if this is the final fragment of a message.
     */
    public boolean isFin() {
        return fin;
    }

    /**
     * Marks this frame as the final fragment of a message (true for an unfragmented message).
     */
    public void setFin(boolean fin) {
        this.fin = fin;
    }

    /**
     * Returns the unmasked payload. A received frame always has an array (empty for no payload);
     * an outgoing frame returns what was set, which may be null.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Sets the payload; null is sent as an empty payload. The array is not copied.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Returns the payload length in bytes, 0 if there is no payload.
     */
    public long getPayloadLength() {
        return payload == null ? 0L : payload.length;
    }

    /**
     * Returns the whole frame as the server sends it: FIN and opcode, no mask, the payload length
     * in its shortest encoding, then the payload. A null payload is sent as an empty one.
     */
    public byte[] toBytes() {
        int length = payload == null ? 0 : payload.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 10);
        out.write((fin ? 0x80 : 0x00) | (opcode & 0x0F));
        if (length <= 125) {
            out.write(length);
        } else if (length <= 0xFFFF) {
            out.write(126);
            out.write(length >>> 8);
            out.write(length);
        } else {
            out.write(127);
            long longLength = length;
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (longLength >>> shift));
            }
        }
        if (length > 0) {
            out.write(payload, 0, length);
        }
        return out.toByteArray();
    }

    /**
     * Returns the name of an opcode for log messages, e.g. "TEXT" or "UNKNOWN(3)".
     */
    public static String opcodeToString(byte opcode) {
        switch (opcode) {
            case 0:
                return "CONTINUATION";
            case 1:
                return "TEXT";
            case 2:
                return "BINARY";
            case 8:
                return "CLOSE";
            case 9:
                return "PING";
            case 10:
                return "PONG";
            default:
                return "UNKNOWN(" + (opcode & 0xFF) + ")";
        }
    }

    /**
     * Fills the whole buffer from the stream.
     *
     * @throws EOFException
     *         if the stream ends first; what names the part of the frame being read
     */
    private static void readFully(InputStream in, byte[] buffer, String what) throws IOException {
        readFully(in, buffer, 0, what);
    }

    private static void readFully(InputStream in, byte[] buffer, int offset, String what) throws IOException {
        while (offset < buffer.length) {
            int count = in.read(buffer, offset, buffer.length - offset);
            if (count < 0) {
                throw new EOFException("End of stream while reading the WebSocket " + what + " (" + offset + " of " + buffer.length + " bytes read)");
            }
            offset += count;
        }
    }

    /**
     * Reads an unsigned big-endian number of numBytes bytes (at most 8).
     */
    private static long readUnsigned(InputStream in, int numBytes) throws IOException {
        byte[] bytes = new byte[numBytes];
        readFully(in, bytes, "extended payload length");
        long value = 0L;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * The largest array length that the JVM allocates reliably.
     */
    private static final int MAX_ARRAY_LENGTH = Integer.MAX_VALUE - 8;

    private boolean fin = false;
    private byte opcode = 0;
    private byte[] payload = null;

}
