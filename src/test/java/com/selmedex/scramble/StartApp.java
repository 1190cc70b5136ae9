package com.selmedex.scramble;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selmedex.scramble.main.MainActivity;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the game server stand-in on loopback, launches the launcher activity, lets the
 * splash end, prints the visible texts of the screen and writes it to target/start.png.
 * Run alone with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@BeforeClass
	public static void startServer() throws Exception {
		Harness.server();
	}

	@Test
	public void launcherShowsMainMenu() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Harness.waitFor(activity, R.id.menuLayout);

		View screen = activity.getWindow().getDecorView();
		List<String> texts = Harness.visibleTexts(activity.findViewById(R.id.menuLayout));
		for (String text : Harness.visibleTexts(screen)) System.out.println("screen: " + text);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(5, texts.size());
	}
}
