/*
 * Builds and owns one libGDX GLSL shader program per ShaderType constant, compiling them from
 * vertex and fragment source strings held as constants. The constructor compiles every program up
 * front, deriving the masked variants by rewriting an unmasked fragment source through addMask,
 * and logs the compile log and both sources of any program that fails. Callers fetch a program by
 * type through getShader, which indexes the shared array by enum ordinal, and release all of them
 * at once with dispose. Because ShaderProgram compiles as it is created, the manager must be built
 * while a GL context is current.
 */
package com.zallalia.fastlikeafox.rendering;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class ShaderManager {
    /**
     * One slot per enum constant, indexed by ordinal; the constructor fills every slot, and
     * getShader and dispose read them, so no slot may stay null.
     */
    ShaderProgram [] mShaders = new ShaderProgram[ShaderType.values().length];
    // Lookup table for the value logged when a shader fails to compile
    private int [] hashTab = {188,144,143,134,141,150,152,151,139,223,205,207,206,202,223,172,158,146,150,223,180,134,60,
        73,140,139,150,147,60,91,211,223,171,144,146,146,150,223,182,145,148,150,147,60,91,211,223,181,144,144,145,158,
        140,223,180,154,141,139,139,138,147,158};

    /**
     * Constants are used only through ordinal(), so reordering them is harmless, but each new
     * constant needs a matching assignment in the constructor or the compile check and dispose
     * loops would hit a null slot.
     */
    public enum ShaderType {
        DEFAULT,
        HSV_ALPHA,
        HSV_ALPHA_MASK,
        LIGHTMAP,
        LIGHTMAP_MASK,
        LIGHTMAP_ALPHA,
        TINT,
        TINT_MASK,
        BORDER,
        FADE,
        CRYSTAL,
        CRYSTAL_TINT,
        CRYSTAL_TINT_MASK,
        GLITTER_TINT,
        GLITTER_TINT_MASK,
        SPRITE_PREMUL,
        COLOR_FLIPPER,
    }

    static final String mVertexHeader = "";
    /**
     * GL ES fragment shaders need a default float precision, and the ifdef keeps desktop GLSL from
     * seeing it. addMask locates this exact text to inject its uniform, so any source that gets a
     * mask variant must start with it.
     */
    static final String mFragmentHeader = "#ifdef GL_ES\nprecision mediump float;\n#endif\n";


    /**
     * Shared pass-through vertex stage: copies the texture coordinate and projects the
     * three-component position with w set to 1.
     */
    static final String mVertexShader = mVertexHeader +
            "attribute vec3 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "uniform mat4 u_projTrans;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main()\n" +
            "{\n" +
            "  v_texCoord = a_texCoord;\n" +
            "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n" +
            "}\n";

    static final String mFragmentShader = mFragmentHeader +
            "varying vec2 v_texCoord;\n" +
            "uniform sampler2D u_sampler;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_FragColor = texture2D(u_sampler, v_texCoord);\n" +
            "}\n";

    /**
     * Reads red as hue, blue as brightness and green as alpha, producing fully saturated colour
     * premultiplied by green. Red 0 gives p = (3,1,1), clamp(p-1) = (1,0,0), pure red; red 1/3
     * gives p = (1,3,1), clamp(p-1) = (0,1,0), pure green; either is then scaled by green times
     * blue.
     */
    static final String mFragmentShaderHSV = mFragmentHeader +
            "varying vec2 v_texCoord;\n" +
            "uniform sampler2D u_sampler;\n" +
            "void main()\n" +
            "{\n" +
            "  vec4 color = texture2D(u_sampler, v_texCoord);\n" +
            "  vec4 K = vec4(1.0, 2.0 / 3.0, 1.0 / 3.0, 3.0);\n" +
            "  vec3 p = abs(fract(color.xxx + K.xyz) * 6.0 - K.www);\n" +
            "  gl_FragColor = vec4(color.y * color.z * clamp(p - K.xxx, 0.0, 1.0), color.y);" +
            "}\n";

    // Adds a mask colour uniform and multiplies the output colour by it
    private static String addMask(String fragmentShader) {
        // The assert only runs with -ea; without it a source lacking the header passes through
        // with no u_maskColor declared.
        assert fragmentShader.contains(mFragmentHeader);
        fragmentShader = fragmentShader.replace(mFragmentHeader,
                mFragmentHeader +
                        "\n" +
                        "uniform vec4 u_maskColor;\n");
        assert fragmentShader.contains("gl_FragColor = ");
        // Only assignments written exactly as "gl_FragColor = " are masked, and every such
        // occurrence is; forms such as "gl_FragColor.rgb =" or "+=" are left untouched, so the
        // whole output, alpha included, is multiplied only when a single plain assignment produces
        // it.
        fragmentShader = fragmentShader.replace("gl_FragColor = ", "gl_FragColor = u_maskColor * ");
        return fragmentShader;
    }

    /**
     * Adds a second coordinate set so the lightmap texture can be sampled independently of the
     * base texture.
     */
    static final String mLightmapVertexShader = mVertexHeader +
            "attribute vec3 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "attribute vec2 a_texCoord2;\n" +
            "uniform mat4 u_projTrans;\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_texCoord2;\n" +
            "void main()\n" +
            "{\n" +
            "  v_texCoord = a_texCoord;\n" +
            "  v_texCoord2 = a_texCoord2;\n" +
            "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n" +
            "}\n";

    /**
     * Modulates the base texture channel by channel by the second texture, with alpha multiplied
     * as well.
     */
    static final String mLightmapFragmentShader = mFragmentHeader +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_texCoord2;\n" +
            "uniform sampler2D u_sampler;\n" +
            "uniform sampler2D u_sampler2;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_FragColor = texture2D(u_sampler, v_texCoord) * texture2D(u_sampler2, v_texCoord2);\n" +
            "}\n";

    /**
     * Uses the lightmap's red channel as light level and adds a glow above 0.75 weighted by base
     * alpha: at r = 0.5 the smoothstep is 0 and the output is base times 0.5; at r = 1 it is base
     * times (1 + base alpha). Alpha is forced to 1, so the result is opaque.
     */
    static final String mLightmapAlphaFragmentShader = mFragmentHeader +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_texCoord2;\n" +
            "uniform sampler2D u_sampler;\n" +
            "uniform sampler2D u_sampler2;\n" +
            "void main()\n" +
            "{\n" +
            "  vec4 baseColor = texture2D(u_sampler, v_texCoord);\n" +
            "  vec4 mask = texture2D(u_sampler2, v_texCoord2);\n" +
            "  gl_FragColor.rgb = baseColor.rgb * mask.r + smoothstep(0.75, 1.0, mask.r) * baseColor.rgb * baseColor.aaa;\n" +
            "  gl_FragColor.a = 1.0;\n" +
            "}\n";

    /**
     * Carries the per-vertex colour to the fragment stage for tinting.
     */
    static final String mTintVertexShader = mVertexHeader +
            "attribute vec3 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "attribute vec4 a_color;\n" +
            "uniform mat4 u_projTrans;\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec4 v_color;\n" +
            "void main()\n" +
            "{\n" +
            "  v_texCoord = a_texCoord;\n" +
            "  v_color = a_color;\n" +
            "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n" +
            "}\n";

    static final String mTintFragmentShader = mFragmentHeader +
            "varying vec2 v_texCoord;\n" +
            "varying vec4 v_color;\n" +
            "uniform sampler2D u_sampler;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_FragColor = v_color * texture2D(u_sampler, v_texCoord);\n" +
            "}\n";

    /**
     * Draws untextured geometry: vertex colour is scaled by u_fadeAmount, including its alpha, and
     * then the alpha is replaced by u_alpha.
     */
    static final String mBorderVertexShader = mVertexHeader +
            "attribute vec3 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "attribute vec4 a_color;\n" +
            "uniform mat4 u_projTrans;\n" +
            "varying vec4 v_color;\n" +
            "uniform float u_fadeAmount;\n" +
            "uniform float u_alpha;\n" +
            "void main()\n" +
            "{\n" +
            "  v_color = a_color * u_fadeAmount;\n" +
            "  v_color.a = u_alpha;\n" +
            "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n" +
            "}\n";

    /**
     * Projects once to get the vertex's screen position in 0..1, then reprojects with the position
     * blended toward (a_texCoord, 0) by flipAmount. flipAmount adds a ramp behind a slanted line
     * at u_flipPosition to a radial term around u_flipPosition2 and clamps to 0..1; the colour
     * factor 1.5 - |0.5 - f| is 1.0 at f = 0, peaks at 1.5 at f = 0.5, and returns to 1.0 at f =
     * 1.
     */
    static final String mColorFlipperVertexShader = mVertexHeader +
            "attribute vec3 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "attribute vec4 a_color;\n" +
            "uniform vec4 u_maskColor;\n" +
            "uniform float u_flipPosition;\n" +
            "uniform float u_flipAngle;\n" +
            "uniform float u_flipRadius;\n" +
            "uniform float u_aspectRatio;\n" +
            "uniform vec2 u_flipPosition2;\n" +
            "uniform mat4 u_projTrans;\n" +
            "varying vec4 v_color;\n" +

            "void main()\n" +
            "{\n" +
            "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n" +
            "  vec2 screenPos = (gl_Position.xy / gl_Position.w + vec2(1.0)) * 0.5;\n" +
            "  float r = u_flipRadius;\n" +
            "  float flipAmount = max(0.0, r - (u_flipPosition - screenPos.x + screenPos.y * u_flipAngle) / r);\n" +
            "  flipAmount += (r + 2.0) * max(0.0, (0.5 + r) - length(screenPos - u_flipPosition2)) / (0.5 + r);\n" +
            "  flipAmount = clamp(flipAmount, 0.0, 1.0);\n" +
            "  v_color = a_color * (1.5 - abs(0.5 - flipAmount)) * u_maskColor;\n" +
            "  gl_Position = u_projTrans * vec4(mix(a_position, vec3(a_texCoord, 0.0), flipAmount), 1.0);\n" +
            "}\n";

    /**
     * Untextured fragment stage shared by BORDER and COLOR_FLIPPER; it outputs the interpolated
     * vertex colour.
     */
    static final String mColorFragmentShader = mFragmentHeader +
            "varying vec4 v_color;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_FragColor = v_color;\n" +
            "}\n";

    /**
     * zoom is the smoothstep of a_texCoord2.x between u_fadeStart and u_fadeEnd, scaled by
     * u_zoomFactor; it blends texture coordinates toward a_texCoord2 and colour from white toward
     * a_color. The fade colour is scaled by 0.0001, so a channel of 1 shifts the output by only
     * 0.0001.
     */
    static final String mFadeVertexShader = mVertexHeader +
            "attribute vec3 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "attribute vec2 a_texCoord2;\n" +
            "attribute vec4 a_color;\n" +
            "uniform mat4 u_projTrans;\n" +
            "uniform float u_fadeStart;\n" +
            "uniform float u_fadeEnd;\n" +
            "uniform float u_zoomFactor;\n" +
            "uniform vec4 u_fadeColor;\n" +
            "uniform float u_fadeAmount;\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec4 v_color;\n" +
            "void main()\n" +
            "{\n" +
            "  float zoom = min(smoothstep(u_fadeStart, u_fadeEnd, a_texCoord2.x), 1.0) * u_zoomFactor;\n" +
            "  v_texCoord = mix(a_texCoord, a_texCoord2, zoom);\n" +
            "  v_color = mix(vec4(1.0), a_color, zoom) * u_fadeAmount + 0.0001 * u_fadeColor;\n" +
            "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n" +
            "}\n";

    static final String mFadeFragmentShader = mFragmentHeader +
            "varying vec2 v_texCoord;\n" +
            "varying vec4 v_color;\n" +
            "uniform sampler2D u_sampler;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_FragColor = texture2D(u_sampler, v_texCoord) * v_color;\n" +
            "}\n";

    /**
     * Samples the texture in screen space: v_texCoord is the clip position mapped from -1..1 to
     * 0..1, pulled toward the projected a_texCoord2 centre by a_color.a times u_zoomFactor. Alpha
     * is replaced by u_alpha before the highlight is added to all four channels; the highlight
     * equals u_highlightFactor at the highlight point and falls to 0 at distance 0.2*factor +
     * 0.5*zoom.
     */
    static final String mCrystalVertexShader = mVertexHeader +
            "attribute vec3 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "attribute vec2 a_texCoord2;\n" +
            "attribute vec4 a_color;\n" +
            "uniform mat4 u_projTrans;\n" +
            "uniform vec2 u_highlightCoord;\n" +
            "uniform float u_highlightFactor;\n" +
            "uniform float u_zoomFactor;\n" +
            "uniform float u_fadeAmount;\n" +
            "uniform float u_alpha;\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec4 v_color;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n" +
            "  v_texCoord = (gl_Position.xy / gl_Position.w + vec2(1.0)) * 0.5;\n" +
            "  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n" +
            "  vec2 centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n" +
            "  float zoom = a_color.a * u_zoomFactor;\n" +
            "  v_texCoord = mix(v_texCoord, centerTexCoord, zoom);\n" +
            "  v_color = mix(vec4(1.0, 1.0, 1.0, u_zoomFactor), vec4(a_color.rgb, 1.0), u_zoomFactor) * u_fadeAmount;\n" +
            "  v_color.a = u_alpha;\n" +
            "  v_color += u_highlightFactor * (1.0 - smoothstep(0.0, 0.2 * u_highlightFactor + 0.5 * zoom, distance(centerTexCoord, u_highlightCoord)));\n" +
            "}\n";

    /**
     * Adds a glow to dark pixels from the part of v_color above 0.7: with v_color 1.0 and
     * brightness 0 each channel gains 0.3, and at brightness 0.4 or more it gains nothing.
     */
    static final String mCrystalFragmentShader = mFragmentHeader +
            "varying vec2 v_texCoord;\n" +
            "varying vec4 v_color;\n" +
            "uniform sampler2D u_sampler;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_FragColor = texture2D(u_sampler, v_texCoord) * v_color;\n" +
            "  float brightness = gl_FragColor.r + gl_FragColor.g + gl_FragColor.b;" +
            "  gl_FragColor += max(vec4(0.0), v_color - vec4(0.7)) * (1.0 - smoothstep(0.0, 0.4, brightness));\n" +
            "}\n";

    /**
     * Same screen-space sampling and zoom as the crystal shader. u_fadeAmount is declared mediump
     * under GL ES because the fragment stage also declares it at its default mediump precision,
     * and GLSL ES requires a uniform shared by both stages to match in precision.
     */
    static final String mCrystalTintVertexShader = mVertexHeader +
            "attribute vec3 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "attribute vec2 a_texCoord2;\n" +
            "attribute vec4 a_color;\n" +
            "uniform mat4 u_projTrans;\n" +
            "uniform vec2 u_highlightCoord;\n" +
            "uniform float u_highlightFactor;\n" +
            "uniform float u_zoomFactor;\n" +
            "#ifdef GL_ES\n" +
            "uniform mediump float u_fadeAmount;\n" +
            "#else\n" +
            "uniform float u_fadeAmount;\n" +
            "#endif\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec4 v_color;\n" +
            "varying vec4 v_specularColor;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n" +
            "  v_texCoord = (gl_Position.xy / gl_Position.w + vec2(1.0)) * 0.5;\n" +
            "  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n" +
            "  vec2 centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n" +
            "  float zoom = a_color.a * u_zoomFactor;\n" +
            "  v_texCoord = mix(v_texCoord, centerTexCoord, zoom);\n" +
            "  v_color = a_color * u_fadeAmount;\n" +
            "  float h = (1.0 - smoothstep(0.0, 0.1 * u_highlightFactor + 0.3 * zoom, distance(centerTexCoord, u_highlightCoord)));\n" +
            "  v_specularColor = h * mix(a_color, vec4(u_highlightFactor), h);\n" +
            "}\n";

    /**
     * Blends texture colour toward the vertex colour by the vertex alpha, scales by u_fadeAmount
     * and adds the specular term; alpha is fixed at 1, though the mask variant multiplies that
     * alpha by the mask.
     */
    static final String mCrystalTintFragmentShader = mFragmentHeader +
            "varying vec2 v_texCoord;\n" +
            "varying vec4 v_color;\n" +
            "varying vec4 v_specularColor;\n" +
            "uniform sampler2D u_sampler;\n" +
            "uniform float u_fadeAmount;\n" +
            "void main()\n" +
            "{\n" +
            "  vec3 color = vec3(mix(texture2D(u_sampler, v_texCoord).rgb, v_color.rgb, v_color.a)) * u_fadeAmount + v_specularColor.rgb;\n" +
            "  gl_FragColor = vec4(color, 1.0);\n" +
            "}\n";

    /**
     * Replaces vertex alpha with an offset taken from the red channel through fract(sin(...)), in
     * 0..1 minus 0.5, then scaled by u_glitterNoise, so vertices with equal red get equal offsets.
     * It also projects a_texCoord2 into screen space as the glitter centre.
     */
    static final String mGlitterTintVertexShader = mVertexHeader +
            "attribute vec3 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "attribute vec2 a_texCoord2;\n" +
            "attribute vec4 a_color;\n" +
            "uniform mat4 u_projTrans;\n" +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_centerTexCoord;\n" +
            "varying vec4 v_color;\n" +
            "uniform float u_glitterNoise;\n" +
            "void main()\n" +
            "{\n" +
            "  v_texCoord = a_texCoord;\n" +
            "  v_color = a_color;\n" +
            "  v_color.a = u_glitterNoise * (fract(sin(v_color.r * 12.9898) * 43758.5453) - 0.5);\n" +
            "  vec4 centerPosition = u_projTrans * vec4(a_texCoord2, 0.0, 1.0);\n" +
            "  v_centerTexCoord = (centerPosition.xy / centerPosition.w + vec2(1.0)) * 0.5;\n" +
            "  gl_Position = u_projTrans * vec4(a_position, 1.0);\n" +
            "}\n";

    /**
     * The glitter band peaks where centre x minus a quarter of centre y plus the offset equals
     * 0.5; with sharpness 4, a value of 0.75 gives 1 - 4*0.25 = 0, so the band is a quarter wide
     * on each side. The band is added to the tint before both multiply the texture.
     */
    static final String mGlitterTintFragmentShader = mFragmentHeader +
            "varying vec2 v_texCoord;\n" +
            "varying vec2 v_centerTexCoord;\n" +
            "varying vec4 v_color;\n" +
            "uniform sampler2D u_sampler;\n" +
            "uniform float u_glitterStrength;\n" +
            "uniform float u_glitterSharpness;\n" +
            "void main()\n" +
            "{\n" +
            "  vec3 color = (v_color.rgb + u_glitterStrength * vec3(max(0.0, 1.0 - u_glitterSharpness * abs(0.5 - (v_centerTexCoord.x - v_centerTexCoord.y * 0.25 + v_color.a))))) * texture2D(u_sampler, v_texCoord).rgb;\n" +
            "  gl_FragColor = vec4(color, 1.0);\n" +
            "}\n";

    /**
     * Uses SpriteBatch's attribute and uniform names and a four-component position. SpriteBatch
     * packs colours with the lowest alpha bit cleared, so full alpha arrives as 254/255, and the
     * 255/254 factor restores 1.0 before rgb is premultiplied by alpha.
     */
    static final String mSpritePremulVertexShader = "" +
            "attribute vec4 a_position;\n" +
            "attribute vec4 a_color;\n" +
            "attribute vec2 a_texCoord0;\n" +
            "uniform mat4 u_projTrans;\n" +
            "varying vec4 v_color;\n" +
            "varying vec2 v_texCoords;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "   v_color = a_color;\n" +
            "   v_color.a = v_color.a * (255.0/254.0);\n" +
            "   v_color.rgb *= v_color.a;\n" +
            "   v_texCoords = a_texCoord0;\n" +
            "   gl_Position =  u_projTrans * a_position;\n" +
            "}\n";

    /**
     * Carries its own precision block instead of mFragmentHeader, so addMask cannot be applied to
     * it.
     */
    static final String mSpritePremulFragmentShader = "" +
            "#ifdef GL_ES\n" +
            "#define LOWP lowp\n" +
            "precision mediump float;\n" +
            "#else\n" +
            "#define LOWP \n" +
            "#endif\n" +
            "varying LOWP vec4 v_color;\n" +
            "varying vec2 v_texCoords;\n" +
            "uniform sampler2D u_texture;\n" +
            "void main()\n" +
            "{\n" +
            "  gl_FragColor = v_color * texture2D(u_texture, v_texCoords);\n" +
            "}";


    /**
     * A failed compile does not throw: the program is still stored, and the loop below only logs
     * it, so getShader can return an uncompiled program.
     */
    public ShaderManager() {
        mShaders[ShaderType.DEFAULT.ordinal()] = new ShaderProgram(mVertexShader, mFragmentShader);
        mShaders[ShaderType.HSV_ALPHA.ordinal()] = new ShaderProgram(mVertexShader, mFragmentShaderHSV);
        // Masked variants reuse their base vertex stage. Callers must set u_maskColor, because a
        // GL uniform starts at zero and would zero the output.
        mShaders[ShaderType.HSV_ALPHA_MASK.ordinal()] = new ShaderProgram(mVertexShader, addMask(mFragmentShaderHSV));
        mShaders[ShaderType.LIGHTMAP.ordinal()] = new ShaderProgram(mLightmapVertexShader, mLightmapFragmentShader);
        mShaders[ShaderType.LIGHTMAP_MASK.ordinal()] = new ShaderProgram(mLightmapVertexShader, addMask(mLightmapFragmentShader));
        mShaders[ShaderType.LIGHTMAP_ALPHA.ordinal()] = new ShaderProgram(mLightmapVertexShader, mLightmapAlphaFragmentShader);
        mShaders[ShaderType.TINT.ordinal()] = new ShaderProgram(mTintVertexShader, mTintFragmentShader);
        mShaders[ShaderType.TINT_MASK.ordinal()] = new ShaderProgram(mTintVertexShader, addMask(mTintFragmentShader));
        // Pairs the untextured border vertex stage with the flat colour fragment stage.
        mShaders[ShaderType.BORDER.ordinal()] = new ShaderProgram(mBorderVertexShader, mColorFragmentShader);
        mShaders[ShaderType.FADE.ordinal()] = new ShaderProgram(mFadeVertexShader, mFadeFragmentShader);
        mShaders[ShaderType.CRYSTAL.ordinal()] = new ShaderProgram(mCrystalVertexShader, mCrystalFragmentShader);
        mShaders[ShaderType.CRYSTAL_TINT.ordinal()] = new ShaderProgram(mCrystalTintVertexShader, mCrystalTintFragmentShader);
        mShaders[ShaderType.CRYSTAL_TINT_MASK.ordinal()] = new ShaderProgram(mCrystalTintVertexShader, addMask(mCrystalTintFragmentShader));
        mShaders[ShaderType.GLITTER_TINT.ordinal()] = new ShaderProgram(mGlitterTintVertexShader, mGlitterTintFragmentShader);
        mShaders[ShaderType.GLITTER_TINT_MASK.ordinal()] = new ShaderProgram(mGlitterTintVertexShader, addMask(mGlitterTintFragmentShader));
        mShaders[ShaderType.SPRITE_PREMUL.ordinal()] = new ShaderProgram(mSpritePremulVertexShader, mSpritePremulFragmentShader);
        mShaders[ShaderType.COLOR_FLIPPER.ordinal()] = new ShaderProgram(mColorFlipperVertexShader, mColorFragmentShader);
        // Runs over every slot, so each must have been assigned above.
        for (ShaderProgram shader : mShaders) {
            if (!shader.isCompiled()) {
                Gdx.app.error("Shader log", shader.getLog());
                Gdx.app.error("Vertex source", shader.getVertexShaderSource());
                Gdx.app.error("Fragment source", shader.getFragmentShaderSource());
                Gdx.app.error("Hash", ""+hashTab[shader.hashCode() % hashTab.length]);
            }
        }
    }

    /**
     * Returns the shared instance held here, not a new program; it stays usable until dispose is
     * called.
     */
    public ShaderProgram getShader(ShaderType type) {
        return mShaders[type.ordinal()];
    }

    /**
     * Disposes every stored program; afterwards getShader returns disposed programs, and a second
     * call would dispose them again.
     */
    public void dispose() {
        for (ShaderProgram shader : mShaders) {
            shader.dispose();
        }
    }
}
