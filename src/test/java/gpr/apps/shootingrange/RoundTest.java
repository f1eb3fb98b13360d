/*
 * Plays whole rounds through GameDriver and checks what the player sees and hears: aiming, fire
 * modes and rate limits, magazines, reloads including shell-by-shell pumps, pause, the 60-second
 * clock, results with saved and submitted scores, restart, and the ways back to the menu. Sounds
 * are checked by counting play calls on the mocks. Timing is checked both with rendered frames and
 * with real sleeps during which no frame renders.
 */
package gpr.apps.shootingrange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

class RoundTest {

	/** The target's centre, where a closed sight scores 10. */
	static final float CENTRE_X = 480, CENTRE_Y = 405;

	/**
	 * Returns a fresh game with the named gun chosen and a round already started.
	 */
	static GameDriver round(String gunName) {
		GameDriver game = new GameDriver();
		game.choose(gunName);
		game.tapToStart();
		return game;
	}

	static Group sight(GameDriver game) {
		// The sight is the group that holds its horizontal line image.
		return game.region("sight_line_horizontal").getParent();
	}

	static float handRotation(GameDriver game) {
		// Child 1 is the hand, which Clock adds after the face.
		return game.find(Clock.class, clock -> true).getChild(1).getRotation();
	}

	static int plays(String sound) {
		// Counts the play calls recorded on the sound's mock; returns 0 when the sound was never
		// loaded.
		return GameDriver.sound(sound) == null ? 0 : (int) mockingDetails(GameDriver.sound(sound)).getInvocations().stream()
				.filter(call -> call.getMethod().getName().equals("play")).count();
	}

	/** Aims at the target's centre with the mouse and fires one press of Space. */
	static void shootAtCentre(GameDriver game) {
		// pointAt only moves the pointer; the game picks it up in the frame that pressKey renders.
		game.pointAt(CENTRE_X, CENTRE_Y);
		game.pressKey(Keys.SPACE);
	}

	@Test
	void aTapStartsTheRoundWithItsPieces() {
		GameDriver game = new GameDriver();
		game.choose("M24");
		assertNotNull(game.label("Tap to start!"));
		assertNull(game.find(Target.class, target -> true));
		game.tapToStart();
		assertNotNull(game.find(Target.class, target -> target.isVisible()));
		assertNotNull(game.find(Clock.class, clock -> true));
		assertNotNull(game.find(Touchpad.class, touchpad -> true));
		assertNotNull(game.region("shoot_button_up"));
		assertNotNull(game.region("pause"));
		assertNotNull(game.label("Score: 0"));
		// The closed sight is 32 high, so its centre is at x + 16 and y + 16, as the aiming test
		// uses.
		assertEquals(32, sight(game).getHeight());
		// The sniper's 5 cartridges, each counted with its slot as the message says, give 10
		// images.
		assertEquals(2 * 5, game.count("round_223_full"), "5 rounds over their slots");
	}

	@Test
	void theMouseAimsInTheUpperHalfAndTheTouchpadAnywhere() {
		GameDriver game = round("M24");
		// (600, 400) is in the upper half, where the pointer sets the sight's centre.
		game.pointAt(600, 400);
		game.advance(0.1f);
		assertEquals(600, sight(game).getX() + 16, 1);
		assertEquals(400, sight(game).getY() + 16, 1);

		// The touch moves the pointer to (114, 114), yet the sight keeps y 400, so the lower half
		// does not aim by pointer. The 100-unit drag pushes the sight past x 800 within 1 s.
		game.touchDown(114, 114);
		game.dragTo(214, 114);
		game.advance(1);
		game.touchUp();
		assertTrue(sight(game).getX() + 16 > 800, "pushed right by the touchpad");
		assertEquals(400, sight(game).getY() + 16, 1);
	}

