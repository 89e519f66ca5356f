// Stand-in for the device's GL binding, which loads native code: EGL10's constants need the class.
package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

public class GLImpl implements GL {
}
