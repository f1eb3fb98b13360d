// Stand-in for the analytics, ad, store rating and Play Games services, which a phone build wires
// to the real ones: it only logs each call with its arguments. It answers as signed in to Play
// Games, so the score submission and achievements at a round's end run and show in the log.
package gpr.apps.shootingrange.desktop;

import com.badlogic.gdx.Gdx;

import gpr.apps.shootingrange.PlatformInterface;

public class DesktopPlatform implements PlatformInterface {

	private static final String TAG = "Services";

	@Override
	public void setTrackerScreenName(String screenName) {
		Gdx.app.log(TAG, "setTrackerScreenName(" + screenName + ")");
	}

	@Override
	public void showInterstitial() {
		Gdx.app.log(TAG, "showInterstitial()");
	}

	@Override
	public void showAd(boolean show) {
		Gdx.app.log(TAG, "showAd(" + show + ")");
	}

	@Override
	public void showRate() {
		Gdx.app.log(TAG, "showRate()");
	}

	@Override
	public void sendEvent(String event) {
		Gdx.app.log(TAG, "sendEvent(" + event + ")");
	}

	@Override
	public boolean getSignedInGPGS() {
		Gdx.app.log(TAG, "getSignedInGPGS() = true");
		return true;
	}

	@Override
	public void submitScore(int category, int score) {
		Gdx.app.log(TAG, "submitScore(" + category + ", " + score + ")");
	}

	@Override
	public void unlockAchievement(String id) {
		Gdx.app.log(TAG, "unlockAchievement(" + id + ")");
	}
}
