package process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;

/** Helpers for running the plugins from the tests. */
public class PluginRuns {

	/**
	 * Waits (at most 2 s) until a shown image's window is activated: a late activation would
	 * otherwise make it the current image again after a plugin has shown its result.
	 */
	public static ImagePlus active(ImagePlus imp) {
		imp.waitTillActivated();
		return imp;
	}

	/** Runs a command that stops on IJ.error, which cancels the macro call. */
	public static void canceled(ImagePlus imp, String command, String options) {
		try {
			IJ.run(imp, command, options);
			fail(command + " ran on");
		} catch (RuntimeException e) {
			assertEquals(Macro.MACRO_CANCELED, e.getMessage());
		}
	}
}
