/*
 * Registers PlayerService's own binder with Robolectric's application, then drives each of the
 * three activities through setup. For each one it prints either the visible text and images of its
 * window or the innermost cause of the failure that stopped it. launch catches each failure, so
 * one activity stopping does not keep the next from starting. describe walks the view tree depth
 * first.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberia.bak.MainActivity;
import com.valberia.bak.MainActivityNoStream;
import com.valberia.bak.MarketingActivity;
import com.valberia.bak.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not one of the tests: Robolectric, Android's stand-in host here,
 * launches each program's activity as Android does (create, start, resume, show) and this prints
 * what it shows or where it stops. It lives outside the app's package, so no test shadow applies:
 * CryptoUtil decodes nothing and both main activities stop at the package check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPrograms {

	@Test
	public void start() {
		// The host's part: binding PlayerService hands over the service's own binder.
		Application app = RuntimeEnvironment.getApplication();
		// Registered before any launch, so a bindService made during an activity's setup is
		// answered with this service's binder.
		PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PlayerService.class), service.onBind(null));
		launch(MainActivity.class);
		launch(MainActivityNoStream.class);
		launch(MarketingActivity.class);
	}

	private static void launch(Class<? extends Activity> type) {
		try {
			Activity activity = Robolectric.buildActivity(type).setup().get();
			StringBuilder shown = new StringBuilder();
			describe(activity.getWindow().getDecorView(), shown);
			System.out.println(type.getSimpleName() + " shows:" + shown);
		} catch (RuntimeException e) {
			Throwable cause = e;
			// Follows getCause to the innermost throwable, so a failure that was wrapped on its
			// way out of setup is reported by its own cause and the frame that threw it.
			while (cause.getCause() != null) {
				cause = cause.getCause();
			}
			System.out.println(type.getSimpleName() + " stops: " + cause + "\n    at "
					+ cause.getStackTrace()[0]);
		}
	}

	private static void describe(View view, StringBuilder shown) {
		// A hidden or gone view is skipped along with its whole subtree, since none of its
		// children are shown either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			shown.append("\n    text: ").append(((TextView) view).getText());
		} else if (view instanceof ImageView) {
			Drawable image = ((ImageView) view).getDrawable();
			// An ImageView with no drawable prints "none", and a drawable with no intrinsic size,
			// such as a plain colour, prints -1x-1.
			shown.append("\n    image: ").append(image == null ? "none"
					: image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}
}
