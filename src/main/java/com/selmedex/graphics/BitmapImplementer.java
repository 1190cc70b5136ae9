/*
 * Applies a BitmapWrapper's bitmap to a view once the wrapper reports it finished. Each
 * implementOnView call starts a thread that waits on the wrapper's monitor, rechecking isFinished
 * after every wake-up. It then posts to the handler of the thread that built the instance, which
 * sets the image on an ImageView or the background of any other view. Instances are kept in a
 * shared list that checkOwner prunes to those made under the current activity.
 */
package com.selmedex.graphics;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.selmedex.scramble.BaseActivity;
import com.selmedex.scramble.BaseActivityNotAvaialbeException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BitmapImplementer implements Runnable {

	private static List<BitmapImplementer> implementers=new ArrayList<BitmapImplementer>();
	private WeakReference<BaseActivity> owner;
	private BitmapWrapper locker;
	private WeakReference<View> target;
	private Handler handler;
	
	private BitmapImplementer(BitmapWrapper wrapper,View target){
		try {
			locker=wrapper;
			this.target=new WeakReference<View>(target);
			// A no-argument Handler binds to the calling thread's Looper, so implementOnView must
			// run on a thread that has one, normally the UI thread, where the posted view update
			// then executes.
			handler=new Handler();
			// Without a current activity only the owner is missing; the image is still applied.
			owner=new WeakReference<BaseActivity>(BaseActivity.getCurrentActivity());
			implementers.add(this);
		} catch (BaseActivityNotAvaialbeException e) {}
	}
	
	public static void checkOwner(){
		synchronized (implementers) {
			try {
				for (int i = 0; i < implementers.size(); i++) {
					// Entries are removed by index, and i is stepped back so that the element
					// shifted into slot i is still checked.
					if(implementers.get(i).owner.get()!=BaseActivity.getCurrentActivity()){
						implementers.remove(i);
						i--;
					}
				}
			} catch (BaseActivityNotAvaialbeException e) {
				implementers.clear();
			}
		}
	}
	
	public static void implementOnView(View target,String path,BitmapLoadedCallback afterLoad){
		BitmapWrapper wrapper=new BitmapWrapper(path, afterLoad, true);
		new Thread(new BitmapImplementer(wrapper, target)).start();
	}
	
	public static void implementOnView(View target,BitmapWrapper wrapper){
		new Thread(new BitmapImplementer(wrapper, target)).start();
	}
	
	@Override
	public void run() {
		synchronized (locker) {
			try {
				while(!locker.isFinished())
					locker.wait();
				if(locker.getBitmap()!=null && target.get()!=null)
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							View v=target.get();
							if(v instanceof ImageView){
								((ImageView)v).setImageDrawable(new BitmapDrawable(v.getResources(), locker.getBitmap()));
							}else if(v!=null){
								v.setBackgroundDrawable(new BitmapDrawable(v.getResources(), locker.getBitmap()));
							}
						}
					});
			} catch (InterruptedException e) {	}
		}
	}
	
	
}
