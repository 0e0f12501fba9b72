/*
 * Holds process-wide state for the app as one Application subclass: machine status strings, canvas
 * and ruler sizes, drawing options, laser settings and flags shared between threads. Pictures live
 * in a fixed ten-slot PitureArray of PictureProperty records, plus one scratch record,
 * PictureCopy. CopytoArray, ArraytoCopy and CopyXtoY move every field between these records and
 * give the target its own bitmap copy. The indexed getters and setters read or write one field of
 * one slot. onCreate must run before the canvas accessors are used, because it creates ActiveCavas
 * and registers the instance that getInstance returns.
 */
package com.norvalia.EasyEngrave;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Paint;

public class MainApplication extends Application {
	/**
	 * Ruler lengths. PictureArrayCreate sizes a new picture to half of rulerX or rulerY, so these
	 * must be set first, or both sizes come out as 0.
	 */
	public double rulerX;
	public double rulerY;
	public int rulerYstart;
	public int rulerXstart;
	/**
	 * The machine status strings start as null. Any caller that calls equals or parseInt on them,
	 * such as the settings screen, needs them assigned first.
	 */
	public String strFirmwareVision;
	public String strMachineModel;
	public String strMachineCoordinatesX;
	public String strMachineCoordinatesY;
	public String strMachineCoordinatesZ;
	public String strAxisDirectionMask;
	public String strRotationStep;
	public String strLaserLowPower;
	public String strFreeSpeed;
	public String strMachineTravelX;
	public String strMachineTravelY;
	public String strEngravingStatus;
	public String strSystemStatus;
	public String strXLimitAlarm;
	public String strYLimitAlarm;
	public String strZLimitAlarm;
	public String strEmergencyStopAlarm;
	public String strEngravingSchedule;
	/**
	 * Full-canvas bitmap, built by OnCreateWholeActiveBitmap at canvas size times dpi.
	 */
	public Bitmap WholeActiveBitmap;
	
	public Bitmap WholeBlackBitmap;
	public Bitmap WholeGrayBitmap;
	
	public double ShowActiveViewWidth;
	public double ShowActiveViewHeight;
	public boolean bolConnect=false;
	public 	MyCanvas ActiveCavas ;
	private static final String TAG ="MainApplication";	
	public int intBlueToothType=0;
	/**
	 * Returns the object registered in onCreate. If none is registered yet, it constructs one
	 * directly and stores it.
	 */
	public static MainApplication getInstance() {
	        if(instance == null) {
	            instance = new MainApplication();
	        }
	        return instance;
	    }
	/**
	 * Scratch record for editing one picture. ArraytoCopy loads it from a slot, and CopytoArray
	 * writes it back.
	 */
	public PictureProperty PictureCopy=new PictureProperty();
	/**
	 * Ten preallocated slots, so valid indexes run from 0 to 9. Any other index passed to the
	 * indexed accessors throws ArrayIndexOutOfBoundsException. Slots start with null bitmaps and
	 * zero fields until PictureArrayCreate or a copy fills them.
	 */
	public PictureProperty[] PitureArray={new PictureProperty(),new PictureProperty(),new PictureProperty(),new PictureProperty(),new PictureProperty(),new PictureProperty(),new PictureProperty(),new PictureProperty(),new PictureProperty(),new PictureProperty()};
	/**
	 * The selection and the count are stored as given. Nothing ties them to the array bounds.
	 */
	public int SelectedPictureIndex=0;
	public int TotalPicture=0;
	public int drawmode=0;
	public int yuzhi=128;
	public Flags Flags=new Flags();
	/**
	 * Pixels per canvas unit. OnCreateWholeActiveBitmap multiplies the canvas width and height by
	 * it.
	 */
	public int dpi=10;
	public boolean isRollingRotation=false;
	private static MainApplication instance = null;
	/**
	 * The volatile flags below are written and read from different threads. Volatile makes each
	 * write visible to the other threads without locking.
	 */
	public volatile boolean bolCanSendData=true;
	public int  LaserPower=100;
	public int  LaserSpeed=7000;
	public volatile boolean SendSpeedPower=false; 
	public boolean isDraw=false;
	public volatile boolean isPausle=false;
	public volatile boolean isStop=false;
	public volatile boolean canSendGoon=false;	

