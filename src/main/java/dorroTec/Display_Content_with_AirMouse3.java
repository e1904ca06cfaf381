/*
 * Reads a three-axis stick controller over a serial port and turns its tilt into rotation of a 3D
 * view of three volumes loaded as meshes. main starts ImageJ and calls initialize, which finds and
 * opens the port and registers the listener. main then builds the meshes and sends one read byte.
 * The listener thread decodes each six-byte frame into the static valX/valY/valZ, increments
 * frameCount and answers with another read byte, so frames keep coming. The main loop polls those
 * fields every 70 ms and maps each deflection to a stepped rotation. It resends the read byte when
 * frameCount has not changed for more than ten passes.
 */
package dorroTec;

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
import ij3d.ImageCanvas3D;

import isosurface.SmoothControl;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

import javax.media.j3d.Background;
import javax.vecmath.Color3f;

public class Display_Content_with_AirMouse3 implements PlugIn {
    SerialPort serialPort;
    private static final String PORT_NAMES[] = { 
        "/dev/tty.usbserial-AE01BCJH", // for Mac
        "/dev/ttyUSB0",
        "COM6",  //  for Windows
    };
    private InputStream input;	//シリアル通信から受け取ったデータ
    private OutputStream output;	//シリアル通信に送信するデータ
    private static final int TIME_OUT = 2000; //ポートを占拠する時間（ミリ秒）
    private static final int DATA_RATE = 57600;  //シリアルポートボーレート（適宜変更）
    
    
    /**
     * Latest decoded stick values. They are written by the listener thread and read by main
     * without a lock. main seeds all three with the offset, so the first passes see zero
     * deflection.
     */
    private static int valX, valY, valZ;

    /** Number of whole frames read so far, written by the serial event thread. */
    private static volatile int frameCount;



	//シリアルポートの初期化
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void initialize( ) {
        CommPortIdentifier portId = null;
        Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
        //USBポートに接続があるかチェック
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier currPortId = (CommPortIdentifier)portEnum.nextElement();
            for (String portName : PORT_NAMES) {
                // The break leaves only the name loop and the port scan goes on, so if several
                // ports match, the last one enumerated is kept.
                if (currPortId.getName().equals(portName)) {
                    portId = currPortId;
                    break;
                }
            }
        }
        //ポートが存在しない場合
        if (portId == null) {
            // With no match the method returns with serialPort, input and output still null. A
            // later sendSingleByte then throws inside its try and only prints the exception.
            System.out.println("Could not find COM port.");
            return;
        }
        
        System.out.println("Found your Port");
        
