/*
 * Loads three 200-slice image sequences from one folder (portal vein, hepatic vein and liver
 * volume), converts each to RGB and shows them as coloured surface meshes in a 3D viewer, with the
 * liver drawn at 0.75 transparency. A second Swing frame of checkboxes then controls which meshes
 * are shown: its listener re-reads the boxes on every change and sets visibility on the contents
 * by name. The plugin and the inner panel share the univ field, so the panel is built only after
 * the meshes named "PV", "HV" and "Liver" exist.
 */
package dorroTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Image3DUniverse;

import isosurface.SmoothControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;

public class DisplaySurface5withPanel implements PlugIn{
	
	/**
	 * Kept as a field so the inner ContentsPanel listener reaches the same meshes that run
	 * created.
	 */
	Image3DUniverse univ = new Image3DUniverse();

	/**
	 * Starts ImageJ and runs this class as a plugin, so the class can also be launched directly.
	 */
	public static void main(String[] args){
		new ImageJ();
		IJ.runPlugIn("dorroTec.DisplaySurface5withPanel","");
	}
	
	public void run(String arg) {
		
		// The keys are reused as mesh names, so the same strings must appear in every put, get and
		// getContent call.
		HashMap<String,ImagePlus> impList = new HashMap<String, ImagePlus>();

		String dataFolder = "/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030";

		//Partal Vein
		IJ.run("Image Sequence...", "open=" + dataFolder + "/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		// IJ.getImage returns the active image, which is the sequence just opened, so each put
		// must follow its own IJ.run directly.
		impList.put("PV",IJ.getImage());

		//Hepatic Vein
		IJ.run("Image Sequence...", "open=" + dataFolder + "/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		impList.put("HV",IJ.getImage());

		//Liver Volume
		IJ.run("Image Sequence...", "open=" + dataFolder + "/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		impList.put("Liver",IJ.getImage());

		//Convert to Color Image (RGB)
		Iterator<ImagePlus> it = impList.values().iterator();
		// HashMap order is unspecified, which does no harm here because every stack gets the same
		// in-place conversion.
		while (it.hasNext()) {
			new StackConverter(it.next()).convertToRGB();
		}
		
		//ImageJ3Dviewer
		univ.addMesh(impList.get("PV"),new Color3f(1.0f,0,0),"PV",0,new boolean[]{true,true,true},2,true);
		// The mesh is looked up again by the name passed to addMesh.
		univ.getContent("PV").setLocked(true);
		univ.addMesh(impList.get("HV"),new Color3f(0,1.0f,1.0f),"HV",0,new boolean[]{true,true,true},2,true);
		univ.getContent("HV").setLocked(true);
		univ.addMesh(impList.get("Liver"),new Color3f(1.0f,0.8f,0.8f),"Liver",0,new boolean[]{true,true,true},2,true);
		univ.getContent("Liver").setLocked(true);
	
		//Smoothing Tool
		new SmoothControl(univ,8);
		//Ttransparancy
		univ.getContent("Liver").setTransparency(.75f);
		//Display
		univ.show();
		
		//ウインドウの位置と大きさの変更 (universの生成おそらく事故に少し時間がかかるから、universが表示されるまで待つ)
		sleep(2);
		// The viewer spans y from 200 to 1000, which is where the panel below is placed.
		univ.getWindow().setLocation(0, 200);
		univ.getWindow().setSize(800, 800);
		
		//		ContentPanel
		ContentsPanel frame = new ContentsPanel(0,1000,800,70);
		// The panel is 800 by 70 at (0,1000), directly under the 800-pixel viewer window that
		// starts at y=200.
		frame.visible(true); 
	}

	/**
	 * Frame of coloured checkboxes whose change events drive mesh visibility in univ.
	 */
	public  class ContentsPanel extends JFrame implements ChangeListener {

		private JCheckBox ckb_Liver;
		private JCheckBox ckb_Tumor;
		private JCheckBox ckb_PV;
		private JCheckBox ckb_HV;
		private JCheckBox ckb_CutSec1;

		/**
		 * Arguments are screen bounds in pixels. Closing this frame disposes only the frame.
		 */
		ContentsPanel(int x, int y, int width, int height){

			//ウィンドウの表題を設定する
			setTitle("Contents");
			//ウィンドウの位置、ウィンドウの幅と高さを設定する
			setBounds(x, y, width, height);
			//「閉じる」ボタンでパネルを閉じる
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			//一番外側のJPanel。JCheckBoxをJPanelに乗せる。
			JPanel p = new JPanel();
			p.setBackground(Color.DARK_GRAY);

			// Shared by all five boxes.
			int fontSize=25;

			univ.getContent("Liver");
			ckb_Liver=new JCheckBox("Liver");
			ckb_Liver.setFont(new Font("Arial",Font.BOLD, fontSize));
			ckb_Liver.setForeground(Color.yellow);
			// The initial selections match the meshes that run has just displayed.
			ckb_Liver.setSelected(true);

			ckb_Tumor=new JCheckBox("Tumor");
			ckb_Tumor.setForeground(Color.green);
			ckb_Tumor.setFont(new Font("Arial",Font.BOLD, fontSize));
			ckb_Tumor.setSelected(false);

			ckb_PV=new JCheckBox("Portal Vein");
			ckb_PV.setForeground(Color.red);
			ckb_PV.setFont(new Font("Arial",Font.BOLD, fontSize));
			ckb_PV.setSelected(true);

			ckb_HV=new JCheckBox("Hepatic Vein");
			ckb_HV.setForeground(Color.cyan);
			ckb_HV.setFont(new Font("Arial",Font.BOLD, fontSize));
			ckb_HV.setSelected(true);

			ckb_CutSec1=new JCheckBox("CutSec1");
			ckb_CutSec1.setForeground(Color.magenta);
			ckb_CutSec1.setFont(new Font("Arial",Font.BOLD, fontSize));
			ckb_CutSec1.setSelected(false);

			//イベント処理
			ckb_Liver.addChangeListener(this);
			// Every box reports to the same listener, which re-reads the box states instead of
			// checking the event source.
			ckb_Tumor.addChangeListener(this);
			ckb_PV.addChangeListener(this);
			ckb_HV.addChangeListener(this);
			ckb_CutSec1.addChangeListener(this);

			// A JPanel lays its children out in a row by default (FlowLayout), which suits the
			// wide, short frame.
			p.add(ckb_Liver);
			p.add(ckb_Tumor);
			p.add(ckb_PV);
			p.add(ckb_HV);
			p.add(ckb_CutSec1);

			//JPanelをJFrameにのせる
			Container contentPane = getContentPane();
			contentPane.add(p, BorderLayout.CENTER);

		}


		/**
		 * Sets the visibility of all three meshes from the box states on every change. A JCheckBox
		 * also fires ChangeEvents on rollover and press, so this can run with nothing toggled and
		 * simply repeats the same settings.
		 */
		public void stateChanged(ChangeEvent e) {

			//Liver
			if(ckb_Liver.isSelected())	univ.getContent("Liver").setVisible(true);
			else univ.getContent("Liver").setVisible(false);

			//Portal Vein
			if(ckb_PV.isSelected())	univ.getContent("PV").setVisible(true);
			else univ.getContent("PV").setVisible(false);

			//Hepatic Vein
			if(ckb_HV.isSelected())	univ.getContent("HV").setVisible(true);
			else univ.getContent("HV").setVisible(false);

		}


		//フレームを表示する（ true:表示あり, false:表示なし）
		public void visible(boolean visible) {
			// Thin wrapper over JFrame.setVisible.
			setVisible(visible);
		}
	}

	//ウインドウを指定時間停止する関数
	private static void sleep(int sec){
		// Blocks the calling thread for sec seconds, so 2 becomes 2000 ms. An interrupt prints its
		// message and returns early.
		try {
			Thread.sleep(sec * 1000);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}
	
}
