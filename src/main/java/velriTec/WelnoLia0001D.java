/*
 * Builds a 3D view of vessels, liver, cancer and a cut volume from open ImageJ image windows, and
 * turns a Ctrl-click on the view into a vessel-derived region. run adds one mesh per titled window
 * to a shared universe, then opens two Swing panels: one toggles mesh visibility and one chooses
 * which image windows follow clicks. CustomBehavior takes each Ctrl-press. In NORMAL mode it moves
 * the chosen windows to the picked slice and runs CutVolume_Hepatic_Concerned, which reads three
 * stacks by title, walks the vessel skeleton from the clicked voxel and shows the result as a new
 * 0/1 stack. The titled windows must be open before run and before each click, and SLICE, WIDTH
 * and HEIGHT must match every stack read.
 */
package velriTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;
import ij3d.behaviors.InteractiveBehavior;

import isosurface.SmoothControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Background;
import javax.media.j3d.Transform3D;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Implements ImageJ's PlugIn, so IJ.runPlugIn calls run with an empty argument; the inner classes
 * reach the universe, the sizes and the pixel arrays through this enclosing instance.
 */
public class WelnoLia0001D implements PlugIn {
	/**
	 * Each stack is read by window title, and its per-slice short arrays go into the matching
	 * array below, indexed [slice][y*WIDTH+x].
	 */
	private ImageStack stack_Thinning_HepaticVein;//肝動脈の細線化画像
	private ImageStack stack_DistTransform_HV;//肝動脈の距離変換
	private ImageStack stack_Skelton_Cancer;//癌の中心線画像
	
	private short[][] Thinning_Hepatic_Vein;
	private short[][] HV_DistTranceform;
	private short[][] Skelton_Cancer;
	
	/**
	 * Set once in run and used as the bounds of every array and loop; each stack read later needs
	 * at least SLICE slices of WIDTH by HEIGHT 16-bit pixels, or the copy loops index out of
	 * range.
	 */
	int SLICE;
	int WIDTH;
	int HEIGHT;
	
	enum OP_MODE {
		NORMAL, CUT_VOLUME
	};

	/**
	 * Selects the branch CustomBehavior.doProcess takes on a Ctrl-press; it starts in NORMAL.
	 */
	Enum<OP_MODE> mode = OP_MODE.NORMAL;

	final int NUM_SECTIONS = 10;
	String[] secNames = new String[NUM_SECTIONS];

	/**
	 * One universe shared by run, CustomBehavior and ContentsPanel; contents in it are looked up
	 * by the names given to addMesh.
	 */
	Image3DUniverse univ = new Image3DUniverse();

	/**
	 * Created at the end of run; CustomBehavior reads its window list and sync flags on each
	 * Ctrl-click in NORMAL mode.
	 */
	WindowSyncPanel winSyncPanel;

	/**
	 * Filled in CUT_VOLUME mode with the local rotation and translation of the content named quad,
	 * and overwritten on each such click.
	 */
	Transform3D tr = new Transform3D();
	Transform3D tt = new Transform3D();

	/**
	 * Starts ImageJ, then runs this plugin by class name, which calls run("").
	 */
	public static void main(String[] args) {

		new ImageJ();

		IJ.runPlugIn(WelnoLia0001D.class.getName(), "");
	}

