/*
 * Runs the real game on libGDX's headless backend and drives it one frame at a time. The static
 * block starts the backend once per JVM and replaces GL, graphics, audio and input with test
 * versions. Each GameDriver clears the save file and the recorded sounds, then builds a fresh
 * ShootingRange. The headless app's own listener is empty, so the game renders only when the
 * driver calls render. Every access to the scene goes through onApp, which runs on the app thread
 * and blocks until it finishes, so tests read and change the game only between frames.
 */
package gpr.apps.shootingrange;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.IntSet;

/**
 * Plays the game as a 960x540 desktop window would: ShootingRange on the headless backend (typed as a
 * desktop app, GL mocked), frames of 1/60 s rendered on the app thread, touches and keys given through
 * the stage and Gdx.input. Sounds are mocks that fail on a missing file; the services are a mock.
 */
class GameDriver {

	/**
	 * A fixed frame time is passed to every render, so game time advances 1/60 s per frame
	 * whatever the wall clock does.
	 */
	static final float FRAME = 1 / 60f;
	/**
	 * Holds one mock per sound path, which tests read to count plays. It is concurrent because
	 * sounds are created on the app thread and read from the test thread.
	 */
	static final Map<String, Sound> sounds = new ConcurrentHashMap<>();
	static final TestInput input = new TestInput();

	final PlatformInterface services = mock(PlatformInterface.class);
	final ShootingRange game;

	static {
		// Creating the headless app starts its loop thread and sets Gdx.app and Gdx.files.
		// Reporting Desktop makes the code under test see a desktop app.
		new HeadlessApplication(new ApplicationAdapter() {}) {
			@Override
			public ApplicationType getType() {
				return ApplicationType.Desktop;
			}
		};
		// A plain mock GL returns zeros, so shader and program creation are stubbed to return
		// handle 1 and report success. Otherwise compiling the SpriteBatch shader that each Stage
		// creates would fail.
		GL20 gl = mock(GL20.class);
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		// Writes 1 into the status buffer that ShaderProgram reads after compiling and linking.
		doAnswer(call -> ((IntBuffer) call.getArgument(2)).put(0, 1)).when(gl).glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
		doAnswer(call -> ((IntBuffer) call.getArgument(2)).put(0, 1)).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
		Gdx.gl = Gdx.gl20 = gl;
		// Fixed 960x540 sizes, so the viewports see the same window as the desktop launcher.
		Gdx.graphics = new MockGraphics() {
			@Override public int getWidth() { return 960; }
			@Override public int getHeight() { return 540; }
			@Override public int getBackBufferWidth() { return 960; }
			@Override public int getBackBufferHeight() { return 540; }
		};
		Audio audio = mock(Audio.class);
		// Each sound file must exist under the working directory. The same path returns the same
		// mock until the map is cleared, so play calls add up across loads.
		when(audio.newSound(any())).thenAnswer(call -> {
			FileHandle file = call.getArgument(0);
			if (!file.exists()) throw new AssertionError("missing sound " + file.path());
			return sounds.computeIfAbsent(file.path(), path -> mock(Sound.class));
		});
		Gdx.audio = audio;
		Gdx.input = input;
	}

	/** A new game with no save file, showing its first screen. */
	GameDriver() {
		this(null);
	}

	/** A new game that starts from that saved progress. */
	GameDriver(GameState saved) {
		// Deletes the local save so each driver starts from a known state. Any given progress is
		// written before the game first reads it.
		Gdx.files.local("shootingrange-save.json").delete();
		if (saved != null) new SaveManager().saveToJson(saved);
		// Drops the mocks of earlier drivers so play counts start at zero; Assets.load in create
		// adds fresh ones.
		sounds.clear();
		// Stubbed before the game is built, so the game sees the player as signed in from the
		// start.
		when(services.getSignedInGPGS()).thenReturn(true);
		// The game is built, created and rendered once on the app thread, because objects that use
		// GL must be made there.
		game = onApp(() -> {
			ShootingRange game = new ShootingRange(services);
			game.create();
			game.getScreen().render(FRAME);
			return game;
		});
	}

