/*
 * Connects the game to a cast receiver: a CastBackend reports connection events and messages, and
 * GL drawing is sent out by temporarily replacing Gdx.gl20 with a GL20Sender that writes into a
 * Channel. onConnected makes the Channel at once so incoming messages reach it, then posts the
 * switch to connected state and the sender setup to the main loop thread; onDisconnected undoes
 * both the same way. initializeContext and update swap in the sender, issue GL calls, flush the
 * channel as one finished batch and restore the real context. start hands the listener to the
 * backend, so no event arrives before it.
 */
package com.zallalia.fastlikeafox.cast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.zallalia.fastlikeafox.rendering.ShaderManager;
import com.zallalia.fastlikeafox.resources.GameAssetManager;

import java.util.ArrayList;
import java.util.Random;

public class CastManager  {

    //////////////////////////////////////////////////////////////


    private CastBackend mCastBackend;
    private Channel mChannel;
    // The render thread's channel, set and cleared with mIsConnected. mChannel is cleared on the
    // backend thread as soon as a disconnect is heard.
    private Channel mSenderChannel;
    /**
     * Read by isConnected; written only inside runnables posted to the main loop thread.
     */
    private boolean mIsConnected;
    private GL20Sender mGL20Sender;
    private Stage mUiStage;
    private ShaderManager mShaderManager;
    private GameAssetManager mAssetManager = new GameAssetManager();

    ///////////////////////////////////////////////////////////////

    public CastManager(CastBackend castBackend) {
        mCastBackend = castBackend;
    }

    ///////////////////////////////////////////////////////////////

    CastBackend.Listener mListener = new CastBackend.Listener() {
        @Override
        public void onConnected() {
            // A final local lets the posted runnable use this connection's channel even if
            // mChannel changes before it runs.
            final Channel channel = new Channel(mCastBackend);
            mChannel = channel;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    /* We are now running on the main loop thread, so it's safe
                       to create graphics resources, etc */
                    mIsConnected = true;
                    mSenderChannel = channel;
                    mGL20Sender = new GL20Sender(channel);
                    initializeContext();
                    
                }
            });
        }

        @Override
        public void onDisconnected() {
            // Cleared at once so onMessage drops data after a disconnect; the render-side fields
            // are cleared later on the main loop thread.
            mChannel = null;
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    mIsConnected = false;
                    mSenderChannel = null;
                    mGL20Sender = null;
                }
            });
        }

        @Override
        public void onMessage(String message) {
            if (mChannel != null) {
                mChannel.onMessage(message);
            }
        }
    };

    ///////////////////////////////////////////////////////////////

    private void initializeContext() {
        // Just clear screen for now
        GL20 origContext = Gdx.gl20;
        // The finally restores the real context even if a GL call or the flush throws, so normal
        // rendering never keeps drawing into the sender.
        try {
            Gdx.gl20 = mGL20Sender;
            Gdx.gl20.glClearColor(0.2f, 0.4f, 0.6f, 1.0f);
            Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
            // The final flush mode marks the batch as complete for the receiver.
            mSenderChannel.flushOutgoingData(Channel.FLUSH_MODE_THATS_ALL_FOLKS);
        } finally {
            Gdx.gl20 = origContext;
        }
    }

    ///////////////////////////////////////////////////////////////

    public boolean isConnected() {
        return mIsConnected;
    }

    ///////////////////////////////////////////////////////////////

    public void start() {
        mCastBackend.start(mListener);
    }

    ///////////////////////////////////////////////////////////////

    public void stop() {
        mCastBackend.stop();
    }

    ///////////////////////////////////////////////////////////////

    public ArrayList<CastBackend.Route> availableRoutes() {
        return mCastBackend.routes();
    }

    ///////////////////////////////////////////////////////////////

    public void selectRoute(CastBackend.Route route) {
        mCastBackend.selectRoute(route);
    }

    ///////////////////////////////////////////////////////////////

    public void sendMessage(String message) {
        mCastBackend.sendMessage(message);
    }

    ///////////////////////////////////////////////////////////////

    public void update(float dt) {
        // Clear screen with a random color and query the remote renderer
        GL20 origContext = Gdx.gl20;
        // Needs an active connection, because mGL20Sender and mSenderChannel are null before connect
        // and after disconnect.
        try {
            Gdx.gl20 = mGL20Sender;
            // A new Random on each call, so each update picks a fresh clear color.
            Random random = new Random();
            Gdx.gl20.glClearColor(random.nextFloat(), random.nextFloat(), random.nextFloat(), 1.0f);
            Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
            String renderer = Gdx.gl20.glGetString(GL20.GL_RENDERER);
            Gdx.app.debug("CastManager", "GL renderer: " + renderer);
            mSenderChannel.flushOutgoingData(Channel.FLUSH_MODE_THATS_ALL_FOLKS);
        } finally {
            Gdx.gl20 = origContext;
        }
    }

    ///////////////////////////////////////////////////////////////

}
