/*
 * Keeps a registry of game service adapters and answers combined queries across them. The
 * constructor registers a Facebook adapter and then a Google Play adapter through add. add stores
 * each service in an ordered list for index lookups and in a map keyed by its handle string. busy
 * and updated report true as soon as any registered service does, and logoff forwards to each
 * service in registration order. GameService is a base class whose queries return false, zero or
 * empty strings and whose actions do nothing. The two inner adapters override parts of it,
 * delegate to their helper objects and guard most calls behind authentication and capability
 * checks.
 */
package com.zenvira.library;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServices {
	
	private static String TAG = GameServices.class.getSimpleName();
			
	private Activity mContext;	
	
	public String photoDir;
	
	/**
	 * Ordered registry used by get(int), total, busy, updated and logoff; it uses raw types, so
	 * each read casts back to GameService.
	 */
	private List services = new ArrayList();
	/**
	 * Handle-to-service index. A later service with the same handle replaces the earlier one here,
	 * while both stay in the list.
	 */
	private Map map = new HashMap();
	
	/**
	 * Facebook is added first, so it sits at index 0 and Google Play at index 1.
	 */
	public GameServices(Activity context) {
		mContext = context;
		
		GameServiceFacebook fb = new GameServiceFacebook();
		add(fb);
		
		GameServiceGPlus gplus = new GameServiceGPlus();
		add(gplus);
	}
	
	/**
	 * A null service is ignored without a log line. The handle is read once for the map key and
	 * again for the log message.
	 */
	public void add(GameService service) {
		if(service != null) {
			services.add(service);
			map.put(service.getHandle(), service);
			
			Log.d(TAG, "Added Game Service " + service.getName() + " (" + service.getHandle() + ")");
		}
	}
	
	/**
	 * Stops at the first busy service; with an empty registry it returns false.
	 */
	boolean busy() {
		boolean result = false;
		for(int i=0; i<services.size(); ++i) {
			GameService service = (GameService)services.get(i);
			if(service.busy()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Out-of-range indexes, including negative ones, return null instead of throwing; with the two
	 * default services, get(2) returns null.
	 */
	GameService get(int index) {
		GameService result = null;
		if(index >= 0 && index < total()) {
			result = (GameService)services.get(index);
		}
		return result;
	}
	
	/**
	 * Looks up handles such as "facebook" or "gplus"; an unknown handle returns null.
	 */
	GameService get(String handle) {
		return (GameService)map.get(handle);
	}
	
	/**
	 * Calls every service whether or not it is signed in, passing the silent flag through
	 * unchanged.
	 */
	void logoff(boolean silent) {
		for(int i=0; i<services.size(); ++i) {
			GameService service = (GameService)services.get(i);			
			service.logoff(silent);
		}		
	}

	public int total() {
		return services.size();
	}
	
	/**
	 * Uses the same early-exit scan as busy, but over each service's updated flag.
	 */
	boolean updated() {
		boolean result = false;
		for(int i=0; i<services.size(); ++i) {
			GameService service = (GameService)services.get(i);
			if(service.updated()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Static nested, so it can be created without a GameServices instance, unlike the two inner
	 * adapters below.
	 */
	public static class GameService {
		
		public GameService() {
			
		}
		
		/* Properties */
		public boolean busy() { return false; }
		public boolean available() { return false; }
		public boolean authenticated() { return false; }
		public boolean haveMatch() { return false; }
		public boolean haveTurnNotification() { return false; }
		public boolean canMatch() { return false; }
		public boolean canMessage() { return false; }
		public boolean canInvite() { return false; }
		public boolean canAward() { return false; }
		public int sentInvites() { return 0; }
		public int getMatchCount() { return 0; }
		public boolean updated() { return false; }
		
		/* Methods */
		public void login(boolean silent) { }
		public void logoff(boolean silent) { }
		public void reload(String leaderboard) { }
		public void findMatch() { }
		public void newMatch() { }
		public void setupNotificationMatch() { }
		public void deleteTurnNotification() { }
		public void showAwards() { }
		public void sendInvites(String message) { }
		public void sendMessage(String recipient, String profilePic, String title, String message, String caption) { }
		public void showScores(String leaderboard) { }
		public void submitAward(String achievement) { }
		public void submitScore(String leaderboard, int score) { }
		public void setMatch(String data) { }
		
		/**
		 * String getters default to empty strings rather than null, so callers can test length
		 * without a null check.
		 */
		public String getImage() { return ""; } 
		public String getName() { return ""; }
		public String getHandle() { return ""; }
		public String getScores(String leaderboard) { return ""; }
		public String getMatch() { return ""; }
		public String getNotificationId() { return ""; }
		public String getTurnDescription() { return ""; }
		public String getUser() { return ""; }
		public String getUserId() { return ""; }
			
	}

	/**
	 * Always reports itself available and able to invite, and can message only while the helper
	 * reports it is authorized.
	 */
	class GameServiceFacebook extends GameService {

		private String user = ""; 
		boolean updated = false;
		
		@Override
		public boolean authenticated() { 
			return FacebookHelper.sharedHelper().isAuthorized(); 
		}

		@Override
		public boolean available() { 
			return true; 
		}

		@Override
		public boolean busy() { 
			return FacebookHelper.sharedHelper().isBusy();
		}
		
		@Override
		public boolean canInvite() { return true; }

		@Override
		public boolean canMessage() { 
			return FacebookHelper.sharedHelper().isAuthorized();
		}
		
		@Override
		public String getHandle() { return "facebook"; }

		@Override
		public String getImage() { return "facebook.png"; }

		@Override
		public String getName() { return "Facebook"; }

		/**
		 * The leaderboard name is not passed on; the helper's single score list is returned when
		 * authenticated, otherwise an empty string.
		 */
		@Override
		public String getScores(String leaderboard) {
			String result = "";
			if(authenticated()) { result = FacebookHelper.sharedHelper().getScores(); }
			return result;    	
		}
		
		@Override
		public String getUser() {
			String result = "";
			// available() is always true here, so authorization alone decides the result.
			if(available() && authenticated()) { result = FacebookHelper.sharedHelper().getUser(); }
			return result;
		}
		
		@Override
		public String getUserId() {
			String result = "";
			if(available() && authenticated()) { result = FacebookHelper.sharedHelper().getUserId(); }
			return result;
		}

		@Override
		public void login(boolean silent) { 
			FacebookHelper.sharedHelper().openSession(silent);
		}
		
		/**
		 * The silent flag is not forwarded, because logout is called without arguments.
		 */
		@Override
		public void logoff(boolean silent) {
			FacebookHelper.sharedHelper().logout();
		}
		
		@Override
		public void reload(String leaderboard) {
			if(authenticated()) {
				FacebookHelper.sharedHelper().refreshScores();
			}
		}
			
		/**
		 * Sent without the authentication check that messages and scores use.
		 */
		@Override
		public void sendInvites(String message) {
			FacebookHelper.sharedHelper().sendInvites(message);
		}
		
		@Override
		public void sendMessage(String recipient, String profilePic, String title, String message, String caption) {
			// canMessage also delegates to isAuthorized, so authorization is effectively checked
			// twice. The fields go to setupMessage, then postMessage is called.
			if(canMessage() && authenticated()) {
				FacebookHelper.sharedHelper().setupMessage(recipient, profilePic, title, message, caption);
				FacebookHelper.sharedHelper().postMessage();
			} 		
		}
		
		@Override
		public int sentInvites() {
			return FacebookHelper.sharedHelper().sentInvites();
		}
		
		/**
		 * Only the score reaches the helper; the leaderboard name is dropped.
		 */
		@Override
		public void submitScore(String leaderboard, int score) {
			if(authenticated()) {
				FacebookHelper.sharedHelper().submitScore(score);
			}
		}
		
		@Override
		public boolean updated() {
			return FacebookHelper.sharedHelper().isUpdated();
		}

	}

	/**
	 * Availability, authentication, busy state and match support come from GPlusHelper. Messaging
	 * and awards are always reported as possible, and leaderboard names are passed through.
	 */
	class GameServiceGPlus extends GameService {

		private String user = ""; 
		boolean updated = false;
		
		@Override
		public boolean authenticated() { 
			return GPlusHelper.sharedHelper().isAuthenticated(); 
		}

		@Override
		public boolean available() { 
			return GPlusHelper.sharedHelper().isAvailable(); 
		}

		@Override
		public boolean busy() { 
			return GPlusHelper.sharedHelper().isBusy();
		}
		
		@Override
		public boolean canMatch() { 
			return GPlusHelper.sharedHelper().canMatch();
		}
		
		@Override
		public boolean canMessage() { return true; }
		
		@Override
		public boolean canAward() { return true; }
		
		@Override
		public String getHandle() { return "gplus"; }

		@Override
		public String getImage() { return "gplay.png"; }

		@Override
		public String getName() { return "Google Play"; }

		@Override
		public String getScores(String leaderboard) {
			String result = "";
			if(authenticated()) { result = GPlusHelper.sharedHelper().getScores(leaderboard); }
			return result;    	
		}
		
		/**
		 * Like the other match getters below, this returns a neutral value (empty string, false or
		 * zero) unless matching is supported and the user is authenticated.
		 */
		@Override
		public String getTurnDescription() {
			String result = "";		
			if(canMatch() && authenticated()) { result = GPlusHelper.sharedHelper().getTurnDescription(); }
			return result;
		}
		
		@Override
		public String getUser() {
			String result = "";
			if(available() && authenticated()) { result = GPlusHelper.sharedHelper().getUser(); }
			return result;
		}
		
		@Override
		public String getUserId() {
			String result = "";
			if(available() && authenticated()) { result = GPlusHelper.sharedHelper().getUserId(); }
			return result;
		}
		
		@Override
		public String getMatch() {
			String result = "";
			if(canMatch() && authenticated()) { result = GPlusHelper.sharedHelper().getMatch(); }
			return result;
		}
		
		/**
		 * Returns 0 both when signed out and when there are simply no matches, so callers cannot
		 * tell these cases apart from the count.
		 */
		@Override
		public int getMatchCount() {
			int result = 0;
			if(canMatch() && authenticated()) { result = GPlusHelper.sharedHelper().getMatchCount(); }
			return result;
		}
		
		@Override
		public String getNotificationId() {
			String result = "";		
			if(canMatch() && authenticated()) { result = GPlusHelper.sharedHelper().getNotificationId(); }
			return result;
		}
			
		@Override
		public boolean haveMatch() {
			boolean result = false;
			if(canMatch() && authenticated()) { result = GPlusHelper.sharedHelper().haveMatch(); }
			return result;
		}
		
		@Override
		public boolean haveTurnNotification() {
			boolean result = false;
			if(canMatch() && authenticated()) { result = GPlusHelper.sharedHelper().haveTurnNotification(); }
			return result;			
		}

		/**
		 * Unlike the Facebook adapter, both login and logoff forward the silent flag.
		 */
		@Override
		public void login(boolean silent) { 
			GPlusHelper.sharedHelper().login(silent);
		}
		
		@Override
		public void logoff(boolean silent) {
			GPlusHelper.sharedHelper().logout(silent);
		}
		
		@Override
		public void newMatch() {
			if(canMatch() && authenticated()) {
				GPlusHelper.sharedHelper().newMatch();
			}
		}
		
		@Override
		public void findMatch() {
			if(canMatch() && authenticated()) {
				GPlusHelper.sharedHelper().findMatch();
			}
		}
		
		@Override
		public void reload(String leaderboard) {
			if(authenticated()) {
				GPlusHelper.sharedHelper().refreshScores(leaderboard);
			}
		}
		
		/**
		 * Runs without the canMatch and authenticated guard that the other match actions use.
		 */
		@Override
		public void deleteTurnNotification() {
			GPlusHelper.sharedHelper().deleteTurnNotification();
		}
		
		/**
		 * canAward is always true here, so only authentication decides whether the awards screen
		 * is requested.
		 */
		@Override
		public void showAwards() {
			if(canAward() && authenticated()) {
				GPlusHelper.sharedHelper().showAwards();
			}
		}
		
		/**
		 * canMessage is always true here, so authentication alone gates sending.
		 */
		@Override
		public void sendMessage(String recipient, String profilePic, String title, String message, String caption) {
			if(canMessage() && authenticated()) {
				GPlusHelper.sharedHelper().sendMessage(recipient, profilePic, title, message, caption);
			}
		}

		@Override
		public void setupNotificationMatch() {
			if(canMatch() && authenticated()) {
				GPlusHelper.sharedHelper().setupNotificationMatch();
			}
		}
		
		@Override
		public void showScores(String leaderboard) {
			if(authenticated()) {
				GPlusHelper.sharedHelper().showScores(leaderboard);
			}
		}
		
		@Override
		public void submitAward(String achievement) {
			if(canAward() && authenticated()) {
				GPlusHelper.sharedHelper().submitAward(achievement);
			}
		}
		
		@Override
		public void submitScore(String leaderboard, int score) {
			if(authenticated()) {
				GPlusHelper.sharedHelper().submitScore(leaderboard, score);
			}
		}
		
		/**
		 * When the guard fails, the data is dropped and nothing tells the caller.
		 */
		@Override
		public void setMatch(String data) {
			if(canMatch() && authenticated()) {
				GPlusHelper.sharedHelper().setMatch(data);
			}
		}
		
		/**
		 * Not gated on authentication, unlike most other queries.
		 */
		@Override
		public boolean updated() {
			return GPlusHelper.sharedHelper().isUpdated();
		}
	}

}
