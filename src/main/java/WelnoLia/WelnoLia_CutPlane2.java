/*
 * Builds an interactive 3D liver viewer for one of fifteen sample cases and lets the user grow a
 * cut volume from a clicked seed point. run asks for the sample, finds the data directory from a
 * settings file or from the home directory, turns each segmentation stack into a coloured surface
 * mesh in the shared universe, can place a transformed parabola point cloud, and adds three quad
 * cut planes. ContentsPanel toggles visibility and opacity per mesh, and WindowSyncPanel tracks
 * which image windows should follow picks. CustomBehavior handles Ctrl+click; in CUT_VOLUME mode
 * it calls SignsForSeed and then CutVolume on the Liver image, in that order, because CutVolume
 * reads the signs map that SignsForSeed fills.
 */
package WelnoLia;

import base.point3Di;

import customnode.CustomPointMesh;
import customnode.CustomQuadMesh;

import hl.util.Parabola;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Executer;
import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;
import ij3d.behaviors.InteractiveBehavior;

import isosurface.SmoothControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.media.j3d.Background;
import javax.media.j3d.Transform3D;
import javax.swing.Box;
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
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

public class WelnoLia_CutPlane2 implements PlugIn{
	enum OP_MODE{NORMAL, CUT_VOLUME};
	/**
	 * Starts as CUT_VOLUME and is never reassigned in this class, so Ctrl+click always takes the
	 * cut-volume branch of CustomBehavior.
	 */
	Enum<OP_MODE> mode = OP_MODE.CUT_VOLUME;
	final int NUM_SECTIONS = 10;
	String secNames[] = new String[NUM_SECTIONS];
	/**
	 * Shared by run, both panels, CutVolumeWithPlanes (which looks up planes and the Liver mesh by
	 * name) and CustomBehavior, so content names used here must stay consistent everywhere.
	 */
	Image3DUniverse univ = new Image3DUniverse();
	WindowSyncPanel winSyncPanel;
	CutVolumeWithPlanes	cutVolPl = new CutVolumeWithPlanes();

	public static void main(String[] args) {
		new ImageJ();
		IJ.runPlugIn("WelnoLia.WelnoLia_CutPlane2","");
		
	}
	
