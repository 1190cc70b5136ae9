package com.selmedex.scramble.game;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmedex.scramble.Common;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.game.ability.Ability;

import java.util.ArrayList;

/**
 * 
 * The score viewer. It includes everything related to the score calculation &
 * display.
 * 
 */
public class Score extends LinearLayout {

	private static final String TAG = "Score";

	/**
	 * The minimum delay between score animation calls. The smaller the number,
	 * the faster the score will increase.
	 */
	private static final int SCORE_ADD_MIN_DELAY_MS = 17;

	/**
	 * The maximum delay between score animation calls. The larger the number,
	 * the slower the score will increase at first.
	 */
	private static final int SCORE_ADD_MAX_DELAY_MS = 95;

	/**
	 * The number of scores to work until we play one sound.
	 */
	private static final int SCORE_PER_SOUND = 3;

	/**
	 * The score used for each alphabet, as it is in Scrabble.
	 */
	public static final int[] SCORE_CHART = {
	// A B C D E F G H I J K L M
			1, 3, 3, 2, 1, 4, 2, 4, 1, 8, 5, 1, 3,
			// N O P Q R S T U V W X Y Z
			1, 1, 3, 10, 1, 1, 1, 1, 4, 4, 8, 4, 10, };

	/**
	 * Whether our score thread is running.
	 */
	private boolean scoreRunning = false;

	/**
	 * The current score.
	 */
	private int score = 0;

	/**
	 * The number of score units we have that has not been displayed.
	 */
	private volatile int scoreQueue = 0;

	/**
	 * This object is used whenever we try to tell scoreThread to continue
	 * updating by calling notifyAll();
	 */
	private Object scoreSynchronizer = new Object();

