// Stand-in for isosurface.SmoothControl of Fiji's 3D Viewer library: smooths surface contents
// (recorded on the content, the stand-in has no triangles), at once or from a "Smooth meshes"
// dialog.
package isosurface;

import ij3d.Content;
import ij3d.Image3DUniverse;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class SmoothControl {
	private final Image3DUniverse univ;

	/** Opens the non-modal "Smooth meshes" dialog; its button smooths every surface content. */
	public SmoothControl(Image3DUniverse univ) {
		this.univ = univ;
		final Dialog dialog = new Dialog(univ.getWindow() != null ? univ.getWindow() : (Frame) null, "Smooth meshes", false);
		dialog.setLayout(new FlowLayout());
		dialog.add(new Label("Iterations"));
		final TextField iterations = new TextField("1", 4);
		dialog.add(iterations);
		Button smooth = new Button("Smooth");
		smooth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					smoothAll(Integer.parseInt(iterations.getText().trim()));
				} catch (NumberFormatException ex) {
					iterations.setText("1");
				}
			}
		});
		dialog.add(smooth);
		Button close = new Button("Close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		dialog.add(close);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dialog.dispose();
			}
		});
		dialog.pack();
		dialog.setVisible(true);
	}

	/** Applies n smoothing iterations to every surface content. */
	public SmoothControl(Image3DUniverse univ, int n) {
		this.univ = univ;
		smoothAll(n);
	}

	/** Applies n smoothing iterations to content c. */
	public SmoothControl(Image3DUniverse univ, Content c, int n) {
		this.univ = univ;
		c.smoothMesh(n);
	}

	private void smoothAll(int n) {
		for (Content c : univ.getContents())
			if (c.getType() == Content.SURFACE) c.smoothMesh(n);
	}
}
