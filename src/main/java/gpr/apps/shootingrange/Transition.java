package gpr.apps.shootingrange;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

/** The black cover that fades over the whole screen between screens and rounds. */
public class Transition extends Actor {

	private final TextureRegion cover = Assets.mTextureAtlas.findRegion("transition");

	public Transition(float width, float height) {
		setSize(width, height);
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// The unsized Container that holds the cover lays it out off-centre, so it is drawn from the
		// origin of that Container, which stands at the stage's origin, rather than from its own x, y.
		Color color = getColor();
		batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
		batch.draw(cover, 0, 0, getWidth(), getHeight());
	}
}
