/*
 * Loads the same three liver and vessel stacks into parallel arrays of images, colours and names,
 * meshes them in a 3D viewer with a light grey background and a semi-transparent liver, then opens
 * a vertical checkbox panel built from whatever contents the universe holds. A custom mouse
 * behaviour handles Ctrl+press: it logs the picked content and, for each content hit under the
 * cursor, moves that content's source stack to the matching slice and marks the point. Any other
 * mouse input falls through to the default behaviour. The behaviour and the panel both work
 * through the shared univ field.
 */
package dorroTec;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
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
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.media.j3d.Background;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class DisplaySurface6withPanel implements PlugIn{

	/**
	 * Capacity of the per-section arrays and of the panel's checkbox array; run fills only three
	 * entries.
	 */
	final int NUM_SECTIONS=10; //セクション数
	/**
	 * Each name is also the mesh name used by getContent and HSS_getOriginalImage.
	 */
	String[] secNames= new String[NUM_SECTIONS]; //セクション名
	Image3DUniverse univ = new Image3DUniverse();

	public static void main(String[] args){
		new ImageJ();
		IJ.runPlugIn("dorroTec.DisplaySurface6withPanel","");
	}

	public void run(String arg) {

		ImagePlus[] imp = new ImagePlus[NUM_SECTIONS]; //各セクションのimp。三次元表示後、このvariableはclearします。
		Color3f[] secColors = new Color3f[NUM_SECTIONS]; //各セクションのカラー

		String dataFolder = "/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_display_data_0030";

		// Registered before any mesh exists; the behaviour reads the contents only when a click
		// arrives.
		univ.addInteractiveBehavior(new CustomBehavior(univ)); //To activate mouse click event. 

		//セクション数
		int secNum=0;

		//セクションごと
		//Partal Vein
		IJ.run("Image Sequence...", "open=" + dataFolder + "/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		// secNum advances only after all three arrays are set, so index i in imp, secColors and
		// secNames always describes the same stack.
		imp[secNum] = IJ.getImage(); secColors[secNum]=new Color3f(1.0f,0,0); secNames[secNum]="PV"; secNum++;
		//Hepatic Vein
		IJ.run("Image Sequence...", "open=" + dataFolder + "/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		imp[secNum] = IJ.getImage(); secColors[secNum]=new Color3f(0f,1.0f,1.0f); secNames[secNum]="HV"; secNum++;
		//Liver Volume
		IJ.run("Image Sequence...", "open=" + dataFolder + "/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
		imp[secNum] = IJ.getImage(); secColors[secNum]=new Color3f(1f,0.4f,0.4f); secNames[secNum]="Liver"; secNum++;
		//セクションのimpをカラーに変更
		for(int i=0;i<secNum;++i) new StackConverter(imp[i]).convertToRGB();

		//セクションの数だけ表示
		for(int i=0;i<secNum;++i){
			System.out.println("i=" + i + ":" + secNames[i]);
			univ.addMesh(imp[i],secColors[i],secNames[i],0,new boolean[]{true,true,true},2,true);
			univ.getContent(secNames[i]).setLocked(true);
		}
		//肝臓表示を半透明にする
		univ.getContent("Liver").setTransparency(.75f);
		//PV Stackのz位置を変更
		IJ.selectWindow(univ.HSS_getOriginalImage("PV").getWindow().getTitle());
		// The PV window was selected first, so makePoint(50,50) lands on the PV image. Changing
		// the Liver slice does not select the Liver window.
		univ.HSS_getOriginalImage("PV").setSlice(120);
		IJ.makePoint(50,50);
		univ.HSS_getOriginalImage("Liver").setSlice(40);
		univ.HSS_getOriginalImage("PV").getWindow().setSize(500,400);
		//Smoothing Tool
		new SmoothControl(univ,8);
		//背景色の変更
		Background background = ((ImageCanvas3D)univ.getCanvas()).getBG();
		// Components of 0.95 give a near-white grey.
		background.setColor(new Color3f(0.95f,0.95f,0.95f));
		//Display
		univ.show();
		//univを90°回転
		univ.rotateX(-Math.PI/2);

		//ウインドウの位置と大きさの変更 (universの生成には少し時間がかかるから、universが表示されてから実行すべし)
		univ.getWindow().setLocation(0, 200);
		univ.getWindow().setSize(800, 800);

		//		ContentPanel
		ContentsPanel frame = new ContentsPanel(801,200,100,800);
		// x=801 places the panel just right of the 800-pixel-wide viewer, with the same top (200)
		// and height (800).
		frame.visible(true); 

		//Contentを表示後,各セクションのimpをクリアします
		for(int i=0;i<secNum;++i) imp[i]=null;

	}

	private class CustomBehavior extends InteractiveBehavior {

		/**
		 * Holds the most recent pick and is overwritten on each Ctrl+press.
		 */
		private Content c;
		private Image3DUniverse univ;

		CustomBehavior(Image3DUniverse univ){
			super(univ);
			this.univ=univ;
		}

		public void doProcess(MouseEvent e) {//Mouse eventを検知します(Contorl + click)
			// Only a press with Ctrl held is handled here; a Ctrl release or drag goes to the
			// default behaviour.
			if(e.isControlDown() && e.getID()==MouseEvent.MOUSE_PRESSED){
				int mx = e.getX();
				int my = e.getY();

				// picked contentを取得
				c = univ.getPicker().getPickedContent(mx, my);
				if(c == null){//Contentデータがない場合
					IJ.log("No content exist");}
				else{//Contentデータがある場合
					IJ.log(c.getName() + " is picked");
				}


				// 各contentについて接触点を取得
				for(Content cnt: univ.getContents()){
					// Every content is tested at the same pixel, so overlapping meshes can each
					// log a hit.
					Point3d p = univ.getPicker().getPickPointGeometry(cnt,mx, my);
					if(p == null){
						IJ.log(cnt.getName()+": No point exits at ("+mx+","+my+")");
						continue;
					}
					IJ.log(cnt.getName()+"Picked "+new Point3f(p)+"at ("+mx+","+my+")");
					// x and y truncate and z floors. For example, p=(50.7, 80.2, 40.6) gives x=50,
					// y=80, z=40.
					int x = (int)p.getX(); int y = (int)p.getY(); int z = (int)Math.floor(p.getZ());
					// 指定座標にスライスを移し、ROIを追加
					ImagePlus imp=cnt.HSS_getOriginalImagePlus();
					// Slices are counted from the end of the stack. In a 200-slice stack, z=40
					// selects slice 160.
					imp.setSlice(imp.getStackSize()-z);
					// The window is selected first so that makePoint marks this image and not
					// another one.
					IJ.selectWindow(imp.getWindow().getTitle());
					IJ.makePoint(x, y);
				}
				
				IJ.log("----------------");

			} else {//それ以外のイベントだったら、移動、回転、拡大/縮小を実施します。
				super.doProcess(e);
			}
		}
	}


	//ウインドウを指定時間停止する関数
	private static void sleep(int sec){
		try {
			// Converts seconds to milliseconds. An interrupt prints its message and returns early.
			Thread.sleep(sec * 1000);
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}

	//ImagePlusのウインドウサイズを変更して返します。
	ImagePlus ImagePlusTest(ImagePlus imp){
		// Needs an image that already has a window; the window is resized to 500 by 500 and the
		// same object is returned.
		imp.getWindow().setSize(500,500);
		return imp;
	}

	public  class ContentsPanel extends JFrame implements ChangeListener {

		/**
		 * One box per content, in the universe's iteration order, so the universe may hold at most
		 * NUM_SECTIONS (10) contents.
		 */
		JCheckBox[] cbox = new JCheckBox[NUM_SECTIONS];

		ContentsPanel(int x, int y, int width, int height){
			//ウィンドウの表題を設定する
			setTitle("Contents");
			//ウィンドウの位置、ウィンドウの幅と高さを設定する
			setBounds(x, y, width, height);
			//「閉じる」ボタンでパネルを閉じる
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			//一番外側のJPanel。JCheckBoxをJPanelに乗せる。
			JPanel p = new JPanel();
			// PAGE_AXIS stacks the boxes vertically to fit the narrow 100 by 800 frame.
			p.setLayout(new BoxLayout(p,BoxLayout.PAGE_AXIS));
			p.setBackground(Color.DARK_GRAY);
			
			int fontSize=20;
			//サブコンテンツ
			int count=0;
			// This iteration order fixes which box belongs to which content, and stateChanged
			// relies on the same order.
			Iterator<Content> it = univ.contents();
			while(it.hasNext()){
				Content c = (Content)it.next();
				System.out.println(c.getName());
				cbox[count]=new JCheckBox(c.getName());
				cbox[count].setFont(new Font("Arial",Font.BOLD, fontSize));
				// Each label is drawn in its mesh colour.
				cbox[count].setForeground(Color3ftoColor(c.getColor()));
				cbox[count].setSelected(true);
				cbox[count].addChangeListener(this);
				p.add(cbox[count]); count++;
			}

			//JPanelをJFrameにのせる
			Container contentPane = getContentPane();
			contentPane.add(p, BorderLayout.CENTER);

		}

		/**
		 * Walks the contents in the same order as the constructor, so cbox[count] pairs with the
		 * same content. This also runs on rollover and press events.
		 */
		public void stateChanged(ChangeEvent e) {

			int count=0;
			Iterator<Content> it = univ.contents();
			while(it.hasNext()){
				Content c = (Content)it.next();

				if(cbox[count].isSelected())	univ.getContent(c.getName()).setVisible(true);
				else univ.getContent(c.getName()).setVisible(false);
				count++;
			}

		}

		//フレームを表示する（ true:表示あり, false:表示なし）
		public void visible(boolean visible) {
			setVisible(visible);
		}
		
		//Color3F -> Color 変換
		public Color Color3ftoColor(Color3f col3f){
			// Scales 0–1 to 0–255 with truncation: 0.4 gives 102 and 1.0 gives 255, so the Liver
			// colour (1,0.4,0.4) becomes (255,102,102). Components outside 0–1 give values that
			// Color rejects with IllegalArgumentException.
			int red = (int)(col3f.getX()*255);
			int green = (int)(col3f.getY()*255);
			int blue = (int)(col3f.getZ()*255);
			Color col = new Color(red,green,blue);
			return col;
		}
	}

}
