/*
 * Checks that both interstitial helpers report UNAVAILABLE, are never available, and refuse to
 * load or show.
 */
package com.DorvoNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class InterstitialHelperTest {

    @Test
    public void helpersReportUnavailable() {
        for (InterstitialHelperBase helper : new InterstitialHelperBase[] {new AppBrainInterstitialHelper(), new NoOpInterstitialHelper()}) {
            assertEquals(HelperState.UNAVAILABLE, helper.getState());
            assertFalse(helper.isAvailable());
            // Null is passed in; an unavailable helper returns false rather than throwing.
            assertFalse(helper.load(null));
            assertFalse(helper.show(null));
        }
        assertEquals("appbrain", new AppBrainInterstitialHelper().getName());
    }
}
