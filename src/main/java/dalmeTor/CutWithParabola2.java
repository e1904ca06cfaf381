/*
 * Builds a 3D viewer scene for sample folder 38: a liver mesh, a cut-volume mesh and a dilated
 * convex hull of the cut volume, with a parabola point cloud placed over them. main loads and
 * meshes each stack in turn, shows the universe, then adds the points and fixes their position
 * with literal transform values. Each IJ.getImage call reads whatever the preceding IJ.run left
 * active, so reordering the commands changes which stack gets meshed. run opens only the cut
 * volume, builds a coarser point cloud and keeps resetting that cloud's transform in a timed loop.
 */
package dalmeTor;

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

public class CutWithParabola2 implements PlugIn{

	public static void main(String[] args){
		new ImageJ();
		//3Dを準備
		Image3DUniverse univ = new Image3DUniverse();


		//肝臓データ
		IJ.run("Image Sequence...", "open=/Users/labuser/LAB/WORK_Sync/ResearchSync/MedicalSync/20140704_project/parabola/SampleSet/38/Liver number=285 starting=1 increment=1 scale=100 file=[] sort");
		// Slice order is reversed first, so the mesh is built from the flipped stack.
		IJ.run("Reverse");
		ImagePlus image = IJ.getImage();
		new StackConverter(image).convertToGray8();
		// "Liver" is the lookup key for the next two calls; a different name here would make
		// getContent miss it.
		univ.addMesh(image,new Color3f(1f,.4f,.4f),"Liver",0,new boolean[]{true,true,true},2,false);
		univ.getContent("Liver").setLocked(true);
		univ.getContent("Liver").setTransparency(0.75f);


		//切除領域データ
		IJ.run("Image Sequence...", "open=/Users/labuser/LAB/WORK_Sync/ResearchSync/MedicalSync/20140704_project/parabola/SampleSet/38/Cut_Volume number=285 starting=1 increment=1 scale=100 file=[] sort");
		IJ.run("Reverse");
		image = IJ.getImage();
		new StackConverter(image).convertToGray8();
		univ.addMesh(image,new Color3f(0.4f,0.4f,1f),"Cut100",0,new boolean[]{true,true,true},2,false);
		// Locking fixes this mesh while the points are placed later.
		univ.getContent("Cut100").setLocked(true);


		//切除領域の凸包を作り膨張
		IJ.run("Make Convex Hull Vertices Stack...");
		// Dilation applies to the hull stack that the previous command made active, not to the
		// original cut volume.
		IJ.run("Morphology3D","operation=Dilate radius(in=1 iterations=1");
		image = IJ.getImage();
		new StackConverter(image).convertToGray8();

		//膨張した領域を3Dに追加
		univ.addMesh(image,new Color3f(1f,.0f,.0f),"Cut100CH",0,new boolean[]{true,true,true},2,false);
		// The hull content is held in c because main resets its transform after the points are
		// placed.
		Content c = univ.getContent("Cut100CH");
		c.setLocked(true);


		//スムージング
		new SmoothControl(univ,8);

		//背景の色を0.95で白くする
		Background background = ((ImageCanvas3D) univ.getCanvas()).getBG();
		background.setColor(new Color3f(0.95f,0.95f,0.95f));

		//3D表示
		univ.show();

		//向きをz軸方向へ
		univ.rotateX(-Math.PI/2);

		//パラボラを作る
		Parabola parabola = new Parabola();
		// These coefficients go only to this class's main; run uses 0.02 for both.
		parabola.Set(0.017544, 0.017241);

		//PointListを作成(Parabolaクラス)
		List<Point3f> plist = parabola.GetPoints(-150, 150,   -150, 150,-150, 150,   2, 2, 2);


		//PointListをCustomMeshに放り込む
		CustomPointMesh cm = new CustomPointMesh(plist);
		// Added under the name "points", so it is separate content from the three image meshes.
		Content c_pt = univ.addCustomMesh(cm,"points");

        cm.setPointSize(3f);
        cm.setColor(new Color3f(0f, 1.0f, 0f));

        c_pt.setTransparency(0.8f);


        //座標を変更する
    	c_pt.setTransform(-0.05235987755982988, -0.29670597283903605, 0.6806784082777885,  +66,+160,+150);
    	c.setTransform(0,0,0,0,0,0);

	}

	public void run(String arg) {
		//3Dを準備
		Image3DUniverse univ = new Image3DUniverse();
		// Here the universe is shown before any data is loaded, the reverse of main's order.
		univ.show();

		//切除領域データ
		IJ.run("Image Sequence...", "open=/Network/Servers/fileserver.example/Users/student/data/SampleSet/38/Cut_Volume number=285 starting=1 increment=1 scale=100 file=[] sort");


        //パラボラを作る
		Parabola parabola = new Parabola();
		parabola.Set(0.02, 0.02);

		//PointListを作成(Parabolaクラス)
		List<Point3f> plist = parabola.GetPoints(-150, 150,   -150, 150,-150, 150,   2, 2, 2);


		//PointListをCustomMeshに
		CustomPointMesh cm = new CustomPointMesh(plist);
		Content c_pt = univ.addCustomMesh(cm,"points");

		cm.setPointSize(2f);
        cm.setColor(new Color3f(0f, 1.0f, 0f));
        // Transparency 0.8 keeps the points visible, as in main.
        c_pt.setTransparency(0.8f);


        //slice実験
        for(int i=0;i<10;i++){
	        // All ten passes apply the same zero transform; the printed index and the
	        // Etc.sleep(2.0) call mark each pass.
	        c_pt.setTransform(0,0,0,0,0,0);

	        System.out.println("i="+i);
	        Etc.sleep(2.0);
        }
	}


}
