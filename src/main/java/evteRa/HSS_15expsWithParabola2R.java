/*
 * Shows one of fifteen sample cases as 3D surfaces. A dialog picks the case. The data folder comes
 * from a settings file in the home folder or is built from the home path, and each volume in the
 * case folder is added as a named mesh to a shared universe. A Ctrl-press behavior either marks
 * the picked point on chosen image windows or grows a region of the Liver volume from the picked
 * point, limited by cut planes, and shows it. One frame toggles mesh visibility and opacity, and
 * another records which image windows follow picks. The universe, mode, sync frame and plane
 * cutter are instance fields that all the inner classes share.
 */
package evteRa;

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
import java.awt.Font;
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

public class HSS_15expsWithParabola2R implements PlugIn {
	enum OP_MODE { NORMAL,CUT_VOLUME};
	/**
	 * Read by CustomBehavior on every Ctrl-press to choose between marking windows and cutting the
	 * Liver volume; nothing in this class assigns it after construction.
	 */
	Enum<OP_MODE> mode=OP_MODE.CUT_VOLUME;
	final int NUM_SECTIONS=10;
	String[] secNames = new String[NUM_SECTIONS];
    //for 3D 
	Image3DUniverse univ =new Image3DUniverse();
	/**
	 * Consulted on normal-mode picks to learn which image windows should show the picked point.
	 */
	WindowSyncPanel winSyncPanel;
	/**
	 * Holds the cut planes and each plane's seed side; SignsForSeed must run for a seed before
	 * CutVolume uses that seed, because CutVolume reads the recorded signs.
	 */
	CutVolumeWithPlanes cutVolPl = new CutVolumeWithPlanes();
	public HSS_15expsWithParabola2R(){
	}
	
