package com.selmedex.scramble.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selmedex.client.FlurryHandler;
import com.selmedex.client.GameSet;
import com.selmedex.scramble.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Builds the intent that starts a game. It takes a board size and a game mode
 * to generate the board, parses the answers, and passes them into a
 * GameActivity. It can also load a game board from a GameSet.
 * 
 */
@SuppressLint("ParserError")
public class GameIntent extends Intent {

	private static final String TAG = "GameIntent";

	/**
	 * Resource files for pre-generated game boards of size 4 to 5.
	 */
	private static int[][] RES_FILES = { 
		{R.raw.b40, R.raw.b41, R.raw.b42, R.raw.b43, R.raw.b44, R.raw.b45, R.raw.b46, R.raw.b47, R.raw.b48, R.raw.b49 },
		{ R.raw.b50, R.raw.b51, R.raw.b52, R.raw.b53 } };
	
	/**
	 * The size of each resource file.
	 */
	public static final int RES_ENTRY_PER_FILE = 100;

	private GameSet game;

	char[] board; // The board
	String[] answers; // Decoded answers
	String[] answerCode; //  Encoded answers
	int board_size; // Board size

	/**
	 * Generate a GameIntent from a game board stored in a GameSet.
	 * 
	 * @param ctx
	 *            the context on which this intent is going to be set off.
	 * @param cls
	 *            the class being called.
	 * @param data
	 *            the game data to be parsed.
	 * @param level
	 *            the level which is being played.
	 * @param game
	 *            the touchapp game object
	 */
	public GameIntent(Context ctx, Class<?> cls, String data, int level,
			GameSet game) {
		// board_size comes from the GameSet here. The other constructors take it as an argument.
		super(ctx, cls);
		this.game = game;
		board_size = game.getGameSize();
		// parseData sorts answers and answerCode together, so every answer index used below refers
		// to that sorted order.
		parseData(data);
		Bundle b = new Bundle();
		b.putCharArray("board", board);
		b.putStringArray("answers", answers);
		b.putStringArray("answerCode", answerCode);

		// Button resources are loaded for this board's letters before the activity is started.
		GameButton.loadResourcesForBoard(board, ctx);

		int mode = game.getGameMode();
		if (mode == GameActivity.GAME_MODE_BONUS) {
			// Item placements are stored as digits in the level data
			String item = game.getData().split("%")[level - 1].split(",")[1];
			int[] itemArr = new int[board_size * board_size];
			int p = 0;
			for (char i : item.toCharArray()) {
				itemArr[p++] = i - '0';
			}
			b.putIntArray("item", itemArr);
		} else if (mode == GameActivity.GAME_MODE_GUIDED) {
			// The level data lists the answers to use as hex indices
			ArrayList<String> answersList = new ArrayList<String>();
			ArrayList<String> answerCodeList = new ArrayList<String>();
			String[] levelFields = game.getData().split("%")[level - 1].split(",");
			for (int i = 1; i < levelFields.length; i++) {
				// Each field after the first is a hex index into the sorted answers. For example
				// "1a" selects answers[26]. Every index must be below answers.length.
				int ind = Integer.parseInt(levelFields[i], 16);
				answersList.add(answers[ind]);
				answerCodeList.add(answerCode[ind]);
			}
			// Only the selected answers are kept, in the order the level lists them. The bundle
			// entries written earlier are overwritten below.
			answers = answersList.toArray(new String[answersList.size()]);
			Log.e(TAG, answers[0] + "");
			answerCode = answerCodeList.toArray(new String[answerCodeList
					.size()]);
			b.putStringArray("answers", answers);
			b.putStringArray("answerCode", answerCode);
		}

		b.putInt("board_size", board_size);
		// The GameSet value is multiplied by 60, so 3 becomes 180. The other constructor passes
		// gameTime unchanged.
		b.putInt("game_time", game.getGameTime() * 60);
		b.putInt("mode", mode);
		// A pnp of -1 marks a GameSet game. ListGameActivity saves progress only for -1, and for
		// -1 it uses the answer list as given.
		b.putInt("pnp", -1);
		b.putInt("id", game.getId());
		b.putInt("level", level);
		putExtra("config", b);
		addFlags(FLAG_ACTIVITY_NO_ANIMATION);
	}

	/**
	 * Generate a GameIntent from data carried by given arguments.
	 * 
	 * @param ctx
	 *            the context on which this intent is going to be set off.
	 * @param cls
	 *            the class being called.
	 * @param boardSize
	 *            size of this game.
	 * @param gameMode
	 *            the mode of this game.
	 * @param gameTime
	 *            length of this game.
	 * @param pnp
	 *            whether this is a pass-and-play game.
	 */
	public GameIntent(Context ctx, Class<?> cls, int boardSize, int gameMode,
			int gameTime, int pnp) {
		this(ctx, cls, getRandomBoard(ctx, boardSize), boardSize, gameMode,
				gameTime, pnp);
	}
	
