package com.selmedex.scramble.gameengine;

import android.widget.LinearLayout;

import com.selmedex.scramble.Common;

import java.util.ArrayList;

/**
 * Running score, mirrored into the activity's score text on every addition.
 */
public class Score extends LinearLayout {
	private static final String TAG = "Score";
	private int score = 0;
	private int totalScore;
	private ArrayList<Double> bonusArray = new ArrayList<Double>();
	GameActivity activity;
	static final int SCORE_ADD_DELAY_MS = 25;
	/**
	 * Indexed by letter minus 'A'.
	 */
	public static final int[] SCORE_CHART = {/*A*/1,/*B*/3,/*C*/3,/*D*/2,/*E*/1,/*F*/4,/*G*/2,/*H*/4,/*I*/1,/*J*/8,/*K*/5,/*L*/1,/*M*/3,/*N*/1,/*O*/1,/*P*/3,/*Q*/10,/*R*/1,/*S*/1,/*T*/1,/*U*/1,/*V*/4,/*W*/4,/*X*/8,/*Y*/4,/*Z*/10};
	public static final int SCORE_PER_BONUS_SEC = 0;
	int scoreToTimer = 0;	
	public Score(GameActivity activity, int totalScore){
		super(activity);
		this.activity = activity;
		this.totalScore = totalScore;
	}
	
	public int getScore() {
		return this.score;
	}
	
	public ArrayList<Double> getBonusArray() {
		return this.bonusArray;
	}
	
	public void updateWithBatch(ArrayList<String> correctLog,
			ArrayList<Double> bonusLog) {
		// bonusLog must hold at least as many entries as correctLog; entries are paired by index.
		for (int i = 0; i< correctLog.size(); i++) {
			addScore(calculateScore(correctLog.get(i)),bonusLog.get(i).doubleValue());
		}
	}

	public void addScore(int subScore, double bonus) {
		bonusArray.add(bonus);
		// Truncates toward zero: subScore 7 with bonus 1.5 adds 10.
		int addedScore = (int) (subScore * bonus);
		score += addedScore;
		scoreToTimer += addedScore;
		activity.scoreText.setText(Common.numberWithComma(score));
	}
	
	/**
	 * word must be uppercase 'A'..'Z'; "QU" scores both Q and U. "CAT" gives 3+1+1, plus a bonus of
	 * 1, for 6.
	 */
	public static int calculateScore(String word) {
		int score = 0;
		int length = word.length();
		for (int i=0;i<length;i++) {
			score += Score.SCORE_CHART[(word.charAt(i) - 65)];
		}
		score += calculateBonus(word);
		return score;
	}

	/**
	 * 2 to the power (length - 3): 3 letters give 1 and 5 give 4. Shorter words give a fraction
	 * that casts to 0.
	 */
	public static int calculateBonus(CharSequence word) {
		return (int) Math.pow(2, (word.length()-3));
	}
}