	@Override
	public void run(String arg) {
		// Registered before any mesh is added, so Ctrl-presses in the 3D canvas reach
		// CustomBehavior.doProcess.
		univ.addInteractiveBehavior(new CustomBehavior(univ));

		// 血管の再構築
		Volume_Estimation_0001D.main(null);

			//画像の大きさ取得
			SLICE = Region_Estimation_0001.Slice();
			// Every array allocated below, here and in CutVolume_Hepatic_Concerned, takes its size
			// from these three values.
			WIDTH = Region_Estimation_0001.Width();
			HEIGHT = Region_Estimation_0001.Height();

		IJ.log("SLICE  " + SLICE + " WIDTH  " + WIDTH
				+ " HEIGHT  " + HEIGHT);

		// select stack reconstructed images (window must be opened)
		IJ.selectWindow("ReconstructedVein");
		// IJ.selectWindow makes the titled window current, so IJ.getImage returns that image.
		ImagePlus image = IJ.getImage();

		new StackConverter(image).convertToRGB();

		// The name PV is the key getContent and the contents panel use; the arguments after it are
		// threshold 0, all three channels and resampling factor 2, repeated for every mesh.
		univ.addMesh(image, new Color3f(1, 0, 0), "PV", 0, new boolean[] { true,
				true, true }, 2, true);
		
		//Liver
		IJ.selectWindow("liver.tif");
		image = IJ.getImage();
		
		new StackConverter(image).convertToRGB();
		
		univ.addMesh(image, new Color3f(1, 0.4f, 0.4f), "Liver", 0,
				new boolean[] { true, true, true }, 2, true);

		//SkeltonCancer
	     IJ.selectWindow("Margin Cancer");
	     // The 16-bit pixels of Margin Cancer are read here, before that stack is converted to RGB
	     // further down; after conversion getPixels returns int[] and the short[] cast would fail.
	     ImagePlus SkeltonCancer = IJ.getImage();
	     stack_Skelton_Cancer = SkeltonCancer.getStack();
	     Skelton_Cancer = new short[SLICE][WIDTH*HEIGHT];
			for(int i=0 ; i<SLICE ; i++){
				Skelton_Cancer[i] = (short[]) stack_Skelton_Cancer.getPixels(i+1);		
			}
			//imageJ画像表示
			 ImageStack margin = new ImageStack(WIDTH, HEIGHT);
			 // The arrays are wrapped in a new stack titled Skelton Cancer, the title
			 // CutVolume_Hepatic_Concerned selects, so this window must stay open for Ctrl-clicks.
			 for(int i=0;i<SLICE;i++){
				 ImageProcessor temp_ipmargin = new ShortProcessor(WIDTH, HEIGHT);
				 temp_ipmargin.setPixels(Skelton_Cancer[i]);
				 margin.addSlice("Skelton Cancer",temp_ipmargin);
			 }
			 new ImagePlus("Skelton Cancer", margin).show();
			 
		// Margin Cancer is selected again because showing Skelton Cancer made that new window the
		// current image.
		IJ.selectWindow("Margin Cancer");
		image = IJ.getImage();
		
		new StackConverter(image).convertToRGB();
		
		univ.addMesh(image, new Color3f(0, 1, 0), "Cancer", 0,
				new boolean[] { true, true, true }, 2, true);

		// CutVolume
		IJ.selectWindow("Cut Volume");
		image = IJ.getImage();

		new StackConverter(image).convertToRGB();

		univ.addMesh(image, new Color3f(1, 1, 0), "CutVolume", 0, new boolean[] {
				true, true, true }, 2, true);

		// Liver and CutVolume are drawn at transparency 0.75, so the meshes inside them show
		// through.
		univ.getContent("Liver").setTransparency(0.75f);
		univ.getContent("CutVolume").setTransparency(0.75f);

		univ.getContent("Liver").HSS_setPickable(false);
		univ.getContent("CutVolume").HSS_setPickable(false);

		SmoothControl sc = new SmoothControl(univ, 8);

		ImageCanvas3D canvas3d = (ImageCanvas3D) univ.getCanvas();
		Background bg = canvas3d.getBG();
		// Sets a light grey background on the 3D canvas.
		bg.setColor(new Color3f(0.95f, 0.95f, 0.95f));

		univ.show();

		// rotate back to see global axis and isotropic resolution
		univ.rotateX(-Math.PI / 2);
		// The 3D window spans x 0 to 799, so both panels start at x = 801 to its right: contents
		// at y = 200 and sync windows below at y = 600.
		univ.getWindow().setLocation(0, 200);
		univ.getWindow().setSize(800, 800);

		// Created after every image window, Skelton Cancer included, is open, since its
		// constructor lists only the windows present then; later windows appear after Update.
		winSyncPanel = new WindowSyncPanel(801, 600, 150, 400);
		winSyncPanel.visible(true);

		// Built after all addMesh calls because its check boxes come from the contents present
		// when it is constructed.
		ContentsPanel frame = new ContentsPanel(801, 200, 150, 400);
		frame.visible(true);

	}

	/**
	 * Logs the picked voxel, with z already turned into the 0-based slice.
	 */
	void test_mouse(int x, int y, int z) {
		IJ.log("test_mouse " + x + " " + y + " " + z);
	}

