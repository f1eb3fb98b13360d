/*
 * Builds a table from GunData and the saved GameState, with one row per category headed by that
 * category's total score. Pressing an unlocked gun stores the choice in the save file and switches
 * to GameScreen. GameScreen receives only the game, so the choice reaches it through the save.
 * Locked guns show their unlock score and are disabled, so pressing one does nothing. The menu
 * disposes its own stage after the switch.
 */
package gpr.apps.shootingrange;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

/** Lists the guns by category; an unlocked gun is chosen and played, a locked one shows the score it needs. */
public class MainMenuScreen extends ScreenAdapter {

	private final ShootingRange game;
	private final Stage stage;

	public MainMenuScreen(ShootingRange game) {
		this.game = game;
		// A 960x540 virtual stage whose visible width follows the window's aspect ratio.
		stage = new Stage(new VirtualViewport(960, 540, new OrthographicCamera()));
		// Read once here; every button listener below shares and changes this one instance.
		final GameState gameState = new SaveManager().getGameState();

		LabelStyle labelStyle = new LabelStyle(Assets.font, Color.WHITE);
		TextButtonStyle buttonStyle = new TextButtonStyle();
		buttonStyle.font = Assets.font;
		buttonStyle.fontColor = Color.YELLOW;
		buttonStyle.downFontColor = Color.ORANGE;
		buttonStyle.disabledFontColor = Color.GRAY;

		Table table = new Table();
		table.setFillParent(true);
		// Each cell gets 8 of padding above and below and 16 left and right, and is left-aligned
		// unless the cell overrides it.
		table.defaults().pad(8, 16, 8, 16).left();
		// The title spans 5 columns: one category label plus at most 4 gun buttons, which is the
		// shotguns' count.
		table.add(new Label("Shooting Range", new LabelStyle(Assets.fontBig, Color.WHITE))).colspan(5).center().row();
		for (int category = 0; category < GunData.getCategories(); category++) {
			// The label shows the category's summed score, for example "Shotguns (500)".
			table.add(new Label(GunData.CATEGORY_NAMES[category] + " (" + gameState.getTotalScore(category) + ")", labelStyle));
			for (int gun = 0; gun < GunData.getGuns(category); gun++) {
				Gun entry = GunData.getGun(category, gun);
				boolean unlocked = gameState.isUnlocked(category, gun);
				// A locked gun's text is its name followed by ": " and its unlock score; MenuTest
				// clicks a button by that exact text.
				TextButton button = new TextButton(unlocked ? entry.getName() : entry.getName() + ": " + entry.getUnlockScore(), buttonStyle);
				// A disabled Button ignores presses, so its ChangeListener never fires.
				button.setDisabled(!unlocked);
				// Copies of the loop indexes, because the listener can only capture effectively
				// final locals.
				final int selectedCategory = category, selectedGun = gun;
				button.addListener(new ChangeListener() {
					@Override
					public void changed(ChangeEvent event, Actor actor) {
						Assets.playSound(Assets.menuSound);
						gameState.setSelectedGun(selectedCategory, selectedGun);
						// The choice is saved before the switch because GameScreen is given only
						// the game.
						new SaveManager().saveToJson(gameState);
						game.setScreen(new GameScreen(game));
						// Disposal is posted to run later so the stage is not disposed while it is
						// still dispatching this touch.
						Gdx.app.postRunnable(MainMenuScreen.this::dispose);
					}
				});
				table.add(button);
			}
			table.row();
		}
		stage.addActor(table);
	}

	@Override
	public void show() {
		// The stage receives input only while this screen is shown; GameDriver finds the current
		// stage through this processor.
		Gdx.input.setInputProcessor(stage);
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.act(delta);
		stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		// Passing true recentres the camera on the 960x540 area after every size change.
		stage.getViewport().update(width, height, true);
	}

	@Override
	public void dispose() {
		stage.dispose();
	}
}
