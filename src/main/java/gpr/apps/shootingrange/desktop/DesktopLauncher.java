/*
 * Starts the game in a 960x540 desktop window on the LWJGL3 backend, matching the stages' virtual
 * size, with DesktopPlatform as the platform services.
 */
package gpr.apps.shootingrange.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import gpr.apps.shootingrange.ShootingRange;

public class DesktopLauncher {

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Shooting Range");
		config.setWindowedMode(960, 540);
		new Lwjgl3Application(new ShootingRange(new DesktopPlatform()), config);
	}
}
