/*
 * Loads the shared atlas, the two fonts and two sounds into static fields that screens and actors
 * read. load must run before any of them is built.
 */
package gpr.apps.shootingrange;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class Assets {

	public static TextureAtlas mTextureAtlas;
	public static TextureRegion backgroundGame;
	public static GameFont font, fontBig;
	public static Sound menuSound, emptySound;

	public static void load() {
		// Clock, Target and Transition look up regions of this atlas in their field initialisers,
		// so they can only be created after load.
		mTextureAtlas = new TextureAtlas(Gdx.files.internal("shootingrange.atlas"));
		backgroundGame = mTextureAtlas.findRegion("background_game");
		font = new GameFont(1.5f);
		fontBig = new GameFont(3f);
		menuSound = Gdx.audio.newSound(Gdx.files.internal("sounds/menu.ogg"));
		emptySound = Gdx.audio.newSound(Gdx.files.internal("guns/sounds/empty.ogg"));
	}

	public static void playSound(Sound sound) {
		sound.play();
	}
}
