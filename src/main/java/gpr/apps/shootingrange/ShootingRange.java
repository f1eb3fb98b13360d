/*
 * Keeps the platform services in a static field for every screen to use, loads the assets, then
 * opens the main menu.
 */
package gpr.apps.shootingrange;

import com.badlogic.gdx.Game;

public class ShootingRange extends Game {

	public static PlatformInterface mInterface;

	public ShootingRange(PlatformInterface platformInterface) {
		mInterface = platformInterface;
	}

	@Override
	public void create() {
		Assets.load();
		setScreen(new MainMenuScreen(this));
	}
}
