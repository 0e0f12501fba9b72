/*
 * Runs as an Android service that links the app to a paired Bluetooth engraver over an RFCOMM
 * socket and carries out commands passed as the "data" string extra, one at a time on a single
 * background thread. Every outgoing message is framed as CR LF, payload, CRC-16 low byte, CRC-16
 * high byte, CR LF. The send methods take sendLock, spin on app.bolCanSendData before writing, and
 * wait for a framed reply that ReceiverInfoThread appends into the shared info buffer. Waits are
 * bounded by Timer tasks that set intOutTime, with three timeouts allowed per message. Connecting
 * runs a random challenge and response check and then reads the machine status, while two drawing
 * jobs on their own threads pack the chosen bitmap into numbered 64-byte packages in serpentine
 * row order. Results reach the UI as broadcasts with action ".Service.BlueToothService" and an int
 * "count" extra.
 */
package com.norvalia.EasyEngrave;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared state: app is reassigned on every command, out, in and socket are set by the connect
 * command, and info with bytescount form the receive buffer. ReceiverInfoThread fills that buffer
 * and the waiting send methods read it; both sides change it only while holding the service's
 * monitor.
 */
@SuppressLint("HandlerLeak")
public class BlueToothService extends Service{
	/**
	 * What codes for messages posted to handler; the connect path posts CONN_FAIL and every write
	 * posts SET_EDITTEXT_NULL.
	 */
	private static final int CONN_SUCCESS = 1;
	private static final int CONN_FAIL = 2;
	private static final int RECEIVE_INFO = 3;
	private static final int SET_EDITTEXT_NULL = 4;

	private BluetoothAdapter mBluetoothAdapter;

