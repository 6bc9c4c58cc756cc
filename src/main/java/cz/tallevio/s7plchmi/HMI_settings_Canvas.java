package cz.tallevio.s7plchmi;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Layout editor canvas: draws the IO items as HMI_runtime_Canvas does offline. Dragging an item
 * moves it, and releasing it saves its place with databaze.updateposition in the "x;y;1;1.0" form
 * that Iosettings writes.
 */
public class HMI_settings_Canvas extends HMI_runtime_Canvas {

    private IO dragged;
    private float downX, downY;
    private int startX, startY;

    public HMI_settings_Canvas(Context context, IO[] iosum) {
        super(context, iosum);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the runtime hit test picks the first drawn item under the finger
                super.onTouchEvent(ev);
                dragged = null;
                for (IO io : iosum) {
                    if (io.getid() == vybraneid) dragged = io;
                }
                if (dragged != null) {
                    downX = ev.getX();
                    downY = ev.getY();
                    startX = dragged.getsouradnice_x();
                    startY = dragged.getsouradnice_y();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    dragged.setsouradnice_x(startX + Math.round(ev.getX() - downX));
                    dragged.setsouradnice_y(startY + Math.round(ev.getY() - downY));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragged != null) {
                    db.open();
                    db.updateposition(String.valueOf(dragged.getid()), dragged.getsouradnice_x() + ";" + dragged.getsouradnice_y() + ";1;1.0");
                    db.close();
                    dragged = null;
                    invalidate();
                }
                break;
        }
        return true;
    }
}
