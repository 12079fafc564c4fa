/*
 * Turns arrow keys, d-pad, analog stick and controller buttons into menu navigation over the
 * stage's keyboard focus. Each move rebuilds a list of touchable actors that carry a
 * ClickListener, then picks the nearest one whose centre lies within 60 degrees of the requested
 * direction. Confirm input becomes a synthetic touch at the focused actor's centre, and back input
 * taps the first button drawn with the "button_back" atlas region. A FocusIndicator label on the
 * same stage follows the focused actor every frame. All methods share the scratch mVec2 and mRect,
 * so a call to getActorBounds overwrites values a caller read from them earlier.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerAdapter;
import com.badlogic.gdx.controllers.ControllerListener;
import com.badlogic.gdx.controllers.Controllers;
import com.badlogic.gdx.controllers.PovDirection;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.zallalia.fastlikeafox.platform.PlatformUtil;

/**
 * Allows a control configuration that works with
 * both keyboard and game controllers.
 */
public class ControllerNavigator {
    /**
     * Stage whose keyboard focus is the current selection; both listeners and the indicator read
     * and change it.
     */
    Stage mStage;
    /**
     * Screen density, used to scale the indicator's 32-unit minimum size.
     */
    float mDisplayDensity;

    /**
     * Candidate buffer filled by updateFocusableActors; only the first mFocusableActorCount
     * entries are current, and later slots keep stale references.
     */
    final Actor[] mFocusableActors = new Actor[128];
    int mFocusableActorCount;
    /**
     * Shared scratch vector and rectangle; getActorBounds writes both.
     */
    Vector2 mVec2 = new Vector2();
    Rectangle mRect = new Rectangle();
    FocusIndicator mFocusIndicator;