	@Override
	public void onCreate() {
		super.onCreate();
		// Registering this object makes getInstance return the system-created application instead
		// of building its own.
		instance =this;
		// Canvas width and height start at 0.0. setCavasWidth and setCavasHeight must be called
		// before OnCreateWholeActiveBitmap.
		ActiveCavas = new MyCanvas();
		// Replaces the Flags made by the field initializer, so HaveActivity is false after
		// startup.
		Flags=new Flags();		
		CrashHandler crashHandler = CrashHandler.getInstance();
		// Gives the crash handler the application context, which lives as long as the process.
		crashHandler.init(getApplicationContext());
	}
	public double getCavasWidth()
	{
		return ActiveCavas.width;
	}
	public double getCavasHeight()
	{
		return ActiveCavas.height;
	}
	public void setCavasWidth(double w)
	{
		ActiveCavas.width=w;
	}
	public void setCavasHeight(double h)
	{
		ActiveCavas.height=h;
	}
	public boolean getHaveActivity()
	{
		return Flags.HaveActivity;
	}
	public void setHaveActivity(boolean b)
	{
		Flags.HaveActivity=b;
	}
	
	public void Setdpi(int x){
		dpi=x;
	}
	public int Getdpi(){
		return dpi;
		
	}
	public void SetRulerX(double x)
	{
		rulerX=x;
	}
	public double GetRulerX()
	{
		return rulerX;
	}
	public void SetRulerY(double x)
	{
		rulerY=x;
	}
	public double GetRulerY()
	{
		return rulerY;
	}
	public void SetRulerYStart(int x)
	{
		rulerYstart=x;
	}
	public int GetRulerYStart()
	{
		return rulerYstart;
	}
	public void SetRulerXStart(int x)
	{
		rulerXstart=x;
	}
	public int GetRulerXStart()
	{
		return rulerXstart;
	}
	public void OnCreateWholeActiveBitmap()		
	{
		// Pixel size is canvas size times dpi, truncated to int. For example, a 50.5 by 30 canvas
		// at dpi 10 gives a 505 by 300 bitmap. createBitmap throws IllegalArgumentException when
		// either side is 0 or less, as with an unset canvas. Each call replaces the previous
		// bitmap reference.
		WholeActiveBitmap=Bitmap.createBitmap((int)(ActiveCavas.width * dpi), (int)(ActiveCavas.height * dpi), Bitmap.Config.ARGB_8888);
	}
	public 	Bitmap GetWholeActiveBitmap()		
	{
		return WholeActiveBitmap;
	}
	public void setShowActiveViewWidth(double x) {
		ShowActiveViewWidth = x;
	}
	public double getShowActiveViewWidth() {
		return ShowActiveViewWidth;
	}
	
	public void setShowActiveViewHeight(double x) {
		ShowActiveViewHeight=x;
	}
	public double getShowActiveViewHeight() {
		return ShowActiveViewHeight;
	}
	
	/**
	 * Flags and MyCanvas are non-static inner classes, so each instance is bound to the enclosing
	 * application object. Their own onCreate methods only reset fields to defaults, and this class
	 * never calls them.
	 */
	private class Flags
	{
		boolean HaveActivity=false;
		public  void onCreate() {
			HaveActivity=false;
        }
	}
	private class MyCanvas
	{
		double width,height;
		Bitmap 	bitmap;
		public  void onCreate() {
			width=0.0;
			height=0.0;
        }
	 }	
	/**
	 * Per-picture record: the source bitmap, placement and size in ruler units, transform settings
	 * and text-rendering options.
	 */
	private class PictureProperty
	{
		Bitmap 		imagescr;	//picture before edit
		double 	startX;//起始偏移量
		double 	startY;
		
		double 	sizeX;
		double 	sizeY;	
		