    /**
     * Starts ImageJ and then runs this plugin by its class name, so it can be launched without
     * installing it in ImageJ first.
     */
    public static void main(String args[]){
       new ImageJ();
       IJ.runPlugIn("evteRa.HSS_15expsWithParabola2R", "");
    }
	@Override
    public void run(String arg) {
    	//Parameter dialog
    	GenericDialog gd = new GenericDialog("Parameters");
	    // Labels are four-digit case numbers; the chosen index is turned back into the same label
	    // below.
	    String [] choices={"0001","0002","0003","0004","0005","0006","0007","0008",
    			"0009","0010","0011","0012","0013","0014","0015"};
   	    gd.addChoice("Output_Objects:",choices,"");
   	    gd.showDialog();
   	    if( gd.wasCanceled() ) {
	       IJ.error("PlugIn canceled!");
	       return;
		}
   	    //case number
   	    int SampleNum = gd.getNextChoiceIndex();
   	    DecimalFormat df1 = new DecimalFormat("0000");
		SampleNum++;
   	    String sampleNumString = df1.format(SampleNum);
   	    System.out.println(sampleNumString+" is selected.");

   	    //input directory
   	    String osName=System.getProperty("os.name");
	    // The separator stays "/" unless the OS name is exactly "Windows 7".
	    String fileSeparator=new String("/");
   	    if (osName.equals("Mac OS X")){
   	    	fileSeparator = new String("/");
   	    }
   	    else if (osName.equals("Windows 7")){
   	    	fileSeparator=new String("\\");
   	    }
   	    // Settings file in the home folder; each line holds a key and a value separated by tabs or
   	    // spaces.
   	    String filePath=new String(System.getProperty("user.home")+fileSeparator+".HSS_15exps");
   	    String dir_name = "";
   	    if(new File(filePath).exists()){
   	    	String key="",value="";
   	    	try(FileReader fr= new FileReader(filePath);
   	           BufferedReader br = new BufferedReader(fr)){
   	           String line;
   	           System.out.println("before while");
   	           while((line=br.readLine())!=null){
   		          System.out.println("Line= "+line);
     	        	StringTokenizer ST = new StringTokenizer(line,"\t ");
                  System.out.println("Token Number="+ST.countTokens());
                  if(ST.countTokens()<2) continue;
     	        	key=ST.nextToken();
     	        	value=ST.nextToken();
     	        	if(key.equals("DataDirectory")){
     	              System.out.println("DataDir= "+value);
     	              break;
     	           }
                }
   	        }catch(IOException e){IJ.error("Exception:Maybe File not found!");}
   	    	// The directory comes from the DataDirectory line, where reading stops, or else from
   	    	// the value on the last line read. A line with fewer than two tokens separated by tab
   	    	// or space is skipped.
   	    	dir_name=value+fileSeparator;
              
   	    }
   		else{
   			// Without a settings file, the folder is built from the home path only for two fixed
   			// home folders; otherwise dir_name stays empty and the case folder below is taken as a
   			// relative path.
   			String homeDir= System.getProperty("user.home");
   			if (homeDir.equals("/Users/labuser")){
   				dir_name=homeDir+fileSeparator
   						+"Dropbox"+fileSeparator
   						+"Lab"+fileSeparator
   						+"SharedProject"+fileSeparator+"Data"
   						+fileSeparator+"20140908_DICOM3_15exps_data"+fileSeparator;
   			}
   			else if(osName.equals("Windows 7")){
   				if (homeDir.equals("C:\\Users\\labuser")){
   	   				dir_name=homeDir+fileSeparator
		 	   		   +"Dropbox"+fileSeparator
		 	   		   +"Lab"+fileSeparator
		 	   		   +"SharedProject"+fileSeparator+"Data"
		 	   		   +fileSeparator+"20140908_DICOM3_15exps_data"+fileSeparator;
   	       	    }
   	   			else{
   	   				dir_name=homeDir+fileSeparator
     	   		    +"Dropbox"+fileSeparator
     	   		    +"SharedProject"+fileSeparator+"Data"
     	   		    +fileSeparator+"20140908_DICOM3_15exps_data"+fileSeparator;
   	   		    }
   	   	 	}
   	 	 }
		ContentsPanel cPanel;
		// Ctrl-presses go to CustomBehavior; every other mouse event is passed on to the default
		// handling by that class.
		univ.addInteractiveBehavior(new CustomBehavior(univ));
		// Case folder, e.g. the data folder followed by "0005D", then "work_mod", each ending with
		// the separator.
		dir_name=new String(dir_name+sampleNumString+"D"+fileSeparator+"work_mod"+fileSeparator);
	    // PV
		IJ.open(dir_name+"pv_Modified.tif");
   	    ImagePlus image=IJ.getImage();
	    univ.addMesh(image, new Color3f(1.0f,0.0f,0.0f),"PV",0, new boolean[] {true,true,true},2, true);
	    univ.getContent("PV").setLocked(true);
   	    // Closes the current image window through a macro so the next opened file becomes the
   	    // current image.
   	    IJ.runMacro("close()");
	    //HV
   	    String file_path= dir_name+"hv.tif";	
   	    File file = new File(file_path);
	    // Only volumes whose file exists are loaded here; PV, Tumor, Cut_Volume, cut_sv and liver
	    // are opened without a check.
	    if(file.exists()){
	    	IJ.open(file_path);
	   	    image=IJ.getImage();
	   	    // Converted to 8-bit gray before meshing; PV and Liver are meshed as they are.
	   	    new StackConverter(image).convertToGray8();
		    univ.addMesh(image, new Color3f(0.0f,1.0f,1.0f),"HV",0, new boolean[] {true,true,true},2, true);
		    univ.getContent("HV").setLocked(true);
	   	    IJ.runMacro("close()");
	    }
	    //Tumor 
	    IJ.open(dir_name+"tumor.tif");
   	    image=IJ.getImage();
   	    new StackConverter(image).convertToGray8();
	    univ.addMesh(image, new Color3f(1.0f,0.0f,1.0f),"Tumor",0, new boolean[] {true,true,true},2, true);
	    univ.getContent("Tumor").setLocked(true);
   	    IJ.runMacro("close()");
   	    
	    //Cut_Volume 
	    IJ.open(dir_name+"Cut_Volume.tif");
   	    image=IJ.getImage();
   	    new StackConverter(image).convertToGray8();
	    univ.addMesh(image, new Color3f(0.6f,0.3f,0.0f),"Cut Volume",0, new boolean[] {true,true,true},2, true);
	    univ.getContent("Cut Volume").setLocked(true);
 	    // Transparency 0 makes the mesh fully opaque.
 	    univ.getContent("Cut Volume").setTransparency(0.0f);
   	    IJ.runMacro("close()");
	    
	    //Cut 6mm Branch Volume
	    file_path= dir_name+"Cut_Volume6mmBranch.tif";	
   	    file = new File(file_path);
	    if(file.exists()){
	   	    IJ.open(file_path);
	   	    image=IJ.getImage();
	   	    new StackConverter(image).convertToGray8();
		    univ.addMesh(image, new Color3f(0.8f,0.3f,0.0f),"Cut_Volume_6mmBR",0, new boolean[] {true,true,true},2, true);
		    univ.getContent("Cut_Volume_6mmBR").setLocked(true);
	 	    univ.getContent("Cut_Volume_6mmBR").setTransparency(0.0f);
	   	    IJ.runMacro("close()");
	    }
	    //Cut 8mm Branch Volume
	    file_path= dir_name+"Cut_Volume8mmBranch.tif";	
   	    file = new File(file_path);
	    if(file.exists()){
	   	    IJ.open(file_path);
	   	    image=IJ.getImage();
	   	    new StackConverter(image).convertToGray8();
		    univ.addMesh(image, new Color3f(0.8f,0.3f,0.2f),"Cut_Volume_8mmBR",0, new boolean[] {true,true,true},2, true);
		    univ.getContent("Cut_Volume_8mmBR").setLocked(true);
	 	    univ.getContent("Cut_Volume_8mmBR").setTransparency(0.0f);
	   	    IJ.runMacro("close()");
	    }
	    
	   	//PCV
	    file_path= dir_name+"p_CV.tif";	
   	    file = new File(file_path);
	    if(file.exists()){
	   	    IJ.open(file_path);
	   	    image=IJ.getImage();
	   	    new StackConverter(image).convertToGray8();
	        univ.addMesh(image, new Color3f(0.3f,0.6f,0.2f),"Parabola_CutVol",0, new boolean[] {true,true,true},2, true);
	   	    univ.getContent("Parabola_CutVol").setLocked(true);
	   	    IJ.runMacro("close()");
	    }
	    
	   	// cut_sv
	    IJ.open(dir_name+"cut_sv.tif");
   	    image=IJ.getImage();
   	    new StackConverter(image).convertToGray8();
	    univ.addMesh(image, new Color3f(0.0f,0.0f,1.0f),"Cut SV",0, new boolean[] {true,true,true},2, true);
   	    IJ.runMacro("close()");
	    univ.getContent("Cut SV").setLocked(true);
	    // Liver
	    IJ.open(dir_name+"liver.tif");
        image=IJ.getImage();
        // Liver is not converted, yet CutVolume rejects any Liver image that is not 8-bit gray, so
        // liver.tif has to be 8-bit already for cutting to work.
        univ.addMesh(image, new Color3f(1.0f,0.4f,0.4f),"Liver",0, new boolean[] {true,true,true},2, true);
        IJ.runMacro("close()");
   	    univ.getContent("Liver").setLocked(true);
   	    univ.getContent("Liver").setTransparency(0.75f);
   	    // In cut-volume mode the behavior asks for the pick point on the Liver content by name,
   	    // not through getPickedContent_HSS.
   	    univ.getContent("Liver").HSS_setPickable(false);
   	    //background color
  	    Background background =((ImageCanvas3D) univ.getCanvas()).getBG();
	    // Light gray background, with each channel at 0.95.
	    background.setColor(new Color3f(0.95f, 0.95f, 0.95f));
  	    //for 3D
	    univ.show(sampleNumString);
	    // Turns the view by -90 degrees about X.
	    univ.rotateX(-0.5*Math.PI);
      	SmoothControl scORI=new SmoothControl(univ,8);
      	
   	   // For these samples, load Parabola as custom point mesh
   	   if (sampleNumString.equals("0002") || sampleNumString.equals("0004") 
		    || sampleNumString.equals("0008") || sampleNumString.equals("0010")
		    || sampleNumString.equals("0012") || sampleNumString.equals("0015")){
	    	  double roll=0;
			  double pitch=0;
			  double yaw=0;
			  double tx=0,ty=0,tz=0;
 			  double ax=0.1,ay=0.1;
			  switch (SampleNum){ 
			   case 2: roll=10;pitch=30;yaw=-75;tx=64;ty=184;tz=144;
			   	   	   ax=0.016666666666666666;ay=0.01;break;
			   case 4: roll=-5;pitch=-10;yaw=15;tx=98;ty=148;tz=204;
			   		   ax=0.022727272727272728;ay=0.022727272727272728;break;
			   case 8: roll=120;pitch=162;yaw=18;tx=95;ty=200;tz=145;
			   		   ax=0.02;ay=0.025;break;
			   case 10:roll=194;pitch=14;yaw=36;tx=125;ty=171;tz=58;
			   		   ax=0.02;ay=0.04;break;
			   case 12:roll=-56;pitch=-17;yaw=-11;tx=125;ty=185;tz=145;
			   		   ax=0.03125;ay=0.03125;break;
			   case 15:roll=254;pitch=28;yaw=84;tx=125;ty=177;tz=184;
	  				   ax=0.03333333333333333;ay=0.02;break;
			  }
			  Parabola parabola = new Parabola();
			  parabola.Set(ax,ay);
		      List<Point3f> plist =parabola.GetPoints(-150, 150, -150, 150, -150, 150, 2, 2, 2);
			  //Parabola
			  CustomPointMesh cm =new CustomPointMesh(plist);
		      Content c_pt=univ.addCustomMesh(cm,"Parabola");
		      cm.setPointSize(2.0f);
		      cm.setColor(new Color3f(0.0f,1.0f,0.0f));
			  c_pt.setTransparency(0.8f);
		      // Angles are stored in degrees and converted to radians here; a yaw of -75 gives
		      // about -1.309 radians.
		      c_pt.setTransform(roll*Math.PI/180,pitch*Math.PI/180,yaw*Math.PI/180,tx, ty, tz);
	   }
   	  //Set window location and size
		int win_x=0;
		// The window sits at (0,93) and is 600 by 600, so the contents frame below starts at x=601
		// with the same top and sits beside it.
		int win_y=93;
   		int win_width=600;
   		int win_height=600;
   		univ.getWindow().setLocation(win_x,win_y);
   		univ.getWindow().setSize(win_width,win_height);
   		// Fitting runs after the resize so the view matches the final window size.
   		new Executer(univ).fitViewToUniverse();
   		
   		//ContentsPanel
   		cPanel = new ContentsPanel(win_width+1,win_y,142,300,sampleNumString);
   		// vecmath -test-
   		System.out.println("vecmath test");
   		Matrix3d matrix = new Matrix3d();
   		matrix.set(1.0);
   		System.out.println(matrix);
   	}
   
