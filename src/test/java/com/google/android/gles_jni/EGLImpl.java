package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The host's part of EGL under Robolectric. The framework's EGLImpl needs native code the host lacks, and
 * EGLContext (a javax class Robolectric leaves to the plain class loader) reaches it where no shadow can,
 * so this class stands before android-all on the test class path. It answers the look-up of a config, as a
 * phone with OpenGL ES 2.0 does, or finds none while the system property host.gles2 is "false"; it draws
 * nothing.
 */
public class EGLImpl implements EGL10 {

	public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] count) {
		count[0] = Boolean.parseBoolean(System.getProperty("host.gles2", "true")) ? 1 : 0;
		return true;
	}

	public EGLDisplay eglGetDisplay(Object id) {
		return new EGLDisplay() {
		};
	}

	public boolean eglInitialize(EGLDisplay display, int[] version) {
		version[0] = 1;
		version[1] = 4;
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}

	public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
	public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return EGL_NO_CONTEXT; }
	public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return EGL_NO_SURFACE; }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return EGL_NO_SURFACE; }
	public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return EGL_NO_SURFACE; }
	public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
	public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
	public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) { return false; }
	public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] count) { return false; }
	public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
	public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
	public EGLSurface eglGetCurrentSurface(int which) { return EGL_NO_SURFACE; }
	public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
	public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) { return false; }
	public String eglQueryString(EGLDisplay d, int name) { return ""; }
	public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) { return false; }
	public boolean eglReleaseThread() { return true; }
	public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