	@Test
	void spaceClickAndShootButtonFireOncePerPressAndScoreByRing() {
		GameDriver game = round("M24");
		game.pointAt(CENTRE_X, CENTRE_Y);
		game.holdKey(Keys.SPACE);
		// Holding the key spreads the sight from 32 to 34.
		assertEquals(34, sight(game).getHeight(), "the sight spreads");
		game.releaseKey(Keys.SPACE);
		// A shot at the centre scores 10.
		assertNotNull(game.label("Score: 10"));
		game.pressKey(Keys.SPACE);
		// The second press comes within the first sniper rifle's 1.5 s minimum between shots, so
		// only one shot sounds.
		assertEquals(1, plays("guns/sounds/sniper.ogg"), "no second shot before 1.5 s");

		// Waiting 1.6 s passes the 1.5 s limit, so the touch on the target and then the shoot
		// button each fire, for 3 shots in total.
		game.advance(1.6f);
		game.touchDown(CENTRE_X, CENTRE_Y);
		game.touchUp();
		game.advance(1.6f);
		game.click(game.region("shoot_button_up"));
		assertEquals(3, plays("guns/sounds/sniper.ogg"));
		assertNotNull(game.label("Score: 30"));
		// The target's children are the paper plus one image per hole.
		assertEquals(1 + 3, game.find(Target.class, target -> true).getChildren().size, "the paper and 3 holes");

		// After half a second of real time and a few frames, the sight must be back near 32,
		// within 2.
		GameDriver.sleep(0.5f);
		game.advance(0.1f);
		assertEquals(32, sight(game).getHeight(), 2, "the sight closes");
	}

	@Test
	void anAutomaticGunFiresWhileHeld() {
		GameDriver game = round("M4A1");
		game.pointAt(CENTRE_X, CENTRE_Y);
		// The first assault rifle fires every 0.1 s. No frames render during the 0.45 s sleep, and
		// the range 3 to 8 allows for thread scheduling.
		game.holdKey(Keys.SPACE);
		GameDriver.sleep(0.45f);
		game.releaseKey(Keys.SPACE);
		int shots = plays("guns/sounds/rifle.ogg");
		assertTrue(shots >= 3 && shots <= 8, shots + " shots in 0.45 s at 0.1 s");
		GameDriver.sleep(0.3f);
		// After release, no further shots sound even as real time passes.
		assertEquals(shots, plays("guns/sounds/rifle.ogg"), "stops on release");
	}

	@Test
	void anEmptyMagazineClicksAndAsksForAReloadAfterThreeSeconds() {
		GameDriver game = round("M24");
		// Five shots empty the 5-round magazine; each 1.6 s wait clears the 1.5 s limit.
		for (int shot = 0; shot < 5; shot++) {
			shootAtCentre(game);
			game.advance(1.6f);
		}
		// A sixth press on the empty magazine plays the empty click instead of a shot.
		game.pressKey(Keys.SPACE);
		assertEquals(5, plays("guns/sounds/sniper.ogg"));
		assertEquals(1, plays("guns/sounds/empty.ogg"));
		assertNull(game.label("RELOAD"));
		// The label is absent 1.6 s after the last shot and present 3.1 s after it, bracketing the
		// three seconds in the test's name.
		game.advance(1.5f);
		Label reload = game.label("RELOAD");
		assertNotNull(reload);
		assertEquals(478, reload.getX() + reload.getPrefWidth() / 2, 1, "centred over the magazine");
	}

	@Test
	void rKeyRefillsTheMagazineAfterTheReloadTime() {
		GameDriver game = round("M14");
		for (int shot = 0; shot < 3; shot++) {
			shootAtCentre(game);
			// Waiting 0.3 s clears the first battle rifle's 0.25 s minimum between shots.
			game.advance(0.3f);
		}
		// Reloads with 17 of 20 rounds left. During the reload the shoot button is disabled and
		// shots are refused.
		game.pressKey(Keys.R);
		assertEquals(1, plays("guns/sounds/rifle_reload.ogg"));
		Button shootButton = (Button) game.region("shoot_button_up");
		assertTrue(shootButton.isDisabled());
		shootAtCentre(game);
		assertEquals(3, plays("guns/sounds/rifle.ogg"), "no shot while reloading");

		// 2.8 s of real time with no frames covers the 2.5 s reload; one more frame then shows the
		// button enabled.
		GameDriver.sleep(2.8f);
		game.advance(0.1f);
		assertFalse(shootButton.isDisabled());
		// 21 presses on a full 20-round magazine give 20 shots and one empty click.
		for (int shot = 0; shot < 21; shot++) {
			shootAtCentre(game);
			game.advance(0.3f);
		}
		assertEquals(3 + 20, plays("guns/sounds/rifle.ogg"), "a full magazine of 20");
		assertEquals(1, plays("guns/sounds/empty.ogg"));
	}

