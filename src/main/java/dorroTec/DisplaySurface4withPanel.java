/*
 * Extends the panel version so the check boxes show and hide meshes in the 3D universe. The
 * universe is a field, so the inner panel class can reach it. Contents are added under the names
 * "PV", "HV" and "Liver", and the panel's listener looks them up by exactly those names. The boxes
 * for Tumor and CutSec1 have no effect on the scene.
 */
package dorroTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;

import isosurface.SmoothControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;

public class DisplaySurface4withPanel implements PlugIn {

	/**
	 * The field is created along with the plugin instance and shared with ContentsPanel. run must
	 * add the contents before the panel's listener looks them up.
	 */
	Image3DUniverse univ = new Image3DUniverse();
	
    public static void main(String[] args) {
        new ImageJ();
        IJ.runPlugIn("dorroTec.DisplaySurface4withPanel", "");

    }
    
	public void run(String arg) {

		//01- pick up PV
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp_PV = IJ.getImage();
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp_HV = IJ.getImage();
		IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		ImagePlus imp_Liver = IJ.getImage();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		imp_PV.getWindow().getWidth();
		imp_PV.getWindow().getHeight();
		imp_PV.getWindow().setLocation(screenSize.width/2, 0);
		imp_HV.getWindow().setLocation(screenSize.width/2+200, 200);
		imp_Liver.getWindow().setLocation(screenSize.width/2+400, 400);
		imp_Liver.getWindow().setSize(500,300);
	     sleep(2);
		imp_Liver.getWindow().setBounds(screenSize.width/2, 400, 500, 500);
		IJ.run("In [+]");
		
	    new StackConverter(imp_PV).convertToRGB();
	    new StackConverter(imp_HV).convertToRGB();
	    new StackConverter(imp_Liver).convertToRGB();
	    
	    // The same flag is passed as the extra final argument to addMesh for all three contents.
	    boolean texture_show = true;
		// These names must match the strings used in stateChanged, because visibility is toggled
		// by looking contents up by name.
		Content c_PV = univ.addMesh(imp_PV, new Color3f(1.0f, 0.0f, 0.0f), "PV", 0, new boolean[] {true, true, true}, 2, texture_show);
	     c_PV.setLocked(true);
		Content c_HV = univ.addMesh(imp_HV, new Color3f(0.0f, 1.0f, 1.0f), "HV", 0, new boolean[] {true, true, true}, 2, texture_show);
	     c_HV.setLocked(true);
		Content c_Liver = univ.addMesh(imp_Liver, new Color3f(1.0f, 1.0f, 0.0f), "Liver", 0, new boolean[] {true, true, true}, 2, texture_show);
	     c_Liver.setLocked(true);

	     // smooth all meshes in the universe
	     new SmoothControl(univ, 8);
	     c_Liver.setTransparency(0.75f);
	     
	     univ.show();
	     // Pauses two seconds after showing before moving and resizing the universe window.
	     sleep(2);

		univ.getWindow().setLocation(0, 200);
		univ.getWindow().setSize(800, 800);

		// The panel is created after all contents exist, so its listener can find them.
		ContentsPanel frame = new ContentsPanel(0, 1000, 800, 70);
		frame.visible(true);
	}

	private static void sleep(int sec) {
        try {
                 Thread.sleep(sec*1000);
        } catch(InterruptedException e) {
            System.out.println(e.getMessage());
        }
     }
	

    /**
     * An inner class, so it reads the enclosing plugin's univ field directly.
     */
    public class ContentsPanel extends JFrame implements ChangeListener{
    	
    	private JCheckBox ckb_Liver, ckb_Tumor, ckb_PV, ckb_HV, ckb_CutSec1;
    	
    	/* visible */
        public void visible(boolean visible) {
            setVisible(visible);
        }
    	
        /* Constructor */
    	ContentsPanel(int x, int y, int width, int height)
        {
            setTitle("Contents");
            setBounds(x, y, width, height);
            // Closing this frame disposes only the frame.
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            
    		// Internal panel to hold all the pieces
    		JPanel p = new JPanel(); 
    		p.setBackground(Color.DARK_GRAY);
    		 
    		//fontsize
    		int fontSize = 25;
    		
    		Content c_Liver = univ.getContent("Liver");
			ckb_Liver = new JCheckBox("Liver");
    	    ckb_Liver.setFont(new Font("Arial", Font.BOLD, fontSize));
	        ckb_Liver.setForeground(Color.yellow);
	        // Liver, PV and HV start selected; Tumor and CutSec1 start unselected.
	        ckb_Liver.setSelected(true);

	        ckb_Tumor = new JCheckBox("Tumor");
	        ckb_Tumor.setForeground(Color.green);
    	    ckb_Tumor.setFont(new Font("Arial", Font.BOLD, fontSize));
    	    ckb_Tumor.setSelected(false);

	        ckb_PV = new JCheckBox("Portal Vein");
	        ckb_PV.setForeground(Color.red);
    	    ckb_PV.setFont(new Font("Arial", Font.BOLD, fontSize));
	        ckb_PV.setSelected(true);

	        ckb_HV = new JCheckBox("Hepatic Vein");
	        ckb_HV.setForeground(Color.cyan);
    	    ckb_HV.setFont(new Font("Arial", Font.BOLD, fontSize));
	        ckb_HV.setSelected(true);

	        ckb_CutSec1 = new JCheckBox("CutSec1");
	        ckb_CutSec1.setForeground(Color.magenta);
    	    ckb_CutSec1.setFont(new Font("Arial", Font.BOLD, fontSize));
    	    // CutSec1 has a listener but no handling in stateChanged.
    	    ckb_CutSec1.setSelected(false);

    	    //setListener
    	    ckb_Liver.addChangeListener(this);
    	    ckb_Tumor.addChangeListener(this);
    	    ckb_PV.addChangeListener(this);
    	    ckb_HV.addChangeListener(this);
    	    // Every box shares this one listener. Rollover and press also fire change events, but
    	    // each call just re-applies all three visibilities from the current selections, so
    	    // repeated calls give the same result.
    	    ckb_CutSec1.addChangeListener(this);
    		
    		
    		p.add(ckb_Liver);
    		p.add(ckb_Tumor);
    		p.add(ckb_PV);
    		p.add(ckb_HV);
    		p.add(ckb_CutSec1);
    		
    		// Add the control panel to the frame's content pane
    		Container contentPane = getContentPane(); 
    		contentPane.add(p, BorderLayout.CENTER); 
        }
		/**
		 * Sets the visibility of Liver, PV and HV from their boxes on every change to any box;
		 * Tumor and CutSec1 are read by nothing here.
		 */
		public void stateChanged(ChangeEvent e) 
		{
			// show or hide each content according to its check box
    	    if(ckb_Liver.isSelected())  univ.getContent("Liver").setVisible(true); else univ.getContent("Liver").setVisible(false);
    	    // The lookup uses the name given in run, so the strings here and there must stay the
    	    // same.
    	    if(ckb_PV.isSelected())  univ.getContent("PV").setVisible(true); else univ.getContent("PV").setVisible(false);
    	    if(ckb_HV.isSelected())  univ.getContent("HV").setVisible(true); else univ.getContent("HV").setVisible(false);
		} 
    	
    }


}
