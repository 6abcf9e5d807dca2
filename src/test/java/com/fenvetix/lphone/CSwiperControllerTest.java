/*
 * Exercises CSwiperController end to end against the ShadowUart reader, which is reset to its
 * factory state before each test. Asynchronous results are checked through Recorder, which turns
 * every listener callback into a string. Each wait goes through waitFor, which idles the paused
 * main looper so posted callbacks are delivered, then polls a condition against the wall clock.
 * Swipes are made with ShadowUart.swipe only after the controller reports it is waiting, because
 * the reader ignores a swipe at any other time.
 */
package com.fenvetix.lphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;

import com.fenvetix.lphone.CSwiperController.CSwiperControllerState;
import com.fenvetix.lphone.CSwiperController.CSwiperStateChangedListener;
import com.fenvetix.lphone.CSwiperController.DecodeResult;
import com.fenvetix.lphone.util.CorresponseUtil;
import com.lorriren.jnilib.ShadowUart;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CSwiperControllerTest {
    /**
     * A 19-digit PAN, '=', expiry 2512, then further digits: 37 characters in all, which the swipe
     * test checks field by field.
     */
    private static final String TRACK = "6222021234567890123=25121010000000000";
    /**
     * The factory KSN the reader returns, as 16 hex characters.
     */
    private static final String KSN = "123456789ABCDEF0";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder listener = new Recorder();
    private CSwiperController controller;

    @Before
    public void setUp() {
        // Puts the shared static reader back to plugged, with one key in slot 0, so no test sees
        // another's state.
        ShadowUart.reset();
        controller = new CSwiperController(context, listener);
    }

    @After
    public void tearDown() {
        // Closes the reader and stops detection, so no worker from this test keeps reading into
        // the next.
        controller.deleteCSwiper();
    }

    @Test
    public void opensReaderWithEitherConstructor() {
        assertEquals(KSN, controller.getCSwiperKsn());
        controller.deleteCSwiper();
        controller = new CSwiperController(context);
        controller.setListener(listener);
        assertEquals(KSN, controller.getCSwiperKsn());
        // Both constructor arguments are required; a null context or listener throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> new CSwiperController(null, listener));
        assertThrows(NullPointerException.class, () -> new CSwiperController(context, null));
    }

    @Test
    public void detectsReader() {
        assertTrue(controller.isDevicePresent());
        ShadowUart.plugged = false;
        assertFalse(controller.isDevicePresent());
        // Losing the reader is reported through the listener, as the second recorded call.
        assertEquals("onWaitingForDevice", listener.calls.get(1));
    }

    @Test
    public void swipeDecodesCard() throws Exception {
        controller.startCSwiper();
        swipeWhenWaiting(TRACK, "ZHANG SAN");
        String decoded = await("onDecodeCompleted");
        // split with -1 keeps trailing empty fields, so an empty name still gives ten fields and
        // index 9 exists.
        String[] fields = decoded.substring(decoded.indexOf(':') + 1).split("\\|", -1);
        assertEquals("1", fields[0]);
        assertEquals(KSN, fields[1]);
        // 37 track bytes are zero-padded to the next multiple of 8, 40, and shown as hex, giving
        // 80 characters.
        assertEquals(80, fields[2].length()); // 37 track characters, padded to 40, as hex
        assertEquals("19", fields[3]);
        assertEquals("37", fields[4]);
        assertEquals("0", fields[5]);
        // 8 random bytes as hex.
        assertEquals(16, fields[6].length());
        // Only the first six and last four digits of the PAN appear.
        assertEquals("622202XXXXXXXX0123", fields[7]);
        assertEquals("2512", fields[8]);
        assertEquals("ZHANG SAN", fields[9]);
        // The first four callbacks must come in this order before any result.
        assertEquals(List.of("onWaitingForDevice", "onWaitingForCardSwipe", "onCardSwipeDetected",
                "onDecodingStart"), listener.calls.subList(0, 4));
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    @Test
    public void swipeOutlastsNoiseAndAFrameWhoseEndNeverComes() throws Exception {
        controller.startCSwiper();
        await("onWaitingForCardSwipe");
        // Noise, then a swipe request cut off before its checksum and end bytes; the controller
        // must skip both and still decode the real swipe that follows.
        fromReader(new byte[] {1, 2, 3}, new byte[] {0x55, (byte) 0xAA, 0x51, 0x01, 0x02, 0x00, 0x05, 0x00});
        // Long enough for the controller to give up on the cut-off frame before the real swipe
        // arrives.
        idle(1500);
        ShadowUart.swipe(TRACK, "");
        await("onDecodeCompleted");
    }

    @Test
    public void swipeErrorPaths() throws Exception {
        controller.startCSwiper();
        await("onWaitingForCardSwipe");
        // Starting either mode while a swipe is pending throws the controller's own
        // IllegalStateException.
        assertThrows(CSwiperController.IllegalStateException.class, () -> controller.startCSwiper());
        assertThrows(CSwiperController.IllegalStateException.class, () -> controller.startCSwiperTest());
        // A 5-digit PAN fails the reader's 13 to 19 digit check, so the reader reports result
        // 0x02, which the controller maps to DECODE_SWIPE_FAIL.
        swipeWhenWaiting("12345=2512", "");
        await("onDecodeError:" + DecodeResult.DECODE_SWIPE_FAIL);

        // With the published data for the package cleared, the next start is refused with error -1
        // and the controller returns to idle.
        CorresponseUtil.clearPublishData(CorresponseUtil.packageId);
        controller.startCSwiper();
        await("onError:-1:" + CSwiperController.ERROR_MSG_WITHOUT_KEY);
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());

        ShadowUart.plugged = false;
        controller.startCSwiper();
        // Checked without waiting: no device is already reported by the time startCSwiper returns.
        assertTrue(listener.calls.contains("onNoDeviceDetected"));
    }

    @Test
    public void swipeTimesOut() throws Exception {
        controller.startCSwiper();
        await("onWaitingForCardSwipe");
        // The wait allows 45 s, so the controller's own swipe timeout must be shorter than that.
        await("onTimeout", 45000);
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
        // Stopping after a timeout still yields onInterrupted.
        controller.stopCSwiper();
        await("onInterrupted");
        // Clearing the record makes the next waits match the new swipe's callbacks rather than the
        // earlier ones.
        listener.calls.clear();
        controller.startCSwiper();
        swipeWhenWaiting(TRACK, "");
        await("onDecodeCompleted");
    }

    @Test
    public void stopInterruptsSwipe() throws Exception {
        controller.startCSwiper();
        await("onWaitingForCardSwipe");
        assertEquals(CSwiperControllerState.STATE_RECORDING, controller.getCSwiperState());
        // Gives the worker time to settle into waiting for the swipe before it is stopped.
        idle(300);
        controller.stopCSwiper();
        await("onInterrupted");
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
        // After the stop the reader is idle, so this swipe produces nothing and no swipe may be
        // reported.
        ShadowUart.swipe(TRACK, "");
        idle(2500);
        assertFalse(listener.calls.toString().contains("onCardSwipeDetected"));
    }

    @Test
    public void selfTestReports() throws Exception {
        controller.startCSwiperTest();
        await("onWaitingForCardSwipe");
        // A self-test report frame cut off after its first parameter, which the controller must
        // skip before the real report.
        fromReader(new byte[] {0x55, (byte) 0xAA, 0x51, 0x01, 0x06, 0x00, (byte) 0x82, 0x02});
        idle(1500);
        swipeWhenWaiting(TRACK, "");
        // The four report values come from the reader's 0x82 request in self-test mode.
        assertEquals("OnTestReport:2,1,0,1", await("OnTestReport"));
        assertEquals(CSwiperControllerState.STATE_IDLE, controller.getCSwiperState());
    }

    @Test
    public void selfTestResultErrorsReadTheCauseByte() {
        // The second byte of each message is the cause: 2 maps to a CRC error, 3 to error -1 with
        // a message, and 1 on a data message to a communication error.
        handle(CorresponseUtil.CMD_TO_TEST_RESULT, new byte[] {0x00, 0x02});
        handle(CorresponseUtil.CMD_TO_TEST_RESULT, new byte[] {0x00, 0x03});
        handle(CorresponseUtil.CMD_TO_DATA, new byte[] {0x00, 0x01});
        // The whole list is compared, so each message must produce exactly one callback, in order.
        assertEquals(List.of("onDecodeError:" + DecodeResult.DECODE_CRC_ERROR,
                "onError:-1:解析刷卡测试数据失败！", "onDecodeError:" + DecodeResult.DECODE_COMM_ERROR),
                listener.calls);
    }

    @Test
    public void readsKsnAndReportsFailure() {
        assertEquals(KSN, controller.getCSwiperKsn());
        ShadowUart.plugged = false;
        assertEquals("", controller.getCSwiperKsn());
        // The exact list also proves that the successful read before it made no callback.
        assertEquals(List.of("onError:" + CSwiperController.ERROR_FAIL_TO_GET_KSN + ":获取ksn失败"), listener.calls);
    }

    @Test
    public void readsVersion() {
        // Each of the three selectors formats a different part of the reader's version reply.
        assertEquals("1001", controller.getCSwiperVerion(CSwiperController.VER_VENDOR));
        assertEquals("1.00 Build 02", controller.getCSwiperVerion(CSwiperController.VER_HARDWARE));
        assertEquals("2.01 Build 05", controller.getCSwiperVerion(CSwiperController.VER_SOFTWARE));
    }

    @Test
    public void readsSerialNumber() {
        assertEquals("LP201612160001", controller.getCSwiperSN());
    }

    @Test
    public void queriesKeySlots() {
        // Only slot 0 holds a key in the factory state.
        assertTrue(controller.queryCSwiperReleaseState(0));
        assertFalse(controller.queryCSwiperReleaseState(1));
    }

    @Test
    public void setsKeyIndex() {
        controller.setKeyIndex(3);
        assertEquals(3, controller.getKeyIndex());
    }

    @Test
    public void loadsTestKeysFromExternalStorage() throws Exception {
        // The key file goes under external storage at fenvetix/ plus CSwiperController.DIR.
        File file = new File(Environment.getExternalStorageDirectory(), "fenvetix/" + CSwiperController.DIR);
        file.getParentFile().mkdirs();
        // KSN, a blank line, key index 1, then two key lines; the blank line must not shift the
        // entries that follow it.
        Files.writeString(file.toPath(), "0011223344556677\n\n1\n"
                + "00112233445566778899AABBCCDDEEFF\n0F1E2D3C4B5A69788796A5B4C3D2E1F0\n");
        try {
            // The outcome is shown as a toast, so the test idles the looper until the latest toast
            // carries the text.
            controller.loadKey();
            awaitToast("下载测试密钥成功!");
        } finally {
            // Removed even on failure, so the file cannot leak into a later test.
            file.delete();
        }
        // A successful load replaces the KSN and fills slot 1 but no further slot.
        assertEquals("0011223344556677", controller.getCSwiperKsn());
        assertTrue(controller.queryCSwiperReleaseState(1));
        assertFalse(controller.queryCSwiperReleaseState(2));
    }

    @Test
    public void loadKeyWithoutKeyFileFails() {
        controller.loadKey();
        awaitToast("下载测试密钥失败!");
        // A failed load leaves the factory key in slot 0.
        assertTrue(controller.queryCSwiperReleaseState(0));
    }

    @Test
    public void externalAuthentication() {
        assertTrue(controller.doVerify());
        // ENCRYPTKEY is an instance field the test can replace; with a key that differs from the
        // reader's transport key the reader refuses the check, and doVerify returns false.
        controller.ENCRYPTKEY = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        assertFalse(controller.doVerify());
    }

    @Test
    public void setsOutOfControlTimer() {
        controller.setOutOfCtrlTimer(300);
        assertEquals(300, controller.getOutOfCtrlTimer());
    }

    @Test
    public void debugLogCanBeTurnedOff() {
        try {
            controller.enableDebugLog(false);
            controller.getCSwiperKsn();
            // With logging off, a KSN read must leave nothing under the corresponseutil tag.
            assertTrue(ShadowLog.getLogsForTag("corresponseutil").isEmpty());
            controller.enableDebugLog(true);
            controller.getCSwiperKsn();
            assertFalse(ShadowLog.getLogsForTag("corresponseutil").isEmpty());
        } finally {
            // Turned back on even if an assertion fails.
            controller.enableDebugLog(true);
        }
    }

    @Test
    public void recognisesLaPhone() {
        assertFalse(CSwiperController.isLAPhone());
        // isLAPhone follows the device name in Build, which Robolectric resets between tests.
        ShadowBuild.setDevice("laphone");
        assertTrue(CSwiperController.isLAPhone());
    }

    @Test
    public void deleteClosesReader() {
        assertTrue(controller.isDevicePresent());
        controller.deleteCSwiper();
        assertFalse(controller.isDevicePresent());
    }

    @Test
    public void detectsPlugAndUnplug() {
        // Detection is off until setDetectDeviceChange turns it on.
        assertFalse(controller.detectDeviceChange());
        controller.setDetectDeviceChange();
        assertTrue(controller.detectDeviceChange());
        // Lets detection run with the reader present before it is unplugged.
        idle(2500);
        ShadowUart.plugged = false;
        await("onDeviceUnplugged");
        ShadowUart.plugged = true;
        await("onDevicePlugged");
        // Deleting the controller also turns detection off.
        controller.deleteCSwiper();
        assertFalse(controller.detectDeviceChange());
    }

    /** Hands the controller's handler a result message, as a worker task does. */
    private void handle(int what, byte[] cause) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("bArrayValue", cause);
        // handleMessage is called directly on the test thread, so the callbacks are recorded
        // before it returns, with no looper in between.
        controller.m_handler.handleMessage(Message.obtain(controller.m_handler, what, bundle));
    }

    /** Bytes from the reader that the stand-in does not make itself, one read each. */
    private static void fromReader(byte[]... reads) {
        // The reader's private outgoing queue, read by reflection; each array added is handed out
        // by one read, split only when it exceeds the requested length.
        LinkedBlockingDeque<byte[]> line = ReflectionHelpers.getStaticField(ShadowUart.class, "line");
        line.addAll(List.of(reads));
    }

    /** The person swipes a moment after the reader waits, once the main looper has run again. */
    private void swipeWhenWaiting(String track, String name) {
        await("onWaitingForCardSwipe");
        // The reader must already be waiting, and the main looper must have run in between, for
        // the swipe to be taken.
        idle(300);
        ShadowUart.swipe(track, name);
    }

    private String await(String prefix) {
        // Waits up to 10 s by default.
        return await(prefix, 10000);
    }

    private String await(String prefix, long ms) {
        // A one-element array lets the lambda hand back the matching call.
        String[] found = new String[1];
        waitFor(() -> {
            // Iterating the CopyOnWriteArrayList walks a snapshot, so calls recorded during the
            // scan do not throw.
            for (String call : listener.calls) {
                if (call.startsWith(prefix)) {
                    found[0] = call;
                    return true;
                }
            }
            return false;
        }, ms, prefix + " not called; calls: " + listener.calls);
        return found[0];
    }

    private void awaitToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000, "no toast " + text);
    }

    private void idle(long ms) {
        // The condition never holds and no failure is given, so this simply runs the looper for ms
        // milliseconds.
        waitFor(() -> false, ms, null);
    }

    /** Runs the main looper, as an app's main thread does, until the condition holds. */
    private static void waitFor(BooleanSupplier condition, long ms, String failure) {
        // Wall-clock time, because Robolectric's SystemClock stands still while the looper is
        // paused.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper are delivered only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A null failure message marks a plain wait that never fails.
        if (failure != null) {
            fail(failure);
        }
    }

    /**
     * Records each callback as its name, then a colon and its arguments, in arrival order. The
     * list may be read while callbacks are still being added.
     */
    static class Recorder implements CSwiperStateChangedListener {
        final List<String> calls = new CopyOnWriteArrayList<String>();

        public void onDevicePlugged() { calls.add("onDevicePlugged"); }
        public void onDeviceUnplugged() { calls.add("onDeviceUnplugged"); }
        public void onWaitingForDevice() { calls.add("onWaitingForDevice"); }
        public void onNoDeviceDetected() { calls.add("onNoDeviceDetected"); }
        public void onWaitingForCardSwipe() { calls.add("onWaitingForCardSwipe"); }
        public void onCardSwipeDetected() { calls.add("onCardSwipeDetected"); }
        public void onDecodingStart() { calls.add("onDecodingStart"); }
        public void onDecodeCompleted(String formatID, String maskedPAN, String encryptedData, int PANLength,
                int clearTextBlock1, int randomNumber, String contentType, String PAN,
                String trackRandomNumber, String encryptedPINBlock) {
            // Arguments are joined with '|' in the order the controller passes them, and the swipe
            // test reads them back by position.
            calls.add("onDecodeCompleted:" + String.join("|", formatID, maskedPAN, encryptedData,
                    "" + PANLength, "" + clearTextBlock1, "" + randomNumber, contentType, PAN,
                    trackRandomNumber, encryptedPINBlock));
        }
        public void onDecodeError(DecodeResult errorState) { calls.add("onDecodeError:" + errorState); }
        public void onTimeout() { calls.add("onTimeout"); }
        public void onInterrupted() { calls.add("onInterrupted"); }
        public void onError(int errorCode, String message) { calls.add("onError:" + errorCode + ":" + message); }
        public void OnTestReport(int i, int j, int k, int l) { calls.add("OnTestReport:" + i + "," + j + "," + k + "," + l); }
    }
}
