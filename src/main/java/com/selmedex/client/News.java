/*
 * Fetches news entries from the web service, parses each into a News object and keeps the ones
 * that pass isActive in a shared static list. loadNews sends an asynchronous request, and its
 * callback rebuilds the list under the list's own lock and then notifies waiters, so readers can
 * wait on the list for a load. When pressed, an entry opens its link, or a fan page for the
 * Facebook-like condition.
 */
package com.selmedex.client;

import com.selmedex.client.connection.WebServiceCallback;
import com.selmedex.client.connection.WebServiceRequest;
import com.selmedex.client.facebook.FacebookHandler;
import com.selmedex.graphics.BitmapWrapper;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.SoundManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class News {
	private static final String TAG = "News";
	
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PHOTO = 1;
	public static final int TYPE_BULLET = 2;
	
	private static final int CONDITION_INACTIVE = 0;
	private static final int CONDITION_ACTIVE = 1;
	private static final int CONDITION_FACEBOOKLIKE = 2;

	/**
	 * Synchronized wrapper, so single calls are atomic, but iterating it still needs a lock on the
	 * list itself.
	 */
	private static List<News> newsList = Collections.synchronizedList(new ArrayList<News>());
	
	private int id;
	private String headline;
	private String link;
	private BitmapWrapper icon;
	private int type;
	private int isActive;
	
	public BitmapWrapper getIcon() {
		return icon;
	}

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public String getHeadline() {
		return headline;
	}

	public String getLink() {
		return link;
	}

	public static List<News> getNewsList() {
		return newsList;
	}

	public static int getNewsCount() {
		return newsList.size();
	}
	
	/**
	 * Out-of-range indexes return null instead of throwing.
	 */
	public static News getNews(int index) {
		if (index>=0 && index<newsList.size()) return newsList.get(index);
		return null;
	}
	
	
	public static void loadNews () {
		new WebServiceRequest("getNews", false, false, new WebServiceCallback() {			
			public void onResponseReceived(Object response) {	
				// On a failed request the previously loaded list is kept.
				if (response==null) return;
				loadNewsWithData(response.toString());
				
			}
		}, 	WebServiceRequest.buildProperty("application", "com.selmedex.scramble", String.class),
			WebServiceRequest.buildProperty("versionCode", ""+Common.VERSION_CODE, String.class),
			WebServiceRequest.buildProperty("allCode", ""+Common.ALL_CODE, String.class)).sendRequest();	
	}
	
	// Entries are separated by '#', fields by ';' and each field is "key,value"
	private static void loadNewsWithData (String data) {		
		synchronized (newsList) {
			newsList.clear();
			
			String[] datas = data.split("#");
			for (String d : datas) {	
				News n = new News(d);					
				if (n.isActive()) newsList.add(n);
			}
			
			newsList.notifyAll();
		}
	}
		
	private News (String data) {
		String[] datas = data.split(";");
		for (String s : datas) {
			// The limit of 2 keeps commas inside values: "headline,Hi, all" gives the headline
			// "Hi, all". Unknown keys are ignored.
			String[] e = s.split(",",2);
						
			if (e[0].equals("id")) id = Integer.parseInt(e[1]);
			else if (e[0].equals("headline")) headline = e[1];
			else if (e[0].equals("link")) link = e[1];
			else if (e[0].equals("type")) type = Integer.parseInt(e[1]);
			else if (e[0].equals("isActive")) isActive = Integer.parseInt(e[1]);
		}
		
		if (link.equals("NULL") || link.equals("null")) link=null;

		// Only non-text entries get an icon, loaded from an image URL built from the id.
		if (type!=TYPE_TEXT) {
			icon = new BitmapWrapper("https://s3.amazonaws.com/example-news-bucket/n"+id+".png", null, true);
		}
	}
	
	public void pressed () {
		// Facebook-like entries go to the fan page even when link is null. Other entries without a
		// link ignore the press.
		if (isActive==CONDITION_FACEBOOKLIKE) {
			SoundManager.playButtonPressed();
			FacebookHandler.redirectToFanpage(link);			
		}
		else if (link!=null) {
			SoundManager.playButtonPressed();
			Common.redirectToURL(link);
		}
	}
	
	private boolean isActive () {
		switch (isActive) {
			case CONDITION_INACTIVE: return false;				
			case CONDITION_ACTIVE: return true;
			// Facebook-like entries are kept only while the player has not liked yet. Unknown
			// condition values count as active.
			case CONDITION_FACEBOOKLIKE:
				if (!Player.getPlayer().hasLiked()) return true;
				return false;
			default:
				return true;
		}	
	}
}
