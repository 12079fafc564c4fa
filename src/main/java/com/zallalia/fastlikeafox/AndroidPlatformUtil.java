/*
 * Bridges the shared game code to Android: it reports device facts (version, memory, screen size,
 * refresh period, touch), prepares expansion files, handles runtime permission requests and
 * exposes the social, share and tracing helpers. Expansion work goes from prepareExpansionFiles
 * either straight to checkExpansionFilesReadable or, on the main handler, to a download whose
 * callbacks are reposted to the libGDX thread before reaching the listener. Permission requests
 * park their callbacks in pending fields that onRequestPermissionsResult runs and clears, so that
 * method and the lifecycle methods must be forwarded from the launcher activity.
 */
package com.zallalia.fastlikeafox;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.zallalia.fastlikeafox.cast.CastBackend;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.ShareSupport;
import com.zallalia.fastlikeafox.platform.SocialSupport;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

public class AndroidPlatformUtil extends PlatformUtil {
	Context mContext;
	Handler mMainHandler;
	RelativeLayout mLayout;
	IStub mDownloaderClientStub;
	IDownloaderService mRemoteService;
    AndroidSocialSupport mSocialSupport;
    AndroidShareSupport mShareSupport;
    CastBackend mCastBackend;
    AndroidLauncher mLauncher;
	Tracing mTracing;
	boolean mSupportsTouch;
	/**
	 * Request codes only tell apart the two permission flows in onRequestPermissionsResult; they
	 * must stay different from each other.
	 */
	private final static int REQUEST_READ_EXTERNAL_STORAGE_PERMISSION = 7077;
    private final static int REQUEST_SCREENSHOT_PERMISSION = 7078;
	/**
	 * Callbacks parked while a permission dialog is open; each is run at most once by
	 * onRequestPermissionsResult and then set back to null.
	 */
	private Runnable mPendingExpansionFileCallback = null;
    private Runnable mPendingScreenshotPermissionsGrantedCallback = null;
    private Runnable mPendingScreenshotPermissionsNotGrantedCallback = null;
	
