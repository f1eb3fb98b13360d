/*
 * A static catalogue of every gun, grouped by category in the same order as CATEGORY_NAMES.
 * GameState sizes its arrays from getCategories and getGuns, and the menu and
 * SaveManager.checkUnlocks walk it by index. The getters index the array directly, so an
 * out-of-range category or gun throws ArrayIndexOutOfBoundsException.
 */
package gpr.apps.shootingrange;

public class GunData {

	/**
	 * There must be exactly one name for each row of GUNS, because MainMenuScreen indexes both
	 * arrays with the same category number.
	 */
	public static final String[] CATEGORY_NAMES = {"Assault rifles", "Shotguns", "Battle rifles", "Sniper rifles", "SMGs"};

	// Indexed [category][gun]; the first gun of each category is open from the start. Shotguns 0-3
	// are pump guns reloaded shell by shell, so their reload time is per shell and never under the
	// 0.5 s that GameScreen's shell animation takes.
	private static final Gun[][] GUNS = {
		{
			new Gun("M4A1", "rifle.ogg", "rifle_reload.ogg", 30, 0.1f, 0, 2.5f, 0),
			new Gun("M16A4", "rifle.ogg", "rifle_reload.ogg", 30, 0, 0.2f, 2.5f, 600),
			new Gun("AK-47", "rifle.ogg", "rifle_reload.ogg", 30, 0.12f, 0, 2.8f, 1500),
		},
		{
			new Gun("Benelli M3", "shotgun.ogg", "shell_reload.ogg", 8, 0, 0.9f, 0.5f, 0),
			new Gun("Benelli Nova", "shotgun.ogg", "shell_reload.ogg", 6, 0, 0.8f, 0.5f, 500),
			new Gun("SPAS-12", "shotgun.ogg", "shell_reload.ogg", 8, 0, 0.8f, 0.6f, 1200),
			new Gun("KSG-12", "shotgun.ogg", "shell_reload.ogg", 14, 0, 0.7f, 0.5f, 2500),
		},
		{
			new Gun("M14", "rifle.ogg", "rifle_reload.ogg", 20, 0, 0.25f, 2.5f, 0),
			new Gun("G3", "rifle.ogg", "rifle_reload.ogg", 20, 0.11f, 0, 2.6f, 800),
			new Gun("SCAR-H", "rifle.ogg", "rifle_reload.ogg", 20, 0.1f, 0, 2.4f, 2000),
		},
		{
			new Gun("M24", "sniper.ogg", "rifle_reload.ogg", 5, 0, 1.5f, 3f, 0),
			new Gun("Dragunov", "sniper.ogg", "rifle_reload.ogg", 10, 0, 0.6f, 3f, 600),
			new Gun("Barrett M82", "sniper.ogg", "rifle_reload.ogg", 10, 0, 0.8f, 3.5f, 1500),
		},
		{
			new Gun("MP5", "smg.ogg", "smg_reload.ogg", 30, 0.08f, 0, 2.2f, 0),
			new Gun("UMP45", "smg.ogg", "smg_reload.ogg", 30, 0.1f, 0, 2.3f, 800),
			new Gun("Uzi", "smg.ogg", "smg_reload.ogg", 30, 0.07f, 0, 2f, 2000),
		},
	};

	public static int getCategories() {
		return GUNS.length;
	}

	public static int getGuns(int category) {
		return GUNS[category].length;
	}

	public static Gun getGun(int category, int gun) {
		return GUNS[category][gun];
	}

	/**
	 * Matches by object identity, not by name, so only instances taken from GUNS are found and any
	 * other Gun returns -1. For example, getGunCategory(getGun(1, 2)) returns 1.
	 */
	public static int getGunCategory(Gun gun) {
		for (int category = 0; category < GUNS.length; category++) {
			for (Gun candidate : GUNS[category]) {
				if (candidate == gun) {
					return category;
				}
			}
		}
		return -1;
	}
}
