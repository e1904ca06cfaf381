// Stand-in for ij3d.ImageWindow3D of Fiji's 3D Viewer library: a plain AWT window holding the
// universe's canvas.
package ij3d;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class ImageWindow3D extends Frame {
	ImageWindow3D(String title, ImageCanvas3D canvas) {
		super(title);
		setLayout(new BorderLayout());
		add(canvas, BorderLayout.CENTER);
		pack();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}
}