	AndroidPlatformUtil(AndroidLauncher launcher, RelativeLayout layout) {
        // The application context outlives the activity, while mLauncher is kept separately for
        // calls that need an Activity, such as permission requests and intents.
        mContext = launcher.getApplicationContext();
		mLayout = layout;
    	mMainHandler = new Handler(mContext.getMainLooper());
    	mLauncher = launcher;
        mSocialSupport = new AndroidSocialSupport(mLauncher, mMainHandler);
        mShareSupport = new AndroidShareSupport(mLauncher, mContext);

        mSupportsTouch = mLauncher.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

		// Tracing needs API 18 or later; older devices get a tracer whose begin and end do
		// nothing, so callers never check the version themselves.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mTracing = new AndroidTracing();
		} else {
			mTracing = new Tracing() {
				@Override public void begin(String name) {}
				@Override public void end() {}
			};
		}
    }
	
	static void initialize(AndroidLauncher launcher, RelativeLayout layout) {
    	// Sets the shared instance held by PlatformUtil, replacing any earlier one.
    	sInstance = new AndroidPlatformUtil(launcher, layout);
    }

	@Override
	public String getAppVersion() {
		// Yields versionName and versionCode, for example "1.2 (12)", with " debug" added when the
		// package name ends in ".debug"; an empty string is returned if the package lookup fails.
		String version = "";
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			version = info.versionName + " (" + info.versionCode + ")";
			if (info.packageName.endsWith(".debug")) {
				version += " debug";
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	@Override
	public File getCacheDir() {
		return mContext.getCacheDir();
	}
	
    private String getExpansionFileName(int version, boolean isMainFile) {
    	// A version of 0 means no such expansion file, and null is passed along so later steps
    	// skip it.
    	return (version == 0) ? null : Helpers.getExpansionAPKFileName(mContext, isMainFile, version);
    }
    
    private String getExpansionFileNameWithPath(String fileName) {
    	return (fileName == null) ? null : Helpers.getSaveFilePath(mContext) + "/" + fileName;
    }

    private boolean testPermissions(String[] permissions){
        // A null array counts as all granted; otherwise every permission must be granted or the
        // result is false.
        if(permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(mLauncher, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
	
	@Override
    public void checkScreenshotPermissions(final ScreenshotPermissionsListener listener) {
        String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // If already granted the listener is called at once on the calling thread; otherwise both
        // outcomes are parked until the dialog result arrives.
        if (testPermissions(PERMISSIONS)) {
            listener.onPermission();
        } else {
            mPendingScreenshotPermissionsGrantedCallback = new Runnable() {
                @Override
                public void run() {
                    listener.onPermission();
                }
            };
            mPendingScreenshotPermissionsNotGrantedCallback = new Runnable() {
                @Override
                public void run() {
                    listener.onNoPermission();
                }
            };
            ActivityCompat.requestPermissions(mLauncher, PERMISSIONS, REQUEST_SCREENSHOT_PERMISSION);
        }
    }

	@Override
    public void prepareExpansionFiles(int mainVersion, int mainSize, int patchVersion, int patchSize, final ExpansionFileListener listener) {
		final String mainFile = getExpansionFileName(mainVersion, true);
		final String patchFile = getExpansionFileName(patchVersion, false);

        // Delete old files we don't want anymore to free up space
		FileHandle expansionDir = Gdx.files.absolute(Helpers.getSaveFilePath(mContext));
		// Any .obb file in the save directory whose name matches neither the current main nor
		// patch name is removed; with both versions 0, every .obb file there is deleted.
		for (FileHandle file : expansionDir.list()) {
			if (((mainFile == null) || !file.name().equals(mainFile)) &&
					((patchFile == null) || !file.name().equals(patchFile)) &&
					file.name().endsWith(".obb")) {
				file.delete();
			}
		}
		
		// A download is needed when a wanted file is missing or its size differs from the expected
		// size; the download starts on the main thread through mMainHandler.
		if (((mainVersion != 0) && !Helpers.doesFileExist(mContext, mainFile, mainSize, false)) ||
				((patchVersion != 0) && !Helpers.doesFileExist(mContext, patchFile, patchSize, false))) {
	        mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					startExpansionFileDownload(mainFile, patchFile, listener);
				}
			});
		} else {
			checkExpansionFilesReadable(mainFile, patchFile, listener);
		}
    }

	@SuppressWarnings("unchecked")
    private void startExpansionFileDownload(final String mainFile, final String patchFile, final ExpansionFileListener listener) {
    	Intent launchIntent = mLauncher.getIntent();
    	// Notification tap intent that reopens this activity with the same action and categories
    	// as the original launch, reusing the existing task.
    	Intent intentToLaunchThisActivityFromNotification = new Intent(mContext, mLauncher.getClass());
    	intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
    	if (launchIntent.getCategories() != null) {
	    	for (String category : launchIntent.getCategories()) {
	    		intentToLaunchThisActivityFromNotification.addCategory(category);
	    	}
    	}

    	PendingIntent pendingIntent = PendingIntent.getActivity(mLauncher, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

    	int startResult = 0;
    	try {
    		// If the service lookup throws, startResult keeps its initial 0 and the result check
    		// below decides with that value.
    		startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext,
    				pendingIntent, AndroidDownloaderService.class);
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
    		listener.onExpansionFilesLoaded(getExpansionFileNameWithPath(mainFile), getExpansionFileNameWithPath(patchFile));
    	} else {
    		// The stub receives download service events; it stays in mDownloaderClientStub so
    		// onResume and onStop can reconnect and disconnect it.
    		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(new IDownloaderClient() {
    			// Guards against running the readability check more than once if the completed
    			// state is reported repeatedly.
    			boolean mDidComplete;
    			
        		@Override
        		public void onServiceConnected(Messenger m) {
        			mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        			// Allows the download to proceed over a mobile data connection, then registers
        			// this client's messenger so updates reach it.
        			mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        			mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
        		}
        		
    			@Override
    			public void onDownloadStateChanged(int newState) {
    				if ((newState == IDownloaderClient.STATE_COMPLETED) && !mDidComplete) {
    					mDidComplete = true;
    					// Service callbacks arrive off the game thread, so listener calls are
    					// posted to the libGDX thread.
    					Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
		        				checkExpansionFilesReadable(mainFile, patchFile, listener);
							}
						});
    				} else if (newState >= 13) {
    					// States from 13 upwards are treated as failures
    					Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
	    						listener.onExpansionFilesFailedToLoad();
							}
						});
    					// After a failure the client stops listening; a later onResume reconnects
    					// because the stub is still stored.
    					mDownloaderClientStub.disconnect(mContext);
    				}
    			}
    			
    			@Override
    			public void onDownloadProgress(final DownloadProgressInfo progress) {
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							// Progress is the overall fraction, e.g. 50 of 200 bytes gives 0.25.
							listener.onExpansionFileProgress((float)progress.mOverallProgress / progress.mOverallTotal);
						}
					});
    			}
        	}, AndroidDownloaderService.class);
    		mDownloaderClientStub.connect(mContext);
    	}
    }
    
    void checkExpansionFilesReadable(final String mainFile, final String patchFile, final ExpansionFileListener listener) {
    	// Test reading the expansion files to make sure we have sufficient permissions.
		try {
			// Reading one character is enough to surface a permission error on the main expansion
			// file. Without one (version 0) there is nothing to read.
			if (mainFile != null) {
				BufferedReader br = new BufferedReader(new FileReader(getExpansionFileNameWithPath(mainFile)));
				br.read();
				br.close();
			}
		} catch (IOException e) {
	    	e.printStackTrace();
			// A read failure only leads to a request when the read permission is missing; with it
			// granted, the failure is ignored and loading continues below.
			if (ContextCompat.checkSelfPermission(mLauncher, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // The parked callback reports the files as loaded whatever the user answers, since
                // the READ case of onRequestPermissionsResult ignores grantResults.
                mPendingExpansionFileCallback = new Runnable() {
                    @Override
                    public void run() {
                        listener.onExpansionFilesLoaded(getExpansionFileNameWithPath(mainFile), getExpansionFileNameWithPath(patchFile));
                    }
                };
                ActivityCompat.requestPermissions(mLauncher,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_EXTERNAL_STORAGE_PERMISSION);
                // Returning here leaves the listener call to the permission result, so it is not
                // called twice.
                return;
            }

		}
		listener.onExpansionFilesLoaded(getExpansionFileNameWithPath(mainFile), getExpansionFileNameWithPath(patchFile));
    }

	void onResume() {
        if (mDownloaderClientStub != null) {
	        mDownloaderClientStub.connect(mContext);
        }
	}

    void onStart() {
        // The game helper is only driven once social support has been set up; before that, these
        // lifecycle calls skip it.
        if (mSocialSupport.isInitialized()) {
            mSocialSupport.mGameHelper.onStart(mLauncher);
        }
	}

    void onStop() {
        if (mDownloaderClientStub != null) {
	        mDownloaderClientStub.disconnect(mContext);
        }
        if (mSocialSupport.isInitialized()) {
            mSocialSupport.mGameHelper.onStop();
        }
	}

    void onPause() {
	}
	
    void onDestroy() {
	}
	
	void onActivityResult(int request, int response, Intent data) {
        if (mSocialSupport.isInitialized()) {
            mSocialSupport.mGameHelper.onActivityResult(request, response, data);
        }
	}

    /**
     * Must be forwarded from the activity's permission callback, or parked callbacks never run.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE_PERMISSION: {
                if (mPendingExpansionFileCallback != null) {
                    mPendingExpansionFileCallback.run();
                    mPendingExpansionFileCallback = null;
                }
                break;
            }
            case REQUEST_SCREENSHOT_PERMISSION:
                // Only the first grant result decides the screenshot outcome; an empty result
                // counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    if (mPendingScreenshotPermissionsGrantedCallback != null) {
                        mPendingScreenshotPermissionsGrantedCallback.run();
                    }
                } else {
                    if (mPendingScreenshotPermissionsNotGrantedCallback != null) {
                        mPendingScreenshotPermissionsNotGrantedCallback.run();
                    }
                }
                // Both screenshot callbacks are cleared together so a later result cannot run the
                // other one.
                mPendingScreenshotPermissionsGrantedCallback = null;
                mPendingScreenshotPermissionsNotGrantedCallback = null;
                break;
        }
    }

	@Override
	public CastBackend getCastBackend() {
		return mCastBackend;
	}

	@Override
	public float getDisplayRefreshPeriod() {
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		float fps = display.getRefreshRate();
		// Refresh rates below 20 Hz, including a reported 0, are treated as 60 Hz, giving 1/60 ≈
		// 0.0167 seconds.
		if (fps < 20) {
			fps = 60;
		}
		return 1f / fps;
	}

	@Override
	public Tracing getTracing() {
		return mTracing;
	}

	@Override
	public boolean isLowEndDevice() {
		// The threshold is 524288 KB, i.e. 512 MB; an unknown memory size (0) counts as low-end.
		return (amountOfPhysicalMemoryKB() < 512 * 1024);
	}	

	private static int amountOfPhysicalMemoryKB() {
	  // Matches lines such as "MemTotal:    2048000 kB", capturing 2048000; only the first
	  // MemTotal line is used.
	  final Pattern pattern = Pattern.compile("^MemTotal:\\s+([0-9]+) kB$");
	  try {
	    BufferedReader reader = null;
	    FileReader fr = null;
	    try {
	      fr = new FileReader("/proc/meminfo");
	      reader = new BufferedReader(fr);
	      String line;
	      while ((line = reader.readLine()) != null) {
	        final Matcher m = pattern.matcher(line);
	        if (m.find()) {
	          // parse int and return
	          final int mem = Integer.parseInt(m.group(1));
	          // Values of 1024 KB or less are treated as unknown and reported as 0.
	          if (mem > 1024) {
	            return mem;
	          } else {
	            return 0;
	          }
	        }
	      }
	    } finally {
	      try {
	        if (reader != null) reader.close();
	        if (fr != null) fr.close();
	      } catch (Exception ex) {
	        // swallow
	      }
	    }
	  } catch (Exception ex) {
	    // unreadable meminfo counts as unknown memory
	  }
	  return 0;
	}	

	@Override
	public boolean isTabletDevice() {
		// True for the large and extra-large screen size classes.
		return (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void setThreadPriorityToBackground() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	}

	@Override
	public String getLaunchParameter(String key) {
		String result = null;
    	// Only the "path" key is answered, with the path of the launch intent's data URI; any
    	// other key, or no data, gives null.
    	if (key.equals("path") && (mLauncher.getIntent() != null)) {
    		Uri content = mLauncher.getIntent().getData();
    		result = (content != null) ? content.getPath() : null;
    	}
    	return result;
	}

	@Override
	public String deflateAndBase64Encode (byte[] data) {
	    // Without nowrap the Deflater writes zlib-wrapped output, not raw deflate.
	    Deflater deflater = new Deflater();
	    deflater.setInput(data);
		deflater.finish();
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte[] buf = new byte[8192];
	    // Drains compressed output in 8 KB chunks until the deflater reports it has written
	    // everything for the finished input.
	    while (!deflater.finished()) {
	      int byteCount = deflater.deflate(buf);
	      baos.write(buf, 0, byteCount);
	    }
	    deflater.end();
	    byte[] result = baos.toByteArray();
        // NO_WRAP keeps the Base64 text on one line with no line breaks.
        return Base64.encodeToString(result, 0, result.length, Base64.NO_WRAP);
	}

    @Override
    public SocialSupport getSocialSupport() {
        return mSocialSupport;
    }

    @Override
	public ShareSupport getShareSupport() {
        return mShareSupport;
    }

	@Override
	public boolean supportsTouch() {
		return mSupportsTouch;
	}
}