	//始点を決定して切り取る領域を取得
	public class Cut_Volume_Hepatic_Concerned {
		/**
		 * Works in five passes sharing one flag array: a 2D grow in the clicked slice to the
		 * nearest skeleton voxel, a 26-connected walk of the skeleton to find its heads, a
		 * labelling walk from the thickest head, a walk that keeps labels not lower than the
		 * current one, and ball painting plus z extrusion of what is kept. pointx and pointy are
		 * pixel coordinates and pointz a 0-based slice, all inside the volume.
		 */
		public void CutVolume_Hepatic_Concerned(int pointx, int pointy, int pointz) {
			int x, y, z;

			// Lists per axis serve as queues read by index: entries are never removed and
			// listcount is the read position, so a list ends up holding every voxel it queued.
			List<Short> regionlist_x = new ArrayList<Short>();
			List<Short> regionlist_y = new ArrayList<Short>();
			List<Short> regionlist_z = new ArrayList<Short>();
			
			List<Short> regionstartpoint_x = new ArrayList<Short>();
			List<Short> regionstartpoint_y = new ArrayList<Short>();
			List<Short> regionstartpoint_z = new ArrayList<Short>();
			
			// Collects skeleton voxels whose visit found no new neighbour.
			List<Short> head_x = new ArrayList<Short>();
			List<Short> head_y = new ArrayList<Short>();
			List<Short> head_z = new ArrayList<Short>();
			
			List<Short> regiongrowing_x = new ArrayList<Short>();
			List<Short> regiongrowing_y = new ArrayList<Short>();
			List<Short> regiongrowing_z = new ArrayList<Short>();
			
			List<Short> cutvein_x = new ArrayList<Short>();
			List<Short> cutvein_y = new ArrayList<Short>();
			List<Short> cutvein_z = new ArrayList<Short>();

			int listcount = 0;
			int veinradis = 0;
			int terminalpoint = 0;
			int sizeref = 0;

			// Visit marks, cleared by a full pass before each walk after the first.
			boolean[][] flag = new boolean[SLICE][WIDTH*HEIGHT];
			boolean centervoxel = false;

			// Concerned_HV holds visit-order labels, HV_Concerned the distance values on the kept
			// branch, and HV_Concerned2 the final 0/1 mask.
			short[][] Concerned_HV = new short[SLICE][WIDTH*HEIGHT];
			short[][] HV_Concerned = new short[SLICE][WIDTH*HEIGHT];
			short[][] HV_Concerned2 = new short[SLICE][WIDTH*HEIGHT];
			short[][] Modified_CutVolume = new short[SLICE][WIDTH*HEIGHT];
			
			IJ.log("point " + pointx + " " + pointy + " " + pointz);
			
			//肝動脈の距離変換(これがスタック画像)取得
			IJ.selectWindow("DistTransform");
			// All three source windows are read by title on every call, and each must be a 16-bit
			// stack for the short[] casts.
			ImagePlus DistTransform_HV = IJ.getImage();
			stack_DistTransform_HV = DistTransform_HV.getStack();
			HV_DistTranceform = new short[SLICE][WIDTH*HEIGHT];
			for(int i=0 ; i<SLICE ; i++){
				HV_DistTranceform[i] = (short[]) stack_DistTransform_HV.getPixels(i+1);
			}
		
			//肝動脈の細線化画像取得
			IJ.selectWindow("Hepatic_Vein(Modify)");
			ImagePlus Thinning_HepaticVein=IJ.getImage();
			stack_Thinning_HepaticVein = Thinning_HepaticVein.getStack();
			Thinning_Hepatic_Vein = new short[SLICE][WIDTH*HEIGHT];
			for(int i=0 ; i<SLICE ; i++){
				Thinning_Hepatic_Vein[i] = (short[]) stack_Thinning_HepaticVein.getPixels(i+1);
			}
			
			//癌の中心線取得
			IJ.selectWindow("Skelton Cancer");
			ImagePlus SkeltonCancer = IJ.getImage();
			stack_Skelton_Cancer = SkeltonCancer.getStack();
			Skelton_Cancer = new short[SLICE][WIDTH*HEIGHT];
			for(int i=0 ; i<SLICE ; i++){
				Skelton_Cancer[i] = (short[]) stack_Skelton_Cancer.getPixels(i+1);		
			}
			

			//距離変換と細線化したものの積（画像強度の数値が変わる）
			regionlist_x.add((short)pointx);
			// Only x and y are queued for the seed because the grow below stays in slice pointz.
			regionlist_y.add((short)pointy);

			// Each skeleton voxel takes its DistTransform value, so a nonzero entry now holds that
			// distance; a skeleton voxel whose distance is 0 drops out of the skeleton.
			for(z=0;z<SLICE;z++){
				for(y=0;y<HEIGHT;y++){
					for(x=0;x<WIDTH;x++){
						if(Thinning_Hepatic_Vein[z][y*WIDTH+x] != 0){
							Thinning_Hepatic_Vein[z][y*WIDTH+x] = HV_DistTranceform[z][y*WIDTH+x];
						}
					}
				}
			}
			IJ.log("Region Growing　start");
			
			
			// 領域拡張法（距離変換を用いた肝動脈のセグメンテーション）　始点の構築
				flag[pointz][pointy*WIDTH+pointx] = true;
				boolean update;
				// Grows through 8-neighbours within slice pointz, across pixels with distance at
				// least 1, until the first added pixel that is also a skeleton voxel. Example:
				// clicking (50, 60) where neighbour (51, 60) has distance 3 and a nonzero skeleton
				// value makes (51, 60) the start point and ends the grow.
				do{
					update = false;
					x = regionlist_x.get(listcount);
					y = regionlist_y.get(listcount);
					z = pointz;
					for(int k = -1;k<=1;k++){
						for(int l = -1;l<=1;l++){
							if((x+l<0)||(x+l>=WIDTH)||(y+k<0)||(y+k>=HEIGHT)){
							}else{
								if(flag[z][(y+k)*WIDTH+(x+l)]==true){
								}else{
									if(HV_DistTranceform[z][(y+k)*WIDTH+(x+l)] < 1){
									}else{
										regionlist_x.add((short)(x+l));
										regionlist_y.add((short)(y+k));
										regionlist_z.add((short)(z));
										flag[z][(y+k)*WIDTH+(x+l)] = true;
										if(Thinning_Hepatic_Vein[z][(y+k)*WIDTH+(x+l)] != 0){
											regionstartpoint_x.add((short)(x+l));
											regionstartpoint_y.add((short)(y+k));
											regionstartpoint_z.add((short)(z));
										}
									}
								}
							}
							// Setting both loop variables to 1 ends the neighbour loops after this
							// step, so exactly one start point is recorded.
							if(regionstartpoint_x.size() != 0){
								k=1;//exit
								l=1;//exit
							}
						}
					}
					listcount++;
					// The loop also stops once the queue is used up, which leaves the start list
					// empty for the check below.
					if(listcount<regionlist_x.size()) update = true;
				}while(update&&(regionstartpoint_x.size()==0));
			
				// If the growth in the clicked slice never meets a skeleton voxel, the start list
				// is empty and no cut volume is computed.
				if(regionstartpoint_x.size() == 0){
					IJ.log("No skeleton voxel found from the picked point");
					return;
				}
				IJ.log("regionlist_x = " + regionstartpoint_x.get(0));
				IJ.log("regionlist_y = " + regionstartpoint_y.get(0));
				IJ.log("regionlist_z = " + regionstartpoint_z.get(0));
				
				
			//BFS
				for(z=0;z<SLICE;z++){
					for(y=0;y<HEIGHT;y++){
						for(x=0;x<WIDTH;x++){
							flag[z][y*WIDTH+x] = false;
						}
					}
				}
				// Walks the whole 26-connected skeleton component of the start point, reusing the
				// start lists as the queue; terminalpoint counts the voxels this visit newly
				// flagged.
				listcount=0;
				flag[regionstartpoint_z.get(0)][regionstartpoint_y.get(0)*WIDTH+regionstartpoint_x.get(0)] = true;
				do{
					update = false;
					x = regionstartpoint_x.get(listcount);
					y = regionstartpoint_y.get(listcount);
					z = regionstartpoint_z.get(listcount);
					terminalpoint=0;
					for(int j=-1;j<=1;j++){
						for(int k=-1;k<=1;k++){
							for(int l=-1;l<=1;l++){
								if((x+l<0)||(x+l>=WIDTH)||(y+k<0)||(y+k>=HEIGHT)||(z+j<0)||(z+j>=SLICE)){
								}else{
									if(flag[z+j][(y+k)*WIDTH+(x+l)]==false && Thinning_Hepatic_Vein[z+j][(y+k)*WIDTH+(x+l)] != 0){
										regionstartpoint_x.add((short)(x+l));
										regionstartpoint_y.add((short)(y+k));
										regionstartpoint_z.add((short)(z+j));
										terminalpoint++;
										flag[z+j][(y+k)*WIDTH+(x+l)] = true;
									}
								}
							}
						}
					}
					listcount++;
					if(listcount<regionstartpoint_x.size()) update = true;
					// A voxel that flags nothing new becomes a head: a skeleton end, or any voxel
					// whose neighbours were all flagged earlier. The last voxel dequeued always
					// flags nothing, so the head list is never empty.
					if(terminalpoint==0){
						head_x.add((short)x);
						head_y.add((short)y);
						head_z.add((short)z);
					}
				}while(update);
				IJ.log("head size = " + head_x.size());
				IJ.log("regionstartpoint = " + regionstartpoint_x.size());
				
			//最大距離変換値を持つ点が根となる 3D影響範囲を書き出す。
				int min2 = 0;
				int min_list = 0;
				int countID = 0;
				// Takes the head with the largest distance value; the strict comparison keeps the
				// first of equal values, so heads valued 2, 5, 5 give min_list 1.
				for(int i=0;i<head_x.size();i++){
					int min = Thinning_Hepatic_Vein[head_z.get(i)][head_y.get(i)*WIDTH+head_x.get(i)];
					if(min>min2){
						min2 = min;
						min_list = i;
					}
				}
				
				IJ.log("head_x = " + head_x.get(min_list));
				IJ.log("head_y = " + head_y.get(min_list));
				IJ.log("head_z = " + head_z.get(min_list));
				
				//分類したIDを持つ領域拡張法で根をもつグループ領域を取得
				regiongrowing_x.add(head_x.get(min_list));
				regiongrowing_y.add(head_y.get(min_list));
				regiongrowing_z.add(head_z.get(min_list));
				
				for(z=0;z<SLICE;z++){
					for(y=0;y<HEIGHT;y++){
						for(x=0;x<WIDTH;x++){
							flag[z][y*WIDTH+x] = false;
						}
					}
				}
				listcount=0;
				flag[regiongrowing_z.get(0)][regiongrowing_y.get(0)*WIDTH+regiongrowing_x.get(0)] = true;
				// root label; each reached voxel gets the root label plus its visit order
				Concerned_HV[regiongrowing_z.get(0)][regiongrowing_y.get(0)*WIDTH+regiongrowing_x.get(0)] = 11;
				// Walks the same component from the root, giving each newly reached voxel 11 plus
				// its discovery count, so labels grow with breadth-first order from the root.
				// Example: root 11; its first three finds get 12, 13 and 14, and voxels found
				// later get larger labels. The short cast wraps once 11 + countID passes 32767.
				do{
					update = false;
					x = regiongrowing_x.get(listcount);
					y = regiongrowing_y.get(listcount);
					z = regiongrowing_z.get(listcount);
					for(int j=-1;j<=1;j++){
						for(int k=-1;k<=1;k++){
							for(int l=-1;l<=1;l++){
								if((x+l<0)||(x+l>=WIDTH)||(y+k<0)||(y+k>=HEIGHT)||(z+j<0)||(z+j>=SLICE)){
								}else{
									if(flag[z+j][(y+k)*WIDTH+(x+l)]==false && Thinning_Hepatic_Vein[z+j][(y+k)*WIDTH+(x+l)] != 0){
										regiongrowing_x.add((short)(x+l));
										regiongrowing_y.add((short)(y+k));
										regiongrowing_z.add((short)(z+j));
										countID++;
										flag[z+j][(y+k)*WIDTH+(x+l)] = true;
										Concerned_HV[z+j][(y+k)*WIDTH+(x+l)] = (short)(Concerned_HV[regiongrowing_z.get(0)][regiongrowing_y.get(0)*WIDTH+regiongrowing_x.get(0)] + countID);
									}
								}
							}
						}
					}
					listcount++;
					if(listcount<regiongrowing_x.size()) update = true;
				}while(update);
				IJ.log("regiongrowing = " + regiongrowing_x.size());
				
			//黒根の区画の切り取る範囲を取得
				for(z=0;z<SLICE;z++){
					for(y=0;y<HEIGHT;y++){
						for(x=0;x<WIDTH;x++){
							flag[z][y*WIDTH+x] = false;
						}
					}
				}
				listcount=0;
				flag[regionstartpoint_z.get(0)][regionstartpoint_y.get(0)*WIDTH+regionstartpoint_x.get(0)] = true;
				cutvein_x.add(regionstartpoint_x.get(0));
				cutvein_y.add(regionstartpoint_y.get(0));
				cutvein_z.add(regionstartpoint_z.get(0));
				HV_Concerned[regionstartpoint_z.get(0)][regionstartpoint_y.get(0)*WIDTH+regionstartpoint_x.get(0)] = Thinning_Hepatic_Vein[regionstartpoint_z.get(0)][regionstartpoint_y.get(0)*WIDTH+regionstartpoint_x.get(0)];
				
				// From the start point, follows only labelled neighbours whose label is not below
				// the current voxel's, that is, voxels found no earlier in the root walk. Example:
				// at label 40, neighbours labelled 39 are skipped while 41 and 57 are taken.
				do{
					update = false;
					x = cutvein_x.get(listcount);
					y = cutvein_y.get(listcount);
					z = cutvein_z.get(listcount);
					for(int j=-1;j<=1;j++){
						for(int k=-1;k<=1;k++){
							for(int l=-1;l<=1;l++){
								if((x+l<0)||(x+l>=WIDTH)||(y+k<0)||(y+k>=HEIGHT)||(z+j<0)||(z+j>=SLICE)){
								}else{
									if(flag[z+j][(y+k)*WIDTH+(x+l)]==false
											&& Concerned_HV[z+j][(y+k)*WIDTH+(x+l)] >= Concerned_HV[z][y*WIDTH+x]
											&& Concerned_HV[z+j][(y+k)*WIDTH+(x+l)] != 0){
										cutvein_x.add((short)(x+l));
										cutvein_y.add((short)(y+k));
										cutvein_z.add((short)(z+j));
										flag[z+j][(y+k)*WIDTH+(x+l)] = true;
										// Keeps the distance value, which the ball pass below uses
										// as a radius.
										HV_Concerned[z+j][(y+k)*WIDTH+(x+l)] = Thinning_Hepatic_Vein[z+j][(y+k)*WIDTH+(x+l)];
									}
								}
							}
						}
					}
					listcount++;
					if(listcount<cutvein_x.size()) update = true;
				}while(update);
				
				IJ.log("cutvein size = " + cutvein_x.size());
			
			//球を配置してみるテスト
				IJ.log("ReconstructedVein");
				// Paints a solid ball around each kept voxel, its radius the voxel's distance
				// value in voxel steps on all three axes, clipped at the volume edges. Example:
				// value 2 scans the 5×5×5 cube and sets the 33 points with sqrt(cx²+cy²+cz²) ≤ 2.
				for(z=0;z<SLICE;z++){
					for(y=0;y<HEIGHT;y++){
						for(x=0;x<WIDTH;x++){
							if(HV_Concerned[z][y*WIDTH+x] != 0){
								sizeref = HV_Concerned[z][y*WIDTH+x];
								HV_Concerned2[z][y*WIDTH+x] = 1;
								for(int cz=-sizeref;cz<=sizeref;cz++){
									for(int cy=-sizeref;cy<=sizeref;cy++){
										for(int cx=-sizeref;cx<=sizeref;cx++){
											if((x+cx<0)||(x+cx>=WIDTH)||(y+cy<0)||(y+cy>=HEIGHT)||(z+cz<0)||(z+cz>=SLICE)){
											}else if(HV_Concerned2[z+cz][(y+cy)*WIDTH+(x+cx)] != 1 && Math.sqrt(Math.pow(cx, 2)+Math.pow(cy, 2)+Math.pow(cz, 2)) <= sizeref){
												HV_Concerned2[z+cz][(y+cy)*WIDTH+(x+cx)] = 1;
											}
										}
									}
								}
							}
						}
					}
				}

				//主軸のz軸ray上の値全て1にする
				for(z=0;z<SLICE;z++){
					for(y=0;y<HEIGHT;y++){
						for(x=0;x<WIDTH;x++){
							// Any marked column is set through every slice, so the mask becomes
							// the x-y footprint of all balls repeated over the full depth; slices
							// already set are only rewritten with 1.
							if(HV_Concerned2[z][y*WIDTH+x] != 0){
								for(int cz=0;cz<SLICE;cz++){
									HV_Concerned2[cz][y*WIDTH+x] = 1;
								}
							}
						}
					}
				}
				
				// Shown as a new 16-bit window titled Concerned HepaticVein; each Ctrl-click opens
				// another one.
				ImageStack hv2 = new ImageStack(WIDTH, HEIGHT);
				for(int i=0;i<SLICE;i++){
					ImageProcessor temp_iphv2 = new ShortProcessor(WIDTH, HEIGHT);
					temp_iphv2.setPixels(HV_Concerned2[i]);
					hv2.addSlice("Concerned HepaticVein",temp_iphv2);
				}
				new ImagePlus("Concerned HepaticVein", hv2).show();
				
			//癌領域の中心座標を計算
				int center_cancerpoint_x = 0;
				int center_cancerpoint_y = 0;
				// Scans slices, rows and columns in order and keeps x and y of the first nonzero
				// Skelton Cancer voxel; setting x, y and z to their bounds ends all three loops at
				// once, and with no such voxel both stay 0.
				for(z=0;z<SLICE;z++){
					for(y=0;y<HEIGHT;y++){
						for(x=0;x<WIDTH;x++){
							if(Skelton_Cancer[z][y*WIDTH+x] != 0){
								center_cancerpoint_x = x;
								center_cancerpoint_y = y;
								x=WIDTH;
								y=HEIGHT;
								z=SLICE;
							}
						}
					}
				}
			
		}
	}
	
