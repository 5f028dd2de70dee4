/*
 * Wraps a native plugin manager: the constructor creates it and links it to the value of
 * nativePtr. connectNative relinks it to an architect view pointer, and the native methods create
 * plugins, optionally for a feature string, and register them in the core.
 */
package com.evvivo.architect;

import com.evvivo.architect.plugin.Plugin;

public class PluginManager {
	public PluginManager() {
		createNative();
		setNativeArchitectView(nativePtr);
	}

	public void connectNative( long nativeArchitectViewPointer ) {
		setNativeArchitectView(nativeArchitectViewPointer);
	}

	public long getNativePointer() {
		return nativePtr;
	}

	public native void createNative();
	private native void setNativeArchitectView(long nativePointer);

	public native long[] createNativePlugins();
	public native long[] createNativePlugins(String requiredFeatures);
	public native boolean registerPluginInCore(Plugin plugin);
	public native boolean registerNativePluginsInCore(long[] pluginPointers);
	public native void destroyNative();

	private long nativePtr;
}
