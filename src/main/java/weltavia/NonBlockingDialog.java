/*
 * Opens a non-modal ImageJ dialog with four numeric fields: two seed coordinates and a lower and
 * upper threshold, defaulting to 10, 20, 30 and 40. It shows an error message if the dialog is
 * cancelled. main starts ImageJ and runs the plugin by class name.
 */
package weltavia;

import ij.IJ;
import ij.ImageJ;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

public class NonBlockingDialog implements PlugIn {

    public static void main(String[] args) {
        new ImageJ();
        IJ.runPlugIn("weltavia.NonBlockingDialog","");
    }

    @Override
    public void run(String arg) {
        NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Parameters");
        
        // The third argument gives 0 decimal places, so each field shows a whole number.
        gd.addNumericField("Seed_X", 10, 0);
        gd.addNumericField("Seed_Y", 20, 0);
        gd.addNumericField("Lower_threshold", 30, 0);
        gd.addNumericField("Upper_threshold", 40, 0);
        // Waits for OK or Cancel, but other ImageJ windows stay usable while the dialog is open.
        gd.showDialog();
        if (gd.wasCanceled()) {
            IJ.error("PlugIn canceled!");
            return;
        }   

    }
    
}
