package gpr.apps.shootingrange;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.utils.viewport.Viewport;

/**
 * Keeps the virtual height and follows the window's aspect in width, with the camera centred on the
 * virtual area, so a wider window shows more at both sides and a narrower one less.
 */
public class VirtualViewport extends Viewport {

	private final float virtualWidth, virtualHeight;

	public VirtualViewport(float virtualWidth, float virtualHeight, Camera camera) {
		this.virtualWidth = virtualWidth;
		this.virtualHeight = virtualHeight;
		setWorldSize(virtualWidth, virtualHeight);
		setCamera(camera);
	}

	@Override
	public void update(int screenWidth, int screenHeight, boolean centerCamera) {
		setScreenBounds(0, 0, screenWidth, screenHeight);
		setWorldSize(virtualHeight * screenWidth / screenHeight, virtualHeight);
		apply(false);
		if (centerCamera) {
			getCamera().position.set(virtualWidth / 2, virtualHeight / 2, 0);
			getCamera().update();
		}
	}

	/** The left edge of the visible world. */
	public float getViewportX() {
		return (virtualWidth - getWorldWidth()) / 2;
	}

	public float getViewportWidth() {
		return getWorldWidth();
	}

	public float getViewportRight() {
		return getViewportX() + getWorldWidth();
	}
}
