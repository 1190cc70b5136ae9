/*
 * Checks guessed words against the level's answer list, remembers which were found and in what
 * order, and can light up the board buttons for a given answer. Answers and their letter codes are
 * read from the activity's config in matching order. Each correct guess adds the word to answered
 * and appends "_" plus its list index to indexStr, and loadWithData swaps in previously saved
 * versions of both.
 */
package com.selmedex.scramble.gameengine;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class AnswerManager
{
    
    
    public static final int ANSWER_CORRECT = 0;
    public static final int ANSWER_WRONG = 1;
    public static final int ANSWER_EXISTED = 2;
    
    protected ArrayList<String> answer = new ArrayList<String>();

    ArrayList<String> answered = new ArrayList<String>();   
    StringBuilder indexStr = new StringBuilder("");
    GameButton[][] buttons;
    
    int mode;
    
    protected String[] code;
    private static final String TAG = "AnswerManager";
    
    public ArrayList<String> getAnswered()
    {
        return answered;
    }
    
    public StringBuilder getIndexStr()
    {
        return indexStr;
    }

    
    public AnswerManager(GameActivity activity)
    {
        code = activity.config.getStringArray("answerCode");
        Collections.addAll(answer, activity.config.getStringArray("answers"));
    }

    public synchronized int checkAnswer(String s)
    {
        if(answered.contains(s))
        {
            return ANSWER_EXISTED;
        }
        
        // binarySearch only finds entries if answers is sorted in natural String order; a repeat
        // guess has already been caught above as ANSWER_EXISTED.
        int index = Collections.binarySearch(answer, s);
        
        if(index >= 0)
        {
            answered.add(s);
            indexStr.append("_").append(index);
            return ANSWER_CORRECT;
        }
        
        return ANSWER_WRONG;
    }
    
    //used for displaying words used in game
    public void highlightAnswer(String s)
    {
        int size = answer.size();
        
        char[] c = null;
        for(int i = 0; i < size; i++)
        {
            if(answer.get(i).equals(s))
            {
                c = code[i].toCharArray();
            }
        }
        
        if(c == null)
        {
            return;
        }
        
        int rows = buttons.length;
        int length = c.length;
        for(int i = 0; i < length; i++)
        {
            char letter = c[i];
            // Each code letter names a button by its offset from 'A', split by the first array
            // dimension: with 4 rows, 'F' gives position 5 and button [1][1]. With no break in the
            // loop above, the last matching answer's code is used.
            int position = letter - 'A';
            buttons[position / rows][position % rows].setPressed(true, GameButton.STATE_NORMAL);
        }
    }
    
    //restores previously saved answers
    void loadWithData(ArrayList<String> answered, String indexStr)
    {
        this.answered = answered;
        Log.e(TAG, indexStr + "");
        this.indexStr = new StringBuilder(indexStr);        
    }
    
}
