/*
 * Parses the server's reply to a recording upload: the id field becomes a link under
 * Game.SCOREBOARD_URL, which is handed on the libGDX thread to the results screen as a share
 * button. Other fields are skipped.
 */
package com.zallalia.fastlikeafox;

import android.util.JsonReader;

import com.badlogic.gdx.Gdx;
import com.zallalia.fastlikeafox.resources.Loader;

import java.io.IOException;

class RecordingUploadParser implements Loader.JsonParser {
	final Game game;

	RecordingUploadParser(Game game) {
		this.game = game;
	}

	@Override
	public void parse(JsonReader reader) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("id")) {
				final String url = Game.SCOREBOARD_URL + "/recording/" +
						reader.nextString();
				Gdx.app.debug("Game", "Uploaded recording: " + url);
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						// The results screen may be gone by the time this runs, so it is checked
						// here rather than while parsing.
						if (game.mResultsScreen != null) {
							game.mResultsScreen.addShareButton(url);
						}
					}
				});
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	@Override
	public void notModified() {
		// Never expected for an upload
		assert false;
	}

	@Override
	public void failed() {
		Gdx.app.debug("Game", "Failed to upload recording");
	}
}
