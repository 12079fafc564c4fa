/*
 * Holds a finished run as parallel flat arrays and moves it to and from JSON. save writes each
 * array under a fixed key and stores animations by name. load reads them back, keeping the names
 * in animationNames and leaving animations full of nulls until prepareToPlay resolves them against
 * a SkeletonData. The static load picks internal files on WebGL and local files elsewhere, and
 * returns null if the file is missing or reading fails.
 */
package com.zallalia.fastlikeafox;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.SkeletonData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class ShadowRecording {

	/**
	 * Filled only by load. prepareToPlay sets it to null, which makes later calls do nothing. For
	 * recordings built by ShadowRecorder it stays empty.
	 */
	ArrayList<String> animationNames = new ArrayList<String>();
	
	public long[] times;
	public float[] transforms;
	public float[] animationSpeeds;
	/**
	 * The lowest bit of each value is the loop flag set by ShadowRecorder.
	 */
	public long[] animationTimes;
	public Animation[] animations;
	/**
	 * Zero means a set event; any other value is the delay of an add event.
	 */
	public float[] animationDelays;
	
	/**
	 * Keys may come in any order and unknown keys are skipped. A key missing from the JSON leaves
	 * its array null. Values are gathered in lists first because array lengths are not known until
	 * each JSON array ends.
	 */
	public void load(JsonReader i) throws IOException {
		i.beginObject();
		while (i.hasNext()) {
			String name = i.nextName();

			if (name.equals("times")) {
				ArrayList<Long> data = new ArrayList<Long>();
				i.beginArray();
				while (i.hasNext()) {
					data.add(i.nextLong());
				}
				i.endArray();
				times = new long[data.size()];
				for (int j = 0; j < data.size(); ++j) {
					times[j] = data.get(j);
				}
			} else if (name.equals("transforms")) {
				ArrayList<Float> data = new ArrayList<Float>();
				i.beginArray();
				while (i.hasNext()) {
					data.add((float)i.nextDouble());
				}
				i.endArray();
				transforms = new float[data.size()];
				for (int j = 0; j < data.size(); ++j) {
					transforms[j] = data.get(j);
				}
			} else if (name.equals("animationSpeeds")) {
				ArrayList<Float> data = new ArrayList<Float>();
				i.beginArray();
				while (i.hasNext()) {
					data.add((float)i.nextDouble());
				}
				i.endArray();
				animationSpeeds = new float[data.size()];
				for (int j = 0; j < data.size(); ++j) {
					animationSpeeds[j] = data.get(j);
				}
			} else if (name.equals("animationTimes")) {
				ArrayList<Long> data = new ArrayList<Long>();
				i.beginArray();
				while (i.hasNext()) {
					data.add(i.nextLong());
				}
				i.endArray();
				animationTimes = new long[data.size()];
				for (int j = 0; j < data.size(); ++j) {
					animationTimes[j] = data.get(j);
				}
			} else if (name.equals("animations")) {
				i.beginArray();
				while (i.hasNext()) {
					animationNames.add(i.nextString());
				}
				i.endArray();
				// Only the names are known at this point, so the array is sized to match but left
				// null.
				animations = new Animation[animationNames.size()];
			} else if (name.equals("animationDelays")) {
				ArrayList<Float> data = new ArrayList<Float>();
				i.beginArray();
				while (i.hasNext()) {
					data.add((float)i.nextDouble());
				}
				i.endArray();
				animationDelays = new float[data.size()];
				for (int j = 0; j < data.size(); ++j) {
					animationDelays[j] = data.get(j);
				}
			} else {
				i.skipValue();
			}
		}
		i.endObject();
	}
	
	/**
	 * findAnimation returns null for a name the skeleton lacks, and that null is stored as is.
	 * This must run before playback, since ShadowPlayer passes these entries to the animation
	 * state.
	 */
	public void prepareToPlay(SkeletonData skeletonData) {
		if (animationNames != null) {
			for (int i = 0; i < animationNames.size(); ++i) {
				animations[i] = skeletonData.findAnimation(animationNames.get(i));
			}
			animationNames = null;
		}
	}
	
	/**
	 * Requires all six arrays to be non-null and every animation resolved, since each entry's
	 * getName is called.
	 */
	public void save(JsonWriter o) throws IOException {
		o.beginObject();
		
		o.name("times");
		o.beginArray();
		for (int i = 0; i < times.length; ++i) {
			o.value(times[i]);
		}
		o.endArray();
		
		o.name("transforms");
		o.beginArray();
		for (int i = 0; i < transforms.length; ++i) {
			o.value(transforms[i]);
		}
		o.endArray();
		
		o.name("animationSpeeds");
		o.beginArray();
		for (int i = 0; i < animationSpeeds.length; ++i) {
			o.value(animationSpeeds[i]);
		}
		o.endArray();
		
		o.name("animationTimes");
		o.beginArray();
		for (int i = 0; i < animationTimes.length; ++i) {
			o.value(animationTimes[i]);
		}
		o.endArray();

		o.name("animations");
		o.beginArray();
		for (int i = 0; i < animations.length; ++i) {
			o.value(animations[i].getName());
		}
		o.endArray();

		o.name("animationDelays");
		o.beginArray();
		for (int i = 0; i < animationDelays.length; ++i) {
			o.value(animationDelays[i]);
		}
		o.endArray();

		o.endObject();
	}
	
	public void save(String path) {
        try {
        	// write(false) truncates any existing file. Errors are only printed, so callers get no
        	// failure signal.
        	OutputStream os = Gdx.files.local(path).write(false);
            JsonWriter out = new JsonWriter(new OutputStreamWriter(new BufferedOutputStream(os)));
            save(out);
            // Flushing first pushes the writer and buffer contents down to os before it is closed.
            out.flush();
            os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static ShadowRecording load(String path) {
		ShadowRecording ret = null;
		try {
			FileHandle file;
			// On WebGL the recording is read from internal files. Everywhere else it is read from
			// the same local storage that save(path) writes to.
			if (Gdx.app.getType() == Application.ApplicationType.WebGL) {
				file = Gdx.files.internal(path);
			} else {
				file = Gdx.files.local(path);
			}
			
			if (!file.exists()) {
				Gdx.app.debug("ShadowRecording", "Unable to load recording from " + path);
				return null;
			}
			
            InputStream is = file.read();
            ret = new ShadowRecording();

            JsonReader in = new JsonReader(new InputStreamReader(new BufferedInputStream(is)));

            try {
                ret.load(in);
            } finally {
                is.close();
            }
			
			Gdx.app.debug("ShadowRecording", "Loaded recording from " + path);
		} catch (IOException e) {
			Gdx.app.debug("ShadowRecording", "Failed to load recording from " + path + ": " + e.toString());
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
}
