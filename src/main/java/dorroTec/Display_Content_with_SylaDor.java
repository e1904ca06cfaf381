/*
 * Reads a serial stick controller like the AirMouse viewer, but here the stick sets a target angle
 * that the 3D view eases toward. main starts ImageJ and calls initialize, which opens the port and
 * registers the listener. It then turns three image sequences into meshes and sends one read byte.
 * The listener decodes six-byte frames into the static valX/valY/valZ under the class lock and
 * answers each frame with another read byte. The main loop runs without a pause: it copies the
 * values under the same lock, applies a dead band and clamp, and eases only the Z tilt into an
 * X-axis rotation.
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

import isosurface.SmoothControl;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

import javax.vecmath.Color3f;

public class Display_Content_with_SylaDor implements PlugIn {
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
     * Both the writer and the reader hold the class lock, so main never sees a frame half written,
     * such as a new X with an old Y.
     */
    private static int valX, valY, valZ;



	//シリアルポートの初期化
    @SuppressWarnings({ "rawtypes", "unchecked" })
	public void initialize( ) {
        CommPortIdentifier portId = null;
        Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
        //USBポートに接続があるかチェック
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier currPortId = (CommPortIdentifier)portEnum.nextElement();
            for (String portName : PORT_NAMES) {
                // The break leaves only the name loop, so when several ports match, the last one
                // enumerated is opened.
                if (currPortId.getName().equals(portName)) {
                    portId = currPortId;
                    break;
                }
            }
        }
        //ポートが存在しない場合
        if (portId == null) {
            // Returning here leaves serialPort and the streams null, and every later
            // sendSingleByte only prints the exception it hits.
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
            
            // Without this call no DATA_AVAILABLE event reaches the listener.
            serialPort.notifyOnDataAvailable(true);

        } catch (Exception e) {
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
                        	// Values are two bytes, high byte first: 0x01, 0xFE decode to
                        	// (1<<8)+254 = 510.
                        	int x = (input.read()&0xff);
                            x = (x<<8); 
                            x = (x + (input.read()&0xff));
	                        int y = (input.read()&0xff);
	                        y = (y<<8); 
	                        y = (y + (input.read()&0xff));
	                        int z = (input.read()&0xff);
	                        z = (z<<8); 
	                        z = (z + (input.read()&0xff));
	                        // This is the same monitor main locks when copying, so the three
	                        // values always change together.
	                        synchronized (Display_Content_with_SylaDor.class) {
	                            valX = x;
	                            valY = y;
	                            valZ = z;
	                        }
	                        // Replying to each frame with the read byte is what keeps the
	                        // controller sending.
	                        sendSingleByte((byte) 65);
                        }
                    } catch (Exception e) {
                        System.err.println(e.toString());
                    }
                }
            }
    }



	//メイン文
    public static void main(String[] args) {
	    // ImageJ must be running before IJ.run and IJ.getImage are used.
	    new ImageJ();
	    
	    Display_Content_with_SylaDor airMouse = new Display_Content_with_SylaDor();
	    airMouse.initialize();
	    
	    // IJ.getImage takes the image just opened, so each open must directly precede its
	    // getImage.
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
		
		// The third argument names the content, so the PV mesh is called "name".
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
		c_Liver.setTransparency( 0.75f );
		univ.show();
		


		// First read request; the listener's replies to each frame continue the exchange from
		// here.
		airMouse.sendSingleByte((byte) 65);	// Send Read Signal to Contoller
		System.out.println("Serial Communication Started!!");
		
		int count = 0;
		double OneDegree = 1.0 * Math.PI / 180.0;
		double valXd_prev=0.0;
		double valYd_prev=0.0;
		double valZd_prev=0.0;	
		double easedValX = 0, easedValY = 0, easedValZ = 0;
		double easedValX_old = valX, easedValY_old= valY, easedValZ_old = valZ;
		// On each pass the eased angle covers 8% of its remaining gap to the target.
		double easing = 0.08;

		// number of consecutive loops without a change of the stick values
		int hangup_count = 0;
		for(;;){

		    int curX, curY, curZ;
		    // The values are copied under the class lock so the whole pass works on one complete
		    // frame.
		    synchronized (Display_Content_with_SylaDor.class) {
		        curX = valX;
		        curY = valY;
		        curZ = valZ;
		    }
		    // The stick values are taken relative to 510, so a reading of 510 means no deflection.
		    double valXd = (double) (curX - 510 );
		    double valYd =(double)( curY - 510 );
		    double valZd = (double) (curZ - 510);

		    double angle_th = 10.0;
		    // The old values are kept unless some axis moved by 10 or more, which filters small
		    // jitter.
		    if ( (Math.abs(valXd-valXd_prev) < angle_th)
		    		&& (Math.abs(valYd-valYd_prev) < angle_th)
		    		 && (Math.abs(valZd-valZd_prev) < angle_th) ){
		    	valXd=valXd_prev;
		    	valYd=valYd_prev;
		    	valZd=valZd_prev;
		    }
		    
		    // The clamp keeps asin's argument within −1..1; outside that range asin returns NaN.
		    if (valXd > 200) valXd = 200;
		    else if (valXd < -200) valXd = -200;
		    
		    if (valYd > 200) valYd = 200;
		    else if (valYd < -200) valYd = -200;
		    
		    if (valZd > 200) valZd = 200;
		    else if (valZd < -200) valZd = -200;
		    
		    // Viewer will be rotated to this angles
		    double angle_X = Math.asin(valXd/200.0); 
		    double angle_Y = Math.asin(valYd/200.0); 
		    double angle_Z = Math.asin(valZd/200.0); 

		    // rotation speed
		    double diffX = valXd - valXd_prev;
		    double diffY = valYd - valYd_prev;
		    double diffZ = valZd - valZd_prev;
		    
		    
		    System.out.println(diffZ+ "," +valZ);

		    
		    // find the distance to go values*easing
		    double easedDiffX = (angle_X - easedValX)*easing; 
		    double easedDiffY = (angle_Y - easedValY)*easing; 
		    double easedDiffZ = (angle_Z - easedValZ)*easing; 
		    
		    // 3D viewer rotation is opposite to physical one. Only Z axis is corrected now... 
		    univ.rotateX(-easedDiffZ);
		    
		    // add the eased value 
		    easedValX += easedDiffX;
		    // Each easedDiffZ is both applied as a rotation and added to easedValZ. The total X
		    // rotation applied so far therefore equals −easedValZ, which closes on −angle_Z, and a
		    // held stick leaves the view tilted by its angle. The X and Y values are eased but
		    // never rotate the view.
		    easedValY += easedDiffY;
		    easedValZ += easedDiffZ;
		    
		    DecimalFormat df1 = new DecimalFormat("0.00");
		    
		    System.out.println("Angles:("+df1.format(180.0/Math.PI*angle_X)+","+df1.format(180.0/Math.PI*angle_Y)
		    		+","+df1.format(180.0/Math.PI*angle_Z)+")  "+ hangup_count);
		    
		    // The comparison uses the held values, so readings inside the dead band count as
		    // unchanged. With no pause in the loop, a steady stick triggers a resend of the read
		    // byte every six passes.
		    if(valXd == valXd_prev && valYd == valYd_prev && valZd== valZd_prev){
		    	hangup_count++;
		    }else{
			    hangup_count=0;
		    }
		    if(hangup_count > 5){
		    	airMouse.sendSingleByte((byte)65); 
		    	hangup_count = 0;
		    }
		    // The stored values are the held and clamped ones, so the next dead-band test compares
		    // against the last accepted reading.
		    valXd_prev=valXd;
		    valYd_prev=valYd;
		    valZd_prev=valZd;
		}
	}
    
    /**
     * An interruption is printed and ends the pause early.
     */
    private static void sleep(int msec){
	try {
		Thread.sleep(msec);
	} catch (InterruptedException e) {
		System.out.println(e.getMessage());
	}
    }

	/**
	 * run is empty, so starting this as a plugin does nothing; everything happens in main.
	 */
	@Override
	public void run(String arg0) {
		
	}

}
