/*
 * Shows a small window with four coloured check boxes, and the frame itself listens to all of
 * them. Every change event writes the four selection states, joined by dashes, to the ImageJ log.
 */
package dorroTec;

import ij.IJ;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ContentsPanel extends JFrame implements ChangeListener{
	private JCheckBox ckb_Liver;
	private JCheckBox ckb_Tumor;
	private JCheckBox ckb_PV;
	private JCheckBox ckb_HV;
	
	
	
	@SuppressWarnings("javadoc")
	public static void main(String[] args) {
		ContentsPanel frame =new ContentsPanel("Contents");
		frame.setVisible(true);

	}
	
	ContentsPanel(String title){
		setTitle(title);
		// The window opens at screen position (100, 100) with a size of 250 by 250 pixels.
		setBounds(100,100,250,250);	
		// Closing this window disposes only the frame.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		JPanel p = new JPanel();
		p.setBackground(Color.DARK_GRAY);
		int fontSize = 25;
		
		
		ckb_Liver = new JCheckBox("Liver");
		ckb_Liver.setFont(new Font("Arial",Font.BOLD,fontSize));
		ckb_Liver.setForeground(Color.yellow);
		
		ckb_Tumor = new JCheckBox("Tumor");
		ckb_Tumor.setForeground(Color.green);
		ckb_Tumor.setFont(new Font("Arial",Font.BOLD,fontSize));
		
		ckb_PV = new JCheckBox("Portal Vein");
		ckb_PV.setForeground(Color.red);
		ckb_PV.setFont(new Font("Arial",Font.BOLD,fontSize));
		
		
		ckb_HV = new JCheckBox("Hepatic Vein");
		ckb_HV.setForeground(Color.cyan);
		ckb_HV.setFont(new Font("Arial",Font.BOLD,fontSize));
		
				
		ckb_Liver.addChangeListener(this);
		ckb_Tumor.addChangeListener(this);
		ckb_PV.addChangeListener(this);
		ckb_HV.addChangeListener(this);
		
		// With a column count of 0, GridLayout derives the columns from the 4 rows, so the boxes
		// stack in a single column.
		p.setLayout(new GridLayout(4,0));
		p.add(ckb_Liver);
		p.add(ckb_Tumor);
		p.add(ckb_PV);
		p.add(ckb_HV);
		
		Container contentPane = getContentPane();
		contentPane.add(p, BorderLayout.CENTER);
	}

	/**
	 * A ChangeListener on a button is told of every model change, including press and rollover,
	 * not only selection, so one click can log several identical lines.
	 */
	@Override
	public void stateChanged(ChangeEvent e){
		// The order logged is Liver, Tumor, Hepatic Vein, Portal Vein, not the order on screen;
		// for example, Liver and Portal Vein checked gives "true-false-false-true".
		IJ.log(new StringBuilder(String.valueOf(ckb_Liver.isSelected()))
		.append("-").append(ckb_Tumor.isSelected()).append("-")
		.append(ckb_HV.isSelected()).append("-")
		.append(ckb_PV.isSelected())
		.toString());
		
	}

}
