package sylaDor;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;

import isosurface.SmoothControl;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

import toxi.geom.Quaternion;

/**
 * ImageJ plugin class whose main loads three image stacks, shows them as meshes and turns the 3D
 * universe using quaternion packets read from an MPU6050 over serial.
 */
public class K_Display_Content_with_MPU6050andButton  implements
PlugIn{

		// set the serial port name in order to automatise its finding
		static SerialPort port;
		private static final String[] PORT_NAMES = { "/dev/tty.usbserial-AH01ASTS", "/dev/ttyUSB0", "COM6" };
		private InputStream input;
		private OutputStream output;
		private static final int TIME_OUT = 2000;
		private static final int DATA_RATE = 57600;

		//* valX, valY, valZ are variable of x,y,z axis for accelerometer.
		//* valX_prev, valY_prev, valZ_prev are previous x,y,z.
		//* valXd, valYd, valZd are double of degree
		private static int valX=0, valX_prev=0,valY=0, valY_prev=0, valZ=0, valZ_prev=0;
		private static double valXd=0,valXd_prev=0, valYd=0,valYd_prev=0, valZd=0,valZd_prev=0;
		private static final double rad_th=0.628;

		/**
		 * Packet layout: '$', 2, four 16-bit quaternion values in bytes 2 to 9, button states in
		 * bytes 10 and 11, '\r' and '\n' at 14 and 15. Bytes 12 and 13 are not read.
		 */
		private static char[] teapotPacket = new char[16]; // InvenSense Teapot packet, size is 16 to receive
		private static int serialCount = 0; // current packet byte position
		int aligned = 0;
		static long interval = 0;

		//*for MPU6050
		double[] q = new double[4];
		static Quaternion quat = new Quaternion(1,0,0,0);
		static float[] gravity = new float[3]; // [x, y, z]            gravity vector
		static float[] euler = new float[3]; // [psi, theta, phi]    Euler angle container
		static float[] ypr = new float[3]; // [yaw, pitch, roll]   yaw/pitch/roll container and gravity vector
		static int button1;
		static int button2;

		public void initialize()
		{
			// CommPortIdentifier identifier to initialise serial port for cummunication with arduino
			CommPortIdentifier portId = null;
			Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();

            //*First, Find an instance of serial port as set in PORT_NAMES.
			while (portEnum.hasMoreElements())
			{
				CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
				for (String portName : PORT_NAMES)
				{
					// The break leaves only the inner loop, so the last matching port in the
					// enumeration is used.
					if (currPortId.getName().equals(portName))
					{
						portId = currPortId;
						break;
					}
				}
			}
			// This returns with port and streams unset. Later sendSingleByte calls then end in its
			// catch block.
			if (portId == null)
			{
				System.out.println("Could not find COM port.");
				return;
			}
			else System.out.println("Found your Port");

			//*Secondly, Connect to the serial port by set the port parameters:
			try
			{
				//*serial port data rate and port allocation(exclusive ownership)
				port = (SerialPort) portId.open(this.getClass().getName(),TIME_OUT);
				// These settings must match the device's 57600 baud, 8N1 serial configuration.
				port.setSerialPortParams(DATA_RATE,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);

				// open the input and output streams
				input = port.getInputStream();
				output = port.getOutputStream();

				// Add event listeners that add the listener to the port
				port.addEventListener(new serialPortListner());
				// Notify the listener when data is available
				port.notifyOnDataAvailable(true);
				// This is sent after the listener is registered, so the first reply reaches
				// serialEvent.
				sendSingleByte((byte) 114);
			}
			catch (Exception e)
			{
				System.err.println(e.toString());
			}
		}

		// Removes the listener and closes the serial port.
		public synchronized void close()
		{
			// Does nothing if initialize never opened a port.
			if (port != null)
			{
				port.removeEventListener();
				port.close();
			}
		}

		// Send single byte to the serial port
		public void sendSingleByte(byte myByte)
		{
			try
			{
				// Write byte/data to the port
				output.write(myByte);
				output.flush();
			}
			catch (Exception e)
			{
				System.err.println(e.toString());
			}
		}

		/**
		 * Fills the static quat, gravity, ypr and button fields that the main loop polls.
		 */
		public class serialPortListner implements SerialPortEventListener
		{
			// Send single byte to the serialport
			public void sendSingleByte(byte myByte)
			{
				try
				{
					// write byte
					output.write(myByte);
					output.flush();
				}
				catch (Exception e)
				{
					System.err.println(e.toString());
				}
			}
			//*serial port event and handles thru Teapot Package -> InvenSense
			public synchronized void serialEvent(SerialPortEvent oEvent)
			{
				// DATA_AVAILABLE shows data is available at the input stream.
				if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE)
				{
					try
					{
						// This marks the last data arrival. Main resends the start byte once this
						// is more than 1000 ms old.
						interval=System.currentTimeMillis();
						while (input.available() > 0)
						{
							int ch = input.read();

							// Any '$' byte, including one inside the payload, restarts the packet
							// at position 0.
							if (ch == '$') serialCount = 0;
							// Decoding starts only after four header and trailer checks pass in a
							// row. Any mismatch resets the count to zero.
							if (aligned < 4) // make sure we are properly aligned on a 16-byte packet
							{
								if (serialCount == 0)
								{
									if (ch == '$') aligned++;
									else aligned = 0;
								}
								else if (serialCount == 1)
								{
									if (ch == 2) aligned++;
									else aligned = 0;
								}
								else if (serialCount == 14)
								{
									if (ch == '\r') aligned++;
									else aligned = 0;
								}
								else if (serialCount == 15)
								{
									if (ch == '\n') aligned++;
									else aligned = 0;
								}
								++serialCount;
								if (serialCount == 16) serialCount = 0;
								continue;
							}
							// Once aligned, bytes are stored only after a '$' has opened a packet.
							if (serialCount > 0 || ch == '$')
							{
								teapotPacket[serialCount++] = (char) ch;
								if (serialCount == 16)
								{
									serialCount = 0;
									// Each value is a big-endian 16-bit word scaled so that 16384
									// means 1.0. For example, bytes 0x40,0x00 give 16384/16384 =
									// 1.0.
									q[0] = ((teapotPacket[2] << 8) | teapotPacket[3]) / 16384.0f;
									q[1] = ((teapotPacket[4] << 8) | teapotPacket[5]) / 16384.0f;
									q[2] = ((teapotPacket[6] << 8) | teapotPacket[7]) / 16384.0f;
									q[3] = ((teapotPacket[8] << 8) | teapotPacket[9]) / 16384.0f;

									for (int i = 0; i < 4; i++)
									{
										// Words are read unsigned, so values run from 0 to just
										// under 4. Values of 2 or more are negative in two's
										// complement. For example, 0xC000 gives 3.0, which becomes
										// -1.0.
										if (q[i] >= 2) q[i] = -4 + q[i];
									}
									quat.set((float) q[0], (float) q[1], (float) q[2], (float) q[3]);
									// set our toxilibs quaternion to new data
									synchronized (ypr) {
									// Get gravity vector
									gravity[0] = (float) (2 * (q[1] * q[3] - q[0] * q[2]));
									gravity[1] = (float) (2 * (q[0] * q[1] + q[2] * q[3]));
									gravity[2] = (float) (q[0] * q[0] - q[1] * q[1] - q[2] * q[2] + q[3] * q[3]);
									// Get yaw/pitch/roll
									// psi
									euler[0] = (float) Math.atan2(2 * q[1] * q[2] - 2 * q[0] * q[3], 2 * q[0] * q[0] + 2 * q[1] * q[1] - 1);
									// theta
									euler[1] = (float) -Math.asin(2 * q[1] * q[3] + 2 * q[0] * q[2]);
									// phi
									euler[2] = (float) Math.atan2(2 * q[2] * q[3] - 2 * q[0] * q[1], 2 * q[0] * q[0] + 2 * q[3] * q[3] - 1);

									// yaw: (about Z axis)
									ypr[0] = (float) Math.atan2(2 * q[1] * q[2] - 2 * q[0] * q[3], 2 * q[0] * q[0] + 2 * q[1] * q[1] - 1);
									// pitch: (nose up/down, about Y axis)
									ypr[1] = (float) Math.atan(gravity[0] / Math.sqrt(gravity[1] * gravity[1] + gravity[2] * gravity[2]));
									// roll: (tilt left/right, about X axis)
									ypr[2] = (float) Math.atan(gravity[1] / Math.sqrt(gravity[0] * gravity[0] + gravity[2] * gravity[2]));
									}

									// The main loop treats a value of 1 as pressed.
									button1=teapotPacket[10];
									button2=teapotPacket[11];
								}
							}
						}
                    }
					catch (Exception e)
					{
					System.err.println(e.toString());
					}
				}
			}
		}

		// Loads the volumes, shows them in 3D and rotates them with the sensor data.
		public static <Vector3f> void main(String[] args) {
			new ImageJ();

			IJ.run("Image Sequence...", "open=/Users/user/Documents/DICOM_IMG/20131028_\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
			ImagePlus imp_PV = IJ.getImage();

			IJ.run("Image Sequence...", "open=/Users/user/Documents/DICOM_IMG/20131028_\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
			ImagePlus imp_HV = IJ.getImage();

			IJ.run("Image Sequence...", "open=/Users/user/Documents/DICOM_IMG/20131028_\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
			ImagePlus imp_Liver = IJ.getImage();

			StackConverter conv = new StackConverter(imp_PV);
			conv.convertToRGB();

			conv = new StackConverter(imp_HV);
			conv.convertToRGB();

			conv = new StackConverter(imp_Liver);
			conv.convertToRGB();

			//*Start Image3D
			Image3DUniverse univ = new Image3DUniverse();

			Content c_PV = univ.addMesh(
					imp_PV,
					new Color3f(1.0f, 0f, 0f),
					"name",
					0,
					new boolean[] { true, true, true },
					2,
					true);
			c_PV.setLocked(true);

			Content c_HV = univ.addMesh(
					imp_HV,
					new Color3f(0f, 1.0f, 1.0f),
					"HV",
					0,
					new boolean[] { true, true, true },
					2,
					true);
			c_HV.setLocked(true);
			IJ.log("getname:"+c_HV.getName());

			Content c_Liver = univ.addMesh(
					imp_Liver,
					new Color3f(1.0f, 1.0f, 0f),
					"Liver",
					0,
					new boolean[] { true, true, true },
					2,
					true);
			c_Liver.setLocked(true);

			SmoothControl smooth = new SmoothControl(univ,8);
			c_Liver.setTransparency(0.75f);

			univ.show();

			int count=0;
			double OneDegree = Math.PI/180.0;
			K_Display_Content_with_MPU6050andButton airMouse = new K_Display_Content_with_MPU6050andButton();
			airMouse.initialize();
			// The button 2 reset below repeats this base rotation.
			univ.rotateX(-Math.PI/2);
			double radX=0,radX_prev=0,radX_diff=0;
			double radY=0,radY_prev=0,radY_diff=0;
			double radZ=0,radZ_prev=0,radZ_diff=0;

			while (true) {
			     float[] axis = quat.toAxisAngle();
			     IJ.log("ypr[2]:"+ypr[2]*180/Math.PI +", ypr[0]:" +ypr[0]*180/Math.PI +", ypr[1]"+ypr[1]*180/Math.PI);
			     synchronized (ypr) {
			     radX_prev=radX;
			     // The gravity z sign tells whether the sensor is upside down. Roll is mapped into
			     // 0..2π so wrap can be detected. For example, gravity z < 0 with ypr 0.3 gives π
			     // - 0.3.
			     if(gravity[2]>=0 && ypr[2]<0)
			     {
			    	 radX=2*Math.PI+ypr[2];
			     }
			     else if(gravity[2]<0 && ypr[2]>=0)
			     {
			    	 radX=Math.PI-ypr[2];
			     }
			     else if(gravity[2]<0 && ypr[2]<0)
			     {
			    	 radX=Math.PI-ypr[2];
			     }
			     else  radX=ypr[2];
			     // take the shorter way around the circle
			     radX_diff=(radX-radX_prev);
			     if(radX_diff>=0)
			     {
			    	 if(Math.abs(radX_diff)>Math.abs(radX_diff-2*Math.PI))
			    	 {
			    		 radX_diff=radX_diff-2*Math.PI;
			    	 }
			     }
			     else
			     {
			    	 // For example, a previous angle of 6.2 and a current angle of 0.1 give a
			    	 // difference of -6.1, which becomes +0.18.
			    	 if(Math.abs(radX_diff)>Math.abs(radX_diff+2*Math.PI))
			    	 {
			    		 radX_diff=radX_diff+2*Math.PI;
			    	 }
			     }
			     // X is negated here, while Y is negated at its rotateZ call.
			     radX_diff=-radX_diff;

			     radY_prev=radY;
			     if(gravity[2]>=0 && ypr[1]<0)
			     {
			    	 radY=2*Math.PI+ypr[1];
			     }
			     else if(gravity[2]<0 && ypr[1]>=0)
			     {
			    	 radY=Math.PI-ypr[1];
			     }
			     else if(gravity[2]<0 && ypr[1]<0)
			     {
			    	 radY=Math.PI-ypr[1];
			     }
			     else  radY=ypr[1];
			     radY_diff=(radY-radY_prev);
			     if(radY_diff>=0)
			     {
			    	 if(Math.abs(radY_diff)>Math.abs(radY_diff-2*Math.PI))
			    	 {
			    		 radY_diff=radY_diff-2*Math.PI;
			    	 }
			     }
			     else
			     {
			    	 if(Math.abs(radY_diff)>Math.abs(radY_diff+2*Math.PI))
			    	 {
			    		 radY_diff=radY_diff+2*Math.PI;
			    	 }
			     }

			     radZ_prev=radZ;
			     // Yaw is moved from (-π, π] to [0, 2π). For example, -0.5 becomes 5.78.
			     if(ypr[0]>=0)
			     {
			    	 radZ=ypr[0];
			     }
			     else
			     {
			    	 radZ=2*Math.PI+ypr[0];
			     }
			     radZ_diff=(radZ-radZ_prev);
			     if(radZ_diff>=0)
			     {
			    	 if(Math.abs(radZ_diff)>Math.abs(radZ_diff-2*Math.PI))
			    	 {
			    		 radZ_diff=radZ_diff-2*Math.PI;
			    	 }
			     }
			     else
			     {
			    	 if(Math.abs(radZ_diff)>Math.abs(radZ_diff+2*Math.PI))
			    	 {
			    		 radZ_diff=radZ_diff+2*Math.PI;
			    	 }
			     }


			     }
			     IJ.log("radX:"+radX +", radY:"+radY+", radZ:"+radZ);
			     IJ.log("axis[0]:" +axis[0] +", axis[1]:"+axis[1] + ", axis[2]:"+axis[2] +", axis[3]:"+axis[3]);

			    // Steps larger than 0.628 rad (about 36°) per tick are dropped. This includes the
			    // first jump away from zero when data starts.
			    if( Math.abs(radX_diff)<=rad_th)
			    {
			    	univ.rotateX(radX_diff);
			    }
			    if( Math.abs(radY_diff)<=rad_th)
			    {
			    	// Roll drives X, pitch drives Z and yaw drives Y, matching the -π/2 X rotation
			    	// applied at start.
			    	univ.rotateZ(-radY_diff);
			    }
			    if( Math.abs(radZ_diff)<=rad_th)
			    {
			    	univ.rotateY(radZ_diff);
			    }
			    Vector3d test =new Vector3d(-axis[1],-axis[3],axis[2]);
			    if(axis[0] != 0)
			    {
			      float angle  = axis[0];
			    }
			    // Button 1 re-shows the universe and reconnects the serial port
			    if(button1==1)
			    {
					univ.show();
					airMouse.close();
					airMouse.initialize();
			    }
			    // This repeats with no sleep for as long as the listener keeps button2 at 1.
			    while(button2==1)
			    {
			    	 univ.resetView();
			    	 univ.rotateX(-Math.PI/2);

			    }
			    // resend the start byte when no data has arrived for a second
				if(System.currentTimeMillis()-interval>1000)
				{
					airMouse.sendSingleByte((byte)114);
					interval=System.currentTimeMillis();
				}
				// Each loop pass takes about 10 ms, and the thresholds above apply per pass.
				sleep(10);

			}

		}

		// The plugin calling function.
		public void run(String arg) {}

		// For general purpose sleep function
		private static void sleep(int msec)
		{
			try
			{
				Thread.sleep(msec);
			}
			catch (InterruptedException e)
			{
				System.out.println(e.getMessage());
			}
		}
	}
