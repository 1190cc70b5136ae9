package com.selmedex.scramble.game;

import android.view.MotionEvent;
import android.view.View;

import com.selmedex.scramble.SoundManager;

import java.util.ArrayList;

/**
 * Builds a word by tapping or dragging across a square grid. log holds the pressed buttons in
 * order and wordMonitor mirrors their letters.
 */
public class TouchPanel implements View.OnTouchListener  {
	private static final String TAG = "TouchPanel";
	
	
	private int btn_width;
	GameActivity activity;
	private int size;
	GameButton buttons[][];
	private int last_valid_col;
	private int last_valid_row;		
	private boolean isDrag = false;
	public int panelId;
	
	public TouchPanel(GameActivity activity) 
	{
		this.activity = activity;
		buttons = activity.board.buttons;
		btn_width = activity.board.btn_width;
		size = activity.board.buttons[0].length;
		last_valid_col  = -1;
		last_valid_row = -1;
		last_row = -1;
		last_col = -1;
		panelId = 1;
	} 
	
	
	ArrayList<GameButton> log  = new ArrayList<GameButton>();
	private int last_row;
	private int last_col;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP) {		
			int x = (int)event.getX();
			int y = (int)event.getY();
			// Cells are btn_width square. With btn_width 80, x 170 gives col 2. Integer division
			// truncates toward zero, so x from -79 to -1 also gives col 0.
			int col = x / btn_width;
			int row = y/ btn_width;
			
			//ignore moves when no word has been started
			if(event.getAction() == MotionEvent.ACTION_MOVE && log.size() == 0)
				return true;
	
			if(col >= 0 && col < size){
				if(row >= 0 && row < size) {		
					
					//skip the button that was just touched
					if(event.getAction() != MotionEvent.ACTION_DOWN){
						// A drag that stays inside one cell adds it only once.
						if(last_row == row && last_col == col){
							return true;
						}						
					}
					
					//skip if distance from drag-to-button > length of button
					if(event.getAction() == MotionEvent.ACTION_MOVE &&
						!buttons[row][col].isInButton(x, y)){											
						return true;
					}
					
					//skip if too far from last button (this handles the odd case when drag too far without touched the button state
					if(log.size() > 0) {						
						if(!buttons[row][col].isNearTo(log.get(log.size()-1))){							
							return true;
						}
					}
					
					// Only the eight cells around the last added cell are accepted, for example
					// rows 2 to 4 and cols 0 to 2 around (3,1).
					if(event.getAction() != MotionEvent.ACTION_DOWN)
					if(last_valid_row != -1) //last_valid_row = -1 means the first press
					{
						if(row > last_valid_row + 1 || row < last_valid_row - 1 ||
							col > last_valid_col + 1 || col < last_valid_col - 1){
							return true;
						}						
					}
					
					//save last R,C
					last_row = row;
					last_col = col;
					
					if(buttons[row][col].isPressed() == false){
						buttons[row][col].setPressed(true,GameButton.STATE_NORMAL);
						log.add(buttons[row][col]);						
						activity.wordMonitor.append(buttons[row][col].letter);
						SoundManager.playClick(activity.wordMonitor.length()); 
						last_valid_col = col;
						last_valid_row = row;
						if(event.getAction() == MotionEvent.ACTION_MOVE) isDrag = true;
					}
					else
					{
						//tapping an already pressed button submits the word
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							//check word
							submitAnswer();
						}
						else{						
							//moving back onto the previous button removes the last letter
							GameButton back = log.get(log.size() - 2);
							// Dragging back onto the second-to-last button removes one letter. Any
							// other pressed button is ignored, so a path never reuses a cell.
							if(buttons[row][col] == back)
							{			
								activity.wordMonitor.delete();
								back = log.remove(log.size()-1);
								back.setPressed(false,GameButton.STATE_NORMAL);							
								last_valid_col = col;
								last_valid_row = row;
							}
							
							if(event.getAction() == MotionEvent.ACTION_MOVE ) isDrag = true;						
						}
					}												
				}
			}
		}
		else { //check word up
			// A one-letter log only resets isDrag on release. A tapped word is submitted by
			// tapping an already pressed button, and a dragged word is submitted on release.
			if(log.size() != 1){
				if(isDrag) {//submit when a drag built the word
					if(log.size() != 0) submitAnswer();
				}
			}
			else isDrag = false;
			
		}	
		return true;
	}

	/**
	 * Resets the positions to -1 but keeps log. Buttons are released only by clearAnswer.
	 */
	public void submitAnswer() {		
		if(log.size() != 0){
			activity.submitAnswer(activity.wordMonitor.toString(), log);
			last_valid_col  = -1;
			last_valid_row = -1;
			last_row = -1;
			last_col = -1;
		}
	}
	
	public void clearAnswer(){
		activity.wordMonitor.clear();
		while(log.size() != 0) {		
			// Removing from the front releases the buttons in the order they were pressed.
			log.remove(0).setPressed(false, GameButton.STATE_NORMAL);
		}
		last_valid_col  = -1;
		last_valid_row = -1;
		last_row = -1;
		last_col = -1;
	}
}
