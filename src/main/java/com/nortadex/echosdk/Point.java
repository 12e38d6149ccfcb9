/*
 * A mutable pair of float coordinates with package and subclass access; EchossLayout uses it to
 * pass the stamp centre to StampEffectDialog.
 */
package com.nortadex.echosdk;

public class Point {

	private float posX;
	private float posY;

	static {
		new Point(0.0f, 0.0f);
	}

	protected Point() {
		super();
	}

	protected Point(float x, float y) {
		super();
		posX = x;
		posY = y;
	}

	protected final float getPosX() {
		return posX;
	}

	protected final void setPosX(float x) {
		posX = x;
	}

	protected final float getPosY() {
		return posY;
	}

	protected final void setPosY(float y) {
		posY = y;
	}
}
