package com.selmedex.scramble;

import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * a class to setup a selector manager for buttons
 * */
public class ButtonGroup implements View.OnClickListener {
	
	private static final String TAG = "ButtonGroup";

	/** the buttons that belong to this group*/
	WeakReference<View> buttons[];
	
	private View.OnClickListener chainListener;
	
	/** the selected button*/
	public int selected;
	
	/**
	 * the main constructor to initialize the group
	 * 
	 * @param defaultIndex
	 * The initial selected button
	 * 
	 * @param chainListener
	 * To connect more than one listener, forward all click
	 * events from this group to this listener
	 * 
	 * @param buttons
	 * The buttons that will belong to this group
	 * */
	public ButtonGroup(int defaultIndex, View.OnClickListener chainListener, View... buttons){
		
		// Buttons are held weakly, so the group does not keep the views alive.
		this.buttons=new WeakReference[buttons.length];
		this.chainListener=chainListener;
		
		for(int i=0;i<buttons.length;i++){
			this.buttons[i]=new WeakReference<View>(buttons[i]);
			// This replaces any click listener already set on the button; pass it as chainListener
			// to keep it.
			buttons[i].setOnClickListener(this);
			// Click sounds are turned off here because onClick plays its own sound.
			buttons[i].setSoundEffectsEnabled(false);
			if(buttons[i] instanceof TextView){
				Common.setupTextFont((TextView)buttons[i]);
			}
		}
		
		//set the initial selector
		selected=defaultIndex;
		// defaultIndex must be a valid index into the buttons.
		buttons[selected].setSelected(true);
	}
	
	/**
	 * set the specified button as the selected button,
	 * and unselect all buttons
	 * */
	public void setClicked(View button){
		for (int i = 0; i < buttons.length; i++) {
			// Buttons are matched by identity; a view not in the group leaves the selection
			// unchanged.
			if(buttons[i].get() == button){
				setClicked(i);
			}
		}
	}
	
	/**
	 * set the specified button as the selected button,
	 * and unselect all buttons
	 * */
	public void setClicked(int index){
		
		//unselect all buttons
		for(WeakReference<View> b:buttons){
			// All buttons are cleared first so that exactly one ends up selected.
			b.get().setSelected(false);
		}
		
		selected=index;
		buttons[index].get().setSelected(true);
	}

	@Override
	public void onClick(View v) {
		
		SoundManager.playButtonPressed();
		
		//set the pressed button as the new selected button
		setClicked(v);
		if(chainListener!=null){
			chainListener.onClick(v);
		}
	}
	
	
	/**
	 * sets the button group enable/disable for user interaction
	 * */
	public void setEnable(boolean enable){
		for (WeakReference<View> b : buttons) {
			b.get().setClickable(enable);
		}
	}

}
