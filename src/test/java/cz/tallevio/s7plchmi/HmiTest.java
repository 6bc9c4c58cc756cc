package cz.tallevio.s7plchmi;

import static cz.tallevio.s7plchmi.StartTest.launch;
import static cz.tallevio.s7plchmi.StartTest.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import plc.S7PlcStandIn;

/** HMI runtime, layout editor and touch screen. */
@RunWith(RobolectricTestRunner.class)
public class HmiTest {

    S7PlcStandIn plc = new S7PlcStandIn();
    int port;

    @Before
    public void seed() throws Exception {
        StartTest.grant();
        port = plc.start(0);
        // Adds row 3, the MW10 value read by several tests as items[2].
        PlcTest.prepare(port, new String[] {"level", "MW10", "3", "23", "0"});
        // Row 1 covers 100..164 by 200..264 once drawn with a 64 px icon, so touches at 120, 220
        // or 110, 210 land on it.
        place(1, 100, 200);
        place(2, 300, 200);
        place(3, 100, 400);
    }

    @After
    public void stopPlc() throws Exception {
        plc.stop();
    }

    static void place(int id, int x, int y) {
        databaze db = new databaze(RuntimeEnvironment.getApplication());
        db.open();
        db.updateposition(String.valueOf(id), x + ";" + y + ";1;1.0");
        db.close();
    }

