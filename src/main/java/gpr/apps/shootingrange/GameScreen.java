/*
 * Runs one timed round of the shooting game on a scene2d Stage. The player steers a sight with the
 * touchpad, or the mouse on desktop, fires the selected gun at a Target, reloads by tapping the
 * cartridge row, and sees a results panel once 60 seconds have passed. A static state field drives
 * render: update switches on GAME_READY, GAME_RUNNING, GAME_PAUSED and GAME_OVER, and each change
 * swaps which actors sit on the stage. A shot goes through shootTouchDown, then either one
 * disparar call or the cuenta timer calling disparar repeatedly, while the cuentaMirilla timer
 * shrinks the sight whenever the trigger is released. Scores, hit counts and the bullet count are
 * plain fields shared by these methods; restartGame sets them back to zero.
 */
package gpr.apps.shootingrange;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Button.ButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad;
import com.badlogic.gdx.scenes.scene2d.ui.Touchpad.TouchpadStyle;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;

/**
 * A libGDX Screen: render is called every frame, and pause sends the player back to the menu.
 */
public class GameScreen implements Screen {
	
	/**
	 * Values of the static state field; update and draw switch on them, and the timer tasks and
	 * shootTouchDown check them before firing.
	 */
	private static final int 	GAME_READY = 0;
	private static final int 	GAME_RUNNING = 1;
	private static final int 	GAME_PAUSED = 2;
	private static final int	GAME_OVER = 3;
	/**
	 * Virtual world size. The camera is centered on it, so stage coordinates run from 0 to 960
	 * across and 0 to 540 up, and every fixed position below assumes this.
	 */
	private static final int 	screenWidth = 960, screenHeight = 540;
	/**
	 * Round length in seconds. updateRunning ends the round once gameTimeLapsed passes it and
	 * turns the clock hand a full 360 degrees over it.
	 */
	private static final float timeLimit = 60f; //60 segundos
	
	private ShootingRange game;
	private OrthographicCamera cam;
    private SpriteBatch stageBatch;
    private VirtualViewport viewport;
    private Stage stage;

    /**
     * Both are read from the saved game state. Together they pick the Gun and steer the
     * category-specific sounds, shell sizes, spread and shotgun reload rules.
     */
    private int selectedCategory;
    private int selectedGun;
    private Gun mGun;

    //SONIDOS
    private Sound shootSound, reloadSound, pumpSound;

    //BALAS
    private int currentBullet;

    //SCREEN ATTRIBUTES
    private Image background;
    private Touchpad touchpad;
    private Button shootButton;
    /**
     * minShootTime is the least gap between shots: the gun's getMinShootTime when positive, else
     * its auto-fire interval. shootDelta adds up frame time until it reaches that cap and then
     * sets shouldShoot. spread is the number of pixels the sight grows per shot and shrinks per
     * tick.
     */
    private float minShootTime, shootDelta, spread;
    /**
     * Sight speed in pixels per second at full touchpad deflection.
     */
    private float sightSpeed = 300;

	//MIRILLA
    private boolean shouldShoot = true;
    /**
     * Auto-fire timer that calls disparar every getTime seconds while started; shootTouchDown
     * starts it for guns whose getTime is above zero.
     */
    private Timer cuenta = new Timer();
    /**
     * Closing timer: every 0.05 s it shrinks the sight by spread until the sight is back at
     * minSpread, then stops itself.
     */
    private Timer cuentaMirilla = new Timer();
    /**
     * Desktop only: true while the mouse or space is held, so one press calls shootTouchDown once.
     */
    private boolean shooting = false;
    /**
     * Spread step per category, indexed by selectedCategory, so the category must be 0 to 4.
     */
    private float[] spreadArray = {5, 6, 3.5f, 2, 2};
    /**
     * Sight size bounds in pixels. The sight stops shrinking at 32 and grows only while its size
     * is at most 64, so it can end one step above 64.
     */
    private float maxSpread = 64, minSpread = 32;
    /**
     * The sight is a square group with a tick line on each edge; its size is the current spread
     * and its center is the aim point.
     */
    private Group mirilla;
	private Image lineLeft, lineRight, lineUp, lineDown;
	
	//TARGET
	private Target target;
	
	//CLOCK
	private Clock clock;
	
	////// DEPENDIENTES DE LOS ESTADOS
	private static int state;
	/**
	 * For every scoring shot, score5, score13 and score63 get that shot's points times 5, 13 and
	 * 63. finishGame checks that each one divides back to score before it saves anything.
	 */
	private int score, score5, score13, score63;
	private float gameTimeLapsed;
	
	///// PAUSED
	private Image pauseButton;
	private Button menuButton, resumeButton;
	
	////// GAME OVER
	private float totalShots, totalHits;
	private Image gameOver; 
	private Button restartButton;

    //SHELLS
    private float bulletHeight, bulletWidth;
    /**
     * Parallel arrays with one image per magazine slot, left to right. Index i is slot i, and
     * shots take the highest loaded index first.
     */
    private Image bulletsShadows[], bulletsImages[];
    /**
     * Invisible actor spanning the whole cartridge row; a tap on it reloads.
     */
    private Actor reloadButton;

    ////// Labels
    private Label tapLabel, scoreLabel, reloadLabel, resultLabel, resultScoreLabel, resultScoreLabelValue, resultAccuracyLabel, resultAccuracyLabelValue, resultHighScoreLabel, resultHighScoreLabelValue, newHighScoreLabel;
    /**
     * Wraps the banner label so it can be scaled around its center for the pulse in finishGame.
     */
    private Container newHighScoreContainer;

    //TRANSITION
    private Transition transition;
    /**
     * Full-screen fade layer used for the fade-in on show, on restart and on close.
     */
    private Container transitionContainer;

    /**
     * Builds every actor once, and later state changes only add them to and remove them from the
     * stage. Needs Assets loaded and a saved game state it can read.
     */
    public GameScreen(ShootingRange game) {
    	this.game = game;
        ShootingRange.mInterface.setTrackerScreenName("GameScreen");
    	// Resetting the static state here makes a new screen always start by waiting for a tap.
    	state = GAME_READY;
    	
    	// Centering the camera on half the virtual size makes the stage origin the bottom-left
    	// corner.
    	cam = new OrthographicCamera(screenWidth, screenHeight);
		cam.position.set(screenWidth/2, screenHeight/2, 0);
		cam.update();
		stageBatch = new SpriteBatch();
		viewport = new VirtualViewport(screenWidth, screenHeight, cam);
		stage = new Stage(viewport, stageBatch);

        GameState gameState = new SaveManager().getGameState();
        selectedCategory = gameState.getSelectedCategory();
		selectedGun = gameState.getSelectedGun();

		mGun = GunData.getGun(selectedCategory, selectedGun);

		//SOUNDS
        shootSound = Gdx.audio.newSound(Gdx.files.internal("guns/sounds/" + mGun.getSound()));
        reloadSound = Gdx.audio.newSound(Gdx.files.internal("guns/sounds/" + mGun.getRSound()));
        // A pump sound is loaded only for category 1 guns 0 to 3. Other guns leave pumpSound null,
        // which dispose checks for; the shotgun reload branch only runs for those same four guns.
        if (selectedCategory == 1 && selectedGun <= 1) {
        	pumpSound = Gdx.audio.newSound(Gdx.files.internal("guns/sounds/benellipump.ogg"));
        } else if (selectedCategory == 1 && selectedGun == 2) {
        	pumpSound = Gdx.audio.newSound(Gdx.files.internal("guns/sounds/spas12pump.ogg"));
        } else if (selectedCategory == 1 && selectedGun == 3) {
        	pumpSound = Gdx.audio.newSound(Gdx.files.internal("guns/sounds/ksg12pump.ogg"));
        }

		// The round starts with a full magazine.
		currentBullet = mGun.getBullets();
        // Starting shootDelta at its cap sets shouldShoot on the first running frame, so the first
        // shot is never held back.
        if (mGun.getMinShootTime() > 0) {
        	minShootTime = mGun.getMinShootTime();
            shootDelta = mGun.getMinShootTime();
        } else {
        	shootDelta = mGun.getTime();
            minShootTime = mGun.getTime();
        }
        spread = spreadArray[selectedCategory];

		//CREAMOS ELEMENTOS DE STAGE
		background = new Image(Assets.backgroundGame);
		background.setSize(screenWidth, screenHeight);
		background.setScaling(Scaling.fill);
		
    	Skin touchpadSkin = new Skin();
    	touchpadSkin.addRegions(Assets.mTextureAtlas);
    	touchpadSkin.add("touchpad_base", TextureRegion.class);
    	touchpadSkin.add("touchpad_knob", TextureRegion.class);
    	TouchpadStyle style = new TouchpadStyle();
    	style.background = touchpadSkin.getDrawable("touchpad_base");
    	style.knob = touchpadSkin.getDrawable("touchpad_knob");
    	// A dead zone of 0 means any knob movement steers the sight.
    	touchpad = new Touchpad(0f, style);
    	touchpad.setSize(256, 256);
    	touchpad.getColor().a = 0.8f;
    	
		Skin buttonSkin = new Skin();
		buttonSkin.addRegions(Assets.mTextureAtlas);
		buttonSkin.add("shoot_button_up", TextureRegion.class);
		buttonSkin.add("shoot_button_down", TextureRegion.class);
		buttonSkin.add("shoot_button_disabled", TextureRegion.class);
    	ButtonStyle buttonStyle = new ButtonStyle();
		buttonStyle.up = buttonSkin.getDrawable("shoot_button_up");
		buttonStyle.down = buttonSkin.getDrawable("shoot_button_down");
        buttonStyle.disabled = buttonSkin.getDrawable("shoot_button_disabled");
    	shootButton = new Button(buttonStyle);
    	shootButton.setSize(128, 128);
    	shootButton.getColor().a = 0.8f;
    	// Trigger down and up map straight to shootTouchDown and shootTouchUp. Returning true from
    	// touchDown is what makes touchUp reach this listener.
    	shootButton.addListener(new InputListener(){
           	@Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer,
            		int button) {

                shootTouchDown();
                
                return true;
            }
                
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {

                shootTouchUp();
            }    
        });
		