	/**
	 * A custom behavior intercepting Ctrl + mouse-press events;
	 * in NORMAL mode it picks the content under the mouse, syncs the
	 * selected image windows to the picked point and computes the
	 * concerned hepatic vein region from it.
	 */
	private class CustomBehavior extends InteractiveBehavior {
		
		private Content c;
		private Image3DUniverse univ;
		
		CustomBehavior(Image3DUniverse univ) {
			super(univ);
			this.univ = univ;
		}
		
		@Override
		public void doProcess(java.awt.event.MouseEvent e) {

			// A Ctrl-press is handled here and returns without reaching super.doProcess; every
			// other event is passed on to it.
			if(e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED ) {

				final int mx = e.getX();
				final int my = e.getY();
				
				if(mode == OP_MODE.NORMAL) {
					System.out.println("MODE==NORMAL");
					c = (Content)univ.getPicker().getPickedContent_HSS(mx, my);
					if(c != null) {
						System.out.println( c.getName() + " is picked");
						Point3d p = univ.getPicker().getPickPointGeometry(c, mx, my);
						// x and y are truncated to whole pixels and z is floored to an index along
						// the 3D z axis.
						int x = (int)p.getX();
						int y = (int)p.getY();
						int z = (int)Math.floor(p.getZ());
						
						// 0-based slice of the picked point, the same for every window
						int point_z = SLICE - 1 - z;
						
						Iterator<Integer> it = winSyncPanel.getWindowList();
						
						while( it.hasNext()) {
							int win = it.next();
							if(winSyncPanel.getSyncState(win)){
								ImagePlus imp = WindowManager.getImage(win);
								if(imp == null) continue;
								// The stack slice counts opposite to the 3D z. Example: 100 slices
								// and z = 10 select slice 90.
								imp.setSlice(imp.getStackSize() - z);
								// Marks the picked pixel with a 1×1 green rectangle, stroke width
								// 3, at x-1, y-1.
								imp.setOverlay(new Roi(x-1, y-1, 1, 1), Color.GREEN, 3, null);
							}
						}
						System.out.println("----------------");
						test_mouse(x,y,point_z);
						// The whole cut-volume computation runs inside this mouse handler, once
						// per Ctrl-click, using the flipped slice point_z.
						Cut_Volume_Hepatic_Concerned CV_H_C = new Cut_Volume_Hepatic_Concerned();
						CV_H_C.CutVolume_Hepatic_Concerned(x, y, point_z);
					} else {
						System.out.println("No content exist");
					}
					
				} else if(mode == OP_MODE.CUT_VOLUME) {
					System.out.println("MODO==CUT_VOLUME");
				
					Point3d p = univ.getPicker().getPickPointGeometry(univ.getContent("Liver"), mx, my);
					if(p == null) {
						System.out.println("No point is picked on Liver");
					} else {
						System.out.print("Liver is picked on" );
						System.out.println(p.toString());
					}

					// The translation of the content named quad serves as a point on a plane and
					// its rotated x axis as the plane normal.
					Content c = univ.getContent("quad");
					c.getLocalRotate(tr);
					c.getLocalTranslate(tt);
					System.out.println("Rotation");
					System.out.println(tr.toString());
					System.out.println("Translation");
					System.out.println(tt.toString());
				
					// for debug
					Matrix3d rotate = new Matrix3d();
					tr.get(rotate);
					IJ.log("Rotate:" + rotate.toString());
					Vector3d trans = new Vector3d();
					tt.get(trans);
					IJ.log("Trans:" + trans.toString());
					
					univ.getContent("Liver").getImage().getNSlices();
					
					// Rotating the unit x axis gives the normal; its dot product with the picked
					// point minus the translation is the signed distance from the plane. Example:
					// normal (1,0,0), translation (10,0,0) and point (13,5,2) give 3.
					Vector3d normalVec = new Vector3d(1,0,0);
					tr.transform(normalVec);
					IJ.log("Rotated Normal Vecor:" + normalVec.toString());
					Vector3d vec =  new Vector3d(p.x - trans.x, p.y - trans.y, p.z - trans.z);
					IJ.log("Dot Product:" + vec.dot(normalVec));

				}
				return;		
			}
			
			super.doProcess(e);
		}
	}

