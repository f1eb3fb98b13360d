package gpr.apps.shootingrange;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter.OutputType;

public class SaveManager {

	private static final String SAVE_FILE = "shootingrange-save.json";

	private final Json json = new Json(OutputType.json);

	/** The saved progress, or a new one when nothing is saved yet. */
	public GameState getGameState() {
		FileHandle file = Gdx.files.local(SAVE_FILE);
		return file.exists() ? json.fromJson(GameState.class, file) : new GameState();
	}

	public void saveToJson(GameState gameState) {
		Gdx.files.local(SAVE_FILE).writeString(json.toJson(gameState), false);
	}

	/** Unlocks every gun whose category's total score has reached the gun's unlock score, and saves. */
	public void checkUnlocks() {
		GameState gameState = getGameState();
		for (int category = 0; category < GunData.getCategories(); category++) {
			for (int gun = 0; gun < GunData.getGuns(category); gun++) {
				if (gameState.getTotalScore(category) >= GunData.getGun(category, gun).getUnlockScore()) {
					gameState.unlock(category, gun);
				}
			}
		}
		saveToJson(gameState);
	}
}