	/**
	 * Generate a GameIntent with data directly from arguments. This bypasses
	 * game board generation and other efforts to get a board ready.
	 * 
	 * @param ctx
	 *            the context on which this intent is going to be set off
	 * @param cls the class being called
	 * @param data game data string to be parsed.
	 * @param boardSize
	 *            size of this game.
	 * @param gameMode
	 *            the mode of this game.
	 * @param gameTime
	 *            length of this game.
	 * @param pnp
	 *            whether this is a pass-and-play game.
	 */
	public GameIntent(Context ctx, Class<?> cls, String data, int boardSize, int gameMode,
			int gameTime, int pnp) {
		super(ctx, cls);
		board_size = boardSize;
		parseData(data);
		Bundle b = new Bundle();
		b.putCharArray("board", board);
		// In mode 2 the items are placed at random instead of being read from level data.
		GameButton.loadResourcesForBoard(board, ctx);
		if (gameMode == 2) {
			b.putIntArray("item", ItemManager.generateItemConfig(boardSize));
		}
		b.putStringArray("answers", answers);
		b.putStringArray("answerCode", answerCode);

		b.putInt("board_size", boardSize);
		b.putInt("game_time", gameTime);
		b.putInt("mode", gameMode);
		b.putInt("pnp", pnp);
		putExtra("config", b);
		addFlags(FLAG_ACTIVITY_NO_ANIMATION);
	}

	/**
	 * Generate a GameIntent with data carried by a game config bundle.
	 * 
	 * @param ctx
	 *            the context on which this intent is going to be set off.
	 * @param cls
	 *            the class being called.
	 * @param config
	 *            bundle retrieved from GameActivity.
	 */
	public GameIntent(Context ctx, Class<?> cls, Bundle config) {
		super(ctx, cls);

		// The bundle is passed on unchanged, so it must still hold "board". Resources are loaded
		// here because this path skips parsing.
		GameButton.loadResourcesForBoard(config.getCharArray("board"), ctx);
		putExtra("config", config);
		addFlags(FLAG_ACTIVITY_NO_ANIMATION);
	}

	/**
	 * Parse a string of game data. The data starts with the board letters,
	 * followed by comma-separated answer codes, each code being a sequence of
	 * board positions written as letters starting from 'A'.
	 * 
	 * @param data string to be parsed.
	 */
	public void parseData(String data) {
		// The limit of 2 splits only at the first comma. s[0] is the board letters and s[1] keeps
		// every answer code, e.g. "ABCD...,AB,BCD".
		String[] s = data.split(",", 2);
		board = new char[s[0].length()];
		int x;
		for (x = 0; x < s[0].length(); ++x)
			board[x] = s[0].charAt(x);
		if (s.length < 2) { // This shouldn't happen.
			FlurryHandler.logError("GameIntent", "parseData", null,
					game.getId() + "", game.getData(), data);
		}
		answerCode = s[1].split(",");
		answers = decodeAnswer(answerCode);

		// Each entry is answer + '0' + code, e.g. "CAT0BAC". Sorting the joined strings orders by
		// answer, breaks ties by code and keeps each answer paired with its code. '0' can serve as
		// separator because answers and codes hold only letters. It also sorts before any letter,
		// so "CAT" comes before "CATS". Duplicate answers are both kept.
		ArrayList<String> codeStr = new ArrayList<String>();
		for (x = 0; x < answers.length; ++x) {
			codeStr.add(new StringBuilder(answers[x]).append('0')
					.append(answerCode[x]).toString());
		}
		Collections.sort(codeStr);
		for (x = 0; x < codeStr.size(); ++x) {
			String[] pair = codeStr.get(x).split("0");
			answers[x] = pair[0];
			answerCode[x] = pair[1];
		}
	}

	/**
	 * Decode a list of answer indices into their string form.
	 * 
	 * @param code the code string to be decoded.
	 * @return a string array representing decoded answers.
	 */
	public String[] decodeAnswer(String[] code) {
		List<String> st = new ArrayList<String>();
		for (String s : code) {
			String t = "";
			for (int x = 0; x < s.length(); ++x)
				t += decodeChar(s.charAt(x));
			st.add(t);
		}
		return st.toArray(new String[st.size()]);
	}

	/**
	 * Decode a character index into its string counterpart.
	 * 
	 * @param c the index to be decoded.
	 * @return the decoded value of the index.
	 */
	public String decodeChar(char c) {
		// Each code letter is a board position, with 'A' at index 0. A 'Q' cell decodes to "QU",
		// so an answer can be one letter longer per Q than its code.
		int i = c - 'A';
		return board[i] == 'Q' ? "QU" : "" + board[i];
	}
	
	/**
	 * Retrieve a random board string from the resource files.
	 * @param ctx context from which retrieval is being made.
	 * @param board_size the size of the original random board.
	 * @return a string of the random board's content.
	 */
	public static String getRandomBoard(Context ctx, int board_size){
		try {
			// Sizes 4 and 5 map to rows 0 and 1 of RES_FILES. Any other size falls outside the
			// table.
			int i = board_size - 4;
			int c = (int) (Math.random() * RES_FILES[i].length);
			if (c >= RES_FILES[i].length)
				c = RES_FILES.length - 1;
			c = RES_FILES[i][c];
			BufferedReader b = new BufferedReader(new InputStreamReader(ctx
					.getResources().openRawResource(c)), 512000);
			// c is in 0..100. The loop skips c - 1 lines and the next line is returned. Both 0 and
			// 1 give line 1, and 100 gives line 100.
			c = (int) (Math.random() * (RES_ENTRY_PER_FILE + 1));
			if (c > RES_ENTRY_PER_FILE)
				c = RES_ENTRY_PER_FILE;
			for (int x = 1; x < c; ++x)
				b.readLine();
			String line = b.readLine();
			b.close();
			return line;
		} catch (IOException e) {
			Log.e(TAG, "IOException while getting random board");
		}
		// null is returned only when reading the resource failed.
		return null;
	}

}
