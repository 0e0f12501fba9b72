/*
 * Lets the user set laser speed and power with seek bars, preview the active picture as pure
 * black-and-white, and start engraving or data transfer through BlueToothService. All settings and
 * bitmaps live in the shared MainApplication object, which every handler reads and writes. Seek
 * bars write speed and power there while they move, and releasing a bar raises SendSpeedPower. The
 * engrave and send clicks first convert the active bitmap with ChangetoBlack or ChangetoGray
 * according to the draw mode, then start the service and register a MyReceiver. That receiver
 * turns the broadcast's count code back into button labels and the connection flag. Pause and
 * resume only flip flags in the application object and swap the button's label and icon.
 */
package com.norvalia.EasyEngrave;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * One instance handles every click, including the preview dialog's OK and Cancel buttons, and
 * every seek bar, including the dialog's threshold bar; each callback dispatches on the view id.
 */
public class BeginDrawActivity extends ActionBarActivity implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {
    /**
     * These edit texts only mirror the seek bars; nothing typed into them is read back into the
     * application object.
     */
    private EditText etexLaserSpeed,etextLaserPower;
    /**
     * black_yuzhi lives in the preview dialog's layout, so it stays null until the preview dialog
     * has been built at least once.
     */
    private SeekBar sbarLaserSpeed,sbarLaserPower,black_yuzhi;
    /**
     * The labels and icons of begin_draw and senddata are changed by MyReceiver as broadcast codes
     * arrive, and pauslegoon is changed by the pause button itself.
     */
    private TextView begin_draw, senddata,pauslegoon,imagepreview, imageview;
    /**
     * Preview results only; they are rebuilt on each preview and on each threshold release, while
     * the bitmaps used for engraving are stored in app.WholeBlackBitmap and app.WholeGrayBitmap.
     */
    private Bitmap blackbitmap,graybitmap;
    /**
     * A new Dialog is created on every preview click; OK and Cancel dismiss whichever one was
     * created last.
     */
    private Dialog dialog;
    private ImageView image_preview;
    /**
     * At most one receiver is registered at a time; it stays null until the first engrave or send
     * click passes its checks.
     */
    private MyReceiver receiver = null;