    static Canvas draw(View view) {
        // Drawing fills each item's far corner, which later touches need in order to hit anything.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with no meta keys, sent through dispatchTouchEvent so the view's
        // normal routing applies.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static String drawnText(Canvas canvas) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            // Joins every drawText call in order, each followed by '|'.
            text.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        }
        return text.toString();
    }

    @Test
    public void runtimeDrawsConnectsAndCommands() throws Exception {
        ActivityController<HMI_runtime> controller = Robolectric.buildActivity(HMI_runtime.class).setup();
        HMI_runtime hmi = controller.get();
        IO[] items = HMI_runtime_Canvas.iosum;
        // Labels M0.1 and M0.2 are drawn first when labels are shown; stripping them leaves the
        // value "0" of row 3 and its label.
        assertEquals("0|level|", drawnText(draw(hmi.drawView)).replaceAll("^M0.1\\|M0.2\\|", ""));
        assertEquals(164, items[0].getsouradnice_objekt_x()); // icon btn_grey, 64 px
        assertEquals(264, items[0].getsouradnice_objekt_y());

        // In the S7 marker area (0x83), bit 2 of byte 0 is M0.2; bytes 10 and 11 make MW10 =
        // 0x0102 = 258.
        plc.setByte(0x83, 0, 0, 0x04); // M0.2 on
        plc.setByte(0x83, 0, 10, 0x01);
        plc.setByte(0x83, 0, 11, 0x02);
        shadowOf(hmi).clickMenuItem(R.id.menu_runtimeconnect);
        PlcTest.await(() -> hmi.getTitle().toString().equals("Connected"));
        PlcTest.await(() -> items[1].getonlinestatus() == 1 && "258".equals(items[2].getyvalue()));
        // M0.1 stays 0 while M0.2 reads 1.
        assertEquals(0, items[0].getonlinestatus());
        assertTrue(drawnText(draw(hmi.drawView)).contains("258|"));

        // Inside row 1, which opens its on/off dialog.
        touch(hmi.drawView, MotionEvent.ACTION_DOWN, 120, 220);
        PlcTest.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("On", ((Button) dialog.findViewById(R.id.dialogbutton3)).getText().toString());
        dialog.findViewById(R.id.dialogbutton3).performClick();
        // Pressing On sets M0.1 too, so marker byte 0 becomes 0x06 and the row reads 1.
        PlcTest.await(() -> plc.getByte(0x83, 0, 0) == 0x06 && items[0].getonlinestatus() == 1);
        items[2].setiotype(6); // a DINT row refuses a value beyond the int range
        touch(hmi.drawView, MotionEvent.ACTION_DOWN, 101, 420);
        PlcTest.await(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog value = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) value.findViewById(R.id.dialogeditText1)).setText("3000000000");
        value.findViewById(R.id.dialogbuttonok).performClick();
        assertEquals("Wrong value", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // A rejected value keeps the dialog open for another try.
        assertTrue(value.isShowing());

        // The connect item toggles: the first press disconnects and the second reconnects.
        shadowOf(hmi).clickMenuItem(R.id.menu_runtimeconnect);
        PlcTest.await(() -> hmi.getTitle().toString().equals("Disconnected"));
        shadowOf(hmi).clickMenuItem(R.id.menu_runtimeconnect);
        PlcTest.await(() -> hmi.getTitle().toString().equals("Connected"));
        // The driver is captured before pause, since pausing ends its thread.
        S7Driver driver = hmi.s7driver;
        controller.pause();
        PlcTest.await(() -> !driver.isAlive());
        // Once the driver has stopped, every item's status is reset to -1.
        assertEquals(-1, items[0].getonlinestatus());
    }

    @Test
    public void runtimeMenusOpenTheirScreens() {
        HMI_runtime hmi = launch(HMI_runtime.class);
        shadowOf(hmi).clickMenuItem(R.id.hmimenu_set);
        assertEquals(HMI_settings.class.getName(), started(hmi));
        shadowOf(hmi).clickMenuItem(R.id.hmimenu_help);
        assertEquals(HELP.class.getName(), started(hmi));
        shadowOf(hmi).clickMenuItem(R.id.hmimenu_settings);
        Intent list = shadowOf(hmi).getNextStartedActivity();
        assertEquals(Iosumlist.class.getName(), list.getComponent().getClassName());
        // An OK result from the IO list makes the runtime finish and start again with the reloaded
        // rows.
        shadowOf(hmi).receiveResult(list, Activity.RESULT_OK, new Intent());
        assertTrue(hmi.isFinishing());
        assertEquals(HMI_runtime.class.getName(), started(hmi));
    }

    @Test
    public void layoutEditorDragsAndSavesItems() throws Exception {
        ActivityController<HMI_settings> controller = Robolectric.buildActivity(HMI_settings.class).setup();
        HMI_settings settings = controller.get();
        HMI_settings_Canvas canvas = settings.drawView;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
        // A draw first, so the editor's hit test can find row 1.
        draw(canvas);
        touch(canvas, MotionEvent.ACTION_DOWN, 110, 210);
        touch(canvas, MotionEvent.ACTION_MOVE, 160, 240);
        // Down at 110, 210 and up at 160, 240 is a move of 50 by 30, so row 1 goes from 100, 200
        // to 150, 230.
        touch(canvas, MotionEvent.ACTION_UP, 160, 240);
        IO moved = ConfigTest.row(1);
        assertEquals(150, moved.getsouradnice_x());
        assertEquals(230, moved.getsouradnice_y());
        // Only the touched row moves.
        assertEquals(300, ConfigTest.row(2).getsouradnice_x());
        assertEquals("150", ConfigTest.text(ConfigTest.editor(1), R.id.iosettingshmimodex));
        launch(HMI_runtime.class);
        // A fresh runtime reads the new position from the database.
        assertEquals(230, HMI_runtime_Canvas.iosum[0].getsouradnice_y());
        launch(HMI_settings.class);

        shadowOf(settings).clickMenuItem(R.id.smenu_deletelabel);
        // With labels deleted only row 3's value "0" is drawn.
        assertEquals("0|", drawnText(draw(canvas)));
        shadowOf(settings).clickMenuItem(R.id.smenu_addlabel);
        assertTrue(drawnText(draw(canvas)).startsWith("M0.1|"));
        // Rotate switches to portrait and stores it, so a runtime launched afterwards also asks
        // for portrait.
        shadowOf(settings).clickMenuItem(R.id.smenu_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, settings.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch(HMI_runtime.class).getRequestedOrientation());
        shadowOf(settings).clickMenuItem(R.id.smenu_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
        shadowOf(settings).clickMenuItem(R.id.setmenu_help);
        assertEquals(HELP.class.getName(), started(settings));
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void layoutEditorKeepsAndDeletesTheBackground() throws Exception {
        HMI_settings settings = launch(HMI_settings.class);
        shadowOf(settings).clickMenuItem(R.id.smenu_addbackground);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/3");
        org.robolectric.shadows.ShadowBitmapFactory.provideWidthAndHeightHints(uri, 320, 240);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The picked image is copied to PLCImage0.png in imageDir and its URI is kept in the
        // database.
        java.io.File image = new java.io.File(settings.getDir("imageDir", 0), "PLCImage0.png");
        PlcTest.await(image::exists);
        databaze db = new databaze(settings);
        assertEquals(uri.toString(), db.getscreenimages());
        HMI_runtime hmi = launch(HMI_runtime.class);
        // Counts this process's open file descriptors before and after 20 draws; a margin of 10
        // allows for unrelated files, so only a leak per draw would fail.
        int files = new java.io.File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) draw(hmi.drawView);
        assertTrue("files left open by drawing the background", new java.io.File("/proc/self/fd").list().length < files + 10);
        // Deleting the background removes the copy and clears the stored URI.
        shadowOf(settings).clickMenuItem(R.id.smenu_deletebackground);
        assertFalse(image.exists());
        assertEquals("", db.getscreenimages());

        // the pick reaches a screen that was recreated while the picker was open, before its resume
        ActivityController<HMI_settings> recreated = Robolectric.buildActivity(HMI_settings.class).create().start();
        recreated.get().onActivityResult(recreated.get().RESULT_LOAD_IMG, Activity.RESULT_OK, new Intent().setData(uri));
        recreated.resume();
        PlcTest.await(image::exists);
    }

    @Test
    public void canvasHitsOnlyDrawnItemsAndTheFirstMatch() throws Exception {
        // Row 2 now overlaps row 1 at 110, 210.
        place(2, 110, 210); // overlaps row 1
        HMI_runtime hmi = launch(HMI_runtime.class);
        hmi.drawView.status = 1;
        // Nothing has been drawn yet, so every far corner is 0 and this touch matches no item.
        touch(hmi.drawView, MotionEvent.ACTION_DOWN, 120, 220);
        PlcTest.await(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
        draw(hmi.drawView);
        // After a draw the point 120, 220 lies in both rows; the dialog is for M0.1, the first
        // match.
        touch(hmi.drawView, MotionEvent.ACTION_DOWN, 120, 220);
        PlcTest.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("M0.1", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void canvasSizesTextItemsAndPicksIconsOnlineAndOffline() {
        HMI_runtime hmi = launch(HMI_runtime.class);
        IO[] items = HMI_runtime_Canvas.iosum;
        draw(hmi.drawView);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(50);
        // A text item's width is 1.2 times the text measured at size 50, e.g. x 100 plus 1.2 × the
        // width of "0".
        assertEquals(100 + (int) (paint.measureText("0") * 1.2), items[2].getsouradnice_objekt_x());
        // Its height is fixed at 40 px, from y 400 to 440.
        assertEquals(440, items[2].getsouradnice_objekt_y());
        // online the status picks the icon: 9 is m_red, 64 px; 48 and up are own images
        hmi.drawView.status = 1;
        items[0].setonlinestatus(9);
        items[2].setyvalue("12345");
        draw(hmi.drawView);
        // Status 9 picks m_red, 64 px wide, so the corner stays at 164.
        assertEquals(164, items[0].getsouradnice_objekt_x());
        // A longer value widens the text item.
        assertEquals(100 + (int) (paint.measureText("12345") * 1.2), items[2].getsouradnice_objekt_x());
    }

    @Test
    public void screenPlacesAnIconAtTheTouch() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        android.widget.RelativeLayout layout = screen.findViewById(R.id.ScreenLayout1);
        int children = layout.getChildCount();
        // A down, move and up on the picture adds one icon at the down point, 70, 90, 30 px wide.
        touch(screen.findViewById(R.id.obr), MotionEvent.ACTION_DOWN, 70, 90);
        touch(screen.findViewById(R.id.obr), MotionEvent.ACTION_MOVE, 80, 95);
        touch(screen.findViewById(R.id.obr), MotionEvent.ACTION_UP, 80, 95);
        assertEquals(children + 1, layout.getChildCount());
        android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) layout.getChildAt(children).getLayoutParams();
        assertEquals(70, params.leftMargin);
        assertEquals(90, params.topMargin);
        assertEquals(30, params.width);

        long now = SystemClock.uptimeMillis();
        // A touch on the activity clears the layout to a single 60 px icon whose left edge sits 30
        // px left of the touch, counted from the layout's position on screen.
        screen.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        assertEquals(1, layout.getChildCount());
        params = (android.widget.RelativeLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
        int[] at = new int[2];
        layout.getLocationOnScreen(at);
        assertEquals(200 - at[0] - 30, params.leftMargin);
        assertEquals(60, params.width);
    }
}
