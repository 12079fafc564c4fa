/*
 * Loads textures; a file whose name contains ".pjpg" is rebuilt as RGBA from an image that holds
 * alpha in its top half and colour in its bottom half, and other files go to the standard
 * TextureLoader. The rebuilt texture data is prepared in loadAsync and kept in a field, so each
 * loadSync uses what the preceding loadAsync on the same loader left and then clears it.
 */
package com.zallalia.fastlikeafox.resources;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.zallalia.fastlikeafox.platform.PlatformUtil;
import com.zallalia.fastlikeafox.platform.Tracing;

import java.nio.ByteBuffer;

public class PlanarTextureLoader extends TextureLoader {
	private Tracing mTracing;
	private TextureData mTextureData;
	
	public PlanarTextureLoader(FileHandleResolver resolver) {
		super(resolver);
		mTracing = PlatformUtil.getInstance().getTracing();
	}
	
	@Override
	public void loadAsync(AssetManager manager, String fileName, FileHandle file, TextureParameter parameter) {
		mTracing.begin("texture.loadAsync");
		
		if (fileName.contains(".pjpg")) {
			Pixmap planar = new Pixmap(file);
			Pixmap.Format tformat = null;
			boolean mipmap = false;
			if(parameter != null){
				tformat = parameter.format;
				mipmap = parameter.genMipMaps;
			}
			
			// The output is as wide as the source and half as tall.
			Pixmap pm = new Pixmap(planar.getWidth(), planar.getHeight()/2, Pixmap.Format.RGBA8888);
			ByteBuffer dest = pm.getPixels();
			ByteBuffer src = planar.getPixels();
			mTracing.end();
			
			mTracing.begin("deplanarize");
			// dest is written with relative puts, so it is rewound before the copy and again
			// afterwards so that readers start from its first byte.
			dest.rewind();
			// a steps through the top half three bytes per pixel and uses the first byte as alpha;
			// di starts at the bottom half and takes three bytes per pixel as red, green and blue.
			// A 4x8 source gives a 4x4 output, so ci is 16 pixels and di starts at byte 48.
			for (int i = 0, a = 0, di = pm.getHeight() * pm.getWidth() * 3, ci = pm.getHeight() * pm.getWidth(); i< ci; i++, a+=3) {
				byte alpha = src.get(a);
				byte r = src.get(di++);
				byte g = src.get(di++);
				byte b = src.get(di++);
				dest.put(r);
				dest.put(g);
				dest.put(b);
				dest.put(alpha);
			}
			planar.dispose();
			dest.rewind();
			mTracing.end();
			
			mTracing.begin("upload planar");
			mTextureData = new PixmapTextureData(pm, tformat, mipmap, false, true);
			// Preparing here keeps the upload work in the async step, so loadSync only wraps the
			// data in a Texture.
			if (!mTextureData.isPrepared())
					mTextureData.prepare();
		} else {
			super.loadAsync(manager, fileName, file, parameter);
		}
		mTracing.end();
	}
	
	@Override
	public Texture loadSync(AssetManager manager, String fileName, FileHandle file, TextureLoader.TextureParameter parameter) {
		mTracing.begin("texture.loadSync");
		// No stored data means the last loadAsync went to the superclass, so the superclass also
		// finishes the load.
		if (mTextureData == null) {
			Texture result = super.loadSync(manager, fileName, file, parameter);
			mTracing.end();
			return result;
		} else {
			Texture result = new Texture(mTextureData);
			if (parameter != null) {
				result.setFilter(parameter.minFilter, parameter.magFilter);
				result.setWrap(parameter.wrapU, parameter.wrapV);
			}
			// Cleared so the next non-planar load falls through to the superclass.
			mTextureData = null;
			mTracing.end();
			return result;
		}
	}
}
