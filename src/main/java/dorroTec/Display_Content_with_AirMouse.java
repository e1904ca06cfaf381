/*
 * Reads three 16-bit sensor values from a serial device and turns the Z value into rotation of a
 * 3D volume view. initialize opens a port whose name is in PORT_NAMES and registers
 * serialPortListner, which decodes six-byte frames into the static volatile fields valX, valY and
 * valZ and answers each frame with one 0x41 byte. main calls initialize, loads and shows the
 * volume, sends the first 0x41, then loops forever easing valZ and rotating the view when the
 * eased value moves far enough. initialize has to succeed before any sendSingleByte call, because
 * it sets output.
 */
package dorroTec;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import ij.IJ;
import ij.ImagePlus;
import ij.plugin.PlugIn;
import ij.process.StackConverter;

import ij3d.Image3DUniverse;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class Display_Content_with_AirMouse implements PlugIn{
	
	SerialPort serialPort;
	/** The port we're normally going to use. */
	private static final String[] PORT_NAMES = { "/dev/tty.usbserial-AE01BCJH",
	 "/dev/tty.usbserial-AE01BCJO", "/dev/ttyUSB0", "COM6" };

	private InputStream input;
	private OutputStream output;
	private static final int TIME_OUT = 2000;
	private static final int DATA_RATE = 57600;
	
	/**
	 * Latest decoded values, written on the serial event thread and read by the main loop;
	 * volatile makes each new value visible across the two threads.
	 */
	private static volatile int valX; 
	private static volatile int valY; 
	private static volatile int valZ; 

	
	public void initialize() 
	{
		CommPortIdentifier portId = null;
		// Scans every port; break leaves only the inner loop, so when several listed names exist,
		// the last one enumerated is used.
		Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
		while (portEnum.hasMoreElements()) 
		{
			CommPortIdentifier currPortId = (CommPortIdentifier) portEnum.nextElement();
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
		try {
			// open waits up to TIME_OUT milliseconds if another owner holds the port.
			serialPort = (SerialPort) portId.open(this.getClass().getName(), TIME_OUT);

			serialPort.setSerialPortParams(DATA_RATE, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			// open the streams
			input = serialPort.getInputStream();
			output = serialPort.getOutputStream();

			serialPort.addEventListener(new serialPortListner());
			// Without this call the listener receives no DATA_AVAILABLE events.
			serialPort.notifyOnDataAvailable(true);

		} 
		catch (Exception e) 
		{
			System.err.println(e.toString());
		}
	}

	/**
	 * This should be called when you stop using the port.
	 * This will prevent port locking on platforms like Linux.
	 */
	public synchronized void close() 
	{
		if (serialPort != null) 
		{
			serialPort.removeEventListener();
			serialPort.close();
		}
	}

	public void sendSingleByte(byte myByte)
	{
		try 
		{
			output.write(myByte);
			output.flush();
		}catch (Exception e) 
		{
			System.err.println(e.toString());
		}
	}

	/**
	 * Handle an event on the serial port. Read the X/Y/Z values and request the next data.
	 */
	public class serialPortListner implements SerialPortEventListener 
	{
		
		public void sendSingleByte(byte myByte)
		{
			try 
			{
				output.write(myByte);
				output.flush();
			}catch (Exception e) 
			{
				System.err.println(e.toString());
			}
		}
		
		public synchronized void serialEvent(SerialPortEvent oEvent) 
		{
			if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) 
			{
				try {
					 
					
					// The handler reads every whole frame of six bytes, three 16-bit values sent high
					// byte first. With fewer, the bytes stay buffered for a later event.
					while(input.available() > 5)
					{
						// 上位バイト・下位バイトの順に16ビット値を読み込む
						int x = input.read()&0xff; 
						// The high byte is shifted up 8 bits and the low byte added: bytes 0x01
						// then 0x2C give 256 + 44 = 300, so each value ranges from 0 to 65535.
						x = x << 8;
						x += input.read()&0xff;
				
						int y = input.read()&0xff; 
						y = y << 8;
						y += input.read()&0xff;
				
						int z = input.read()&0xff; 
						z = z << 8;
						z += input.read()&0xff;
				
						valX = x;
						valY = y;
						valZ = z;
				
						// One 0x41 byte follows each decoded frame, continuing the exchange that
						// main starts with a single 0x41.
						sendSingleByte((byte)0x41);
					}
		             
				} catch (Exception e) {
					System.err.println(e.toString());
				}
			}
			// Ignore all the other eventTypes, but you should consider the other ones.
		}
	}
    
  public static void main(String[] args) {
		
	Display_Content_with_AirMouse airMouse = new Display_Content_with_AirMouse();
	airMouse.initialize();
		

	IJ.run("Image Sequence...", "open=/Users/researcher/Dropbox/LAB/WORK_DB/Research/Medical/"
			+ "20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleData/LiverVolume number=200 "
			+ "starting=1 increment=1 scale=100 file=[] or=[] sort");
	
	ImagePlus imp_Liver = IJ.getImage();
	new StackConverter(imp_Liver).convertToRGB(); //RGBに変換
	

	Image3DUniverse univ = new Image3DUniverse();
	univ.show();
	
	univ.addVoltex(imp_Liver);
	
	
	// The two-second pause comes before the first 0x41, which starts the frame exchange.
	sleep(2);
	airMouse.sendSingleByte((byte)0x41);
	   	
	System.out.println("Serial Communication Started!!");
    
 	int count = 0;
	// Starts from whatever valZ holds now, which is 0 if no frame has arrived yet.
	double valZ_old = valZ;
	double OneDegree = 2* Math.PI/360; 
	double easedVal = valZ;
	double easing = 0.08;
	double valZd = 0;
	double diffZ = 0;
	while (true) {
		
		valZd = valZ-0.5;
		// Exponential easing closes 8% of the gap per pass: with easedVal 0 and valZd 99.5 it
		// becomes 7.96, then about 15.28.
		easedVal += (valZd - easedVal) * easing;
		
		diffZ = easedVal - valZ_old;
		
		// Changes of 2 or less are ignored, and valZ_old moves only when a rotation is applied, so
		// slow drift builds up until it crosses the threshold; a diffZ of 3 turns the view by
		// about 0.0388 radian.
		if (Math.abs(diffZ) > 2) {
			
			// 126度(ラジアン)をセンサ値170に対応させて回転
			univ.rotateX(2.199114857512855 * diffZ / 170);
			valZ_old = easedVal;
			System.out.println("diff");
		}		
			
		System.out.println(valZ + "," + easedVal + "," +  diffZ);
		
	}

}

/**
 * Empty, so the serial setup and display loop run only when the class is started through main.
 */
public void run(String arg) {
	
}


/**
 * Converts seconds to milliseconds; an interruption prints its message and ends the wait early.
 */
private static void sleep(int sec) {
	try {
		Thread.sleep(1000 * sec); // Thread.sleep(msec)
	} catch (InterruptedException e) {
		System.out.println(e.getMessage());
	}
}
}