    private class CustomBehavior extends InteractiveBehavior {
          private Content c;
          private Image3DUniverse univ;
          CustomBehavior(Image3DUniverse univ) {
             super(univ);
             this.univ = univ;
          }
          
          /**
           * Both modes consume a Ctrl-press and return without calling the superclass; any other
           * event is handled by the default behavior.
           */
          public void doProcess(MouseEvent e) {
               if(e.isControlDown() && e.getID() == MouseEvent.MOUSE_PRESSED){
            	    int mx = e.getX();
            	    int my = e.getY();
            	   		if(mode==OP_MODE.NORMAL){
                  	    	    //for picking contents
                 	    	    System.out.println("MODE==NORMAL");
           	                Content c = univ.getPicker().getPickedContent_HSS(mx, my);
                        if (c != null){
           	                    System.out.println(c.getName() + " is picked");
                                Point3d p =univ.getPicker().getPickPointGeometry(c,mx,my);
                                // x and y are cut toward zero while z is rounded; a z of 12.6
                                // gives 13.
                                int x=(int) p.getX();int y=(int) p.getY();int z=(int) Math.round(p.getZ());
                                // Only windows that are checked in the sync frame are moved to the
                                // picked slice and marked.
                                Iterator<Integer> it=winSyncPanel.getWindowList(); 
              			    	while(it.hasNext()){
              			    		int win=it.next();
              			    		if(winSyncPanel.getSyncState(win)){
             			    		    ImagePlus imp=WindowManager.getImage(win);
             			    		    // WindowManager returns null for an ID whose image has
             			    		    // closed since the last Update, so those entries are
             			    		    // skipped.
             			    		    if(imp==null) continue;
             				   	    	// 3D z counts opposite to slice order. With 100 slices,
             				   	    	// z=0 selects slice 100.
             				   	    	imp.setSlice(imp.getStackSize() - z);
             				   	    	// A 3-by-3 box centered on the picked voxel, drawn in
             				   	    	// green with a stroke width of 3.
             				   	    	imp.setOverlay(new Roi(x-1,y-1,3,3), Color.GREEN, 3,null);
              			    		    }
              			    	}
                                System.out.println("----------------");
                                return;
                            } 
                            System.out.println("No content exist");
            	   		}
        	   		    else if(mode==OP_MODE.CUT_VOLUME){
              	    	  //for picking Liver
             	    	  System.out.println("MODO==CUT_VOLUME");
             	    	  // Null when the ray under the cursor misses the Liver mesh.
             	    	  Point3d p =univ.getPicker().getPickPointGeometry(univ.getContent("Liver"),mx,my);
             	    	  if(p==null){
             	    		  System.out.println("No point is picked on Liver");
             	    	  }else{
             	    		  System.out.print("Liver is picked on in doProcess");
             	    		  System.out.println(p.toString());
             	    		  int x=(int) p.getX();int y=(int) p.getY();int z=(int) Math.round(p.getZ());
             	    		  // The cut runs on the Liver content's own image.
             	    		  ImagePlus  imp_Liver =univ.getContent("Liver").getImage();
             	    		  imp_Liver.setSlice(imp_Liver.getStackSize() - z);
             	    		  imp_Liver.setOverlay(new Roi(x-1,y-1,3,3), Color.GREEN,3,null);
             	    		  //set seed for cut-plane
             	    		  cutVolPl.SignsForSeed(p);
             	    		  // Null when the Liver image is not 8-bit gray; only a non-null
             	    		  // result is shown.
             	    		  ImagePlus cutSec=cutVolPl.CutVolume(imp_Liver,p,"CutSec");
              			      if(cutSec!=null) cutSec.show();
              			    }
             	      }
            	   		return;
            	 }
                super.doProcess(e);
            }
         }

