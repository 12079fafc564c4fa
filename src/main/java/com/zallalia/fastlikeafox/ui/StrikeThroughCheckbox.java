/*
 * A text button that draws a horizontal bar across its middle while unchecked, sized to 80% of the
 * button width and centred in it.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

class StrikeThroughCheckbox extends TextButton {

	Image mStrikeThroughImage;

	public StrikeThroughCheckbox(String text, GameSkin skin) {
		super(text, skin);
		mStrikeThroughImage = new Image(skin.horizontalBar());
		addActor(mStrikeThroughImage);
		// The first update is deferred with postRunnable, so it uses the size the button has by
		// the next frame.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				updateState();
			}
		});
 	}

	public void updateState() {
		mStrikeThroughImage.setVisible(!isChecked());
		mStrikeThroughImage.setWidth(0.8f * getWidth());
		mStrikeThroughImage.setPosition(getWidth() / 2 - mStrikeThroughImage.getWidth() / 2, getHeight() / 2 - mStrikeThroughImage.getHeight() / 2);
	}

	/**
	 * Each call refreshes the bar's visibility, width and position.
	 */
	@Override
	public void setChecked(boolean isChecked) {
		super.setChecked(isChecked);
		updateState();
	}
}
