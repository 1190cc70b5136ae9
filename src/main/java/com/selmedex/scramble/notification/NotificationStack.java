/*
 * Keeps one shared, saved list of LaunchableNotifications with at most one entry per id. getStack
 * loads the list from User on first use, and on every call it drops notifications that were read
 * more than 15 minutes ago. Each change that saves starts a background thread, which writes a copy
 * through User under the key "stack". The instance methods declared here are synchronized on the
 * stack object.
 */
package com.selmedex.scramble.notification;

import com.selmedex.scramble.User;

import java.util.ArrayList;

public class NotificationStack extends ArrayList<LaunchableNotification>{
	private static final long serialVersionUID = 6559125176816852094L;
	private final static String key = "stack";
	private static NotificationStack mStack;
	/**
	 * 15 minutes in milliseconds: 15*60*1000 = 900000.
	 */
	private static final int AFTER_READ_EXPIRE = 15 * 60 * 1000;
	private static final String TAG = "NotificationStack";
	
	public static synchronized NotificationStack getStack(){
		if(mStack == null){
			Object saved = User.loadObject(key, NotificationStack.class);
			if(saved == null){
				mStack = new NotificationStack();
			}else{
				// Rebuilds the list through the constructor that removes duplicates, so a saved
				// list with repeated ids comes back with one entry per id.
				mStack = new NotificationStack((NotificationStack)saved);
			}
		}
		// Runs on every call, not only on the first load, so each fetch of the stack expires
		// entries and starts a save.
		return mStack.performGC();
	}
	private NotificationStack(){
		
	}
	private NotificationStack(NotificationStack source){
		for(int i=0;i<source.size();i++){
			LaunchableNotification n = source.get(i);
			// A later entry with the same id replaces the earlier one and moves to the end.
			if(contains(n)){
				remove(n);
			}
			add(n);
		}
			
	}
	
	private synchronized NotificationStack getClone(){
		NotificationStack copy = new NotificationStack();
		for(int i=0;i<size();i++){
			// A shallow copy: the clone holds the same notification objects.
			copy.add(get(i));
		}
		return copy;
	}
	
	public synchronized boolean addNotification(LaunchableNotification n){
		// equals compares ids, so the new notification replaces any old one with the same id and
		// goes to the end; the method always returns true.
		if(contains(n)){
			remove(n);
		}
		add(n);
		
		saveStack();
		return true;
	}
	@Override
	public synchronized boolean add(LaunchableNotification n){
			
		return super.add(n);
	}
	public synchronized boolean removeNotification(LaunchableNotification n){
		
		boolean ret = remove(n);
		// Saves only when something was removed.
		if(ret)
			saveStack();
		return ret;
	}
	public synchronized void removeNotification(int id){
		for(int i=0;i<size();i++){
			if(get(i).getId() == id){
				remove(i);
				saveStack();
			}
		}
	}
	public synchronized void clearStack(){
		clear();
		saveStack();
	}
	@Override
	public synchronized void clear(){
		super.clear();
	}
	private synchronized void saveStack(){
		// The write runs on a new thread, so callers do not wait on storage. Snapshot and write
		// share User's lock, so an older snapshot is never written after a newer one.
		new Thread(new Runnable(){
			@Override
			public void run() {
				synchronized (User.class) {
					User.saveObject(key, NotificationStack.this.getClone());
				}
			}
		}).start();
		
	}
	public synchronized int getUnreadCount(){
		int c = 0;
		for(int i=0;i<size();i++){
			if(!get(i).isRead())
				c++;
		}
		return c;
	}
	@Override
	public synchronized boolean remove(Object n){
		
		return super.remove(n);
	}
	
	// Drops notifications that were read longer ago than AFTER_READ_EXPIRE
	private synchronized NotificationStack performGC(){
		for(int i=0;i<size();i++){
			LaunchableNotification n = get(i);
			// A notification read at time t is removed once the clock reaches t + 900000 ms;
			// unread ones never expire.
			if(n.isRead() && System.currentTimeMillis() >= n.getReadTime() + AFTER_READ_EXPIRE){
				remove(n);
				// Steps back so that the element shifted into slot i is also checked.
				i--;
			}
		}
		// Saves even when nothing was removed.
		saveStack();
		return this;
	}

	public synchronized void markAllAsRead() {
		for(int i=0;i<size();i++){
			LaunchableNotification n = get(i);
			// Entries that are already read keep their first read time.
			n.setRead(true);
		}
		saveStack();
	}
	
	public synchronized void markRead(int id) {
		for(int i=0;i<size();i++){
			LaunchableNotification n = get(i);
			if(n.getId() == id){
				n.setRead(true);
				saveStack();
			}
		}
		
	}
	
	/**
	 * Unlike removeNotification(int), this starts no save, so the removal reaches storage only
	 * with the next call that saves.
	 */
	public synchronized void removeWithId(int id) {
		for(int i=0;i<size();i++){
			LaunchableNotification n = get(i);
			if(n.getId() == id)
				remove(n);
		}
		
	}
	
}
