/*
 * Launches the splash activity and polls until it starts the next activity, then checks that
 * enough real time has passed, that the target is the radio activity and that the splash is
 * finishing. The same intent then builds the radio activity to show that it opens.
 */
package net.calnodor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashscreenTest {

	@Test
	public void launchOpensRadioScreenAfterWait() throws Exception {
		long start = System.nanoTime();
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		RadioMajelisTest.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// 3500000000 ns is 3.5 s, measured on the wall clock, because until sleeps in real time.
		assertTrue(System.nanoTime() - start >= 3500000000L);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(RadioMajelis.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		RadioMajelis radio = Robolectric.buildActivity(RadioMajelis.class, next).setup().get();
		assertTrue(radio.findViewById(R.id.adView) instanceof AdView);
	}
}