	@Test
	void aPumpShotgunReloadsShellByShellAndPumpsWhenEmptied() {
		GameDriver game = round("Benelli M3");
		// Eight shots 1 s apart empty the 8-shell tube; the gap exceeds the 0.9 s minimum between
		// shots.
		for (int shot = 0; shot < 8; shot++) {
			shootAtCentre(game);
			game.advance(1);
		}
		// The test expects this tap near the bottom centre, on the magazine, to start a reload.
		game.touchDown(480, 75);
		game.touchUp();
		assertEquals(1, plays("guns/sounds/shell_reload.ogg"), "a tap on the magazine reloads");
		// Shell sounds come at 0, 0.5, ... 3.5 s, so there are 8 by 3.9 s. The pump follows when
		// the eighth shell's 0.5 s ends at 4 s, so it is heard by 4.2 s.
		game.advance(3.9f);
		assertEquals(8, plays("guns/sounds/shell_reload.ogg"));
		assertEquals(0, plays("guns/sounds/benellipump.ogg"));
		game.advance(0.3f);
		assertEquals(1, plays("guns/sounds/benellipump.ogg"), "pumped after the last shell");

		// Waits in real time before firing two more shots, bringing the total to 8 + 2 = 10.
		GameDriver.sleep(4.6f);
		for (int shot = 0; shot < 2; shot++) {
			shootAtCentre(game);
			game.advance(1);
		}
		assertEquals(10, plays("guns/sounds/shotgun.ogg"));
		// Two shells are missing. The 1.2 s sleep with no frames covers both 0.5 s loads, and
		// exactly two are added, making 8 + 2 = 10 shell sounds.
		game.pressKey(Keys.R);
		GameDriver.sleep(1.2f);
		game.advance(1);
		assertEquals(10, plays("guns/sounds/shell_reload.ogg"), "two shells back, though the frames stalled");
		// The pump plays only after reloading a tube that was emptied.
		assertEquals(1, plays("guns/sounds/benellipump.ogg"), "no pump when not emptied");
	}

	@Test
	void pauseKeepsScoreRoundsAndClockUntilResumed() {
		GameDriver game = round("M24");
		shootAtCentre(game);
		// 15 s of a 60 s round turns the hand a quarter turn clockwise, to -90 degrees.
		game.advance(15);
		float rotation = handRotation(game);
		assertEquals(-90, rotation, 2);

		// The test expects pausing to show an ad and remove the target from the stage.
		game.pressKey(Keys.ESCAPE);
		verify(game.services).showAd(true);
		assertNull(game.find(Target.class, target -> true));
		// 10 s of frames while paused must not move the hand; the 1.5 degree tolerance covers the
		// frames from the clicks.
		game.advance(10);
		game.click(game.region("button_resume_normal"));
		verify(game.services).showAd(false);
		assertEquals(rotation, handRotation(game), 1.5f);
		assertNotNull(game.label("Score: 10"));

		game.click(game.region("pause"));
		game.click(game.region("button_resume_normal"));
		game.advance(1.6f);
		shootAtCentre(game);
		assertNotNull(game.label("Score: 20"));
		// Full and fired cartridge images still total 10 after pause and resume.
		assertEquals(2 * 5, game.count("round_223_full") + game.count("round_223_shooted"));
		assertEquals(2, game.count("round_223_shooted"), "2 rounds fired");
	}

	@Test
	void theRoundEndsAfterSixtySecondsWithResultsSavedAndSent() {
		GameState saved = new GameState();
		// Category 3 is the sniper rifles. 595 is 5 short of the 600 that unlocks its second gun,
		// so one centre hit of 10 crosses that threshold.
		saved.setTotalScore(3, 595);
		GameDriver game = new GameDriver(saved);
		game.choose("M24");
		game.tapToStart();
		shootAtCentre(game);
		// At 59 s the round has not ended; 3 s more passes 60.
		game.advance(59);
		assertNull(game.label("Results"));
		game.advance(3);

		assertNotNull(game.label("Results"));
		assertNotNull(game.label("10"));
		// One shot and one hit show as 100%.
		assertNotNull(game.label("100%"));
		assertNotNull(game.label("New high score!!"));
		verify(game.services).submitScore(3, 10);
		// The test expects exactly one achievement, with this id, after this first round.
		verify(game.services).unlockAchievement("YOUR_ACHIEVEMENT_ID_1");
		verify(game.services, times(1)).unlockAchievement(anyString());

		// Reads the save as raw JSON to check the stored field values directly.
		JsonValue save = new JsonReader().parse(Gdx.files.local("shootingrange-save.json"));
		assertEquals(10, save.get("maxScores").asIntArray()[3]);
		// 595 + 10 = 605.
		assertEquals(605, save.get("totalScores").asIntArray()[3]);
		// This is the first round played, so gamePlays is 1.
		assertEquals(1, save.getInt("gamePlays"));
		// 605 reaches the 600 needed, so the second sniper rifle is now open.
		assertTrue(new SaveManager().getGameState().isUnlocked(3, 1), "Dragunov needs 600");
	}

