package altaria.microedition.m3g;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * SystemClock.sleep as a device has it: the calling thread really sleeps, so the game's frame wait
 * (Xapp.xWait) paces it in real time; Robolectric's clock moves on by the same time.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
		ShadowPausedSystemClock.sleep(millis);
	}
}
