/*
 * Checks I18N's Chinese locale helpers: zh-HK counts as traditional, and a simplified locale still
 * counts as Chinese.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallalia.fastlikeafox.resources.I18N;

import org.junit.Test;

import java.util.Locale;

public class I18NTest {
    /** Mainland China writes simplified Chinese; Taiwan and Hong Kong write traditional. */
    @Test
    public void taiwanAndHongKongAreTraditionalChinaIsNot() {
        assertFalse(I18N.isChineseTraditional(Locale.SIMPLIFIED_CHINESE));
        assertTrue(I18N.isChineseTraditional(Locale.TRADITIONAL_CHINESE));
        // Hong Kong has no Locale constant, so it is built from language and country.
        assertTrue(I18N.isChineseTraditional(new Locale("zh", "HK")));
        assertTrue(I18N.isChinese(Locale.SIMPLIFIED_CHINESE));
    }
}
