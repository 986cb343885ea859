// Stand-in for libGDX's Android backend (com.badlogic.gdx.backends.android, gdx-backend-android):
// the device's OpenGL ES 2.0 (AndroidGL20). It draws nothing.
package com.badlogic.gdx.backends.android;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/**
 * An OpenGL ES 2.0 that draws nothing but answers what libGDX asks of it: every created shader,
 * program, texture, buffer, framebuffer and renderbuffer gets a new non-zero name, shaders
 * compile and programs link (with no active uniforms or attributes), framebuffers are complete,
 * and {@code GL_MAX_TEXTURE_SIZE} is 2048, a common size for such devices. Any other query answers
 * 0, {@code false} or an empty string, and every other call does nothing.
 */
final class AndroidGL20 implements InvocationHandler {
	private static final int MAX_TEXTURE_SIZE = 2048;

	private int lastName;

	private AndroidGL20() {
	}

	/** Returns a new GL. */
	static GL20 create() {
		return (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class },
				new AndroidGL20());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		switch (method.getName()) {
		case "glCreateShader":
		case "glCreateProgram":
		case "glGenTexture":
		case "glGenBuffer":
		case "glGenFramebuffer":
		case "glGenRenderbuffer":
			return ++lastName;
		case "glGetShaderiv":
		case "glGetProgramiv": {
			int pname = (Integer) args[1];
			// Compile and link always succeed here, whatever the source; a real GL reports
			// GL_FALSE for a shader that does not compile.
			boolean ok = pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS;
			((IntBuffer) args[2]).put(0, ok ? GL20.GL_TRUE : 0);
			return null;
		}
		case "glGetIntegerv": {
			int pname = (Integer) args[0];
			((IntBuffer) args[1]).put(0, pname == GL20.GL_MAX_TEXTURE_SIZE ? MAX_TEXTURE_SIZE : 0);
			return null;
		}
		case "glCheckFramebufferStatus":
			return GL20.GL_FRAMEBUFFER_COMPLETE;
		default:
			Class<?> type = method.getReturnType();
			if (type == int.class) return 0;
			if (type == boolean.class) return false;
			if (type == String.class) return "";
			return null;
		}
	}
}
