/*
 * Holds progress for each gun category: the best and summed scores, which guns are open, the
 * chosen gun and the number of rounds played. The arrays are sized from GunData when the object is
 * built.
 */
package gpr.apps.shootingrange;

/** The saved progress, written and read as JSON by SaveManager. */
public class GameState {

	private int selectedCategory, selectedGun, gamePlays;
	/**
	 * The field names are the keys of the save file. RoundTest reads maxScores, totalScores and
	 * gamePlays from the raw JSON, so renaming a field changes the format.
	 */
	private int[] maxScores = new int[GunData.getCategories()];
	private int[] totalScores = new int[GunData.getCategories()];
	private boolean[][] unlockedGuns = new boolean[GunData.getCategories()][];

	public GameState() {
		for (int category = 0; category < unlockedGuns.length; category++) {
			unlockedGuns[category] = new boolean[GunData.getGuns(category)];
			// The first gun of each category starts unlocked; SaveManager.checkUnlocks opens the
			// rest.
			unlockedGuns[category][0] = true;
		}
	}

	public int getSelectedCategory() {
		return selectedCategory;
	}

	public int getSelectedGun() {
		return selectedGun;
	}

	public void setSelectedGun(int category, int gun) {
		selectedCategory = category;
		selectedGun = gun;
	}

	/** The best score of the selected category. */
	public int getMaxScore() {
		return maxScores[selectedCategory];
	}

	public void setMaxScore(int category, int score) {
		// Keeps the higher of the stored and new score, so a weaker round never lowers the best: a
		// best of 10 and a round of 7 stays 10.
		maxScores[category] = Math.max(maxScores[category], score);
	}

	public int getTotalScore(int category) {
		return totalScores[category];
	}

	/** Adds a round's score to the category's total. */
	public void setTotalScore(int category, int score) {
		// Despite the name, this adds to the total: a total of 595 and a round of 10 give 605.
		totalScores[category] += score;
	}

	public void increaseGamePlays() {
		gamePlays++;
	}

	public boolean isUnlocked(int category, int gun) {
		return unlockedGuns[category][gun];
	}

	public void unlock(int category, int gun) {
		unlockedGuns[category][gun] = true;
	}
}
