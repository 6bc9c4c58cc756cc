/*
 * Paints a stored background image and one icon or text per entry of the IO array, and reports
 * which entry a finger lands on. Each onDraw pass reads the screen settings from databaze, draws
 * every entry and writes its right and bottom edges back through setsouradnice_objekt_x/y.
 * onTouchEvent compares each touch against those edges, so an entry can only be hit after it has
 * been drawn at least once. While status is 1 a hit sends the entry's array index as a local
 * broadcast, icons come from getonlinestatus and text items show getyvalue.
 */
package cz.tallevio.s7plchmi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.tallevio.s7plchmi.ownimage.OwnImageInfo;
import cz.tallevio.s7plchmi.ownimage.OwnImageUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class HMI_runtime_Canvas extends View {

    Context context ;
    databaze db;
    /**
     * Static, so every new canvas replaces the array seen by all instances of this class.
     */
    static IO iosum[];
    Paint paint=new Paint();
    private Iconlist ikonastring=new Iconlist();

    private List<OwnImageInfo> imagesInfo;
    private float mLastTouchX;
    private float mLastTouchY;
    private float mPosX;
    private float mPosY;
    private final int INVALID_POINTER_ID=-1;
    private int mActivePointerId=INVALID_POINTER_ID;
    private float mScaleFactor = 1.f;
    /**
     * Id of the first entry hit by the last ACTION_DOWN, or -1 when the touch missed every entry.
     */
    int vybraneid=-1;
    /**
     * Value 1 selects runtime behaviour: touches are broadcast, icons follow getonlinestatus and
     * text items show live values; any other value draws "0" placeholders and stays silent.
     */
    public int status=0;
    Ilist ilist=new Ilist();


    public HMI_runtime_Canvas(Context context, IO[] iosum) {
        super(context);

       this.iosum=iosum;
        this.context=context;
/////////////////
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, storage access is requested only when none of the three checks
            // reports it granted; the cast requires the context to be an Activity.
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED) {
                String[] permission={Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions( (Activity) context, permission,0);

            }

        }

        ///
        db=new databaze( this.context);
        // own images, sorted
        imagesInfo = new OwnImageUtility(context).getHmiOwnImageInfo();
        // Sorting fixes the order that onDraw relies on when it maps icon numbers of 48 and up, so
        // the first sorted image is icon 48.
        Collections.sort(imagesInfo);
    }

    /**
     * Delivered through LocalBroadcastManager, so only receivers registered in this app for this
     * action get the "number" and "message" extras.
     */
    private void send_message_to_HMI(String key, String message){
        Intent intent = new Intent();
        intent.putExtra("number",key);
        intent.putExtra("message",message);
        intent.setAction("cz.tallevio.s7plchmi.HMI_RUNTIME");//action
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final float x = ev.getX();
                final float y = ev.getY();
                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = ev.getPointerId(0);
                boolean nasel=false;
                vybraneid=-1;
                // The bounds use strict comparisons and nasel keeps the first match in array
                // order. Example: an entry at 100,200 with edges 164,264 matches a touch at
                // (150,250) but not one at (100,250). The broadcast carries the array index i, not
                // the entry's id.
                for (int i=0;i<iosum.length;i++) {
                    Log.i("info", i + "s X:" + mLastTouchX + " Y:" + mLastTouchY + "x" + iosum[i].getsouradnice_x() + "y" + iosum[i].getsouradnice_y() + "mx" + iosum[i].getsouradnice_objekt_x() + "my" + iosum[i].getsouradnice_objekt_y());
                    if ((nasel==false)&& (mLastTouchX>iosum[i].getsouradnice_x()) & (mLastTouchY > iosum[i].getsouradnice_y()) & (mLastTouchX < iosum[i].getsouradnice_objekt_x()) & (mLastTouchY < iosum[i].getsouradnice_objekt_y())) {
                        vybraneid=iosum[i].getid();
                        if (status==1) send_message_to_HMI("1",String.valueOf(i));
                        nasel=true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                break;
            }
            case MotionEvent.ACTION_MOVE: {


                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture forgets its pointer; the other actions need no handling
                // here.
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {

                break;
            }
        }
        // Returning true claims the whole gesture, so the view keeps receiving the events that
        // follow ACTION_DOWN.
        return true;

    }






    /**
     * Returns the app-private copy from imageDir, or null when no such file exists, it cannot be
     * read, or it cannot be decoded.
     */
    private Bitmap loadImageFromStorage(String name){
        try{
            ContextWrapper cw = new ContextWrapper(context);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File f=new File(directory, name);
            Bitmap b;
            if (f.exists()) {
                try (FileInputStream in = new FileInputStream(f)) {
                    b = BitmapFactory.decodeStream(in);
                }
                return b;
            }

        }
        catch (IOException e) {
            e.printStackTrace();

        }
        return null;
    }


        @Override
        public void onDraw(Canvas canvas){
            // The settings are read on every redraw, so changes saved elsewhere show up on the
            // next invalidate.
            db.open();
            Uri imageUri=db.getscreenimage();

            String labelscreen=db.getscreenlabel();
            String imagenamed=db.getImageName();
            db.close();

            Typeface tp = Typeface.create("Helvetica", Typeface.BOLD);
            Paint paint= new Paint();
            paint.setTypeface(tp);
            Bitmap b = loadImageFromStorage(imagenamed);

           //jetli nemam uloeno, zkusim konvertovat z Uri
            if (b==null) {
                try {
                    // Falls back to the stored Uri when no private copy exists; an IOException
                    // silently leaves b null, while a SecurityException shows a toast.
                    b = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                } catch (IOException e) {
                }catch(SecurityException o){
                    Toast.makeText(context, "Problem load Image", Toast.LENGTH_LONG).show();
                }
            }
            if (b != null) {
                int[] maxSize = new int[1];
                // The background is drawn only when both sides are strictly below the GL texture
                // limit. For example, with the 2050 fallback a 2048x1536 image is drawn, while one
                // 2050 pixels wide is refused with a toast.
                GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
                //SOME DEVICES RETURN 0 VALUE AS TEXTURE SIZE , SO ASIGN THERE TEXTURE SIZE
                //AS MAX AS PROBABLY TEXTURE SUPPORTED
                if (maxSize[0] == 0) maxSize[0] = 2050;
                if ((b.getHeight() < maxSize[0]) && (b.getWidth() < maxSize[0]))
                    canvas.drawBitmap(b, 0, 0, paint);
                else {
                    Toast.makeText(context, "Background Image (" + b.getHeight() + "x" + b.getWidth() + " is too big. Max size is " + maxSize[0] + "x" + maxSize[0], Toast.LENGTH_LONG).show();
                }
            }

            for (int i=0;i<iosum.length;i++){
                Bitmap obrazek=null;
                Integer iko=0;

                String iconstring=iosum[i].geticon();
                // Only the part before the first ';' is the icon number, e.g. "12;5" gives 12; a
                // string without ';' is parsed whole.
                if ((iconstring.indexOf(";"))>0)   {
                    iko=Integer.valueOf( iconstring.split(";")[0]);

                }
                else {
                    iko=Integer.valueOf( iconstring);
                }
            if (status==1)

            {
                iko=iosum[i].getonlinestatus();
            }

            //kresli text item
            if ((iosum[i].getaction()==ilist.text) && iosum[i].getiotype()!=ilist.bit ){


                paint.setColor(Color.BLACK);
                paint.setTextSize(50);
                String texty="";
                float textSize;
                if (status==1) {
                    texty=iosum[i].getyvalue();
                }
                else {
                    iosum[i].setyvalue("");
                    texty="0";
                }
                textSize = paint.measureText(texty);
                double xx=iosum[i].getsouradnice_x()+textSize*1.2;
                iosum[i].setsouradnice_objekt_x((int)xx);
                iosum[i].setsouradnice_objekt_y(iosum[i].getsouradnice_y()+40);
                canvas.drawText(texty, iosum[i].getsouradnice_x(), iosum[i].getsouradnice_y() + 50, paint);
                if (labelscreen.equals("1")){
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(30);
                    String textax=iosum[i].getlabel();
                    canvas.drawText(textax, iosum[i].getsouradnice_x(), iosum[i].getsouradnice_y() + 80, paint);
                }

                continue;
            }
            else {
                // icons from 48 up are the user's own images
                if (iko>=48) {
                    int count=0;
                    for (OwnImageInfo info:imagesInfo){
                        if ((count+48)==iko){
                            obrazek=info.getBitmap();
                            break;
                        }
                        count++;

                    }

                }
                else {
                    int resourceId;
                    // Icons below 48 are app resources looked up by the name that pathicon
                    // returns.
                    String pathicon=ikonastring.pathicon(iko);

                    resourceId = context.getResources().getIdentifier(pathicon, null, context.getPackageName());
                    obrazek = BitmapFactory.decodeResource(getResources(), resourceId);
                }
            }

            // The edges come from the bitmap size. For example, a 64x64 icon at (100,200) gets
            // edges 164,264, which onTouchEvent then uses. The label is centred beneath it: text
            // 40 wide starts at x+12, 20 pixels below the icon's bottom.
            if (obrazek!=null) {

                canvas.drawBitmap(obrazek, iosum[i].getsouradnice_x(), iosum[i].getsouradnice_y(), paint);
                //nastaveni souradnic
                iosum[i].setsouradnice_objekt_x(iosum[i].getsouradnice_x()+obrazek.getWidth());
                iosum[i].setsouradnice_objekt_y(iosum[i].getsouradnice_y()+obrazek.getHeight());
                canvas.drawBitmap(obrazek, iosum[i].getsouradnice_x(), iosum[i].getsouradnice_y(), paint);
                //kresleni labelu
                if (labelscreen.equals("1")){
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(30);
                    String text = iosum[i].getlabel();
                    float textSize = paint.measureText(text);
                    canvas.drawText(text, iosum[i].getsouradnice_x() + ((obrazek.getWidth() - textSize) / 2), iosum[i].getsouradnice_y() + obrazek.getHeight() + 20, paint);

                }
            }

            }


    }

}
