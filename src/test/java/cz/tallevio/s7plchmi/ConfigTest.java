/*
 * Drives the configuration screens under Robolectric: the IO list, the IO editor, the address
 * editor, own image import and PLC settings. Every test starts from the main activity launched
 * once with permissions granted, which leaves the two rows M0.1 (id 1) and M0.2 (id 2) that the
 * tests edit. Screens are opened through intents carrying their extras and the main looper is
 * idled after each step, so posted work settles before asserts. Results are checked by reading
 * rows straight back through databaze, not through the screens, so an assert sees what was stored.
 */
package cz.tallevio.s7plchmi;

import static cz.tallevio.s7plchmi.StartTest.launch;
import static cz.tallevio.s7plchmi.StartTest.layout;
import static cz.tallevio.s7plchmi.StartTest.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import cz.tallevio.s7plchmi.ownimage.OwnImageUtility;
import java.io.File;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** IO list, IO editor, address editor, own images and PLC settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Before
    public void seed() {
        StartTest.grant();
        // Launching the main screen first gives the database its starting rows and settings, which
        // every test below assumes.
        launch(S7_PLC_HMI.class);
    }

    static void settle() {
        // Runs main-looper tasks due within the next 100 ms, letting spinner callbacks and posted
        // UI work finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass mutates the caller's intent; setup() takes the activity through create, start
        // and resume, so its views are filled when this returns.
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        settle();
        return activity;
    }

    static Iosettings editor(int id) {
        // The "dbioid" extra picks the database row to edit by its id.
        return open(Iosettings.class, new Intent().putExtra("dbioid", id));
    }

    static IO row(int id) {
        // A fresh databaze opened and closed around one read, independent of any open activity.
        databaze db = new databaze(RuntimeEnvironment.getApplication());
        db.open();
        IO io = db.readIOio(String.valueOf(id));
        db.close();
        return io;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Changing the selection only queues the listener, so settle is needed before the
        // dependent views update.
        settle();
    }

    @Test
    public void ioListOpensEditorPlcSettingsLayoutAndHelp() {
        Iosumlist list = launch(Iosumlist.class);
        ListView rows = list.findViewById(R.id.io_listio1);
        // A ListView has no child rows until it is laid out, so getChildAt would return null
        // without this.
        layout(rows);
        assertEquals(2, rows.getChildCount());
        assertEquals("M0.2", text(rows.getChildAt(1), R.id.list_row_up_text));
        assertEquals("Read and write", text(rows.getChildAt(1), R.id.list_row_down_text));
        assertEquals(R.drawable.btn_grey, StartTest.drawableId(rows.getChildAt(1).findViewById(R.id.imagestatus)));

        // Clicking position 1 opens the editor for id 2, the second seeded row.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(Iosettings.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getExtras().getInt("dbioid"));
        list.findViewById(R.id.Btnplcconfigiolist).performClick();
        assertEquals(Plcsettings.class.getName(), started(list));
        shadowOf(list).clickMenuItem(R.id.menu_view);
        assertEquals(HMI_settings.class.getName(), started(list));
        shadowOf(list).clickMenuItem(R.id.menu_help);
        assertEquals(HELP.class.getName(), started(list));

        // a saved edit reloads the list
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, new Intent());
        assertTrue(list.isFinishing());
        assertEquals(Iosumlist.class.getName(), started(list));
        // Up from the list reports RESULT_OK to whoever started it.
        shadowOf(list).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
    }

    @Test
    public void editorSavesTheRowAndUpLeavesIt() {
        Iosettings editor = editor(1);
        assertEquals("M0.1", text(editor, R.id.iosettingsiolabel));
        assertEquals("M0.1", text(editor, R.id.button_iosettings_address));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.button_iosettings_icon1).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.button_iosettings_address0).getVisibility());
        ((EditText) editor.findViewById(R.id.iosettingsiolabel)).setText("Pump");
        ((EditText) editor.findViewById(R.id.iosettingshmimodex)).setText("150");
        ((EditText) editor.findViewById(R.id.iosettingshmimodey)).setText("2500");
        select(editor, R.id.button_iosettings_icon1, 2);
        // Up leaves the editor without saving, so the stored label stays M0.1.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertEquals("M0.1", row(1).getlabel());

        editor = editor(1);
        ((EditText) editor.findViewById(R.id.iosettingsiolabel)).setText("Pump");
        ((EditText) editor.findViewById(R.id.iosettingshmimodex)).setText("150");
        ((EditText) editor.findViewById(R.id.iosettingshmimodey)).setText("2500");
        select(editor, R.id.button_iosettings_icon1, 2);
        // Save stores the label, the icon string and the position; of the typed position, x 150 is
        // kept while y 2500 comes back as 0.
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        IO saved = row(1);
        assertEquals("Pump", saved.getlabel());
        // The first icon number stays 0 and the second comes from icon1 spinner position 2.
        assertEquals("0;2", saved.geticon());
        assertEquals(150, saved.getsouradnice_x());
        assertEquals(0, saved.getsouradnice_y());
        assertEquals("150", text(editor(1), R.id.iosettingshmimodex));
    }

    @Test
    public void changingTheActionSetsItsDefaults() {
        Iosettings editor = editor(1);
        // Switching to action 1 fills the extra address slots with M0.0 and preselects icon 9 in
        // slot two.
        select(editor, R.id.spinner_iosettings_action, 1);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.button_iosettings_address3).getVisibility());
        assertEquals("M0.0", text(editor, R.id.button_iosettings_address3));
        assertEquals(9, ((Spinner) editor.findViewById(R.id.button_iosettings_icon2)).getSelectedItemPosition());
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        IO drive = row(1);
        assertEquals(1, drive.getaction());
        // Action 1 stores seven addresses and seven icon numbers.
        assertEquals("M0.0;M0.0;M0.0;M0.0;M0.0;M0.0;M0.0", drive.getaddress());
        assertEquals("5;6;9;0;0;0;0", drive.geticon());

        editor = editor(1);
        // Going back to action 0 reduces the row to one bit address, M0.0 rather than the earlier
        // M0.1, with icons "0;1" and type 1.
        select(editor, R.id.spinner_iosettings_action, 0);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertEquals("M0.0", row(1).getaddress());
        assertEquals("0;1", row(1).geticon());
        assertEquals(1, row(1).getiotype());
    }

    static Ioaddress address(String address, int type, int request) {
        // Extras: the address text, its type code and the request code, which the screen uses to
        // choose which fields it offers.
        return open(Ioaddress.class, new Intent().putExtra("ioaddress", address).putExtra("iotype", type).putExtra("iosetadress", request));
    }

    @Test
    public void addressEditorShowsEditsAndReturnsTheAddress() {
        // "DB10.DBW2" with type 5 opens as datatype position 3 and data area position 4, with
        // block 10 and offset 2 split into their fields.
        Ioaddress editor = address("DB10.DBW2", 5, 3);
        assertEquals("DB10.DBW2", editor.getTitle().toString());
        assertEquals(3, ((Spinner) editor.findViewById(R.id.ioaddress_datatype)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) editor.findViewById(R.id.ioaddress_dataarea)).getSelectedItemPosition());
        assertEquals("10", text(editor, R.id.ioaddress_datablock));
        assertEquals("2", text(editor, R.id.ioaddress_offset));
        ((EditText) editor.findViewById(R.id.ioaddress_offset)).setText("6");
        ((EditText) editor.findViewById(R.id.ioaddress_datablock)).setText("7");
        // The title rebuilds from the fields on each change: block 7, offset 6 and area 6 give
        // DB7.DBD6.
        select(editor, R.id.ioaddress_dataarea, 6);
        assertEquals("DB7.DBD6", editor.getTitle().toString());
        select(editor, R.id.ioaddress_datatype, 2);
        select(editor, R.id.ioaddress_dataarea, 0);
        select(editor, R.id.ioaddress_bit, 3);
        // Datatype 2, area 0 and bit 3 give the marker bit M6.3, returned with type 1.
        assertEquals("M6.3", editor.getTitle().toString());
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        Intent reply = shadowOf(editor).getResultIntent();
        assertEquals("M6.3", reply.getStringExtra("ioaddress"));
        assertEquals(1, reply.getIntExtra("iotype", 0));

        // Iosettings puts the reply in the slot it asked for and saves it
        Iosettings settings = editor(1);
        // The main address button sends the current address out for editing.
        settings.findViewById(R.id.button_iosettings_address).performClick();
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals("M0.1", ask.getStringExtra("ioaddress"));
        // The reply's address and type replace the row's on save.
        shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("ioaddress", "MW4").putExtra("iotype", 5));
        assertEquals("MW4", text(settings, R.id.button_iosettings_address));
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        assertEquals("MW4", row(1).getaddress());
        assertEquals(5, row(1).getiotype());

        settings = editor(2);
        select(settings, R.id.spinner_iosettings_action, 1);
        settings.findViewById(R.id.button_iosettings_address2).performClick();
        ask = shadowOf(settings).getNextStartedActivity();
        // Slot two of a multi-address action asks with request code 12.
        assertEquals(12, ask.getIntExtra("iosetadress", 0));
        shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("ioaddress", "Q1.2").putExtra("iotype", 1));
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        // Only slot three takes the reply; the remaining slots keep M0.0 or stay empty, so the
        // saved list ends in ";;;".
        assertEquals("M0.0;M0.0;Q1.2;M0.0;;;", row(2).getaddress());
    }

    @Test
    public void addressTextParsesForEachAreaAndType() {
        // Parsing ignores case and spaces ("iw 6" becomes IW6) and can change the type: MB1 given
        // 1 returns 2, QW2 given 7 returns 3, T5 returns 9 and C3 returns 10.
        String[][] cases = { // address, iotype given, title, iotype returned
                {"IB4", "2", "IB4", "2"}, {"iw 6", "5", "IW6", "5"}, {"QD8", "7", "QD8", "7"}, {"QW2", "7", "QW2", "3"},
                {"MB1", "1", "MB1", "2"}, {"MD12", "3", "MD12", "4"}, {"I0.7", "2", "I0.7", "1"}, {"Q3.1", "1", "Q3.1", "1"},
                {"M3.5", "1", "M3.5", "1"}, {"DB10.DBX0.1", "1", "DB10.DBX0.1", "1"}, {"DB2.DBB9", "1", "DB2.DBB9", "2"},
                {"DB1.DBD0", "6", "DB1.DBD0", "6"}, {"T5", "1", "T5", "9"}, {"c 3", "3", "C3", "10"},
                // text that does not parse leaves the marker bit M0.0
                {"X1", "1", "M0.0", "1"}, {"M3.9", "1", "M0.0", "1"}, {"DB1.DBQ2", "1", "M0.0", "1"}, {"M", "1", "M0.0", "1"}};
        // The address text doubles as the assert message, so a failure names the case.
        for (String[] c : cases) {
            Ioaddress editor = address(c[0], Integer.parseInt(c[1]), 3);
            assertEquals(c[0], c[2], editor.getTitle().toString());
            shadowOf(editor).clickMenuItem(R.id.menu_save);
            assertEquals(c[0], Integer.parseInt(c[3]), shadowOf(editor).getResultIntent().getIntExtra("iotype", 0));
        }
        // slots of the multi-address actions are bits only
        Ioaddress slot = address("MW4", 0, 12);
        assertEquals(View.GONE, slot.findViewById(R.id.ioaddress_dataarea).getVisibility());
    }

    @Test
    public void iconStringsWithOneOrSeveralNumbers() {
        databaze db = new databaze(RuntimeEnvironment.getApplication());
        db.open();
        // Rows created here get ids 3, 4 and 5 after the two seeded rows.
        db.createIO("value", "MW2", "3", "0", "0", "0", "23", "1", "1", "0");
        db.createIO("bool", "M0.3", "1", "0", "0", "0", "24", "1", "1", "0");
        db.createIO("drive", "M1.0;M1.1;M1.2;M1.3", "0", "0", "0", "0", "5;6;9", "1", "1", "1");
        db.close();
        // A single icon number 23 selects spinner position 23, the analog icon.
        assertEquals(23, ((Spinner) editor(3).findViewById(R.id.button_iosettings_icon)).getSelectedItemPosition());
        Iosettings bool = editor(4);
        // For the bit row the two state icons show the radio pair at positions 21 and 22, while
        // the list below shows its stored icon 24.
        assertEquals(21, ((Spinner) bool.findViewById(R.id.button_iosettings_icon0)).getSelectedItemPosition());
        assertEquals(22, ((Spinner) bool.findViewById(R.id.button_iosettings_icon1)).getSelectedItemPosition());
        Iosettings drive = editor(5);
        // The third icon number 9 lands in slot two, and the fourth address M1.3 in address slot
        // three.
        assertEquals(9, ((Spinner) drive.findViewById(R.id.button_iosettings_icon2)).getSelectedItemPosition());
        assertEquals("M1.3", text(drive, R.id.button_iosettings_address3));

        ListView rows = launch(Iosumlist.class).findViewById(R.id.io_listio1);
        layout(rows);
        int[] shown = {R.drawable.analog, R.drawable.teplomer, R.drawable.m_grey};
        for (int i = 0; i < 3; i++) {
            // List rows 2 to 4 are ids 3 to 5; their icons are the first stored number: 23 analog,
            // 24 teplomer, 5 m_grey.
            assertEquals(shown[i], StartTest.drawableId(rows.getChildAt(i + 2).findViewById(R.id.imagestatus)));
        }
        // A row with action 1 is labelled "Drive" in the list.
        assertEquals("Drive", text(rows.getChildAt(4), R.id.list_row_down_text));
    }

    @Test
    public void plcSettingsAreSavedAndUsedByConnect() throws Exception {
        Plcsettings settings = launch(Plcsettings.class);
        assertEquals("192.168.0.0", text(settings, R.id.plcsettingsplcip));
        Spinner type = settings.findViewById(R.id.spinnerplcsettings_plctype);
        // Type position 0 hides both the rack and the slot field.
        assertEquals(0, type.getSelectedItemPosition()); // the first start stores a 1200, which has no rack and slot
        assertEquals(View.GONE, settings.findViewById(R.id.plcsettingsplcrack).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.tplcsettings_plcslot).getVisibility());
        // Position 2 shows the rack field.
        select(settings, R.id.spinnerplcsettings_plctype, 2);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.plcsettingsplcrack).getVisibility());
        plc.S7PlcStandIn plc = new plc.S7PlcStandIn();
        int port = plc.start(0);
        try {
            ((EditText) settings.findViewById(R.id.plcsettingsplcip)).setText("127.0.0.1");
            ((EditText) settings.findViewById(R.id.plcsettingsplport)).setText(String.valueOf(port));
            ((EditText) settings.findViewById(R.id.plcsettingsplcrack)).setText("0");
            ((EditText) settings.findViewById(R.id.plcsettingsplslot)).setText("3");
            shadowOf(settings).clickMenuItem(R.id.menu_save);
            assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
            // A second launch reads back the stored port, slot and type.
            Plcsettings again = launch(Plcsettings.class);
            assertEquals(String.valueOf(port), text(again, R.id.plcsettingsplport));
            assertEquals("3", text(again, R.id.plcsettingsplslot));
            assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerplcsettings_plctype)).getSelectedItemPosition());
            // Pressing the connection button on the connected main screen uses the saved address,
            // port, rack and slot.
            PlcTest.connect().findViewById(R.id.Btnconnection).performClick();
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            plc.stop();
        }
    }

    /** Picks an image of the given size in the editor and waits for the restart that follows its import. */
    static void importImage(Iosettings editor, int width, int height) throws Exception {
        editor.findViewById(R.id.button_add_own_image).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The width ends the URI, so each size gets its own URI and its own size hint.
        Uri uri = Uri.parse("content://media/external/images/media/" + width);
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, width, height);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The editor finishes and restarts itself after the import, so the test waits for that
        // before checking the restart.
        PlcTest.await(editor::isFinishing);
        assertEquals(Iosettings.class.getName(), started(editor));
    }

    @Test
    public void ownImageIsImportedAndOfferedAsIcon48() throws Exception {
        // The first own image gets the number 101.
        importImage(editor(1), 640, 200);
        Bitmap big = BitmapFactory.decodeFile(new File(RuntimeEnvironment.getApplication().getDir("hmi", 0), "101").getPath());
        Bitmap small = BitmapFactory.decodeFile(new File(RuntimeEnvironment.getApplication().getDir("list", 0), "101").getPath());
        // A 640 × 200 pick is stored as 500 × 200 for the HMI and 64 px wide for the list.
        assertEquals(500, big.getWidth());
        assertEquals(200, big.getHeight());
        assertEquals(64, small.getWidth());

        Iosettings editor = editor(1);
        Spinner icon0 = editor.findViewById(R.id.button_iosettings_icon0);
        // Iconlist has 48 names, so the own image becomes entry 48 of 49.
        assertEquals(49, icon0.getAdapter().getCount());
        assertEquals("Own image", ((TextView) icon0.getAdapter().getView(48, null, icon0).findViewById(R.id.spinnertext)).getText().toString());
        select(editor, R.id.button_iosettings_icon0, 48);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Saving stores 48 as the first icon, with the second icon kept at 1.
        assertEquals("48;1", row(1).geticon());

        ListView rows = launch(Iosumlist.class).findViewById(R.id.io_listio1);
        layout(rows);
        BitmapDrawable shown = (BitmapDrawable) ((android.widget.ImageView) rows.getChildAt(0).findViewById(R.id.imagestatus)).getDrawable();
        assertEquals(64, shown.getBitmap().getWidth());

        // online, the main list shows the row's first icon while its bit is 0
        plc.S7PlcStandIn plc = new plc.S7PlcStandIn();
        PlcTest.prepare(plc.start(0));
        try {
            S7_PLC_HMI main = PlcTest.connect();
            // Online with bit 0 the status becomes 48, and the list then shows the own image at
            // its 64 px list size.
            PlcTest.await(() -> main.listio.get(0).getonlinestatus() == 48);
            ListView online = main.findViewById(R.id.io_listiomain);
            layout(online);
            Bitmap icon = ((BitmapDrawable) ((android.widget.ImageView) online.getChildAt(0).findViewById(R.id.imagestatus)).getDrawable()).getBitmap();
            assertEquals(64, icon.getWidth());
            main.findViewById(R.id.Btnconnection).performClick();
        } finally {
            plc.stop();
        }

        // the next import takes the next number
        importImage(editor(2), 100, 100);
        // The second import takes 102.
        assertTrue(new File(RuntimeEnvironment.getApplication().getDir("list", 0), "102").exists());
    }

    @Test
    public void nextImageNumberFollowsFilesAndSavedNumber() throws Exception {
        OwnImageUtility images = new OwnImageUtility(RuntimeEnvironment.getApplication());
        // With no files and no saved number the next number is 101.
        assertEquals(101, (int) images.getNewName());
        new File(RuntimeEnvironment.getApplication().getDir("hmi", 0), "140").createNewFile();
        new File(RuntimeEnvironment.getApplication().getDir("list", 0), "notes").createNewFile();
        images.saveNewName(120);
        // The highest numbered file (140) beats a lower saved number (120), giving 141; the
        // non-numeric file "notes" is passed over.
        assertEquals(141, (int) images.getNewName());
        images.saveNewName(150);
        // A saved number above every file is used as it is.
        assertEquals(150, (int) images.getNewName());
        images.deleteImage(140);
        images.saveNewName(99);
        // After the file is deleted and 99 saved, nothing lies above 100, so the result is 101.
        assertEquals(101, (int) images.getNewName());
    }
}
