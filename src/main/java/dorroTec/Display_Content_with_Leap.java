/*
 * Loads three image stacks, builds a 3D scene with one surface mesh per stack, then rotates the
 * scene forever from the orientation of the first hand the Leap Motion controller reports. The
 * main loop polls the controller, turns hand pitch and roll into degrees and ignores moves under a
 * 5-degree dead band. It applies the change since the last accepted angles as rotations about Z
 * and X. Separately, initialize() can open a serial port, after which a listener decodes six-byte
 * packets into three static 16-bit values and answers each one; close() releases the port.
 */
package dorroTec;

import com.leapmotion.leap.Controller;
import com.leapmotion.leap.Frame;
import com.leapmotion.leap.Hand;
import com.leapmotion.leap.Vector;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;

import isosurface.SmoothControl;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.vecmath.Color3f;

public class Display_Content_with_Leap implements PlugIn
{
	
	/**
	 * Stays null until initialize() opens a port, which is why close() checks it.
	 */
	SerialPort serialPort;
	// The port we're normally going to use.
	private static final String PORT_NAMES[] = { "/dev/tty.usbserial-AE01BCJH", // Mac OS X
			"/dev/ttyUSB0", // Linux
			"COM6", // Windows
	};
	private InputStream input;
	private OutputStream output;
	/** Milliseconds to block while waiting for port open */
	private static final int TIME_OUT = 2000;
	/** Default bits per second for COM port. */
	private static final int DATA_RATE = 57600;
	/**
	 * Static, so every instance and the serial event thread share one set; after a packet each
	 * holds 0 to 65535.
	 */
	private static int valX = 0;
	private static int valY = 0;
	private static int valZ = 0;

	
	/**
	 * Every reported port is scanned, and the last one whose name matches PORT_NAMES wins, since
	 * the break leaves only the name loop. With no match it returns with the port and both streams
	 * still null. Any exception while opening is printed, and fields already set keep their
	 * values.
	 */
	public void initialize()
	{
		CommPortIdentifier portId = null;
		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();

		// First, Find an instance of serial port as set in PORT_NAMES.
		while (portEnum.hasMoreElements())
		{
			CommPortIdentifier currPortId = (CommPortIdentifier) portEnum
					.nextElement();
			for (String portName : PORT_NAMES)
			{
				if (currPortId.getName().equals(portName))
				{
					portId = currPortId;
					break;
				}
			}
		}
		if (portId == null)
		{
			System.out.println("Could not find COM port.");
			return;
		}
		System.out.println("Found your Port");
           
		// open() waits up to TIME_OUT, 2000 ms, for the port to become free.
		try
		{
			// open serial port, and use class name for the appName.
			serialPort = (SerialPort) portId.open(this.getClass().getName(),
					TIME_OUT);

			// set port parameters
			serialPort.setSerialPortParams(DATA_RATE,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);

			// open the streams
			input = serialPort.getInputStream();
			output = serialPort.getOutputStream();

			// The listener is registered before data notification is enabled, so data events have
			// a receiver from the first one on.
			serialPort.addEventListener(new serialPortListner());
			serialPort.notifyOnDataAvailable(true);

		}
		catch (Exception e)
		{
			System.err.println(e.toString());
		}
	}
	
	/**
	 * This should be called when you stop using the port. This will prevent
	 * port locking on platforms like Linux.
	 */
	public synchronized void close()
	{
		if (serialPort != null)
		{
			serialPort.removeEventListener();
			serialPort.close();
		}
	}
	
	/**
	 * Flushes after each byte so it leaves at once; a failed write, or a null stream when no port
	 * was opened, is printed and not rethrown.
	 */
	public void sendSingleByte(byte myByte)
	{
		try
		{
			output.write(myByte);
			output.flush();
		}
		catch (Exception e)
		{
			System.err.println(e.toString());
		}
	}