        //　ポートの設定
        try {
            serialPort = (SerialPort) portId.open(this.getClass().getName(), TIME_OUT);  // ポートを占拠する時間（適宜変更）
            serialPort.setSerialPortParams(DATA_RATE,   // シリアル通信の速度（適宜変更）
                            SerialPort.DATABITS_8,   // データーレングス（8ビット）
                            SerialPort.STOPBITS_1,   // ストップビット
                            SerialPort.PARITY_NONE); // パリティーチェック（チェックデジットみたいなもの）なし。
            
            // open the streams
            input = serialPort.getInputStream();      // 　シリアル通信からの入力ストリーム
            output = serialPort.getOutputStream();    // シリアル通信への出力ストリーム

			//イベントリスナーの生成
            serialPort.addEventListener(new serialPortListner());
            
            // Without this call the listener receives no DATA_AVAILABLE events, so no frame is
            // ever read.
            serialPort.notifyOnDataAvailable(true);

        } catch (Exception e) {
            // Any failure while opening or configuring is printed and swallowed, and main carries
            // on without a working port.
            System.err.println(e.toString());
        }
    }
    
    //シリアルポートを閉じる
    public synchronized void close() {
        if (serialPort != null) {
            serialPort.removeEventListener();
            serialPort.close();
        }
    }
    
    //シリアル通信への送信
    public void sendSingleByte(byte myByte) {
        try {
            output.write(myByte);  //送信
            output.flush();        //送信
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }
   
	//シリアル受信側
    public class serialPortListner implements SerialPortEventListener { 

            public serialPortListner() {
            }
        
            /**
             * Same as the outer sendSingleByte; it writes through the enclosing instance's output
             * stream.
             */
            public void sendSingleByte(byte myByte) {
                try {
                    output.write(myByte);  //送信
                    output.flush();        //送信
                } catch (Exception e) {
                    System.err.println(e.toString());
                }
            }    

            @Override
            public synchronized void serialEvent(SerialPortEvent oEvent) {
                // Ignore all the other eventTypes, but you should consider the other ones.
                if (oEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                    try {
                        // A frame is six bytes: every whole frame waiting is read, so the values
                        // are the latest; fewer bytes wait for a later event.
                        while(input.available() > 5 ){
                        	// Each axis is two bytes, high byte first. For example, bytes 0x01 and
                        	// 0xFE give (1<<8)+254 = 510. The &0xff keeps each part in 0..255, so
                        	// a value ranges over 0..65535.
                        	int x = (input.read()&0xff);
                            x = (x<<8); 
                            x = (x + (input.read()&0xff));
	                        int y = (input.read()&0xff);
	                        y = (y<<8); 
	                        y = (y + (input.read()&0xff));
	                        int z = (input.read()&0xff);
	                        z = (z<<8); 
	                        z = (z + (input.read()&0xff));
	                        valX = x;
	                        valY = y;
	                        valZ = z;
	                        // Counting frames lets main tell a stalled controller from a steady
	                        // stick, since steady values look the same in both cases.
	                        frameCount++;
	                        // Each decoded frame is answered with the read byte, which keeps the
	                        // controller sending. If this exchange stops, the hang-up check in
	                        // main sends the byte again.
	                        sendSingleByte((byte) 65);
                        }
                    } catch (Exception e) {
                        System.err.println(e.toString());
                    }
                }
            }
//		    スティックの値を取得
        public int getValX(){return valX;}
        public int getValY(){return valY;}
        public int getValZ(){return valZ;}



    }



	//メイン文
    public static void main(String[] args) {
	    // ImageJ must be running before IJ.run and IJ.getImage can open and return images.
	    new ImageJ();
	    
	    Display_Content_with_AirMouse3 airMouse = new Display_Content_with_AirMouse3();
	    airMouse.initialize();
	    
	    // IJ.getImage returns the image that was just made active, so each sequence open has to
	    // come directly before its getImage.
	    IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleA/PV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
	    ImagePlus imp_PV = IJ.getImage();
	    IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleA/HV number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
	    ImagePlus imp_HV = IJ.getImage();
	    IJ.run("Image Sequence...", "open=/Users/labuser/Dropbox/LAB/WORK_DB/Research/Medical/20130206_\u5b9f\u9a13\u8868\u793a\u7528\u30c6\u3099\u30fc\u30bf_0030_SampleA/LiverVolume number=200 starting=1 increment=1 scale=100 file=[] or=[] sort");
	    ImagePlus imp_Liver = IJ.getImage();
	    
	    //　スタックをRGBに変換
		StackConverter sc = new StackConverter(imp_PV);
		sc.convertToRGB();
		sc = new StackConverter(imp_HV);
		sc.convertToRGB();
		sc = new StackConverter(imp_Liver);
		sc.convertToRGB();
		
		//　3D表示のモジュール初期化、表示
		Image3DUniverse univ = new Image3DUniverse();
		
		// Each volume becomes a colored mesh (red, cyan, yellow). The third argument is the
		// content's name, so this one is called "name" rather than PV.
		Content c_PV= univ.addMesh(imp_PV, new Color3f(1.0f,0.0f,0.0f), "name", 0,
				new boolean[] { true, true, true }, 2, true);
		c_PV.setLocked(true);
		
		Content c_HV= univ.addMesh(imp_HV, new Color3f(0.0f,1.0f,1.0f), "HV", 0,
				new boolean[] { true, true, true }, 2, true);
		c_HV.setLocked(true);
		String name = c_HV.getName();
		IJ.log("getname:" + name);
		
		Content c_Liver = univ.addMesh(imp_Liver,new Color3f(1.0f, 1.0f, 0.0f), "Liver", 0,
				new boolean[] { true, true, true }, 2, true);
		c_Liver.setLocked(true);
		
		new SmoothControl(univ,8);
		// A transparency of 0.75 leaves the liver mesh mostly see-through.
		c_Liver.setTransparency( 0.75f );
		univ.show();
		univ.getWindow().setSize(700, 700);

        ImageCanvas3D canvas3D= (ImageCanvas3D) univ.getCanvas(); 
        Background background= canvas3D.getBG();
        background.setColor(new Color3f(0.85f,0.85f,0.85f)); 


		// First read request; after it, the listener's reply to each frame keeps the data flowing.
		airMouse.sendSingleByte((byte) 65);	// Send Read Signal to Contoller
		System.out.println("Serial Communication Started!!");
		
		int count = 0;
		double OneDegree = 1.0 * Math.PI / 180.0;
		double valXd_prev=0.0;
		double valYd_prev=0.0;
		double valZd_prev=0.0;	
		// Raw readings are measured relative to valOffset, and seeding the shared values with it
		// keeps the view still until the first frame arrives.
		int valOffset= 510;
		valX= valOffset;
		valY= valOffset;
		valZ= valOffset;
		int angle_div = 3;
		// dAngle is π/6, so the tilt angle is counted in whole 30-degree steps.
		double dAngle = 0.5235987755982988;  // angle step (30 degrees)
		double speedUnit = 0.2;
		//	 3D viewer rotation is opposite to physical one. 
   univ.rotateX(-Math.PI/2); 

		// number of loops without a new frame from the controller
		int hangup_count = 0;
		int frames_prev = frameCount;
		for(;;){

		    double valXd = (double) (valX - valOffset );
		    double valYd =(double)( valY - valOffset );
		    double valZd = (double) (valZ - valOffset);

		    double angle_th = 10.0;
		    // Dead band: the previous values are kept only when all three axes moved by less than
		    // 10 since the last pass. For example, X going from 510 to 515 still counts as 0. A
		    // move of 10 or more on any axis accepts all three new values.
		    if ( (Math.abs(valXd-valXd_prev) < angle_th)
		    		&& (Math.abs(valYd-valYd_prev) < angle_th)
		    		 && (Math.abs(valZd-valZd_prev) < angle_th) ){
		    	valXd=valXd_prev;
		    	valYd=valYd_prev;
		    	valZd=valZd_prev;
		    }
		    
		    // Range of Stick Value(valXd,valYd,valZd) : -200 .. +200 
		    if (valXd > 200) valXd = 200;
		    else if (valXd < -200) valXd = -200;
		    // Clamping matters for the asin below, which returns NaN for an argument beyond ±1.
		    if (valYd > 200) valYd = 200;
		    else if (valYd < -200) valYd = -200;
		    if (valZd > 200) valZd = 200;
		    else if (valZd < -200) valZd = -200;

		    // Range of Angle(angle_X,angle_Y,angle_Z) : -90 .. +90 degrees
		    double angle_X = Math.asin(valXd/200.0); 
		    double angle_Y = Math.asin(valYd/200.0); 
		    double angle_Z = Math.asin(valZd/200.0); 
		    
		    // rotation speed -> signed step count  
            int speedX= (int) (angle_X / dAngle);
		    // Truncation toward zero gives the step count. valXd 150 → asin(0.75) ≈ 0.848 rad →
		    // 1.62 → 1 → 0.2 rad per pass; valXd 190 → 1.253 rad → 2 → 0.4 rad per pass; under 100
		    // gives 0. The stick therefore sets a rotation speed, not an angle.
		    double diffX = speedX*speedUnit;
            int speedY= (int) (angle_Y / dAngle);
		    double diffY = speedY*speedUnit;
            int speedZ= (int) (angle_Z / dAngle);
		    double diffZ = speedZ*speedUnit;
		    
		    // Stick Y turns the view about X and stick X turns it about Z, both negated. The Z
		    // reading only shows up in the printed angles.
		    if(diffY != 0.0){
			    univ.rotateX(-diffY); 
		    }
		    if(diffX != 0.0){
			    univ.rotateZ(-diffX); 
		    }
		    
		    
		    System.out.println(diffX+ "," +diffY);

		    DecimalFormat df1 = new DecimalFormat("0.00");
		    System.out.println("Angles:("+df1.format(180.0/Math.PI*angle_X)+","+df1.format(180.0/Math.PI*angle_Y)
		    		+","+df1.format(180.0/Math.PI*angle_Z)+")  "+ hangup_count);


		    
		    // The count is cleared whenever a new frame arrives, so it totals consecutive passes
		    // without one.
		    int frames = frameCount;
		    if(frames == frames_prev){
		    	hangup_count++;
		    } else {
		    	hangup_count = 0;
		    }
		    frames_prev = frames;
		    // More than ten passes without a new frame, about 0.8 s at 70 ms each, resend the read
		    // byte to restart the request/reply exchange.
		    if(hangup_count > 10){
		    	airMouse.sendSingleByte((byte)65); 
		    	hangup_count = 0;
		    	IJ.log("reset");
		    }
		    // The stored values are the held and clamped ones, so the dead band compares against
		    // the last accepted reading rather than the last raw one.
		    valXd_prev=valXd;
		    valYd_prev=valYd;
		    valZd_prev=valZd;
		    sleep(70);
		}
	}
    
    /**
     * An interruption is printed and cuts the pause short; the loop goes on.
     */
    private static void sleep(int msec){
	try {
		Thread.sleep(msec);
	} catch (InterruptedException e) {
		System.out.println(e.getMessage());
	}
    }

	/**
	 * run is empty, so launching this as an ImageJ plugin does nothing; all the work happens in
	 * main.
	 */
	@Override
	public void run(String arg0) {
		
	}

}
