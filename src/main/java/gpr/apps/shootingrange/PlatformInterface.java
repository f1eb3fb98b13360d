package gpr.apps.shootingrange;

/** What the game asks of the platform it runs on: analytics, ads, the rating page and Play Games. */
public interface PlatformInterface {

	void setTrackerScreenName(String screenName);

	void showInterstitial();

	void showAd(boolean show);

	void showRate();

	void sendEvent(String event);

	boolean getSignedInGPGS();

	void submitScore(int category, int score);

	void unlockAchievement(String id);
}
