/*
 * Checks the main menu end to end through GameDriver: the first screen shown, choosing an unlocked
 * gun, ignoring a locked one, and opening a round for every gun in GunData with its art and sound
 * files loading.
 */
package gpr.apps.shootingrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class MenuTest {

	@Test
	void startsOnTheMainMenu() {
		assertInstanceOf(MainMenuScreen.class, new GameDriver().screen());
	}

	@Test
	void aChosenShotgunIsPlayedWithItsShells() {
		GameDriver game = new GameDriver();
		game.choose("Benelli M3");
		assertInstanceOf(GameScreen.class, game.screen());
		game.tapToStart();
		// Expects 16 top-level images drawn with the shell region: the first shotgun's 8 shells
		// and, as the message says, their 8 slots.
		assertEquals(2 * 8, game.count("shell"), "8 shells over their 8 slots");
		GameState saved = new SaveManager().getGameState();
		assertEquals(1, saved.getSelectedCategory());
		assertEquals(0, saved.getSelectedGun());
	}

	@Test
	void aLockedGunOpensNothing() {
		GameDriver game = new GameDriver();
		// The locked button's text includes its unlock score. The click is ignored, so the menu
		// stays and the saved category stays 0.
		game.choose("Benelli Nova: 500");
		assertInstanceOf(MainMenuScreen.class, game.screen());
		assertEquals(0, new SaveManager().getGameState().getSelectedCategory());
	}

	@Test
	void everyGunOpensARoundWithItsArtAndSounds() {
		GameDriver game = new GameDriver();
		for (int category = 0; category < GunData.getCategories(); category++) {
			for (int gun = 0; gun < GunData.getGuns(category); gun++) {
				int selectedCategory = category, selectedGun = gun;
				// Skips the menu by writing each selection to the save and building GameScreen
				// directly, since locked guns cannot be chosen through their buttons.
				GameDriver.onApp(() -> {
					SaveManager saveManager = new SaveManager();
					GameState gameState = saveManager.getGameState();
					gameState.setSelectedGun(selectedCategory, selectedGun);
					saveManager.saveToJson(gameState);
					game.game.setScreen(new GameScreen(game.game));
					return null;
				});
				game.tapToStart();
				assertNotNull(game.find(Target.class, target -> true));
			}
		}
		// This pump sound must have been created while the rounds opened; the driver's newSound
		// already fails on a missing file.
		assertNotNull(GameDriver.sound("guns/sounds/ksg12pump.ogg"));
	}
}
