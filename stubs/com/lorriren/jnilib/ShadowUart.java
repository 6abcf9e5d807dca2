/*
 * Stand-in, for tests and the example only: the native UART driver libuart_jni.so and the magnetic
 * card reader on the UART, which these machines lack. A Robolectric shadow of Uart whose natives
 * talk to a simulated reader speaking the frames that HandleProtocol lays out; swipe() is the
 * person at the reader. It is not the real driver nor the reader's firmware.
 */
package com.lorriren.jnilib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@Implements(Uart.class)
@DoNotInstrument
public class ShadowUart {
	/** Whether the reader is plugged into the phone. */
	public static volatile boolean plugged = true;

	private static final byte[] TRANSPORT_KEY = new byte[16]; // placeholder, as ENCRYPTKEY
	private static final byte[] NONE = new byte[0];
	private static final int IDLE = 0, WAIT_CARD = 1, WAIT_TEST = 2;
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Frames on their way to the phone, one chunk each. */
	private static final LinkedBlockingDeque<byte[]> line = new LinkedBlockingDeque<byte[]>();

	private static boolean powered, opened;
	/** Counts the closes, so that a read still waiting when the port closes ends with nothing. */
	private static volatile int closes;
	private static int mode, testType, lastSeq;
	private static byte[] ksn, serial, version, timer, random, card;
	private static byte[][] keys;
	private static Map<Integer, byte[]> items;

	static {
		reset();
	}

	/** The reader as from the factory: one key in slot 0, no card read yet. */
	@Resetter
	public static synchronized void reset() {
		plugged = true;
		powered = opened = false;
		line.clear();
		mode = IDLE;
		lastSeq = 0;
		ksn = new byte[] {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, (byte) 0xDE, (byte) 0xF0};
		serial = "LP201612160001".getBytes(StandardCharsets.US_ASCII);
		version = new byte[] {0x10, 0x01, 0x10, 0x02, 0x20, 0x15};
		timer = new byte[4];
		random = card = null;
		keys = new byte[256][];
		keys[0] = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		items = new HashMap<Integer, byte[]>();
	}

	@Implementation
	protected static void __staticInitializer__() {
		ReflectionHelpers.setStaticField(Uart.class, "sem", new Semaphore(1));
	}

	@Implementation
	protected static synchronized int open(int lPort, int lBaud, int lByteSize, int lStopBits) {
		opened = true;
		return 0;
	}

	@Implementation
	protected static synchronized int close() {
		opened = false;
		closes++;
		return 0;
	}

	@Implementation
	protected static synchronized int PowerOn() {
		powered = true;
		return 0;
	}

	@Implementation
	protected static synchronized int PowerOff() {
		powered = false;
		mode = IDLE;
		return 0;
	}

