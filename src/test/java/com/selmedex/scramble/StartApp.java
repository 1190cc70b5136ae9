package com.selmedex.scramble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmedex.scramble.main.MainActivity;

import gameserver.GameServer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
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
	private static GameServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = GameServer.start(0);
		System.setProperty("scramble.service.root", server.getServiceRoot());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Lets the splash thread finish and the main looper run what it posted. */
	public static void waitFor(BaseActivity activity, int viewId) throws InterruptedException {
		for (int i = 0; i < 100 && activity.findViewById(viewId) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	@Test
	public void launcherShowsMainMenu() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(activity, R.id.menuLayout);

		View screen = activity.getWindow().getDecorView();
		List<String> texts = visibleTexts(activity.findViewById(R.id.menuLayout));
		for (String text : visibleTexts(screen)) System.out.println("screen: " + text);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(5, texts.size());
	}
}