    /**
     * These int constants are compared with app.getDrawmode(). Interface fields are compile-time
     * constants, so they can be used as case labels.
     */
    public interface enumDrawMode {	/// 绘制模式：黑白/灰度
        int Black = 0;
        int Gray = 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restores the controls from the values kept in the application object, which outlives
        // this activity, so the settings are kept when the screen is reopened.
        MainApplication app=(MainApplication)getApplication();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin_draw);
        // initView must run before setListener, because setListener calls methods on the views
        // that initView looks up.
        initView();
        setListener();
        // The speed bar is offset by 500: progress = speed - 500. For example, LaserSpeed 800
        // gives progress 300, and onProgressChanged adds the 500 back. If the bar reports this
        // change, the same value is written back to the application.
        etexLaserSpeed.setText(String.valueOf(app.LaserSpeed));
        sbarLaserSpeed.setProgress(app.LaserSpeed-500);
        // Power maps one-to-one onto the bar, but the text is set here without the "%" that
        // onProgressChanged appends.
        etextLaserPower.setText( String.valueOf(app.LaserPower) );
        sbarLaserPower.setProgress(app.LaserPower);
    }

    /**
     * Only looks up views of the main layout; the threshold bar and preview image belong to the
     * dialog layout and are looked up in onClick.
     */
    private void initView() {
        begin_draw = (TextView) findViewById(R.id.begin_draw);
        imagepreview = (TextView) findViewById(R.id.imagepreview);
        etexLaserSpeed = (EditText) findViewById(R.id.etext_laser_speed);
        sbarLaserSpeed = (SeekBar) findViewById(R.id.sbar_laser_speed);
        etextLaserPower = (EditText) findViewById(R.id.etext_laser_power);
        sbarLaserPower = (SeekBar) findViewById(R.id.sbar_laser_power);
        senddata = (TextView) findViewById(R.id.senddata);
        pauslegoon=(TextView)findViewById(R.id.pause_goon);
    }

    /**
     * Listeners are attached before onCreate sets the starting progress values.
     */
    private void setListener() {
        begin_draw.setOnClickListener(this);
        imagepreview.setOnClickListener(this);
        sbarLaserSpeed.setOnSeekBarChangeListener(this);
        sbarLaserPower.setOnSeekBarChangeListener(this);
        senddata.setOnClickListener(this);
        pauslegoon.setOnClickListener(this);
        etextLaserPower.addTextChangedListener(textWatcher);
        etexLaserSpeed.addTextChangedListener(textWatcher);
    }

    /**
     * All three callbacks are empty, so editing these fields changes no stored value; speed and
     * power change only through the seek bars.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        MainApplication app = (MainApplication)getApplication();

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * 拖动进度时响应序号
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         // Runs for every progress step, so the text and the stored value change while the thumb
         // moves. Speed adds the 500 offset: progress 0 gives 500, and progress 1000 gives 1500.
         // The dialog's threshold bar is not handled here; its value is taken only on release.
         MainApplication app = (MainApplication)getApplication();
        if (seekBar.getId() == R.id.sbar_laser_speed) {
            etexLaserSpeed.setText(String.valueOf(progress+500));
            app.LaserSpeed=progress+500;
        } else if (seekBar.getId() == R.id.sbar_laser_power) {
            etextLaserPower.setText(String.valueOf(progress) + "%");
            app.LaserPower=progress;

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Acting on release means the whole-image conversion runs once per drag instead of once
        // per step.
        MainApplication app = (MainApplication)getApplication();
        switch (seekBar.getId()) {
            case R.id.black_yuzhi:
                // In Black mode the new threshold is stored and the preview is rebuilt. In Gray
                // mode the bar value is ignored, because ChangetoGray uses a fixed threshold of
                // 128.
                switch (app.getDrawmode()) {
                    case enumDrawMode.Black:
                        // setYuZhi has to come before ChangetoBlack, because ChangetoBlack reads
                        // its threshold from the application object.
                        app.setYuZhi(black_yuzhi.getProgress());
                        blackbitmap = ChangetoBlack(app.GetWholeActiveBitmap());
                        image_preview.setImageBitmap(blackbitmap);
                        break;
                    case enumDrawMode.Gray:
                        graybitmap = ChangetoGray(app.GetWholeActiveBitmap());
                        image_preview.setImageBitmap(graybitmap);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.sbar_laser_power:
                // Speed and power are written on every step, but this flag is raised only once,
                // when the finger lifts from either bar.
                app.SendSpeedPower=true;
                break;
            case R.id.sbar_laser_speed:
                app.SendSpeedPower=true;
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_begin_draw, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws for a receiver that is not registered, so it is called only
        // once a click has registered one.
        if (receiver != null) unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Drawable drawable;
        boolean flag;
        MainApplication app = (MainApplication)getApplication();
        switch (v.getId()) {
            case R.id.begin_draw:
                // Engraving requires a live connection, a non-null active bitmap and a nonzero
                // picture count. If any check fails, the click does nothing and shows no message.
                flag = app.bolConnect;
                flag &= app.WholeActiveBitmap != null;
                flag &= app.getTotalPicture() != 0;
                if (!flag) {
                    break;
                }
                // The conversion is skipped while a drawing is in progress, so the bitmap held by
                // the application stays fixed during engraving.
                if (!app.isDraw) {
                    switch (app.getDrawmode()) {
                        case enumDrawMode.Black:
                            // The converted bitmap is kept in the application object, separately
                            // from the preview copies held in this activity's fields.
                            app.WholeBlackBitmap = ChangetoBlack(app.GetWholeActiveBitmap());
                            break;
                        case enumDrawMode.Gray:
                            app.WholeGrayBitmap = ChangetoGray(app.GetWholeActiveBitmap());
                            break;
                        default:
                            break;
                    }
                }
                // The "data" extra is "1" here and "3" in the senddata branch; apart from that,
                // the two paths are identical.
                Intent intent=new Intent(this,BlueToothService.class);
                intent.putExtra("data","1");
                startService(intent);
                // Each accepted click replaces the registered MyReceiver with a new one.
                if (receiver != null) unregisterReceiver(receiver);
                receiver = new MyReceiver();
                // The receiver only gets broadcasts whose action equals this exact string.
                IntentFilter filter = new IntentFilter();
                filter.addAction(".Service.BlueToothService");
                registerReceiver(receiver, filter);
                break;
            case R.id.imagepreview:
                // The preview opens only when the picture count is nonzero.
                if (app.getTotalPicture() != 0) {
                    // The dialog view is inflated again each time, so black_yuzhi and
                    // image_preview are rebound to the new dialog's widgets.
                    dialog = new Dialog(this);
                    View dialogview = LayoutInflater.from(this).inflate(R.layout.activity_pre_view, null);
                    black_yuzhi = (SeekBar) dialogview.findViewById(R.id.black_yuzhi);
                    image_preview = (ImageView) dialogview.findViewById(R.id.image_preview);
                    switch (app.getDrawmode()) {

                        case enumDrawMode.Black:
                            blackbitmap = ChangetoBlack(app.GetWholeActiveBitmap());
                            // The threshold bar is made visible only in Black mode, and it starts
                            // at the stored threshold so the preview matches what engraving will
                            // use.
                            black_yuzhi.setVisibility(View.VISIBLE);
                            black_yuzhi.setProgress(app.getYuZhi());
                            image_preview.setImageBitmap(blackbitmap);
                            break;
                        case enumDrawMode.Gray:
                            graybitmap = ChangetoGray(app.GetWholeActiveBitmap());
                            image_preview.setImageBitmap(graybitmap);
                            break;
                        default:
                            break;
                    }
                    // The dialog's bar and buttons send their events back to this same listener,
                    // where the image_preview_ok and image_preview_cancel ids are handled below.
                    black_yuzhi.setOnSeekBarChangeListener(this);
                    dialogview.findViewById(R.id.image_preview_ok).setOnClickListener(this);
                    dialogview.findViewById(R.id.image_preview_cancel).setOnClickListener(this);
                    dialog.getWindow().setContentView(dialogview);
                    dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The dialog is not cancelable, so back and outside touches are ignored; only
                    // OK or Cancel closes it.
                    dialog.setCancelable(false);
                    dialog.show();
                }
                break;
            case R.id.image_preview_cancel:
                // Cancel only closes the dialog. Any threshold already stored by
                // onStopTrackingTouch stays in effect, just as with OK.
                dialog.dismiss();
                break;
            case R.id.image_preview_ok:
                dialog.dismiss();
                break;
            case R.id.senddata:
                // Same gate as begin_draw: connection, active bitmap and nonzero picture count.
                flag = app.bolConnect;
                flag &= app.WholeActiveBitmap != null;
                flag &= app.getTotalPicture() != 0;
                if(!flag) {
                    break;
                }
                if (!app.isDraw) {
                    switch (app.getDrawmode()) {
                        case enumDrawMode.Black:
                            app.WholeBlackBitmap = ChangetoBlack(app.GetWholeActiveBitmap());
                            break;
                        case enumDrawMode.Gray:
                            app.WholeGrayBitmap = ChangetoGray(app.GetWholeActiveBitmap());
                            break;
                        default:
                            break;
                    }
                }
                 // The "3" command is started and the receiver replaced exactly as in the
                 // begin_draw branch.
                 Intent intent1=new Intent(this,BlueToothService.class);
                intent1.putExtra("data","3");
                startService(intent1);
                if (receiver != null) unregisterReceiver(receiver);
                receiver = new MyReceiver();
                IntentFilter filter1 = new IntentFilter();
                filter1.addAction(".Service.BlueToothService");
                registerReceiver(receiver, filter1);
                break;
            case R.id.pause_goon:
                // Pause and resume are ignored unless a drawing is in progress.
                if (!app.isDraw) {
                    break;
                }
                // Resuming sets canSendGoon and clears isPausle, then shows "暂停" (pause) so the
                // next press pauses. Pausing sets isPausle and shows "继续" (continue), leaving
                // canSendGoon untouched.
                if (app.isPausle) {
                    app.canSendGoon = true;
                    app.isPausle = false;
                     pauslegoon.setText("暂停");
                    drawable = getResources().getDrawable(R.drawable.pausle_draw);
                    // setCompoundDrawables draws with the bounds already set on the drawable, so
                    // bounds are set to its own size first; the same step appears wherever an icon
                    // is swapped.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    pauslegoon.setCompoundDrawables(null, drawable, null, null);
                } else {
                    app.isPausle = true;
                    pauslegoon.setText("继续");
                    drawable = getResources().getDrawable(R.drawable.goon_draw);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    pauslegoon.setCompoundDrawables(null, drawable, null, null);
                }
                break;

        }
    }

    /**
     * 将图像转为黑白图片
     */
    public Bitmap ChangetoBlack(Bitmap activebitmap) {
        // Reads every pixel into a row-major array, where pixel (row i, column j) sits at index i
        // * width + j, and writes a thresholded copy into a new bitmap. The input bitmap is left
        // unchanged.
        MainApplication app = (MainApplication) getApplication();
        int width = activebitmap.getWidth();
        int height = activebitmap.getHeight();
        int color;
        int alpha;
        // One int per pixel; a 1000x800 image needs 800000 entries.
        int[] pixels = new int[width * height];
        activebitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // 灰度值
        int gray;
        // 阈值:大于等于生成白点，否则生产黑点
        int threshold = app.getYuZhi();

        int red;
        int green;
        int blue;
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                // 获得ARGB值
                color = pixels[i * width + j];

                // Masks out the red, green and blue bytes of the ARGB value; the alpha byte is
                // taken separately below.
                red = (color >> 16) & 0x0FF;
                green = (color >> 8) & 0x0FF;
                blue = color & 0x0FF;

                // 计算灰度值
                gray = (red + green + blue) / 3;

                // Example: R=200, G=100, B=30 gives gray 330 / 3 = 110. With threshold 128 the
                // pixel becomes 0 (black); with threshold 100 it becomes 255 (white).
                if (gray >= threshold) {
                    gray = 0xFF;
                } else {
                    gray = 0;
                }
                // The arithmetic shift sign-extends, so an opaque alpha 0xFF becomes -1. The extra
                // sign bits are shifted out by the three 8-bit shifts that follow, leaving the
                // alpha byte intact.
                alpha = color >> 24;
                // Writes the same value into R, G and B. For alpha -1 and gray 0xFF the result is
                // 0xFFFFFFFF; for gray 0 it is 0xFF000000.
                gray = ((alpha << 8 | gray) << 8 | gray) << 8 | gray;
                pixels[i * width + j] = gray;
            }
        }

        // Builds a new ARGB_8888 bitmap of the same size from the rewritten array.
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height,
                Bitmap.Config.ARGB_8888);
        return bitmap;
    }


    //误差扩散抖动法算法
    public Bitmap ChangetoGray(Bitmap activebitmap) {
        // Works in three passes over one pixel array: convert every pixel to gray, push each
        // pixel's quantisation error onto its unprocessed neighbours in scan order, then threshold
        // the last two rows and columns, which the second pass never visits.
        MainApplication app = (MainApplication) getApplication();
        int threshold;//临界值
        int width = activebitmap.getWidth();
        int height = activebitmap.getHeight();
        int color;
        int alpha;
        int[] pixels = new int[width * height];
        activebitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // 灰度值
        int gray;

        int red;
        int green;
        int blue;

        // 临界值取中间值128
        threshold =128;


        // After this pass R, G and B are equal, so the red byte alone stands for the gray level in
        // every later step.
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                // 获得ARGB值
                color = pixels[i * width + j];
                red = (color >> 16) & 0x0FF;
                green = (color >> 8) & 0x0FF;
                blue = color & 0x0FF;

                // 计算灰度值
                gray = (red + green + blue) / 3;
                alpha = (color >> 24);
                color = gray;
                // Packs the gray level into all three colour bytes, keeping alpha, just as in
                // ChangetoBlack.
                color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                pixels[i * width + j] = color;

            }
        }
        //开始误差扩散抖动
        for (int i = 0; i < height - 2; ++i) {
            for (int j = 0; j < width - 2; ++j) {
                //绘制点现在颜色值
                color = pixels[i * width + j];
                red = (color >> 16) & 0x0FF;
                // The left-hand neighbours used from column 3 on (j - 3, j - 2, j - 1 in the next
                // row) exist only when j > 2. Columns 0, 1 and 2 use smaller neighbour sets in the
                // branches below.
                if (j > 2) {

                    // From column 3 on, five neighbours share the error: right 1/2, below 1/4,
                    // below-left j - 1 1/8, j - 2 1/16 and j - 3 1/16, which add up to one whole.
                    int color1 = pixels[i * width + j + 1];//右面邻点
                    int color1red = (color1 >> 16) & 0x0FF;

                    int color2 = pixels[(i + 1) * width + j];//不偏移的下方点
                    int color2red = (color2 >> 16) & 0x0FF;

                    int color3 = pixels[(i + 1) * width + j - 3];
                    int color3red = (color3 >> 16) & 0x0FF;

                    int color4 = pixels[(i + 1) * width + j - 2];
                    int color4red = (color4 >> 16) & 0x0FF;

                    int color5 = pixels[(i + 1) * width + j - 1];
                    int color5red = (color5 >> 16) & 0x0FF;

                    //根据阈值分类
                    if (red > threshold) {
                        // Each neighbour update clamps its result to the range 0..255 before
                        // packing it back with that neighbour's own alpha.
                        if ((color1red - (255 - red) / 2) > 255) {

                            alpha = (color1 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else if ((color1red - (255 - red) / 2) < 0) {

                            alpha = (color1 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else {
                            alpha = (color1 >> 24);
                            color = color1red - (255 - red) / 2;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        }

                        if ((color3red - (255 - red) / 16) > 255) {
                            alpha = (color3 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 3] = color;
                        } else if ((color3red - (255 - red) / 16) < 0) {
                            alpha = (color3 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 3] = color;
                        } else {
                            alpha = (color3 >> 24);
                            color = color3red - (255 - red) / 16;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 3] = color;
                        }


                        if ((color4red - (255 - red) / 16) > 255) {
                            alpha = (color4 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 2] = color;
                        } else if ((color4red - (255 - red) / 16) < 0) {
                            alpha = (color4 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 2] = color;
                        } else {
                            alpha = (color4 >> 24);
                            color = color4red - (255 - red) / 16;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 2] = color;
                        }
                        if ((color5red - (255 - red) / 8) > 255) {
                            alpha = (color5 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        } else if ((color5red - (255 - red) / 8) < 0) {
                            alpha = (color5 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        } else {
                            alpha = (color5 >> 24);
                            color = color5red - (255 - red) / 8;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        }
                        if ((color2red - (255 - red) / 4) > 255) {
                            alpha = (color2 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else if ((color2red - (255 - red) / 4) < 0) {
                            alpha = (color2 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        }
                        else {
                            alpha = (color2 >> 24);
                            color = color2red - (255 - red) / 4;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        }
                        // Only after all neighbours are updated is the current pixel set to white,
                        // keeping its alpha.
                        alpha = (pixels[i * width + j] >> 24);
                        color = 0xFF;
                        color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                        pixels[i * width + j] = color;

                    } else {
                        // A pixel at or below the threshold becomes black, so its whole value is
                        // the error and is added to the neighbours. Example: red 100 adds 50 to
                        // the right, 25 below, 12 to j - 1, and 6 each to j - 2 and j - 3; sums
                        // over 255 clamp to 255.
                        if (color1red + red / 2 > 255) {
                            alpha = (color1 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;

                        } else if (color1red + red / 2 < 0) {
                            alpha = (color1 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;

                        } else {
                            alpha = (color1 >> 24);
                            color = color1red + red / 2;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        }
                        if (color3red + red / 16 > 255) {
                            alpha = (color3 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 3] = color;
                        } else if (color3red + red / 16 < 0) {
                            alpha = (color3 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 3] = color;
                        } else {
                            alpha = (color3 >> 24);
                            color = color3red + red / 16;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;
                            pixels[(i + 1) * width + j - 3] = color;
                        }
                        if (color4red + red / 16 > 255) {
                            alpha = (color4 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 2] = color;
                        } else if (color4red + red / 16 < 0) {
                            alpha = (color4 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 2] = color;
                        } else {
                            alpha = (color4 >> 24);
                            color = color4red + red / 16;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 2] = color;
                        }
                        if (color5red + red / 8 > 255) {
                            alpha = (color5 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        } else if (color5red + red / 8 < 0) {
                            alpha = (color5 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        } else {
                            alpha = (color5 >> 24);
                            color = color5red + red / 8;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        }
                        if (color2red + red / 4 > 255) {
                            alpha = (color2 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else if (color2red + red / 4 < 0) {
                            alpha = (color2 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else {
                            alpha = (color2 >> 24);
                            color = color2red + red / 4;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j] = color;
                        }
                        // The current pixel is set to black, keeping its alpha.
                        alpha = (pixels[i * width + j] >> 24);
                        color = 0;
                        color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                        pixels[i * width + j] = color;
                    }

                    //两点修正，右方，下方
                } else if (j == 0) {
                    // Column 0 has no left-hand neighbours, so only the right neighbour (1/2) and
                    // the one below (1/4) take error. Example: red 100 adds 50 and 25.
                    int color1 = pixels[i * width + j + 1];//右面邻点
                    int color1red = (color1 >> 16) & 0x0FF;

                    int color2 = pixels[(i + 1) * width + j];//不偏移的下方点
                    int color2red = (color2 >> 16) & 0x0FF;
                    // The same white/black choice and clamping as in the column 3+ branch, with
                    // only two neighbours.
                    if (red > threshold) {
                        if ((color1red - (255 - red) / 2) > 255) {
                            alpha = (color1 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else if ((color1red - (255 - red) / 2) < 0) {
                            alpha = (color1 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else {
                            alpha = (color1 >> 24);
                            color = color1red - (255 - red) / 2;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        }

                        if ((color2red - (255 - red) / 4) > 255) {
                            alpha = (color2 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else if ((color2red - (255 - red) / 4) < 0) {
                            alpha = (color2 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else {
                            alpha = (color2 >> 24);
                            color = color2red - (255 - red) / 4;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        }
                        alpha = (pixels[i * width + j] >> 24);
                        color = 0xFF;
                        color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                        pixels[i * width + j] = color;
                    } else {
                        //加
                        if (color1red + red / 2 > 255) {
                            alpha = (color1 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else if (color1red + red / 2 < 0) {
                            alpha = (color1 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else {
                            alpha = (color1 >> 24);
                            color = color1red + red / 2;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;
                            pixels[i * width + j + 1] = color;
                        }
                        if ((color2red + red / 4) > 255) {
                            alpha = (color2 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else if ((color2red + red / 4) < 0) {
                            alpha = (color2 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else {
                            alpha = (color2 >> 24);
                            color = color2red + red / 4;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        }
                        alpha = (pixels[i * width + j] >> 24);
                        color = 0;
                        color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                        pixels[i * width + j] = color;
                    }
                }else if (j == 1) {
                    //修正右点，下点，左下点
                    int color1 = pixels[i * width + j + 1];//右面邻点
                    // Column 1 spreads error to the right (1/2), below (1/4) and below-left (1/8).
                    // Example: red 80 adds 40, 20 and 10.
                    int color1red = (color1 >> 16) & 0x0FF;

                    int color2 = pixels[(i + 1) * width + j];//不偏移的下方点
                    int color2red = (color2 >> 16) & 0x0FF;

                    int color3 = pixels[(i + 1) * width + j - 1];//左下
                    int color3red = (color3 >> 16) & 0x0FF;

                    // Above the threshold, the subtracted amounts are (255 - red) / 2, / 8 and /
                    // 4. For red 255 all three are 0, so the neighbours stay unchanged.
                    if (red > threshold) {
                        if ((color1red - (255 - red) / 2) > 255) {
                            alpha = (color1 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else if ((color1red - (255 - red) / 2) < 0) {
                            alpha = (color1 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else {
                            alpha = (color1 >> 24);
                            color = color1red - (255 - red) / 2;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        }

                        if ((color3red - (255 - red) / 8) > 255) {
                            alpha = (color3 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1 ] = color;
                        } else if ((color3red - (255 - red) / 8) < 0) {
                            alpha = (color3 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1 ] = color;
                        } else {
                            alpha = (color3 >> 24);
                            color = color3red - (255 - red) / 8;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1 ] = color;
                        }
                        if ((color2red - (255 - red) / 4) > 255) {
                            alpha = (color2 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else if ((color2red - (255 - red) / 4) < 0) {
                            alpha = (color2 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else {
                            alpha = (color2 >> 24);
                            color = color2red - (255 - red) / 4;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        }
                        alpha = (pixels[i * width + j] >> 24);
                        color = 0xFF;
                        color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                        pixels[i * width + j] = color;
                    } else {
                        //加
                        if (color1red + red / 2 > 255) {
                            alpha = (color1 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else if (color1red + red / 2 < 0) {
                            alpha = (color1 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else {
                            alpha = (color1 >> 24);
                            color = color1red + red / 2;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;
                            pixels[i * width + j + 1] = color;
                        }

                        if ((color3red + red / 8) > 255) {
                            alpha = (color3 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        } else if ((color3red + red / 8) < 0) {
                            alpha = (color3 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        } else {
                            alpha = (color3 >> 24);
                            color = color3red + red / 8;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        }
                        if ((color2red + red / 4) > 255) {
                            alpha = (color2 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j] = color;
                        } else if ((color2red + red / 4) < 0) {
                            alpha = (color2 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j] = color;
                        } else {
                            alpha = (color2 >> 24);
                            color = color2red + red / 4;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j] = color;
                        }
                        alpha = (pixels[i * width + j] >> 24);
                        color = 0;
                        color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                        pixels[i * width + j] = color;
                    }
                } else if (j == 2) {
                    //修正右点，下点，左下两点
                    int color1 = pixels[i * width + j + 1];//右面邻点
                    // Column 2 reaches two pixels to the lower left: j - 2 takes 1/16 and j - 1
                    // takes 1/8, besides right 1/2 and below 1/4.
                    int color1red = (color1 >> 16) & 0x0FF;

                    int color2 = pixels[(i + 1) * width + j];//不偏移的下方点
                    int color2red = (color2 >> 16) & 0x0FF;

                    int color3 = pixels[(i + 1) * width + j - 2];//左下
                    int color3red = (color3 >> 16) & 0x0FF;
                    int color4 = pixels[(i + 1) * width + j - 1];//左下
                    int color4red = (color4 >> 16) & 0x0FF;
                    // Example above the threshold, red 200: 255 - 200 = 55, so right loses 27, j -
                    // 2 loses 3, j - 1 loses 6 and below loses 13.
                    if (red > threshold) {
                        if ((color1red - (255 - red) / 2) > 255) {
                            alpha = (color1 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else if ((color1red - (255 - red) / 2) < 0) {
                            alpha = (color1 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else {
                            alpha = (color1 >> 24);
                            color = color1red - (255 - red) / 2;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;
                            pixels[i * width + j + 1] = color;
                        }

                        if ((color3red - (255 - red) / 16) > 255) {
                            alpha = (color3 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j-2] = color;
                        } else if ((color3red - (255 - red) / 16) < 0) {
                            alpha = (color3 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j-2] = color;
                        } else {
                            alpha = (color3 >> 24);
                            color = color3red - (255 - red) / 16;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j-2] = color;
                        }
                        if ((color4red - (255 - red) / 8) > 255) {
                            alpha = (color4 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1 ] = color;
                        } else if ((color4red - (255 - red) / 8) < 0) {
                            alpha = (color4 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j -1 ] = color;
                        } else {
                            alpha = (color4 >> 24);
                            color = color4red - (255 - red) / 8;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1 ] = color;
                        }
                        if ((color2red - (255 - red) / 4) > 255) {
                            alpha = (color2 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else if ((color2red - (255 - red) / 4) < 0) {
                            alpha = (color2 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        } else {
                            alpha = (color2 >> 24);
                            color = color2red - (255 - red) / 4;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j ] = color;
                        }
                        alpha = (pixels[i * width + j] >> 24);
                        color = 0xFF;
                        color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                        pixels[i * width + j] = color;
                    } else {
                        //加
                        if (color1red + red / 2 > 255) {
                            alpha = (color1 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else if (color1red + red / 2 < 0) {
                            alpha = (color1 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[i * width + j + 1] = color;
                        } else {
                            alpha = (color1 >> 24);
                            color = color1red + red / 2;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;
                            pixels[i * width + j + 1] = color;
                        }

                        if ((color3red + red / 16) > 255) {
                            alpha = (color3 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j-2] = color;
                        } else if ((color3red + red / 16) < 0) {
                            alpha = (color3 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j-2] = color;
                        } else {
                            alpha = (color3 >> 24);
                            color = color3red + red / 16;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j-2] = color;
                        }
                        if ((color4red + red / 8) > 255) {
                            alpha = (color4 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        } else if ((color4red + red / 8) < 0) {
                            alpha = (color4 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        } else {
                            alpha = (color4 >> 24);
                            color = color4red + red / 8;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j - 1] = color;
                        }
                        if ((color2red + red / 4) > 255) {
                            alpha = (color2 >> 24);
                            color = 0xFF;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j] = color;
                        } else if ((color2red + red / 4) < 0) {
                            alpha = (color2 >> 24);
                            color = 0;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j] = color;
                        } else {
                            alpha = (color2 >> 24);
                            color = color2red + red / 4;
                            color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                            pixels[(i + 1) * width + j] = color;
                        }
                        alpha = (pixels[i * width + j] >> 24);
                        color = 0;
                        color = ((alpha << 8 | color) << 8 | color) << 8 | color;

                        pixels[i * width + j] = color;
                    }
                }
            }
        }
        //最后两行和两列没有扩散误差的邻点，直接按临界值取黑白
        for (int i = 0; i < width * height; ++i) {
            // Decodes the flat index: i / width is the row and i % width the column. For width 10
            // and height 6, index 47 is row 4, column 7; row 4 >= 6 - 2, so that pixel is
            // thresholded here.
            if (i / width >= height - 2 || i % width >= width - 2) {
                alpha = (pixels[i] >> 24);
                // These pixels may already hold error pushed in from the pass above, and they are
                // cut at the same strict > 128.
                color = ((pixels[i] >> 16) & 0x0FF) > threshold ? 0xFF : 0;
                pixels[i] = ((alpha << 8 | color) << 8 | color) << 8 | color;
            }
        }
        // Returns a new bitmap; the input bitmap is not modified.
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height,
                Bitmap.Config.ARGB_8888);

        return bitmap;
    }

    /**
     * An inner (non-static) class, so it can reach this activity's buttons and getApplication
     * directly.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainApplication app = (MainApplication) getApplication();
            // Bundle.getInt returns 0 when the key is absent, so a broadcast without "count" is
            // handled like code 0.
            int sign = intent.getExtras().getInt("count");
            // Code 0 clears the connection flag and shows a long toast saying no device is
            // connected and asking the user to check the connection.
            if (sign == 0) {
                app.bolConnect = false;
                Toast.makeText(context, "未连接设备，请检查连接。", Toast.LENGTH_LONG).show();
            } else if (sign == 4) {
                // Code 4 sets the engrave button to "开始雕刻" (start engraving) with its start icon.
                begin_draw.setText("开始雕刻");
                Drawable drawable = getResources().getDrawable(R.drawable.begin_draw_1);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                begin_draw.setCompoundDrawables( null,drawable,null, null);
            } else if (sign == 5) {
                // Code 5 sets the engrave button to "停止雕刻" (stop engraving) with the stop icon.
                begin_draw.setText("停止雕刻");
                Drawable drawable = getResources().getDrawable(R.drawable.stop_draw);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                begin_draw.setCompoundDrawables(null,drawable, null,null);
            } else if (sign == 6) {
                // Code 6 labels the send button "正在下传，请勿动" (sending, do not move) with the sending
                // icon.
                senddata.setText("正在下传，请勿动");
                Drawable drawable = getResources().getDrawable(R.drawable.senddataing);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                senddata.setCompoundDrawables(null,drawable, null,null);
            } else if (sign == 7) {
                // Code 7 restores the send button to "下传数据" (send data) and its download icon.
                senddata.setText("下传数据");
                Drawable drawable = getResources().getDrawable(R.drawable.down_load_data);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                senddata.setCompoundDrawables(null,drawable, null,null);
            } else {
                // Any other code, such as 1, 2, 3 or 8, marks the device as connected.
                app.bolConnect = true;
            }
        }
    }

}
