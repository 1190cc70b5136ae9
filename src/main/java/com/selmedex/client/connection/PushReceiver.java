/*
 * Handles incoming push broadcasts that carry a JSON extra under com.parse.Data, whose data field
 * holds a type number and content. Game types parse the content into a GameSet, store it with
 * GameSet.updateGameSet and build a notification. The notification goes to the in-app panel when
 * that panel can show it, or when its type is marked not to be pushed. Otherwise pushLocal turns
 * it into a system notification.
 */
package com.selmedex.client.connection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.android.R;
import com.selmedex.client.GameSet;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.User;
import com.selmedex.scramble.notification.LaunchableNotification;
import com.selmedex.scramble.notification.NotificationPanel;
import com.selmedex.scramble.notification.NotificationStack;

import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
	private static final String APPLICATION = "Scramble Touch";
	private static final String TAG = "PushReceiver";
	
	private static final int TYPE_UPDATE_PLAYER_DATA = 0;
	private static final int TYPE_GAME_ROUND_FINISH = 1;
	private static final int TYPE_GAME_INVITE = 2;
	private static final int TYPE_GAME_DECLINED = 3;
	private static final int TYPE_GAME_ROUND_COMPLETED = 4;
	private static final int TYPE_GAME_FORFEIT_WARN = 5;
	private static final int TYPE_GAME_FORFEITED = 6;
	private static final int TYPE_GAME_RESIGNED = 7;
	
	@Override
	public void onReceive(Context context, Intent data) {	
		try {
			// User is initialized before anything here reads user data, including the push setting
			// checked in pushLocal.
			User.init(context);
			// Broadcasts without this extra are ignored.
			if (data.getExtras().getString("com.parse.Data")!=null) {
				
				// Payload is "<type>,<content>"
				String[] payload = new JSONObject(data.getExtras().getString("com.parse.Data")).get("data").toString().split(",",2); 		
				// For data "2,<game>" the type is 2, an invite, and content is everything after
				// the first comma, later commas included.
				String content = payload[1];
				
				LaunchableNotification notification = null;
				boolean pushIfOffline = true;
				
				// Types with no case, including TYPE_UPDATE_PLAYER_DATA, leave notification null,
				// so nothing is shown. A non-numeric type throws and is logged below.
				switch (Integer.parseInt(payload[0])) {
					case TYPE_GAME_INVITE:
						GameSet g = new GameSet(content);
						GameSet.updateGameSet(g);
						
						String title = g.getOpponent().getShortname()+" invited you to a new game!";
						String slide = "Play your first turn!";
						
						// Notifications built with the game can launch it. The forfeited and
						// resigned ones below are built without it.
						notification = new LaunchableNotification(g, title, slide, R.drawable.notification_icon_plus);
					break;
					
					case TYPE_GAME_ROUND_FINISH:										
						g = new GameSet(content);
						GameSet.updateGameSet(g);
		
						title = "Your "+g.getPlayerRound()+" turn with "+g.getOpponent().getShortname();
						slide = g.getOpponent().getName()+" finished the "+g.getOpponentRound()+" turn";
						
						notification = new LaunchableNotification(g, title, slide, R.drawable.notification_icon_diamond);
					break;

					case TYPE_GAME_DECLINED:
						g = new GameSet(content);
						GameSet.updateGameSet(g);
						
						title = g.getOpponent().getShortname()+" declined your invitation";
						slide = "";
						
						notification = new LaunchableNotification(g, title, slide, R.drawable.notification_icon_diamond);

						// A decline is only shown in the app panel, never as a system
						// notification.
						pushIfOffline = false;
					break;
					
					case TYPE_GAME_ROUND_COMPLETED:
						g = new GameSet(content);
						GameSet.updateGameSet(g);
		
						title = "Game with "+g.getOpponent().getShortname()+" ended";
						slide = "Check the result and the winner!";
						
						notification = new LaunchableNotification(g, title, slide, R.drawable.notification_icon_star);
					break;
					
					case TYPE_GAME_FORFEIT_WARN:
						g = new GameSet(content);
						GameSet.updateGameSet(g);
		
						title = "Game with "+g.getOpponent().getShortname()+" will be forfeited soon";
						slide = "Play your turn now!";
						
						notification = new LaunchableNotification(g, title, slide, R.drawable.notification_icon_diamond);
					break;
					
					case TYPE_GAME_FORFEITED:
						g = new GameSet(content);
						GameSet.updateGameSet(g);
		
						title = "Game with "+g.getOpponent().getName()+" has been forfeited";
						slide = "You have not play your turn within 48 hours, the game has been forfeited";
						
						notification = new LaunchableNotification(title, slide, R.drawable.notification_icon_diamond);
					break;
					
					case TYPE_GAME_RESIGNED:
						g = new GameSet(content);
						GameSet.updateGameSet(g);
		
						title = g.getOpponent().getName()+" has resigned the game";
						slide = g.getOpponent().getName()+" has resigned the game. You win!";
						
						notification = new LaunchableNotification(title, slide, R.drawable.notification_icon_diamond);
					break;
					
					default:
				}
	
				if (notification!=null) {
					if (NotificationPanel.isNotifiable() || !pushIfOffline) {
						NotificationPanel.showNotification(notification);
					}
					else pushLocal(context, notification);	
				}				
			}
		}
		
		catch (Exception e) {			
			// Any failure, such as malformed JSON or a payload without a comma, is logged, and the
			// broadcast ends without a notification.
			Common.logError("PushReceiver", e);
		}
	}
	
	/**
	 * Posts the notification to the system tray, but only if the user allows push.
	 */
	public static void pushLocal (Context context, LaunchableNotification notification) {	
		if (User.isPushAllowed()) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						
			Notification n = new Notification(com.facebook.android.R.drawable.ic_launcher, APPLICATION ,System.currentTimeMillis());
									
			// One-shot, so the launch intent can be used once.
			PendingIntent p = PendingIntent.getActivity(context, 0, notification.getLauchIntent(context, true), PendingIntent.FLAG_ONE_SHOT);
			
			// The shown text is the slide text followed by the entry text.
			n.setLatestEventInfo(context, APPLICATION, notification.getSlideText()+" "+notification.getEntryText(), p);
			
			// Sound, lights and vibration use the device defaults, and auto-cancel removes the
			// notification when it is tapped.
			n.defaults |= Notification.DEFAULT_SOUND;
		  	n.defaults |= Notification.DEFAULT_LIGHTS;
		  	n.defaults |= Notification.DEFAULT_VIBRATE;
		  	n.flags |= Notification.FLAG_AUTO_CANCEL;
		  	
		  	// The notification is also kept on the app's notification stack.
		  	NotificationStack.getStack().addNotification(notification);		  	
		  	// Because the notification's id is used, a later notification with the same id
		  	// replaces this one in the tray.
		  	manager.notify(notification.getId(), n);
		}
		
	}
	
}