		mirilla = new Group();
		// Starts at minSpread, so the sight begins fully closed.
		mirilla.setSize(32, 32);
		
		lineLeft = new Image(Assets.mTextureAtlas.findRegion("sight_line_horizontal"));
		lineRight = new Image(Assets.mTextureAtlas.findRegion("sight_line_horizontal"));
		lineUp = new Image(Assets.mTextureAtlas.findRegion("sight_line_vertical"));
		lineDown = new Image(Assets.mTextureAtlas.findRegion("sight_line_vertical"));

		mirilla.addActor(lineLeft);
		mirilla.addActor(lineRight);
		mirilla.addActor(lineUp);
		mirilla.addActor(lineDown);
		
		lineLeft.setSize(12, 3);
		lineRight.setSize(12, 3);
		lineUp.setSize(3, 12);
		lineDown.setSize(3, 12);
		
		lineLeft.setColor(Color.RED);
		lineRight.setColor(Color.RED);
		lineUp.setColor(Color.RED);
		lineDown.setColor(Color.RED);
		
		// Places the ticks for the starting 32 by 32 size.
		actualizarMirilla();
		
		//TARGET
		target = new Target();
		
		//CLOCK
		clock = new Clock();

		pauseButton = new Image(Assets.mTextureAtlas.findRegion("pause"));
		pauseButton.setSize(96, 96);
		// Pauses on touch down. pauseGame clears the stage's children, so this image leaves along
		// with the rest of the running scene.
		pauseButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				pauseGame(true);
				return true;
			}
		});


		Skin menuButtonSkin = new Skin();
		menuButtonSkin.addRegions(Assets.mTextureAtlas);
		menuButtonSkin.add("button_menu_normal", TextureRegion.class);
		menuButtonSkin.add("button_menu_pressed", TextureRegion.class);
		ButtonStyle menuStyle = new ButtonStyle();
		menuStyle.up = menuButtonSkin.getDrawable("button_menu_normal");
		menuStyle.down = menuButtonSkin.getDrawable("button_menu_pressed");
		menuButton = new Button(menuStyle);
        menuButton.setSize(260, 150);
		// Menu sits at one third of the width and resume at two thirds. With 260-wide buttons
		// their x is 190 and 510, and y is 270 - 50 = 220.
		menuButton.setPosition(screenWidth/3 - menuButton.getWidth()/2, screenHeight/2 - menuButton.getHeight()/3);
		menuButton.setChecked(false);
		menuButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Returning true on touch down is what lets touchUp reach this listener.
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				// The Button's own click listener toggles checked on a completed click, so
				// isChecked here means the release landed on the button. Clearing the flag keeps
				// the next press working.
				if (menuButton.isChecked()) {
					Assets.playSound(Assets.menuSound);
					menuButton.setChecked(false);
					closeScreen();
				}
			}
		});

		Skin resumeButtonSkin = new Skin();
		resumeButtonSkin.addRegions(Assets.mTextureAtlas);
		resumeButtonSkin.add("button_resume_normal", TextureRegion.class);
		resumeButtonSkin.add("button_resume_pressed", TextureRegion.class);
		ButtonStyle resumeStyle = new ButtonStyle();
		resumeStyle.up = resumeButtonSkin.getDrawable("button_resume_normal");
		resumeStyle.down = resumeButtonSkin.getDrawable("button_resume_pressed");
		resumeButton = new Button(resumeStyle);
        resumeButton.setSize(260, 150);
		resumeButton.setPosition(screenWidth*2/3 - resumeButton.getWidth()/2, screenHeight/2 - resumeButton.getHeight()/3);
		resumeButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				if (resumeButton.isChecked()) {
					// resumeGame clears the checked flag itself.
					resumeGame();
				}
			}
		});

		gameOver = new Image(Assets.mTextureAtlas.findRegion("big_button"));
		gameOver.setTouchable(Touchable.disabled); //Para que no reciba eventos de TOUCH
		gameOver.setSize(519, 270);
		// Horizontally centered: x = 480 - 259.5 = 220.5.
		gameOver.setPosition(screenWidth/2 - gameOver.getWidth()/2, 250);

        Skin restartButtonSkin = new Skin();
        restartButtonSkin.addRegions(Assets.mTextureAtlas);
        restartButtonSkin.add("button_restart_normal", TextureRegion.class);
        restartButtonSkin.add("button_restart_pressed", TextureRegion.class);
        ButtonStyle restartStyle = new ButtonStyle();
        restartStyle.up = restartButtonSkin.getDrawable("button_restart_normal");
        restartStyle.down = restartButtonSkin.getDrawable("button_restart_pressed");
        restartButton = new Button(restartStyle);
        restartButton.setSize(260, 150);
        // Puts restart to the right of the menu slot under the panel: x = 220.5 + 260 + 4 = 484.5
        // and y = 250 - 150 + 10 = 110. preFinishGame puts the menu button at x 218.5 on the same
        // row.
        restartButton.setPosition(screenWidth/2 - gameOver.getWidth()/2 + restartButton.getWidth() + 4, 250 - restartButton.getHeight() + 10);
        restartButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (restartButton.isChecked()) {
                    Assets.playSound(Assets.menuSound);
                    restartButton.setChecked(false);
                    restartGame();
                }
            }
        });

        // The stage gets all touch input; processInput reads Gdx.input directly for keys and the
        // desktop mouse.
        Gdx.input.setInputProcessor(stage);

        //CREAMOS RECARGA BALAS
        float bulletsPY = 50;
        String shellPath;
        // The shell image and size chosen per category set both the slot width and the width of
        // the whole row.
        if(selectedCategory == 1) { //SCATTER config
            shellPath = "shell";
            bulletHeight = 51.2f;
            bulletWidth = 16;
        } else if(selectedCategory == 4) { //SMG config
            shellPath = "round_223_full";
            bulletHeight = 30;
            bulletWidth = 5.1f;
        } else {  //OTHER config
            shellPath = "round_223_full";
            bulletHeight = 60;
            bulletWidth = 10.2f;
        }
        // Half the row width, used to center the row. For 8 shells 16 wide this is 64, so slots
        // start at 480 - 64 = 416 and the row spans 416 to 544.
        float pxFirstBullet = mGun.getBullets()*bulletWidth / 2;

        bulletsShadows = new Image[mGun.getBullets()];
        bulletsImages = new Image[mGun.getBullets()];

        //SHELL SHADOW CREATION
        for(int i=0; i<mGun.getBullets(); ++i) {
            float bulletSpritePX;
            // The i == 0 branch gives the same value as the general formula.
            if(i == 0) {
                bulletSpritePX = screenWidth / 2 - pxFirstBullet;
            } else {
                bulletSpritePX = screenWidth/2 - pxFirstBullet + bulletWidth * i;
            }

            Image bulletShadow = new Image(Assets.mTextureAtlas.findRegion(shellPath));
            bulletShadow.setPosition(bulletSpritePX, bulletsPY);
            bulletShadow.setSize(bulletWidth, bulletHeight);
            bulletShadow.setColor(Color.BLACK);
            // Shadows stay faint at 0.2 alpha and mark the empty slots once the shells above them
            // have flown off.
            bulletShadow.addAction(Actions.alpha(0.2f));

            bulletsShadows[i] = bulletShadow;
        }

        //SHELL CREATION
        for(int i=0; i<mGun.getBullets(); ++i) {
            float bulletSpritePX;
            if(i == 0) {
                bulletSpritePX = screenWidth / 2 - pxFirstBullet;
            } else {
                bulletSpritePX = screenWidth/2 - pxFirstBullet + bulletWidth * i;
            }

            Image bulletSprite = new Image(Assets.mTextureAtlas.findRegion(shellPath));
            bulletSprite.setPosition(bulletSpritePX, bulletsPY);
            bulletSprite.setSize(bulletWidth, bulletHeight);
            // A centered origin makes the ejection spin in disparar turn the shell around its
            // middle.
            bulletSprite.setOrigin(bulletSprite.getWidth()/2, bulletSprite.getHeight()/2);
            bulletSprite.setScaling(Scaling.fill);

            bulletsImages[i] = bulletSprite;
        }

        //RELOAD BUTTON
        reloadButton = new Actor();
        // Same left edge and size as the whole row of slots.
        reloadButton.setSize(bulletWidth*mGun.getBullets(), bulletHeight);
        reloadButton.setPosition(bulletsShadows[0].getX(), bulletsShadows[0].getY());
        reloadButton.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                recargar();
                return true;
            }
        });

		//LABELS
		LabelStyle fontStyle = new LabelStyle(Assets.font, Color.WHITE);
        LabelStyle fontStyleBig = new LabelStyle(Assets.fontBig, Color.WHITE);

		tapLabel = new Label("Tap to start!", fontStyle);
		tapLabel.setAlignment(Align.center);
		tapLabel.setPosition(screenWidth/2 - tapLabel.getWidth()/2, 300);

		scoreLabel = new Label("Score: 0", fontStyle);
		scoreLabel.setAlignment(Align.left);
		// x is taken from the viewport once, at construction; resize does not move this label.
		scoreLabel.setPosition(viewport.getViewportX()+110, screenHeight-70);

		reloadLabel = new Label("RELOAD", fontStyle);
        // Centers RELOAD on the cartridge row. The y offset differs per category because the shell
        // heights differ.
        if(selectedCategory == 1) {
            reloadLabel.setPosition(screenWidth/2 - Assets.font.getBounds("RELOAD").width / 2 - 2, bulletsPY + bulletHeight/2 - 10);
        } else if(selectedCategory == 4) {
            reloadLabel.setPosition(screenWidth/2 - Assets.font.getBounds("RELOAD").width / 2 - 2, bulletsPY + bulletHeight/2 - 15);
        } else {
            reloadLabel.setPosition(screenWidth/2 - Assets.font.getBounds("RELOAD").width / 2 - 2, bulletsPY + bulletHeight/2 - 20);
        }
        reloadLabel.setColor(Color.RED);

        resultLabel = new Label("Results", fontStyleBig);
        resultLabel.setSize(200, 30);
        resultLabel.setPosition(screenWidth / 2 - Assets.fontBig.getBounds("Results").width / 2, 460);

        resultScoreLabel = new Label("Score", fontStyle);
        resultScoreLabel.setAlignment(Align.left);
        resultScoreLabel.setPosition(280, 400);

        resultScoreLabelValue = new Label("0", fontStyle);
        resultScoreLabelValue.setAlignment(Align.right);
        resultScoreLabelValue.setY(400);

        resultAccuracyLabel = new Label("Accuracy", fontStyle);
        resultAccuracyLabel.setAlignment(Align.left);
        resultAccuracyLabel.setPosition(280, 350);

        resultAccuracyLabelValue = new Label("100%", fontStyle);
        resultAccuracyLabelValue.setAlignment(Align.right);
        resultAccuracyLabelValue.setY(350);
        
        resultHighScoreLabel = new Label("High score", fontStyle);
        resultHighScoreLabel.setAlignment(Align.left);
        resultHighScoreLabel.setColor(Color.YELLOW);
        resultHighScoreLabel.setPosition(280, 300);

        resultHighScoreLabelValue = new Label("0", fontStyle);
        resultHighScoreLabelValue.setAlignment(Align.right);
        resultHighScoreLabelValue.setColor(Color.YELLOW);
        resultHighScoreLabelValue.setY(300);

        newHighScoreLabel = new Label("New high score!!", fontStyle);
        newHighScoreLabel.setAlignment(Align.center);
        newHighScoreLabel.setColor(Color.RED);

        newHighScoreContainer = new Container<Label>(newHighScoreLabel);
        // Sized to the text's bounds with its origin at the label's center, so the scale pulse
        // grows from the middle.
        newHighScoreContainer.setSize(Assets.font.getBounds(newHighScoreLabel.getText()).width, Assets.font.getBounds(newHighScoreLabel.getText()).height);
        newHighScoreContainer.setOrigin(newHighScoreLabel.getPrefWidth()/2, newHighScoreLabel.getPrefHeight()/2);
        newHighScoreContainer.setPosition(screenWidth/2 - newHighScoreLabel.getWidth()/2, screenHeight/2 + 40);


		//TRANSITION
        transition = new Transition(screenWidth, screenHeight);
        // Not touchable, so the fade layer never swallows taps while it covers the screen.
        transition.setTouchable(Touchable.disabled);
        transitionContainer = new Container<Transition>(transition);
		transitionContainer.setVisible(true);
		transitionContainer.setTransform(true);
		
		//ADDING BASIC STRUCTURE TO STAGE
		stage.addActor(background);
		stage.addActor(tapLabel);
		stage.addActor(transitionContainer);

        //TIMER
        cuenta.scheduleTask(new Timer.Task() {

            @Override
            public void run() {

                // The timer runs apart from the stage, so this check keeps it from firing while
                // paused, on the ready screen or after time is up.
                if(state == GAME_RUNNING){
                    disparar();
                }
            }
        }, 0f, mGun.getTime());
        // Scheduled and then stopped at once. shootTouchDown starts it and shootTouchUp stops it.
        cuenta.stop();

        cuentaMirilla.scheduleTask(new Timer.Task() {

            @Override
            public void run() {

                // Keeps shrinking until the size is at or below minSpread, then stops this timer.
                // shootTouchUp and an emptied magazine start it again.
                if(mirilla.getHeight() > minSpread){
                    reducirMirilla();
                }else{

                    cuentaMirilla.stop();
                }
            }
        }, 0f, 0.05f);
        cuentaMirilla.stop();
    }
    
    /**
     * Moves the corner by half a step so the center stays put, then shrinks both sides by spread.
     * With spread 5, a 67 sight at x 100 becomes a 62 sight at x 102.5.
     */
    private void reducirMirilla(){

        mirilla.setPosition(mirilla.getX() + spread / 2, mirilla.getY() + spread / 2);
        mirilla.setSize(mirilla.getHeight() - spread, mirilla.getWidth() - spread);
        actualizarMirilla();
    }
    
    /**
     * Grows the sight by spread around the same center after each shot, but only while its size is
     * at most maxSpread. With spread 5 from 32 it goes 37, 42 … 62, 67 and then stops, and
     * reducirMirilla brings 67 back down to 32 in seven ticks.
     */
    private void ampliarMirilla(){

        if(!(mirilla.getHeight() > maxSpread)){

            mirilla.setPosition(mirilla.getX() - spread / 2, mirilla.getY() - spread / 2);
            mirilla.setSize(mirilla.getHeight() + spread, mirilla.getWidth() + spread);
            actualizarMirilla();
        }
    }
    
    /**
     * Pins each tick to the middle of its edge in the group's local coordinates, so it must run
     * after every size change. For 32 by 32 the ticks sit at left (0, 14.5), right (20, 14.5), up
     * (14.5, 20) and down (14.5, 0).
     */
    private void actualizarMirilla(){

        lineLeft.setPosition(0, mirilla.getHeight()/2 - lineLeft.getHeight()/2);
        lineRight.setPosition(mirilla.getWidth() - lineRight.getWidth(), mirilla.getHeight()/2 - lineRight.getHeight()/2);
        lineUp.setPosition(mirilla.getWidth()/2 - lineUp.getWidth()/2, mirilla.getHeight() - lineDown.getHeight());
        lineDown.setPosition(mirilla.getWidth()/2 - lineDown.getWidth()/2, 0);
    }

	/**
	 * Input is read first so that a pause or a shot this frame is seen by update, and drawing
	 * comes last.
	 */
	@Override
	public void render(float delta) {
		processInput();
		update(delta);
		draw(delta);		
	}
	
	public void update(float deltaTime)
    {
        // Caps a long frame, such as one after the app stalls, at 0.1 s so the clock and the sight
        // don't jump.
        if (deltaTime > 0.1f)
            deltaTime = 0.1f;

        switch (state) {
            case GAME_READY:
                // The first tap on the ready screen starts the round; the stage still acts this
                // frame so pending fades keep running.
                if (Gdx.input.justTouched()) {
                	state = GAME_RUNNING;
                	startGame();
                }
                stage.act(deltaTime);
                break;
            case GAME_RUNNING:
            	// Only the running state advances the clock, the shot gap and the sight; the other
            	// states just play stage actions.
            	updateRunning(deltaTime);
                break;
            case GAME_PAUSED:
                stage.act(deltaTime);
                break;
            case GAME_OVER:
            	stage.act(deltaTime);
                break;
        }
    }
	
	private void updateRunning(float delta)
    {
    	//DISPARO
		shootDelta += delta;
    	// With minShootTime 0.2, once shootTouchDown has dropped shootDelta to 0, shouldShoot
    	// stays false until 0.2 s of frames have passed.
    	if (shootDelta >= minShootTime) {
    		shootDelta = minShootTime;
    		shouldShoot = true;
    	} else {
    		shouldShoot = false;
    	}
    	
		//CLOCK
        gameTimeLapsed += delta;


        // At 15 s, 15 / 60 = 0.25 gives 90 degrees; the negative rotation turns the hand
        // clockwise.
        float porcentaje = gameTimeLapsed/timeLimit;
        float angulo = porcentaje * 360;
        // Once time is up preFinishGame takes over, but the rest of this frame still moves the
        // sight and acts the stage.
        if (gameTimeLapsed > timeLimit) {
        	state = GAME_OVER;
        	preFinishGame();
    	} else {
    		clock.setHandRotation(-angulo);
    	}
    	
    	//CONTROL MIRILLA
    	if ((mirilla.getX() >= viewport.getViewportX() && touchpad.getKnobPercentX() <= 0) || (mirilla.getRight() < viewport.getViewportRight() && touchpad.getKnobPercentX() >= 0)) {
    		// A horizontal move is allowed when pushing left with the sight not past the
    		// viewport's left edge, or pushing right with its right side short of the right edge.
    		// The check comes before the move, so one frame's step can overshoot.
    		mirilla.setX(mirilla.getX() + (touchpad.getKnobPercentX() * sightSpeed * delta));
    	}
    	// The same rule applies vertically, against 0 and the 540 screen height.
    	if ((mirilla.getY() >= 0 && touchpad.getKnobPercentY() <= 0) || (mirilla.getTop() < screenHeight && touchpad.getKnobPercentY() >= 0)) {
    		mirilla.setY(mirilla.getY() + (touchpad.getKnobPercentY() * sightSpeed * delta));
    	}
    	
    	stage.act(delta);
    }
    
    public void draw(float delta)
    {
    	// Clears the screen and then draws the stage, in every state.
    	Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        switch (state) {
            case GAME_READY:
            case GAME_RUNNING:
            case GAME_PAUSED:
            case GAME_OVER:
                stage.draw();
                break;
        }
    }
    
    /**
     * Brings back the running scene for both startGame and resumeGame. Clearing actions and
     * setting alpha to 1 undoes preFinishGame's fades. The add order sets the draw order and ends
     * with the invisible reload area on top, so taps on the cartridge row reach it.
     */
    private void addRunningActors() {
		//COMPROBAMOS QUE SE HAN QUITADO TODOS LOS ACTORES
		clock.clearActions();
		mirilla.clearActions();
		shootButton.clearActions();
    	touchpad.clearActions();
    	pauseButton.clearActions();
    	scoreLabel.clearActions();
    	reloadLabel.clearActions();

    	clock.addAction(Actions.alpha(1.0f));
    	mirilla.addAction(Actions.alpha(1.0f));
    	shootButton.addAction(Actions.alpha(1.0f));
    	touchpad.addAction(Actions.alpha(1.0f));
    	pauseButton.addAction(Actions.alpha(1.0f));
    	scoreLabel.addAction(Actions.alpha(1.0f));
    	reloadLabel.addAction(Actions.alpha(1.0f));

    	stage.addActor(background);
    	stage.addActor(target);
    	stage.addActor(clock);
    	stage.addActor(mirilla);
    	stage.addActor(shootButton);
    	stage.addActor(touchpad);
    	stage.addActor(pauseButton);
    	stage.addActor(scoreLabel);

        for(Image bulletShadow : bulletsShadows) {
            stage.addActor(bulletShadow);
        }
        for(Image bulletSprite : bulletsImages) {
            stage.addActor(bulletSprite);
        }

        stage.addActor(reloadButton);

    }
	
	private void startGame() {
		addRunningActors();
		
		// Centers the sight horizontally with its bottom one sight height above the middle: y =
		// 270 + 32 for the closed 32 sight.
		mirilla.setPosition(screenWidth/2 - mirilla.getWidth()/2, screenHeight/2 + mirilla.getHeight());
		
		target.start();
	}
	
	/**
	 * sound says whether to play the menu click, and both callers pass true. The auto-fire timer
	 * is not stopped here; its task checks the state before firing.
	 */
	private void pauseGame(boolean sound) {
		shootSound.pause();
		reloadSound.pause();
		
		if (sound) {
			Assets.playSound(Assets.menuSound);
		}

		// Removing the stage's actors takes away the whole running scene, target included, while
		// the stage's own actions, such as a reload under way, go on; resumeGame adds the same
		// actors back.
		stage.unfocusAll();
		stage.getRoot().clearChildren();
    	stage.addActor(background);
		stage.addActor(menuButton);
		stage.addActor(resumeButton);
        
        state = GAME_PAUSED;
		// The ad shows while paused, and resumeGame hides it again.
		ShootingRange.mInterface.showAd(true);
	}
	
	/**
	 * Resumes the sounds pauseGame paused, removes the pause buttons and rebuilds the running
	 * scene.
	 */
	private void resumeGame() {
		Assets.playSound(Assets.menuSound);
		shootSound.resume();
		reloadSound.resume();
		resumeButton.setChecked(false);
		resumeButton.remove();
		menuButton.remove();


		addRunningActors();
        
        state = GAME_RUNNING;
		ShootingRange.mInterface.showAd(false);
	}

	/**
	 * Fades the transition layer in over 0.33 s and resets the round while the screen is covered,
	 * then fades the layer out and hides it. The target and the sight are not reset here;
	 * startGame moves the sight on the next tap.
	 */
	private void restartGame() {
        // A rating prompt is offered after rounds that score more than 400.
        if(score > 400) {ShootingRange.mInterface.showRate();}

        stage.addActor(transitionContainer);
        transitionContainer.setVisible(true);
        transitionContainer.addAction(Actions.sequence(Actions.fadeOut(0), Actions.fadeIn(0.33f),
                Actions.delay(0.33f),
                Actions.run(new Runnable() {

                    @Override
                    public void run() {

                        score = 0; score5 = 0; score13 = 0; score63 = 0;
                        totalShots = 0; totalHits = 0; gameTimeLapsed = 0;
                        // With false, recolocarBalas snaps every shell back into its slot at once,
                        // opaque and unrotated.
                        currentBullet = mGun.getBullets();
                        recolocarBalas(false, 0);
                        scoreLabel.setText("Score: 0");
                        // Stops the pulsing banner and drops its transform; finishGame turns it
                        // back on when needed. A banner that was not shown never slid back down
                        // from preFinishGame's lift, so it goes back to where the constructor put it.
                        newHighScoreContainer.setTransform(false); newHighScoreContainer.clearActions();
                        newHighScoreContainer.setY(screenHeight/2 + 40);
                        menuButton.setPosition(screenWidth / 3 - menuButton.getWidth() / 2, screenHeight / 2 - menuButton.getHeight() / 3);

                        // Clearing the stage also drops the results actors, and the ready screen's
                        // three actors go back on.
                        stage.clear();
                        stage.addActor(background);
                        stage.addActor(tapLabel);
                        stage.addActor(transitionContainer);

                        state = GAME_READY;
                    }
                }),
                Actions.delay(0.33f),
                Actions.fadeOut(0.33f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        transitionContainer.setVisible(false);
                    }
                })));
    }
	
	/**
	 * Starts the game-over sequence. The running controls fade out over 0.5 s, then the stage
	 * switches to the results actors and finishGame runs. Each results actor is lifted 500 here
	 * and slides 500 back down, so its resting position is the same from one game to the next. The
	 * menu and restart buttons start 500 off to the sides and slide in after 1 s.
	 */
	private void preFinishGame() {
		reloadSound.stop();
		
		//PONEMOS A $GAME_OVER
		state = GAME_OVER;
		
		//ACCIONES PARA PREPARAR LA ANIMACION
		shootTouchUp();
		// Releasing the trigger just before this stops auto-fire and starts closing the sight.
		target.finish();
		gameOver.setY(gameOver.getY() + 500);
		resultLabel.setY(resultLabel.getY() + 500);
        resultScoreLabel.setY(resultScoreLabel.getY() + 500);
        resultScoreLabelValue.setY(resultScoreLabelValue.getY() + 500);
        resultAccuracyLabel.setY(resultAccuracyLabel.getY() + 500);
        resultAccuracyLabelValue.setY(resultAccuracyLabelValue.getY() + 500);
        resultHighScoreLabel.setY(resultHighScoreLabel.getY() + 500);
        resultHighScoreLabelValue.setY(resultHighScoreLabelValue.getY() + 500);
        newHighScoreContainer.setY(newHighScoreContainer.getY() + 500);


		// An absolute position that overwrites the pause-screen layout; restartGame puts the pause
		// position back.
		menuButton.setPosition(218.5f, 250 - menuButton.getHeight() + 10);
		menuButton.setX(menuButton.getX() - 500);
        restartButton.setX(restartButton.getX() + 500);


		//APLICAMOS ACCIONES
		clock.addAction(Actions.alpha(0.0f, 0.5f));
    	mirilla.addAction(Actions.alpha(0.0f, 0.5f));
    	shootButton.addAction(Actions.alpha(0.0f, 0.5f));
    	touchpad.addAction(Actions.alpha(0.0f, 0.5f));
    	pauseButton.addAction(Actions.alpha(0.0f, 0.5f));
    	scoreLabel.addAction(Actions.alpha(0.0f, 0.5f));
    	reloadLabel.addAction(Actions.alpha(0.0f, 0.5f));
        for(int i = 0; i < bulletsImages.length; i++) {
            bulletsImages[i].addAction(Actions.alpha(0.0f, 0.5f));
            bulletsShadows[i].addAction(Actions.alpha(0.0f, 0.5f));
        }
		// stage.clear drops the root's children and the root's own actions. The slide actions
		// below belong to each results actor, so they survive the actor being removed and added
		// back.
		stage.addAction(Actions.delay(.5f, Actions.run(new Runnable() {
			@Override
			public void run() {
				stage.clear();
		    	stage.addActor(background);
		    	stage.addActor(gameOver);
                stage.addActor(menuButton);
                stage.addActor(restartButton);
		    	stage.addActor(resultLabel);
		    	stage.addActor(resultScoreLabel);
		    	stage.addActor(resultScoreLabelValue);
		    	stage.addActor(resultAccuracyLabel);
		    	stage.addActor(resultAccuracyLabelValue);
		    	stage.addActor(resultHighScoreLabel);
		    	stage.addActor(resultHighScoreLabelValue);
		    	
		    	// finishGame runs only after the results actors are on the stage, since it may add
		    	// the banner on top of them.
		    	finishGame();
			}
		})));
		// Each one slides 500 down over 0.5 s starting at 0.5 s, so the panel is in place 1 s
		// after time runs out.
		gameOver.addAction(Actions.delay(.5f, Actions.moveBy(0, -500, 0.5f)));
    	resultLabel.addAction(Actions.delay(.5f, Actions.moveBy(0, -500, 0.5f)));
        resultScoreLabel.addAction(Actions.delay(.5f, Actions.moveBy(0, -500, 0.5f)));
        resultScoreLabelValue.addAction(Actions.delay(.5f, Actions.moveBy(0, -500, 0.5f)));
        resultAccuracyLabel.addAction(Actions.delay(.5f, Actions.moveBy(0, -500, 0.5f)));
        resultAccuracyLabelValue.addAction(Actions.delay(.5f, Actions.moveBy(0, -500, 0.5f)));
        resultHighScoreLabel.addAction(Actions.delay(.5f, Actions.moveBy(0, -500, 0.5f)));
        resultHighScoreLabelValue.addAction(Actions.delay(.5f, Actions.moveBy(0, -500, 0.5f)));
        newHighScoreContainer.addAction(Actions.delay(.5f, Actions.moveBy(0, -500, 0.5f)));

        menuButton.addAction(Actions.delay(1f, Actions.moveBy(500, 0, 0.5f)));
        restartButton.addAction(Actions.delay(1f, Actions.moveBy(-500, 0, 0.5f)));
	}
	
	/**
	 * Fills in the results panel, then either flags a score that fails the companion-sum check or
	 * submits, shows and saves the result.
	 */
	private void finishGame() {
		//SHOW TABLE CON ESTADISTICAS

        GameState gameState = new SaveManager().getGameState();
        // A float ratio truncated to a whole percent: 20 hits of 25 shots gives 80. With no shots,
        // 0 / 0 is NaN and the int cast gives 0.
        int accuracy = (int) ((totalHits / totalShots) * 100);

        //RESULTADOS
        resultScoreLabelValue.setText("" + score);
        resultAccuracyLabelValue.setText(accuracy + "%");
        // Shows the stored best before this round updates it.
        resultHighScoreLabelValue.setText(gameState.getMaxScore() + "");

        resultHighScoreLabel.setVisible(true);
        resultHighScoreLabelValue.setVisible(true);

        // Sizing each value to its text width lets the x positions below line up the right edges
        // at 670.
        resultScoreLabelValue.setSize(Assets.font.getBounds(resultScoreLabelValue.getText()).width, resultScoreLabelValue.getHeight());
        resultAccuracyLabelValue.setSize(Assets.font.getBounds(resultAccuracyLabelValue.getText()).width, resultAccuracyLabelValue.getHeight());
        resultHighScoreLabelValue.setSize(Assets.font.getBounds(resultHighScoreLabelValue.getText()).width, resultHighScoreLabelValue.getHeight());

		resultScoreLabelValue.setX(670 - resultScoreLabelValue.getWidth());
        // Adding the width of % pushes the sign past 670, so the digits end at the same x as the
        // other values.
        resultAccuracyLabelValue.setX(670 - resultAccuracyLabelValue.getWidth() + Assets.font.getBounds("%").width);
        resultHighScoreLabelValue.setX(670 - resultHighScoreLabelValue.getWidth());

        /////////////////////// A PARTIR DE AQUI SALVAMOS PUNTUACION, MEJOR PUNTUACION, SCORE, ETC

        /////////////// ANTI-CHEAT SYSTEM ///////////////

        if(score != score5/5 || score != score13/13 || score != score63/63) {
            // The check uses integer division: with score 57, score13 must be 741 (57 × 13). A
            // score changed without its three companions fails all three comparisons, and nothing
            // is saved.
            newHighScoreLabel.setText("Cheats detected!!");
            resultHighScoreLabel.setVisible(false);
            resultHighScoreLabelValue.setVisible(false);
            ShootingRange.mInterface.sendEvent("Cheats detected");
			// Transform must be on for the container's scale actions to show; restartGame turns it
			// off again.
			stage.addActor(newHighScoreContainer); newHighScoreContainer.setTransform(true);
			newHighScoreContainer.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.6f), Actions.scaleTo(1.0f, 1.0f, 0.6f))));
        } else {
            //ENVIAR ESTADISTICAS A GPGS
            if (game.mInterface.getSignedInGPGS()) {
                // This only runs when signed in. The first achievement is unlocked for every
                // finished round that passes the check, and the rest at 250, 500, 1000, 1500 and
                // 2000 points.
                game.mInterface.submitScore(selectedCategory, score);
                game.mInterface.unlockAchievement("YOUR_ACHIEVEMENT_ID_1");
                if (score >= 250) {
                    game.mInterface.unlockAchievement("YOUR_ACHIEVEMENT_ID_2");
                }
                if (score >= 500) {
                    game.mInterface.unlockAchievement("YOUR_ACHIEVEMENT_ID_3");
                }
                if (score >= 1000) {
                    game.mInterface.unlockAchievement("YOUR_ACHIEVEMENT_ID_4");
                }
                if (score >= 1500) {
                    game.mInterface.unlockAchievement("YOUR_ACHIEVEMENT_ID_5");
                }
                if (score >= 2000) {
                    game.mInterface.unlockAchievement("YOUR_ACHIEVEMENT_ID_6");
                }
            }
            // Compared before setMaxScore below, so the stored best here is still the old one.
            if (score > gameState.getMaxScore()) {
                resultHighScoreLabel.setVisible(false);
                resultHighScoreLabelValue.setVisible(false);
                stage.addActor(newHighScoreContainer); newHighScoreContainer.setTransform(true);
                newHighScoreContainer.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.6f), Actions.scaleTo(1.0f, 1.0f, 0.6f))));
            }

            // Plays, best and total are saved only for rounds that pass the check, and
            // checkUnlocks runs after the save.
            gameState.increaseGamePlays();
            gameState.setMaxScore(GunData.getGunCategory(mGun), score); //Mejor puntuación por categoría
            gameState.setTotalScore(GunData.getGunCategory(mGun), score); //Score actualizado en cada Save

            SaveManager saveManager = new SaveManager();
            saveManager.saveToJson(gameState);
            saveManager.checkUnlocks();
        }
	}
	
	/**
	 * BACK or ESCAPE pauses a running round and otherwise leaves for the menu. Everything after
	 * that is desktop-only mouse and keyboard control.
	 */
	private void processInput() {
		if (Gdx.input.isKeyJustPressed(Input.Keys.BACK) || Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE)) {
			if (state == GAME_RUNNING) {
				pauseGame(true);
			} else {
                closeScreen();
			}
		}
        if(Gdx.app.getType() == Application.ApplicationType.Desktop) {
            //RATON
            Vector3 touchPoint = new Vector3();
            // Turns the mouse's window position into stage coordinates.
            stage.getViewport().unproject(touchPoint.set(Gdx.input.getX(), Gdx.input.getY(), 0));
            //RECARGA
            if (Gdx.input.isKeyJustPressed(Input.Keys.R)) {
                // R reloads just as a tap on the cartridge row does.
                recargar();
            }
            //DISPARO
            // On desktop only the upper half, y above 270 of 540, steers and fires with the mouse,
            // so the lower half keeps the on-screen controls usable.
            boolean raton = touchPoint.y > 270;

            //MIRILLA
            if (raton) {
                mirilla.setPosition(touchPoint.x - mirilla.getWidth() / 2, touchPoint.y - mirilla.getHeight() / 2);
            }
            //DISPARO
            if (((Gdx.input.justTouched() && raton) || Gdx.input.isKeyPressed(Input.Keys.SPACE))) {
                // A fresh click in the upper half, or space held down, fires. The shooting flag
                // makes a hold call shootTouchDown only once, and setChecked mirrors the press on
                // the on-screen button.
                if (!shooting) {
                    shootButton.setChecked(true);
                    shooting = true;
                    shootTouchDown();
                }
            } else if (!Gdx.input.isTouched() && !shootButton.isPressed()) {
                // With nothing touched and the on-screen button not held, this releases the
                // trigger, and it does so on every such frame.
                shooting = false;
                shootTouchUp();
            }

        }
	}
	
	/**
	 * Refuses the press when shells are left but the gap since the last shot is too short, during
	 * a reload (button disabled), or outside a running round. Otherwise an empty magazine just
	 * clicks; a loaded gun either fires once or starts the auto-fire timer, and the sight stops
	 * closing.
	 */
	private void shootTouchDown() {
		if ((currentBullet > 0 && !shouldShoot) || shootButton.isDisabled() || state != GAME_RUNNING) {
			//NO DISPARAR
		} else {
            // Starts the gap count again; from the capped value this leaves 0.
            shootDelta -= minShootTime;
            if (currentBullet > 0) {
                cuentaMirilla.stop();
                if (mGun.getTime() > 0) {
                    cuenta.start();
                } else {
                    disparar();
                }
            } else {
                Assets.playSound(Assets.emptySound);
            }
        }
	}
	
	/**
	 * Stops auto-fire and starts closing the sight. recargar and preFinishGame also call it to
	 * release the trigger.
	 */
	private void shootTouchUp() {
        cuenta.stop();
		cuentaMirilla.start();
		shootButton.setChecked(false);
	}
	
	/**
	 * Spends one round and, if there was one, works out the impact, scores it, grows the sight and
	 * throws out the spent shell. shootTouchDown calls it for single-shot guns and the cuenta
	 * timer for auto-fire. The decrement comes first, so the timer can drive currentBullet below
	 * zero.
	 */
	private void disparar() {
		currentBullet--;
		if (currentBullet >= 0) {
			// Guns with a minimum shot time hold shouldShoot false for that long through a stage
			// action, on top of the frame count in updateRunning.
			if (mGun.getMinShootTime() > 0) {
				shouldShoot = false;
				stage.addAction(Actions.delay(mGun.getMinShootTime(), Actions.run(new Runnable() {
					
					@Override
					public void run() {
						shouldShoot = true;
					}
				})));
			}


			totalShots++;

			float pxCentroMirilla = mirilla.getX() + mirilla.getWidth() / 2, pyCentroMirilla = mirilla.getY() + mirilla.getHeight() / 2;
			float pxCentroTarget = target.getX() + target.getWidth() / 2, pyCentroTarget = target.getY() + target.getHeight() / 2;
			float holeSize = target.getHeight() / 15;

			//PUNTO RANDOM DENTRO DE LA MIRILLA
			float random1 = MathUtils.random(), random2 = MathUtils.random();
			// Sorting the two uniforms so that random1 <= random2 gives a point at distance
			// random2·radius and angle 2π·random1/random2 inside the disc. For random1 0.25,
			// random2 0.5 and radius 20, the distance is 10 at angle π, so the impact lands 10 px
			// left of the sight center.
			if (random2 < random1) {
				float swap = random1;
				random1 = random2;
				random2 = swap;
			}

			// 12 px in from the sight edge, which is the tick length; for a 67 sight this is 21.5.
			float radius = mirilla.getHeight() / 2 - 12;
			float randomXPoint = random2 * radius * MathUtils.cos(MathUtils.PI2 * random1 / random2);
			float randomYPoint = random2 * radius * MathUtils.sin(MathUtils.PI2 * random1 / random2);

			float impactXPoint = pxCentroMirilla + randomXPoint, impactYPoint = pyCentroMirilla + randomYPoint;

			// A fully closed sight always hits dead center.
			if (mirilla.getHeight() <= minSpread) { //Mirilla cerrada: impacto en el centro
				impactXPoint = pxCentroMirilla;
				impactYPoint = pyCentroMirilla;
			}

			// A hole is made only inside the target's box, shrunk by 1 px on each side, and only
			// while the target is visible.
			float limiteDerecha = target.getX() + target.getWidth() - 1, limiteIzquierda = target.getX() + 1, limiteArriba = target.getY() + target.getHeight() - 1, limiteAbajo = target.getY() + 1;
			if (target.isVisible() && (impactXPoint > limiteIzquierda && impactXPoint < limiteDerecha) && (impactYPoint < limiteArriba && impactYPoint > limiteAbajo) && impactYPoint < target.getTop()) {

				final Image newHole = new Image();
				newHole.setSize(holeSize, holeSize);
				newHole.setOrigin(holeSize / 2, holeSize / 2);
				newHole.setRotation(MathUtils.random(0, 360));
				if (MathUtils.random(0, 1) == 0) {
					newHole.setDrawable(new TextureRegionDrawable(Assets.mTextureAtlas.findRegion("hole1")));
				} else {
					newHole.setDrawable(new TextureRegionDrawable(Assets.mTextureAtlas.findRegion("hole2")));
				}
				
				Vector2 coordinates = new Vector2(impactXPoint, impactYPoint);
				// Holes are children of the target, so the stage point is turned into the target's
				// own coordinates.
				Vector2 localCoordinates = target.parentToLocalCoordinates(coordinates);
				newHole.setPosition(localCoordinates.x - holeSize / 2, localCoordinates.y - holeSize / 2);

				target.addActor(newHole);

				//PUNTOS
				float distancia = (float) Math.sqrt(Math.pow((impactXPoint - pxCentroTarget), 2) + Math.pow((impactYPoint - pyCentroTarget), 2));
				// Points go by ring, splitting the half height into 10 bands. For a target 200
				// tall and 200 wide the bands are 10 px, so an impact 25 px from the center scores
				// 10 - floor(2.5) = 8 and one at 99 px scores 1. Past half the width the shot
				// leaves a hole but scores no points.
				float distanciaEntrePuntos = (target.getHeight() / 2) / 10;
				if (target.isVisible() && distancia < target.getWidth()/2) {
					// Only scoring hits count toward accuracy.
					totalHits++;
					int points = (int) (10 - Math.floor(distancia / distanciaEntrePuntos));
					score += points;
                    score5 += points*5;
                    score13 += points*13;
                    score63 += points*63;
					scoreLabel.setText("Score: " + score);
				}
			}
			// The sound and the sight growth happen for every fired round, hit or miss.
			shootSound.play();
			ampliarMirilla();

			//ANIMACION
			boolean prefAnim = true;
			if (prefAnim) { //Con animación
				if(selectedCategory != 1) {
					// currentBullet was already decremented, so it now indexes the slot just
					// fired. With 8 rounds the first shot empties slot 7, so the magazine empties
					// right to left.
					bulletsImages[currentBullet].setDrawable(new TextureRegionDrawable(Assets.mTextureAtlas.findRegion("round_223_shooted")));
				}
				// The shell hops up 20 to 50 px, drops 200 px and drifts up to 50 px sideways
				// while spinning against its drift.
				float moveToX = MathUtils.random(-50, 50), rotateTo;
				if (moveToX > 0) {
					rotateTo = MathUtils.random(-360, -1);
				} else {
					rotateTo = MathUtils.random(1, 360);
				}
				bulletsImages[currentBullet].addAction(Actions.parallel(
						Actions.sequence(
								Actions.moveBy(0, MathUtils.random(20, 50), 0.2f, Interpolation.exp5Out),
								Actions.moveBy(0, -200, 0.3f, Interpolation.exp5In)),
						Actions.moveBy(moveToX, 0f, 0.6f), Actions.rotateBy(rotateTo, 0.6f)));
			} else {
				bulletsImages[currentBullet].setY(bulletsImages[currentBullet].getY() - 200);
			}


			//VIBRACION
			boolean prefVibrar = false;
			if (prefVibrar) {
				Gdx.input.vibrate(50);
			}

			// On the last round the sight starts closing, the empty slots pulse, and RELOAD shows
			// after 3 s. That delay rides on scoreLabel, so recargar's scoreLabel.clearActions
			// cancels it if the player reloads first.
			if (currentBullet == 0) {
				cuentaMirilla.start();
				for (int i = 0; i < mGun.getBullets(); i++) {
                    bulletsShadows[i].addAction(Actions.forever(Actions.sequence(Actions.alpha(0.5f, 0.5f), Actions.alpha(0.2f, 0.5f))));
                }
                scoreLabel.addAction(Actions.delay(3.0f, Actions.run(new Runnable() {
                    @Override
                    public void run() {

                        // Z index 3 puts the label low among the root's children, so the actors
                        // after it are drawn over it.
                        stage.addActor(reloadLabel); reloadLabel.setZIndex(3);
                    }
                })));
			}
		} else if (currentBullet == -1) {
			// Only the first pull past empty clicks. Further timer ticks lower the count silently
			// until recargar sets it back to 0.
			Assets.playSound(Assets.emptySound);
		}
	}
	
	/**
	 * Reloads unless the magazine is full or a reload is already running, since the shoot button
	 * stays disabled for a reload's length. Shotguns refill one shell at a time with a per-shell
	 * time, and every other gun refills at once with the gun's reload time. Either way, a Timer
	 * marks the magazine full and turns shooting back on after reloadTime.
	 */
	private void recargar() { //Recargar con un hilo aparte
		if (currentBullet != mGun.getBullets() && !shootButton.isDisabled()) {
			shootTouchUp(); //Dejar de apretar shoot si se pulsa recargar

			shootButton.setDisabled(true);
			// A negative count left by auto-fire past empty is treated as 0.
			if (currentBullet < 0) {
				currentBullet = 0;
			}
			
			float reloadTime = mGun.getReloadTime();

            //AL RECARGAR UN SHOTGUN PMD HAY QUE CALCULAR MANUALMENTE EL TIEMPO DE RECARGA
            if(selectedCategory == 1 && selectedGun <= 3) { //Scatter y bullet time diferente para cada bala (Si es Shotgun)
                // Example with 8 shells at 0.5 s each and 5 left: 3 shells take 1.5 s. If all 8
                // are gone, gun 2 adds a 0.6 s pump for 4.6 s in total, and the pump sound plays
                // at 8 × 0.5 + 0.1 = 4.1 s.
                int wastedShells = mGun.getBullets()-currentBullet;//Shells a recargar = Balas a recargar
                reloadTime = mGun.getReloadTime() * wastedShells;
                if(wastedShells == mGun.getBullets()) { //ReloadTime + Pump
                    float pumpTime = 0;
                    if(selectedGun <= 1) {
                        pumpTime = 0.5f;
                    } else if(selectedGun == 2) {
                        pumpTime = 0.6f;
                    } else if(selectedGun == 3) {
                        pumpTime = 0.7f;
                    }
                    reloadTime += pumpTime;
                    stage.addAction(Actions.sequence(Actions.delay(reloadTime - pumpTime + 0.1f), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            pumpSound.play();
                        }
                    })));
                }

                // One shell per 0.5 s regardless of getReloadTime(). Each step animates the next
                // slot, so the refill runs left to right from the first empty slot; the Timer below,
                // which may come first, marks the magazine full.
                final int firstShell = currentBullet;
                stage.addAction(Actions.repeat(wastedShells, Actions.sequence(Actions.run(new Runnable() {
                    private int shell = firstShell;

                    @Override
                    public void run() {
                        reloadSound.play();
                        reloadShell(shell++);
                    }
                }), Actions.delay(0.5f)))); //Delay entre cada bala de la recarga

                // Stops the empty-slot pulsing and puts the shadows back to their faint alpha.
                prepararShells();//Activar shells para recargar de una en una

            } else {
                reloadSound.play();
                // All rounds drop below the row and rise back together, timed to land as
                // reloadTime ends.
                recolocarBalas(true, reloadTime);
            }
			
			// Cancels the pending RELOAD label and removes it if it is already shown.
			scoreLabel.clearActions();
			reloadLabel.remove();
			
			// This Timer is independent of stage actions, so the magazine is refilled after
			// reloadTime whatever the screen is showing.
			new Timer().scheduleTask(new Timer.Task() {
				
				@Override
				public void run() {
					currentBullet = mGun.getBullets();
					shootButton.setDisabled(false);
				}
			}, reloadTime);
		}
	}

    /**
     * Resets every slot to a full, unrotated, opaque shell over its shadow, with any pulsing
     * stopped. With animado false the shells snap into place. With true, each shell first drops
     * 200 + 4i px below its slot, and a timer later slides them up, each taking a little longer
     * than the one before, so the last lands at about rTime.
     */
    private void recolocarBalas(boolean animado, float rTime) {
        for (int i = 0; i < mGun.getBullets(); i++) {
            bulletsShadows[i].clearActions();
            bulletsShadows[i].addAction(Actions.alpha(0.2f));
            bulletsImages[i].clearActions();
            bulletsImages[i].addAction(Actions.alpha(1.0f));
            if (selectedCategory == 1) {
                bulletsImages[i].setDrawable(new TextureRegionDrawable(Assets.mTextureAtlas.findRegion("shell")));
            } else {
                bulletsImages[i].setDrawable(new TextureRegionDrawable(Assets.mTextureAtlas.findRegion("round_223_full")));
            }
            bulletsImages[i].addAction(Actions.rotateTo(0));

            if (animado) {
                // moveTo without a duration moves the shell at once, on the next act.
                bulletsImages[i].addAction(Actions.moveTo(bulletsShadows[i].getX(), bulletsShadows[i].getY() - 200 - (i * 4)));
            } else {
                bulletsImages[i].setPosition(bulletsShadows[i].getX(), bulletsShadows[i].getY());
            }
        }
        if (animado) {
            // Example with 30 rounds and rTime 2: the slide starts at 2 - (0.5 + 0.9) = 0.6 s, and
            // slot 29 takes 0.5 + 0.87 = 1.37 s, landing at 1.97 s.
            new Timer().scheduleTask(new Timer.Task() {

                @Override
                public void run() {

                    for (int i = 0; i < mGun.getBullets(); i++) {
                        bulletsImages[i].addAction(Actions.moveTo(bulletsShadows[i].getX(), bulletsShadows[i].getY(), 0.5f + (0.03f * i), Interpolation.exp5Out));
                    }
                }
            }, rTime - (0.5f + (0.03f * mGun.getBullets())));
        }
    }

    /**
     * Stops any pulse on the shadows and sets their alpha straight to 0.2, since the
     * shell-by-shell refill leaves them as they are.
     */
    private void prepararShells() { //Para recarga individual
        for(int i=0; i<mGun.getBullets(); ++i) {
            bulletsShadows[i].clearActions();
            bulletsShadows[i].getColor().a = 0.2f;
        }
    }


    /**
     * Clears the slot's flight actions, turns the shell upright, puts it 120 px below its shadow
     * and slides it up over 0.3 s. The instant actions apply in order on the next act, before the
     * slide moves it.
     */
    private void reloadShell(int pos) { //Animacion de recargar una sola shell
        bulletsImages[pos].clearActions();
        bulletsImages[pos].addAction(Actions.rotateTo(0));
        bulletsImages[pos].addAction(Actions.moveTo(bulletsShadows[pos].getX(), bulletsShadows[pos].getY()-120));
        bulletsImages[pos].addAction(Actions.moveTo(bulletsShadows[pos].getX(), bulletsShadows[pos].getY(), 0.3f, Interpolation.exp5Out));
    }

    /**
     * Places the on-screen controls from the viewport's left edge and width, then updates the
     * viewport with the camera centered.
     */
    @Override
	public void resize(int width, int height) {
        // On desktop, each resize makes a fresh VirtualViewport for the fixed 960 by 540 world.
        if(Gdx.app.getType() == Application.ApplicationType.Desktop) {
            //Para evitar resizes
            viewport = new VirtualViewport(screenWidth, screenHeight, cam);
            stage.setViewport(viewport);
        }

        // The touchpad sits 14 px left of the viewport edge (x + 50 - 64) and 14 px below the
        // bottom, and the shoot button sits 178 px in from the right edge, 50 up. The clock and
        // pause button go along the top.
        touchpad.setPosition(viewport.getViewportX()+50-64, -14);
		shootButton.setPosition(viewport.getViewportX()+viewport.getViewportWidth()-178, 50);
		
		clock.setPosition(viewport.getViewportX()+14, 442);
		pauseButton.setPosition(viewport.getViewportX()+viewport.getViewportWidth()-104, 436);

		// A resize during play removes the tap prompt if it is still on the stage.
		if (state == GAME_RUNNING) {
			tapLabel.remove();
		}
		
		stage.getViewport().update(width, height, true);
	}

	@Override
	public void show() {
		// Catching BACK lets processInput turn it into a pause or a return to the menu.
		Gdx.input.setCatchBackKey(true);
		// The fade layer starts visible: it snaps opaque, holds for 0.1 s, fades out over 0.25 s
		// and is then hidden so it no longer draws.
		transitionContainer.addAction(Actions.sequence(Actions.fadeIn(0), Actions.delay(0.1f),  Actions.fadeOut(0.25f), Actions.run(new Runnable() {

            @Override
            public void run() {

                transitionContainer.setVisible(false);
            }
        })));
	}

	@Override
	public void hide() {
	}

	/**
	 * Sending the app to the background ends the round and returns to the menu.
	 */
	@Override
	public void pause() {
        closeScreen();
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
		stage.dispose();
		stageBatch.dispose();
		shootSound.dispose();
		reloadSound.dispose();
		// pumpSound stays null for guns that have no pump.
		if (pumpSound != null) {
			pumpSound.dispose();
		}
		cuenta.stop();
	}

    /**
     * Fades to black over 0.25 s plus a 0.1 s hold, then shows an interstitial and switches to a
     * new MainMenuScreen. The transition layer is added again so it draws over everything else.
     */
    private void closeScreen() {
        stage.addActor(transitionContainer);
        // Stops any shot or reload sound that is still playing.
        shootSound.stop();
        reloadSound.stop();

        transitionContainer.setVisible(true);
        transitionContainer.addAction(Actions.sequence(Actions.fadeOut(0), Actions.fadeIn(0.25f),
                Actions.delay(0.1f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        ShootingRange.mInterface.showInterstitial();
                        game.setScreen(new MainMenuScreen(game));
                        // Disposed after this frame, which still draws the stage.
                        Gdx.app.postRunnable(GameScreen.this::dispose);
                    }
                })));
    }
}
