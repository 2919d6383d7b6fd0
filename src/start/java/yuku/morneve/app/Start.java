/*
 * Boots the app's launcher activity under Robolectric and renders its window into a bitmap, which
 * is saved as a PNG. It then prints the date, the time of day, the first verse and the start of
 * the body of the article page in view. The launcher class is found at run time from the package
 * manager's launch intent, so the manifest decides which activity starts.
 */
package yuku.morneve.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app the way Android does, hosted by Robolectric: the manifest's launcher intent,
 * through App. Writes a screenshot to target/start/screenshot.png and prints the shown article.
 * Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The intent comes from the manifest's launcher entry, and its component names the
		// activity class loaded below.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs work still posted to the main looper, such as fragment transactions and pager
		// population, before the window is measured and drawn.
		shadowOf(getMainLooper()).idle();

		View decor = activity.getWindow().getDecorView();
		// 720 by 1280 pixels matches the configured 360dp by 640dp screen at xhdpi, where one dp
		// is two pixels.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File out = new File("target/start/screenshot.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}

		ViewPager pager = activity.findViewById(R.id.viewPager);
		View page = null;
		// The pager also keeps neighbouring pages as children. The page in view is the one whose
		// left edge equals the pager's scroll offset; for example, with 720-pixel pages, item 3
		// sits at left 2160 when scrollX is 2160.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child.getLeft() == pager.getScrollX()) page = child;
		}
		String body = ((TextView) page.findViewById(R.id.tBody)).getText().toString();
		System.out.println("Date: " + ((TextView) page.findViewById(R.id.tDateMonth)).getText() + " " + ((TextView) page.findViewById(R.id.tDateDay)).getText());
		// Pages alternate morning and evening, two per day, so an even position is a morning page.
		System.out.println("Time of day: " + (pager.getCurrentItem() % 2 == 0 ? "morning" : "evening"));
		System.out.println("First verse: " + ((TextView) page.findViewById(R.id.tVerseSnippet)).getText() + " " + ((TextView) page.findViewById(R.id.tVerseReference)).getText());
		// Prints at most 120 characters, and the ellipsis is added even when the body is shorter.
		System.out.println("Body: " + body.substring(0, Math.min(120, body.length())) + "…");
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}
}
