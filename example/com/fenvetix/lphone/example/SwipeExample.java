/*
 * Drives one swipe through CSwiperController against the simulated reader and prints every
 * listener callback. It first reads the version, KSN and serial synchronously, then starts the
 * swipe and polls on the test thread, idling Robolectric's main looper so that posted callbacks
 * are delivered. Once the waiting callback has arrived it schedules ShadowUart.swipe for about 300
 * ms later. Any ending callback sets done, which ends the loop so the controller can be deleted.
 */
package com.fenvetix.lphone.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvetix.lphone.CSwiperController;
import com.fenvetix.lphone.CSwiperController.CSwiperStateChangedListener;
import com.fenvetix.lphone.CSwiperController.DecodeResult;
import com.lorriren.jnilib.ShadowUart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, as an app uses it: reads the reader's version, KSN and serial, then
 * swipes one card (-Dtrack=..., -Dname=...) on the card-reader stand-in and prints every callback.
 * Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeExample {
    /**
     * Written by the listener callbacks and read by the polling loop; volatile so each pass of the
     * loop sees the latest value.
     */
    private volatile boolean waiting, done;

    @Test
    public void swipeOneCard() throws Exception {
        // System properties override the card. The default is a 19-digit PAN, '=', then expiry and
        // further digits, which fits the 13 to 19 digits, '=', four digits that the reader
        // accepts.
        String track = System.getProperty("track", "6222021234567890123=25121010000000000");
        String name = System.getProperty("name", "ZHANG SAN");
        CSwiperController controller = new CSwiperController(RuntimeEnvironment.getApplication(),
                new CSwiperStateChangedListener() {
                    public void onDevicePlugged() { print("onDevicePlugged"); }
                    public void onDeviceUnplugged() { print("onDeviceUnplugged"); }
                    public void onWaitingForDevice() { print("onWaitingForDevice"); }
                    // Each ending callback sets done: no device, decode completed, decode error,
                    // timeout, interruption and error all stop the loop.
                    public void onNoDeviceDetected() { print("onNoDeviceDetected"); done = true; }
                    // The reader only acts on a swipe while it waits, so the loop holds the swipe
                    // back until this flag is set.
                    public void onWaitingForCardSwipe() { print("onWaitingForCardSwipe"); waiting = true; }
                    public void onCardSwipeDetected() { print("onCardSwipeDetected"); }
                    public void onDecodingStart() { print("onDecodingStart"); }
                    public void onDecodeCompleted(String formatID, String ksn, String encryptedData,
                            int panLength, int trackLength, int keyIndex, String random, String maskedPAN,
                            String expiry, String name) {
                        print("onDecodeCompleted: format " + formatID + ", KSN " + ksn + ", PAN " + maskedPAN
                                + " (" + panLength + " digits), expiry " + expiry + ", name " + name
                                + ", track " + trackLength + " characters encrypted under key " + keyIndex
                                + ": " + encryptedData + ", random " + random);
                        done = true;
                    }
                    public void onDecodeError(DecodeResult errorState) { print("onDecodeError " + errorState); done = true; }
                    public void onTimeout() { print("onTimeout"); done = true; }
                    public void onInterrupted() { print("onInterrupted"); done = true; }
                    public void onError(int errorCode, String message) { print("onError " + errorCode + " " + message); done = true; }
                    public void OnTestReport(int i, int j, int k, int l) { print("OnTestReport"); }
                });
        print("vendor " + controller.getCSwiperVerion(CSwiperController.VER_VENDOR)
                + ", hardware " + controller.getCSwiperVerion(CSwiperController.VER_HARDWARE)
                + ", software " + controller.getCSwiperVerion(CSwiperController.VER_SOFTWARE));
        print("KSN " + controller.getCSwiperKsn() + ", serial " + controller.getCSwiperSN());
        // Returns at once; the rest of the swipe arrives as callbacks through the main looper.
        controller.startCSwiper();
        long swipeAt = 0; // wall-clock time: Robolectric's SystemClock stands still
        while (!done) {
            // The main looper is paused under Robolectric, so callbacks posted to it run only when
            // it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // swipeAt 0 means not yet scheduled, so the delay is set only once.
            if (waiting && swipeAt == 0) {
                swipeAt = System.currentTimeMillis() + 300; // a moment later, as a person swipes
            }
            if (swipeAt > 0 && System.currentTimeMillis() >= swipeAt) {
                print("swiping " + track);
                ShadowUart.swipe(track, name);
                // -1 keeps both checks false from now on, so the card is swiped only once while
                // the loop waits for the result.
                swipeAt = -1;
            }
            // Lets worker threads and the reader's replies move on between passes instead of
            // spinning.
            Thread.sleep(10);
        }
        // Releases the reader only after an ending callback has come.
        controller.deleteCSwiper();
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
