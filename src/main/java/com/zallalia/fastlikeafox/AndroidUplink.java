/*
 * Connects the game over a WebSocket to a server that can change values marked with Tweakable
 * while the game runs. On construction it scans the classes in the app's package for annotated
 * fields, keyed as SimpleClassName.fieldName, then connects; each successful connect registers the
 * device prefix and the tweakables with their current values and ranges. A message with op
 * tweakable.changed writes the received value into the matching static field by reflection. A
 * disconnect clears the client and schedules a reconnect on the main looper, waiting one second
 * longer after each disconnect until a connect succeeds.
 */
package com.zallalia.fastlikeafox;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.codebutler.android_websockets.WebSocketClient;

import dalvik.system.DexFile;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class AndroidUplink extends Uplink {
	/** The default of the preference uplinkServer, the server's address. */
	private static final String SERVER_URL = null;
	/**
	 * Makes the preference check happen once per process; later initialize calls do nothing even
	 * if the preference has changed.
	 */
	private static boolean sCheckedSetting = false;
	private WebSocketClient mClient;
	private Handler mHandler;
	private HashMap<String, TweakableValue> mTweakables = new HashMap<String, AndroidUplink.TweakableValue>();
	/**
	 * Seconds to wait before the next reconnect; reset to 0 on connect and incremented before each
	 * wait, so successive attempts wait 1, 2, 3 seconds and so on.
	 */
	private int mReconnectDelay = 0;
	/**
	 * Device identifier plus a dot, sent to the server in the client.register message.
	 */
	private String mPrefix;
	
	private class TweakableValue {
		public Class<?> cls;
		public Field field;
		public Tweakable tweakable;
		
		public TweakableValue(Class<?> cls, Field field, Tweakable tweakable) {
			this.cls = cls;
			this.field = field;
			this.tweakable = tweakable;
			// Lets private fields be read and written by reflection.
			this.field.setAccessible(true);
		}
		
		public void set(Object value) {
			try {
				// The target object is null, so only static fields can be set this way. Numbers
				// arrive as Float, so an int field takes the nearest whole number.
				field.set(null, ((value instanceof Float) && (field.getType() == int.class)) ? Math.round((Float)value) : value);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void initialize(Context context) {
		if (!sCheckedSetting) {
			sCheckedSetting = true;
			
			if (App.getPreferences().getBoolean("uplinkEnabled", false)) {
				// An instance is created only when uplinkEnabled is true; otherwise sInstance is
				// left untouched.
				sInstance = new AndroidUplink(context);
			}
		}
	}
	
	private AndroidUplink(Context context) {
		// Prefix identifying this device
		String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		// For example, an id of abc gives the prefix abc. sent to the server.
		mPrefix = android_id + ".";
		
		findTweakablesInAllClasses(context);

		connect();
	}
	
	/**
	 * All classes in this package are scanned for tweakables on initialization.
	 */
	private void findTweakablesInAllClasses(Context context) {
		try {
			// DexFile lists every class name in the app's code; only names starting with this
			// class's package name are loaded and scanned.
			DexFile df = new DexFile(context.getPackageCodePath());
			for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); ) {
				String s = iter.nextElement();
				
				// Check if this is in the current package
				if (!s.startsWith(getClass().getPackage().getName())) {
					continue;
				}
				
				Class<?> cls;
				try {
					// Classes that fail to load or link are logged and skipped so one bad class
					// does not stop the scan.
					cls = getClass().getClassLoader().loadClass(s);
					findTweakablesInClass(cls);
				} catch (NoClassDefFoundError e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void findTweakablesInClass(Class<?> cls) {
		for (Field field : cls.getDeclaredFields()) {
			if (field.isAnnotationPresent(Tweakable.class)) {
				Tweakable tweakable = field.getAnnotation(Tweakable.class);
				
				TweakableValue value = new TweakableValue(cls, field, tweakable);
				// A later class with the same simple name and field name replaces the earlier
				// entry.
				mTweakables.put(cls.getSimpleName() + "." + field.getName(), value);
			}
		}
	}
	
	private void registerClient() {
		// Register client
		StringWriter stringWriter = new StringWriter();
		JsonWriter writer = new JsonWriter(stringWriter);
		
		try {
			writer.beginObject();
			writer.name("op"); writer.value("client.register");
			writer.name("prefix"); writer.value(mPrefix);
			writer.endObject();
			// Sends an object such as {"op":"client.register","prefix":"abc."}.
			mClient.send(stringWriter.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void registerTweakables() {
		// Register all tweakables
		for (Map.Entry<String, TweakableValue> e : mTweakables.entrySet()) {
			StringWriter stringWriter = new StringWriter();
			JsonWriter writer = new JsonWriter(stringWriter);
			
			try {
				writer.beginObject();
				
				writer.name("op");
				writer.value("tweakable.register");
				
				writer.name("name");
				writer.value(e.getKey());
				
				writer.name("type");
				Object value;
				try {
					// The null target means only static fields can be read here; a field that
					// cannot be read is skipped.
					value = e.getValue().field.get(null);
				} catch (IllegalAccessException exp) {
					exp.printStackTrace();
					continue;
				}
				// The type name is chosen from the value's runtime type: a static float holding
				// 0.5 is sent with type float and default 0.5.
				if (value instanceof Float) {
					writer.value("float");
					writer.name("default");
					writer.value((Float)value);
				} else if (value instanceof Integer) {
					writer.value("int");
					writer.name("default");
					writer.value((Integer)value);
				} else if (value instanceof String) {
					writer.value("string");
					writer.name("default");
					writer.value((String)value);
				} else if (value instanceof Boolean) {
					writer.value("boolean");
					writer.name("default");
					writer.value(((Boolean)value).booleanValue());
				}
				
				// Bounds are sent only when min and max differ; equal bounds mean no range.
				if (e.getValue().tweakable.min() != e.getValue().tweakable.max()) {
					writer.name("min");
					writer.value(e.getValue().tweakable.min());
					writer.name("max");
					writer.value(e.getValue().tweakable.max());
				}
				
				writer.endObject();
				mClient.send(stringWriter.toString());
			} catch (IOException exp) {
				exp.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads one flat JSON object; op, name and value are kept and every other field is skipped.
	 */
	private void processMessage(String message) {
		StringReader stringReader = new StringReader(message);
		JsonReader reader = new JsonReader(stringReader);
		
		String op = null;
		String name = null;
		Object o = null;
		
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key == null) {
					return;
				}
				
				if (key.equals("op")) {
					op = reader.nextString();
				} else if (key.equals("name")) {
					name = reader.nextString();
				} else if (key.equals("value")) {
					JsonToken token = reader.peek();
					if (token == JsonToken.NUMBER) {
						// Every number becomes a Float; TweakableValue.set rounds it when the
						// target field is an int.
						o = (float)reader.nextDouble();
					} else if (token == JsonToken.STRING) {
						o = reader.nextString();
					} else if (token == JsonToken.BOOLEAN) {
						o = reader.nextBoolean();
					}
				} else if (key.equals("min")) {
					reader.skipValue();
				} else if (key.equals("max")) {
					reader.skipValue();
				} else if (key.equals("type")) {
					// The type is read only to advance past it; the field's own type decides how
					// the value is stored.
					reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// If parsing stops with an IOException, the fields read before the error are still acted
		// on.
		if (op != null) {
			if (op.equals("tweakable.changed")) {
				TweakableValue tweakableValue = mTweakables.get(name);
				// Names with no registered field, including custom tweakables, are ignored.
				if (tweakableValue != null) {
					tweakableValue.set(o);
				}
			}
		}
	}
	
	private void connect() {
		// The address comes from the uplinkServer preference, falling back to SERVER_URL.
		mClient = new WebSocketClient(URI.create(App.getPreferences().getString("uplinkServer", SERVER_URL)), new WebSocketClient.Listener() {
		    @Override
		    public void onConnect() {
		    	// A successful connect resets the backoff and re-registers everything, since the
		    	// server may have lost state.
		    	mReconnectDelay = 0;
		    	registerClient();
		    	registerTweakables();
		    }
		    
		    @Override
		    public void onMessage(String message) {
		    	processMessage(message);
		    }
		    
		    @Override
		    public void onMessage(byte[] data) {
		    }
		    
		    @Override
		    public void onDisconnect(int code, String reason) {
		    	mClient = null;

		    	// The socket's thread runs no message loop, so the reconnect is posted to the main
		    	// thread's.
		    	if (mHandler == null) {
		    		mHandler = new Handler(Looper.getMainLooper());
		    	}
		    	// The delay grows before use: the first disconnect waits 1000 ms, the second 2000
		    	// ms, until a connect resets it.
		    	mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						connect();
					}
				}, ++mReconnectDelay * 1000);
		    }
		    
		    @Override
		    public void onError(Exception error) {
		    	error.printStackTrace();
		    }
		}, null);
		mClient.connect();
	}
	
	@Override
	public void registerCustomTweakable(String name,String type,String value) {
		StringWriter stringWriter = new StringWriter();
		JsonWriter writer = new JsonWriter(stringWriter);
		
		try {
			writer.beginObject();
			
			writer.name("op");
			writer.value("tweakable.register");
			
			writer.name("name");
			writer.value(name);
			
			writer.name("type");
			writer.value(type);
			
			writer.name("default");
			writer.value(value);
			
			writer.endObject();
			// After a disconnect there is no client until the reconnect, and the message is dropped.
			WebSocketClient client = mClient;
			if (client != null) {
				client.send(stringWriter.toString());
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}

	@Override
    public void setCustomTweakable(String name, String value) {
		StringWriter stringWriter = new StringWriter();
		JsonWriter writer = new JsonWriter(stringWriter);
		
		try {
			writer.beginObject();
			
			writer.name("op");
			writer.value("tweakable.set");
			
			writer.name("name");
			writer.value(name);
			
			writer.name("value");
			writer.value(value);
			
			writer.endObject();
			// After a disconnect there is no client until the reconnect, and the message is dropped.
			WebSocketClient client = mClient;
			if (client != null) {
				client.send(stringWriter.toString());
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
    }
}
