// Example: the app's part. Its Activity creates BayesSplash, prints each callback and shows the ad
// when it is ready; Robolectric plays Android and the device's screen. It is no test, the test
// command doesn't run it; start it against the stand-in ad server as the README says.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvaro.sdk.BayesSplash;
import com.obvaro.sdk.BayesSplashListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashExample {

	public static class SplashActivity extends Activity {

		boolean done = false;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final BayesSplash splash = new BayesSplash(this, System.getProperty("adspot", "image"), "media-1", "key-1");
			splash.setListener(new BayesSplashListener() {
				public void onAdReady() {
					System.out.println("onAdReady");
					splash.showAd();
				}
				public void onAdFailed() {
					System.out.println("onAdFailed");
					done = true;
				}
				public void onAdClick() {
					System.out.println("onAdClick");
				}
				public void onAdReportOk(int type) {
					System.out.println("onAdReportOk " + type);
				}
				public void onAdReportFailed(int type) {
					System.out.println("onAdReportFailed " + type);
				}
				public void onAdClose() {
					System.out.println("onAdClose");
					done = true;
				}
				public void onAdShow() {
					System.out.println("onAdShow");
				}
			});
			splash.loadAd();
		}
	}

	@Test
	public void run() throws InterruptedException {
		SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		String shown = "";
		for (int i = 0; i < 600 && !activity.done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String label = closeLabel(activity.getWindow().getDecorView());
			if (label != null && !label.equals(shown)) {
				System.out.println("screen: " + label);
				shown = label;
			}
			Thread.sleep(50);
		}
		// the reports still on their way
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the countdown on the screen
	private static String closeLabel(View view) {
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("关闭")) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String label = closeLabel(((ViewGroup) view).getChildAt(i));
				if (label != null) {
					return label;
				}
			}
		}
		return null;
	}
}
