/*
 * Prints the detector's log for the two example recordings: Signals.feed runs each one through a
 * new ShotDetector at Signals.RATE and returns its messages, and those starting with "peri" are
 * left out.
 */
package com.example.multistageshotdetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: feeds two synthetic recordings through ShotDetector.AddData and prints
 * what the detector logs. Not part of the test run (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class ShotDetectorExample {

    @Test
    public void run() {
        System.out.println("== crack, 10 ms of silence, then a louder low thump");
        Signals.feed(new ShotDetector(Signals.RATE), Signals.shot(true, 441, 0)).stream()
                .filter(m -> !m.startsWith("peri")).forEach(m -> System.out.println("  " + m));
        System.out.println("== a crack alone");
        Signals.feed(new ShotDetector(Signals.RATE), Signals.shot(false, 441, 0)).stream()
                .filter(m -> !m.startsWith("peri")).forEach(m -> System.out.println("  " + m));
    }
}
