package altaria.microedition.m3g;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the game's own javax.microedition classes (lcdui, media, midlet, rms) loaded in
 * the sandbox like the rest of the app, so that they reach the app's X.m_sys. Robolectric leaves
 * every javax class to the system class loader otherwise.
 */
public class GameRunner extends RobolectricTestRunner {
	public GameRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
				b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				return name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos.") || super.shouldAcquire(name);
			}
		};
	}
}