	private BluetoothManager mBluetoothManager; 
	 private static final String TAG = "NormalService";
	 /**
	  * Streams of the socket opened by command "0". Every send method writes through out, so a
	  * connection must exist before any other command or job sends.
	  */
	 InputStream in;
	 PrintStream out;
	 /**
	  * Receive buffer. ReceiverInfoThread appends incoming bytes at bytescount. A sender that has
	  * used or rejected a reply sets info to null or bytescount to 0 so the next reply starts at
	  * index 0, and the next read reallocates a null info at 1024 bytes.
	  */
	 volatile byte[] info = new byte[1024];
	 volatile int bytescount;
	 BluetoothSocket socket;
	 private TextView button;
	/**
	 * The last command string read from the intent; the default case sends it to the device
	 * unchanged.
	 */
	private String strCommand;
	/**
	 * Draw mode values compared with app.getDrawmode(): 0 selects WholeBlackBitmap and 1 selects
	 * WholeGrayBitmap, and any other value keeps the gray bitmap.
	 */
	public interface enumDrawMode
	{
		public static final int  Black = 0;//黑色
		public static final int  Gray = 1;//灰色
	}
      private Handler handlerSendPictureData=new Handler();
      /**
       * Holds the picture layout, the laser settings and the flags shared across threads. It is
       * assigned at the start of each command, so the drawing runnables, which commands start, see
       * it already set.
       */
      MainApplication app;
       /**
        * Engraving job started by command "1" on its own thread. It sends laser power (S), speed
        * (F) and E06 with 1 or 0 from isRollingRotation, then E20 with the pixel rectangle, then
        * streams the bitmap, sends E22 and polls progress until it reads 100. Between pixels and
        * between polls it acts on isStop, isPausle, canSendGoon and SendSpeedPower, which are set
        * from elsewhere. Any failed send ends the job early, and the finally block clears isDraw
        * on every exit, exceptions included.
        */
       Runnable runnable=new Runnable() {
		
		@Override
		public void run() {
			app.isDraw=true;
			try {
			// Each opening command must be answered with ok; a false return means three timeouts,
			// and the job stops sending.
			if (SendData("S"+app.LaserPower)) {
				if (SendData("F"+app.LaserSpeed)) {
					if (app.isRollingRotation) {
						 if (!SendData("E06,1")) {
							 return;
						   }
					}
					else {
						 if (!SendData("E06,0")) {
							 return;
						   }
					}
					 
				}
				else {
					return;
				}
			}
			else {
				return;
			}
			
			 // The latest progress percentage from GetEngravingScheduleData; the final loop runs
			 // until it equals 100.
			 int intEngravingSchedule=0;
			 // The bounding box starts inverted, with its start at the canvas size and its end at
			 // 0, so the first picture always replaces it. Example: pictures spanning x 10 to 40
			 // and x 25 to 70 give startx 10 and endx 70.
			 double startx=app.getCavasWidth();
			 double starty=app.getCavasHeight();
			 double endx=0;
			 double endy=0;// 在发送绘图命令的时候，需要计算整体长方形的起始x，y位置，及整体长方形的X，Y轴长度，根据数据的传输Dpi参数得到
			 for (int i = 0; i < app.getTotalPicture(); i++) {
					if (app.GetPictureArrayStartX(i)<startx) {
						startx=app.GetPictureArrayStartX(i);
					}
					if (app.GetPictureArrayStartY(i)<starty) {
						starty=app.GetPictureArrayStartY(i);
					}
					if ((app.GetPictureArrayStartX(i)+app.GetPictureArraySizeX(i))>endx) {
						endx=(app.GetPictureArrayStartX(i)+app.GetPictureArraySizeX(i));
					}
					if ((app.GetPictureArrayStartY(i)+app.GetPictureArraySizeY(i))>endy) {
						endy=(app.GetPictureArrayStartY(i)+app.GetPictureArraySizeY(i));
					}
				}
			  // Clamps the box to the canvas, so the pixel rectangle cannot start below 0 or
			  // extend past the canvas edge.
			  if (startx<0) {
				  startx=0;
			  }
			  if (starty<0) {
				  starty=0;
			  } 
			  if (endx>app.getCavasWidth()) {
				  endx=app.getCavasWidth();
			 }
			  if (endy>app.getCavasHeight()) {
				endy=app.getCavasHeight();
			}
			 // Converts canvas units to pixels by multiplying by the dpi value and truncating.
			 // Example: dpi 10, startx 10 and endx 70 give intdrawstartx 100 and intdrawlengthx
			 // 600.
			 int intdrawstartx=(int)(app.Getdpi()*startx);
			 int intdrawstarty=(int)(app.Getdpi()*starty);
			 int intdrawlengthx=(int)((endx-startx)*app.Getdpi());
			 int intdrawlengthy=(int)((endy-starty)*app.Getdpi());//此处发送绘图命令，绘图位置已经根据DPI计算完毕  发送E20,x,y,xlength,ylength回车换行
			 // The same four numbers bound the scan loops below, so the rectangle announced to the
			 // device matches the bits that are packed.
			 if (SendData("E20"+","+intdrawstartx+","+intdrawstarty+","+intdrawlengthx+","+intdrawlengthy)) {
				
			// 如果绘图命令发送成功了，就好开始逐个发送WHOLEBITMAP上的每个像素
			 
			// 对wholebitmap进行处理，
				 Bitmap WholeBitmap=app.WholeGrayBitmap;
				 // Mode Black uses the black bitmap; Gray, or any other mode, keeps the gray
				 // bitmap chosen above.
				 if (app.getDrawmode()==enumDrawMode.Black) {
					 WholeBitmap=app.WholeBlackBitmap;
				 }
				 else if (app.getDrawmode()==enumDrawMode.Gray) {
					 WholeBitmap=app.WholeGrayBitmap;
				}
			// Copies all pixels into a row-major array that is read as data[row * bmWidth +
			// column]. The pixel rectangle above must lie inside this bitmap, because the indexes
			// are not checked.
			int bmWidth = WholeBitmap.getWidth();
			int bmHeight = WholeBitmap.getHeight();  
			int data[] = new int[bmWidth * bmHeight];  
			 WholeBitmap.getPixels(data, 0, bmWidth, 0, 0, bmWidth, bmHeight);  
			 
			 int alpha, green;  
			 int pixcolor;
			 // Packing state: bytestemp holds one package of 64 entries, bytecount is the entry
			 // being filled, calculatebytecount counts the bits already in that entry (0 to 8),
			 // and packagecount numbers the packages from 1.
			 int allpackagecount=64;
			int[] bytestemp=new int[allpackagecount];
			int bytecount=0;
			int calculatebytecount=0;
			int packagecount=0; 
			// Each pass handles two rows, row i left to right and then row i+1 right to left,
			// because i is also advanced inside the loop body.
			for (int i = intdrawstarty; i < intdrawstarty+intdrawlengthy; i++) {

				for (int j = intdrawstartx; j <intdrawstartx+intdrawlengthx ; j++) {


					// Checked before every pixel of a left-to-right row. It waits for the channel
					// flag, sends E16, clears isStop and isDraw and ends the job. If E16 is not
					// acknowledged, the scan continues and checks again at the next pixel.
					if (app.isStop) {
						while (!app.bolCanSendData) {

						}
						if (SendData("E16")) {
							app.isStop=false;
							app.isDraw=false;
							return;
						}
					}
					// havesend lets E14 go out only once per pause. The loop spins until isPausle
					// is cleared elsewhere or an acknowledged E16 ends the job.
					boolean havesend=false;
					while (app.isPausle) {
						while (!app.bolCanSendData) {

						}
						if (app.isStop) {
							while (!app.bolCanSendData) {

							}
							if (SendData("E16")) {
								app.isStop=false;
								app.isDraw=false;
								app.isPausle=false;
								return;
							}
						}

						if (!havesend) {
							if (SendData("E14")) {
								havesend=true;
							}
						}
						
					}
					// canSendGoon is cleared only after E15 is acknowledged, so a failed send is
					// retried at the next pixel.
					if (app.canSendGoon) {
						while (!app.bolCanSendData) {

						}
						if (SendData("E15")) {
							app.canSendGoon=false;
						}
					}
					// Resends power and speed while SendSpeedPower is set; unlike a failed E15, a
					// failure here ends the job.
					if (app.SendSpeedPower) {
						while (!app.bolCanSendData) {

						}
						 if (SendData("S"+app.LaserPower)) {
							 if (SendData("F"+app.LaserSpeed)) {
								 app.SendSpeedPower=false;
							   }
							 else {
								 return;
							  }
						 }
							
							 else {
								 return;
							 }
					}
					 // A pixel becomes a 1 bit when it is not fully transparent and its green
					 // channel is 0. For example, 0xFF000000 gives 1, while 0xFFFFFFFF and
					 // 0x00000000 give 0.
					 pixcolor = data[i * bmWidth + j];  
					 alpha = (pixcolor >> 24) & 0xff;  
		             green = (pixcolor & 0x0000ff00) >> 8;  
		             if ((alpha!=0)&(green==0)) {
		            	 // Bits enter from the right, so the first pixel ends up as the top bit of
		            	 // the byte: pixels 1,0,1,1,0,0,0,1 give 0b10110001, which is 177. Entries
		            	 // are not cleared between packages, but eight shifts push the older value
		            	 // above bit 7, and SendPictureByteData keeps only the low 8 bits.
		            	 bytestemp[bytecount]=(bytestemp[bytecount]<<1)+1;
		            	 calculatebytecount=calculatebytecount+1;
		            	 
		                  
		             }
		             else {
		            	 bytestemp[bytecount]=bytestemp[bytecount]<<1;
		            	 calculatebytecount=calculatebytecount+1;
		             }
		             // After eight bits the entry is full, so the next pixel starts the next
		             // entry.
		             if (calculatebytecount==8) {
		            	 calculatebytecount=0;
		            	 bytecount=bytecount+1;
		             }
		             // A full package of 64 entries, which is 512 pixels, is sent with the next
		             // number; a failed package ends the job.
		             if (bytecount==allpackagecount) {
						packagecount=packagecount+1;
						if (!SendPictureByteData(bytestemp, packagecount)) {
							return;
						}
						bytecount=0;
		             }
					}
				//上面是每行第一次扫描从左至右，扫描最后表示行换行，向右偏移进位，下一行接着向左扫描
			  
				if (calculatebytecount!=0) {
					// Pads a row whose pixel count is not a multiple of 8. With 12 pixels per row,
					// 4 bits remain, so the entry is shifted by 4 to append 4 zero bits,
					// calculatebytecount becomes 4 and the next entry is pre-shifted by 4. The
					// next row's first 4 pixels then fill the low bits behind 4 zeros, and that
					// row ends on a byte boundary.
					bytestemp[bytecount]=bytestemp[bytecount]<<(8-calculatebytecount);
					calculatebytecount=8-calculatebytecount;
					bytecount=bytecount+1;
					// Keeps the pre-shift inside the array when the padding filled the last entry
					// of the package.
					if (bytecount<bytestemp.length) {
						bytestemp[bytecount]=bytestemp[bytecount]<<calculatebytecount;
					}
					
				}
				// Sends the package if the padding completed it.
				if (bytecount==allpackagecount) {
					packagecount=packagecount+1;
					if (!SendPictureByteData(bytestemp, packagecount)) {
						return;
					}
					bytecount=0;
	             }
				// With an odd number of rows, the last row has no return pass, so the pair loop
				// stops here.
				if (i+1>=intdrawstarty+intdrawlengthy) {
					break;
				}
				i=i+1;
				// The return pass over row i+1, packed the same way. During the scan, stop, pause,
				// resume and speed requests are checked only in the left-to-right pass.
				for (int j = intdrawstartx+intdrawlengthx-1; j >=intdrawstartx ; j--) {
					
					 pixcolor = data[i * bmWidth + j];

					 alpha = (pixcolor >> 24) & 0xff;  
		             green = (pixcolor & 0x0000ff00) >> 8;  
		             if ((alpha!=0)&(green==0)) {
		            	 bytestemp[bytecount]=(bytestemp[bytecount]<<1)+1;
		            	 calculatebytecount=calculatebytecount+1;
		            	 
		                  
		             }
		             else {
		            	 bytestemp[bytecount]=bytestemp[bytecount]<<1;
		            	 calculatebytecount=calculatebytecount+1;
		             }
		             if (calculatebytecount==8) {
		            	 calculatebytecount=0;
		            	 bytecount=bytecount+1;
		             }
		             if (bytecount==allpackagecount) {
						packagecount=packagecount+1;
						if (!SendPictureByteData(bytestemp, packagecount)) {
							return;
						}
						bytecount=0;
		             }
					}
				// After each pair of rows, queries progress with E32,14. A result of -1 (three
				// timeouts) ends the job; otherwise the foreground notification with id 2 shows
				// the new percentage.
				while (!app.bolCanSendData) {

				}
				intEngravingSchedule= GetEngravingScheduleData("E32"+","+14);
				if (intEngravingSchedule<0) {
					return;
				}
				Notification notifymessage = getNotify(BlueToothService.this,"",true,intEngravingSchedule,0);
    	    	startForeground(2, notifymessage);
				
				//上面这一行从右至左扫描
			}
			// Pads the final partial entry with zero bits, as at the end of a row.
			if (calculatebytecount!=0) {
				bytestemp[bytecount]=bytestemp[bytecount]<<(8-calculatebytecount);
				calculatebytecount=8-calculatebytecount;
				bytecount=bytecount+1;
			}
			//后面的代码用于扫尾以及发送数据完毕
			bytecount=allpackagecount;
			// bytecount was just forced to 64, so this test always holds, and the last package
			// goes out with all 64 entries. Entries after the last filled one keep whatever they
			// held before.
			if (bytecount==allpackagecount) {
				packagecount=packagecount+1;
				if (!SendPictureByteData(bytestemp, packagecount)) {
					return;
				}
             }
			while (!app.bolCanSendData) {

			}

			// E22 follows the last package; if it fails, the job ends before the progress loop.
			if (!SendData("E22")) {

				return;
			}
			
			else {
				// Polls progress after all data is sent, each poll waiting on the one-minute
				// timer. Between polls it repeats the stop, pause, resume and speed handling of
				// the scan loop, and it leaves only at 100 or when one of those steps ends the
				// job.
				while (intEngravingSchedule!=100) {
					intEngravingSchedule= GetEngravingScheduleData("E32"+","+14);
					if (intEngravingSchedule<0) {
						return;
					}
			    	Notification notifymessage = getNotify(BlueToothService.this,"",true,intEngravingSchedule,0);
	    	    	startForeground(2, notifymessage);
	    	    	if (app.isStop) {
    					while (!app.bolCanSendData) {

    					}
    					if (SendData("E16")) {
    						app.isStop=false;
    						app.isDraw=false;
    						return;
    					}
    				}
    				boolean havesend=false;
    				while (app.isPausle) {
    					while (!app.bolCanSendData) {

    					}
    					if (app.isStop) {
    						while (!app.bolCanSendData) {

    						}
    						if (SendData("E16")) {
    							app.isStop=false;
    							app.isDraw=false;
    							app.isPausle=false;
    							return;
    						}
    					}

    					if (!havesend) {
    						if (SendData("E14")) {
    							havesend=true;
    						}
    					}
    					
    				}
    				// Here the channel flag is awaited before canSendGoon is tested, so this wait
    				// happens on every pass.
    				while (!app.bolCanSendData) {

					}
    				if (app.canSendGoon) {
    					if (SendData("E15")) {
    						app.canSendGoon=false;
    					}
    				}
    				if (app.SendSpeedPower) {
    					while (!app.bolCanSendData) {

    					}
    					 if (SendData("S"+app.LaserPower)) {
    						 if (SendData("F"+app.LaserSpeed)) {
    							 app.SendSpeedPower=false;
    						   }
    						 else {
    							 return;
    						  }
    					 }
    						
    						 else {
    							 return;
    						 }
    				}
    	    	
				}
				// On completion, broadcasts count 4 and replaces the notification with the
				// finished form by passing false for isPlay.
				app.isDraw=false;
				
				Intent intentstatus = new Intent();
				
				intentstatus.putExtra("count", 4);
				intentstatus.setAction(".Service.BlueToothService");
				
				sendBroadcast(intentstatus);
				 Notification notifymessage = getNotify(BlueToothService.this,"",false,intEngravingSchedule,0);
 	    	    	startForeground(2, notifymessage);
				return;
			}
			}
			else
			{
				return;
				//绘图失败
			}
			} finally {
				// 任务结束，包括命令失败提前返回时，清除绘图状态
				app.isDraw=false;
			}
		}
    };
    /**
     * Job started by command "3" on its own thread. It sends E23, power, speed and E06, then E04
     * with a code for the dpi, then E20 and the packed bitmap in the same serpentine order, and
     * ends with E22 and E24 and a broadcast of count 7. It has no stop, pause or progress handling
     * and shows no notification; any failed send ends it, and finally clears isDraw.
     */
    Runnable runnablesenddata=new Runnable() {

		@Override
		public void run() {
			app.isDraw=true;
			try {
			if (SendData("E23")) {
				if (SendData("S"+app.LaserPower)) {
					if (SendData("F"+app.LaserSpeed)) {
						
					 if (app.isRollingRotation) {
						 if (!SendData("E06,1")) {
							 return;
						   }
					}
					else {
						 if (!SendData("E06,0")) {
							 return;
						   }
					}
						
					}
					else {
						return;
					}
				}
				else {
					return;
				}
			}
			else {
				return;
			}
			// dpi 10 sends E04,2, dpi 16 sends E04,0 and dpi 20 sends E04,1; any other dpi sends
			// no E04 here.
			switch (app.Getdpi()) {
			case 10:
				if (!SendData("E04"+","+2)) {
					return ;
				}

				break;
			case 16:
				if (!SendData("E04"+","+0)) {
					return ;
				}

				break;
			case 20:
				if (!SendData("E04"+","+1)) {
					return ;
				}
				
				break;

			default:
				break;
			}
			
			// Uses the same bounding box, clamping and dpi scaling as the engraving job.
			double startx=app.getCavasWidth();
			 double starty=app.getCavasHeight();
			 double endx=0;
			 double endy=0;
			 for (int i = 0; i < app.getTotalPicture(); i++) {
					if (app.GetPictureArrayStartX(i)<startx) {
						startx=app.GetPictureArrayStartX(i);
					}
					if (app.GetPictureArrayStartY(i)<starty) {
						starty=app.GetPictureArrayStartY(i);
					}
					if ((app.GetPictureArrayStartX(i)+app.GetPictureArraySizeX(i))>endx) {
						endx=(app.GetPictureArrayStartX(i)+app.GetPictureArraySizeX(i));
					}
					if ((app.GetPictureArrayStartY(i)+app.GetPictureArraySizeY(i))>endy) {
						endy=(app.GetPictureArrayStartY(i)+app.GetPictureArraySizeY(i));
					}
				}
			  if (startx<0) {
				  startx=0;
			  }
			  if (starty<0) {
				  starty=0;
			  } 
			  if (endx>app.getCavasWidth()) {
				  endx=app.getCavasWidth();
			 }
			  if (endy>app.getCavasHeight()) {
				endy=app.getCavasHeight();
			}
			 int intdrawstartx=(int)(app.Getdpi()*startx);
			 int intdrawstarty=(int)(app.Getdpi()*starty);//此处发送绘图命令，绘图位置已经根据DPI计算完毕  发送E20,x,y,xlength,ylength回车换行
			 int intdrawlengthx=(int)((endx-startx)*app.Getdpi());
			 int intdrawlengthy=(int)((endy-starty)*app.Getdpi());
			 if (SendData("E20"+","+intdrawstartx+","+intdrawstarty+","+intdrawlengthx+","+intdrawlengthy)) {
			
			// 如果绘图命令发送成功了，就好开始逐个发送WHOLEBITMAP上的每个像素
			 Bitmap WholeBitmap=app.WholeGrayBitmap;
			 // Chooses the bitmap the same way: black for mode Black, gray otherwise.
			 if (app.getDrawmode()==enumDrawMode.Black) {
				 WholeBitmap=app.WholeBlackBitmap;
			 }
			 else if (app.getDrawmode()==enumDrawMode.Gray) {
				 WholeBitmap=app.WholeGrayBitmap;
			 }
			// 对wholebitmap进行处理，
			int bmWidth = WholeBitmap.getWidth();
			int bmHeight = WholeBitmap.getHeight();
			int data[] = new int[bmWidth * bmHeight];
			 WholeBitmap.getPixels(data, 0, bmWidth, 0, 0, bmWidth, bmHeight);
			 int alpha, green;
			 int pixcolor;
			 int allpackagecount=64;
			int[] bytestemp=new int[allpackagecount];
			int bytecount=0;
			int calculatebytecount=0;
			int packagecount=0;
			// Packs the rows two at a time in serpentine order, as the engraving job does, but
			// without the per-pixel checks or progress queries.
			for (int i = intdrawstarty; i < intdrawstarty+intdrawlengthy; i++) {
		
				for (int j = intdrawstartx; j <intdrawstartx+intdrawlengthx ; j++) {
		
		
					 pixcolor = data[i * bmWidth + j];
					 alpha = (pixcolor >> 24) & 0xff;  
		             green = (pixcolor & 0x0000ff00) >> 8;  
		             if ((alpha!=0)&(green==0)) {
		            	 bytestemp[bytecount]=(bytestemp[bytecount]<<1)+1;
		            	 calculatebytecount=calculatebytecount+1;
		            	 
		                  
		             }
		             else {
		            	 bytestemp[bytecount]=bytestemp[bytecount]<<1;
		            	 calculatebytecount=calculatebytecount+1;
		             }
		             if (calculatebytecount==8) {
		            	 calculatebytecount=0;
		            	 bytecount=bytecount+1;
		             }
		             if (bytecount==allpackagecount) {
						packagecount=packagecount+1;
						if (!SendPictureByteData(bytestemp, packagecount)) {
							return;
						}
						bytecount=0;
		             }
					}
				//上面是每行第一次扫描从左至右，扫描最后表示行换行，向右偏移进位，下一行接着向左扫描
		
				if (calculatebytecount!=0) {
					// Pads the end of a row as the engraving job does.
					bytestemp[bytecount]=bytestemp[bytecount]<<(8-calculatebytecount);
					calculatebytecount=8-calculatebytecount;
					bytecount=bytecount+1;
					if (bytecount<bytestemp.length) {
						bytestemp[bytecount]=bytestemp[bytecount]<<calculatebytecount;
					}
				}
				if (bytecount==allpackagecount) {
					packagecount=packagecount+1;
					if (!SendPictureByteData(bytestemp, packagecount)) {
						return;
					}
					bytecount=0;
	             }
				if (i+1>=intdrawstarty+intdrawlengthy) {
					break;
				}
				i=i+1;
				for (int j = intdrawstartx+intdrawlengthx-1; j >=intdrawstartx ; j--) {
		
		
					 pixcolor = data[i * bmWidth + j];
		
					 alpha = (pixcolor >> 24) & 0xff;  
		             green = (pixcolor & 0x0000ff00) >> 8;  
		             if ((alpha!=0)&(green==0)) {
		            	 bytestemp[bytecount]=(bytestemp[bytecount]<<1)+1;
		            	 calculatebytecount=calculatebytecount+1;
		            	 
		                  
		             }
		             else {
		            	 bytestemp[bytecount]=bytestemp[bytecount]<<1;
		            	 calculatebytecount=calculatebytecount+1;
		             }
		             if (calculatebytecount==8) {
		            	 calculatebytecount=0;
		            	 bytecount=bytecount+1;
		             }
		             if (bytecount==allpackagecount) {
						packagecount=packagecount+1;
						if (!SendPictureByteData(bytestemp, packagecount)) {
							return;
						}
						bytecount=0;
		             }
					}
					//上面这一行从右至左扫描
			}
			if (calculatebytecount!=0) {
				bytestemp[bytecount]=bytestemp[bytecount]<<(8-calculatebytecount);
				calculatebytecount=8-calculatebytecount;
				bytecount=bytecount+1;
			}
			//后面的代码用于扫尾以及发送数据完毕
			bytecount=allpackagecount;
			// The final package is forced to full length here too.
			if (bytecount==allpackagecount) {
				packagecount=packagecount+1;
				if (!SendPictureByteData(bytestemp, packagecount)) {
					return;
				}
             }
			// Both E22 and E24 must be acknowledged before count 7 is broadcast; otherwise the job
			// returns without a broadcast.
			if (SendData("E22")) {
				if (SendData("E24")) {
					
							//绘图完毕
							app.isDraw=false;
							Intent intentstatus = new Intent();
							
							intentstatus.putExtra("count", 7);
							intentstatus.setAction(".Service.BlueToothService");
							
							sendBroadcast(intentstatus);
							
				}
				else {
					
					return ;
				}
				
			}
			else {
				
				return ;
			}
			}
			else {
				
				return ;
			}
			} finally {
				// 任务结束，包括命令失败提前返回时，清除绘图状态
				app.isDraw=false;
			}
		}
	};
    
	
	
