package com.selmedex.scramble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.selmedex.scramble.main.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Definitions as the answer screen asks for them, after the app's own start has loaded the
 * dictionary.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

	@BeforeClass
	public static void startServer() throws Exception {
		Harness.server();
	}

	/** Looks the word up as AnswerActivity does; returns the definition shown. */
	private static String define(BaseActivity a, String word) throws Exception {
		TextView subject = new TextView(a), definition = new TextView(a);
		subject.setText(word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase());
		new Thread(new DefinitionRunnable(a, subject, definition, word)).start();
		for (int i = 0; i < 50 && definition.getText().length() == 0; i++)
			Harness.idle(100);
		return definition.getText().toString();
	}

	@Test
	public void boardWordsHaveDefinitionsAndUnknownWordsNone() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Harness.waitFor(a, R.id.menuLayout);
		assertTrue(Dictionary.inited);

		// the first 4+ letter answer of the first board, decoded as the game does
		String[] board = Files.readAllLines(Paths.get("target/res/raw/b40.txt")).get(0).split(",");
		String word = "";
		for (int i = 1; word.length() < 4; i++) {
			word = "";
			for (char c : board[i].toCharArray())
				word += board[0].charAt(c - 'A') == 'Q' ? "QU" : "" + board[0].charAt(c - 'A');
		}
		String entry = null;
		for (String line : Files.readAllLines(Paths.get("target/res/raw/d" + (word.charAt(0) == 'O' ? "oo" : word.substring(0, 1).toLowerCase()) + ".txt")))
			if (line.startsWith(word + "!_!"))
				entry = line;

		assertEquals(entry, Dictionary.getDefinition(word));
		assertEquals(entry.split("!_!", 2)[1], define(a, word));
		assertEquals(null, Dictionary.getDefinition("XQZV"));
		assertEquals("Definition not found.", define(a, "XQZV"));

		// a lookup that ends after another word was picked leaves the newer word's view alone
		TextView subject = new TextView(a), definition = new TextView(a);
		subject.setText("Xqzv");
		new DefinitionRunnable(a, subject, definition, word).run();
		Harness.idle(300);
		assertEquals("", definition.getText().toString());
	}
}
