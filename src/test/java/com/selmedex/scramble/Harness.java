package com.selmedex.scramble;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the tests: one game server stand-in per test JVM, a second client that talks to it
 * over plain HTTP, and waiting for background threads and the main looper.
 */
public class Harness {
	private static GameServer server;

	/** Starts the stand-in once and points the app at it. */
	public static synchronized GameServer server() throws Exception {
		if (server == null) {
			server = GameServer.start(0);
			System.setProperty("scramble.service.root", server.getServiceRoot());
		}
		return server;
	}

	/** A SOAP call as another player's phone would send it; returns the reply text. */
	public static String call(String method, String... namesAndValues) throws Exception {
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><n0:"
				+ method + " xmlns:n0=\"http://ws-namespace.example\">");
		for (int i = 0; i < namesAndValues.length; i += 2)
			body.append('<').append(namesAndValues[i]).append('>').append(namesAndValues[i + 1].replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(namesAndValues[i]).append('>');
		body.append("</n0:").append(method).append("></soap:Body></soap:Envelope>");
		HttpURLConnection c = (HttpURLConnection) new URL(server().getServiceRoot() + "Service312?wsdl").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("SOAPAction", "\"http://ws-namespace.example/" + method + "\"");
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return reply.replaceAll("(?s).*<return>(.*)</return>.*", "$1").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
					.replace("&apos;", "'").replace("&amp;", "&");
		}
	}

	/** Lets background threads run and the main looper catch up, for about ms milliseconds. */
	public static void idle(int ms) throws InterruptedException {
		for (int i = 0; i < ms / 50; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Idles until the view shows up in the activity, at most 5 seconds. */
	public static void waitFor(BaseActivity activity, int viewId) throws InterruptedException {
		for (int i = 0; i < 100 && activity.findViewById(viewId) == null; i++) idle(100);
	}

	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}
}
