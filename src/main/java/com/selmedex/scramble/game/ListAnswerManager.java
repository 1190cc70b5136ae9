/*
 * Checks words strictly in list order. checkAnswer compares the guess only with the word at
 * pointer; a match advances pointer and records the word in answered, so getCurrentWord returns
 * the next word to find.
 */
package com.selmedex.scramble.game;

import java.util.ArrayList;
import java.util.Collections;

public class ListAnswerManager extends AnswerManager {

	private static final String TAG = "ListAnswerManager";
	
	int pointer = 0;
	
	public ListAnswerManager(ListGameActivity activity) {
		super(activity);
		answer = new ArrayList<String>();
		Collections.addAll(answer, activity.wordList);
		code = activity.answerCode;
	}

	@Override
	synchronized public int checkAnswer(String s) {
		if (!answer.get(pointer).equals(s)){
			return ANSWER_WRONG;
		}
		else {
			++pointer;
			answered.add(s);
			return ANSWER_CORRECT;
		}
	}
	
	public String getCurrentWord(){
		return answer.get(pointer);
	}
	
	@SuppressWarnings("unchecked")
	void loadWithData(ArrayList<String> answered, String indexStr, int pointer){
		if (answered != null){
			super.loadWithData(answered, indexStr);
			this.pointer = pointer;
		}
	}

}