	/**
	 * Pauses the calling thread for sec × 1000 ms, so 2 gives 2000 ms; an interruption prints its
	 * message and returns early.
	 */
	private static void sleep(int sec){
		try {
			Thread.sleep(sec*1000);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}
	
	/**
	 * Check boxes, one per content of type 0 or 2, that show or hide contents in the universe;
	 * Update syncs the list with the current contents.
	 */
	public class ContentsPanel extends JFrame implements ChangeListener, ActionListener {
		JPanel p = new JPanel();
		/**
		 * Keyed by content name; both listeners match boxes to contents through this name.
		 */
		Map<String, JCheckBox> contentsList = new HashMap<String, JCheckBox>();
		
		JButton btn_refresh = new JButton("Update");

		ContentsPanel ( int x, int y, int width, int height ){
			setTitle("Contents");
			setBounds(x, y, width, height);
			// Closing this panel disposes only the panel.
			setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
			
			p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
			p.setBackground(Color.DARK_GRAY);
			
			// push Update JButton to refresh panel
			btn_refresh.addActionListener(this);
			p.add(btn_refresh);
								
			int fontSize = 15; 
			Iterator<Content> it = univ.contents();
			while(it.hasNext()) {
				final Content c = (Content)it.next();
				// only content types 2 and 0 get a check box
				if(c.getType() == 2 || c.getType() == 0){
					JCheckBox cbox = new JCheckBox( c.getName() );
					cbox.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, fontSize));
					cbox.setForeground(this.Color3ftoColor(c.getColor()));
					cbox.setBackground(Color.DARK_GRAY);
					cbox.setSelected(true);
					cbox.addChangeListener(this);
					p.add(cbox);
					contentsList.put(c.getName(), cbox);				
				}
			}

			Container contentPane = getContentPane();
		    contentPane.add( p, BorderLayout.CENTER );
		}
		
