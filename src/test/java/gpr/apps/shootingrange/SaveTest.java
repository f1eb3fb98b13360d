/*
 * Tests the save and score rules: the state a fresh SaveManager reports, best-score and
 * running-total bookkeeping in GameState, and unlocking guns from a category's total.
 */
package gpr.apps.shootingrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SaveTest {

	@Test
	void noSaveFileGivesTheFirstGunOfTheFirstCategory() {
		new GameDriver();
		GameState gameState = new SaveManager().getGameState();
		assertEquals(0, gameState.getSelectedCategory());
		assertEquals(0, gameState.getSelectedGun());
		assertEquals(0, gameState.getMaxScore());
		// Every category starts with gun 0 unlocked and gun 1 locked.
		for (int category = 0; category < GunData.getCategories(); category++) {
			assertTrue(gameState.isUnlocked(category, 0));
			assertFalse(gameState.isUnlocked(category, 1));
		}
	}

	@Test
	void aLowerScoreKeepsTheBestAndScoresAddUpToTheTotal() {
		GameState gameState = new GameState();
		// Selects category 2, the same category the scores below are set for.
		gameState.setSelectedGun(2, 0);
		gameState.setMaxScore(2, 80);
		gameState.setMaxScore(2, 50);
		gameState.setTotalScore(2, 80);
		gameState.setTotalScore(2, 50);
		assertEquals(80, gameState.getMaxScore());
		// A best of 80 survives the lower 50, while totals add: 80 + 50 = 130.
		assertEquals(130, gameState.getTotalScore(2));
	}

	@Test
	void aGunUnlocksWhenItsCategoryTotalReachesItsScore() {
		new GameDriver();
		SaveManager saveManager = new SaveManager();
		GameState gameState = saveManager.getGameState();
		// 499 is one short of the 500 quoted below, while 800 exactly meets the UMP45 figure.
		gameState.setTotalScore(1, 499);
		gameState.setTotalScore(4, 800);
		saveManager.saveToJson(gameState);
		saveManager.checkUnlocks();
		// Reads the state back after checkUnlocks.
		gameState = saveManager.getGameState();
		assertFalse(gameState.isUnlocked(1, 1), "Benelli Nova needs 500");
		assertTrue(gameState.isUnlocked(4, 1), "UMP45 needs 800");
		assertFalse(gameState.isUnlocked(4, 2), "Uzi needs 2000");
	}
}
