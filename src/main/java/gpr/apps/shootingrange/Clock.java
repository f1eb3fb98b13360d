/*
 * Draws a round clock face with a hand that pivots at the face's centre; callers turn it through
 * setHandRotation.
 */
package gpr.apps.shootingrange;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

/** The round's clock: a face with one hand turning about its centre. */
public class Clock extends Group {

	private static final float SIZE = 84, HAND_WIDTH = 4;

	private final Image hand = new Image(Assets.mTextureAtlas.findRegion("clock_hand"));

	public Clock() {
		setSize(SIZE, SIZE);
		Image face = new Image(Assets.mTextureAtlas.findRegion("clock_face"));
		face.setSize(SIZE, SIZE);
		addActor(face);
		// The hand starts pointing straight up from the centre and stops 6 short of the rim: with
		// SIZE 84 it spans x 40 to 44 and y 42 to 78.
		hand.setBounds(SIZE / 2 - HAND_WIDTH / 2, SIZE / 2, HAND_WIDTH, SIZE / 2 - 6);
		// The pivot is the hand's bottom middle, which sits on the face's centre (42, 42), so
		// rotating it sweeps the hand round the dial.
		hand.setOrigin(HAND_WIDTH / 2, 0);
		addActor(hand);
	}

	public void setHandRotation(float degrees) {
		// Rotation follows scene2d, with positive values counter-clockwise, so a clockwise sweep
		// uses negative degrees. RoundTest expects -90 a quarter of the way through the round.
		hand.setRotation(degrees);
	}
}
