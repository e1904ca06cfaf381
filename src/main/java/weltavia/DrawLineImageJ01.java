/*
 * An ImageJ plugin that draws lines and ovals on three images and prints their file info. The
 * images are a colour image opened from a URL, the Blobs grayscale sample, and a new blank 8-bit
 * image. At the end it runs the Save command on the current image. main points ImageJ at a plugin
 * and macro directory, starts ImageJ and runs the plugin by class name.
 */
package weltavia;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;

import java.awt.Color;

public class DrawLineImageJ01 implements PlugIn {

	@Override
	public void run(String arg) {
                // Opening from a URL needs network access.
                ImagePlus img = IJ.openImage("http://imagej.net/images/clown.jpg"); 
                img.show();
		ImageProcessor ip = img.getProcessor();

		ip.setColor(new Color(255, 255, 0));
		ip.setLineWidth(5);
		ip.drawLine(0, 0, 100, 100);
                
                System.out.println(img.getFileInfo());
                
                // グレイスケール画像に対する処理
                IJ.run("Blobs (25K)");
                // Running the Blobs sample command opens that image as the current one, so
                // getImage returns it.
                ImagePlus img_gray = IJ.getImage();
                ImageProcessor ip_gray = img_gray.getProcessor();
		// On an 8-bit image setColor takes a gray value, so 255 draws in the maximum value.
		ip_gray.setColor(255);
		ip_gray.setLineWidth(5);
		ip_gray.drawLine(0, 0, 100, 100);
		// The oval fills the 150x200 bounding box whose top-left corner is at (50,50).
		ip_gray.drawOval(50, 50, 150, 200);
                System.out.println(img_gray.getFileInfo());

                // Create new Image
                ImagePlus myImg_gray = IJ.createImage("My Image", 400, 500, 1, 8);
                myImg_gray.show();
		ip_gray = myImg_gray.getProcessor();
		ip_gray.setColor(255);
		ip_gray.setLineWidth(5);
		ip_gray.drawLine(0, 0, 100, 100);
                ip_gray.drawOval(50, 50, 150, 200);
                
            // The Save command acts on the current image and writes it as TIFF to the given path.
            IJ.run("Save", "save=/Users/example/Desktop/myImg_gray.tif");
	}
        
	public static void main(String args[]) {
		// Directory path here
        String pluginsDir = "/Users/example/Dropbox/Program/Fiji/fiji/";
        System.setProperty("plugins.dir", pluginsDir);
        String macrosDir = "/Users/example/Dropbox/Program/Fiji/fiji/";
        System.setProperty("macros.dir", macrosDir);
        new ImageJ();
        
        IJ.runPlugIn("weltavia.DrawLineImageJ01","");
	}

}
