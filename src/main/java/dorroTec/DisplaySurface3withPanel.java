/*
 * Builds the same smoothed mesh scene and window layout, and logs the HV content's name. After the
 * universe window is placed, it opens a separate Swing frame with four coloured check boxes. Every
 * change to a box writes the states of all four boxes to the ImageJ log. The boxes change nothing
 * in the 3D scene.
 */
package dorroTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Executer;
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

public class DisplaySurface3withPanel implements PlugIn {
	private Executer executer;

	
    public static void main(String[] args) {
        new ImageJ();
        IJ.runPlugIn("dorroTec.DisplaySurface3withPanel", "");

    }
    
	/**
	 * Runs the steps in a fixed order: open the stacks, lay out their windows, convert them to
	 * RGB, build and smooth the meshes, show the universe, then open the panel.
	 */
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
		// For a 1920-wide screen, the windows land at (960, 0), (1160, 200) and (1360, 400), and
		// the liver window then moves to (960, 400) at 500 by 500.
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
	    
	    Image3DUniverse univ = new Image3DUniverse();

		Content c_PV = univ.addMesh(imp_PV, new Color3f(1.0f, 0.0f, 0.0f), "name", 0, new boolean[] {true, true, true}, 2);
	     c_PV.setLocked(true);
		Content c_HV = univ.addMesh(imp_HV, new Color3f(0.0f, 1.0f, 1.0f), "HV", 0, new boolean[] {true, true, true}, 2);
	     c_HV.setLocked(true);
	     // Writes the HV content's name to the ImageJ log.
	     IJ.log("getname:" + c_HV.getName());
		Content c_Liver = univ.addMesh(imp_Liver, new Color3f(1.0f, 1.0f, 0.0f), "Liver", 0, new boolean[] {true, true, true}, 2);
	     c_Liver.setLocked(true);

	     // smooth all meshes in the universe
	     new SmoothControl(univ, 8);
	     c_Liver.setTransparency(0.75f);
	     
	     univ.show();
	     // Pauses two seconds before placing the universe window at (0, 200) with size 800 by 800.
	     sleep(2);

		univ.getWindow().setLocation(0, 200);
		univ.getWindow().setSize(800, 800);

		//Panel
		ContentsPanel frame = new ContentsPanel(0, 1000, 800, 70);
		// The frame was created at (0, 1000), 800 wide and 70 high, and only appears once
		// visible(true) is called.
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
     * An inner, non-static class, so it can only be created from an instance of the enclosing
     * plugin; it reads no universe state.
     */
    public class ContentsPanel extends JFrame implements ChangeListener{
    	
    	private JCheckBox ckb_Liver, ckb_Tumor, ckb_PV, ckb_HV;
    	
    	/* visible */
        public void visible(boolean visible) {
            setVisible(visible);
        }
    	
        /* Constructor */
    	ContentsPanel(int x, int y, int width, int height)
        {
            setTitle("Contents");
            // Places the frame at the given position and size.
            setBounds(x, y, width, height);
            // Closing this frame disposes only the frame.
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            
    		// Internal panel to hold all the pieces
    		JPanel p = new JPanel(); 
    		// The dark background makes the coloured labels stand out; the panel's default flow
    		// layout puts the boxes in one row.
    		p.setBackground(Color.DARK_GRAY);
    		 
    		//fontsize
    		int fontSize = 25;
    		
			// Only the Liver box starts selected; the other three start unselected.
			ckb_Liver = new JCheckBox("Liver");
    	    ckb_Liver.setFont(new Font("Arial", Font.BOLD, fontSize));
	        ckb_Liver.setForeground(Color.yellow);
	        ckb_Liver.setSelected(true);

	        // Each box's label colour mirrors its mesh colour where one exists: yellow liver, red
	        // PV, cyan HV; no tumor content is loaded.
	        ckb_Tumor = new JCheckBox("Tumor");
	        ckb_Tumor.setForeground(Color.green);
    	    ckb_Tumor.setFont(new Font("Arial", Font.BOLD, fontSize));

	        ckb_PV = new JCheckBox("Portal Vein");
	        ckb_PV.setForeground(Color.red);
    	    ckb_PV.setFont(new Font("Arial", Font.BOLD, fontSize));

	        ckb_HV = new JCheckBox("Hepatic Vein");
	        ckb_HV.setForeground(Color.cyan);
    	    ckb_HV.setFont(new Font("Arial", Font.BOLD, fontSize));
    	    
    	    //setListener
    	    ckb_Liver.addChangeListener(this);
    	    // The frame listens to every box. Swing sends change events for rollover and press as
    	    // well as selection, so one click can log several lines.
    	    ckb_Tumor.addChangeListener(this);
    	    ckb_PV.addChangeListener(this);
    	    ckb_HV.addChangeListener(this);
    		
    		
    		// The order of adding sets the left-to-right order of the boxes.
    		p.add(ckb_Liver);
    		p.add(ckb_Tumor);
    		p.add(ckb_PV);
    		p.add(ckb_HV);
    		
    		// Add the control panel to the frame's content pane
    		Container contentPane = getContentPane(); 
    		// The panel fills the centre of the frame's content pane.
    		contentPane.add(p, BorderLayout.CENTER); 
        }
		public void stateChanged(ChangeEvent e) 
		{
			// Logs in the order Liver, Tumor, HV, PV, which is not the on-screen order. With only
			// Liver ticked, it logs "true-false-false-false".
			IJ.log(ckb_Liver.isSelected() + "-" + ckb_Tumor.isSelected() + "-" + ckb_HV.isSelected() + "-" + ckb_PV.isSelected());
		} 
    	
    }


}
