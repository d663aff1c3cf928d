package com.renroza.host;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's part of EGL under Robolectric, which has no EGL natives: a display that initialises and, like
 * a phone with OpenGL ES 2.0, finds a matching config. A test sets es2 false for a phone without it; each
 * test starts with it true.
 */
@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class HostEgl {

	public static boolean es2 = true;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected long _eglGetDisplay(Object display) {
		return 1;
	}

	@Implementation
	protected boolean eglInitialize(EGLDisplay display, int[] version) {
		version[0] = 1;
		version[1] = 4;
		return true;
	}

	@Implementation
	protected boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		count[0] = es2 ? 1 : 0;
		return true;
	}

	@Implementation
	protected boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	@Resetter
	public static void reset() {
		es2 = true;
	}
}