	public class serialPortListner implements SerialPortEventListener
	{
		public void sendSingleByte(byte myByte)
		{
			try
			{
				output.write(myByte);
				output.flush();
			}
			catch (Exception e)
			{
				System.err.println(e.toString());
			}
		}
		/**
		 * Only DATA_AVAILABLE events are handled. Every complete six-byte packet already buffered
		 * is decoded, and a partial packet waits for a later event. Each value is read high byte
		 * first and masked with 0xff so it stays unsigned: bytes 0x01, 0x2C give (1 << 8) + 44 =
		 * 300.
		 */
		public synchronized void serialEvent(SerialPortEvent oEvent)
		{
			if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE)
			{
				try
				{
					while (input.available() > 5){  // three 16-bit values, so 6 bytes are required
						valX = (input.read() & 0xff);
						valX = (valX << 8);
						valX = valX + (input.read() & 0xff);
						
						valY = (input.read() & 0xff);
						valY = (valY << 8);
						valY = valY + (input.read() & 0xff);
						
						valZ = (input.read() & 0xff);
						valZ = (valZ << 8);
						valZ = valZ + (input.read() & 0xff);
						// One 'A' byte goes back to the sender after each decoded packet.
						sendSingleByte((byte) 'A');  
					
					}
				}
				catch (Exception e)
				{
					System.err.println(e.toString());
				}
			}
		}
	}

	
    public Display_Content_with_Leap(){}
    
    
    /**
     * main
     * @param args 
     */
    public static void main(String[] args)
    {
        new ij.ImageJ();                
        
        //load image
        IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
        // IJ.getImage() returns the active image, which is the stack the preceding IJ.run just
        // opened, so each pair must stay in this order.
        ImagePlus imp_PV = IJ.getImage();
        IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
        ImagePlus imp_HV = IJ.getImage();
        IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_CaseA/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
        ImagePlus imp_Liver = IJ.getImage();   
           
        
        new StackConverter(imp_PV).convertToRGB();        
        new StackConverter(imp_HV).convertToRGB();        
        new StackConverter(imp_Liver).convertToRGB();        
        
        //display universe with contents
        Image3DUniverse univ = new Image3DUniverse();
        
        //PV
        Content c_PV = univ.addMesh(imp_PV,
                                    new Color3f(1f, 0f, 0f),
                                    "name",
                                    0,
                                    new boolean[] {true, true, true}, 2, true);        
        c_PV.setLocked(true);
      
        //HV
        Content c_HV = univ.addMesh(imp_HV,
                                    new Color3f(0f, 1f, 1f),
                                    "HV",
                                    0,
                                    new boolean[] {true, true, true}, 2, true);         
        c_HV.setLocked(true);
        IJ.log("getname:" + c_HV.getName());
        
        //Liver
        Content c_Liver = univ.addMesh(imp_Liver,
                                    new Color3f(1f, 1f, 0f),
                                    "Liver",
                                    0,
                                    new boolean[] {true, true, true}, 2, true);         
        c_Liver.setLocked(true);
        
        
        new SmoothControl(univ, 8);

        
        
        //content setting
        c_Liver.setTransparency(0.75f);
        
        //canvas setting(background)
        ImageCanvas3D canvas = (ImageCanvas3D)univ.getCanvas();        
        canvas.getBG();
        
        
        univ.show();
        
        // The window exists only after show(), so it is placed and sized afterwards.
        univ.getWindow().setLocation(0,200);
        univ.getWindow().setSize(800,800);

        
        
         int count = 0;
         double OneDegree =  Math.PI / 180d;
         double diffRoll;
         double diffPitch;
         double diffYaw;
         
         double pitch;
         double roll;
         double yaw;

         // Last accepted angles in degrees; starting at 0, the first hand seen is measured against
         // 0 in each axis.
         double pitch_prev = 0;
         double roll_prev = 0;
         double yaw_prev = 0;
         
         //drawing with ease
         double easedValPitch = 0;
         double easedValRoll = 0;
         double easedValYaw = 0;         
         double easing = 0.3;
         
        
        // Create a controller
        Controller controller = new Controller();

        
        //rotate with static hand
        univ.rotateX(-Math.PI/2);

        
        int hangup_count = 0;
        // Never exits; each pass turns the change in hand angles into an incremental rotation of
        // the universe.
        while (true)
        {
            // Get the most recent frame
            Frame frame = controller.frame();                        
            
            // Normal operation
            if (!frame.hands().isEmpty())
            {
            
                // Get the first hand
                Hand hand = frame.hands().get(0);

                // Get the hand's normal vector and direction
                Vector normal = hand.palmNormal();
                // Pitch and yaw come from the pointing direction, roll from the palm normal; the
                // library gives radians, converted to degrees below.
                Vector direction = hand.direction();          
                                
                //not ease
                pitch = Math.toDegrees(direction.pitch());
                roll = Math.toDegrees(normal.roll());
                yaw = Math.toDegrees(direction.yaw());
                         
            }
            else{
                  // With no hand in view the angles are held, so every difference is zero and the
                  // view stays still.
                  pitch = pitch_prev;
                  roll = roll_prev;
                  yaw = yaw_prev;
 
            }
            
            
            //ignore changes below the threshold
            double angle_th = 5;
            // If all three axes moved under 5 degrees, the reading is dropped but the reference is
            // kept, so slow drift adds up: pitch readings 0, 3, 6 are dropped at 3 and taken at 6.
            // One axis reaching 5 degrees lets all three update.
            if ( Math.abs(pitch - pitch_prev) < angle_th && Math.abs(roll - roll_prev) < angle_th && Math.abs(yaw - yaw_prev) < angle_th ) {
                 
                 pitch = pitch_prev;
                 roll = roll_prev;
                 yaw = yaw_prev;
                 
            }
            
                 // Differences are applied because each rotate call adds to the current view:
                 // diffPitch 6 and diffRoll 2 give about -0.105 rad about X and -0.035 rad about
                 // Z.
                 diffPitch = pitch - pitch_prev;
                 diffRoll = roll - roll_prev;
                 diffYaw = yaw - yaw_prev;
            
            //move image
            univ.rotateZ(-diffRoll * OneDegree);
            univ.rotateX(-diffPitch * OneDegree);
            

            //keep current angle
                pitch_prev = pitch;
                roll_prev = roll;
                yaw_prev = yaw;                
        
        }        
        
    }




    /**
     * sleep
     * @param msec 
     */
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


    /**
     * PlugIn entry point; does nothing.
     * @param arg 
     */
    @Override
    public void run(String arg) 
    {
    }




}