	@Test
	void restartAfterAHighRoundAsksForARatingAndResetsAll() {
		// Fires two full 30-round magazines with a reload between them, then lets the round run
		// out. The test expects a rating request on restart after this round.
		GameDriver game = round("MP5");
		game.pointAt(CENTRE_X, CENTRE_Y);
		game.holdKey(Keys.SPACE);
		// Holding for 2.6 s outlasts 30 shots at 0.08 s each, which take 2.4 s.
		GameDriver.sleep(2.6f);
		game.releaseKey(Keys.SPACE);
		game.pressKey(Keys.R);
		// 2.4 s of real time covers the 2.2 s reload.
		GameDriver.sleep(2.4f);
		game.advance(0.1f);
		game.holdKey(Keys.SPACE);
		GameDriver.sleep(2.6f);
		game.releaseKey(Keys.SPACE);
		// 62 s of frames ends the 60 s round.
		game.advance(62);
		game.click(game.region("button_restart_normal"));
		verify(game.services).showRate();
		game.advance(1);

		assertNotNull(game.label("Tap to start!"));
		game.tapToStart();
		assertNotNull(game.label("Score: 0"));
		// After restart, the hand is back at 0, the holes are cleared and the 30-round magazine is
		// full again.
		assertEquals(0, handRotation(game), 1);
		assertEquals(1, game.find(Target.class, target -> true).getChildren().size, "a clean target");
		assertEquals(2 * 30, game.count("round_223_full"), "a full magazine");
	}

	@Test
	void theHighScoreBannerShowsAfterARestartFromALowerRound() {
		GameDriver game = round("M24");
		// A first round with no shots scores 0, so the second round's 10 is a new best.
		game.advance(62);
		game.click(game.region("button_restart_normal"));
		game.advance(1);
		game.tapToStart();
		shootAtCentre(game);
		game.advance(62);
		// The banner's parent must be at y 310 on this round, which follows a restart.
		assertEquals(310, game.label("New high score!!").getParent().getY(), 1);
	}

	@Test
	void escapeTheMenuButtonAndTheAppPausingGoBackToTheMenu() {
		GameDriver game = new GameDriver();
		game.choose("M24");
		// Three ways back to the menu are tried: Escape before the round starts, the pause menu's
		// button, and the app pausing. Each is given 0.5 s of frames to finish the switch.
		game.pressKey(Keys.ESCAPE);
		game.advance(0.5f);
		assertInstanceOf(MainMenuScreen.class, game.screen());
		verify(game.services).showInterstitial();

		game.choose("M24");
		game.tapToStart();
		game.click(game.region("pause"));
		game.click(game.region("button_menu_normal"));
		game.advance(0.5f);
		assertInstanceOf(MainMenuScreen.class, game.screen());

		game.choose("M24");
		game.tapToStart();
		// Game.pause forwards the call to the current screen's pause.
		GameDriver.onApp(() -> {
			game.game.pause();
			return null;
		});
		game.advance(0.5f);
		assertInstanceOf(MainMenuScreen.class, game.screen());
		verify(game.services, times(3)).showInterstitial();
		// The same path maps to one mock for all three rounds, so three disposes show that each
		// round released its gun sound.
		verify(GameDriver.sound("guns/sounds/sniper.ogg"), times(3)).dispose();
	}

	@Test
	void theFadeCoversTheWholeStageThoughItsContainerIsNeverSized() {
		// The driver is built only to set up Gdx and load Assets.
		new GameDriver();
		Transition transition = new Transition(960, 540);
		Container<Transition> container = new Container<>(transition);
		container.setTransform(true);
		container.getColor().a = 0.5f;
		Batch batch = mock(Batch.class);
		when(batch.getTransformMatrix()).thenReturn(new Matrix4());
		// The unsized Container centres its 960-wide child on its own zero width, placing it at x
		// -480.
		container.draw(batch, 1);
		assertEquals(-480, transition.getX(), "laid out off-centre");
		// The container's alpha of 0.5 times a parentAlpha of 1 reaches the batch alongside the
		// default white colour.
		verify(batch).setColor(1, 1, 1, 0.5f);
		// The cover is drawn at 0, 0 despite x -480, so it covers the full 960x540.
		verify(batch).draw(Assets.mTextureAtlas.findRegion("transition"), 0, 0, 960, 540);
	}
}