		int 	index;
		boolean keepScale;//True时缩放X和缩放Y相等
		int 	 mirrorXY;
		int 	turnDegree;
		int 	type;
		
		
		float textscaleX;
		boolean boldtext;//true bold text
		Paint.Align		textalign;//LEFT CENTER RIGHT
		float textsize;
		float showtextsize;
		boolean textunderline;
		boolean textstrike;
		String textstring;
		boolean blackback;
		
	 }	
	public void CopytoArray(int Index)
	{
		// The bitmap is duplicated as a mutable ARGB_8888 copy, so later edits to PictureCopy's
		// image leave the slot untouched. PictureCopy.imagescr must be non-null, or copy throws
		// NullPointerException. All other fields are assigned directly, so the slot shares the
		// same String and Paint.Align references.
		PitureArray[Index].imagescr=PictureCopy.imagescr.copy(Bitmap.Config.ARGB_8888,true); 
		PitureArray[Index].startX=PictureCopy.startX;
		PitureArray[Index].startY=PictureCopy.startY;
		PitureArray[Index].sizeX=PictureCopy.sizeX;
		PitureArray[Index].sizeY=PictureCopy.sizeY;
		PitureArray[Index].index=PictureCopy.index;
		PitureArray[Index].keepScale=PictureCopy.keepScale;
		PitureArray[Index].turnDegree=PictureCopy.turnDegree;
		PitureArray[Index].mirrorXY=PictureCopy.mirrorXY;
		PitureArray[Index].type=PictureCopy.type;
		PitureArray[Index].textscaleX=PictureCopy.textscaleX;
		PitureArray[Index].boldtext=PictureCopy.boldtext;
		PitureArray[Index].textalign=PictureCopy.textalign;
		PitureArray[Index].textsize=PictureCopy.textsize;
		PitureArray[Index].showtextsize=PictureCopy.showtextsize;
		PitureArray[Index].textunderline=PictureCopy.textunderline;
		PitureArray[Index].textstrike=PictureCopy.textstrike;		
		PitureArray[Index].blackback=PictureCopy.blackback;
		PitureArray[Index].textstring=PictureCopy.textstring;
	}

	public void ArraytoCopy(int Index)
	{
		// Copies the same field set as CopytoArray, in the other direction. The slot's image must
		// be non-null, and the copy keeps PictureCopy's bitmap independent of the slot.
		PictureCopy.imagescr=PitureArray[Index].imagescr.copy(Bitmap.Config.ARGB_8888,true); 
		PictureCopy.startX=PitureArray[Index].startX;
		PictureCopy.startY=PitureArray[Index].startY;
		PictureCopy.sizeX=PitureArray[Index].sizeX;
		PictureCopy.sizeY=PitureArray[Index].sizeY;
		PictureCopy.index=PitureArray[Index].index;
		PictureCopy.keepScale=PitureArray[Index].keepScale;
		PictureCopy.turnDegree=PitureArray[Index].turnDegree;
		PictureCopy.mirrorXY=PitureArray[Index].mirrorXY;
		PictureCopy.type=PitureArray[Index].type;
		PictureCopy.textscaleX=PitureArray[Index].textscaleX;
		PictureCopy.boldtext=PitureArray[Index].boldtext;
		PictureCopy.textalign=PitureArray[Index].textalign;
		PictureCopy.textsize=PitureArray[Index].textsize;
		PictureCopy.showtextsize=PitureArray[Index].showtextsize;
		
		PictureCopy.textunderline=PitureArray[Index].textunderline;  
		PictureCopy.textstrike=PitureArray[Index].textstrike;		
		PictureCopy.blackback=PitureArray[Index].blackback;
		PictureCopy.textstring=PitureArray[Index].textstring;
		
	}
	
	public boolean GetPictureArrayBlackBack(int x)
	{
		return PitureArray[x].blackback;
	}
	public void SetPictureArrayBlackBack(int x,boolean b)
	{
		PitureArray[x].blackback=b;
	}
	