	/**
	 * The score thread where score animation occurs.
	 */
	Thread scoreThread = new Thread(new Runnable() {

		/**
		 * Number of sound we have played in a row. Used to separate number of
		 * sound played.
		 */
		private int soundCounter = 0;

		// Points are shown one at a time. The handler posts each text update, and the loop sleeps
		// between points and waits when there is nothing to show.
		@Override
		public void run() {
			try {
				scoreRunning = true;
				while (scoreRunning) {
					// If we still have score to animate
					synchronized (scoreSynchronizer) {
						if (scoreQueue > 0) {
							--scoreQueue;
							// We schedule a roll over to textview later.
							scoreHandler.post(new Runnable() {
								@Override
								public void run() {
									// A sound plays every third point.
									if (++soundCounter >= SCORE_PER_SOUND) {
										SoundManager.playSound(SoundManager.SCORE);
										soundCounter = 0;
									}
									activity.scoreText.setText(Common
											.numberWithComma(++score));
								}
							});
						}
					}

					// Delay time determined by the amount of scores in queue.
					int dly = (int) (SCORE_ADD_MAX_DELAY_MS - scoreQueue * 2.5);
					if (dly < SCORE_ADD_MIN_DELAY_MS)
						dly = SCORE_ADD_MIN_DELAY_MS;
					Thread.sleep(dly);
					// In state 1 the thread waits. In states 3 and 4 the whole queue is flushed at
					// once. Any other state keeps animating.
					if (scoreQueue > 0
							&& activity.getGameState() != GameActivity.GAME_STATE_NOT_STARTED) {
						if (activity.getGameState() == GameActivity.GAME_STATE_ENDED
								|| activity.getGameState() == GameActivity.GAME_STATE_PAUSED) {
							// In game states 3 and 4 the remaining queue is
							// added to the score at once.
							scoreHandler.post(new Runnable() {
								@Override
								public void run() {
									synchronized (scoreSynchronizer) {
										activity.scoreText
												.setText(Common
														.numberWithComma(score += scoreQueue));
										scoreQueue = 0;
									}
								}
							});
							// In state 4 the thread ends after the flush has been posted.
							if (activity.getGameState() == GameActivity.GAME_STATE_ENDED)
								return;
						} else
							continue;
					} else {
						synchronized (scoreSynchronizer) {
							// This wait is woken by the delayed notifyAll in addScore.
							scoreSynchronizer.wait();
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	});

	/**
	 * The handler that score display updates are posted to.
	 */
	private Handler scoreHandler = new Handler();

	/**
	 * The context in which this score view is created.
	 */
	GameActivity activity;

	/**
	 * The bonus array stores bonuses and can be used in a save function.
	 */
	private ArrayList<Double> bonusArray = new ArrayList<Double>();

	/**
	 * Create a score instance within an activity element.
	 * 
	 * @param context
	 *            the game activity in which score will be managed.
	 */
	public Score(GameActivity context) {
		super(context);
		activity = context;
		// When Common.isOld is set no thread runs, and addScore writes the total straight to the
		// text.
		if (!Common.isOld)
			scoreThread.start();
	}

	/**
	 * @return the current score.
	 */
	public int getScore() {
		return score;
	}

	/**
	 * @return the current array of bonuses.
	 */
	public ArrayList<Double> getBonusArray() {
		return bonusArray;
	}

	/**
	 * Update the view (score) with given batch of correct words and their
	 * respective bonuses.
	 * 
	 * @param answered
	 * @param bonuses
	 */
	public void updateWithBatch(ArrayList<String> answered,
			ArrayList<Double> bonuses) {
		for (int i = 0; i < answered.size(); ++i)
			addScoreInstantly(answered.get(i), bonuses.get(i));
	}

	/**
	 * Add score to total score instantly.
	 * 
	 * @param word
	 *            the word to be added.
	 * @param multiplier
	 *            the bonus multiplier.
	 * @return the amount of score that has been added with the word.
	 */
	private int addScoreInstantly(String word, double multiplier) {
		bonusArray.add(multiplier);
		// The base score times the multiplier is truncated, then the length bonus is added. For
		// "CATS" at 1.5: the base is 6, 6 × 1.5 = 9, plus 2, giving 11.
		int dScore = (int) (getBaseScore(word) * multiplier);
		dScore += getLengthScore(word);
		// The restore path updates the text directly, with no animation and no sound.
		activity.scoreText.setText(Common.numberWithComma(deltaScore(dScore)));
		return dScore;
	}

	/**
	 * Add delta score to our total score.
	 * 
	 * @param dScore
	 *            the amount to be added.
	 * @return the total score.
	 */
	private synchronized int deltaScore(int dScore) {
		score += dScore;
		return score;
	}

	/**
	 * Add score to total score with visual appearance.
	 * 
	 * @param word
	 *            the word to be added.
	 * @param multiplier
	 *            the bonus multiplier.
	 * @return the amount of score that has been added with the word.
	 */
	public int addScore(String word, double multiplier) {
		// The doubled multiplier is what gets stored, so replaying the save gives the same points.
		if (activity.abilityManager.abilityIsActive(Ability.ID_BONUS_TIME))
			multiplier *= 2;
		bonusArray.add(multiplier);
		int dScore = (int) (getBaseScore(word) * multiplier);
		dScore += getLengthScore(word);
		if (Common.isOld)
			activity.scoreText.setText(Common.numberWithComma(deltaScore(dScore)));
		else {
			// Queued points are not yet in score. getScore lags until the animation adds them.
			synchronized (scoreSynchronizer) {
				scoreQueue += dScore;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The thread is woken 340 ms later.
						Thread.sleep(17 * 20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					synchronized (scoreSynchronizer) {
						scoreSynchronizer.notifyAll();
					}
				}
			}).start();
		}
		return dScore;
	}

	/**
	 * Get the base score of a word.
	 * 
	 * @param s
	 *            the string to be checked.
	 * @return the base score of given string.
	 */
	public static int getBaseScore(String s) {
		int l = s.length();
		int score = 0;
		for (int i = 0; i < l; ++i)
			score += SCORE_CHART[s.charAt(i) - 'A'];
		return score;
	}

	/**
	 * Get the length score of a word.
	 * 
	 * @param s
	 *            the string to be checked.
	 * @return the length score of given string.
	 */
	public static int getLengthScore(String s) {
		// 3 letters give 1, 4 give 2 and 5 give 4. Under 3 letters the fraction truncates to 0.
		return (int) Math.pow(2, s.length() - 3);
	}
}