	public BlueToothService() {
		
	}
	 
	 @Override 
	    public void onCreate(){ 
	        super.onCreate();
	        
	    } 
	 @Override 
	    public void onStart(Intent intent, int startId){
	        super.onStart(intent, startId);
	        refresh("onStart");
	    }
	 /**
	  * Queues the command on the single-thread executor and returns START_STICKY at once, so
	  * commands run in arrival order, one at a time, off the main thread. Inside the task, any
	  * exception is caught and answered with a count 0 broadcast, including a null intent or a
	  * missing "data" extra reaching the switch.
	  */
	 @Override 
	    public int onStartCommand(final Intent intent, int flags, int startId){
	    	// 命令在后台线程中逐个处理，连接和等待应答不阻塞主线程
	    	commandExecutor.execute(new Runnable() {
	    	@Override
	    	public void run() {
	    	try{ 
	    		app = (MainApplication) getApplication();
		    	 strCommand = intent.getStringExtra("data");
	    	switch (strCommand){

				// Connect command. It holds sendLock for the whole connection, so no drawing
				// thread can write while the socket is replaced and the handshake waits.
				case "0":
					synchronized (sendLock) {
					 mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		             mBluetoothAdapter = mBluetoothManager.getAdapter();
		             mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		             if (!mBluetoothAdapter.isEnabled()) {//若未打开蓝牙，则直接打开蓝牙
		                 // enable() returns before the radio is on, so the loop below polls up to
		                 // 100 times at 100 ms, about 10 seconds, before bonded devices are read.
		                 mBluetoothAdapter.enable();
		                 // 打开蓝牙是异步的，等它打开后再读取已配对的devices
		                 for (int i = 0; i < 100 && !mBluetoothAdapter.isEnabled(); i++) {
		                     Thread.sleep(100);
		                 }
		             }
		            
		             // 获得已配对的devices
		     		Set<BluetoothDevice> devices = mBluetoothAdapter
		     				.getBondedDevices();
		     		Log.d(TAG, "获取已经配对devices" + devices.size());
		     		// Tries each bonded device named EasyEngrave in turn. An IOException from one
		     		// device is reported and the loop moves on; a full success broadcasts count 1
		     		// and breaks out.
		     		for (BluetoothDevice bt : devices) {
		     			
		     			try {
		     				String name=bt.getName(); 
		     				 String result;
		     				if (name.equals("EasyEngrave")) {
		     					result = bt.getAddress();
		     					if (result == "") {
		     						continue;
		     					}
		     					device = mBluetoothAdapter
		     							.getRemoteDevice(result);

		     					// 关闭上次的连接，连接服务端
		     					if (socket != null) {
		     						// Closes the previous socket before opening a new one.
		     						socket.close();
		     					}
		     					socket = device
		     					.createRfcommSocketToServiceRecord(UUID
		     							.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		     					if (socket == null) {
		     						
		     						continue;
		     					}
		     					// connect() blocks until the link is up or throws an IOException,
		     					// which the catch below reports.
		     					socket.connect();

		     				out = new PrintStream(socket.getOutputStream());
		     				in = socket.getInputStream();
		     						
		     				// A new receiver thread is started for each successful connection. It
		     				// must be running before the handshake so that the reply is captured.
		     				new Thread(new ReceiverInfoThread()).start();
		     				
		     				// Challenge frame of 15 bytes: bytes 2 to 10 get random values and
		     				// byte 11 stays 0. Bytes 0, 1, 12 and 13 carry the computed result,
		     				// and byte 14 carries the formula number.
		     				byte[] bytData = new byte[15];// 开始
		    	    		int[] intdata = new int [15];
		  	               
		  	               // Math.random()*5 truncates to 0 through 4, so the formula number is 1
		  	               // to 5.
		  	               int intChooseFormulate = (int)(Math.random()*5) + 1;
		  	              
		    				 for (int i = 0; i < 9; i++) {
		    					 
		    					 // The same truncation gives 1 to 255, so each value fits an
		    					 // unsigned byte and is never 0.
		    					 intdata [i +2] = (int)(Math.random()*255) +1;// 1到255，一个字节装得下
		    						bytData[i + 2] =(byte)intdata [i +2];
		    						
		 						}
		    				
		    				 int intAfterEncrypt ;
		    				 //加密
		    				
		    				 switch (intChooseFormulate) {
								case 1:
									intAfterEncrypt=intdata [2] *3 +intdata [3] *4 +intdata [4] *11 +intdata [5] *14 +intdata [6] *6 +intdata [7] *8 +intdata [8] *31 +intdata [9] *22 +intdata [10] *17 +intdata [11] *34+2001;
									bytData[1] = (byte) ((intAfterEncrypt>>24)  & 0xFF);
									bytData[12] = (byte) ((intAfterEncrypt>>16)  & 0xFF);
		    						bytData[13] = (byte) ((intAfterEncrypt>>8)  & 0xFF);
		    						bytData[0] = (byte) (intAfterEncrypt  & 0xFF);
		    						bytData[14] = (byte) intChooseFormulate;
									
									
									break;
								case 2:
									// Formulas 2 and 4 square or cube some values. The largest
									// term, 14 times 255 cubed, is about 232 million, so the sum
									// stays within int.
									intAfterEncrypt=intdata [2] *3 +intdata [3] *4*intdata [3] +intdata [4] *11 +intdata [5] *14*intdata [5]*intdata [5] +intdata [6] *6 +intdata [7] *8 *intdata [7]+intdata [8] *31 +intdata [9] *22 +intdata [10] *17 +intdata [11] *34+2002;
									bytData[1] = (byte) ((intAfterEncrypt>>24)  & 0xFF);
									bytData[12] = (byte) ((intAfterEncrypt>>16)  & 0xFF);
		    						bytData[13] = (byte) ((intAfterEncrypt>>8)  & 0xFF);
		    						bytData[0] = (byte) (intAfterEncrypt  & 0xFF);
		    						bytData[14] = (byte) intChooseFormulate;
		    						
		    						
									break;
								case 3:
									intAfterEncrypt=intdata [2] *2 +intdata [3] *3 +intdata [4] *5 +intdata [5] *4 +intdata [6] *9 +intdata [7] *24 +intdata [8] *12 +intdata [9] *11 +intdata [10] *9 +intdata [11] *10 +2003;
									bytData[1] = (byte) ((intAfterEncrypt>>24)  & 0xFF);
									bytData[12] = (byte) ((intAfterEncrypt>>16)  & 0xFF);
		    						bytData[13] = (byte) ((intAfterEncrypt>>8)  & 0xFF);
		    						bytData[0] = (byte) (intAfterEncrypt  & 0xFF);
		    						bytData[14] = (byte) intChooseFormulate;
		    						
		    						
									break;
								case 4:
									intAfterEncrypt=intdata [2] *2 +intdata [3] *3 +intdata [4] *5*intdata [4]*intdata [4] +intdata [5] *4 +intdata [6] *9 *intdata [6]+intdata [7] *24 +intdata [8] *12 *intdata [8]+intdata [9] *11 +intdata [10] *9 +intdata [11] *10 +2004;
									bytData[1] = (byte) ((intAfterEncrypt>>24)  & 0xFF);
									bytData[12] = (byte) ((intAfterEncrypt>>16)  & 0xFF);
		    						bytData[13] = (byte) ((intAfterEncrypt>>8)  & 0xFF);
		    						bytData[0] = (byte) (intAfterEncrypt  & 0xFF);
		    						bytData[14] = (byte) intChooseFormulate;
		    						

									break;
									default:
										intAfterEncrypt=intdata [2] *2 +intdata [3] *3 +intdata [4] *4 +intdata [5] *12 +intdata [6] *13 +intdata [7] *14 +intdata [8] *15 +intdata [9] *16 +intdata [10] *20 +intdata [11] +2005;
										bytData[1] = (byte) ((intAfterEncrypt>>24)  & 0xFF);
										bytData[12] = (byte) ((intAfterEncrypt>>16)  & 0xFF);
			    						bytData[13] = (byte) ((intAfterEncrypt>>8)  & 0xFF);
			    						bytData[0] = (byte) (intAfterEncrypt  & 0xFF);
			    						bytData[14] = (byte) intChooseFormulate;
			    						
			    						
										break;
								}
		    				 
		    				 // Sent without waiting for ok, because the reply is checked below by
		    				 // its content rather than through SendData.
		    				 SendByteData(bytData);// 结束
		    					
		     				// Clearing the flag marks the channel busy until a valid reply
		     				// arrives; startTimer then sets intOutTime every second.
		     				app.bolCanSendData = false;
		    				
		    				//开始计时器
		    				startTimer();
		    				
		    				// Gives up after three one-second timeouts. Each timeout discards the
		    				// buffer without resending the challenge.
		    				while (!app.bolCanSendData) {
		    					//如果超时3次,不再等待命令
		    					if (intOutTimeTimes>=3) {
		    						
		    						synchronized (BlueToothService.this) {
		    						info=null;
		    						bytescount=0;
		    						}
		    						break;
		    					}
		    					//如果计时器生效,记录一次超时
		    					if (intOutTime==1) {
		    						//重置计时器
		    						intOutTime=0;
		    						intOutTimeTimes++;
		    						synchronized (BlueToothService.this) {
		    						info=null;
		    						bytescount=0;
		    						}
		    						
		    						continue;
		    					}
		    					// A reply must be longer than 6 bytes and start and end with CR
		    					// LF. Between those sit the payload and its CRC, low byte first,
		    					// the same layout as the frames this class sends.
		    					if ((info!=null)&(bytescount>6)) {
		    						int remainder = (info[0] == '\r') & (info[1] == '\n') & (info[bytescount-2] == '\r') & (info[bytescount-1] == '\n') ? 0 : 1;
									if (remainder==0 ) {
										
										//如果以\r\n开头,并且以\r\n结束，进入校验
										
										byte[] infocalsrc = new byte[bytescount - 6];
										for (int i = 0; i < bytescount - 6; i++) {
											infocalsrc[i] = info[i + 2];
											
										}
										// Compares the two bytes before the closing CR LF with the
										// payload CRC: the byte at bytescount-4 must equal the low
										// byte and the one at bytescount-3 the high byte. On a
										// mismatch the loop keeps testing the same buffer until
										// more bytes arrive or a timeout clears it.
										int intcrcdata = (info[bytescount-3] ==(byte) ((getCrc(infocalsrc) >> 8) & 0xFF) ? 0 : 1) | (info[bytescount-4] ==(byte) (getCrc(infocalsrc) & 0xFF) ? 0 : 1);
										if (intcrcdata!=0) {
											//校验失败
											
											continue;
										}
										int[] intinfo = new int[bytescount - 6];
										for (int i = 0; i < bytescount - 6; i++) {
											// Turns signed bytes into 0 to 255, so -1 becomes 255,
											// matching the unsigned values used to build the
											// challenge.
											if (infocalsrc[i]<0) {
												intinfo[i] = infocalsrc[i]+256;
											}
											else {
												intinfo[i]=infocalsrc[i];
											}
										}
										
										int intBeforeEncrypt;
										int intMixResult;
										
										intBeforeEncrypt=0;
										// Applies the chosen formula to bytes 2 to 11 of the reply
										// payload, then mixes that result with the sent one using
										// weights that depend on the formula, such as 9 and 17 for
										// formula 1; int overflow wraps silently. A payload
										// shorter than 14 bytes throws out of the whole command
										// into the outer catch.
										switch (intChooseFormulate) {
										case 1:
											intBeforeEncrypt=intinfo[2] *3 +intinfo[3] *4 +intinfo[4] *11 +intinfo[5] *14 +intinfo[6] *6 +intinfo[7] *8 +intinfo[8] *31 +intinfo[9] *22 +intinfo[10] *17 +intinfo[11] *34+2001;
											intMixResult=intAfterEncrypt*9+intBeforeEncrypt*17;
											break;
										case 2:
											intBeforeEncrypt=intinfo[2] *3 +intinfo[3] *4*intinfo[3] +intinfo[4] *11 +intinfo[5] *14*intinfo[5]*intinfo[5] +intinfo[6] *6 +intinfo[7] *8 *intinfo[7]+intinfo[8] *31 +intinfo[9] *22 +intinfo[10] *17 +intinfo[11] *34+2002;
											intMixResult=intAfterEncrypt*2+intBeforeEncrypt*3;
											break;
								      case 3:
								    	  intBeforeEncrypt=intinfo[2] *2 +intinfo[3] *3 +intinfo[4] *5 +intinfo[5] *4 +intinfo[6] *9 +intinfo[7] *24 +intinfo[8] *12 +intinfo[9] *11 +intinfo[10] *9 +intinfo[11] *10 +2003;
								    	  intMixResult=intAfterEncrypt*14+intBeforeEncrypt*5;
											break;
								  	case 4:
								  		intBeforeEncrypt=intinfo[2] *2 +intinfo[3] *3 +intinfo[4] *5*intinfo[4]*intinfo[4] +intinfo[5] *4 +intinfo[6] *9 *intinfo[6]+intinfo[7] *24 +intinfo[8] *12 *intinfo[8]+intinfo[9] *11 +intinfo[10] *9 +intinfo[11] *10 +2004;
								  		intMixResult=intAfterEncrypt*3+intBeforeEncrypt*2;
											break;
								  		default:
								  			intBeforeEncrypt=intinfo[2] *2 +intinfo[3] *3 +intinfo[4] *4 +intinfo[5] *12 +intinfo[6] *13 +intinfo[7] *14 +intinfo[8] *15 +intinfo[9] *16 +intinfo[10] *20 +intinfo[11] +2005;
								  			intMixResult=intAfterEncrypt*18+intBeforeEncrypt*15;
												break;
										
										}
										int intAfterDecrypt1;
										int intAfterDecrypt4;
										int intAfterDecrypt2;
										int intAfterDecrypt3;
										// The four bytes of the mix are checked against payload
										// bytes 0, 1, 13 and 12, the same positions the challenge
										// used for its own result. A match sets the flag and ends
										// the wait.
										intAfterDecrypt1=intMixResult & 0xFF;
										intAfterDecrypt4 = (intMixResult>>24)  & 0xFF;
										intAfterDecrypt2 = (intMixResult>>8)  & 0xFF;
										intAfterDecrypt3 = (intMixResult>>16)  & 0xFF;
										
										
										if ((((intAfterDecrypt1==intinfo[0])&(intAfterDecrypt4==intinfo[1])) &(intAfterDecrypt2==intinfo[13])) &(intAfterDecrypt3==intinfo[12])) {
											//解密成功
											app.bolCanSendData = true;
											synchronized (BlueToothService.this) {
											info=null;
											bytescount=0;
											}
											
											break;
										}
									}
		    					}
		    					
		    				}
		    				stopTimer();
		    				
		    				// Three timeouts leave the flag false and move on to the next bonded
		    				// device; otherwise the handshake passed and the status query follows.
		    				if (intOutTimeTimes==3) {
								
		    					intOutTimeTimes=0;
								intOutTime=0;
							}
							else {
								if (intOutTime<3) {
									intOutTimeTimes=0;
									intOutTime=0;
									// Sets the flag to true so that the inline wait below passes,
									// builds E32,0 in the SendData frame format, and clears the
									// flag again after writing.
									app.bolCanSendData = true;
									
									//查询机器状态
						    		byte[] yuanbytedata = ("E32"+","+0).getBytes();

									byte[] databyte = new byte[yuanbytedata.length + 6];

									databyte[0] = '\r';
									databyte[1] = '\n';
									for (int i = 0; i < yuanbytedata.length; i++) {
										databyte[i + 2] = yuanbytedata[i];
									}
									databyte[yuanbytedata.length + 2] = (byte) (getCrc(yuanbytedata) & 0xFF);
									databyte[yuanbytedata.length + 3] = (byte) ((getCrc(yuanbytedata) >> 8) & 0xFF);
									databyte[yuanbytedata.length + 4] = '\r';
									databyte[yuanbytedata.length + 5] = '\n';

									while (!app.bolCanSendData) {

									}
									
									out.write(databyte, 0, databyte.length);
									out.flush();
									handler.sendEmptyMessage(SET_EDITTEXT_NULL);
									
									app.bolCanSendData = false;
									//开始计时器
									startTimer();
									
									// Unlike the handshake wait, each one-second timeout here
									// resends the query; after three timeouts the loop stops.
									while (!app.bolCanSendData) {
										//如果超时3次,不再等待命令
										if (intOutTimeTimes>=3) {
											synchronized (BlueToothService.this) {
											info=null;
											bytescount=0;
											}
											break;
										}
										//如果计时器生效,重发命令
										if (intOutTime==1) {
											//发送选择的串口命令
											out.write(databyte, 0, databyte.length);
											out.flush();
											
											handler.sendEmptyMessage(SET_EDITTEXT_NULL);
											//重置计时器
											intOutTime=0;
											intOutTimeTimes++;
											
											synchronized (BlueToothService.this) {
											bytescount=0;
											}
											continue;
										}
										if ((info!=null)&(bytescount>6)) {
											int remainder = (info[0] == '\r') & (info[1] == '\n') & (info[bytescount-2] == '\r') & (info[bytescount-1] == '\n') ? 0 : 1;
											if (remainder==0 ) {
												
												//如果以\r\n开头,并且以\r\n结束，进入校验
												
												byte[] infocalsrc = new byte[bytescount - 6];
												for (int i = 0; i < bytescount - 6; i++) {
													infocalsrc[i] = info[i + 2];
												}
												int intcrcdata = (info[bytescount-3] ==(byte) ((getCrc(infocalsrc) >> 8) & 0xFF) ? 0 : 1) | (info[bytescount-4] ==(byte) (getCrc(infocalsrc) & 0xFF) ? 0 : 1);
												if (intcrcdata!=0) {
													//校验失败
													
													continue;
												}
												//将字节转换为String，用,分割
												
												String strinfo = new String(infocalsrc);
							
								        		// Splits the payload at commas into 18 fields,
								        		// stored in order on app, with the last field taking
								        		// the rest of the string. A reply with fewer than 17
								        		// commas makes indexOf return -1 and substring
								        		// throw, which ends the command in the outer catch.
								        		app.strMachineModel=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strFirmwareVision=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strMachineTravelX=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strMachineTravelY=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strSystemStatus=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strEngravingStatus=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strMachineCoordinatesX=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strMachineCoordinatesY=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strMachineCoordinatesZ=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strXLimitAlarm=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strYLimitAlarm=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strZLimitAlarm=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strEmergencyStopAlarm=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strEngravingSchedule=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strFreeSpeed=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strLaserLowPower=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strAxisDirectionMask=strinfo.substring(0, strinfo.indexOf(","));
								        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
								        		app.strRotationStep=strinfo.substring(0, strinfo.length());
								        		
												app.bolCanSendData = true;
												synchronized (BlueToothService.this) {
												bytescount=0;
												}
												
												break;
											}
										}
									}
									
									stopTimer();
									// A timeout here skips to the next bonded device.
									if (intOutTimeTimes==3) {
										intOutTimeTimes=0;
										intOutTime=0;
										continue;
									}
									if (intOutTimeTimes<3) {
										intOutTimeTimes=0;
										intOutTime=0;
										//判断分辨率开关
										
										int intDpi = 0;
										// Maps dpi to the E04 code: 10 to 2, 16 to 0 and 20 to 1;
										// any other dpi keeps 0.
										switch (app.Getdpi()) {
										case 10:
											
											intDpi=2;
											break;
										case 16:
											
											intDpi=0;
											break;
										case 20:
											
											intDpi=1;
											break;

										default:
											break;
										}
										// Only an acknowledged E04 completes the connection: count
										// 1 is broadcast and the device loop ends.
										if (SendData("E04"+","+intDpi)) {
											
											//连接成功
											
											Intent intentstatus = new Intent();
											
											intentstatus.putExtra("count", 1);
											intentstatus.setAction(".Service.BlueToothService");
											
											sendBroadcast(intentstatus);
											break;
										}
									}
								}
								else {
									intOutTimeTimes=0;
									intOutTime=0;
								}
		    					
							}
		     					}
		     				
		     				
		     			} catch (IOException e) {
		     				
		     					e.printStackTrace();
		     					
		     					 // A connect or stream error for this device posts CONN_FAIL with
		     					 // the error text and broadcasts count 0, and the loop then tries
		     					 // the next device.
		     					 Message msg = handler.obtainMessage(CONN_FAIL, e.getLocalizedMessage());
		                         handler.sendMessage(msg);
		                         
		                         //连接失败
		                         
		                         Intent intentstatus = new Intent();
			 						
		 						intentstatus.putExtra("count", 0);
		 						intentstatus.setAction(".Service.BlueToothService");
		 						
		 						sendBroadcast(intentstatus);
		     				}
		     		}
		     		// A flag still false here is left by a handshake or status wait that timed
		     		// out. It is reset so that later sends do not spin forever, and the toast is
		     		// posted through handler because this code runs on the executor thread.
		     		if (!app.bolCanSendData) {
		     			app.bolCanSendData = true;
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BlueToothService.this, "设备连接失败，请检查机器以及手机蓝牙", Toast.LENGTH_SHORT).show();
							}
						});
						//更新顶部导航状态
						
		                 
		                     Intent intentstatus = new Intent();
							
							intentstatus.putExtra("count", 0);
							intentstatus.setAction(".Service.BlueToothService");
							
							sendBroadcast(intentstatus);
					}
		     		
					
					}
					break;
	    	// Toggle. While a drawing job runs, this only sets isStop and broadcasts count 4; the
	    	// engraving job reads isStop before pixels of left-to-right rows and between progress
	    	// polls. Otherwise it starts the engraving job on a new thread and broadcasts count 5.
	    	case "1":
	    		if (app.isDraw) {
	    			//如果此时正在绘图命令发送中，此时点击是中断命令
	    			app.isStop=true;
	    			
	    			Intent intentstatus = new Intent();
					
					intentstatus.putExtra("count", 4);
					intentstatus.setAction(".Service.BlueToothService");
					
					sendBroadcast(intentstatus);
				}
	    		else {
	    			new Thread(runnable).start();// 开始
	    			app.isDraw=true;
	    			//此时可以更新底部导航状态
	    			  
		     			Intent intentstatus = new Intent();
						
						intentstatus.putExtra("count", 5);
						intentstatus.setAction(".Service.BlueToothService");
						
						sendBroadcast(intentstatus);
	    		}
				
				break;
	    	// Status query under sendLock. It sends E32,0, resends on each one-second timeout and
	    	// parses the same 18 fields as the connect path. Three timeouts release the channel
	    	// flag and broadcast count 0; a parsed reply broadcasts count 1.
	    	case "2":
	    		synchronized (sendLock) {
	    		byte[] yuanbytedata = ("E32"+","+0).getBytes();

				byte[] databyte = new byte[yuanbytedata.length + 6];

				databyte[0] = '\r';
				databyte[1] = '\n';
				for (int i = 0; i < yuanbytedata.length; i++) {
					databyte[i + 2] = yuanbytedata[i];
				}
				databyte[yuanbytedata.length + 2] = (byte) (getCrc(yuanbytedata) & 0xFF);
				databyte[yuanbytedata.length + 3] = (byte) ((getCrc(yuanbytedata) >> 8) & 0xFF);
				databyte[yuanbytedata.length + 4] = '\r';
				databyte[yuanbytedata.length + 5] = '\n';

				while (!app.bolCanSendData) {

				}
				
				
				out.write(databyte, 0, databyte.length);
				out.flush();
				handler.sendEmptyMessage(SET_EDITTEXT_NULL);
				
				app.bolCanSendData = false;
				//开始计时器
				startTimer();
				
				while (!app.bolCanSendData) {
					//如果超时3次,不再等待命令
					if (intOutTimeTimes>=3) {
						
						
						synchronized (BlueToothService.this) {
						info=null;
						bytescount=0;
						}
						break;
					}
					//如果计时器生效,重发命令
					if (intOutTime==1) {
						//发送选择的串口命令
						out.write(databyte, 0, databyte.length);
						out.flush();
						
						handler.sendEmptyMessage(SET_EDITTEXT_NULL);
						//重置计时器
						intOutTime=0;
						intOutTimeTimes++;
						
						synchronized (BlueToothService.this) {
						bytescount=0;
						}
						continue;
					}
					if ((info!=null)&(bytescount>6)) {
						int remainder = (info[0] == '\r') & (info[1] == '\n') & (info[bytescount-2] == '\r') & (info[bytescount-1] == '\n') ? 0 : 1;
						if (remainder==0 ) {
							
							//如果以\r\n开头,并且以\r\n结束，进入校验
							
							byte[] infocalsrc = new byte[bytescount - 6];
							for (int i = 0; i < bytescount - 6; i++) {
								infocalsrc[i] = info[i + 2];
								
							}
							int intcrcdata = (info[bytescount-3] ==(byte) ((getCrc(infocalsrc) >> 8) & 0xFF) ? 0 : 1) | (info[bytescount-4] ==(byte) (getCrc(infocalsrc) & 0xFF) ? 0 : 1);
							if (intcrcdata!=0) {
								//校验失败
								
								continue;
							}
							//将字节转换为String，用,分割
							
							String strinfo = new String(infocalsrc);
		
			        		app.strMachineModel=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strFirmwareVision=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strMachineTravelX=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strMachineTravelY=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strSystemStatus=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strEngravingStatus=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strMachineCoordinatesX=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strMachineCoordinatesY=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strMachineCoordinatesZ=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strXLimitAlarm=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strYLimitAlarm=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strZLimitAlarm=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strEmergencyStopAlarm=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strEngravingSchedule=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strFreeSpeed=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strLaserLowPower=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strAxisDirectionMask=strinfo.substring(0, strinfo.indexOf(","));
			        		strinfo=strinfo.substring(strinfo.indexOf(",")+1);
			        		app.strRotationStep=strinfo.substring(0, strinfo.length());
			        		
							app.bolCanSendData = true;
							synchronized (BlueToothService.this) {
							bytescount=0;
							}
							
							break;
						}
					}
					
				
				}
				
				stopTimer();
				if (intOutTimeTimes==3) {
					app.bolCanSendData = true;// 超时未应答，释放发送通道，后面的命令才能发送
					
					intOutTimeTimes=0;
					intOutTime=0;

					Intent intentstatus = new Intent();
					
					intentstatus.putExtra("count", 0);
					intentstatus.setAction(".Service.BlueToothService");
					
					sendBroadcast(intentstatus);
				}
				else {
					
					if (intOutTimeTimes<3) {
						intOutTimeTimes=0;
						intOutTime=0;
							
						Intent intentstatus = new Intent();
					
						intentstatus.putExtra("count", 1);
						intentstatus.setAction(".Service.BlueToothService");
					
						sendBroadcast(intentstatus);
					}
					
				}
	    		}
		    			break;
	    	case "3":// 发送初始化的那个数据信息
				
	    		// Starts the data transfer job without the isDraw test used by command "1", then
	    		// broadcasts count 6.
	    		new Thread(runnablesenddata).start();// 开始
	    		app.isDraw=true;
	    		Intent intentstatus2 = new Intent();
	    		intentstatus2.putExtra("count", 6);
	    		intentstatus2.setAction(".Service.BlueToothService");
	 			
	    		sendBroadcast(intentstatus2);

				
    			break;

			default:
				Intent intentstatus;
				 // Any other command string is sent as is through SendData. Count 1 means it was
				 // answered with ok; count 0 means it timed out.
				 if (SendData(strCommand)) {
					 intentstatus = new Intent();
						intentstatus.putExtra("count", 1);
						
					}
					else {
						intentstatus = new Intent();
						intentstatus.putExtra("count", 0);
					}
	               intentstatus.setAction(".Service.BlueToothService");

				sendBroadcast(intentstatus);
	    		break;
			}
	    	
	    }catch (Exception e) 
	    	{  
	    		// 命令处理失败，通知界面
	    		Intent intentstatus = new Intent();
	    		intentstatus.putExtra("count", 0);
	    		intentstatus.setAction(".Service.BlueToothService");
	    		sendBroadcast(intentstatus);
	    	} 
	    	}
	    	});
	        // Logs right after queuing, while the command may still be waiting in the executor.
	        refresh("onStartCommand. flags=" + flags); 

	        return START_STICKY; 
	    } 
	 
	
	 
	 
	 /**
	  * Sends one command and reads a progress number from the reply: one to three ASCII digits
	  * between the leading CR LF and the two trailing CRC bytes. It waits on the one-minute timer,
	  * resends on each timeout, and after three timeouts returns -1 and releases the channel flag.
	  * Example: payload "57" gives bytescount 8 and (53-48)*10 + (55-48) = 57; more than three
	  * digits leave the result at 0.
	  */
	 public int GetEngravingScheduleData(String yuandata) {
		 synchronized (sendLock) {
		 int intdata=0;
		 // 只针对雕刻状态查询
		 
			byte[] yuanbytedata = yuandata.getBytes();

			byte[] databyte = new byte[yuanbytedata.length + 6];

			databyte[0] = '\r';
			databyte[1] = '\n';
			for (int i = 0; i < yuanbytedata.length; i++) {
				databyte[i + 2] = yuanbytedata[i];
			}
			databyte[yuanbytedata.length + 2] = (byte) (getCrc(yuanbytedata) & 0xFF);
			databyte[yuanbytedata.length + 3] = (byte) ((getCrc(yuanbytedata) >> 8) & 0xFF);
			databyte[yuanbytedata.length + 4] = '\r';
			databyte[yuanbytedata.length + 5] = '\n';
			
			//如果读取返回信息超时则重新发送数据，重复三次
			//如果超过三次仍然没有接收到数据，则数据发送失败
			
			while (!app.bolCanSendData) {
				
			}
			app.bolCanSendData = true;
			//发送选择的串口命令
			out.write(databyte, 0, databyte.length);
			out.flush();
			handler.sendEmptyMessage(SET_EDITTEXT_NULL);
			
			app.bolCanSendData = false;
			//开始计时器
			startTimerMin();
			
			while (!app.bolCanSendData) {
				//如果超时3次,不再等待命令
				if (intOutTimeTimes>=3) {
					synchronized (BlueToothService.this) {
					info=null;
					bytescount=0;
					}
					break;
				}
				//如果计时器生效,重发命令
				if (intOutTime==1) {
					//发送选择的串口命令
					out.write(databyte, 0, databyte.length);
					out.flush();
					
					handler.sendEmptyMessage(SET_EDITTEXT_NULL);
					//重置计时器
					intOutTime=0;
					intOutTimeTimes++;
					synchronized (BlueToothService.this) {
					info=null;
					bytescount=0;
					}
					continue;
				}
				//\r\n+ok+wushuju+\r\n
				if ((info!=null)&(bytescount>2)) {
					//判断若起始为\r\n结尾就那个\r\n,进入字符串分割
					int remainder= (info[0] == '\r') & (info[1] == '\n') & (info[bytescount-2] == '\r') & (info[bytescount-1] == '\n') ? 0 : 1;
					if (remainder==0 ) {
						
						int[] intinfo = new int[bytescount - 6];
						for (int i = 0; i < bytescount - 6; i++) {// 逐个数字字符累加成进度值
							intinfo[i] = info[i + 2];
							// The digit count sets the place values; with three digits the first
							// is hundreds, so "100" gives 100.
							switch (bytescount - 6) {
							case 1:
								intdata=intinfo[i]+intdata-48;
								break;
							case 2:
								if ((i==0)) {
									intdata=intdata+(intinfo[i]-48)*10;
								}
								else if ((i==1)) {
									intdata=intdata+(intinfo[i]-48);
								}						
								break;
							case 3:
								if ((i==0)) {
									intdata=intdata+(intinfo[i]-48)*10*10;
								}
								else if ((i==1)) {
									intdata=intdata+(intinfo[i]-48)*10;
								}
								else if ((i==2)) {
									intdata=intdata+(intinfo[i]-48);
								}
								break;

							default:
								break;
							}
						}
						app.bolCanSendData = true;
						synchronized (BlueToothService.this) {
						bytescount=0;
						}
						
						break;
					}
					
					
				}
				
			
			}
			stopTimerMin();
			// Three timeouts return -1, which the engraving job treats as a reason to end.
			if (intOutTimeTimes==3) {
				app.bolCanSendData = true;// 超时未应答，释放发送通道，后面的命令才能发送
				intOutTimeTimes=0;
				intOutTime=0;
				intdata=-1;// 超时返回-1，调用处结束任务
				
			}
			else {
				
				if (intOutTimeTimes<3) {
					intOutTimeTimes=0;
					intOutTime=0;
					
				}
				else {
					intdata=0;
				}
				
			}
		 
		 
		 
		return intdata;
		 }
	 }
	 
	 
	 /**
	  * Frames the command, waits for the channel flag, writes it, and then waits for a framed
	  * reply that contains ok. Each one-second timeout resends the frame, and after the third the
	  * method returns false. Example: "E16" becomes 9 bytes: CR, LF, 'E', '1', '6', CRC low, CRC
	  * high, CR, LF.
	  */
	 public boolean SendData(String yuandata) {
		 synchronized (sendLock) {
		 boolean blnresult=true;
			byte[] yuanbytedata = yuandata.getBytes();

			byte[] databyte = new byte[yuanbytedata.length + 6];

			databyte[0] = '\r';
			databyte[1] = '\n';
			for (int i = 0; i < yuanbytedata.length; i++) {
				databyte[i + 2] = yuanbytedata[i];
			}
			databyte[yuanbytedata.length + 2] = (byte) (getCrc(yuanbytedata) & 0xFF);
			databyte[yuanbytedata.length + 3] = (byte) ((getCrc(yuanbytedata) >> 8) & 0xFF);
			databyte[yuanbytedata.length + 4] = '\r';
			databyte[yuanbytedata.length + 5] = '\n';
			
			//如果读取返回信息超时则重新发送数据，重复三次
			//如果超过三次仍然没有接收到数据，则数据发送失败
			
			while (!app.bolCanSendData) {
				
			}
			
			//发送选择的串口命令
			out.write(databyte, 0, databyte.length);
			out.flush();
			handler.sendEmptyMessage(SET_EDITTEXT_NULL);
			
			// Marks the channel busy until an ok reply, or the timeout path, sets the flag back to
			// true.
			app.bolCanSendData = false;
			//开始计时器
			startTimer();
			
			while (!app.bolCanSendData) {
				//如果超时3次,不再等待命令
				if (intOutTimeTimes>=3) {
					synchronized (BlueToothService.this) {
					info=null;
					bytescount=0;
					}
					break;
				}
				//如果计时器生效,重发命令
				if (intOutTime==1) {
					//发送选择的串口命令
					out.write(databyte, 0, databyte.length);
					out.flush();
					
					handler.sendEmptyMessage(SET_EDITTEXT_NULL);
					//重置计时器
					intOutTime=0;
					intOutTimeTimes++;
					synchronized (BlueToothService.this) {
					bytescount=0;
					}
					continue;
				}
				//\r\n+ok+wushuju+\r\n
				if ((info!=null)&(bytescount>2)) {
					
					int remainder = (info[0] == '\r') & (info[1] == '\n') & (info[bytescount-2] == '\r') & (info[bytescount-1] == '\n') ? 0 : 1;
					if (remainder==0 ) {
						// 获取到的数据或错误都以字符穿的形式传递回来，可以直接判断接收到的字符中是否还有ok
						byte[] infook = new byte[bytescount];
						// Copies the whole received frame, framing bytes included, and searches it
						// for ok, so any reply text containing those two letters counts as an
						// acknowledgement.
						for (int i = 0; i < bytescount; i++) {
							infook[i] = info[i];
							
						}
						String strinfook = new String(infook);
						int intindex=strinfook.indexOf("ok");
						if (intindex != -1) {
							//获取到ok,将bolCanSendData置为true
							app.bolCanSendData = true;
							synchronized (BlueToothService.this) {
							bytescount=0;
							}
							
							break;
						}
					}
						
					
				}
				
			
			}
			stopTimer();
			if (intOutTimeTimes==3) {
				app.bolCanSendData = true;// 超时未应答，释放发送通道，后面的命令才能发送
				intOutTimeTimes=0;
				intOutTime=0;
				
				blnresult=false;
				
			}
			else {
				
				// A wait that ended below three timeouts counts as acknowledged, and the counters
				// are reset for the next send.
				if (intOutTimeTimes<3) {
					intOutTimeTimes=0;
					intOutTime=0;
					
					blnresult=true;
				}
				
			}
		 
		 
		 
		return blnresult;
		 }
	 }
	 
	 /**
	  * Sends one image package and waits on the one-minute timer for ok, resending on each timeout
	  * and failing after three. The payload is 69 bytes: header byte 66, packagecount as four
	  * bytes with the most significant first, then the low 8 bits of each of the 64 entries;
	  * framing makes it 75 bytes. Example: packagecount 300, which is 0x012C, fills bytes 1 to 4
	  * with 0, 0, 1 and 0x2C.
	  */
	 public boolean SendPictureByteData(int[] yuanintdata,int packagecount) {
		 synchronized (sendLock) {
		 boolean blnresult=true;
		 //在前面加帧编号
		 byte[] yuanbytedata = new byte[yuanintdata.length+5];
		 yuanbytedata[0] = 66;// 帧头
		 yuanbytedata[4] = (byte) (packagecount & 0xFF);
		 yuanbytedata[3] = (byte) ((packagecount  >> 8) & 0xFF);
		 yuanbytedata[2] = (byte) ((packagecount  >> 16) & 0xFF);
		 yuanbytedata[1] = (byte) ((packagecount  >> 24) & 0xFF);
		for (int i = 0; i < yuanintdata.length; i++) {
			// The cast keeps only the low 8 bits, which drops the older bits shifted upward during
			// packing.
			yuanbytedata[i + 5] =(byte) (yuanintdata[i]);
		}
			byte[] databyte = new byte[yuanbytedata.length + 6];

			databyte[0] = '\r';
			databyte[1] = '\n';
			for (int i = 0; i < yuanbytedata.length; i++) {
				databyte[i + 2] = yuanbytedata[i];
			}
			databyte[yuanbytedata.length + 2] = (byte) (getCrc(yuanbytedata) & 0xFF);
			databyte[yuanbytedata.length + 3] = (byte) ((getCrc(yuanbytedata) >> 8) & 0xFF);
			databyte[yuanbytedata.length + 4] = '\r';
			databyte[yuanbytedata.length + 5] = '\n';
		
			//如果读取返回信息超时则重新发送数据，重复三次
			//如果超过三次仍然没有接收到数据，则数据发送失败
			
			while (!app.bolCanSendData) {
				
			}
			
			//发送选择的串口命令
			app.bolCanSendData = true;
			out.write(databyte, 0, databyte.length);
			out.flush();
			
			handler.sendEmptyMessage(SET_EDITTEXT_NULL);
			app.bolCanSendData = false;
			
			startTimerMin();
			
			while (!app.bolCanSendData) {
				//如果超时3次,不再等待命令
				if (intOutTimeTimes>=3) {
					synchronized (BlueToothService.this) {
					info = null;
					}
					break;
				}
				
				//如果计时器生效,重发命令
				if (intOutTime==1) {
					//发送选择的串口命令
					out.write(databyte, 0, databyte.length);
					out.flush();
					
					handler.sendEmptyMessage(SET_EDITTEXT_NULL);
					//重置计时器
					intOutTime=0;
					intOutTimeTimes++;
					synchronized (BlueToothService.this) {
					info=null;
					bytescount=0;
					}
					continue;
				}
				//\r\n+ok+\r\n
				if ((info!=null)&(bytescount>2)) {
					int remainder = (info[0] == '\r') & (info[1] == '\n') & (info[bytescount-2] == '\r') & (info[bytescount-1] == '\n') ? 0 : 1;
					if (remainder==0 ) {
						// 获取到的数据或错误都以字符穿的形式传递回来，可以直接判断接收到的字符中是否还有ok
						byte[] infook = new byte[bytescount];
						for (int i = 0; i < bytescount; i++) {
							infook[i] = info[i];
							
						}
						String strinfook = new String(infook);
						int intindex=strinfook.indexOf("ok");
						if (intindex != -1) {
							//获取到ok,清空接收缓存
							app.bolCanSendData = true;
							synchronized (BlueToothService.this) {
							for (int i = 0; i < bytescount; i++) {
								info[i] = 0;
								
							}
							bytescount=0;
							}
							break;
						}
					}	
				}
				
			}
			stopTimerMin();
			if (intOutTimeTimes==3) {
				app.bolCanSendData = true;// 超时未应答，释放发送通道，后面的命令才能发送
				
				intOutTimeTimes=0;
				intOutTime=0;
				blnresult=false;
				
			}
			else {
				
				if (intOutTimeTimes<3) {
					intOutTimeTimes=0;
					intOutTime=0;
					blnresult=true;
				}
				
				
			}
		 
		 
		 
		return blnresult;
		 }
	 }
	 
	 /**
	  * Frames the bytes like the other senders, but writes them without taking sendLock, waiting
	  * on the channel flag or reading a reply, and it always returns true. The handshake calls it
	  * while already holding sendLock and checks the reply itself.
	  */
	 public boolean SendByteData(byte[] yuanbytedata) {
			boolean blnresult=true;
			byte[] databyte = new byte[yuanbytedata.length + 6];

			databyte[0] = '\r';
			databyte[1] = '\n';
			for (int i = 0; i < yuanbytedata.length; i++) {
				databyte[i + 2] = yuanbytedata[i];
			}
			databyte[yuanbytedata.length + 2] = (byte) (getCrc(yuanbytedata) & 0xFF);
			databyte[yuanbytedata.length + 3] = (byte) ((getCrc(yuanbytedata) >> 8) & 0xFF);
			databyte[yuanbytedata.length + 4] = '\r';
			databyte[yuanbytedata.length + 5] = '\n';
			
			//发送选择的串口命令，不等待应答
			out.write(databyte, 0, databyte.length);
			out.flush();
			handler.sendEmptyMessage(SET_EDITTEXT_NULL);
			
			
			
		return blnresult;
		 
	 }
	 

		//接收数据的Socket线程
	    class ReceiverInfoThread implements Runnable {
	        /**
	         * Reads the socket until an IOException, appending each chunk of up to 1024 bytes to
	         * info at bytescount while holding the service monitor, which the senders also take
	         * when they discard the buffer. A null info is reallocated, and a chunk that would run
	         * past 1024 bytes restarts the buffer at 0, dropping earlier partial data. On an
	         * IOException the thread ends and broadcasts count 0.
	         */
	        public void  run() {
	        	boolean isReceiver = true;
	        	while (isReceiver) {
					try {
						byte[] bytReadData;
						bytReadData = new byte[1024];
						int bytes = in.read(bytReadData);
						// 与发送线程清空缓存互斥
						synchronized (BlueToothService.this) {
						if (info == null) {
							info = new byte[1024];
						}
						if (bytes <= 0) {
							continue;
						}
						if (bytescount < 0 || bytescount + bytes > info.length) {
							bytescount = 0;
						}

						for (int i = 0; i < bytes; i++) {
							info[bytescount + i] = bytReadData[i];
						}
						
						bytescount = bytescount + bytes;
						}

					} catch (IOException e) {

						e.printStackTrace();
						// 连接断开，结束接收并通知界面
						isReceiver = false;
						Intent intentstatus = new Intent();
						intentstatus.putExtra("count", 0);
						intentstatus.setAction(".Service.BlueToothService");
						sendBroadcast(intentstatus);
					}

				}
				
	        }
	    }
	  //定义延时时间用Timer
		Timer mTimer = null;
		/**
		 * mTimer fires every second and mTimerMin every minute. Both only set intOutTime to 1,
		 * which the wait loops read as one timeout and reset to 0.
		 */
		private TimerTask mTimerTask = null;
		
		Timer mTimerMin = null;
		private TimerTask mTimerMinTask = null;
		
		/**
		 * Written by the timer threads and read by the waiting sender, hence volatile.
		 * intOutTimeTimes counts the timeouts within one wait and is reset to 0 after every wait,
		 * whether it succeeded or not.
		 */
		volatile int intOutTime=0;
		int intOutTimeTimes=0;
		/**
		 * Runs on the looper of the thread that creates the service. The send paths post
		 * SET_EDITTEXT_NULL after each write, and its case does nothing.
		 */
		private Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            case CONN_SUCCESS:
	                System.out.println("Name=" + device.getName());
	                System.out.println("getUuids=" + Arrays.toString(device.getUuids()));
	                System.out.println("getAddress=" + device.getAddress());
	               
	                new Thread(new ReceiverInfoThread()).start();
					break;
	            case CONN_FAIL:
	            	
					Intent intentstatus;
					
						intentstatus = new Intent();
						intentstatus.putExtra("count", 0);
					
					intentstatus.setAction(".Service.BlueToothService");
					
		            break;
	            case RECEIVE_INFO:
	            	
	            	StringBuffer stringBuffer = new StringBuffer();
	            	stringBuffer.append(button.getText());
	            	stringBuffer.append(msg.obj.toString() + "\n'");
					button.setText(stringBuffer);
	            	
	            case SET_EDITTEXT_NULL: {
	            	
				}
	            	break;
	            }
	        }
	    };
	    
	    
	    /**
	     * Schedules the one-second timeout task, first after 1000 ms and then every 1000 ms.
	     * stopTimer cancels and nulls both objects because a cancelled Timer or TimerTask cannot
	     * be scheduled again, so each wait creates new ones.
	     */
	    private void startTimer() {

			if (mTimer == null) {
				mTimer = new Timer();
			}

			if (mTimerTask == null) {
				mTimerTask = new TimerTask() {
					@Override
					public void run() {
						intOutTime = 1;
					}
				};
			}

			if (mTimer != null && mTimerTask != null)
				mTimer.schedule(mTimerTask, 1000, 1000);
		}

		private void stopTimer() {

			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}

			if (mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
		}
		
		
		/**
		 * Works like startTimer but with a 60000 ms first delay and period; SendPictureByteData
		 * and GetEngravingScheduleData use it.
		 */
		private void startTimerMin() {

			if (mTimerMin == null) {
				mTimerMin = new Timer();
			}

			if (mTimerMinTask == null) {
				mTimerMinTask = new TimerTask() {
					@Override
					public void run() {
						intOutTime = 1;
					}
				};
			}

			if (mTimerMin != null && mTimerMinTask != null)
				mTimerMin.schedule(mTimerMinTask, 60000, 60000);
		}

		private void stopTimerMin() {

			if (mTimerMin != null) {
				mTimerMin.cancel();
				mTimerMin = null;
			}

			if (mTimerMinTask != null) {
				mTimerMinTask.cancel();
				mTimerMinTask = null;
			}
		}
	    /**
	     * CRC-16 with initial value 0xFFFF and the reflected polynomial 0xA001, processed least
	     * significant bit first with no final XOR, the Modbus variant; for the ASCII text
	     * 123456789 it yields 0x4B37. The result always fits in 16 bits, and callers send its low
	     * byte first.
	     */
	    private static int getCrc(byte[] data) {
			// 生成数据校验CRC

			int i, j;
			int CRC_reg = 0xFFFF;
			int POLYNOMIAL = 0xA001;
			int current_byte;

			for (i = 0; i < data.length; i++) {
				current_byte = data[i] & 0xFF;
				CRC_reg = CRC_reg ^ current_byte;

				for (j = 0; j < 8; j++) {
					if ((CRC_reg & 1) != 0)
						CRC_reg = (CRC_reg >> 1 ^ POLYNOMIAL);
					else
						CRC_reg = CRC_reg >> 1;

				}
			}
			return (CRC_reg);

		}
	 
	 BluetoothDevice device = null;
	 /**
	  * A single worker thread, so commands from onStartCommand run strictly in order; a long
	  * command such as connecting delays every command queued after it.
	  */
	 final ExecutorService commandExecutor = Executors.newSingleThreadExecutor();
	 // 发送命令并等待应答的过程独占通道，绘图线程和命令线程共用计时器和计数
	 private final Object sendLock = new Object();
	 
	 /**
	  * shutdown lets queued commands finish but accepts no new ones. Closing the socket makes the
	  * receiver's blocked read fail, so the receiver broadcasts count 0 and stops.
	  */
	 @Override
	    public void onDestroy() {
	        refresh("onDestroy");
	        commandExecutor.shutdown();
	        if (socket != null) {
	        	try {
	        		socket.close();
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
	        }
	        super.onDestroy();
	    }

	    /**
	     * Returning null gives binders no interface, so the service is driven only through start
	     * commands.
	     */
	    @Override
	    public IBinder onBind(Intent intent) {
	    	
	        refresh("onBind");
	        return null;
	    }

	    @Override
	    public void onRebind(Intent intent) {
	        refresh("onRebind");
	        super.onRebind(intent);
	    }

	    /**
	     * Returning true asks the system to call onRebind when clients bind again.
	     */
	    @Override
	    public boolean onUnbind(Intent intent) {
	        refresh("onUnbind");
	        return true;
	    }
	    private void refresh(String msg) {
	        Log.d(TAG, msg);
	    }
	    
	   
	    /**
	     * Builds the notification that opens MainActivity when tapped. With isPlay true it shows
	     * the in-progress title and a bar at Progress out of 100; otherwise it shows the finished
	     * title with the same bar. Callers pass it to startForeground with id 2, so each call
	     * replaces the previous one.
	     */
	    private Notification getNotify(Context ctx, String event, boolean isPlay,int Progress,long time) {
	    	Intent intentStt = new Intent(ctx,
					MainActivity.class);// 通知对应的activity
			PendingIntent contentIntent = PendingIntent.getActivity(ctx,
					R.string.app_name, intentStt, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder;
				builder = new Notification.Builder(ctx);
				if (isPlay) {
					builder.setContentIntent(contentIntent)
							.setContentTitle("正在雕刻")
							.setContentText(String.valueOf(Progress)+ "%")// 设置上下文内容
							.setSmallIcon(R.drawable.begin_draw)
							.setProgress(100, Progress, false);

				} else {
					builder.setContentIntent(contentIntent)
							.setContentTitle("雕刻完成")
							.setContentText(String.valueOf(Progress)+ "%")// 设置上下文内容
							.setSmallIcon(R.drawable.begin_draw)
							.setProgress(100, Progress, false);

				}
				
				return builder.build();
}
	    
	    
}