	@Implementation
	protected static Uart.ReadData read(int lReadLen, int lMaxIdleTime, int lMaxInterval) {
		byte[] chunk;
		int session = closes;
		try {
			chunk = line.pollFirst(lMaxIdleTime, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		if (chunk == null) {
			return null;
		}
		if (session != closes) {
			line.offerFirst(chunk);
			return null;
		}
		if (chunk.length > lReadLen) {
			line.offerFirst(Arrays.copyOfRange(chunk, lReadLen, chunk.length));
			chunk = Arrays.copyOf(chunk, lReadLen);
		}
		Uart.ReadData data = new Uart().new ReadData();
		data.caReadBuf = chunk;
		data.lReadLen = chunk.length;
		return data;
	}

	@Implementation
	protected static Uart.ReadData uartReadFromUart(int lReadLen, int lMaxIdleTime, int lMaxInterval) {
		return read(lReadLen, lMaxIdleTime, lMaxInterval);
	}

	@Implementation
	protected static int uartWriteToUart(byte[] pcWriteBuf) {
		receive(pcWriteBuf);
		return pcWriteBuf == null ? -1 : pcWriteBuf.length;
	}

	@Implementation
	protected static Uart.ReadData uartWriteAndRead(byte[] pcWriteBuf, int lReadLen, int lMaxIdleTime,
			int lMaxInterval) {
		receive(pcWriteBuf);
		return read(lReadLen, lMaxIdleTime, lMaxInterval);
	}

	/**
	 * The person at the reader swipes a card. While the reader waits it sends its 0x05 request
	 * (result 0x00, or 0x02 for a track it cannot read), or in self-test the 0x82 request.
	 */
	public static synchronized void swipe(String track2, String name) {
		if (!alive() || mode == IDLE) {
			return;
		}
		lastSeq = lastSeq % 255 + 1;
		if (mode == WAIT_TEST) {
			byte keyState = (byte) (firstKey() < 0 ? 0 : 1);
			line.add(frame(0x51, lastSeq, 0x82, new byte[] {(byte) testType, 0, keyState, 0, 1}));
		} else {
			boolean good = track2.matches("\\d{13,19}=\\d{4}.*");
			if (good) {
				card = cardData(track2, name == null ? "" : name);
			}
			line.add(frame(0x51, lastSeq, 0x05, new byte[] {(byte) (good ? 0x00 : 0x02)}));
		}
		mode = IDLE;
	}

	private static boolean alive() {
		return plugged && powered && opened;
	}

	/** Takes one frame from the phone; only its 0x51 requests are answered. */
	private static synchronized void receive(byte[] frame) {
		if (frame == null || frame.length < 10 || frame[2] != 0x51 || !alive()) {
			return;
		}
		int seq = frame[3] & 0xFF;
		int cmd = frame[6] & 0xFF;
		byte[] p = Arrays.copyOfRange(frame, 7, frame.length - 3);
		lastSeq = seq;
		switch (cmd) {
		case 0x01:
			answer(seq, cmd, version);
			break;
		case 0x02:
			answer(seq, cmd, ksn);
			break;
		case 0x03:
			answer(seq, cmd, serial);
			break;
		case 0x04:
			if (firstKey() < 0) {
				refuse(seq, cmd, 0x01);
			} else if (mode != IDLE) {
				refuse(seq, cmd, 0x02);
			} else {
				mode = WAIT_CARD;
				answer(seq, cmd, NONE);
			}
			break;
		case 0x06:
			if (card == null) {
				refuse(seq, cmd, 0x01);
			} else {
				answer(seq, cmd, card);
			}
			break;
		case 0x07:
			mode = IDLE;
			answer(seq, cmd, NONE);
			break;
		case 0x08:
			random = new byte[p[0] & 0xFF];
			RANDOM.nextBytes(random);
			answer(seq, cmd, random);
			break;
		case 0x09:
			timer = p;
			answer(seq, cmd, NONE);
			break;
		case 0x10:
			answer(seq, cmd, timer);
			break;
		case 0x81:
			testType = p[0];
			mode = WAIT_TEST;
			answer(seq, cmd, NONE);
			break;
		case 0x83:
			if (random != null && Arrays.equals(des(Cipher.DECRYPT_MODE, TRANSPORT_KEY, p), random)) {
				answer(seq, cmd, NONE);
			} else {
				refuse(seq, cmd, 0x01);
			}
			break;
		case 0x84:
			loadKeyData(seq, cmd, p);
			break;
		case 0x85:
			answer(seq, cmd, new byte[] {(byte) (keys[p[0] & 0xFF] == null ? 0 : 1)});
			break;
		case 0x86:
			keys = new byte[256][];
			answer(seq, cmd, NONE);
			break;
		case 0x87:
			items.put(p[0] & 0xFF, Arrays.copyOfRange(p, 1, p.length));
			answer(seq, cmd, NONE);
			break;
		case 0x88:
			answer(seq, cmd, items.getOrDefault(p[0] & 0xFF, NONE));
			break;
		default:
			refuse(seq, 0x00, 0x04);
			break;
		}
	}

	/** [0xF4, KSN], [0xF3, index characters], or [slot, key under the transport key, check]. */
	private static void loadKeyData(int seq, int cmd, byte[] p) {
		int slot = p[0] & 0xFF;
		if (slot == 0xF4) {
			ksn = Arrays.copyOfRange(p, 1, 9);
		} else if (slot == 0xF3) {
			items.put(slot, Arrays.copyOfRange(p, 1, p.length));
		} else {
			byte[] key = des(Cipher.DECRYPT_MODE, TRANSPORT_KEY, Arrays.copyOfRange(p, 1, 17));
			if (random == null || !Arrays.equals(Arrays.copyOfRange(p, 17, 25),
					des(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(random, 8)))) {
				refuse(seq, cmd, 0x01);
				return;
			}
			keys[slot] = key;
		}
		answer(seq, cmd, NONE);
	}

	/** Card data as the reader lays it out, the track encrypted under the slot's key. */
	private static byte[] cardData(String track, String name) {
		int slot = firstKey();
		String pan = track.substring(0, track.indexOf('='));
		String clear = pan.substring(0, 6) + pan.substring(pan.length() - 4)
				+ track.substring(pan.length() + 1, pan.length() + 5);
		byte[] bcd = new byte[clear.length() / 2];
		for (int i = 0; i < bcd.length; i++) {
			bcd[i] = (byte) Integer.parseInt(clear.substring(2 * i, 2 * i + 2), 16);
		}
		byte[] fresh = new byte[8];
		RANDOM.nextBytes(fresh);
		byte[] owner = name.getBytes(StandardCharsets.UTF_8);
		byte[] text = Arrays.copyOf(track.getBytes(StandardCharsets.US_ASCII), (track.length() + 7) / 8 * 8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x01);
		out.writeBytes(ksn);
		out.write(pan.length());
		out.write(track.length());
		out.write(slot);
		out.writeBytes(fresh);
		out.writeBytes(bcd);
		out.write(owner.length);
		out.writeBytes(owner);
		out.writeBytes(des(Cipher.ENCRYPT_MODE, keys[slot], text));
		return out.toByteArray();
	}

	private static int firstKey() {
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null) {
				return i;
			}
		}
		return -1;
	}

	private static void answer(int seq, int cmd, byte[] params) {
		line.add(frame(0x41, seq, cmd, params));
	}

	private static void refuse(int seq, int cmd, int code) {
		line.add(frame(0x45, seq, cmd, new byte[] {(byte) code}));
	}

	/** 55 AA, type, sequence, length (command and parameters, little-endian), command, parameters, XOR, CC 33. */
	private static byte[] frame(int type, int seq, int cmd, byte[] params) {
		byte[] f = new byte[params.length + 10];
		f[0] = 0x55;
		f[1] = (byte) 0xAA;
		f[2] = (byte) type;
		f[3] = (byte) seq;
		f[4] = (byte) (params.length + 1);
		f[5] = (byte) ((params.length + 1) >> 8);
		f[6] = (byte) cmd;
		System.arraycopy(params, 0, f, 7, params.length);
		for (int i = 2; i < f.length - 3; i++) {
			f[f.length - 3] ^= f[i];
		}
		f[f.length - 2] = (byte) 0xCC;
		f[f.length - 1] = 0x33;
		return f;
	}

	/** Two-key triple DES (K1 K2 K1), ECB, no padding. */
	private static byte[] des(int mode, byte[] key, byte[] data) {
		byte[] k = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, k, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(k, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
