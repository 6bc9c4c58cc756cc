/*
 * Exercises the app's start-up paths under Robolectric: seeding the database on the first start,
 * the help page, the remembered choice between the list screen and the HMI screen, and the buy
 * prompt driven by a launch count in shared preferences. grant, launch, layout and drawableId are
 * also used by PlcTest. launch runs an activity through its lifecycle and flushes the main looper;
 * started then reports and clears the activity it asked to start, so each check sees only the
 * newest start.
 */
package cz.tallevio.s7plchmi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowDialog;

/** First start, help, switching between list and HMI screen, and the purchase prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        grant();
    }

    /**
     * Grants the network, location and storage permissions before each test and, through
     * PlcTest.startPlc, before each PLC test.
     */
    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static <T extends Activity> T launch(Class<T> type) {
        // setup runs create, start and resume, and the idle runs work the activity posted, so
        // starts and dialogs are visible on return.
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Clearing the queue keeps a later call from reporting this start again; null means
        // nothing was started.
        shadowOf(activity).clearNextStartedActivities();
        return next == null ? null : next.getComponent().getClassName();
    }

    static void layout(View view) {
        // A fixed 480 by 800 pass makes a ListView create its row views, which getChildAt needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** The databaze methods that opened cursors still open. */
    static String openCursors() {
        java.util.List<String> open = new java.util.ArrayList<>();
        // ShadowCloseGuard records one Throwable for each object released without being closed;
        // its stack shows the method that opened it, so the databaze frames name the leaking
        // methods, and "[]" means none.
        for (Throwable site : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement frame : site.getStackTrace()) {
                if (frame.getClassName().equals(databaze.class.getName())) open.add(frame.getMethodName());
            }
        }
        return open.toString();
    }

    static int drawableId(ImageView image) {
        // Resource id the image's drawable was loaded from, compared with R.drawable ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartSeedsTwoRowsAndOpensTheIoList() {
        S7_PLC_HMI first = launch(S7_PLC_HMI.class);
        // The very first launch finds an empty database, seeds it and opens Iosumlist.
        assertEquals(Iosumlist.class.getName(), started(first));
        databaze db = new databaze(first);
        db.open();
        IO[] rows = db.readIOlist();
        // Seeding gives one PLC, two rows on M0.1 and M0.2 and one command entry for id 1.
        assertEquals(1, db.sumPLC());
        assertEquals(2, db.sumIO());
        assertEquals("M0.2", db.readIO("2")[4]);
        assertEquals("M0.2", db.readIOio("2").getaddress());
        assertEquals("PLC", db.readPLC("1")[1]);
        assertEquals(1, db.readCommand("1").length);
        db.close();
        // Every read above must have closed its cursor.
        assertEquals("cursors left open", "[]", openCursors());
        assertEquals("M0.1", rows[0].getaddress());
        assertEquals("M0.2", rows[1].getaddress());

        // With the database seeded, a second launch stays on the list, shows Connect and draws
        // both rows grey, since nothing is connected yet.
        S7_PLC_HMI next = launch(S7_PLC_HMI.class);
        assertNull(started(next));
        assertEquals("Connect", ((Button) next.findViewById(R.id.Btnconnection)).getText().toString());
        ListView list = next.findViewById(R.id.io_listiomain);
        layout(list);
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < 2; i++) {
            assertEquals("M0." + (i + 1), ((TextView) list.getChildAt(i).findViewById(R.id.list_row_center_text)).getText().toString());
            assertEquals(R.drawable.btn_grey, drawableId(list.getChildAt(i).findViewById(R.id.imagestatus)));
        }
    }

    @Test
    public void helpShowsTheShippedPage() throws Exception {
        HELP help = launch(HELP.class);
        assertTrue((help.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        WebView browser = help.findViewById(R.id.webview1);
        assertEquals("file:///android_asset/www/help.html", shadowOf(browser).getLastLoadedUrl());
        try (InputStream page = help.getAssets().open("www/help.html")) {
            assertTrue(new String(page.readAllBytes()).contains("S7 PLC HMI"));
        }
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void hmiViewIsKeptUntilTheListViewIsChosen() {
        // The first launch only seeds and leaves for Iosumlist; the second one shows the list.
        launch(S7_PLC_HMI.class);
        S7_PLC_HMI list = launch(S7_PLC_HMI.class);
        shadowOf(list).clickMenuItem(R.id.menu_viewmain);
        assertEquals(HMI_runtime.class.getName(), started(list));
        assertTrue(list.isFinishing());

        // The choice is kept, so a fresh launch goes straight to HMI_runtime and finishes.
        S7_PLC_HMI later = launch(S7_PLC_HMI.class);
        assertEquals(HMI_runtime.class.getName(), started(later));
        assertTrue(later.isFinishing());

        HMI_runtime hmi = launch(HMI_runtime.class);
        // The list item in HMI_runtime turns the choice back, after which S7_PLC_HMI stays open.
        shadowOf(hmi).clickMenuItem(R.id.menu_listviewmenu);
        assertEquals(S7_PLC_HMI.class.getName(), started(hmi));
        assertTrue(hmi.isFinishing());
        S7_PLC_HMI back = launch(S7_PLC_HMI.class);
        assertNull(started(back));
        assertFalse(back.isFinishing());
    }

    static void setLaunches(int count) {
        // Writes the launch count, as a string, into the preferences S7_PLC_HMI reads it from.
        RuntimeEnvironment.getApplication().getSharedPreferences("S7PLCHMIruntime", 0).edit().putString("VALUEruntime", String.valueOf(count)).commit();
    }

    static void assertStore(Activity activity) {
        // Each buy action must open a VIEW intent on the store page.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=cz.tallevio.s7plchmi_profi"), store.getData());
    }

    @Test
    public void every51stLaunchAsksToBuy() {
        launch(S7_PLC_HMI.class);
        // With 49 stored the next launch passes without a prompt and the one after shows it, so
        // the prompt comes once the count has reached 50.
        setLaunches(49);
        launch(S7_PLC_HMI.class);
        assertNull(ShadowDialog.getLatestDialog());
        launch(S7_PLC_HMI.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("The free version has expired!", shadowOf(dialog).getTitle().toString());
        // Keep only closes the dialog.
        dialog.findViewById(R.id.buydialogbuttonkeep).performClick();
        assertFalse(dialog.isShowing());

        // Storing 50 makes the very next launch prompt; its buy button opens the store and closes
        // the dialog, and the buy menu items of both screens open the store too.
        setLaunches(50);
        S7_PLC_HMI buying = launch(S7_PLC_HMI.class);
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(R.id.buydialogbuttonbay).performClick();
        assertStore(buying);
        assertFalse(again.isShowing());
        shadowOf(buying).clickMenuItem(R.id.menu_buy);
        assertStore(buying);
        HMI_runtime hmi = launch(HMI_runtime.class);
        shadowOf(hmi).clickMenuItem(R.id.runmenu_buy);
        assertStore(hmi);

        // buying unlocks nothing: the count starts again and the prompt comes back
        setLaunches(50);
        // Reset so that the dialog checked below can only be one shown by this launch.
        ShadowDialog.reset();
        launch(S7_PLC_HMI.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