		/**
		 * Any box change re-applies every box: each listed content becomes visible exactly when
		 * its box is selected, and contents without a box are left alone.
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			Iterator<Content> it = univ.contents();
			while(it.hasNext()) {
				Content c = (Content)it.next();
				String name = c.getName();
				System.out.println(name + "ContentType=" + c.getType());
				if(c.getType() == 0 || c.getType() == 2){
					if(contentsList.containsKey(name)){
						if(contentsList.get(name).isSelected()) {
							univ.getContent(c.getName()).setVisible(true);
						} else {
							univ.getContent(c.getName()).setVisible(false);
						}
					}
				}
			}

		}
	      
		/**
		 * Hides the panel while rebuilding. It first drops boxes whose content is gone, removing
		 * through the iterator so the map can shrink while walked, then adds a selected box for
		 * each new content of type 0 or 2.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			p.setVisible(false);
			Iterator<String> it = contentsList.keySet().iterator();
			while(it.hasNext()) {
				String name_panel = (String)it.next();
				boolean contained = false;
				Iterator<Content> itc = univ.contents();
				while(itc.hasNext()) {
					final Content c = (Content)itc.next();
					if(c.getType() == 2 || c.getType() == 0){
						String name = c.getName();
						if(name.equals(name_panel)){
							contained = true;
						}
					}
				}
				
				if( contained == false ){
					p.remove(contentsList.get(name_panel));
					it.remove();
				}
			}
				
			int fontSize = 15; 
			Iterator<Content> it2 = univ.contents();
			while(it2.hasNext()) {
				Content c = (Content)it2.next();
				String name = c.getName();
					System.out.println( "Contain: " + name + " " + contentsList.containsKey(name));
				if(c.getType() == 2 || c.getType() == 0){
					if(contentsList.containsKey(name) == false){
						
						JCheckBox cbox = new JCheckBox( c.getName() );
						cbox.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, fontSize));
						cbox.setForeground(this.Color3ftoColor(c.getColor()));
						cbox.setBackground(Color.DARK_GRAY);
						cbox.setSelected(true);
						cbox.addChangeListener(this);
						p.add(cbox);
						contentsList.put(c.getName(), cbox);			
					}
				}
			}
			
			
			p.setVisible(true);

		}
		
		public void visible(boolean visible){
			this.setVisible(visible);		
		}
		
		/**
		 * Scales each component by 255 and truncates: (1, 0.4, 0.4) becomes (255, 102, 102);
		 * values outside 0 to 1 go outside 0 to 255, which the Color constructor rejects with
		 * IllegalArgumentException.
		 */
		public Color Color3ftoColor ( Color3f col3f ){
			int red = (int)(col3f.getX()*255);
			int green = (int)(col3f.getY()*255);
			int blue = (int)(col3f.getZ()*255);

			return new Color( red, green, blue );
		}
	}

	/**
	 * Check boxes, one per open image window keyed by window ID, choosing which windows follow a
	 * Ctrl-click; WinList and syncState are always added to and removed from together, so they
	 * hold the same IDs.
	 */
	public class WindowSyncPanel extends JFrame implements ChangeListener, ActionListener {
		JPanel panel = new JPanel();
		int WindowCount;
		Map<Integer, JCheckBox> WinList = new HashMap<Integer, JCheckBox>();
		Map<Integer,Boolean> syncState = new HashMap<Integer, Boolean>();
		
		JButton btn_refresh = new JButton("Update");
		
		public int getWindoCount() {
			return WindowCount;
		}
		/**
		 * Unboxes the stored flag; an ID never added would throw NullPointerException, so callers
		 * pass IDs from getWindowList.
		 */
		public boolean getSyncState(int win){
			return syncState.get(win);
		}
		/**
		 * Returns an iterator over the live key set of WinList.
		 */
		public Iterator<Integer> getWindowList() {
			return WinList.keySet().iterator();
		}
		
		public WindowSyncPanel( int x, int y, int width, int height ){
			setTitle("Sync Windows");
			setBounds(x, y, width, height);
			setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
			
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBackground(Color.GRAY);
			
			// push Update JButton to refresh panel
			btn_refresh.addActionListener(this);
			panel.add(btn_refresh);
			
			System.out.println("WinCount: " + WindowManager.getWindowCount());
			WindowCount = WindowManager.getWindowCount();
			int[] wlist = WindowManager.getIDList();
			System.out.println("Win List:");
			for(int win:wlist){
				System.out.print(win + " ");
			}
			
			int fontSize = 15; 
			// Boxes start unchecked, so no window follows clicks until ticked; each label is the
			// image title at construction time.
			for(int win:wlist){
				JCheckBox cbox = new JCheckBox( WindowManager.getImage(win).getTitle() );
				cbox.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, fontSize));
				cbox.setForeground(Color.WHITE);
				cbox.setBackground(Color.GRAY);
				cbox.setSelected(false);
				cbox.addChangeListener(this);
				panel.add(cbox);
				WinList.put( win,cbox);
				syncState.put(win,false);
			}
			wlist = null;

			Container contentPane = getContentPane();
		    contentPane.add( panel, BorderLayout.CENTER );
		}
		
		/**
		 * The keys are copied into winIDs first, so entries can be removed while looping.
		 * getIDList returns null when no image window is open, and then every box is removed.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			panel.setVisible(false);
			WindowCount = WindowManager.getWindowCount();
			int[] wlist = WindowManager.getIDList();
			System.out.println("-------Updating------");
			System.out.println("Win List:");
			Integer[] winIDs = WinList.keySet().toArray(new Integer[0]);
			
			for(int win:winIDs){
				System.out.println("winID:" + win);
				boolean contain = false;
				if(wlist != null){
					for(int w:wlist){
						if(w == win){
							contain = true;
							break;
						}
					}
				}
				if(contain == false){
					panel.remove(WinList.get(win));
					WinList.remove(win);
					syncState.remove(win);
				}
			}
			
			if(wlist != null){
				for(int win:wlist){		
					int fontSize = 15; 
					if(WinList.containsKey(win) == false){
						// A window opened since the last update gets an unchecked box and a false
						// flag.
						JCheckBox cbox = new JCheckBox( WindowManager.getImage(win).getTitle() );
						cbox.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, fontSize));
						cbox.setForeground(Color.WHITE);
						cbox.setBackground(Color.GRAY);
						cbox.setSelected(false);
						cbox.addChangeListener(this);
						panel.add(cbox);
						WinList.put( win,cbox);
						syncState.put(win,false);
					}	
				}
			}
			panel.setVisible(true);
		}
		
		/**
		 * Recomputes every flag from its box on any change, so syncState mirrors all boxes, not
		 * only the one that fired.
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			Iterator<Integer> it = WinList.keySet().iterator();
			while(it.hasNext()) {
				int win = it.next();
				if(WinList.get(win).isSelected()){
					syncState.put(win, true);
				}else{
					syncState.put(win, false);
				}
			}
		}
		public void visible(boolean visible){
			setVisible(visible);
		}

	}

	
}
