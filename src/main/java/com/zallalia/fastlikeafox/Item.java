/*
 * Runs one level object, such as a coin, goal, trampoline, boost pad, teleporter, flipper, rock or
 * lamp, as a scene2d Actor backed by a Box2D body. The constructor picks a Spine skeleton by item
 * type. init() then creates the body, first raycasting some types onto a nearby surface.
 * activate() applies the item's effect to the player, the world gravity or the game, and act()
 * plays the idle or activate animation, drives the teleport warp and finally destroys single-use
 * items. Actor Y is the negated Box2D Y, so positions are negated each time they cross between the
 * actor and the body.
 */
package com.zallalia.fastlikeafox;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.util.Random;

public class Item extends Actor {
    //region Data
    @Uplink.Tweakable(min=0, max=50)
    private static float sTrampolineVelocity = 32f;

    @Uplink.Tweakable(min=0, max=200)
    private static float sBoostVelocity = 25f;

    @Uplink.Tweakable(min=0, max=100)
    private static float sRockBreakVelocity = 25f;

    private Game mGame;
    private Level mLevel;
    private Player mPlayer;
    private com.badlogic.gdx.physics.box2d.World mWorld;
    private Body mBody;
    Vector2 mTmpVec = new Vector2();
    /**
     * Pairs teleporters, since the partner is the other TELEPORT with the same id. For ROCK_PIECE
     * it also picks the piece sprite.
     */
    private int mId;
    float mAnimationTime;
    private boolean mActivated = false;
    private Tracing mTracing;
    private Skeleton mSkeleton;
    private SkeletonRenderer mSkeletonRenderer;
    private Animation mIdleAnimation, mActivateAnimation;
    public Level.ItemType type;
    //endregion

    //region Initialization
    public Item(Game game, Level level, Player player, float x, float y, Level.ItemType type, int id) {
        mGame = game;
        mLevel = level;
        mPlayer = player;
        this.type = type;
        mId = id;
        mOrigX = x;
        mOrigY = y;

        mTracing = PlatformUtil.getInstance().getTracing();

        Level.Sprite sprite = null;
        switch (type) {
            case COIN:
                sprite = mLevel.sprites.get("coin");
                break;
            case GOAL:
                sprite = mLevel.sprites.get("goal");
                break;
            case BLACKDIAMOND:
                sprite = mLevel.sprites.get("blackdiamond");
                break;
            case TRAMPOLINE:
                sprite = mLevel.sprites.get("trampoline");
                break;
            case BOOST:
                sprite = mLevel.sprites.get("boost");
                break;
            case TELEPORT:
                sprite = mLevel.sprites.get("teleport");
                break;
            case FLIPPER:
                sprite = mLevel.sprites.get("flipper");
                break;
            case SPECIAL_COIN:
                sprite = mLevel.sprites.get("special_coin");
                break;
            case ROOSTER_COIN:
                sprite = mLevel.sprites.get("rooster_coin");
                break;
            case ROCK:
                sprite = mLevel.sprites.get("rock");
                break;
            case ROCK_PIECE:
                // The id cycles through three piece sprites: id 5 gives 5 % 3 + 1 = 3, so
                // "rock_piece3".
                sprite = mLevel.sprites.get("rock_piece" + (id % 3 + 1));
                break;
            case LAMP:
                sprite = mLevel.sprites.get("lamp");
                break;
            default:
                // no skeleton for you.
                break;
        }

        // An item with no skeleton data keeps a null renderer, so draw() falls back to the
        // texture-region path.
        if (sprite != null && sprite.skeletonData != null) {
            mSkeleton = new Skeleton(sprite.skeletonData);
            mSkeletonRenderer = new SkeletonRenderer();
            mSkeletonRenderer.setPremultipliedAlpha(true);

            mIdleAnimation = sprite.skeletonData.findAnimation("idle");
            mActivateAnimation = sprite.skeletonData.findAnimation("activate");
        }

        setWidth(1);
        setHeight(1);
        // The level's Y is negated for the actor, and init() negates it again when placing the
        // body.
        setPosition(x, -y);
    }

