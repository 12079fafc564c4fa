/*
 * Maps raw controller button and axis codes to the Button and Axis values used by navigation, with
 * one mapping table per queried controller that is rebuilt when a different controller asks. A
 * static flag lets other code suspend menu navigation, which ControllerNavigator checks before
 * acting.
 */
package com.zallalia.fastlikeafox.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.controllers.Controller;

import java.util.HashMap;

/**
 * Contains logic to account for different controller mappings.
 */
public class ControllerUtils {
    public static enum Button {
        A,
        B,
        PAUSE,
        BACK
    };

    public static enum Axis {
        HORIZONTAL,
        VERTICAL
    };

    /**
     * Controller whose mappings are currently loaded; all three fields are replaced together.
     */
    static Controller mCurrentController;
    static HashMap<Integer,Button> mButtonMapping;
    static HashMap<Integer,Axis> mAxisMapping;

    public static Axis getAxis(Controller controller, int axisCode) {
        setupController(controller);
        // Unmapped codes return null, which never equals any enum constant in callers.
        return mAxisMapping.get(axisCode);
    }

    public static Button getButton(Controller controller, int buttonCode) {
        setupController(controller);
        return mButtonMapping.get(buttonCode);
    }

    static void setupController(Controller controller) {
        // Identity comparison, so alternating between two controllers rebuilds the tables on every
        // switch.
        if (mCurrentController == controller) {
            // nothing to do
            return;
        }
        mCurrentController = controller;
        mAxisMapping = new HashMap<Integer,Axis>();
        mButtonMapping = new HashMap<Integer,Button>();

        boolean isXBox360 = false;
        // "xbox" is matched case-insensitively, but "360" must appear in the name as written.
        if (controller.getName().toLowerCase().contains("xbox") && controller.getName().contains("360")) {
            isXBox360 = true;
        }

        // Desktop-style codes apply on every non-Android platform and to Xbox 360 pads on Android.
        if (Gdx.app.getType() != Application.ApplicationType.Android || isXBox360) {
            mButtonMapping.put(0, Button.A);
            mButtonMapping.put(1, Button.B);
            mButtonMapping.put(6, Button.BACK);
            mButtonMapping.put(7, Button.PAUSE);

            mAxisMapping.put(0, Axis.HORIZONTAL);
            mAxisMapping.put(1, Axis.VERTICAL);
        } else {
            // This branch maps no PAUSE button, so getButton never returns PAUSE on it.
            mButtonMapping.put(96, Button.A);
            mButtonMapping.put(97, Button.B);
            mButtonMapping.put(4, Button.BACK); // Android back key

            mAxisMapping.put(0, Axis.HORIZONTAL);
            mAxisMapping.put(1, Axis.VERTICAL);
            // Both axis pairs are mapped, so either of two sticks can drive navigation.
            mAxisMapping.put(8, Axis.HORIZONTAL);
            mAxisMapping.put(9, Axis.VERTICAL);
        }
    }

    /**
     * When true, keyboard, d-pad, stick and button navigation and the focus indicator are all
     * suspended.
     */
    static boolean mInhibitMenuNavigation = false;
    public static void setInhibitMenuNavigation(boolean inhibit) {
        mInhibitMenuNavigation = inhibit;
    }
    static boolean inhibitMenuNavigation() {
        return mInhibitMenuNavigation;
    }
}
