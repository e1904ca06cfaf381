package weltavia;

import ij.IJ;
import ij.ImageJ;

public class ConvexHull3D_Test {
    public static void main(String[] args) {

        // Each IJ.run acts on the active image, so the order matters: open, binarise, invert, then
        // the hull command.
        new ImageJ();
        
        // Open stack sequence data
        IJ.run("Image Sequence...", "open=/Users/example/Dropbox/LAB/WORK_DB/Research/Medical/20131018静脈を考慮した切除領域/Cut_Liver100 number=243 starting=1 increment=1 scale=100 file=[] sort");
        // Convert to binary sequence data
        IJ.run("Convert to Mask", "method=Default background=Dark black");
        // Invert binary sequence data
        IJ.run("Invert", "stack");
        
        // Make Convex Hull Vertices stack
        IJ.run("Make Convex Hull Vertices Stack...");
    }    
}