    private boolean shouldDropToFloor() {
        return type == Level.ItemType.TRAMPOLINE || type == Level.ItemType.BOOST ||
                type == Level.ItemType.TELEPORT || type == Level.ItemType.ROCK ||
                type == Level.ItemType.FLIPPER || type == Level.ItemType.LAMP;
    }

    public void init(com.badlogic.gdx.physics.box2d.World world) {
        mWorld = world;
        // Resets to the level position taken in the constructor, so repeated init() calls start
        // from the same place before any drop to the floor.
        setPosition(mOrigX, -mOrigY);

        if (shouldDropToFloor()) {
            dropToFloor();
        }

        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;
        // Only rock pieces are dynamic bodies falling under 1.5× gravity; all other items are
        // static sensors.
        if (type == Level.ItemType.ROCK_PIECE) {
            bodyDef.type = BodyDef.BodyType.DynamicBody;
            bodyDef.gravityScale = 1.5f;
        }

        FixtureDef fixDef = new FixtureDef();
        PolygonShape shape = new PolygonShape();
        if (bodyDef.type == BodyDef.BodyType.StaticBody) {
            if (type == Level.ItemType.ROCK) {
                // setAsBox takes half-extents, so rocks get a 2×2 sensor and other static items a
                // 2×1 sensor.
                shape.setAsBox(1, 1f);
            } else {
                shape.setAsBox(1, .5f);
            }
            fixDef.isSensor = true;
        } else {
            shape.setAsBox(.3f, .3f);
            fixDef.density = 5f;
            fixDef.friction = 1f;
            fixDef.restitution = 0.1f;
            // Pieces are in category 2 and their mask is 3, so they collide with fixtures in
            // categories 1 and 2.
            fixDef.filter.categoryBits = (short)2;
            fixDef.filter.maskBits = (short)3;
        }
        fixDef.shape = shape;
        mBody = world.createBody(bodyDef);
        mBody.createFixture(fixDef);
        // Storing the item as user data lets physics callbacks get back to it.
        mBody.setUserData(this);
        // Set after dropToFloor, so the body appears wherever the raycast placed the actor.
        mBody.setTransform(new Vector2(getX(), -getY()), 0);
        // A re-initialised item can be triggered again.
        mActivated = false;
    }

