package gpr.apps.shootingrange;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

/** libGDX's built-in font, with the laid-out size of a text that GameScreen places its labels by. */
public class GameFont extends BitmapFont {

	private final GlyphLayout bounds = new GlyphLayout();

	public GameFont(float scale) {
		getData().setScale(scale);
	}

	/** The size of the text in this font; the instance is reused by the next call. */
	public GlyphLayout getBounds(CharSequence text) {
		bounds.setText(this, text);
		return bounds;
	}
}
