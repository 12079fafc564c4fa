/*
 * Collects numbered variants of one sound from a Level and plays one at a time at the volume set
 * in preferences. Names tried are soundName.ogg, then soundName1.ogg up to soundName31.ogg.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;

import java.util.ArrayList;
import java.util.Random;

public class MultiSound {
	Random mRandom = new Random();
	ArrayList<Sound> mSounds = new ArrayList<Sound>();
	Preferences mPrefs = App.getPreferences();
	
	public MultiSound(Level level, String soundName) {
		// A missing base name is skipped, but the first missing numbered variant ends the search.
		// For example, with only x1 and x2 present, the list holds those two.
		for (int i = 0; i < 32; i++) {
			Sound sound = null;
			if (i == 0) {
				sound = level.sounds.get(soundName + ".ogg");
			} else {
				sound = level.sounds.get(soundName + i + ".ogg");
			}
			
			if (sound != null)
				mSounds.add(sound);
			else if (i > 0)
				return;
		}
	}
	
	public boolean isEmpty() {
		return mSounds.isEmpty();
	}
	
	public void play() {
		if (mSounds.size() == 0)
			return;
		
		// Picks uniformly among the loaded variants.
		play(mRandom.nextInt(mSounds.size()));
	}

	public void play(int i) {
		if (mSounds.size() == 0)
			return;

		// Read on every play so volume changes apply at once; 50 gives 0.5 times
		// App.VOLUME_FACTOR, and 0 skips playing altogether.
		int globalVolume = mPrefs.getInteger("soundVolume", 100);
		if (globalVolume != 0) {
			// The index wraps by modulo, so play(3) on two sounds plays index 1.
			Sound sound = mSounds.get(i % mSounds.size());
			long id = sound.play();
			sound.setVolume(id, globalVolume / 100.0f * App.VOLUME_FACTOR);
		}
	}
}