	/**
	 * Fills every field except index and type, which keep their previous values.
	 */
	public void PictureArrayCreate(int Index,Bitmap image)//用来创建或更新PitureArray[index]参数
	{
		// The bitmap is stored as given, not copied, so the caller and the slot share the same
		// object.
		PitureArray[Index].imagescr=image;
		PitureArray[Index].startX=1;
		PitureArray[Index].startY=1;
		// The longer side is fitted to half the matching ruler, and the other side follows the
		// aspect ratio. Example: rulerX 200 and a 400x300 image give sizeX 100 and sizeY
		// 300*200/2/400 = 75. Square or tall images take the else branch: rulerY 100 and a 300x600
		// image give sizeY 50 and sizeX 25. The int pixel count times the double ruler is computed
		// in double, so nothing is truncated.
		if (PitureArray[Index].imagescr.getWidth()>PitureArray[Index].imagescr.getHeight()) {
			PitureArray[Index].sizeX=rulerX/2;
			PitureArray[Index].sizeY= image.getHeight()*rulerX/2/image.getWidth();
		}
		else {
			PitureArray[Index].sizeY=rulerY/2;
			PitureArray[Index].sizeX= image.getWidth()*rulerY/2/image.getHeight();
		}
		PitureArray[Index].keepScale=true;
		PitureArray[Index].turnDegree=0;
		PitureArray[Index].textscaleX=1.0f;
		PitureArray[Index].boldtext=false;
		PitureArray[Index].textalign=Paint.Align.LEFT;
		PitureArray[Index].textsize=100.0f;
		PitureArray[Index].showtextsize=17.0f;
		PitureArray[Index].textunderline=false;  
		PitureArray[Index].textstrike=false;
		PitureArray[Index].textstring="E雕天下";
		PitureArray[Index].mirrorXY=0;
		PitureArray[Index].blackback=false;
	}
	public void CopyXtoY(int Xindex,int YIndex)
	{
		// Copies slot Xindex into YIndex, giving YIndex its own bitmap copy, and the source image
		// must be non-null. If both indexes are the same, the slot's bitmap is replaced by a copy
		// of itself and the other fields stay as they were.
		PitureArray[YIndex].imagescr=PitureArray[Xindex].imagescr.copy(Bitmap.Config.ARGB_8888,true);  
		PitureArray[YIndex].startX=PitureArray[Xindex].startX;
		PitureArray[YIndex].startY=PitureArray[Xindex].startY;
		PitureArray[YIndex].sizeX=PitureArray[Xindex].sizeX;
		PitureArray[YIndex].sizeY=PitureArray[Xindex].sizeY;
		PitureArray[YIndex].index=PitureArray[Xindex].index;
		PitureArray[YIndex].keepScale=PitureArray[Xindex].keepScale;
		PitureArray[YIndex].turnDegree=PitureArray[Xindex].turnDegree;
		PitureArray[YIndex].mirrorXY=PitureArray[Xindex].mirrorXY;
		PitureArray[YIndex].type=PitureArray[Xindex].type;
		PitureArray[YIndex].textscaleX=PitureArray[Xindex].textscaleX;
		PitureArray[YIndex].boldtext=PitureArray[Xindex].boldtext;
		PitureArray[YIndex].textalign=PitureArray[Xindex].textalign;
		PitureArray[YIndex].textsize=PitureArray[Xindex].textsize;
		PitureArray[YIndex].showtextsize=PitureArray[Xindex].showtextsize;
		PitureArray[YIndex].textunderline=PitureArray[Xindex].textunderline;  
		PitureArray[YIndex].textstrike=PitureArray[Xindex].textstrike;	
		PitureArray[YIndex].blackback=PitureArray[Xindex].blackback;
		PitureArray[YIndex].textstring=PitureArray[Xindex].textstring;
	}
	public String GetPictureArrayTextString(int x)
	{
		return PitureArray[x].textstring;
	}
	public void SetPictureArrayTextString(int x,String s)
	{
		PitureArray[x].textstring=s;
	}
	public boolean GetPictureArrayTextStrike(int x)
	{
		return PitureArray[x].textstrike;
	}
	public void SetPictureArrayTextStrike(int x,boolean b)
	{
		PitureArray[x].textstrike=b;
	}
	public boolean GetPictureArrayTextUnderLine(int x)
	{
		return PitureArray[x].textunderline;
	}
	public void SetPictureArrayTextUnderLine(int x,boolean b)
	{
		PitureArray[x].textunderline=b;
	}
	public float GetPictureArrayTextSize(int x)
	{
		return PitureArray[x].textsize;
	}
	public float GetPictureArrayshowTextSize(int x)
	{
		return PitureArray[x].showtextsize;
	}
	public void SetPictureArrayTextSize(int x,float size)
	{
		PitureArray[x].textsize=size;
	}
	public void SetPictureArrayshowTextSize(int x,float size)
	{
		PitureArray[x].showtextsize=size;
	}
	public Paint.Align GetPictureArrayTextAlign(int index)
	{
		return PitureArray[index].textalign;
	}
	public void SetPictureArrayTextAlign(int index,Paint.Align a)
	{
		PitureArray[index].textalign=a;
	}
	public boolean GetPictureArrayBoldText(int x)
	{
		return PitureArray[x].boldtext;
	}
	public void SetPictureArrayBoldText(int x,boolean b)
	{
		PitureArray[x].boldtext=b;
	}
	public float GetPictureArrayTextScaleX(int x)
	{
		return PitureArray[x].textscaleX;
	}
	public void SetPictureTextScaleX(int x,float scalex)
	{
		PitureArray[x].textscaleX=scalex;
	}
	public int GetPictureArrayType(int x)
	{
		return PitureArray[x].type;
	}
	public void SetPictureArrayType(int x,int type)
	{
		PitureArray[x].type=type;
		
	}
	public Bitmap GetPictureArrayImage(int x)
	{
		return PitureArray[x].imagescr;
	}
	/**
	 * Stores the reference as given, unlike the copy methods, which duplicate the bitmap.
	 */
	public void SetPictureArrayImage(int x,Bitmap bitmap)
	{
		PitureArray[x].imagescr=bitmap;
	}
	public double GetPictureArrayStartX(int x)
	{
		return PitureArray[x].startX;
	}
	public void SetPictureArrayStartX(int x,double v)
	{
		PitureArray[x].startX=v;
	}
	public double GetPictureArrayStartY(int x)
	{
		return PitureArray[x].startY;
	}
	public void SetPictureArrayStartY(int x,double v)
	{
		PitureArray[x].startY=v;
	}
	public double GetPictureArraySizeY(int x)
	{
		return PitureArray[x].sizeY;
	}
	public void SetPictureArraySizeY(int x,double v)
	{
		PitureArray[x].sizeY=v;
	}
	public int getPictureMirrorXY(int index)
	{
		return PitureArray[index].mirrorXY;
	}
	public void setPictureMirrorXY(int index,int mirror)
	{
		PitureArray[index].mirrorXY=mirror;
	}
	public double GetPictureArraySizeX(int x)
	{
		return PitureArray[x].sizeX;
	}
	public void SetPictureArraySizeX(int x,double v)
	{
		PitureArray[x].sizeX=v;
	}
	public int getPictureIndex(int index)
	{
		return PitureArray[index].index;
	}
	public void setPictureIndex(int index,int indexx)
	{
		 PitureArray[index].index=indexx;
	}
	public boolean getPictureKeepScale(int index)
	{
		return PitureArray[index].keepScale;
	}
	public void setPictureKeepScale(int index,boolean keepScale)
	{
		PitureArray[index].keepScale=keepScale;
	}	
	public int getPictureTurnDegree(int index)
	{
		return PitureArray[index].turnDegree;
	}
	public void setPictureTurnDegree(int index,int degree)
	{
		PitureArray[index].turnDegree=degree;
	}
	
	public int getSelectedPictureIndex()
	{
		return SelectedPictureIndex;
	}
	/**
	 * Stored without a range check. Callers that index PitureArray with this value rely on it
	 * staying between 0 and 9.
	 */
	public void setSelectedPictureIndex(int index)
	{
		SelectedPictureIndex=index;
	}
	public int getTotalPicture()
	{
		return TotalPicture;
	}
	public void setTotalPicture(int count)
	{
		TotalPicture=count;
	}
	public int getDrawmode()
	{
		return drawmode;
	}
	public void setDrawmode(int count)
	{
		drawmode=count;
	}
	public int getYuZhi()
	{
		return yuzhi;
	}
	public void setYuZhi(int index)
	{
		// Defaults to 128. Any int is stored as given.
		yuzhi=index;
	}
}
