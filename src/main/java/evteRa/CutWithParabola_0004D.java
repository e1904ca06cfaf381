/*
 * Builds a 3D Viewer scene from binary mask stacks of one sample and overlays a point cloud from a
 * Parabola object. main starts ImageJ, then for each mask opens the TIFF, reverses its slice
 * order, converts it to 8-bit and adds it as a colored, locked surface mesh to one
 * Image3DUniverse. A convex-hull mask is derived from the cut volume while that volume is still
 * the active image. After the universe is shown and rotated, the parabola points are added as a
 * green point mesh and given a fixed rotation and offset. run is the plugin entry point: it adds a
 * parabola point mesh with other coefficients, then repeatedly resets that mesh's transform.
 */
package evteRa;

import customnode.CustomPointMesh;

import hl.util.Etc;
import hl.util.Parabola;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;

import isosurface.SmoothControl;

import java.util.List;

import javax.media.j3d.Background;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

public class CutWithParabola_0004D implements PlugIn{
    /**
     * Directory shared by main and run; each file name is appended directly, so the value must end
     * with a separator.
     */
    static String dir_name= new String("/Users/user/Dropbox/LAB/WORK_DB/Research/Medical/20140908_DICOM3_15exps_sample/0004D/work_mod/");

    public static void main(String[] args) {

        // open ImageJ
        new ImageJ();

        // 3D universe
        Image3DUniverse univ = new Image3DUniverse();

		/*
		 * Liver
		 */
        ///// Open liver(binary)
        IJ.open(dir_name+"liver.tif");
        // Reverse acts on the image IJ.open just made active. getImage comes after it so that the
        // reversed stack is the one converted and meshed; the same open, reverse, fetch and
        // convert order repeats for every mask.
        IJ.run("Reverse");
        ImagePlus image = IJ.getImage();
        StackConverter sc = new StackConverter(image);
        // Converts the whole stack to 8-bit before it is meshed; addMesh then gets threshold 0 and
        // resampling factor 2.
        sc.convertToGray8();
        ///// Add into universe
        univ.addMesh(image, new Color3f(1.0f, 0.4f, 0.4f),
                "Liver", 0, new boolean[] { true, true, true }, 2, false);
        // Locked contents cannot be moved interactively; every mask except the convex hull also
        // gets a transparency.
        univ.getContent("Liver").setLocked(true);
        univ.getContent("Liver").setTransparency(0.75f);

        /*
         * CutVolume (Binary mask cut by parabola)
         */
        ///// Open CutVolume(binary)
        IJ.open(dir_name+"Cut_Volume.tif");
        IJ.run("Reverse");
        image = IJ.getImage();
        sc = new StackConverter(image);
        sc.convertToGray8();
        ///// Add into universe
        univ.addMesh(image, new Color3f(0.4f, 0.4f, 1.0f),
                "Cut100", 0, new boolean[] { true, true, true }, 2, false);
        univ.getContent("Cut100").setLocked(true);
        univ.getContent("Cut100").setTransparency(0.75f);

        /*
         * CutVolumeConvex hull (Binary mask with convex hull)
         */
        ///// Make convex hull vertices stack (3-D ImageJ suite)
        IJ.run("Make Convex Hull Vertices Stack...");
        IJ.run("Morphology3D", "operation=Dilate radius(in=1 iterations=1");
        image = IJ.getImage();
        sc = new StackConverter(image);
        sc.convertToGray8();
        ///// Add into universe
        univ.addMesh(image, new Color3f(1.0f, 0.0f, 0.0f),
                "Cut100CH", 0, new boolean[] { true, true, true }, 2, false);
        // The hull content is kept in c because main sets its transform again at the end; unlike
        // the other masks it stays opaque.
        Content c = univ.getContent("Cut100CH");
        c.setLocked(true);

        /*
         * Cut_sv(post op)
         */
        ///// Open cut_sv
        IJ.open(dir_name+"cut_sv.tif");
        IJ.run("Reverse");
        image = IJ.getImage();
        sc = new StackConverter(image);
        sc.convertToGray8();
        ///// Add into universe
        univ.addMesh(image, new Color3f(0.5f, 0.5f, 0.0f),
                "cut_sv", 0, new boolean[] { true, true, true }, 2, false);
        univ.getContent("cut_sv").setLocked(true);
        univ.getContent("cut_sv").setTransparency(0.7f);

        /*
         * Tumor(original size)
         */
        ///// Open tumor
        IJ.open(dir_name+"tumor.tif");
        IJ.run("Reverse");
        image = IJ.getImage();
        sc = new StackConverter(image);
        sc.convertToGray8();
        ///// Add into universe
        univ.addMesh(image, new Color3f(0.5f, 0.0f, 0.5f),
                "tumor", 0, new boolean[] { true, true, true }, 2, false);
        univ.getContent("tumor").setLocked(true);
        univ.getContent("tumor").setTransparency(0.7f);

        // SmoothControl
        new SmoothControl(univ, 8);

        // 背景色：淡灰
        Background background = ((ImageCanvas3D) univ.getCanvas()).getBG();
        background.setColor(new Color3f(0.95f, 0.95f, 0.95f));

		univ.show();
        // Turns the view by -90 degrees about the x axis after it is shown.
        univ.rotateX(-Math.PI/2);

        // Compute parabola points
        Parabola parabola = new Parabola();
		// Both coefficients are 0.0227 here, against 0.09 in run.
		parabola.Set(0.0227, 0.0227);
        // The nine arguments are three -150 to 150 ranges followed by three values of 2, in that
        // order.
        List<Point3f> plist =
                parabola.GetPoints(-150, 150, -150, 150, -150, 150, 2, 2, 2);

        CustomPointMesh cm = new CustomPointMesh(plist);
        Content c_pt = univ.addCustomMesh(cm, "points");
        cm.setPointSize(3);
        cm.setColor(new Color3f(0.0f, 1.0f, 0.0f));
        c_pt.setTransparency(0.8f);

        // The first three arguments are -5, -10 and 15 degrees converted to radians (15 degrees is
        // about 0.262); the last three are the offsets 98, 148 and 204. The hull content below
        // gets all-zero values.
        c_pt.setTransform(-5.0*Math.PI/180, -10.0*Math.PI/180, 15.0*Math.PI/180, 98, 148, 204);
        c.setTransform(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Uses its own universe, shown before any content is added. Only the parabola points are added
     * to it; the cut volume opened below is not added.
     */
    public void run(String arg) {
		/* 3D universe */
        Image3DUniverse univ = new Image3DUniverse();
        univ.show();

		/*
		 * CutVolume (Binary mask cut by parabola)
		 */
        ///// Open CutVolume(binary)
        IJ.open(dir_name+"Cut_Volume.tif");

        // Compute parabola points
        Parabola parabola = new Parabola();
        parabola.Set(0.09, 0.09);
        List<Point3f> plist =
                parabola.GetPoints(-150, 150, -150, 150, -150, 150, 2, 2, 2);


        CustomPointMesh cm = new CustomPointMesh(plist);
        Content c_pt = univ.addCustomMesh(cm, "points");
        cm.setPointSize(2);
        cm.setColor(new Color3f(0.0f, 1.0f, 0.0f));
        c_pt.setTransparency(0.8f);

        // Ten passes, each setting all-zero transform values on the point mesh, printing the
        // counter and calling Etc.sleep(2.0); the method returns only after the last pass.
        for (int i=0; i < 10; i++){
            c_pt.setTransform(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
            System.out.println("i="+i);
            Etc.sleep(2.0);
        }
    }
}