	public void run(String arg) {
		/* ============== MAIN ============ */
		GenericDialog gd = new GenericDialog("Parameters");
		String choices[] = {"0001","0002","0003","0004","0005","0006","0007","0008","0009","0010","0011","0012","0013","0014","0015"};
		gd.addChoice("Output_Objects:", choices, "");
		gd.showDialog();
		if(gd.wasCanceled()){
			IJ.error("PlugIn canceled!");
			return;
		}
		// The choice index is zero-based: picking "0005" gives index 4, and adding one gives 5,
		// which both SampleNum and the formatted string carry.
		int sampleNum = gd.getNextChoiceIndex();
		int SampleNum=sampleNum+1;
		
		DecimalFormat df1 = new DecimalFormat("0000");
		sampleNum += 1;
		String sampleNumString = df1.format(sampleNum);
		System.out.println(sampleNumString+" is selected.");
		
		// Get the operating system name
		String osName = System.getProperty("os.name");
		// Starts as "/" and only becomes a backslash when os.name is exactly "Windows 7"; every
		// other system keeps "/".
		String fileSeparator = new String("/");
		if(osName.equals("Mac OS X")){
			fileSeparator = new String("/");
		}else if(osName.equals("Windows 7")){
			fileSeparator = new String("\\");
		}
		
		String filePath = new String(System.getProperty("user.home")+fileSeparator+".HSS_15exps");
		String dir_name = "";
		if(new File(filePath).exists()){	//======================= .HSS_15exp File Exist
			String key = "", value = "";
			String str;
			try(FileReader fr = new FileReader(filePath);
				BufferedReader br = new BufferedReader(fr)){
				
				System.out.println("before while");
				while((str=br.readLine())!=null){
					System.out.println("Line= "+str);
					// Splits on tabs and spaces, so a line is read as a key followed by a value;
					// anything after the second token is ignored.
					StringTokenizer st = new StringTokenizer(str,"\t ");
					System.out.println("Token Number="+String.valueOf(st.countTokens()));
					// Lines with fewer than two tokens are skipped; if several DataDirectory lines
					// exist, the last one wins because each one overwrites dir_name.
					if(st.countTokens()<2) continue;
					key = st.nextToken();
					value = st.nextToken();
					if(key.equals("DataDirectory")){
						System.out.println("DataDir= "+value);
						dir_name=value+fileSeparator;
					}
				}
			} catch (IOException ex){
				// On a read error, dir_name keeps whatever DataDirectory value was read before the
				// failure, possibly still empty.
				IJ.error("Exception:Maybe File not found!");
			}
			
		}else{	//======================= .HSS_15exp File Do not Exist
			String homeDir = System.getProperty("user.home");
			// The fallback only fills dir_name for particular home directories; for any other user
			// or system it stays empty, and the data paths below become relative.
			if(homeDir.equals("/Users/sampleuser")){
				dir_name = homeDir + fileSeparator + "Dropbox" + fileSeparator + "Lab" + fileSeparator + "SharedProject" + fileSeparator + "Data" + fileSeparator + "20140908_DICOM3_15exps_sample" + fileSeparator;
			}else if(osName.equals("Windows 7")){
				if(homeDir.equals("C:\\Users\\sampleuser")){
					dir_name = homeDir + fileSeparator + "Dropbox" + fileSeparator + "Lab" + fileSeparator + "SharedProject" + fileSeparator + "Data" + fileSeparator + "20140908_DICOM3_15exps_sample" + fileSeparator;
				}else {
					dir_name = homeDir + fileSeparator + "Dropbox" + fileSeparator + "SharedProject" + fileSeparator + "Data" + fileSeparator + "20140908_DICOM3_15exps_sample" + fileSeparator;
				}
			}
		}
		
		// The behaviour is installed before any content is added, so Ctrl+clicks are intercepted
		// as soon as the window appears.
		univ.addInteractiveBehavior(new CustomBehavior(univ));
		
		// ============= Read DATA ===================
		dir_name = new String(dir_name+sampleNumString+"D" +fileSeparator+"work_mod"+fileSeparator);
		
		// Each stack is opened, taken as the current image, turned into a mesh, and then closed by
		// the close() macro, which acts on the active image; PV is the only required stack not
		// converted to 8-bit first.
		IJ.open(dir_name+"pv_Modified.tif");
		ImagePlus image = IJ.getImage();
		
		Color3f col_pv = new Color3f(1.0f,0.0f,0.0f);
		univ.addMesh(image, col_pv, "PV", 0, new boolean[]{true, true, true}, 2, true);
		// Every mesh is locked right after it is added.
		univ.getContent("PV").setLocked(true);
		IJ.runMacro("close()");
		//==========================================================HV=======
		String file_path;
		file_path = dir_name+"hv.tif";
		File file = new File(file_path);
		// HV, the two branch volumes and the parabola volume are optional and are skipped when
		// their files are absent; the other stacks are opened unconditionally.
		if(file.exists()){	// If not exist, skip
			 IJ.open(file_path);
			 image = IJ.getImage();
			 
			 new StackConverter(image).convertToGray8();		// Convert image type to "8-bit gray scale"
			 Color3f col_hv_color = new Color3f(0.0f,1.0f,1.0f);
			 univ.addMesh(image,col_hv_color,"HV",0,new boolean[]{true,true,true},2,true);
			 
			 univ.getContent("HV").setLocked(true);
			 IJ.runMacro("close()");
		}
		
		//===========================================================Tumor========
		file_path = dir_name+"tumor.tif";
		IJ.open(file_path);
		image = IJ.getImage();
		
		new StackConverter(image).convertToGray8();		// Convert image type to "8-bit gray scale"
		Color3f col_tmr = new Color3f(1.0f,0.0f,1.0f);
		univ.addMesh(image, col_tmr,"Tumor", 0, new boolean[]{true,true,true}, 2, true);
		univ.getContent("Tumor").setLocked(true);
		IJ.runMacro("close()");
		
		//===========================================================Cut Volume=======
		file_path = dir_name+"Cut_Volume.tif";
		IJ.open(file_path);
		image = IJ.getImage();
		
		new StackConverter(image).convertToGray8();		// Convert image type to "8-bit gray scale"
		Color3f col_cv = new Color3f(0.6f, 0.3f, 0.0f);
		univ.addMesh(image, col_cv,"Cut Volume", 0, new boolean[]{true,true,true}, 2, true);
		univ.getContent("Cut Volume").setLocked(true);
		// Transparency 0 makes the mesh fully opaque, matching the checked opacity box
		// ContentsPanel gives it.
		univ.getContent("Cut Volume").setTransparency(0.0f);
		IJ.runMacro("close()");
		
		//===========================================================Cut Volume 6mm branch=======
		file_path = dir_name+"Cut_Volume6mmBranch.tif";
		file = new File(file_path);
		if(file.exists()){
			IJ.open(file_path);
			image = IJ.getImage();
			new StackConverter(image).convertToGray8();
			Color3f col_cv_6mmRB = new Color3f(0.8f, 0.3f, 0.0f);
			univ.addMesh(image, col_cv_6mmRB,"Cut_Volume_6mmBR", 0, new boolean[]{true,true,true}, 2, true);
			univ.getContent("Cut_Volume_6mmBR").setLocked(true);
			univ.getContent("Cut_Volume_6mmBR").setTransparency(0.0f);
			univ.getContent("Cut_Volume_6mmBR").HSS_setPickable(false);
		}
		//===========================================================Cut Volume 8mm branch=======
		file_path = dir_name+"Cut_Volume8mmBranch.tif";
		file = new File(file_path);
		if(file.exists()){
			IJ.open(file_path);
			image = IJ.getImage();
			new StackConverter(image).convertToGray8();
			Color3f col_cv_8mmRB = new Color3f(0.8f, 0.3f, 0.2f);
			univ.addMesh(image, col_cv_8mmRB,"Cut_Volume_8mmBR", 0, new boolean[]{true,true,true}, 2, true);
			univ.getContent("Cut_Volume_8mmBR").setLocked(true);
			univ.getContent("Cut_Volume_8mmBR").setTransparency(0.0f);
			univ.getContent("Cut_Volume_8mmBR").HSS_setPickable(false);
		}
		
		//====================================================Parabola on cut volume===========
		file_path = dir_name+"p_CV.tif";
		file = new File(file_path);
		if(file.exists()){
			IJ.open(file_path);
			image = IJ.getImage();
			new StackConverter(image).convertToGray8();
			Color3f col_pcv = new Color3f(0.3f, 0.6f, 0.2f);
			univ.addMesh(image, col_pcv,"Parabola_CutVol", 0, new boolean[]{true,true,true}, 2, false);
			univ.getContent("Parabola_CutVol").setLocked(true);
			IJ.runMacro("close()");
		}
		
		//===========================================================Cut SV==================
		IJ.open(dir_name+"cut_sv.tif");
		image = IJ.getImage();
		
		new StackConverter(image).convertToGray8();		// Convert image type to "8-bit gray scale"
		Color3f col_column = new Color3f(0.0f, 0.0f, 1.0f);
		univ.addMesh(image, col_column,"Cut SV", 0, new boolean[]{true,true,true}, 2, true);
		IJ.runMacro("close()");
		univ.getContent("Cut SV").setLocked(true);
		
		//=======================================================Liver===================
		IJ.open(dir_name+"liver.tif");
		image = IJ.getImage();
		image.setTitle("Liver");
		Color3f col_liver = new Color3f(1.0f,0.4f, 0.4f);
		univ.addMesh(image, col_liver,"Liver", 0, 
					 new boolean[]{true,true,true}, 2, true);
		univ.getContent("Liver").setLocked(true);
		// 0.75 is the same value ContentsPanel restores when the Liver opacity box is unchecked,
		// which is why that box starts unchecked.
		univ.getContent("Liver").setTransparency(0.75f);
		univ.getContent("Liver").HSS_setPickable(false);
		
		int win_x, win_y, win_width, win_height;
		
		// Set Background
		Background bg = ((ImageCanvas3D)univ.getCanvas()).getBG();
		Color3f col_bg = new Color3f(0.95f, 0.95f, 0.95f);
		bg.setColor(col_bg);
		
		univ.show(sampleNumString);
		univ.rotateX(-Math.PI/2.0);
		
		SmoothControl sc = new SmoothControl(univ, 8);
		
		// The listed strings match the switch cases exactly, so the default parameters are never
		// used; every other sample gets no parabola.
		if(sampleNumString.equals("0002") || sampleNumString.equals("0004") || sampleNumString.equals("0008") || sampleNumString.equals("0010") || sampleNumString.equals("0012") || sampleNumString.equals("0015")){
			
			double ax=0.1, ay=0.1, roll=0.0, pitch=0.0, yaw=0.0;
			double tx=0.0, ty=0.0, tz=0.0;
			
			switch(SampleNum){
			case 2:
				// Roll, Pitch, Yaw
				roll = 10d;
				pitch = 30d;
				yaw = -75d;
				
				// Parameter of parabola an, bn(n=1,2)
				ax = 1d/60d;
				ay = 1d/100d;
				
				// Translation
				tx = 64d;
				ty = 184d;
				tz = 144d;
				break;
			case 4:
				// Roll, Pitch, Yaw
				roll = -5d;
				pitch = -10d;
				yaw = 15d;
				
				// Parameter of parabola an, bn(n=1,2)
				ax = 1d/44d;
				ay = 1d/44d;
				
				// Translation
				tx = 98d;
				ty = 148d;
				tz = 204d;
				break;
			case 8:
				// Roll, Pitch, Yaw
				roll = 120d;
				pitch = 162d;
				yaw = 18d;
				
				// Parameter of parabola an, bn(n=1,2)
				ax = 1d/50d;
				ay = 1d/40d;
				
				// Translation
				tx = 95d;
				ty = 200d;
				tz = 145d;
				break;
			case 10:
				// Roll, Pitch, Yaw
				roll = 194d;
				pitch = 14d;
				yaw = 36d;
				
				// Parameter of parabola an, bn(n=1,2)
				ax = 1d/50d;
				ay = 1d/25d;
				
				// Translation
				tx = 125d;
				ty = 171;
				tz = 58d;
				break;
			case 12:
				// Roll, Pitch, Yaw
				roll = -56d;
				pitch = -17d;
				yaw = -11d;
				
				// Parameter of parabola an, bn(n=1,2)
				ax = 1d/32d;
				ay = 1d/32d;
				
				// Translation
				tx = 125d;
				ty = 185d;
				tz = 145d;
				break;
			case 15:
				// Roll, Pitch, Yaw
				roll = 254d;
				pitch = 28d;
				yaw = 84d;
				
				// Parameter of parabola an, bn(n=1,2)
				ax = 1d/30d;
				ay = 1d/50d;
				
				// Translation
				tx = 125d;
				ty = 177d;
				tz = 184d;
				break;
			}
			
			Parabola parabola = new Parabola();
			parabola.Set(ax, ay);
			List<Point3f> plist = parabola.GetPoints(-150f, 150f, -150f, 150f, -150f, 150f, 2.0f, 2.0f, 2.0f);
			CustomPointMesh cm = new CustomPointMesh(plist);
			Content c_pt = univ.addCustomMesh(cm, "Parabola");
			cm.setPointSize((float) 2.0f);
			cm.setColor(new Color3f(0.0f,1.0f,0.0f));	// Green
			c_pt.setTransparency(0.8f);
			// Angles are stored in degrees and converted here, for example yaw -75 becomes about
			// -1.309 radians; the parabola's transparency of 0.8 matches ContentsPanel's restore
			// value.
			c_pt.setTransform(roll*Math.PI/180.0, pitch*Math.PI/180.0, yaw*Math.PI/180.0, tx, ty, tz);
		}
		
		// good to fix the window location
		win_x = 0;
		win_y = 93;
		win_width=600;
		win_height=600;
		univ.getWindow().setLocation(win_x, win_y);
		univ.getWindow().setSize(win_width, win_height);
		Executer e = new Executer(univ);
		e.fitViewToUniverse();
		
		// ==============Contents Panel Show
		ContentsPanel cp = new ContentsPanel(win_width+1, win_y, 142, 300, sampleNumString);

		// ==============CUT PLANES
		cutVolPl.addCutPlane(100, 150, new Color3f(1.0f, 0.0f, 1.0f), 0.5d, new Vector3d(0, 0, 0));
		cutVolPl.addCutPlane(100, 150, new Color3f(1.0f, 0.0f, 1.0f), 0.5d, new Vector3d(0, 50, 0));
		cutVolPl.addCutPlane(100, 150, new Color3f(1.0f, 0.0f, 1.0f), 0.5d, new Vector3d(100, 0, 0));

		
		// ========TEST
		
		System.out.println("vecmath test");
		// Matrix3d.set(double) sets the matrix to the identity scaled by the value, so this prints
		// a 3x3 identity as a library check.
		Matrix3d m1 = new Matrix3d();
		m1.set(1.0d);
		System.out.println(m1);
		
	}	// MAIN END

