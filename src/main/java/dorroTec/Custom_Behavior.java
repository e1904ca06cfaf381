/*
 * Builds a 5 by 5 quad in the z = 0 plane and a right triangle with legs of 10 at z = 3, then adds
 * both to a 3D universe. It installs a behaviour for Ctrl plus mouse press that logs which content
 * lies under the cursor. For every content it also logs the picked geometry point, or a message
 * that there is none. All other mouse events go on to the default processing.
 */
package dorroTec;

import customnode.CustomQuadMesh;
import customnode.CustomTriangleMesh;

import ij.IJ;
import ij.ImageJ;
import ij.plugin.PlugIn;

import ij3d.Content;
import ij3d.Image3DUniverse;
import ij3d.behaviors.InteractiveBehavior;

import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class Custom_Behavior implements PlugIn {

	/**
	 * W and H are the quad's side lengths; the triangle doubles them.
	 */
	private static final float W=5;
	private static final float H=5;
	private Image3DUniverse univ;

	@SuppressWarnings("javadoc")
	public static void main(String[] args) {
		ImageJ ij = new ImageJ();
		IJ.runPlugIn("dorroTec.Custom_Behavior","");

	}

	@Override
	public void run(String arg) {
		ArrayList<Point3f> pts= new ArrayList<Point3f>();
		pts.add(new Point3f(0,0,0));
		pts.add(new Point3f(W,0,0));
		pts.add(new Point3f(W,H,0));
		pts.add(new Point3f(0,H,0));
		ArrayList<Point3f> pts2= new ArrayList<Point3f>();
		pts2.add(new Point3f(0,0,3));
		pts2.add(new Point3f(W*2,0,3));
		pts2.add(new Point3f(W*2,H*2,3));
		CustomQuadMesh cqm = new CustomQuadMesh(pts);
		CustomTriangleMesh cqm2= new CustomTriangleMesh(pts2);
		univ = new Image3DUniverse();

		univ.show();
		Content c =univ.addCustomMesh(cqm,"quad");
		c.setColor(new Color3f(1,0,0));
		// The content is registered under the name "traiangle" exactly as spelled; any lookup by
		// name must use it.
		univ.addCustomMesh(cqm2,"traiangle");
		cqm2.setColor(new Color3f(0,0,1));
		
		univ.addInteractiveBehavior(new CustomBehavior(univ));
	}
	
	private static void sleep(int sec){
		try{
			Thread.sleep(sec*1000);
		}catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
	}
	
	private class CustomBehavior extends InteractiveBehavior{
		private Content c;
		private Image3DUniverse univ;
		CustomBehavior(Image3DUniverse univ){
			super(univ);
			this.univ = univ;
		}

		@Override
		public void doProcess(MouseEvent e) {
			// Ctrl + mouse press reports the picked content and points
			if((e.isControlDown()) && (e.getID() == MouseEvent.MOUSE_PRESSED)) {
				int mx = e.getX();
				int my = e.getY();
				// c is overwritten on every handled press and keeps the last pick, which may be
				// null.
				c = this.univ.getPicker().getPickedContent(mx, my);
				if(c == null) {
					IJ.log("No content exist");
				}else {
					IJ.log(new StringBuilder(String.valueOf(c.getName())).append(" is picked").toString());
				}
				
				for(Content cnt : univ.getContents()) {
					// Each content is tested on its own at the same screen position, so
					// overlapping contents can each report a point.
					Point3d p = univ.getPicker().getPickPointGeometry(cnt, mx, my);
					if(p!=null) {
						IJ.log(new StringBuilder("Picked ").append(new Point3f(p)).append("at (").append(mx).append(",").append(my).append(")").toString());
					}else {
						IJ.log(new StringBuilder(String.valueOf(cnt.getName())).append(": No point exits at (").append(mx).append(",").append(my).append(")").toString());
						
					}
				}
				// Returning here keeps the default processing from also receiving the Ctrl press.
				return;
			}
			super.doProcess(e);
		}
	}
}
