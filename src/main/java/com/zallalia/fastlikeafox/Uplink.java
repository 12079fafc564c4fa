/*
 * Base for live tuning at run time. Static fields marked Tweakable carry a float range, and
 * subclasses also register and set extra named values passed as strings. The shared instance sits
 * in a protected static field, so only subclasses can install it.
 */
package com.zallalia.fastlikeafox;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Live tuning link to a development server. sInstance stays null unless a platform enables it.
 */
public abstract class Uplink {
    protected static Uplink sInstance;

    /** Marks a static field that the server may change, within [min, max]. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Tweakable {
        /**
         * Bounds are floats even for a whole-number field, as with an int lap count limited to 0
         * to 10.
         */
        float min();

        float max();
    }

    public abstract void registerCustomTweakable(String name, String type, String value);

    public abstract void setCustomTweakable(String name, String value);
}