    public void dropToFloor() {
        // The sentinel stays unchanged when no ray hits anything, and then the actor is not moved.
        final Vector2 bestPos = new Vector2(-1000000000, -1000000000);
        float[] rayCastDirections = {
                -3, 0,
                +3, 0,
                0, +3,
                0, -3 };
        // One callback object serves every ray, so bestFraction carries over between rays. Because
        // all rays are 3 units long, the closest hit in any direction wins.
        RayCastCallback cb = new RayCastCallback() {
            float bestFraction = 1000000000;

            @Override
            public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
                // Returning -1 makes Box2D ignore the fixture, so sensors and hits at the start
                // point (where the item sits) do not count.
                if (fixture.isSensor() || fraction < 0.001f) {
                    return -1;
                }
                // A farther hit keeps the earlier best by clipping the ray to bestFraction.
                // Otherwise the hit becomes the new best and the returned fraction clips the ray
                // at that point.
                if (fraction > bestFraction) {
                    fraction = bestFraction;
                } else {
                    // The arguments are swapped relative to atan2(y, x), so this is the normal's
                    // angle from +Y. A normal of (0, 1) gives rotation 180, and a normal of (1, 0)
                    // gives 270.
                    float angle = MathUtils.atan2(normal.x, normal.y);
                    bestPos.set(point.x, -point.y);
                    setRotation(180 + angle * MathUtils.radDeg);
                    bestFraction = fraction;
                }

                return fraction;
            }
        };
        for (int i = 0; i < rayCastDirections.length; i += 2) {
            // Only boosts and lamps cast the two sideways rays; all other drop types cast only the
            // vertical ones.
            if (type != Level.ItemType.BOOST && type != Level.ItemType.LAMP &&
                    i < 4) continue;
            // Rocks cast only the last ray, which ends 3 units higher in Box2D Y.
            if (type == Level.ItemType.ROCK && i == 4) continue;

            Vector2 start = new Vector2(getX(), -getY());
            Vector2 end = new Vector2(getX() + rayCastDirections[i],
                    -(getY() + rayCastDirections[i + 1]));
            mWorld.rayCast(cb, start, end);
        }
        if (bestPos.x != -1000000000) {
            setPosition(bestPos.x, bestPos.y);
        }
    }
    //endregion

    //region Drawing
    public void draw(Batch batch, float parentAlpha) {
        // An activated item with no activate animation is gone, so it draws nothing.
        if (mActivated && mActivateAnimation == null) {
            return;
        }
        if (mBody == null) {
            // Wait for init() to have been called first.
            return;
        }
        // An item more than one width outside the camera's left or right edge is skipped; vertical
        // position is not checked.
        if (getX() < mGame.rootCameraTopLeft().x - getWidth()) {
            return; // off-screen to the left
        }
        if (getX() > mGame.rootCameraBottomRight().x + getWidth()) {
            return; // off-screen to the right
        }

        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);

        if (mSkeletonRenderer != null) {
            mTracing.begin("item draw");

            // Floor items are anchored at the actor origin, the surface hit point; others are
            // anchored at their centre.
            if (shouldDropToFloor()) {
                // XXX: only really need to do this once
                mSkeleton.setX(getX());
                mSkeleton.setY(getY());
            }
            else {
                mSkeleton.setX(getX() + getWidth() / 2);
                mSkeleton.setY(getY() + getHeight() / 2);
            }

            if (shouldDropToFloor()) {
                if (mSkeleton.getRootBone() != null) {
                    // XXX: only really need to do this once (unless we allow changing floors)
                    if (getRotation() > 90 && getRotation() < 270) {
                        mSkeleton.setFlipX(true);
                        mSkeleton.getRootBone().setRotation(-getRotation());
                    }
                    else {
                        mSkeleton.setFlipX(false);
                        mSkeleton.getRootBone().setRotation(getRotation());
                    }
                }
            }
            else {
                mSkeleton.getRootBone().setRotation(getRotation());
            }

            if (mSkeleton.getRootBone() != null) {
                // The skeleton is drawn at twice its data size.
                mSkeleton.getRootBone().setScale(2);
            }

            mSkeleton.updateWorldTransform();
            mSkeletonRenderer.draw(batch, mSkeleton);

            mTracing.end();
        }
        else if (mRegion != null) {
            batch.draw(mRegion, getX(), getY(), getWidth(), getHeight());
        }
    }

    private TextureRegion mRegion;
    //endregion

    //region Interaction
    float mOrigX, mOrigY;
    private Random mRandom = new Random();

    public void activate() {
        // Returns early when the item is already activated or when the player's
        // shouldActivateItem() is false.
        if (mActivated || !mPlayer.shouldActivateItem()) {
            return; // already activated or the player may not activate items now
        }
        mActivated = true;
        // Restarts the clock that act() uses for the activate animation.
        mAnimationTime = 0;
        if (type == Level.ItemType.COIN) {
            // The sound gets the count from before this pickup, so the first coin passes 0.
            mGame.coinSounds.play(mPlayer.coins);
            ++mPlayer.coins;
            mPlayer.pulseRibbon();
        }
        else if (type == Level.ItemType.SPECIAL_COIN) {
            mGame.specialCoinSounds.play(mPlayer.specialCoins);
            ++mPlayer.specialCoins;
            mPlayer.pulseRibbon();
        }
        else if (type == Level.ItemType.ROOSTER_COIN) {
            mGame.roosterCoinSounds.play(mPlayer.roosterCoins);
            ++mPlayer.roosterCoins;
            mPlayer.pulseRibbon();
        }
        else if (type == Level.ItemType.BLACKDIAMOND) {
            // May be triggered by physics callback.
            Gdx.app.postRunnable(new Runnable() {
                @Override public void run() {
                    mGame.blackDiamondCollected();
                }
            });
        }
        else if (type == Level.ItemType.GOAL) {
            // May be triggered by physics callback.
            Gdx.app.postRunnable(new Runnable() {
                @Override public void run() {
                    mGame.didReachGoal();
                }
            });
        }
        else if (type == Level.ItemType.TRAMPOLINE) {
            mGame.trampolineSounds.play();

            // Bounce the player away from the current gravity direction.
            final int flip = (int) Math.signum(mWorld.getGravity().y);
            mPlayer.body.setLinearVelocity(new Vector2(
                    mPlayer.body.getLinearVelocity().x,
                    flip * -sTrampolineVelocity));
        }
        else if (type == Level.ItemType.BOOST) {
            mGame.boostSounds.play();

            // Run faster.
            mPlayer.targetRunSpeed += sBoostVelocity;
        }
        else if (type == Level.ItemType.TELEPORT) {
            mGame.teleportSounds.play();

            // Find the matching teleport and warp the player there.
            mIsTeleportDestination = false;
            for (int i = 0; i < mGame.items.length; i++) {
                if (mGame.items[i] != this) {
                    if (mGame.items[i].type == Level.ItemType.TELEPORT &&
                            mGame.items[i].mId == mId) {
                        Item otherTeleport = mGame.items[i];
                        if (!otherTeleport.mActivated) {
                            mTmpVec.set(getX(), getY());
                            mTmpVec.sub(otherTeleport.getX(), otherTeleport.getY());
                            // The partner's own activate() clears its mIsTeleportDestination, so
                            // the destination fields must be set after this call.
                            otherTeleport.activate(); // for the animation
                            otherTeleport.mIsTeleportDestination = true;
                            otherTeleport.mTeleportRunSpeed = mPlayer.targetRunSpeed;
                            otherTeleport.mTeleportSourceX = mPlayer.body.getPosition().x;
                            otherTeleport.mTeleportSourceY = mPlayer.body.getPosition().y;
                            // Warp speed falls as distance grows: teleporters 100 units apart give
                            // 0.5, so the warp in act() takes twice as long, while any distance of
                            // 50 or less gives 1.
                            otherTeleport.mTeleportSpeed = Math.min(1.f, 50 / mTmpVec.len());
                            mPlayer.hide = true;
                            // Only the first unactivated partner is used. If none is found, the
                            // teleporter still plays its animation but the player is not moved.
                            return;
                        }
                    }
                }
            }
        }
        else if (type == Level.ItemType.FLIPPER) {
            mGame.flipSounds.play();

            // Mirrors vertical gravity, which also changes which way later trampolines push.
            mWorld.setGravity(new Vector2(
                    mWorld.getGravity().x, -mWorld.getGravity().y));
        }
        else if (type == Level.ItemType.ROCK) {
            final Vector2 vel = new Vector2(mPlayer.body.getLinearVelocity());
            // Too slow a hit pushes the player down with an impulse and cuts target speed by the
            // boost amount, never below zero; the rock breaks either way.
            if (vel.x < sRockBreakVelocity) {
                mPlayer.body.applyLinearImpulse(new Vector2(0, -100), mPlayer.body.getWorldCenter(), true);
                mPlayer.targetRunSpeed = Math.max(0, mPlayer.targetRunSpeed - sBoostVelocity);
                mGame.rockBadSounds.play();
            }
            else {
                mGame.rockGoodSounds.play();
            }
            // May be triggered by physics callback.
            mGame.postPhysicsUpdateRunnable(new Runnable() {
                @Override public void run() {
                    // create pieces
                    for (int i = 0; i < 8; i++) {
                        vel.set(mPlayer.body.getLinearVelocity());
                        vel.x *= 0.7f;
                        vel.y = 0;
                        // Each piece starts with 70% of the player's X velocity plus a random X in
                        // [-10, 20) and a random Y in [-5, 15).
                        vel.add(mRandom.nextFloat() * 30 - 10, mRandom.nextFloat() * 20 - 5);
                        // The Y argument is negated again by the constructor, so pieces spawn 0.5
                        // below the rock's actor Y and 1 unit to its left.
                        Item rockPiece = new Item(mGame, mLevel, mPlayer, getX() - 1, -(getY() + 0.5f),
                                Level.ItemType.ROCK_PIECE, i);
                        rockPiece.init(mWorld);
                        rockPiece.mBody.setLinearVelocity(vel);
                        // Activating at once means each piece plays its activate animation and is
                        // then destroyed by act().
                        rockPiece.activate();
                        mGame.addActor(rockPiece);
                    }
                }
            });
        }
        else if (type == Level.ItemType.LAMP) {
            mGame.lampSounds.play();
        }
    }
    //endregion

    //region Update
    private boolean mIsTeleportDestination;
    private float mTeleportRunSpeed;
    private float mTeleportSourceX, mTeleportSourceY;
    private float mTeleportSpeed;

    private void destroy() {
        // Only dynamic bodies, the rock pieces, are removed from the game's actors; static items
        // stay in the scene and draw() hides them once mActivated is true with no activate
        // animation.
        if (mBody != null && mBody.getType() == BodyDef.BodyType.DynamicBody) {
            mGame.removeActor(this);
        }
        // The body is destroyed only after activation and mBody is set to null, so later calls do
        // nothing.
        if (mActivated && mBody != null) {
            mWorld.destroyBody(mBody);
            mBody = null;
        }
    }

    public void act(float dt) {
        if (mActivated) {
            if (mActivateAnimation == null) {
                destroy();
                return;
            }
            float animationTime = mAnimationTime;
            // teleporters have a little fancier animation
            if (type == Level.ItemType.TELEPORT && mIsTeleportDestination) {
                // The warp uses the first eighth of the activate animation's duration. Cosine
                // easing maps progress 0, 0.5 and 1 to 0, 0.5 and 1, moving the player from the
                // source body position toward the teleporter's level coordinates.
                float part = mAnimationTime / (mActivateAnimation.getDuration() / 8.0f);
                if (part < 1) {
                    part = (1.f - MathUtils.cos(part * MathUtils.PI)) / 2.0f;
                    float x = mTeleportSourceX + (mOrigX - mTeleportSourceX) * part;
                    float y = mTeleportSourceY + (mOrigY - mTeleportSourceY) * part;
                    mPlayer.warpTo(x, y);
                    // The animation is held at its first frame while the player is in transit.
                    animationTime = 0;
                } else {
                    // When the warp ends, the animation restarts from zero, the saved run speed
                    // and visibility come back, and later frames run at normal speed.
                    mAnimationTime = animationTime = 0;
                    mPlayer.targetRunSpeed = mTeleportRunSpeed;
                    mIsTeleportDestination = false;
                    mTeleportSpeed = 1;
                    mPlayer.hide = false;
                    mPlayer.resetRibbon();
                }

                // Scaling dt also slows how fast mAnimationTime grows below, so a far teleport
                // stretches both the warp and the animation.
                dt *= mTeleportSpeed;
            }
            mActivateAnimation.apply(mSkeleton, animationTime, animationTime + dt, false, null, 1, false, false);
            if (mAnimationTime > mActivateAnimation.getDuration()) {
                // These single-use types are removed after one full animation; all other types go
                // back to idle and can be triggered again.
                if (type == Level.ItemType.COIN || type == Level.ItemType.SPECIAL_COIN ||
                        type == Level.ItemType.ROOSTER_COIN || type == Level.ItemType.GOAL ||
                        type == Level.ItemType.ROCK || type == Level.ItemType.ROCK_PIECE) {
                    destroy();
                    return;
                }
                mActivated = false;
                return;
            }
        }
        else {
            if (mIdleAnimation != null) {
                mIdleAnimation.apply(mSkeleton, mAnimationTime, mAnimationTime + dt, true, null, 1, false, false);
            }
        }

        mAnimationTime += dt;

        // Only rock pieces follow their body. The actor is set so the 1×1 box centres on the body,
        // with rotation 180 minus the body angle in degrees.
        if (mBody.getType() == BodyDef.BodyType.DynamicBody) {
            setPosition(mBody.getWorldCenter().x - getWidth() / 2,
                    -mBody.getWorldCenter().y - getHeight() / 2);
            setRotation(180 + mBody.getAngle() * -MathUtils.radDeg);
        }
    }
    //endregion
}
