/*
 * Runs a game in which the player finds the words of a fixed list one at a time. initComponents
 * either takes the answers from config unchanged (pnp 2 or -1) or draws a random list, then writes
 * the chosen list back into config so a relaunch with that bundle replays the same words. Saving,
 * loading and clearing share keys built from "sgmst" plus the game id, with suffixes _s, _a1, _a2,
 * _p and _t, and act only when pnp is -1.
 */
package com.selmedex.scramble.game;

import android.os.Bundle;

import com.selmedex.scramble.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ListGameActivity extends GameActivity {
	
	private static final String TAG = "ListGameActivity";
	
	public static final int MAX_LIST_LENGTH = 90;
	
	public String[] wordList;
	public String[] answerCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// When a saved game exists for this id, the monitor is built again once super.onCreate has
		// finished.
		if (pnp == -1 && User.gameSaveAvailable(game.getId()))
			wordMonitor = new ListWordMonitor(this, header, headfootHeight);
	}

	@Override
	protected void initComponents() {
		List<String> codes = new ArrayList<String>();
		List<String> candidates = new ArrayList<String>(Arrays.asList(config
				.getStringArray("answers")));
		ArrayList<String> wordList = new ArrayList<String>();
		if (config.getInt("pnp") == 2 || config.getInt("pnp") == -1){
			this.wordList = config.getStringArray("answers");
			answerCode = config.getStringArray("answerCode");
		}
		else{
			Random rd = new Random();
			// A rejected or already-taken candidate decrements x, so the loop runs until 90
			// distinct answers of four or more letters have been taken.
			for (int x = 0; x < MAX_LIST_LENGTH; ++x){
				int r = rd.nextInt(candidates.size());
				if (candidates.get(r) == null || candidates.get(r).length() < 4){
					--x;
					continue;
				}
				wordList.add(candidates.get(r).toUpperCase());
				// r is still the index in the original answerCode array, because taken candidates
				// are set to null rather than removed, keeping the two arrays aligned.
				codes.add(config.getStringArray("answerCode")[r]);
				candidates.set(r, null);
			}
			// The trailing empty string gives getCurrentWord something to return after the 90th
			// word; codes gets no matching entry.
			wordList.add("");
			this.wordList = wordList.toArray(new String[wordList.size()]);
			answerCode = codes.toArray(new String[codes.size()]);
		}
		answerManager = new ListAnswerManager(this);

		score = new Score(this);
		timer = new Timer(this, config.getInt("game_time"));
		wordMonitor = new ListWordMonitor(this, header, headfootHeight);

		config.putStringArray("answers", this.wordList);
		config.putStringArray("answerCode", answerCode);
	}

	@Override
	protected void loadGame() throws Throwable {
		try {
			String key = "sgmst" + game.getId();
			@SuppressWarnings("unchecked")
			ArrayList<String> answered = (ArrayList<String>) User
					.loadObject(key + "_a1", ArrayList.class);
			@SuppressWarnings("unchecked")
			ArrayList<Double> bonuses = (ArrayList<Double>) User.loadObject(key
					+ "_s", ArrayList.class);
			((ListAnswerManager) answerManager).loadWithData(answered, User
					.loadString(key + "_a2"), User.loadInt(key + "_p"));
			score.updateWithBatch(answered, bonuses);
			timer.setSecond(User.loadInt(key + "_t"));
			wordMonitor.wordText
					.setText(((ListAnswerManager) answerManager).getCurrentWord());
			// Starting and then pausing leaves a restored game paused until the player resumes it.
			startGame(false);
			pauseGame(false);
		} catch (Throwable t) {
			clearSavedGame();
			throw t;
		}
	}

	@Override
	protected synchronized void saveGame() {
		if (pnp == -1 && score != null && getGameState() != GAME_STATE_ENDED) {
			String key = "sgmst" + game.getId();
			User.saveObject(key + "_s", score.getBonusArray());
			User.saveObject(key + "_a1", answerManager.getAnswered());
			User.saveString(key + "_a2",
					answerManager.getIndexStr().toString());
			User.saveInt(key + "_p", ((ListAnswerManager) answerManager).pointer);
			User.saveInt(key + "_t", timer.getSecond());
		}
	}

	@Override
	protected synchronized void clearSavedGame() {
		if (pnp == -1) {
			String key = "sgmst" + game.getId();
			User.remove(key + "_s");
			User.remove(key + "_a1");
			User.remove(key + "_a2");
			User.remove(key + "_p");
			User.remove(key + "_t");
		}
	}

}
