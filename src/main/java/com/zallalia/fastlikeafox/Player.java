/*
 * Drives the player character. It runs a Box2D circle body for physics and a Spine skeleton for
 * drawing, and adds run and jump input, ground detection, crash and deadzone handling, trail and
 * ribbon effects, and a checkpoint rewind. Each frame, update() casts rays for the ground and
 * adjusts the run speed. act() plays pending warps and rewinds, records checkpoints, picks the
 * animation and turns the physics pose into the actor's upright, rotated stage pose. Physics y is
 * negated on stage, and flipFactor(), the sign of world gravity y, turns every up/down rule around
 * when gravity is inverted. A ShadowRecorder, when one is given, receives every animation and
 * transform change.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.TimeUtils;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.SkeletonRendererDebug;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;
import com.zallalia.fastlikeafox.rendering.Ribbon;
import com.zallalia.fastlikeafox.rendering.Utils;

public class Player extends Actor {
    public Body body;
    public int direction = 1;
    /**
     * These flags and counters are public and are read and written by other code; the contact
     * listener and the ray callbacks set onGround, inDeadzone, groundNormal and groundPosition
     * during world queries.
     */
    public boolean standing = true;
    public boolean onGround = true;
    public boolean wasOnGround = false;
    /**
     * Set on the first deadzone contact so that didDie is posted only once until reset or a
     * checkpoint restore clears it.
     */
    public boolean inDeadzone = false;
    public boolean hide = false;
    public boolean didDoubleJump = false;
    public float targetRunSpeed;
    /**
     * Nano time of the last crash bump; 0 means not crashing. act() clears it again once the crash
     * animation window has passed.
     */
    public long crashTime = 0;
    public int coins;
    public int specialCoins;
    public int roosterCoins;
    public boolean inhibitMovement = false;
    /**
     * Normal of the surface last hit by the feet rays, in physics coordinates. While airborne,
     * act() overwrites it with a straight up/down normal.
     */
    public Vector2 groundNormal = new Vector2(0, -1);
    /**
     * Ray hit point on the ground, used to place the dust trail for characters other than the
     * golden fox.
     */
    public Vector2 groundPosition = new Vector2();

    public Level.Sprite sprite;

    /**
     * A rewind animates over 2 s. Checkpoints are taken at least 0.2 s apart in a ring of 10, so
     * the ring spans about 2 s of grounded play.
     */
    private static final float CHECKPOINT_ANIMATION_SECONDS = 2;
    private static final float CHECKPOINT_INTERVAL_SECONDS = 0.2f;
    private static final int MAX_CHECKPOINTS = 10;

    // Uplinked variables
    @Uplink.Tweakable(max = 50, min = 0)
    private static float sJumpVelocity = 16.0f;

    /**
     * Mass density of the player's circle fixture; read only in createBody, so a new value takes
     * effect on the next reset.
     */
    @Uplink.Tweakable(max = 50, min = 0)
    private static float sDensity = 5.0f;

    @Uplink.Tweakable(max = 2, min = 0)
    private static float sFriction = 0.01f;

    @Uplink.Tweakable(max = 2, min = 0)
    private static float sRestitution = 0.0f;

    /**
     * Amount added to targetRunSpeed by each run() call; the golden fox uses its own larger value
     * further down.
     */
    @Uplink.Tweakable(max = 5, min = 0)
    private static float sRunSpeedIncrease = 1.0f;

    /**
     * Upper limit that slowDown applies to targetRunSpeed while on the ground.
     */
    @Uplink.Tweakable(max = 100, min = 0)
    private static float sMaxSpeed = 50f;

    /**
     * While airborne, updateSpeed overrides horizontal velocity only when |vx| is below this
     * value.
     */
    @Uplink.Tweakable(max = 100, min = 0)
    private static float sMaxAirRunSpeed = 10f;

    /**
     * Amount subtracted from targetRunSpeed on each physics step once more than a third of a
     * second has passed without a run() call.
     */
    @Uplink.Tweakable(max = 5, min = 0)
    private static float sSlowDownFactor = 0.65f;

    @Uplink.Tweakable(max = 5, min = 0)
    private static float sRunSpeedIncreaseGoldenFox = 1.25f;

    @Uplink.Tweakable(max = 100, min = 0)
    private static float sMaxSpeedGoldenFox = 75f;

    @Uplink.Tweakable(max = 100, min = 0)
    private static float sMaxAirRunSpeedGoldenFox = 15f;

    @Uplink.Tweakable(max = 5, min = 0)
    private static float sSlowDownFactorGoldenFox = 0.75f;

    /**
     * Scales groundNormal.x on slopes: a negative x lowers targetRunSpeed by this factor, and a
     * positive x raises it by sDownhillSpeedUp.
     */
    @Uplink.Tweakable(max = 5, min = 0)
    private static float sUphillSlowDown = 0.3f;

    @Uplink.Tweakable(max = 5, min = 0)
    private static float sDownhillSpeedUp = 0.3f;

    /**
     * Fraction of |vx| added to the jump speed; for example, vx 20 with 0.05 adds 1 to the base
     * 16.
     */
    @Uplink.Tweakable(max = 1, min = 0)
    private static float sRunSpeedJumpIncrease = 0.05f;

    /**
     * Value that targetRunSpeed is forced to on the ground once the goal is reached.
     */
    @Uplink.Tweakable(max = 100, min = 0)
    private static float sRunSpeedAfterGoal = 30.0f;

    /**
     * Multiplier on the rooster's mid-air jump velocity.
     */
    @Uplink.Tweakable(max = 5, min = 0)
    private static float sRoosterJumpBoost = 1.5f;

    @Uplink.Tweakable(max = 10, min = 0)
    private static float sPlayerBodyRadius = 0.9f;

    @Uplink.Tweakable(max = 10, min = 0)
    private static float sPlayerGravityScale = 2.7f;

    /**
     * Length of the two downward feet rays cast from the body centre by updateOnGround.
     */
    @Uplink.Tweakable(max = 10, min = 0)
    private static float sPlayerFeetLength = 1.5f;

    /**
     * Set by warpTo and consumed at the start of the next act(), so the body is never moved from
     * outside the frame update.
     */
    private boolean mWarpPending = false;

    private float mWarpX, mWarpY;
    private Game mGame;
    private GameState.GameType mGameType;
    private GameState.Character mCharacter;
    private com.badlogic.gdx.physics.box2d.World mWorld;
    private Level mLevel;
    private Skeleton mSkeleton;
    private SkeletonRenderer mSkeletonRenderer;
    private SkeletonRendererDebug mSkeletonRendererDebug;
    private Animation mWalkAnimation;
    private Animation mRunAnimation;
    private Animation mStandAnimation;
    private Animation mJumpAnimation;
    private Animation mDoubleJumpAnimation;
    private Animation mCrashAnimation;
    private Animation mSitAnimation;
    public AnimationStateData animationStateData;
    private AnimationState mAnimationState;
    private float mAnimationSpeed;
    private ParticleEffect mTrailEffect;
    /**
     * Smoothed copy of groundNormal that eases toward it each frame and sets the drawn position
     * offset and rotation.
     */
    private Vector2 mTargetNormal = new Vector2(0, -1);

    private MultiSound mJumpSounds;
    private MultiSound mLandSounds;
    private MultiSound mCrashSounds;

    private long mLastJumpTime, mLastRunTime;
    /**
     * Tracks whether the trail effect is currently flipped on y, so that flipY is called only when
     * the gravity direction changes.
     */
    private boolean mDustEffectFlipped;

    private Tracing mTracing;

    private ShadowRecorder mShadowRecorder;

    public ShadowPlayer shadowPlayer;


    /**
     * Snapshot of physics state, speed and coin counts. A timeNanos of 0 marks an empty slot.
     */
    public static class Checkpoint {
        public float x, y;
        public float velX, velY;
        public float angle;
        public float targetRunSpeed;
        public int coins, specialCoins, roosterCoins;
        public long timeNanos;
    }

    /**
     * Ring buffer: mCheckpointIndex is the next slot to write, so it also points at the oldest
     * entry.
     */
    Checkpoint[] mCheckpoints = new Checkpoint[MAX_CHECKPOINTS];
    private int mCheckpointIndex;
    /**
     * Non-null while a rewind animation runs; many checks use it to suspend crashes, ground
     * detection, checkpoint recording and drawing.
     */
    Checkpoint mDestinationCheckpoint;
    /**
     * Counts down from CHECKPOINT_ANIMATION_SECONDS to 0 during a rewind.
     */
    float mCheckpointAnimationTime;
    float mCheckpointAngleDelta;
    /**
     * Start-minus-destination offsets, captured once in restoreCheckpoint and scaled down by
     * easing curves as the rewind runs.
     */
    Vector2 mCheckpointPositionDelta = new Vector2();
    Vector2 mCheckpointVelocityDelta = new Vector2();

    /**
     * Created only for the golden fox; null for every other character, so each ribbon step checks
     * for null first.
     */
    private Ribbon[] mRibbons;
    private float mRibbonWidth;
    /**
     * Decays by 10% each frame and is bumped to 4 by pulseRibbon; mRibbonWidth chases it.
     */
    private float mRibbonWidthTarget;

    private Vector2 mTmpVec = new Vector2();
    private Vector2 mStartPoint = new Vector2();
    private Vector2 mEndPoint = new Vector2();

    // Reused to avoid allocating a new vector when setting the body's velocity.
    private Vector2 mFinalVelocity = new Vector2();

    /**
     * Spawn point in physics coordinates; reset moves the body here and then lets dropToFloor
     * settle it onto the ground below.
     */
    public Vector2 startPosition = new Vector2(190, 567);

    /**
     * Picks the sprite by character and falls back to "player". It throws if no skeleton data is
     * found, and substitutes jump for double_jump and stand for sit when those animations are
     * missing. Installing the contact listener replaces any listener already set on the world.
     */
    public Player(Game game, com.badlogic.gdx.physics.box2d.World world, Level level, GameState.Character character) {
        mGame = game;
        mGameType = game.gameType();

        mCharacter = character;
        mWorld = world;
        mLevel = level;
        mTracing = PlatformUtil.getInstance().getTracing();

        if (mCharacter == GameState.Character.ROOSTER) {
            sprite = mLevel.sprites.get("player_rooster");
        } else if (mCharacter == GameState.Character.GOLDEN_FOX) {
            sprite = mLevel.sprites.get("player_golden");
            mRibbons = new Ribbon[3];
            mRibbons[0] = new Ribbon(mLevel.spriteTextureAtlas.findRegion("FlipperRipple"), 64, 0.1f);
            mRibbons[1] = new Ribbon(mLevel.spriteTextureAtlas.findRegion("FlipperRipple"), 64, 0.1f);
            mRibbons[2] = new Ribbon(mLevel.spriteTextureAtlas.findRegion("FlipperRipple"), 64, 0.1f);
        }

        if (sprite == null) {
            sprite = mLevel.sprites.get("player");
        }

        // Crossfade times between animation pairs are registered only when both animations exist;
        // crash uses a very short 0.05 s mix.
        if (sprite != null && sprite.skeletonData != null) {
            mSkeleton = new Skeleton(sprite.skeletonData);
            mSkeletonRenderer = new SkeletonRenderer();
            mSkeletonRenderer.setPremultipliedAlpha(true);
            mSkeletonRendererDebug = new SkeletonRendererDebug();

            mWalkAnimation = sprite.skeletonData.findAnimation("walk");
            mRunAnimation = sprite.skeletonData.findAnimation("run");
            mStandAnimation = sprite.skeletonData.findAnimation("stand");
            mJumpAnimation = sprite.skeletonData.findAnimation("jump");
            mDoubleJumpAnimation = sprite.skeletonData.findAnimation("double_jump");
            mCrashAnimation = sprite.skeletonData.findAnimation("crash");
            mSitAnimation = sprite.skeletonData.findAnimation("sit");
            if (mDoubleJumpAnimation == null) mDoubleJumpAnimation = mJumpAnimation;
            if (mSitAnimation == null) mSitAnimation = mStandAnimation;

            animationStateData = new AnimationStateData(sprite.skeletonData);
            if (mWalkAnimation != null && mRunAnimation != null) {
                animationStateData.setMix(mWalkAnimation, mRunAnimation, 0.2f);
                animationStateData.setMix(mRunAnimation, mWalkAnimation, 0.2f);
            }
            if (mStandAnimation != null && mWalkAnimation != null) {
                animationStateData.setMix(mStandAnimation, mWalkAnimation, 0.2f);
                animationStateData.setMix(mWalkAnimation, mStandAnimation, 0.2f);
            }
            if (mCrashAnimation != null) {
                if (mWalkAnimation != null) {
                    animationStateData.setMix(mCrashAnimation, mWalkAnimation, 0.05f);
                    animationStateData.setMix(mWalkAnimation, mCrashAnimation, 0.05f);
                }
                if (mRunAnimation != null) {
                    animationStateData.setMix(mCrashAnimation, mRunAnimation, 0.05f);
                    animationStateData.setMix(mRunAnimation, mCrashAnimation, 0.05f);
                }
                if (mJumpAnimation != null) {
                    animationStateData.setMix(mCrashAnimation, mJumpAnimation, 0.05f);
                    animationStateData.setMix(mJumpAnimation, mCrashAnimation, 0.05f);
                }
            }

            mAnimationState = new AnimationState(animationStateData);
        } else {
            throw new RuntimeException("Tried to create player without valid animation data");
        }

        if (mCharacter == GameState.Character.GOLDEN_FOX) {
            mTrailEffect = level.particleEffects.get("goldentrail");
        } else {
            mTrailEffect = level.particleEffects.get("dust");
        }

        mJumpSounds = new MultiSound(mLevel, "jump");
        mLandSounds = new MultiSound(mLevel, "land");
        mCrashSounds = new MultiSound(mLevel, "crash");

        // The listener handles only contacts that involve the player's current body; body is
        // reassigned on every reset, so the comparison always uses the live body.
        world.setContactListener(new ContactListener() {
            Vector2 mVector = new Vector2();

            @Override
            public void beginContact(Contact contact) {
                Fixture a = contact.getFixtureA();
                Fixture b = contact.getFixtureB();
                // Swap so that a is always the player's fixture and b the other one.
                if (b.getBody() == body) {
                    Fixture tmp = a;
                    a = b;
                    b = tmp;
                }

                // Crash bumps count only against solid static geometry, and only while the player
                // moves freely, is visible and is not rewinding.
                if (a.getBody() == body) {
                    if (!b.isSensor() && b.getBody().getType() == BodyDef.BodyType.StaticBody &&
                            !inhibitMovement && !hide && mDestinationCheckpoint == null) {
                        WorldManifold manifold = contact.getWorldManifold();
                        // A normal that is more vertical than horizontal is a floor or ceiling,
                        // not a wall, so no crash.
                        if (Math.abs(manifold.getNormal().x) < Math.abs(manifold.getNormal().y)) {
                            return;
                        }

                        mVector.set(a.getBody().getLinearVelocity());
                        // Mostly vertical movement, such as a fall, is also excluded.
                        if (Math.abs(mVector.x) < Math.abs(mVector.y)) {
                            return;
                        }

                        // Reversing the velocity lets it be compared with the contact normal:
                        // hitting a wall head-on makes the two nearly parallel.
                        mVector.scl(-1);
                        long now = TimeUtils.nanoTime();
                        // A crash needs a speed over 15, an angle under 15 degrees between the
                        // normal and the reversed velocity, and at least 0.5 s since the previous
                        // crash. For example, vx 20 into a vertical wall qualifies, while vx 10
                        // does not.
                        if (mVector.len() > 15.0f && Math.abs(manifold.getNormal().angle(mVector)) < 15 && now - crashTime > 500000000) {
                            crashTime = now;
                            if (Gdx.app.getType() != Application.ApplicationType.iOS) {
                                Gdx.input.vibrate(30);
                            }
                            mCrashSounds.play();
                        }
                    }

                    // Sensor bodies carry an Item or a Level.Shape as user data. Items activate on
                    // touch, and a deadzone shape triggers death once.
                    if (b.isSensor()) {
                        if (b.getBody().getUserData() instanceof Item) {
                            Item item = (Item) b.getBody().getUserData();
                            item.activate();
                        } else if (b.getBody().getUserData() instanceof Level.Shape) {
                            Level.Shape shape = (Level.Shape) b.getBody().getUserData();
                            if (shape.deadzone && !inDeadzone) {
                                inDeadzone = true;

                                // didDie is posted to run later instead of being called here,
                                // because Box2D does not allow the world to be changed from inside
                                // a contact callback during a step.
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        mGame.didDie();
                                    }
                                });
                            }
                        }
                    }
                }
            }

            @Override
            public void endContact(Contact contact) {

            }

            @Override
            public void preSolve(Contact contact, Manifold oldManifold) {

            }

            @Override
            public void postSolve(Contact contact, ContactImpulse impulse) {

            }
        });

        // The body made here is destroyed and rebuilt at once by reset, which also sets up all the
        // starting state.
        createBody();
        reset(null);
    }

    /**
     * Only records the target; act() applies it at its next call and keeps the body's angle.
     */
    public void warpTo(float x, float y) {
        mWarpPending = true;
        mWarpX = x;
        mWarpY = y;
    }

    /**
     * The body has fixed rotation and bullet (continuous) collision. Clearing mask bit 0x2 stops
     * the player colliding with fixtures whose category includes that bit. Radius, density,
     * friction, restitution and gravity scale are read from the static values when the body is
     * built.
     */
    private void createBody() {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.fixedRotation = true;
        body = mWorld.createBody(bodyDef);
        body.setGravityScale(sPlayerGravityScale);
        body.setBullet(true);

        CircleShape shape = new CircleShape();
        shape.setRadius(sPlayerBodyRadius);
        FixtureDef fixDef = new FixtureDef();
        fixDef.filter.maskBits &= ~0x2;
        fixDef.density = sDensity;
        fixDef.friction = sFriction;
        fixDef.restitution = sRestitution;
        fixDef.shape = shape;
        body.createFixture(fixDef);
    }

    /**
     * Rebuilds the body rather than only moving it, so changed body values take effect and old
     * contacts are dropped. The order matters: the body must be placed at startPosition before
     * dropToFloor casts down from there. A null recorder turns off shadow recording.
     */
    public void reset(final ShadowRecorder shadowRecorder) {
        body.getWorld().destroyBody(body);
        createBody();
        body.setTransform(startPosition, 0);
        body.setLinearVelocity(new Vector2());
        body.setAngularVelocity(0);
        body.setAwake(true);
        dropToFloor();
        direction = 1;
        standing = false;
        targetRunSpeed = 0;
        onGround = true;
        wasOnGround = true;
        inDeadzone = false;
        crashTime = 0;
        hide = false;

        // Clearing the track makes the next transitionToAnimation start fresh, with no crossfade
        // from the previous run.
        mAnimationState.clearTracks();

        mTargetNormal.set(0, -1);

        inhibitMovement = false;
        mCheckpointIndex = 0;
        clearCheckpoints();
        coins = specialCoins = roosterCoins = 0;

        mShadowRecorder = shadowRecorder;
        resetRibbon();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);

        if (mTrailEffect != null) {
            mTrailEffect.draw(batch);
        }

        if (mRibbons != null) {
            for (int i = 0; i < mRibbons.length; i++) {
                mRibbons[i].draw(batch, parentAlpha);
            }
        }

        // During a rewind the skeleton blinks, shown only in the second half of every 100 ms. When
        // gravity is flipped the skeleton is mirrored on x and its root rotation negated, so it
        // still faces the right way.
        if (!hide && (mDestinationCheckpoint == null || (TimeUtils.millis() % 100) >= 50) && mSkeletonRenderer != null) {
            boolean flip = (flipFactor() < 0);
            mSkeleton.setX(getX() + getWidth() / 2);
            mSkeleton.setY(getY());
            mSkeleton.setFlipX(flip);
            mSkeleton.getRootBone().setRotation(flip ? -getRotation() : getRotation());
            mSkeleton.getColor().set(batch.getColor());

            mTracing.begin("player skel");
            mSkeleton.updateWorldTransform();
            mTracing.end();

            mTracing.begin("player draw");
            mSkeletonRenderer.draw(batch, mSkeleton);
            mTracing.end();
        }
    }

    /**
     * Switches track 0 to the given animation and mirrors each change to the shadow recorder.
     * Jump, double jump and crash, and leaving jump or double jump, replace the current animation
     * at once and restart from time 0. Other changes queue behind the current animation with a 0.2
     * s delay, so they crossfade through the mixes set up in the constructor.
     */
    private void transitionToAnimation(Animation animation, boolean loop) {
        if (animation == null) return;

        AnimationState.TrackEntry entry = mAnimationState.getCurrent(0);
        if (entry == null) {
            mAnimationState.setAnimation(0, animation, loop);
            if (mShadowRecorder != null) {
                mShadowRecorder.recordSetAnimation(animation, loop);
            }
            return;
        }

        // Asking again for the current animation does nothing, so act() can call this every frame.
        if (entry.getAnimation() == animation) {
            return;
        }

        if (entry.getAnimation() == mJumpAnimation || animation == mJumpAnimation ||
                entry.getAnimation() == mDoubleJumpAnimation || animation == mDoubleJumpAnimation ||
                animation == mCrashAnimation) {
            entry = mAnimationState.setAnimation(0, animation, loop);
            restartAnimation(entry);
            if (mShadowRecorder != null) {
                mShadowRecorder.recordSetAnimation(animation, loop);
            }
            return;
        }

        // If a different animation is already queued, setting the current one again drops that
        // queue entry before the new one is added; the same animation already queued is left
        // alone.
        if (entry.getNext() != null) {
            if (entry.getNext().getAnimation() == animation) {
                return;
            }

            mAnimationState.setAnimation(0, entry.getAnimation(), entry.getLoop());
            if (mShadowRecorder != null) {
                mShadowRecorder.recordSetAnimation(entry.getAnimation(), entry.getLoop());
            }
        }

        float delay = 0.2f;
        entry = mAnimationState.addAnimation(0, animation, loop, delay);
        // Stand is restarted so it begins at frame 0 rather than partway through its loop.
        if (animation == mStandAnimation) {
            restartAnimation(entry);
        }
        if (mShadowRecorder != null) {
            mShadowRecorder.recordAddAnimation(animation, loop, delay);
        }
    }

    /**
     * Adds a listener that resets the entry's track time to 0 when the entry starts, so it plays
     * from the beginning once any mix delay is over.
     */
    private void restartAnimation(final AnimationState.TrackEntry entry) {
        entry.setListener(new AnimationState.AnimationStateAdapter() {
            @Override
            public void event(AnimationState.TrackEntry trackEntry, Event event) {

            }

            @Override
            public void start(AnimationState.TrackEntry trackEntry) {
                entry.setTrackTime(0);
            }

            @Override
            public void complete(AnimationState.TrackEntry trackEntry) {

            }

            @Override
            public void end(AnimationState.TrackEntry trackEntry) {

            }
        });
    }

    /**
     * Per-frame order: apply a pending warp, step the rewind or record a checkpoint, play the
     * landing sound, choose and advance the animation, update the trail, smooth the ground normal
     * into the actor pose, drive the ribbons, record to the shadow, and in timedemo mode copy the
     * shadow's pose.
     */
    @Override
    public void act(float delta) {
        super.act(delta);

        // The shadow's clock advances only between game start and reaching the goal.
        if (mShadowRecorder != null && mGame.hasStartedGame() && !mGame.hasReachedGoal()) mShadowRecorder.advanceTime(delta);

        if (mWarpPending) {
            mWarpPending = false;
            mTmpVec.set(mWarpX, mWarpY);
            body.setTransform(mTmpVec, body.getAngle());
        }

        if (mDestinationCheckpoint != null) {
            moveTowardCheckpoint(delta);
        } else {
            recordCheckpoint();
        }

        // Plays a landing sound on the frame where ground contact first returns; wasOnGround still
        // holds last frame's value here.
        if (!wasOnGround && onGround && !inhibitMovement) {
            mLandSounds.play();
        }

        // mAnimationSpeed is the time step given to the Spine state, not a rate; walk and run
        // scale it by the run speed below.
        mAnimationSpeed = delta;
        if (mGameType == GameState.GameType.ATTRACT_MODE) {
            transitionToAnimation(mSitAnimation, true);
        } else if (!mGame.hasStartedGame()) {
            transitionToAnimation(mStandAnimation, true);
        } else if (crashTime != 0) {
            long now = TimeUtils.nanoTime();

            // Crash animation holds for 0.5 s after the bump. The value is compared as a float,
            // which is precise enough for these nanosecond gaps.
            if (now - crashTime < 5E08f) {
                transitionToAnimation(mCrashAnimation, true);
            } else {
                crashTime = 0;
            }

            // Leave the crash state early once some time has passed and the
            // horizontal velocity is high enough.
            if (now - crashTime > 2.5E08f && Math.abs(body.getLinearVelocity().x) > 5) {
                crashTime = 0;
            }
        } else if (!onGround) {
            if (didDoubleJump) {
                transitionToAnimation(mDoubleJumpAnimation, false);
            } else {
                transitionToAnimation(mJumpAnimation, false);
            }

            if (mCharacter == GameState.Character.GOLDEN_FOX) {
                startDustCloud();
            } else {
                stopDustCloud();
            }
        } else if (targetRunSpeed < 0.5f) {
            // Run-speed bands: under 0.5 stands, under 15 walks and anything faster runs.
            transitionToAnimation(mStandAnimation, true);
            stopDustCloud();
        } else if (targetRunSpeed < 15.0f) {
            transitionToAnimation(mWalkAnimation, true);
            // Walk plays at speed/4 of real time, for example 8/4 = 2× at speed 8.
            mAnimationSpeed = targetRunSpeed * delta / 4;
            if (mCharacter != GameState.Character.GOLDEN_FOX) {
                stopDustCloud();
            }
        } else {
            transitionToAnimation(mRunAnimation, true);
            // Run plays at speed/8, for example 3.75× at speed 30.
            mAnimationSpeed = targetRunSpeed * delta / 8;
            startDustCloud();
        }

        mAnimationState.update(mAnimationSpeed);
        mAnimationState.apply(mSkeleton);

        if (mTrailEffect != null) {
            if (mCharacter == GameState.Character.GOLDEN_FOX) {
                mTrailEffect.update(delta);
            } else {
                // Dust particles speed up at high run speeds: speed 64 runs the effect at 2×, and
                // anything up to 32 runs at 1×.
                mTrailEffect.update(delta * Math.max(1, targetRunSpeed / 32));
            }
        }

        int flip = flipFactor();
        // Actor size is fixed at 2 wide and 1.7 tall in stage units; the height also sets the
        // offset along the normal below.
        setWidth(2);
        setHeight(getWidth() * 0.85f);

        if (!onGround) {
            // In the air the target normal is plain vertical on the gravity side, so the body
            // eases back upright.
            groundNormal.set(0, -flip);

        // If gravity has flipped, the y signs differ and smoothing would swing through a half
        // turn, so the target snaps straight to the new normal.
        if (groundNormal.y < 0 && mTargetNormal.y > 0 || groundNormal.y > 0 && mTargetNormal.y < 0) {
                mTargetNormal.set(groundNormal);
            }

            if (mCharacter != GameState.Character.ROOSTER) {
                // Non-rooster characters tilt with vertical speed: with flip -1 and vy 17, x
                // changes by -0.34, leaning the pose while rising or falling.
                groundNormal.add(flip * 0.02f * body.getLinearVelocity().y, 0);
            }
        } else if (onGround && !wasOnGround) {
            // On the landing frame the smoothed normal snaps to the slope at once instead of
            // easing.
            mTargetNormal.set(groundNormal);
        }

        wasOnGround = onGround;

        // Moves the normal 9·delta of the way each frame, about 15% at 60 fps, then normalises it.
        mTargetNormal.set(mTargetNormal.x + (groundNormal.x - mTargetNormal.x) * delta * 9,
                mTargetNormal.y + (groundNormal.y - mTargetNormal.y) * delta * 9);
        mTargetNormal.nor();

        // atan2(x, y) gives the tilt from the y axis; adding 180° turns the (0,-1) resting normal
        // into 0° rotation.
        float angle = MathUtils.atan2(mTargetNormal.x, mTargetNormal.y);
        // The actor is shifted half its height along the normal so that it turns about its feet.
        // Physics y is negated to get stage y.
        float normalOffsetX = mTargetNormal.x * getHeight() / 2;
        float normalOffsetY = mTargetNormal.y * getHeight() / 2;
        setPosition(
                body.getWorldCenter().x - getWidth() / 2 - normalOffsetX,
                -body.getWorldCenter().y + normalOffsetY
        );
        setRotation(MathUtils.radiansToDegrees * angle + 180);

        // The ribbon width eases 40% toward its decaying target each frame, giving a short swell
        // after pulseRibbon.
        if (mRibbons != null && !hide && mDestinationCheckpoint == null) {
            mRibbonWidth += 0.4f * (mRibbonWidthTarget - mRibbonWidth);
            mRibbonWidthTarget *= 0.90f;

            // Ribbon opacity fades in with forward speed: the centre ribbon fades in between vx 20
            // and 30, and the side ribbons between 20 and 50.
            float alpha1 = 0.3f * Utils.smoothstep(20.0f, 30.0f, body.getLinearVelocity().x);
            float alpha2 = 0.25f * Utils.smoothstep(20.0f, 50.0f, body.getLinearVelocity().x);

            float x = getX() + 3.0f;
            float y = getY();
            float dx1 = -mTargetNormal.x;
            float dy1 = mTargetNormal.y;
            // The side ribbons sway along the normal with sine and cosine of the stage x, so they
            // weave as the player moves; their sway is scaled by alpha2, so it is zero when slow.
            float x1 = x + MathUtils.sin(getX() / 7.0f) * dx1 * (4.0f + mRibbonWidth) * alpha2;
            float y1 = y + MathUtils.sin(getX() / 7.0f) * dy1 * (4.0f + mRibbonWidth) * alpha2;
            float x2 = x + MathUtils.cos(getX() / 5.0f) * dx1 * (4.0f + mRibbonWidth) * alpha2;
            float y2 = y + MathUtils.cos(getX() / 5.0f) * dy1 * (4.0f + mRibbonWidth) * alpha2;

            // Colour channels are multiplied by alpha, giving premultiplied colour to match the
            // skeleton renderer's premultiplied-alpha setting.
            float r1 = 233.0f * alpha1 / 255;
            float g1 = 201.0f * alpha1 / 255;
            float b1 = 76.0f * alpha1 / 255;
            float a1 = alpha1;
            float r2 = 233.0f * alpha2 / 255;
            float g2 = 201.0f * alpha2 / 255;
            float b2 = 76.0f * alpha2 / 255;
            float a2 = alpha2;

            mRibbons[0].moveTo(true, x, y, dx1, dy1, 1, r1, g1, b1, a1);

            mRibbons[1].moveTo(true, x1, y1, dx1, dy1, 0.5f + mRibbonWidth * 0.3f, r2, g2, b2, a2);
            mRibbons[2].moveTo(true, x2, y2, dx1, dy1, 0.5f + mRibbonWidth * 0.3f, r2, g2, b2, a2);
        }

        // Records the final pose and this frame's animation step so that a ShadowPlayer can replay
        // them.
        if (mShadowRecorder != null && mGame.hasStartedGame()) {
            mShadowRecorder.recordTransform(getX(), getY(),
                    body.getWorldCenter().x, body.getWorldCenter().y,
                    getRotation(), flip < 0, hide);
            mShadowRecorder.recordAnimationUpdate(mAnimationSpeed);
        }

        // In timedemo mode the player copies the shadow's pose and animation and pins the body to
        // the shadow's body position with zero velocity. A shadow still at (0,0) is taken as not
        // yet placed and skipped.
        ShadowPlayer sp = mGame.shadowPlayer();
        if (mGame.gameType() == GameState.GameType.TIMEDEMO && sp != null) {
            if (sp.getX() != 0 && sp.getY() != 0) {
                setPosition(sp.getX(), sp.getY());
                setRotation(sp.getRotation());
                sp.animationState().apply(mSkeleton);
                hide = sp.isHidden();

                body.setTransform(sp.bodyX(), sp.bodyY(), 0);
                body.setLinearVelocity(0, 0);
                body.setAngularVelocity(0);
            }
        }
    }

    /**
     * The effect is parked far off-screen rather than stopped, so startDustCloud restarts it only
     * after it has completed.
     */
    private void stopDustCloud() {
        if (mTrailEffect != null) {
            mTrailEffect.setPosition(-1E09f, -1E09f);
        }
    }

    /**
     * Ground characters emit dust only while on the ground, at the ray hit point; the golden fox's
     * trail follows the body centre, even in the air. Both positions negate physics y.
     */
    private void startDustCloud() {
        if ((mCharacter == GameState.Character.GOLDEN_FOX || onGround) && mTrailEffect != null) {
            if (mCharacter == GameState.Character.GOLDEN_FOX) {
                mTrailEffect.setPosition(body.getPosition().x, -body.getPosition().y);
            } else {
                mTrailEffect.setPosition(groundPosition.x, -groundPosition.y);
            }
            if (mTrailEffect.isComplete()) {
                mTrailEffect.start();
            }
            if (flipFactor() < 0 != mDustEffectFlipped) {
                mTrailEffect.flipY();
                mDustEffectFlipped = !mDustEffectFlipped;
            }
        }
    }

    /**
     * Used by updateOnGround. It ignores the player's own body, sensors and anything not static by
     * returning -1. Returning the fraction shortens the ray, so only the nearest hit stays; the
     * second ray's hit overwrites the first one's normal.
     */
    private RayCastCallback onGroundCallback = new RayCastCallback() {
        @Override
        public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
            if (fixture.getBody() != body &&
                    !fixture.isSensor() &&
                    fixture.getBody().getType() == BodyDef.BodyType.StaticBody) {
                onGround = true;
                groundNormal.set(normal);
                groundPosition.set(point);
            } else {
                return -1;
            }
            return fraction;
        }
    };

    /**
     * Casts two rays, 0.5 either side of centre and sPlayerFeetLength long on the gravity side.
     * onGround starts false and stays false throughout a rewind. Landing re-arms the double jump.
     */
    private void updateOnGround() {
        onGround = false;
        if (mDestinationCheckpoint != null) return;
        Vector2 c = body.getWorldCenter();
        int flip = flipFactor();
        mStartPoint.set(c).add(0.5f, 0);
        mEndPoint.set(c).add(0.5f, flip * sPlayerFeetLength);
        mWorld.rayCast(onGroundCallback, mStartPoint, mEndPoint);
        mStartPoint.set(c).add(-0.5f, 0);
        mEndPoint.set(c).add(-0.5f, flip * sPlayerFeetLength);
        mWorld.rayCast(onGroundCallback, mStartPoint, mEndPoint);
        if (onGround){
            didDoubleJump = false;
        }
    }

    /**
     * Returns -1 for normal gravity, which is negative y, and 1 when it is inverted. A gravity y
     * of 0 gives 0. In timedemo mode the shadow's recorded flip is used instead.
     */
    private int flipFactor() {
        if (mGame.gameType() != GameState.GameType.TIMEDEMO) {
            return (int) Math.signum(mWorld.getGravity().y);
        }

        ShadowPlayer sp = mGame.shadowPlayer();
        return (sp != null && sp.flip()) ? -1 : 1;
    }

    /**
     * Each step moves targetRunSpeed 10% toward the actual vx, but only when the body is slower
     * than the target. For example, target 20 and vx 10 give 19, so a blocked player loses speed.
     * The target is then written as vx on the ground, and in the air only below the air-speed cap.
     */
    private void updateSpeed(int steps) {
        for (int i = 0; i < steps; i++) {
            if (Math.abs(body.getLinearVelocity().x) < Math.abs(targetRunSpeed)) {
                targetRunSpeed += (body.getLinearVelocity().x - targetRunSpeed) * 0.1f;
            }
        }

        if (onGround || Math.abs(body.getLinearVelocity().x) < (mCharacter == GameState.Character.GOLDEN_FOX ? sMaxAirRunSpeedGoldenFox : sMaxAirRunSpeed)) {
            mFinalVelocity.set(targetRunSpeed, body.getLinearVelocity().y);
            body.setLinearVelocity(mFinalVelocity);
        }
    }

    /**
     * On the ground, each step applies the slope bias, caps the target at the maximum and, if no
     * run() came in the last third of a second, subtracts the slow-down factor, never going below
     * 0. For example, target 10 with 0.65 reaches 0 in about 16 steps.
     */
    private void slowDown(int steps) {
        if (onGround) {
            for (int i = 0; i < steps; i++) {
                if (groundNormal.x < 0) {
                    targetRunSpeed += groundNormal.x * sUphillSlowDown;
                } else if (groundNormal.x > 0) {
                    targetRunSpeed += groundNormal.x * sDownhillSpeedUp;
                }

                targetRunSpeed = Math.min(targetRunSpeed, mCharacter == GameState.Character.GOLDEN_FOX ? sMaxSpeedGoldenFox : sMaxSpeed);

                long now = TimeUtils.nanoTime();
                if (now - mLastRunTime > 333333333) {
                    targetRunSpeed = Math.max(0, targetRunSpeed - (mCharacter == GameState.Character.GOLDEN_FOX ? sSlowDownFactorGoldenFox : sSlowDownFactor));
                }
            }

            if (mGame.hasReachedGoal()) {
                targetRunSpeed = sRunSpeedAfterGoal;
            }
        }
    }

    public long lastRunTime() {
        return mLastRunTime;
    }

    public long lastJumpTime() {
        return mLastJumpTime;
    }

    public float animationSpeed() {
        return mAnimationSpeed;
    }

    public GameState.Character character() {
        return mCharacter;
    }

    /**
     * Converts delta into 60 Hz steps: 1/60 gives 1 and 1/30 gives 2. A very short frame rounds to
     * 0, so the speed loops do nothing but the ground check and velocity write still run.
     */
    public void update(float delta) {
        int steps = Math.round(delta / (1 / 60.0f));
        updateOnGround();
        updateSpeed(steps);
        slowDown(steps);
    }

    /**
     * Always asks the game to start, but speed is added only on the ground, with movement allowed
     * and before the goal. Each call restarts the slow-down timer used by slowDown.
     */
    public void run() {
        mGame.startGameIfNeeded();
        if (!inhibitMovement && onGround && !mGame.hasReachedGoal()) {
            if (mCharacter == GameState.Character.GOLDEN_FOX) {
                targetRunSpeed += sRunSpeedIncreaseGoldenFox;
            } else {
                targetRunSpeed += sRunSpeedIncrease;
            }
            mLastRunTime = TimeUtils.nanoTime();
            standing = false;
        }
    }
    /**
     * Ground jumps are always allowed. The rooster can also jump once in the air, more than 125 ms
     * after the last jump and at 1.5× velocity. The new vy is flip × -(16 + |vx|·0.05), so with
     * flip -1 and vx 20 it is +17, upward. vx is kept.
     */
    public void jump() {
        if (!inhibitMovement && !mGame.hasReachedGoal()) {
            int flip = flipFactor();
            boolean canJump = onGround;
            float jumpMultiplier = 1;
            if (mCharacter == GameState.Character.ROOSTER) {
                // The 125 ms guard stops a single input burst from using the mid-air jump just
                // after a ground jump.
                canJump |= !didDoubleJump && (TimeUtils.nanoTime() - mLastJumpTime > 125000000);
                jumpMultiplier = onGround ? 1 : sRoosterJumpBoost;
            }

            if (canJump) {
                mLastJumpTime = TimeUtils.nanoTime();
                // Play the sound and drop recent checkpoints unless already moving upward fast.
                if (flip * body.getLinearVelocity().y > -sJumpVelocity / 2) {
                    mJumpSounds.play();
                    clearRecentCheckpoints();
                }
                // Replaces vy entirely rather than adding to it, so a jump during a fall still
                // gives full jump height.
                mFinalVelocity.set(
                        body.getLinearVelocity().x,
                        flip * (-sJumpVelocity -
                            Math.abs(body.getLinearVelocity().x * sRunSpeedJumpIncrease)) * jumpMultiplier);
                body.setLinearVelocity(mFinalVelocity);
                if(!onGround) {
                    didDoubleJump = true;
                }
            }
        }
    }

    /**
     * Snaps all ribbons to the actor's current position so that no streak is drawn across a
     * teleport.
     */
    public void resetRibbon() {
        if (mRibbons != null) {
            for (int i = 0; i < mRibbons.length; i++) {
                mRibbons[i].warpTo(getX(), getY());
            }
        }
    }

    /**
     * Releases ribbon resources; a no-op for characters without ribbons.
     */
    public void dispose() {
        if (mRibbons != null) {
            for (int i = 0; i < mRibbons.length; i++) {
                mRibbons[i].dispose();
            }
        }
    }

    /**
     * Sets the target width that act() chases and decays, producing a short widening.
     */
    public void pulseRibbon() {
        mRibbonWidthTarget = 4.0f;
    }

    /**
     * Takes a snapshot only when grounded, visible, free to move and under normal gravity, and at
     * least 0.2 s after the previous snapshot. The previous slot is index-1, wrapped, so from
     * index 0 it is slot 9.
     */
    private void recordCheckpoint() {
        if (!onGround || hide || inhibitMovement || flipFactor() != 1) {
            return;
        }

        long now = TimeUtils.nanoTime();
        int prevIndex = (mCheckpointIndex - 1 + mCheckpoints.length) % mCheckpoints.length;
        if (mCheckpoints[prevIndex].timeNanos == 0 || !(now - mCheckpoints[prevIndex].timeNanos < CHECKPOINT_INTERVAL_SECONDS * 1000000000.0)) {
            mCheckpoints[mCheckpointIndex].timeNanos = now;
            mCheckpoints[mCheckpointIndex].x = body.getWorldCenter().x;
            mCheckpoints[mCheckpointIndex].y = body.getWorldCenter().y;
            mCheckpoints[mCheckpointIndex].velX = body.getLinearVelocity().x;
            mCheckpoints[mCheckpointIndex].velY = body.getLinearVelocity().y;
            mCheckpoints[mCheckpointIndex].angle = body.getAngle();
            mCheckpoints[mCheckpointIndex].targetRunSpeed = targetRunSpeed;
            mCheckpoints[mCheckpointIndex].coins = coins;
            mCheckpoints[mCheckpointIndex].specialCoins = specialCoins;
            mCheckpoints[mCheckpointIndex].roosterCoins = roosterCoins;
            mCheckpointIndex = (mCheckpointIndex + 1) % mCheckpoints.length;
        }
    }

    /**
     * Also guards restoreCheckpoint, which expects a usable checkpoint to exist.
     */
    public boolean canRestoreCheckpoint() {
        return findUseableCheckpoint() != null;
    }

    /**
     * Checks the oldest 10/3 = 3 slots, starting at the next write slot. For example, index 4
     * checks slots 4, 5 and 6. The x < 240 limit keeps rewinds away from the start area except in
     * race mode.
     */
    private Checkpoint findUseableCheckpoint() {
        // Search the oldest third of the ring for a recorded checkpoint that's
        // far enough from the level start (any position in race mode).
        for (int i = 0; i < mCheckpoints.length / 3; i++) {
            Checkpoint checkpoint = mCheckpoints[(mCheckpointIndex + i) % mCheckpoints.length];
            if ((!(checkpoint.x < 240) || mGameType == GameState.GameType.RACE) && checkpoint.timeNanos != 0) {
                return checkpoint;
            }
        }
        return null;
    }

    /**
     * Runs each frame while a rewind is active. The body's fixtures are sensors throughout, so it
     * passes through geometry on its way to the checkpoint. s falls from 1 to 0; x and velocity
     * ease over the full 2 s, while y uses a compressed curve that settles during the first half.
     */
    public void moveTowardCheckpoint(float delta) {
        if (mCheckpointAnimationTime > delta) {
            float s = mCheckpointAnimationTime / CHECKPOINT_ANIMATION_SECONDS;
            // ease1 is 2·(s-0.5), clamped at 0. At s 0.75 it is 0.5, giving ease2t 0.5 while
            // ease1t is about 0.85, so y is already halfway home.
            float ease1 = 2 * Math.max(0.0f, s - 0.5f);
            float ease1t = (1.0f - MathUtils.cos(s * MathUtils.PI)) / 2.0f;
            float ease2t = (1.0f - MathUtils.cos(ease1 * MathUtils.PI)) / 2.0f;
            float x = mDestinationCheckpoint.x + mCheckpointPositionDelta.x * ease1t;
            float y = mDestinationCheckpoint.y + mCheckpointPositionDelta.y * ease2t;
            float velX = mDestinationCheckpoint.velX + mCheckpointVelocityDelta.x * ease1t;
            float velY = mDestinationCheckpoint.velY + mCheckpointVelocityDelta.y * ease1t;
            float angle = mCheckpointAngleDelta * ease1t;

            mCheckpointAnimationTime -= delta;

            body.setTransform(x, y, angle);
            body.setLinearVelocity(velX, velY);
            body.setAngularVelocity(0);

            for (int i = 0; i < body.getFixtureList().size; i++) {
                body.getFixtureList().get(i).setSensor(true);
            }
        } else {
            Checkpoint checkpoint = mDestinationCheckpoint;
            body.setTransform(checkpoint.x, checkpoint.y, checkpoint.angle);

            body.setLinearVelocity(checkpoint.velX, checkpoint.velY);
            for (int i = 0; i < body.getFixtureList().size; i++) {
                body.getFixtureList().get(i).setSensor(false);
            }

            targetRunSpeed = checkpoint.targetRunSpeed;
            coins = checkpoint.coins;
            specialCoins = checkpoint.specialCoins;
            roosterCoins = checkpoint.roosterCoins;
            inDeadzone = false;

            clearCheckpoints();
            for (int i = 0; i < mCheckpoints.length; i++) {
                recordCheckpoint();
            }

            mDestinationCheckpoint = null;

            resetRibbon();
        }
    }

    /**
     * Starts a rewind toward the oldest usable checkpoint and stores the current-minus-destination
     * deltas; moveTowardCheckpoint then plays it out over two seconds.
     */
    public void restoreCheckpoint() {
        mDestinationCheckpoint = findUseableCheckpoint();
        mCheckpointAnimationTime = CHECKPOINT_ANIMATION_SECONDS;
        mCheckpointPositionDelta.set(body.getWorldCenter().x - mDestinationCheckpoint.x, body.getWorldCenter().y - mDestinationCheckpoint.y);
        mCheckpointVelocityDelta.set(body.getLinearVelocity().x - mDestinationCheckpoint.velX, body.getLinearVelocity().y - mDestinationCheckpoint.velY);
        mCheckpointAngleDelta = body.getAngle();
    }

    /**
     * Also allocates any missing slots, so the ring always holds ten Checkpoint objects after the
     * first call from reset.
     */
    public void clearCheckpoints() {
        mDestinationCheckpoint = null;
        for (int i = 0; i < mCheckpoints.length; i++) {
            if (mCheckpoints[i] == null) mCheckpoints[i] = new Checkpoint();
            mCheckpoints[i].timeNanos = 0;
        }
    }

    /**
     * Empties slots recorded in the last 0.25 s.
     */
    public void clearRecentCheckpoints() {
        long now = TimeUtils.nanoTime();
        for (int i = 0; i < mCheckpoints.length; i++) {
            if (mCheckpoints[i].timeNanos != 0 && now - mCheckpoints[i].timeNanos < 2.5E08f) {
                mCheckpoints[i].timeNanos = 0;
            }
        }
    }

    /**
     * Items are ignored while the player is hidden or a rewind is running.
     */
    public boolean shouldActivateItem() {
        return !hide && mDestinationCheckpoint == null;
    }

    /**
     * Casts from startPosition 3 units toward +y. Hits are ignored if they come from sensors, lie
     * in the first 0.1% of the ray, or have an upward normal. The body is placed one radius off
     * the nearest surface along its normal. The -1E09 sentinel means nothing was hit, and the body
     * then stays where it was.
     */
    public void dropToFloor() {
        final Vector2 bestPosition = new Vector2(-1E09f, -1E09f);
        RayCastCallback cb = new RayCastCallback() {
            @Override
            public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
                if (fixture.isSensor() || fraction < 0.001f) return -1;
                if (normal.y > 0) return -1;
                bestPosition.set(point.x + normal.x * sPlayerBodyRadius, point.y + normal.y * sPlayerBodyRadius);
                return fraction;
            }
        };

        Vector2 endPoint = new Vector2(startPosition.x, startPosition.y + 3);
        mWorld.rayCast(cb, startPosition, endPoint);
        if (bestPosition.x != -1E09f) {
            body.setTransform(bestPosition, 0);
        }
    }
}
