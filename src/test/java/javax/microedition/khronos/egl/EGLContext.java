// Stand-in for the device's EGL and GL ES, which are native: every call is counted by name in
// CALLS (so eglSwapBuffers counts the frames swapped), EGL calls succeed, glGen* gives fresh names.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public abstract class EGLContext {
	/**
	 * Per-name call counts shared by every EGL and GL proxy; merge adds one in a single step,
	 * starting a new name at 1.
	 */
	public static final ConcurrentHashMap<String, Integer> CALLS = new ConcurrentHashMap<String, Integer>();
	/**
	 * incrementAndGet starts at 1, so a generated buffer or texture name is never 0.
	 */
	static final AtomicInteger NAMES = new AtomicInteger();

	/**
	 * Each call builds a new proxy for both EGL10 and EGL11; the call is counted before the switch
	 * picks its result.
	 */
	public static EGL getEGL() {
		return (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(), new Class<?>[] { EGL10.class, EGL11.class }, (proxy, m, a) -> {
			String name = m.getName();
			CALLS.merge(name, 1, Integer::sum);
			switch (name) {
			case "eglGetDisplay":
				return new EGLDisplay() {};
			// Writes one config into the array at a[2] and the match count 1 into a[4].
			case "eglChooseConfig":
				((EGLConfig[]) a[2])[0] = new EGLConfig() {};
				((int[]) a[4])[0] = 1;
				return true;
			case "eglCreateContext":
				return new EGLContext() {
					// The GL proxy is made once per context, so getGL returns the same object each
					// time.
					GL m_gl = gl();
					public GL getGL() {
						return m_gl;
					}
				};
			case "eglCreateWindowSurface":
				return new EGLSurface() {};
			case "eglGetError":
				return EGL10.EGL_SUCCESS;
			}
			// Any other EGL call answers true if it returns a boolean, else null.
			return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
		});
	}

	static GL gl() {
		return (GL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class }, (proxy, m, a) -> {
			String name = m.getName();
			CALLS.merge(name, 1, Integer::sum);
			// Writes a[0] new names into the array at a[1] from offset a[2]; for example, 2 names
			// at offset 3 fill slots 3 and 4.
			if (name.equals("glGenBuffers") || name.equals("glGenTextures"))
				for (int i = 0; i < (Integer) a[0]; i++)
					((int[]) a[1])[(Integer) a[2] + i] = NAMES.incrementAndGet();
			Class<?> r = m.getReturnType();
			// GL queries answer false for a boolean, 0 for an int and null for anything else.
			return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : null;
		});
	}

	public abstract GL getGL();
}
