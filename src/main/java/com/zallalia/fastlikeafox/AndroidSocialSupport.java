/*
 * Bridges the game's social features to Google Play Games: sign-in, leaderboards, achievements and
 * one cloud save slot. Calls into GameHelper and the Games APIs are posted to the Android main
 * thread through mMainHandler, and results go back through Gdx.app.postRunnable, so listeners run
 * on the libGDX thread. initialize must be called before sign-in events can reach a listener.
 * Loading and saving both go through openSnapshot on the same snapshot name, then read or write
 * its bytes and close it.
 */
package com.zallalia.fastlikeafox;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.badlogic.gdx.Gdx;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.GameHelper;
import com.zallalia.fastlikeafox.platform.SocialSupport;

import java.io.IOException;

/**
 * The Android implementation of {@link SocialSupport}.
 */
class AndroidSocialSupport implements SocialSupport {

	/** Activity used to show the Google Play Games screens */
	Activity mActivity;

	/** If startActivityForResult is required, use this request code */
	private static final int RC_UNUSED = 5001;

	/** Listener will be notified of events of interest */
	Listener mListener;

	/** Handler to run code on Android's main thread */
	Handler mMainHandler;

	/** Helper to handle Google Play Games */
	GameHelper mGameHelper;

	/** Snapshot file name */
	private static final String SNAPSHOT_FILE = "save.dat";

	/**
	 * Only stores the activity and handler and builds the helper; setup and onStart are left to
	 * initialize.
	 */
	public AndroidSocialSupport(Activity activity, Handler mainHandler) {
		mActivity = activity;
		mMainHandler = mainHandler;

		mGameHelper = new GameHelper(mActivity, 9);
	}

	@Override
	public boolean isInitialized() {
		// Judged only by a stored listener, not by GameHelper setup, which is posted and may not
		// have run yet.
		return mListener != null;
	}

	@Override
	public void initialize(Listener listener) {
		// Stored before posting so the GameHelper callbacks, which read mListener later, find it
		// set.
		mListener = listener;
		
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The helper listener is installed before onStart so sign-in results produced by
				// starting the helper reach it.
				mGameHelper.setup(new GameHelper.GameHelperListener() {
					@Override
					public void onSignInFailed() {
						// GameHelper reports on the main thread; the event is re-posted so the
						// game's listener runs on the libGDX thread.
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								mListener.onSignInFailed();
							}
						});
					}

					@Override
					public void onSignInSucceeded() {
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								mListener.onSignInSucceeded();
							}
						});
					}
				});
				mGameHelper.onStart(mActivity);
			}
		});
	}

	@Override
	public void signIn() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mGameHelper.beginUserInitiatedSignIn();
			}
		});
	}

	@Override
	public void signOut(final Runnable callback) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mGameHelper.signOut();
				// The callback is optional; when given, it is posted to the libGDX thread only
				// after signOut has been called on the main thread.
				if (callback != null) {
					Gdx.app.postRunnable(callback);
				}
			}
		});
	}

	@Override
	public boolean isSignedIn() {
		// Read directly on the calling thread, without posting to the main thread.
		return mGameHelper.isSignedIn();
	}

	@Override
	public void showLeaderboard(String leaderboardId) {
		Intent intent = Games.Leaderboards.getLeaderboardIntent(
				mGameHelper.getApiClient(), leaderboardId);
		// A request code is needed by startActivityForResult, but nothing here reads the result.
		mActivity.startActivityForResult(intent, RC_UNUSED);
	}

	@Override
	public void showAchievements() {
		Intent intent = Games.Achievements.getAchievementsIntent(mGameHelper
				.getApiClient());
		mActivity.startActivityForResult(intent, RC_UNUSED);
	}

	@Override
	public void submitScore(final String leaderboardId, final long score) {
		// When no user is signed in at call time the score is dropped, not queued.
		if (isSignedIn()) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					Games.Leaderboards.submitScore(mGameHelper.getApiClient(),
							leaderboardId, score);
				}
			});
		}
	}

	@Override
	public void unlockAchievement(final String achievementId) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				Games.Achievements.unlock(mGameHelper.getApiClient(),
						achievementId);
			}
		});
	}

	/**
	 * Opens the single snapshot named SNAPSHOT_FILE, with true asking the service to create it
	 * when absent; the result reaches callback asynchronously.
	 */
	private void openSnapshot(
			ResultCallback<Snapshots.OpenSnapshotResult> callback) {
		PendingResult<Snapshots.OpenSnapshotResult> result = Games.Snapshots
				.open(mGameHelper.getApiClient(), SNAPSHOT_FILE, true, 4);
		result.setResultCallback(callback);
	}

	@Override
	public void loadSnapshot(final SnapshotListener listener) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				openSnapshot(new ResultCallback<Snapshots.OpenSnapshotResult>() {
					@Override
					public void onResult(
							Snapshots.OpenSnapshotResult openSnapshotResult) {
						// A failed status and a missing snapshot are both treated as failure, and
						// the listener hears of it through snapshotNotLoaded on the libGDX thread.
						if (!openSnapshotResult.getStatus().isSuccess()
								|| openSnapshotResult.getSnapshot() == null) {
							Gdx.app.error(
									"AndroidSocialSupport",
									"Failed to open snapshot: "
											+ openSnapshotResult.getStatus()
													.toString());
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									listener.snapshotNotLoaded();
								}
							});
							return;
						}

						Snapshot snapshot = openSnapshotResult.getSnapshot();
						byte[] data;
						try {
							// A read error closes the snapshot and reports snapshotNotLoaded
							// instead of passing partial data.
							data = snapshot.getSnapshotContents().readFully();
						} catch (IOException e) {
							e.printStackTrace();
							Games.Snapshots.discardAndClose(
									mGameHelper.getApiClient(), snapshot);
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run() {
									listener.snapshotNotLoaded();
								}
							});
							return;
						}
						// A final copy lets the anonymous Runnable capture the bytes.
						final byte[] _data = data;
						// Loading only reads, so the snapshot is closed without committing
						// anything.
						Games.Snapshots.discardAndClose(
								mGameHelper.getApiClient(), snapshot);

						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								listener.snapshotLoaded(_data);
							}
						});
					}
				});
			}
		});
	}

	@Override
	public void saveSnapshot(final byte[] data, final long progress) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				openSnapshot(new ResultCallback<Snapshots.OpenSnapshotResult>() {
					@Override
					public void onResult(
							Snapshots.OpenSnapshotResult openSnapshotResult) {
						// On failure the save is only logged; the caller gets no notice.
						if (!openSnapshotResult.getStatus().isSuccess()
								|| openSnapshotResult.getSnapshot() == null) {
							Gdx.app.error(
									"AndroidSocialSupport",
									"Failed to save snapshot: "
											+ openSnapshotResult.getStatus()
													.toString());
							return;
						}

						Snapshot snapshot = openSnapshotResult.getSnapshot();
						snapshot.getSnapshotContents().writeBytes(data);
						SnapshotMetadataChange.Builder builder = new SnapshotMetadataChange.Builder();
						// The progress value is stored as metadata next to the bytes.
						SnapshotMetadataChange metadata = builder.setProgressValue(progress).build();
						// Writes the new contents and metadata and releases the snapshot in one
						// call.
						Games.Snapshots.commitAndClose(
								mGameHelper.getApiClient(), snapshot,
								metadata);
					}
				});
			}
		});
	}
}