    /**
     * Registers a global Controllers listener and a stage InputListener, and adds the indicator as
     * a stage child so the stage draws it and runs its act each frame.
     */
    public ControllerNavigator(Stage stage, GameSkin skin) {
        mStage = stage;
        mDisplayDensity = Gdx.graphics.getDensity();
        mFocusIndicator = new FocusIndicator(skin);
        mStage.addActor(mFocusIndicator);

        Gdx.app.log("ControllerNavigator", Controllers.getControllers().size + " controllers connected");
        Controllers.addListener(mControllerListener = new ControllerAdapter() {
            @Override
            public void connected(Controller controller) {
                Gdx.app.log("ControllerNavigator", "Controller " + controller.getName() + " connected");
            }

            @Override
            public void disconnected(Controller controller) {
                Gdx.app.log("ControllerNavigator", "Controller " + controller.getName() + " disconnected");
            }

            @Override
            public boolean buttonDown(Controller controller, int buttonCode) {
                // Works only when some actor holds focus and navigation is not inhibited; unmapped
                // codes give null and fall through to false.
                Actor focusedActor = mStage.getKeyboardFocus();
                if (focusedActor != null && !ControllerUtils.inhibitMenuNavigation()) {
                    if (ControllerUtils.getButton(controller, buttonCode) == ControllerUtils.Button.A) {
                        simulateTap(focusedActor);
                    } else if (ControllerUtils.getButton(controller, buttonCode) == ControllerUtils.Button.B ||
                            ControllerUtils.getButton(controller, buttonCode) == ControllerUtils.Button.BACK) {
                        // Reports whether a back button was actually found and tapped.
                        return simulateBackButtonTap();
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
                // Reached only after an A tap.
                return true;
            }

            @Override
            public boolean buttonUp(Controller controller, int buttonCode) {
                return false;
            }

            @Override
            public boolean axisMoved(Controller controller, int axisCode, float value) {
                // Each event carries one axis, so the latest value per axis is stored and the
                // combined position is evaluated.
                boolean handled = false;
                if (!ControllerUtils.inhibitMenuNavigation()) {
                    if (ControllerUtils.getAxis(controller, axisCode) == ControllerUtils.Axis.HORIZONTAL) {
                        mAxisX = value;
                        applyAxisMovement();
                        handled = true;
                    } else if (ControllerUtils.getAxis(controller, axisCode) == ControllerUtils.Axis.VERTICAL) {
                        mAxisY = value;
                        applyAxisMovement();
                        handled = true;
                    }
                }
                return handled;
            }

            // Last reported stick values.
            float mAxisX, mAxisY;
            // Latch that allows only one focus step per push of the stick out of the dead zone.
            boolean mAxisActive;

            private void applyAxisMovement() {
                // Dead zone of 0.7 per axis. Stick at (0.8, 0.1) calls moveFocus(0.8, -0.1) once;
                // a later return to (0.2, 0.3) clears the latch. The latch is set only if the move
                // found a target, so a held stick retries on the next axis event.
                if (Math.abs(mAxisX) < 0.7f && Math.abs(mAxisY) < 0.7f) {
                    // inside dead zone
                    mAxisActive = false;
                } else if (!mAxisActive) {
                    // Y is negated before being used as a stage direction, where positive y points
                    // up.
                    if (moveFocus(mAxisX, -mAxisY)) {
                        mAxisActive = true;
                    }
                }
            }

            @Override
            public boolean povMoved(Controller controller, int povCode, PovDirection value) {
                if (ControllerUtils.inhibitMenuNavigation()) {
                    return false;
                }
                // Every direction counts as handled, including centre, even when no target is
                // found.
                boolean handled = true;
                switch (value) {
                    case north:
                        moveFocus(0, 1);
                        break;
                    case east:
                        moveFocus(1, 0);
                        break;
                    case south:
                        moveFocus(0, -1);
                        break;
                    case west:
                        moveFocus(-1, 0);
                        break;
                    case northEast:
                        moveFocus(1, 1);
                        break;
                    case northWest:
                        moveFocus(-1, 1);
                        break;
                    case southEast:
                        moveFocus(1, -1);
                        break;
                    case southWest:
                        moveFocus(-1, -1);
                        break;
                    // Covers the centred position.
                    default:
                        break;
                }
                return handled;
            }
        });
        mStage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keyCode) {
                boolean handled = false;
                if (ControllerUtils.inhibitMenuNavigation()) {
                    return false;
                }
                // Escape and back are reported as handled even when no back button exists.
                switch (keyCode) {
                    case Input.Keys.LEFT: moveFocus(-1, 0); handled = true; break;
                    case Input.Keys.RIGHT: moveFocus(1, 0); handled = true; break;
                    case Input.Keys.UP: moveFocus(0, 1); handled = true; break;
                    case Input.Keys.DOWN: moveFocus(0, -1); handled = true; break;
                    case Input.Keys.ENTER: case Input.Keys.DPAD_CENTER: case Input.Keys.MEDIA_PLAY_PAUSE: {
                        Actor focusedActor = mStage.getKeyboardFocus();
                        if (focusedActor != null) {
                            simulateTap(focusedActor);
                            handled = true;
                        }
                        break;
                    }
                    case Input.Keys.ESCAPE: case Input.Keys.BACK: {
                        simulateBackButtonTap();
                        handled = true;
                        break;
                    }
                }
                return handled;
            }
        });
    }

    /**
     * Searches from the centre of the focused actor in stage coordinates, or from the stage centre
     * when nothing has focus. Returns true only if a target was found and focused.
     */
    private boolean moveFocus(float dirX, float dirY) {
        float cx = mStage.getWidth() / 2f, cy = mStage.getHeight() / 2f;
        Actor actor = mStage.getKeyboardFocus();
        if (actor != null) {
            getActorBounds(actor, mRect);
            cx = mRect.x + mRect.width / 2f;
            cy = mRect.y + mRect.height / 2f;
        }
        boolean moved;
        // Rebuilt on every move, so actors that were added, removed or faded since the last move
        // are taken into account.
        updateFocusableActors();
        actor = findFocusableActorInDirection(cx, cy, dirX, dirY);
        if (actor != null) {
            setFocusedActor(actor);
            moved = true;
        } else {
            moved = false;
        }
        return moved;
    }

    /**
     * Injects a pointer-0 touchDown and touchUp at the actor's centre, so whichever actor the
     * stage hits there receives a normal click through its ClickListener.
     */
    void simulateTap(Actor actor) {
        getActorBounds(actor, mRect);

        boolean wasVisible = actor.isVisible();
        // Visibility is restored afterwards.
        actor.setVisible(true); // allow tap even if focused actor is not visible
        mVec2.set(mRect.x + mRect.getWidth() / 2f, mRect.y + mRect.getHeight() / 2f);
        // Stage touch methods take screen coordinates, so the stage point is converted first,
        // which flips y.
        mStage.stageToScreenCoordinates(mVec2);
        mStage.touchDown((int) mVec2.x, (int) mVec2.y, 0, 0);
        mStage.touchUp((int) mVec2.x, (int) mVec2.y, 0, 0);
        actor.setVisible(wasVisible);
    }

    /**
     * Scans candidates in tree order for the first Button whose up drawable is an
     * ExtendedCrystalDrawable with the atlas region "button_back". That button is focused and then
     * tapped. Returns false if none exists.
     */
    boolean simulateBackButtonTap() {
        updateFocusableActors();
        for (int i = 0; i < mFocusableActorCount; i++) {
            final Actor actor = mFocusableActors[i];
            if (actor instanceof Button) {
                Button button = (Button) actor;
                Drawable d = button.getStyle().up;
                if (d == null || !(d instanceof ExtendedCrystalDrawable)) {
                    continue;
                }
                ExtendedCrystalDrawable crystalDrawable = (ExtendedCrystalDrawable) d;
                TextureAtlas.AtlasSprite sprite = (TextureAtlas.AtlasSprite) crystalDrawable.getSprite();
                if (sprite == null || sprite.getAtlasRegion() == null || !sprite.getAtlasRegion().name.equals("button_back")) {
                    continue;
                }
                setFocusedActor(actor);
                simulateTap(actor);
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first preorder search that returns the first focusable descendant; gives null for
     * non-groups or when nothing qualifies.
     */
    private Actor findFirstFocusableChild(Actor actor) {
        if (actor instanceof Group) {
            Group g = (Group) actor;
            for (int i = 0; i < g.getChildren().size; i++) {
                Actor a = g.getChildren().get(i);
                if (isFocusable(a)) {
                    return a;
                } else {
                    Actor a2 = findFirstFocusableChild(a);
                    if (a2 != null) {
                        return a2;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    private static boolean inScrollPane(Actor a) {
        // Starts from the parent, so a ScrollPane passed in is not counted as containing itself.
        a = a.getParent();
        for (; a != null; a = a.getParent()) {
            if (a instanceof ScrollPane) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in this order: non-zero size, own alpha of at least 0.001, attached to a stage,
     * not a TextButton with an empty label, overlapping the stage unless inside a scroll pane,
     * touchable, and at least one ClickListener.
     */
    private boolean isFocusable(Actor actor) {
        if (actor.getWidth() == 0 || actor.getHeight() == 0 || actor.getColor().a < 0.001f) {
            return false;
        }
        if (actor.getStage() == null) {
            return false;
        }
        if (actor instanceof TextButton && ((TextButton) actor).getLabel().getText().length == 0) {
            return false;
        }
        if (!inScrollPane(actor)) {
            // Check if outside the screen. For actors inside a scrollpane we allow it anyway.
            getActorBounds(actor, mRect);
            // Overlap test on stage bounds: with a stage width of 800, an actor at x=790 with
            // width 20 is kept, but one at x=800 is rejected.
            if (mRect.x + mRect.width < 0 || mRect.y + mRect.height < 0 ||
                    mRect.x >= mStage.getWidth() || mRect.y >= mStage.getHeight()) {
                return false;
            }
        }
        if (!actor.isTouchable()) {
            return false;
        }
        // Has a click listener? Then it's an interactive element
        for (int i = 0; i < actor.getListeners().size; i++) {
            if (actor.getListeners().get(i) instanceof ClickListener) {
                return true;
            }
        }

        return false;
    }

    private void updateFocusableActors() {
        // Resets the count before refilling from the root, in child order.
        mFocusableActorCount = 0;
        updateFocusableActorsFromSubtree(mStage.getRoot());
    }

    private void updateFocusableActorsFromSubtree(Actor actor) {
        // Non-groups and nearly transparent groups prune their whole subtree, which covers faded
        // parents that isFocusable does not check.
        if (!(actor instanceof Group) || actor.getColor().a < 0.001f) {
            return;
        }
        for (int i = 0; i < ((Group) actor).getChildren().size; i++) {
            Actor a = ((Group) actor).getChildren().get(i);
            // Children of a focusable actor are never visited. Once 127 entries are stored, the
            // capacity check fails and focusable actors are descended into instead of being added.
            if (isFocusable(a) && mFocusableActorCount < mFocusableActors.length - 1) {
                mFocusableActors[mFocusableActorCount++] = a;
            } else {
                updateFocusableActorsFromSubtree(a);
            }
        }
    }

    /**
     * Transforms the local corners (0,0) and (width,height) to stage coordinates and takes their
     * difference, so width and height come out negative when the transform mirrors or turns the
     * actor past 90 degrees.
     */
    private void getActorBounds(Actor a, Rectangle r) {
        mVec2.set(0, 0);
        a.localToStageCoordinates(mVec2);
        r.x = mVec2.x;
        r.y = mVec2.y;
        mVec2.set(a.getWidth(), a.getHeight());
        a.localToStageCoordinates(mVec2);
        r.width = mVec2.x - r.x;
        r.height = mVec2.y - r.y;
    }

    private Actor findFocusableActorInDirection(float x, float y, float dirX, float dirY) {
        mVec2.set(dirX, dirY);
        // Normalised, so a diagonal (1,1) becomes about (0.707, 0.707).
        mVec2.nor();
        dirX = mVec2.x;
        dirY = mVec2.y;
        float nearest = Float.MAX_VALUE;
        Actor nearestActor = null;
        for (int i = 0; i < mFocusableActorCount; i++) {
            Actor actor = mFocusableActors[i];

            if (!actor.isVisible()) {
                continue;
            }

            getActorBounds(actor, mRect);
            float cx = mRect.x + mRect.width / 2f, cy = mRect.y + mRect.height / 2f;
            mVec2.set(cx - x, cy - y);
            float len = mVec2.len();
            // A near-zero distance means the candidate is the origin actor itself or shares its
            // centre.
            if (len < 0.001f) {
                // avoid division by zero if just moving between overlapping buttons
                continue;
            }
            // Only strictly farther candidates are skipped, so among equally distant matches the
            // later one in tree order wins.
            if (len > nearest) {
                continue;
            }
            mVec2.scl(1f / len);
            // With unit vectors, the dot product is the cosine of the angle, so the limit is 60
            // degrees (cos = 0.5). For direction (1,0), an offset of (30,40) gives 0.6 and is
            // accepted; (30,60) gives about 0.447 and is rejected.
            if (mVec2.dot(dirX, dirY) < MathUtils.cosDeg(60)) {
                continue;
            }
            nearest = len;
            nearestActor = actor;
        }
        return nearestActor;
    }

    /**
     * x and y are the actor's position in the pane's local coordinates; adding the scroll amount
     * gives a content position. Horizontally the actor is aligned to the left or right edge only
     * when it lies outside the view.
     */
    private static void scrollTo(ScrollPane scrollPane, float x, float y, float width, float height) {
        x += scrollPane.getScrollX();
        float newScrollPos = x;
        if (newScrollPos < scrollPane.getScrollX()) {
            // Actor is to the left
            scrollPane.setScrollX(newScrollPos);
        } else if (newScrollPos + width > scrollPane.getScrollX() + scrollPane.getWidth()) {
            // Actor is to the right
            newScrollPos += width;
            scrollPane.setScrollX(newScrollPos - scrollPane.getWidth());
        }
        // Scroll Y counts down from the top while local y grows up, so the actor's top is measured
        // from the top. Pane height 200, scrollY 100, actor y=-50, height 40: 310+40 > 300, so
        // scrollY becomes 150.
        newScrollPos = scrollPane.getScrollY() + scrollPane.getHeight() - (y + height);
        if (newScrollPos < scrollPane.getScrollY()) {
            // Actor is above
            scrollPane.setScrollY(newScrollPos);
        } else if (newScrollPos + height > scrollPane.getScrollY() + scrollPane.getHeight()) {
            // Actor is below
            newScrollPos += height;
            scrollPane.setScrollY(newScrollPos - scrollPane.getHeight());
        }
    }

    /**
     * The adapter registered with Controllers in the constructor.
     */
    ControllerListener mControllerListener;

    /**
     * Empty label that starts at zero size and fully transparent, and stays untouchable so it
     * never catches the injected taps.
     */
    class FocusIndicator extends Label {
        /**
         * Focus seen on the last frame, used to detect a change of focus.
         */
        Actor mFocusedActor;
        /**
         * Last bounds applied; unchanged bounds skip all layout work.
         */
        Rectangle mFocusedActorRect = new Rectangle();
        /**
         * Cached only when the focus changes.
         */
        boolean mFocusedActorInScrollPane;

        public FocusIndicator(GameSkin skin) {
            super("", skin);
            setSize(0, 0);

            setColor(new Color(1f, 1f, 0.2f, 0f));
            setTouchable(Touchable.disabled);

            skin.decorateLabel(this);
        }

        private void hide() {
            // Starts a fade only if no action is running and the label is visible, so repeated
            // frames do not stack fades; a running move or fade-in delays hiding.
            if (getActions().size == 0 && getColor().a > 0.001f) {
                addAction(Actions.fadeOut(0.075f));
            }
        }
        @Override
        public void act(float delta) {
            super.act(delta);

            if (Controllers.getControllers().size == 0 && PlatformUtil.getInstance().supportsTouch()) {
                // if there's no controller connected and we're on a device with a touchscreen, hide this
                hide();
                return;
            }

            // Compared before mFocusedActor is overwritten.
            boolean changedActor = mStage.getKeyboardFocus() != mFocusedActor;
            mFocusedActor = mStage.getKeyboardFocus();

            if (mFocusedActor != null && mFocusedActor.isVisible() && !ControllerUtils.inhibitMenuNavigation()) {
                // Focus on a non-focusable container is redirected to its first focusable
                // descendant through setFocusedActor, which also scrolls it into view. If none is
                // found, the stored rect is cleared so the next valid focus is laid out again.
                if (!isFocusable(mFocusedActor)) {
                    Actor alt = findFirstFocusableChild(mFocusedActor);
                    if (alt == null) {
                        mFocusedActorRect.set(0, 0, 0, 0);
                        hide();
                        return;
                    }
                    mFocusedActor = alt;
                    setFocusedActor(mFocusedActor);
                    changedActor = true;
                }

                getActorBounds(mFocusedActor, mRect);

                if (!mRect.equals(mFocusedActorRect)) {
                    mFocusedActorRect.set(mRect);
                } else {
                    return;
                }
                if (changedActor) {
                    mFocusedActorInScrollPane = inScrollPane(mFocusedActor);
                }

                float x = mFocusedActorRect.x, y = mFocusedActorRect.y;
                float w = mFocusedActorRect.width, h = mFocusedActorRect.height;
                // (for negative sizes, coordinate goes UNDER height/width)
                if (w < 0) {
                    x += w;
                    w = -w;
                }
                if (h < 0) {
                    y += h;
                    h = -h;
                }

                if (!mFocusedActorInScrollPane) {
                    // not in a scroll pane, need to fit in the screen
                    if (x < 0) {
                        w += x * 2;
                        x = 0;
                    }
                    if (y < 0) {
                        h += y * 2;
                        y = 0;
                    }

                    if (x + w > mStage.getWidth()) {
                        float d = w - (mStage.getWidth() - x);
                        x += d;
                        w -= d * 2;
                    }
                    if (y + h > mStage.getHeight()) {
                        float d = h - (mStage.getHeight() - y);
                        y += d;
                        h -= d * 2;
                    }
                }
                // Grows the box about its centre to at least 32×density. At density 2 a width of
                // 40 becomes 64 and x moves left by 12.
                float min = 32 * mDisplayDensity;
                if (w < min) {
                    x -= (min - w) / 2;
                    w = min;
                }
                if (h < min) {
                    y -= (min - h) / 2;
                    h = min;
                }

                // Cancels any pending fade. A new target animates to the new box over 0.075 s and
                // is brought to the front; a moved target (for example while scrolling) snaps
                // there and is forced opaque.
                clearActions();
                if (changedActor) {
                    addAction(Actions.parallel(
                      Actions.fadeIn(0.075f),
                      Actions.moveTo(x, y, 0.075f),
                      Actions.sizeTo(w, h, 0.075f)));
                    toFront();
                } else {
                    setPosition(x, y);
                    setSize(w, h);
                    setColor(getColor().r, getColor().g, getColor().b, 1.0f);
                }
            } else {
                // Hidden when nothing has focus, the focused actor is invisible, or navigation is
                // inhibited.
                hide();
            }
        }
    }

    /**
     * After setting stage focus, scrolls only the nearest ScrollPane ancestor so the actor lies
     * fully inside its view.
     */
    void setFocusedActor(Actor actor) {
        mStage.setKeyboardFocus(actor);
        // If the keyboard focus is inside a scroll pane, ensure that actor is fully inside the view
        Actor p = actor.getParent();
        while (p != null) {
            if (p instanceof ScrollPane) {
                ScrollPane scrollPane = (ScrollPane) p;
                getActorBounds(actor, mRect);
                mVec2.set(mRect.x, mRect.y);
                // scrollTo expects the pane's local coordinates.
                scrollPane.stageToLocalCoordinates(mVec2);
                scrollTo(scrollPane, mVec2.x, mVec2.y, mRect.width, mRect.height);
                break;
            }
            p = p.getParent();
        }
    }
}
