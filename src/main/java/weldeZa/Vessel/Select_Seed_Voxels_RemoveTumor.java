/*
 * Collects PV and HV seed points from modifier-clicks on an open image, like a plain seed picker,
 * but can also exclude a tumor region during growing. After setup stores the image, run attaches a
 * mouse listener, and mouseClicked moves through state 0 (PV seeds), state 1 (HV seeds) and, on
 * the second Ctrl+click, the growing step. At that point the open windows are searched for the
 * first title containing "Tu". If that image matches the input in width, height and slice count,
 * its slices are converted to 16-bit arrays and passed to MultipleRegionGrowingWithMorRmTumor.
 * Otherwise MultipleRegionGrowingWithMor runs. The two filled stacks are then shown and the
 * listener detached.
 */
package weldeZa.Vessel;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import weldeZa.Graph.Point3D;
import weldeZa.MyFilter.Morphology;

// 門脈・肝静脈のシード点を選択するインターフェース
public class Select_Seed_Voxels_RemoveTumor implements PlugInFilter, MouseListener {
	ImagePlus img;
	ImageCanvas canvas;

	/**
	 * Static and shared by all instances; holds the Integer IDs of images with an active listener,
	 * so a second run on the same image only logs a message.
	 */
	static ArrayList listenimages = new ArrayList();

	ArrayList<Point3D> PV_Seed_List = new ArrayList<Point3D>();
	ArrayList<Point3D> HV_Seed_List = new ArrayList<Point3D>();
	/**
	 * 0 collects PV seeds, 1 collects HV seeds, 2 means growing has started and further clicks
	 * match neither branch.
	 */
	byte state = 0;

	public int setup(String arg, ImagePlus img) {
		this.img = img;
		IJ.register( Select_Seed_Voxels_RemoveTumor.class);
		return DOES_ALL + NO_CHANGES;
	}

	public void run(ImageProcessor ip) {

		Integer id = new Integer(img.getID());
		if (listenimages.contains(id)) {
			IJ.log("Already listening to this image");

			return;
		}

		ImageWindow win = img.getWindow();

		// The canvas is stored so clicks can be mapped to image coordinates and the listener
		// removed from the same canvas once growing is done.
		canvas = win.getCanvas();
		canvas.addMouseListener(this);

		listenimages.add(id);

		IJ.log("*** Set Seed Voxel   : Shift + Click");
		IJ.log("*** Move Next        : Ctrl  + Click");
		IJ.log("*** Cansel SeedVoxels: Alt   + Click");

		IJ.log("Select PV Seeds");
		state = 0;
	}