	/**
	 * Blocks the calling thread for the given number of seconds; an interrupt ends the wait early
	 * and only prints its message.
	 */
	private static void sleep(int sec) {
	     try {
		    //msec in sleep(msec),i.e. sleep(sec*1000)
	 	    Thread.sleep(sec*1000);
	     } catch (InterruptedException e) {
	             System.out.println(e.getMessage());
	     }
	}
	/**
	 * Frame with two checkbox columns: p holds one named box per content that sets visibility, and
	 * p2 holds an unlabeled box on the same row that makes the content opaque when checked. Both
	 * maps are keyed by content name and must keep the same keys.
	 */
	public class ContentsPanel extends JFrame
	 implements ChangeListener,ActionListener{
		//state
		JPanel p;
		JPanel p2;
		Map<String,JCheckBox> contentsList;
		Map<String,JCheckBox> opacityList;
		JButton btn_refresh;
		//constructor
		ContentsPanel(int x,int y, int width, int height, String windowName){
			p =new JPanel();
			p2 =new JPanel();
			contentsList =new HashMap<String,JCheckBox>();
			opacityList =new HashMap<String,JCheckBox>();
			btn_refresh = new JButton("Update");
			if(windowName.equals("")){
			    setTitle("Contents");
			}else{
			    setTitle(windowName);
			}
			setBounds(x,y,width,height);
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.setBackground(Color.DARK_GRAY);
			p2.setLayout(new BoxLayout(p2, BoxLayout.Y_AXIS));
			p2.setBackground(Color.GRAY);
			btn_refresh.addActionListener(this);
			p.add(btn_refresh);
			// keeps the opacity column level with the name column below the button
			p2.add(Box.createVerticalStrut(btn_refresh.getPreferredSize().height));
			int fontSize=15;
			Iterator<Content> it=univ.contents();
			while(it.hasNext()){
				Content c=it.next();
                // Only contents of type 0, 2 or 5 get rows.
                if(c.getType()!=2 
                   && c.getType()!=0 
                   && c.getType()!=5){
                	continue;
                }
				String content_name=c.getName();
				JCheckBox cbox=new JCheckBox(content_name);
				cbox.setFont(new Font("Arial",Font.BOLD,fontSize));
				cbox.setForeground(Color3ftoColor(c.getColor()));
				cbox.setBackground(Color.DARK_GRAY);
				cbox.setSelected(true);
				cbox.addChangeListener(this);
				p.add(cbox);
				contentsList.put(content_name,cbox);
				cbox=new JCheckBox("");
				// Liver and Parabola start with opacity unchecked, matching the 0.75 and 0.8
				// transparency they were given in run.
				if(content_name.equals("Liver") || content_name.equals("Parabola")){
	    	  		cbox.setSelected(false);	    	  
	      		}else{
	    	  		cbox.setSelected(true);
	      		}
				cbox.addChangeListener(this);
				p2.add(cbox);
				opacityList.put(content_name,cbox);
			}
			Container contentPane = getContentPane();
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.X_AXIS));
			contentPane.add(p);
			contentPane.add(p2);
			setVisible(true);
	        // Panel sizes are known only after the frame is shown and laid out; the frame is then
	        // resized to 1.3 times the name column's height and 1.2 times the two columns' width,
	        // so a 200-pixel column gives a 260-pixel frame.
	        int frame_height=(int)(1.3*p.getHeight());
			int frame_width=(int)((p.getWidth()+p2.getWidth())*1.2);
			setBounds(x,y,frame_width,frame_height);
		}
		
		/**
		 * Any box change reapplies visibility and transparency for every listed content, not only
		 * the one changed. An unchecked opacity box gives Liver 0.75, Parabola 0.8 and all others
		 * 0.5.
		 */
		public void stateChanged(ChangeEvent e) {
				Iterator<Content> it=univ.contents();
				while(it.hasNext()){
					Content c=it.next();
					String name=c.getName();
                    if(c.getType()!=0 
                    		&& c.getType()!=2
                    		&& c.getType()!=5){
                    	continue;
                    }                    
					// Contents added after the last Update have no row yet and are left untouched.
					if(!contentsList.containsKey(name)){
						continue;
					}
	    	        if(contentsList.get(name).isSelected()){
	    	    	    univ.getContent(name).setVisible(true);
	    	        }
	    		    else{
	    	    	    univ.getContent(name).setVisible(false);
	    		    }
	    	        if(opacityList.get(name).isSelected()){
	    	        	univ.getContent(name).setTransparency(0.0f);
	    	        }
	    	        else{
                        if(name.equals("Liver")){
                    	    univ.getContent(name).setTransparency(0.75f);                       
                        }
                        else if(name.equals("Parabola")){
                    	    univ.getContent(name).setTransparency(0.8f);                       
                        }
                       else{
    	        	        univ.getContent(name).setTransparency(0.5f);
    	               }
	    	        }
				}
		}
	
		/**
		 * Update makes the rows match the universe: rows for contents that are gone are removed,
		 * then rows are added for new contents. The name column is hidden during the changes and
		 * shown again afterwards.
		 */
		public void actionPerformed(ActionEvent e){
			p.setVisible(false);
			Iterator<String> it=contentsList.keySet().iterator();
			String name_panel;
			boolean contained;
			while(it.hasNext()){
				//Check if panel exists in the contents;
                name_panel=it.next();
                contained=false;
			    Iterator<Content> it1=univ.contents();
			    while(it1.hasNext()){
					Content c=it1.next();
                    if(c.getType()!=2 
                    		&& c.getType()!=0
                    		&& c.getType()!=5)continue;
					String name=c.getName();
					if(name.equals(name_panel)){
						contained=true;
					}
			    }
			    if(!contained){
			            	// opacityList.remove returns the box it removes, which is then taken
			            	// out of p2; it.remove drops the name from contentsList through the
			            	// iterator, which avoids a ConcurrentModificationException.
			            	p.remove(contentsList.get(name_panel));
			            	p2.remove(opacityList.remove(name_panel));
					        it.remove();
				}
			}
			            
			//check if content exists in the panel
			Iterator<Content> it2=univ.contents();
		    int fontSize=15;
		    while(it2.hasNext()){
			    Content c=it2.next();
			    String name = c.getName();
                System.out.println("Contain: "+name+" "+contentsList.containsKey(name));
                if(c.getType()!=2 
                		&& c.getType()!=0 
                		&& c.getType()!=5)continue;
                if(contentsList.containsKey(name))continue;
                //This content does not exist in p.
                JCheckBox cbox=new JCheckBox(c.getName());
                cbox.setFont(new Font("Arial",Font.BOLD,fontSize));
                cbox.setForeground(Color3ftoColor(c.getColor()));
                cbox.setBackground(Color.DARK_GRAY);
                cbox.setSelected(true);
                cbox.addChangeListener(this);
                p.add(cbox);
                contentsList.put(c.getName(),cbox);                    	
                // Opacity row, set as in the constructor
                cbox=new JCheckBox("");
                // The opacity box starts checked for every content except Liver and Parabola.
                cbox.setSelected(!name.equals("Liver") && !name.equals("Parabola"));
                cbox.addChangeListener(this);
                p2.add(cbox);
                opacityList.put(name,cbox);
            }
            p.setVisible(true);
		}
		public void visible(boolean visible){
		    setVisible(visible);
		}
        /**
         * Color3f channels run from 0 to 1 and are scaled to 0–255 by truncation; 0.6 gives 153
         * and 0.3 gives 76.
         */
        public Color Color3ftoColor(Color3f col3f){
	        int red=(int)(col3f.getX()*255.f);
    	    int green=(int)(col3f.getY()*255.f);
    	    int blue=(int)(col3f.getZ()*255.f);
    	    return new Color(red,green,blue);
        }
	}
	/**
	 * Frame with one checkbox per open ImageJ image, keyed by image ID; syncState mirrors which
	 * boxes are checked and is read by the behavior on normal-mode picks.
	 */
	public class WindowSyncPanel extends JFrame 
	 implements ChangeListener,ActionListener{
		//state
		JPanel panel;
		int WindowCount;
		Map<Integer,JCheckBox> WinList;
		Map<Integer,Boolean> syncState;
		JButton btn_refresh;
		//methods
		public int getWindoCount(){
		    return this.WindowCount;
		}
		/**
		 * The value is unboxed, so callers should pass IDs taken from getWindowList.
		 */
		public boolean getSyncState(int win){
			return syncState.get(win);
		}
		public Iterator<Integer> getWindowList(){
			return WinList.keySet().iterator();
		}
		//constructor
		public WindowSyncPanel(int x,int y, int width, int height){
			panel =new JPanel();
			WinList=new HashMap<Integer,JCheckBox>();
			syncState=new HashMap<Integer,Boolean>();
			btn_refresh = new JButton("Update");
			setTitle("Sync Windows");
			setBounds(x,y,width,height);
			// Closing this window disposes only the window.
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.setBackground(Color.GRAY);
		    //btn_refresh
			btn_refresh.addActionListener(this);
			panel.add(btn_refresh);
		    System.out.println("WinCount: "+WindowManager.getWindowCount());
		    WindowCount=WindowManager.getWindowCount();
    	    //get ID of opened images
		    int[] wlist = WindowManager.getIDList();
		    System.out.println("Win List:");
		    for(int win:wlist){
	    	    System.out.print(win+" ");
		    }
			int fontSize=15;
		    for(int win:wlist){
				JCheckBox cbox=new JCheckBox(WindowManager.getImage(win).getTitle());
				cbox.setFont(new Font("Arial",Font.BOLD,fontSize));
				cbox.setForeground(Color.WHITE);
				cbox.setBackground(Color.GRAY);
				cbox.setSelected(false);
				cbox.addChangeListener(this);
				panel.add(cbox);
				WinList.put(win, cbox);
				syncState.put(win, false);
		    }
		    wlist=null;
		    Container contentPane = getContentPane();
		    contentPane.add(panel, BorderLayout.CENTER);
		}
        /**
         * Update removes rows for images that have closed and adds unchecked rows for newly opened
         * ones, keeping the states of existing rows.
         */
        public void actionPerformed(ActionEvent e){
          panel.setVisible(false);
          WindowCount=WindowManager.getWindowCount();
          // getIDList returns null when no image is open; every row is then removed and none are
          // added.
          int[] wlist = WindowManager.getIDList();
          System.out.println("-------Updating------");
          System.out.println("Win List:");
          //Check if window exists in the list
          Integer[] winIDs=WinList.keySet().toArray(new Integer[0]);
          for(int win:winIDs){
        	  System.out.println("winID:"+win);
       	      boolean contain=false;
       	      if(wlist!=null){
                for(int w:wlist){
	              if(w==win){
	            	  contain=true;
	            	  break;
	              }
                }
       	      }
      	      if(!contain){
      		      panel.remove(WinList.get(win));
      		      WinList.remove(win);
      		      syncState.remove(win);
      	      }
          }
      	  //check if wlist exists in the panel
      	  if(wlist!=null){
      	    for(int win: wlist){
      	    int fontSize=15;
      	    if(!WinList.containsKey(win)){
      			JCheckBox cbox=new JCheckBox(WindowManager.getImage(win).getTitle());
      			cbox.setFont(new Font("Arial",Font.BOLD,fontSize));
      			cbox.setForeground(Color.WHITE);
      			cbox.setBackground(Color.GRAY);
      			cbox.setSelected(false);
      			cbox.addChangeListener(this);
      			panel.add(cbox);
      			WinList.put(win, cbox);
      			syncState.put(win, false);
      	    	}	
       	    }
      	  }
        panel.setVisible(true);
        }
		/**
		 * Recomputes every sync flag from its checkbox on any change, not just the one that
		 * changed.
		 */
		public void stateChanged(ChangeEvent e) {
		      Iterator<Integer> it=WinList.keySet().iterator();
		      int win;
		      while(it.hasNext()){
		    	  win=it.next();
		          if(WinList.get(win).isSelected()){
		    	      syncState.put(win,true);
		   	      }
			      else{
		    	      syncState.put(win,false);
			      }
              }
		}
		public void visible(boolean visible){
		    setVisible(visible);
		}
	}//WindowSyncPanel
    
    /**
     * Keeps named quad planes in the universe, records which side of each plane a seed lies on,
     * and grows a region of Liver voxels that stays on the seed's side of every plane.
     */
    class CutVolumeWithPlanes{
    	int planeNum=0;
    	ArrayList<String> plane_name = new ArrayList<>();
    	Map<String,Integer> signs = new HashMap<>();
    	CutVolumeWithPlanes(){}
    	
    	void addCutPlane(int w, int h, Color3f color, double transparency){
        	// Same as the full overload, with the plane left at the origin.
        	addCutPlane(w,h,color,transparency,new Vector3d(0.0,0.0,0.0));
        }
    	/**
    	 * The plane lies in x=0 with corners at (0,±w,±h), so w=50 and h=30 give a 100-by-60
    	 * rectangle whose untransformed normal is (1,0,0); both side tests rotate that normal.
    	 * Names run Plane0, Plane1 and so on from planeNum.
    	 */
    	void addCutPlane(int w, int h, Color3f color, double transparency, Vector3d trans){
    	    ArrayList<Point3f> points = new ArrayList<>();
    	    points.add(new Point3f(0,w,h));
    	    points.add(new Point3f(0,-w,h));
    	    points.add(new Point3f(0,-w,-h));
    	    points.add(new Point3f(0,w,-h));
    	    CustomQuadMesh qm = new CustomQuadMesh(points);
    	    qm.setColor(color);
    	    String name = "Plane"+planeNum;
    	    Content c = univ.addCustomMesh(qm, name);
    	    Matrix3d rot=new Matrix3d();
      	    rot.set(1.0);
    	    // Identity rotation, the given translation and a scale of 1.
    	    Transform3D t3d = new Transform3D(rot,trans,1.0);
    	    c.setTransform(t3d);
    	    c.setTransparency((float)transparency);
    	    plane_name.add(name);
    	    planeNum++;
        }
    	/**
    	 * For each plane, the local rotation turns (1,0,0) into the plane normal, and the sign of
    	 * dot(seed − translation, normal) is stored as 1, −1 or 0. With normal (1,0,0),
    	 * translation x=100 and seed x=120, the dot is 20 and the sign is 1.
    	 */
    	void SignsForSeed(Point3d seed){
    		//set normal vector for plane
    		Iterator<String> it =plane_name.iterator();
	    	while(it.hasNext()){
	    		Transform3D rot=new Transform3D();
	    		Transform3D trans =new Transform3D();
	    		Matrix3d rotMat = new Matrix3d();
	    		Vector3d transVec = new Vector3d();
	    		String name=it.next();
	    		//get transformation of the plane
	    		Content c=univ.getContent(name);
		        c.getLocalRotate(rot);
		    	c.getLocalTranslate(trans);
		    	rot.get(rotMat);
		    	System.out.println("Rotate:"+rotMat.toString());
		    	trans.get(transVec);
		    	System.out.println("Trans:"+transVec.toString());
		    	//Check over/under of the plane
		    	int nslices = univ.getContent("Liver").getImage().getNSlices();
		    	//default normal vector (1,0,0)
		    	Vector3d normalVec=new Vector3d(1,0,0);
		    	rot.transform(normalVec);
		    	System.out.println("Rotated Normal Vecor:"+normalVec.toString());
		    	Vector3d vec = new Vector3d(seed.x-transVec.x,seed.y-transVec.y,seed.z-transVec.z);
		    	double dot=vec.dot(normalVec);
		    	if (dot > 0){
		    		signs.put(name,1);
		    	}
		    	else if(dot <0){
		    		signs.put(name,-1);
		    	}
		    	else{
		    		signs.put(name,0);
		    	}
	    		}
	    	System.out.println(signs);
    	}
    	ImagePlus CutVolume(ImagePlus liver, Point3d seed,String output_name){
    		ImageStack inputStack=liver.getImageStack();
    		if(liver.getType()!=ImagePlus.GRAY8){
    			IJ.error("8-bit Gray image required!!");
    			return null;
    		}
    		//Constants
    		final byte DONE=-1,EXTRACTED=127;//FLAGS
    		final byte LABEL=-1;
    		// Image size for computation
     		//Get image size
     		int[] dimensions;
     		dimensions=liver.getDimensions();
     		final int Width=dimensions[0];
     		final int Height=dimensions[1];
     		// getDimensions gives width, height, channels, slices and frames in that order, so
     		// index 3 is the slice count.
     		final int Depth=dimensions[3];
     		byte flag[][][]=new byte[Width][Height][Depth];
     		//flag[][][] for liver volume to be cut out
     		int Seed_X=(int)seed.x;int Seed_Y=(int)seed.y;int Seed_Z=Depth-1-(int)Math.round(seed.z);
     		//Output Image
     		ImagePlus outputImp=IJ.createImage(output_name,"8-bit black",Width,Height,Depth);
     		ImageStack outputStack=outputImp.getStack();
     		int VoxelNumber=0;
     		//Prepare stack -x,y,z-
     		LinkedList<point3Di> queue=new LinkedList<point3Di>();
     		// offer/poll on a LinkedList is first-in first-out, so the growth is breadth-first.
     		queue.offer(new point3Di(Seed_X,Seed_Y,Seed_Z));
     		outputStack.setVoxel(Seed_X,Seed_Y,Seed_Z,255);
     		flag[Seed_X][Seed_Y][Seed_Z]=EXTRACTED;
     		while(!queue.isEmpty()){
     			point3Di p=queue.poll();
     			//Check neighbor voxels within distance r
     			final int r=2;
     			int min_X=Math.max(p.getX()-r,0);
     			int min_Y=Math.max(p.getY()-r,0);
     			int min_Z=Math.max(p.getZ()-r,0);
     			int max_X=Math.min(p.getX()+r,Width-1);
     			int max_Y=Math.min(p.getY()+r,Height-1);
     			int max_Z=Math.min(p.getZ()+r,Depth-1);
     			for(int nz=min_Z;nz<=max_Z;nz++){
     				for(int ny=min_Y;ny<=max_Y;ny++){
    	                 for(int nx=min_X;nx<=max_X;nx++){
    	                	 byte flag_tmp=flag[nx][ny][nz];
    	                	 if(flag_tmp==DONE||flag_tmp==EXTRACTED)continue;
    	                	 byte value = (byte)inputStack.getVoxel(nx,ny,nz);
    	                	 // Voxels that are not 255 are marked DONE and never checked again.
    	                	 if(value != DONE){
    	                		 flag[nx][ny][nz]=DONE;
    	                	 	}
    	                	 else{
    	                		  // Flips z back so the voxel is compared with the planes in the
    	                		  // same coordinates as the seed.
    	                		  Point3d pt=new Point3d(nx,ny,Depth-1-nz);
    	                		  //Voxel Check for cut planes, 
    	                		  // if this flag is false, continue.
    	                		  boolean satisfied=true;
    	                		  Iterator<String> it =plane_name.iterator();
    	                		  while(it.hasNext()){
    	                		    // check conditions for all cut planes
    	                			Transform3D rot=new Transform3D();
    	                		    Transform3D trans =new Transform3D();
    	                		    Matrix3d rotMat = new Matrix3d();
    	                		    Vector3d transVec = new Vector3d();
    	            	    		String name=it.next();
    	            	    		//get transformation of the plane
    	            	    		Content c=univ.getContent(name);
    	            		        c.getLocalRotate(rot);
    	            		    	c.getLocalTranslate(trans);
    	            		    	rot.get(rotMat);
    	            		    	trans.get(transVec);
    	            		    	//Check over/under of the plane
    	            		    	//default normal vector (1,0,0)
    	            		    	Vector3d normalVec=new Vector3d(1,0,0);
    	            		    	rot.transform(normalVec);
    	            		    	Vector3d vec = new Vector3d(pt.x-transVec.x,pt.y-transVec.y,pt.z-transVec.z);
    	            		    	double dot=vec.dot(normalVec);
    	            		    	// A voxel is rejected when it lies on the opposite side from
    	            		    	// the seed. A dot of exactly 0 counts as the positive side,
    	            		    	// and a plane whose sign is 0 never rejects any voxel; with no
    	            		    	// planes, every 255 voxel connected to the seed is grown.
    	            		    	if((dot >=0 && signs.get(name)== -1)|| (dot <0 && signs.get(name)==1)){
    	            		    		satisfied=false;
    	                		      	break;
    	            		    	}
    	                		  }//while(PlaneIterator it)
    	                		  if(satisfied){
                		              queue.offer(new point3Di(nx,ny,nz));
    	                		      outputStack.setVoxel(nx,ny,nz,255);    
    	                		      flag[nx][ny][nz]=EXTRACTED;
    	                		      // Counts the accepted voxels, not including the seed.
    	                		      VoxelNumber++;
    	                		  }else{
    	                			  // Rejected voxels are marked DONE so they are not tested
    	                			  // again from another neighbor.
    	                			  flag[nx][ny][nz]=DONE;
    	                		  }
    	                	 }
    	                 }
     				}
     			}
     		} 
    		return outputImp;
    	}
    }
}