	/**
	 * Posts the work to the app thread and waits up to 20 s for its result. Anything thrown there,
	 * including failed assertions, is rethrown as an AssertionError wrapping the cause, and a
	 * timeout fails the same way. It must not be called from the app thread, since the posted
	 * runnable could not run while that thread waits.
	 */
	static <T> T onApp(Callable<T> work) {
		CompletableFuture<T> result = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			try {
				result.complete(work.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		try {
			return result.get(20, TimeUnit.SECONDS);
		} catch (Exception e) {
			// An ExecutionException carries the real error as its cause.
			throw new AssertionError(e.getCause() != null ? e.getCause() : e);
		}
	}

	Screen screen() {
		return onApp(game::getScreen);
	}

	Stage stage() {
		// Returns the current screen's stage, found through the input processor its show method
		// set. It is valid only while that screen holds input.
		return (Stage) input.getInputProcessor();
	}

	/** Renders frames for the given game time. */
	void advance(float seconds) {
		onApp(() -> {
			// The 0.001 s slack absorbs float rounding in the summed frame times, so 1 s gives 60
			// frames rather than 61, and advance(FRAME) gives exactly 1.
			for (float time = 0; time < seconds - 0.001f; time += FRAME) {
				frame();
			}
			return null;
		});
	}

	private void frame() {
		// Renders the current screen, then clears the one-frame flags, so justTouched and
		// isKeyJustPressed are true for exactly one frame.
		game.getScreen().render(FRAME);
		input.justTouched = false;
		input.justPressed.clear();
	}

	/**
	 * Converts stage y, which counts up from the bottom, into screen y, which counts down from the
	 * top of the 540-high window; stage y 405 becomes screen y 135. x is unchanged while the
	 * window is 960 wide and the camera is centred.
	 */
	void pointAt(float x, float y) {
		input.x = Math.round(x);
		input.y = Math.round(540 - y);
	}

	/** Puts a finger or the mouse button down at stage x, y for one frame. */
	void touchDown(float x, float y) {
		// Sets both the polled touch flags and the stage's touchDown event, then renders one frame
		// so code that polls sees justTouched.
		pointAt(x, y);
		onApp(() -> {
			input.touched = input.justTouched = true;
			input.getInputProcessor().touchDown(input.x, input.y, 0, 0);
			frame();
			return null;
		});
	}

	void dragTo(float x, float y) {
		pointAt(x, y);
		// No frame is rendered here, so the drag takes effect at the next frame a later call
		// renders.
		onApp(() -> input.getInputProcessor().touchDragged(input.x, input.y, 0));
	}

	void touchUp() {
		onApp(() -> {
			input.touched = false;
			input.getInputProcessor().touchUp(input.x, input.y, 0, 0);
			frame();
			return null;
		});
	}

	void click(Actor actor) {
		// Uses the actor's centre in stage coordinates, so actors inside nested or transformed
		// groups are hit too.
		Vector2 centre = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
		touchDown(centre.x, centre.y);
		touchUp();
	}

	/**
	 * The key stays down through later frames until releaseKey; isKeyJustPressed is true only in
	 * the frame rendered here.
	 */
	void holdKey(int key) {
		onApp(() -> {
			input.pressed.add(key);
			input.justPressed.add(key);
			frame();
			return null;
		});
	}

	void releaseKey(int key) {
		onApp(() -> {
			input.pressed.remove(key);
			frame();
			return null;
		});
	}

	/**
	 * A press lasting two frames: one with the key down and one after it is released.
	 */
	void pressKey(int key) {
		holdKey(key);
		releaseKey(key);
	}

	/** The first actor on the screen's stage that matches. */
	<T extends Actor> T find(Class<T> type, Predicate<T> match) {
		return onApp(() -> find(stage().getRoot(), type, match));
	}

	/**
	 * Searches depth-first in child order, checking each actor before its children, so a matching
	 * Group is returned before its descendants are tried.
	 */
	private static <T extends Actor> T find(Group group, Class<T> type, Predicate<T> match) {
		for (Actor actor : group.getChildren()) {
			if (type.isInstance(actor) && match.test(type.cast(actor))) return type.cast(actor);
			if (actor instanceof Group) {
				T found = find((Group) actor, type, match);
				if (found != null) return found;
			}
		}
		return null;
	}

	Label label(String text) {
		return find(Label.class, label -> label.getText().toString().equals(text));
	}

	/** The image or button drawn with the atlas region of that name. */
	Actor region(String name) {
		// Images are matched by their drawable and buttons by their up drawable; no other kind of
		// actor matches.
		return find(Actor.class, actor -> isRegion(actor instanceof Image ? ((Image) actor).getDrawable()
				: actor instanceof Button ? ((Button) actor).getStyle().up : null, name));
	}

	/**
	 * Compares region objects by identity. This works because findRegion returns the same stored
	 * region for a given name.
	 */
	static boolean isRegion(Drawable drawable, String name) {
		return drawable instanceof TextureRegionDrawable
				&& ((TextureRegionDrawable) drawable).getRegion() == Assets.mTextureAtlas.findRegion(name);
	}

	/**
	 * Counts only Images that are direct children of the stage root; images nested inside groups
	 * are not seen.
	 */
	int count(String regionName) {
		return onApp(() -> {
			int count = 0;
			for (Actor actor : stage().getActors()) {
				if (actor instanceof Image && isRegion(((Image) actor).getDrawable(), regionName)) count++;
			}
			return count;
		});
	}

	/**
	 * Returns null when the game has not loaded that path since the current driver was built.
	 */
	static Sound sound(String path) {
		return sounds.get(path);
	}

	/** Clicks the main menu's button for that gun. */
	void choose(String gunName) {
		// Renders one frame first, so a menu that has just been shown has acted and laid out its
		// table before the button is looked up.
		advance(FRAME);
		click(find(TextButton.class, button -> button.getText().toString().equals(gunName)));
	}

	/** A tap on the lower half, away from the controls: it starts a round that is ready. */
	void tapToStart() {
		// Stage point (480, 200) lies below the target, which starts at y 285.
		touchDown(480, 200);
		touchUp();
	}

	/**
	 * Waits in real time while no frames render. Tests use it where the game's timing must hold
	 * even when frames stall.
	 */
	static void sleep(float seconds) {
		try {
			Thread.sleep((long) (seconds * 1000));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Input whose state the test thread sets and the game polls. Fields written outside onApp are
	 * volatile so the app thread sees them; the key sets are changed only inside onApp, on the app
	 * thread.
	 */
	static class TestInput extends MockInput {
		volatile int x, y;
		volatile boolean touched, justTouched;
		final IntSet pressed = new IntSet(), justPressed = new IntSet();
		private InputProcessor processor;

		@Override public int getX() { return x; }
		@Override public int getY() { return y; }
		@Override public boolean isTouched() { return touched; }
		@Override public boolean justTouched() { return justTouched; }
		@Override public boolean isKeyPressed(int key) { return pressed.contains(key); }
		@Override public boolean isKeyJustPressed(int key) { return justPressed.contains(key); }
		/**
		 * MockInput would drop the processor; storing it lets GameDriver deliver events to the
		 * screen's stage.
		 */
		@Override public void setInputProcessor(InputProcessor processor) { this.processor = processor; }
		@Override public InputProcessor getInputProcessor() { return processor; }
	}
}