	public void mouseClicked(MouseEvent e) {

		int x = e.getX();
		int y = e.getY();
		// Converts window coordinates to image pixels, taking the current zoom and scroll position
		// into account.
		int ox = canvas.offScreenX(x);
		int oy = canvas.offScreenY(y);
		// ImageJ slice numbers start at 1; seeds carry the 0-based Z of the data arrays.
		int Z = img.getCurrentSlice() - 1;
		int flags = e.getModifiers();

		if (flags == 0)
			return;

		if (state == 0) {
			// Shift is tested before Ctrl and Alt, so a click holding several modifiers adds a
			// seed.
			if ((flags & e.SHIFT_MASK) != 0) {
				IJ.log("Add PV Seeds:" + ox + "," + oy + "," + Z);
				PV_Seed_List.add(new Point3D(ox, oy, Z));

			} else if ((flags & e.CTRL_MASK) != 0) {
				// The HV stage is reached only with at least one PV seed.
				if (PV_Seed_List.isEmpty()) {
					IJ.log("Please Select PV Seed");
					return;
				}
				IJ.log("PV_Seed_List...");
				for (int i = 0; i < PV_Seed_List.size(); i++) {
					IJ.log(PV_Seed_List.get(i).toString());
				}

				state++;
				IJ.log("Select HV Seeds");

			} else if ((flags & e.ALT_MASK) != 0 && !PV_Seed_List.isEmpty()) {
				// Alt+click drops only the last PV seed; nothing happens when the list is empty.
				IJ.log("Remove PV Seeds:" + PV_Seed_List.get(PV_Seed_List.size() - 1));
				PV_Seed_List.remove(PV_Seed_List.size() - 1);

			}

		} else if (state == 1) {
			if ((flags & e.SHIFT_MASK) != 0) {
				IJ.log("Add HV Seeds:" + ox + "," + oy + "," + Z);
				HV_Seed_List.add(new Point3D(ox, oy, Z));

			} else if ((flags & e.CTRL_MASK) != 0) {
				if (HV_Seed_List.isEmpty()) {
					IJ.log("Please Select HV Seed");
					return;
				}
				IJ.log("HV_Seed_List...");
				for (int i = 0; i < HV_Seed_List.size(); i++) {
					IJ.log(HV_Seed_List.get(i).toString());
				}
				state++;
				IJ.log("Call Region Growing!");

				// Empty stacks with the input's width and height; whichever growing routine runs
				// receives them, and they are then shown as the two outputs.
				ImageStack PVstack = new ImageStack(img.getWidth(), img.getHeight());
				ImageStack HVstack = new ImageStack(img.getWidth(), img.getHeight());

				//Tumor領域の定義
				int[] imageIDs = WindowManager.getIDList();
				// Titles are read first so the search below can test each one by substring.
				String[] ImagesName = new String[imageIDs.length];
				for (int i = 0; i < imageIDs.length; i++) {
					ImagesName[i] =WindowManager.getImage(imageIDs[i]).getTitle();
				}
				// Stays false both when no title contains "Tu" and when the first such image has
				// the wrong size, so either case falls back to plain growing.
				boolean FindTumorimg = false;

				// The timer starts before the tumor search and conversion, so the logged time
				// includes them.
				long start = System.currentTimeMillis();

				ImagePlus TumorImg;
				ImageStack TumorStack;
				short[][] TumorData;

				// Only the first title containing "Tu" is checked: both the match and the
				// size-mismatch branch break out of the loop.
				for (int i = 0; i < imageIDs.length; i++) {

					//Get Tumor Image
					if (ImagesName[i].indexOf("Tu") != -1) {

						TumorImg = WindowManager.getImage(ImagesName[i]);
						TumorStack = TumorImg.getStack();

						// Width, height and slice count are compared with the input. On a mismatch,
						// growing without tumor removal runs instead.
						if (img.getWidth() == TumorImg.getWidth() && img.getHeight() == TumorImg.getHeight() && TumorStack.getSize() == img.getStackSize()) {
							// One row per slice, each holding width*height values in the same
							// order as the input pixels.
							TumorData = new short[TumorStack.getSize()][TumorStack.getWidth() * TumorStack.getHeight()];
							for(int k = 0; k < TumorStack.getSize();k++) {
								// Stack slices are 1-based and TumorData rows are 0-based; each
								// slice is converted to 16-bit without scaling.
								TumorData[k] = (short[])TumorStack.getProcessor(k+1).convertToShort(false).getPixels();
							}
							IJ.log("Found TumorImg");
							new MultipleRegionGrowingWithMorRmTumor(PV_Seed_List,HV_Seed_List,img,PVstack,HVstack,TumorData);
							FindTumorimg = true;
							break;
						}else {
							IJ.log("Not Equal Size");
							break;
						}

					}


				}
				// Runs the same growing as the version without tumor removal.
				if(FindTumorimg != true) {
					IJ.log("Not Found TumorImg");
					new MultipleRegionGrowingWithMor(PV_Seed_List,HV_Seed_List,img,PVstack,HVstack);

				}


				long stop = System.currentTimeMillis();
				// Whole seconds by integer division, e.g. 1999 ms logs 1.
				long diff = ( stop - start )/1000;
				IJ.log("ExtractionTime " + diff + " sec");
				IJ.log("Morphology Closing...");

				int ClosingIter = 2;
				Morphology MO = new Morphology(ClosingIter);

				int size = PVstack.getSize();
				int w = img.getWidth();
				int h = img.getHeight();

				ImagePlus Output_PV = new ImagePlus( "Portal_Vein", PVstack);
				Output_PV.show();
				ImagePlus Output_HV = new ImagePlus( "Hepatic_Vein", HVstack);
				Output_HV.show();

				// Detaching the listener and freeing the ID lets the plugin be run again on this
				// image.
				canvas.removeMouseListener( this);
				listenimages.remove(Integer.valueOf(img.getID()));

			} else if ((flags & e.ALT_MASK) != 0 && !HV_Seed_List.isEmpty()) {
				IJ.log("Remove HV Seeds:" + HV_Seed_List.get(HV_Seed_List.size() - 1));
				HV_Seed_List.remove(HV_Seed_List.size() - 1);
			}

		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}


	/**
	 * Builds a label from the modifier bits, e.g. Shift|Ctrl gives " [ Shift Control ]"; 0 gives
	 * "", and nonzero flags without any of these four masks give " [no modifiers]".
	 */
	static public String modifiers(int flags) {
		String s = " [ ";
		if (flags==0) return "";
		if ((flags&MouseEvent.SHIFT_MASK)!=0) s += "Shift ";
		if ((flags&MouseEvent.CTRL_MASK)!=0) s += "Control ";
		if ((flags&MouseEvent.META_MASK)!=0) s += "Meta (right button) ";
		if ((flags&MouseEvent.ALT_MASK)!=0) s += "Alt ";
		s += "]";
		if (s.equals(" [ ]")) s = " [no modifiers]";
		return s;
	}



};
