package gpr.apps.shootingrange;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/** The paper target; GameScreen adds the holes of a round to it. */
public class Target extends Group {

	private static final float SIZE = 240;

	private final Image paper = new Image(Assets.mTextureAtlas.findRegion("target"));

	public Target() {
		// Centred above the middle of the 960x540 screen, where the sight starts and the mouse aims.
		setBounds(480 - SIZE / 2, 285, SIZE, SIZE);
		paper.setSize(SIZE, SIZE);
		addActor(paper);
	}

	/** Shows the target in place with the last round's holes gone. */
	public void start() {
		clearChildren();
		addActor(paper);
		setVisible(true);
	}

	/** Hides the target at the round's end. */
	public void finish() {
		setVisible(false);
	}
}