	/**
	 * Takes whole seconds and multiplies by 1000 for Thread.sleep; an interruption only prints its
	 * message and returns early.
	 */
	private static void sleep(int sec){
		try{
			Thread.sleep(sec*1000);
		}catch(InterruptedException e){
			System.out.println(e.getMessage());
		}
	}
	/*********************************************
	 * CONTENTS PANEL
	 ********************************************/
	public class ContentsPanel extends JFrame implements ChangeListener, ActionListener{
		/**
		 * p holds the visibility boxes and p2 the opacity boxes, one row each per content; both
		 * maps are keyed by content name, so a second content with the same name replaces the
		 * first entry.
		 */
		JPanel p = new JPanel();
		JPanel p2 = new JPanel();
		Map<String, JCheckBox> contentsList = new HashMap<String, JCheckBox>();
		Map<String, JCheckBox> opacityList = new HashMap<String, JCheckBox>();
		
		JButton btn_refresh = new JButton("Update");
		ContentsPanel(int x,int y,int width,int height, String windowName){
			// Set Frame Title
			if(windowName.equals(""))
				setTitle("Contents");
			else
				setTitle(windowName);
			
			setBounds(x,y,width,height);
			
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.setBackground(Color.DARK_GRAY);
			
			p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
			p2.setBackground(Color.GRAY);
			
			btn_refresh.addActionListener(this);
			p.add(btn_refresh);
			// keeps the opacity column level with the name column below the button
			p2.add(Box.createVerticalStrut(btn_refresh.getPreferredSize().height));
			int fontSize = 15;
			Iterator<Content> it = univ.contents();
			Color3f col3f;
			
			
			while (it.hasNext()) {
                Content c = it.next();
                // Only contents of type 0, 2 or 5 get rows, and stateChanged and actionPerformed
                // use the same filter, so the three places must be changed together.
                if (c.getType() == 2 || c.getType() == 0 || c.getType() == 5) {
					String content_name = c.getName();
					JCheckBox cbox = new JCheckBox(content_name);
					cbox.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, fontSize));
					col3f = c.getColor();
					cbox.setForeground(Color3ftoColor(col3f));
					cbox.setBackground(Color.DARK_GRAY);
					
					// The listener is added after the initial selection is set, so building the
					// panel does not trigger stateChanged.
					cbox.setSelected(true);
					cbox.addChangeListener(this);
					
					p.add(cbox);
					contentsList.put(content_name, cbox);
					
					// Other Part (Opacity)
					cbox = new JCheckBox("");
					// Liver and Parabola start with unchecked opacity boxes to match the partial
					// transparencies run already gave them; all others start opaque.
					if(content_name.equals("Liver") || content_name.equals("Parabola"))
						cbox.setSelected(false);
					else
						cbox.setSelected(true);
					cbox.addChangeListener(this);
					p2.add(cbox);
					opacityList.put(content_name, cbox);
				}
			}
			
