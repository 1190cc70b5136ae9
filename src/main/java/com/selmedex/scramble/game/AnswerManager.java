/*
 * Tracks which answers the player has found, checking each guess against a sorted list of expected
 * words from the activity's config and recording each hit as a word and as an index. answer and
 * code are parallel arrays: highlightAnswer uses code to press the cells of a word, and
 * loadWithData restores saved progress.
 */
package com.selmedex.scramble.game;

import java.util.ArrayList;
import java.util.Collections;

public class AnswerManager {
	private static final String TAG = "AnswerManager";
	public static final int ANSWER_CORRECT = 0;
	public static final int ANSWER_WRONG = 1;
	public static final int ANSWER_EXISTED = 2;
	
	ArrayList<String> answered = new ArrayList<String>();
	/**
	 * Gets "_" plus the sorted-list index of each correct answer, so hits at indexes 3 then 0 give
	 * "_3_0".
	 */
	StringBuilder indexStr = new StringBuilder("");
	
	protected ArrayList<String> answer = new ArrayList<String>();
    protected String[] code;
	
	GameButton [][] buttons;
	
	int mode;
	
	public AnswerManager(GameActivity activity) {
		this.code = activity.config.getStringArray("answerCode");
		Collections.addAll(answer, activity.config.getStringArray("answers"));
	}
	
	public ArrayList<String> getAnswered() {
		return answered;
	}
	
	public StringBuilder getIndexStr() {
		return indexStr;
	}
	
	public synchronized int checkAnswer(String ans) {
		if (answered.contains(ans)) return ANSWER_EXISTED; 
		
		// Binary search needs answer sorted in natural String order, or a listed word can be
		// reported wrong.
		int index = Collections.binarySearch(answer, ans);
		if (index >= 0) {
			answered.add(ans);
			indexStr.append("_" + index);
			return ANSWER_CORRECT;
		} else return ANSWER_WRONG;
	}
	
	public void highlightAnswer(String ans) {
		int s = answer.size();
		char [] btnList = null;
		for (int i = 0; i < s; i++) {
			if (answer.get(i).equals(ans)) {
				btnList = code[i].toCharArray();
			}
		}
		if (btnList != null) {
			int bd_size = buttons.length;
			for (char c : btnList) {
				// Each code letter names a cell counted row by row from 'A' = 0: with bd_size 4,
				// 'G' is 6, which is row 1, column 2. buttons must be assigned before this runs.
				buttons[(c-65)/bd_size][(c-65)%bd_size].setPressed(true);
			}
		}
	}
	
	/**
	 * A null list leaves current progress as it is; otherwise the given list itself is kept.
	 */
	void loadWithData(ArrayList<String> ans, String index) {
		if (ans != null) {
			this.answered = ans;
			indexStr = new StringBuilder(index);
		}
	}
}