			Container contentPane = getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.X_AXIS));
			contentPane.add(p);
			contentPane.add(p2);
			
			// The frame is shown first so the layout has computed panel sizes, then resized with
			// margins: a 200-pixel-tall name column gives a 260-pixel frame.
			setVisible(true);
			int frame_height = (int) (1.3 * p.getHeight());
			int frame_width = (int) ((double) 1.2 * (p.getWidth()+p2.getWidth()));
			
			// Reset Size
			setBounds(x,y,frame_width,frame_height);
			
		}	// Contents Panel Constructor		
		
		/**
		 * Any box change reapplies visibility and opacity for every listed content, not just the
		 * box that changed, so both maps must always hold the same names.
		 */
		public void stateChanged(ChangeEvent e){
			Iterator<Content> it = univ.contents();
			while(it.hasNext()){
				Content c = it.next();
				String name = c.getName();
				if( (c.getType()==0 || c.getType()==2 || c.getType()==5) && contentsList.containsKey(name)){
					
					if(((JCheckBox)contentsList.get(name)).isSelected())
						univ.getContent(name).setVisible(true);
					else
						univ.getContent(name).setVisible(false);
					
					// Checked means opaque (transparency 0); unchecked restores 0.75 for Liver,
					// 0.8 for Parabola and 0.5 for everything else.
					if(((JCheckBox)opacityList.get(name)).isSelected())
						univ.getContent(name).setTransparency(0.0f);
					else{
						if(name.equals("Liver"))
							univ.getContent(name).setTransparency(0.75f);
						else if(name.equals("Parabola"))
							univ.getContent(name).setTransparency(0.8f);
						else
							univ.getContent(name).setTransparency(0.5f);
					}
				}
			}
		}
		
		/**
		 * Update reconciles the rows with the universe: rows for contents that no longer exist are
		 * dropped, then rows are added for new contents; p is hidden during the rebuild and shown
		 * again at the end.
		 */
		public void actionPerformed(ActionEvent e){
			p.setVisible(false);
			
			// Remove JChecBoxes NOT exist anymore
			Iterator<String> it1 = contentsList.keySet().iterator();
			while(it1.hasNext()){
				String name_panel = it1.next();
				boolean contained = false;
				Iterator<Content> it2 = univ.contents();
				while(it2.hasNext()){
					Content c = it2.next();
					if(c.getType()==2 || c.getType()==0 || c.getType()==5){
						String name = c.getName();
						if(name.equals(name_panel))
							contained = true;
					}
				}
				if(contained==false){
					p.remove(contentsList.get(name_panel));
					// opacityList.remove returns the matching box, so it leaves the map and p2 in
					// one step; it1.remove drops the name from contentsList through the iterator,
					// avoiding a ConcurrentModificationException.
					p2.remove(opacityList.remove(name_panel));
					it1.remove();
				}
			}
			
			
			int fontSize = 15;
			// Add JCheckBoxes for new Contents appeared
			Iterator<Content> it = univ.contents();
			while(it.hasNext()){
				Content c = it.next();
				String name=c.getName();
				System.out.println("Contain: "+name+" "+contentsList.containsKey(name));
				if(c.getType()==2 || c.getType()==0 || c.getType()==5){
					if(contentsList.containsKey(name)!=true){
						JCheckBox cbox=new JCheckBox(c.getName());
						cbox.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, fontSize));
				    	Color3f col3f_tmp = c.getColor();
				    	cbox.setForeground(Color3ftoColor(col3f_tmp));
				    	cbox.setBackground(Color.DARK_GRAY);
				    	cbox.setSelected(true);
				    	cbox.addChangeListener(this);
				    	p.add(cbox);
				    	contentsList.put(c.getName(), cbox);
				    	// Opacity row, checked (opaque) as in the constructor
				    	cbox = new JCheckBox("");
				    	cbox.setSelected(!name.equals("Liver") && !name.equals("Parabola"));
				    	cbox.addChangeListener(this);
				    	p2.add(cbox);
				    	opacityList.put(name, cbox);
					}
				}
			}
			p.setVisible(true);
		}
		
		public void visible(boolean visible){
			setVisible(visible);
		}
		
		/**
		 * Scales each 0..1 component to 0..255 and truncates: 0.6 gives 153 and 0.3 gives 76. A
		 * component outside 0..1 yields a value that java.awt.Color rejects with an
		 * IllegalArgumentException.
		 */
		public Color Color3ftoColor(Color3f col3f){
			int red = (int)(col3f.getX()*255f);
			int green = (int)(col3f.getY()*255f);
			int blue = (int)(col3f.getZ()*255f);
			Color col = new Color(red, green, blue);
			
			return(col);
		}
		
	}	// END of Contents List Panel
	/**
	 * Keeps one check box per ImageJ image window, keyed by image ID, and mirrors each box's state
	 * in syncState. The constructor does not show the frame; callers use visible(true).
	 */
	public class WindowSyncPanel extends JFrame implements ChangeListener, ActionListener{
		JPanel panel = new JPanel();
		int WindowCount;
		Map<Integer, JCheckBox> WinList = new HashMap<Integer, JCheckBox>();
		Map<Integer, Boolean> syncState = new HashMap<Integer, Boolean>();
		JButton btn_refresh = new JButton("Update");
		public int getWindoCount(){return WindowCount;}
		/**
		 * Unboxes the stored state, so it is only meant for IDs taken from getWindowList.
		 */
		public boolean getSyncState(int win){return((Boolean)syncState.get(win));}
		public Iterator<Integer> getWindowList(){return WinList.keySet().iterator();}
		public WindowSyncPanel(int x, int y, int width, int height) {
			super();
			
			setTitle("Sync Windows");
			setBounds(x, y, width, height);
			// Closing this frame disposes only the frame.
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBackground(Color.GRAY);
			
			btn_refresh.addActionListener(this);
			panel.add(btn_refresh);
			
			System.out.println("WinCount: "+WindowManager.getWindowCount());
			WindowCount = WindowManager.getWindowCount();
			// Each ID is resolved back to its image to use the window title as the box label.
			int wlist[] = WindowManager.getIDList();
			System.out.println("Win List:");
			for(int win : wlist)
				System.out.print(win+" ");
			
			int fontSize = 15;
			for(int win : wlist){
				JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle()); 
				cbox.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, fontSize));
				cbox.setForeground(Color.WHITE);		
				cbox.setBackground(Color.GRAY);
				cbox.setSelected(false);						// Initial state: unsynchronized
				cbox.addChangeListener(this);
				panel.add(cbox);
				WinList.put(win, cbox);
				
				// default synchronization state
				syncState.put(win, false);	// unsynchronized		
			}
			
			wlist = null;
			Container contentPane = getContentPane();
			contentPane.add(panel, BorderLayout.CENTER);
		}
		
		public void actionPerformed(ActionEvent e){
			panel.setVisible(false);
			WindowCount=WindowManager.getWindowCount();	// update WindowCount
			int wlist[] = WindowManager.getIDList();	// Get Window ID List
			boolean contain=false;
			System.out.println("-------Updating------");
			System.out.println("Win List:");
			// The keys are copied to an array first because entries are removed from WinList
			// inside this loop.
			for(int winID : WinList.keySet().toArray(new Integer[0])){
				System.out.println("winID:"+winID);
				contain = false;
				// ImageJ's getIDList returns null when no image is open; in that case contain
				// stays false and every row is removed.
				if(wlist!=null){
					for (int w : wlist){
						if(w==winID){
							contain=true;
							break;
						}
					}
				}
				if(contain==false){
					panel.remove((JCheckBox)WinList.get(winID));
					WinList.remove(winID);
					syncState.remove(winID);
				}
			}
			if(wlist!=null){
				for(int win : wlist){
					int fontSize = 15;
					if(WinList.containsKey(win)==false){
						JCheckBox cbox = new JCheckBox(WindowManager.getImage(win).getTitle()); 
						cbox.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, fontSize));
						cbox.setForeground(Color.WHITE);
						cbox.setBackground(Color.GRAY);
						cbox.setSelected(false);
						cbox.addChangeListener(this);
						
						panel.add(cbox);
						WinList.put(win,cbox);
						syncState.put(win, false);
					}
				}
			}
			panel.setVisible(true);
		}
		
		/**
		 * Rebuilds syncState from every box on each change, so it always matches the panel.
		 */
		public void stateChanged(ChangeEvent e){
			Iterator<Integer> it = WinList.keySet().iterator();
			while(it.hasNext()){
				int wi = it.next();
				if(((JCheckBox)WinList.get(wi)).isSelected())
					syncState.put(wi, true);
				else
					syncState.put(wi, false);
			}
		}
		
		public void visible(boolean visible) {
		    setVisible(visible);
		}
	}	// END OF WINDOW SYNC PANEL
	/**
	 * Manages the cut planes as universe contents named "Plane0", "Plane1", and so on; planeNum
	 * only grows, which keeps names unique. signs records, per plane name, on which side of it the
	 * last seed lay.
	 */
	class CutVolumeWithPlanes{
		int planeNum=0;
		ArrayList<String> plane_name = new ArrayList<String>();
		Map<String, Integer> signs = new HashMap<String, Integer>();
		
		/**
		 * Same as the full overload with the plane centred at the origin.
		 */
		void addCutPlane(int w, int h, Color3f color, double transparency){
			addCutPlane(w, h, color, transparency, new Vector3d(0, 0, 0));
		}
		void addCutPlane(int w, int h, Color3f color, double transparency, Vector3d trans){
			ArrayList<Point3f> points = new ArrayList<Point3f>();
			
			// All corners have x = 0, so the quad lies in the local y-z plane with w and h as
			// half-extents along y and z; SignsForSeed and CutVolume rely on this by taking local
			// (1,0,0) as the plane normal.
			points.add(new Point3f(0.0f, w, h));
			points.add(new Point3f(0.0f, -w, h));		// Down-Left
			points.add(new Point3f(0.0f, -w, -h));		// Down-Right
			points.add(new Point3f(0.0f, w, -h));		// Up-Right
			
			CustomQuadMesh qm = new CustomQuadMesh(points);
			qm.setColor(color);
			
			String name = new String("Plane"+planeNum);
			Content c = univ.addCustomMesh(qm, name);
			
			Matrix3d rot = new Matrix3d();
			rot.set(1d);	// Initialization
			// Identity rotation, scale 1, so the plane starts axis-aligned and only the
			// translation places it.
			Transform3D t3d = new Transform3D(rot, trans, 1.0);
			c.setTransform(t3d);
			c.setTransparency((float)transparency);
			
			plane_name.add(name);
			planeNum += 1;
		}
		/**
		 * For each plane, rotates (1,0,0) by the plane's local rotation to get its normal and dots
		 * it with the seed minus the plane's local translation. Example: for the plane at x = 100,
		 * a seed at x = 30 gives -70, so the sign is -1; a seed exactly on the plane stores 0.
		 */
		void SignsForSeed(Point3d seed){
			Iterator<String> it = plane_name.iterator();
			while(it.hasNext()){
				Transform3D rot = new Transform3D();
				Transform3D trans = new Transform3D();
				Matrix3d rotMat = new Matrix3d();
				Vector3d transVec = new Vector3d();
				String name = it.next();
				Content c = univ.getContent(name);
				c.getLocalRotate(rot);
				c.getLocalTranslate(trans);
				rot.get(rotMat);
				System.out.println("Rotate:"+rotMat.toString());
				trans.get(transVec);
				System.out.println("Trans:"+transVec.toString());
				
				// Get Slice Number
				int sliceNum = univ.getContent("Liver").getImage().getNSlices();
				
				// Create Default Normal Vector (coefficient of distance from the plane)
				Vector3d normalVec = new Vector3d(1, 0, 0);
				rot.transform(normalVec);
				System.out.println("Rotated Normal Vecor:"+normalVec.toString());
				
				// Create a vector from a plane to seed
				Vector3d vec = new Vector3d(seed.x-transVec.x, seed.y-transVec.y, seed.z-transVec.z);
				double dot = vec.dot(normalVec);
				if(dot > 0)
					signs.put(name, 1);
				else if(dot < 0)
					signs.put(name, -1);
				else
					signs.put(name, 0);				
			}
			System.out.println(signs);
		}
		// Grows a region from the seed, keeping only voxels on the seed's side of every plane
		ImagePlus CutVolume(ImagePlus liver, Point3d seed, String output_name){
			ImageStack inputStack = liver.getImageStack();
			// ========================Check Liver Image Type==========
			int LiverImType = liver.getType();
			// Only 8-bit stacks are accepted; any other type shows an error and returns null,
			// which the caller checks before showing.
			if(LiverImType!=ImagePlus.GRAY8){
				IJ.error("8-bit Gray image required!!");
				return(null);
			}
			
			// DONE and LABEL share 0xff but apply to different arrays: DONE marks flag cells,
			// while LABEL is compared with liver voxel values. A flag of 0 means not yet visited.
			final byte DONE = (byte)0xff;
			final byte EXTRACTED = 127;			// Extracted seed, flagged
			final byte LABEL = (byte)0xff;		// a label for extracted voxel
			
			int vp[] = liver.getDimensions();	// stores (Width, Height, Channels, Slices, Frames)
			int Width = vp[0], Height = vp[1], Depth = vp[3];	// Depth is the slice count (vp[3])
			byte flag[][][] = new byte[Width][Height][Depth];
		
			
			int Seed_X, Seed_Y, Seed_Z;
			Seed_X = (int)seed.x;	// Casting
			Seed_Y = (int)seed.y;
			// Slice indices run opposite to the 3D z axis: with 100 slices, seed z 10.4 rounds to
			// 10 and gives index 89. x and y are truncated, not rounded.
			Seed_Z = Depth-1 - (int)Math.round(seed.z);	// Z range: 0~Depth-1

			// Create an Image which will be built with an image with cut volume
			ImagePlus outputImp = IJ.createImage(output_name, "8-bit black", Width, Height, Depth);
			ImageStack outputStack = outputImp.getStack();
			
			int VoxelNumber=0;			// Voxel Number of Extracted Volume

			// the end of Initialization
			LinkedList<point3Di> queue = new LinkedList<point3Di>();	// Controls Area Growing
			// LinkedList is used as a FIFO queue
			queue.offer(new point3Di(Seed_X,Seed_Y,Seed_Z));
			// The seed is labelled and flagged even if its own liver voxel is not 255.
			outputStack.setVoxel(Seed_X, Seed_Y, Seed_Z, LABEL & 0xff);
			flag[Seed_X][Seed_Y][Seed_Z] = EXTRACTED;

			while(queue.isEmpty()==false){

				point3Di p = queue.poll();
				// r = 2 examines up to a 5x5x5 block clamped to the image, so growth can step over
				// a one-voxel gap of background.
				int r=2;
				int min_X = Math.max(p.getX()-r,0);
				int min_Y = Math.max(p.getY()-r,0);
				int min_Z = Math.max(p.getZ()-r,0);
				int max_X = Math.min(p.getX()+r,Width-1);
				int max_Y = Math.min(p.getY()+r,Height-1);
				int max_Z = Math.min(p.getZ()+r,Depth-1);
				
				for(int nz=min_Z; nz<=max_Z; ++nz){
					for(int ny=min_Y; ny<=max_Y; ++ny){
						for(int nx=min_X; nx<=max_X; ++nx){
							byte flag_tmp = flag[nx][ny][nz];
							// Every voxel is decided on its first visit and then flagged, so each
							// voxel enters the queue at most once and the loop ends.
							if(flag_tmp!=DONE && flag_tmp!=EXTRACTED){
								byte value = (byte)inputStack.getVoxel(nx, ny, nz);

								// getVoxel returns 255 as a float; cast to byte it becomes -1,
								// equal to LABEL, so only voxels at full intensity can join the
								// region.
								if(value==LABEL){
									// Initial   
									boolean satisfied=true;
									
									// if the point is on the other side of a plane, satisfied becomes false.
									Point3d pt = new Point3d(nx, ny, Depth-1-nz);
									
									// Plane transforms are reread for every candidate voxel, so
									// planes moved in the viewer take effect on the next click.
									Iterator<String> it = plane_name.iterator();
									while(it.hasNext()){
										Transform3D rot = new Transform3D();
										Transform3D trans = new Transform3D();
										Matrix3d rotMat = new Matrix3d();
										Vector3d transVec = new Vector3d();
										String name = it.next();
										Content c = univ.getContent(name);
										c.getLocalRotate(rot);
										c.getLocalTranslate(trans);
										rot.get(rotMat);	// Translate 3d matrix to rotMat
										trans.get(transVec);
										
										// Create Default Normal Vector
										Vector3d normalVec = new Vector3d(1, 0, 0);
										rot.transform(normalVec);
										
										// Create a vector from a plane to the point
										Vector3d vec = new Vector3d(pt.x-transVec.x, pt.y-transVec.y, pt.z-transVec.z);
										double dot = vec.dot(normalVec);
										// A point exactly on a plane counts as the positive side:
										// with sign -1 it is rejected, with sign 1 it is kept. A
										// plane whose sign is 0 never rejects a point.
										if((dot>=0 && signs.get(name)==-1) || (dot<0 && signs.get(name)==1)){
											satisfied=false;
											break;
										}	
									}
									if(satisfied==true){
										queue.offer(new point3Di(nx,ny,nz));
										outputStack.setVoxel(nx, ny, nz, (double)255);
										flag[nx][ny][nz] = EXTRACTED;
										VoxelNumber += 1;
									}else{
										flag[nx][ny][nz] = DONE;		// It is not DONE but NG
									}
								}else{
									flag[nx][ny][nz] = DONE;
								}
							}
						}
					}
				}
			}	// while loop	
			return(outputImp);
		}	// CutVolume function end
	}	// end of class CutVolumeWithPlanes
	
	/*********************************************
	 * CUSTOM BEHAVIOR CLASS
	 ********************************************/
	private class CustomBehavior extends InteractiveBehavior{
		private Content c;			// No need to be instance variable
		private Image3DUniverse univ;
		CustomBehavior(Image3DUniverse univ){
			super(univ);
			this.univ=univ;
		}
		/**
		 * Only Ctrl+mouse-press is handled here; every other event goes to the default behaviour,
		 * so ordinary rotating and zooming still work.
		 */
		public void doProcess(MouseEvent e){
			if((e.isControlDown() && e.getID()==MouseEvent.MOUSE_PRESSED)){
				
				int mx = e.getX();
				int my = e.getY();
				// NORMAL mode sends the picked point to every window marked as synced in
				// winSyncPanel, selecting the matching slice and drawing a 3x3 green square there.
				if(mode == OP_MODE.NORMAL){
					System.out.println("MODE==NORMAL");
					Content c = univ.getPicker().getPickedContent_HSS(mx,my);
					if(c!=null){
						System.out.println(c.getName()+" is picked");
						Point3d p = univ.getPicker().getPickPointGeometry(c, mx, my);
						int x = (int)p.getX();
						int y = (int)p.getY();
						// z is rounded while x and y are truncated, matching how CutVolume
						// converts the seed.
						int z = (int)Math.round(p.getZ());
						int win;
						
						ImagePlus imp;
						Iterator<Integer> it = winSyncPanel.getWindowList();	// List of Win IDs
						while(it.hasNext()){
							win = it.next();			// Win ID
							if(winSyncPanel.getSyncState(win)==true){
								imp = WindowManager.getImage(win);	// Get the window
								if (imp == null) continue;
								// Slices are numbered against the 3D z axis: with 100 slices, z 10
								// selects slice 90 (index 89). The 3x3 ROI is centred on (x, y).
								imp.setSlice(imp.getStackSize() - z);
								imp.setOverlay(new Roi(x-1,y-1, 3, 3), Color.GREEN, 3, null);
							}
						}
						System.out.println("----------------");
					}else{
						System.out.println("No content exist");
					}
				}else if(mode == OP_MODE.CUT_VOLUME){
					System.out.println("MODO==CUT_VOLUME");
					// Picking is done only against the Liver mesh; clicks that miss it produce no
					// seed.
					Point3d p = univ.getPicker().getPickPointGeometry(univ.getContent("Liver"), mx, my);
					if(p==null){
						System.out.println("No point is picked on Liver");
					}else{
						System.out.print("Liver is picked on in doProcess");
						System.out.println(p.toString());
						int x = (int)p.getX();
						int y = (int)p.getY();
						int z = (int)Math.round(p.getZ());
						
						// Setting Seed Point on Liver Image
						ImagePlus imp_Liver = WindowManager.getImage("Liver");
						imp_Liver.setSlice(imp_Liver.getStackSize() - z);
						imp_Liver.setOverlay(new Roi(x-1,y-1, 3, 3), Color.GREEN, 3, null);
						
						// 1.Check on which side of each plane the seed lies
						cutVolPl.SignsForSeed(p);
						
						// 2.Grow the cut volume from the seed
						ImagePlus cutSec;
						// The result is a new 8-bit stack named "CutSec" holding 255 for every
						// grown voxel; a new one is created on each click.
						cutSec = cutVolPl.CutVolume(imp_Liver, p, "CutSec");
						if (cutSec != null) cutSec.show();
						
					}
				}
			}else{
				super.doProcess(e);
			}
		}
	}	// END of Custom Behavior
}
