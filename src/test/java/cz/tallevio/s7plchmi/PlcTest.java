package cz.tallevio.s7plchmi;

import static cz.tallevio.s7plchmi.StartTest.launch;
import static cz.tallevio.s7plchmi.StartTest.layout;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libnodave.PLCinterface;
import org.libnodave.TCPConnection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import plc.S7PlcStandIn;

/** Connect, commands from the list and S7 frames against the stand-in PLC on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlcTest {

    /**
     * S7 area code of the memory (M) area as passed to setByte and getByte; below, 0x84 addresses
     * data blocks, with the block number as second argument, and 0x81 the inputs read as IB4.
     */
    static final int M = 0x83;
    S7PlcStandIn plc = new S7PlcStandIn();
    int port;

    @Before
    public void startPlc() throws Exception {
        StartTest.grant();
        // The returned port is the one that prepare writes into the PLC row and that driver and
        // the raw socket connect to.
        port = plc.start(0);
    }

    @After
    public void stopPlc() throws Exception {
        plc.stop();
    }

    /** Seeds the database through the first start, adds rows and points the PLC row at the stand-in. */
    static void prepare(int port, String[]... rows) {
        // The first launch seeds the PLC row and the two rows on M0.1 and M0.2, so rows added here
        // follow them at list positions 2 and up.
        launch(S7_PLC_HMI.class);
        databaze db = new databaze(RuntimeEnvironment.getApplication());
        db.open();
        for (String[] row : rows) {
            // Each row array fills the first, second, third, seventh and tenth arguments: a name,
            // an address text (semicolon-separated for multi-bit rows), a numeric type code, the
            // semicolon list of status icons and an action code; the other arguments are the same
            // for every row.
            db.createIO(row[0], row[1], row[2], "0", "0", "0", row[3], "1", "1", row[4]);
        }
        db.updatePLC("1", "PLC", "1", "127.0.0.1", String.valueOf(port), "0", "2", "1");
        db.close();
    }

    /**
     * Polls for up to 10 seconds; each pass first runs the main looper so that UI work posted by
     * the connection is done before the condition is checked, and fails with "timed out" once the
     * deadline has passed.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static String button(S7_PLC_HMI main) {
        return ((Button) main.findViewById(R.id.Btnconnection)).getText().toString();
    }

    /**
     * Returns only after the button text has turned to Disconnect, that is, once the app reports
     * the connection as made.
     */
    static S7_PLC_HMI connect() throws InterruptedException {
        S7_PLC_HMI main = launch(S7_PLC_HMI.class);
        main.findViewById(R.id.Btnconnection).performClick();
        await(() -> button(main).equals("Disconnect"));
        return main;
    }

    static Dialog tap(S7_PLC_HMI main, int position) {
        ListView list = main.findViewById(R.id.io_listiomain);
        // A ListView has no child views until it has been laid out, so getChildAt would return
        // null without this pass; the click then opens the row's dialog, returned as the latest
        // dialog.
        layout(list);
        list.performItemClick(list.getChildAt(position), position, position);
        return ShadowDialog.getLatestDialog();
    }

    /** Types a value into the row's dialog and presses OK; true when the dialog accepted it. */
    static boolean enter(S7_PLC_HMI main, int position, String value) {
        Dialog dialog = tap(main, position);
        ((EditText) dialog.findViewById(R.id.dialogeditText1)).setText(value);
        dialog.findViewById(R.id.dialogbuttonok).performClick();
        return !dialog.isShowing();
    }

    @Test
    public void connectShowsThePlcStateAndDisconnects() throws Exception {
        // Rows 2 to 7 follow the two seeded rows; the drive row keeps its four bits in M1 and
        // picks from icons 5, 6 and 9.
        prepare(port, new String[] {"byte", "MB20", "2", "23", "0"}, new String[] {"word", "MW22", "3", "23", "0"},
                new String[] {"int", "MW22", "5", "23", "0"}, new String[] {"dint", "MD24", "6", "23", "0"},
                new String[] {"real", "DB3.DBD4", "7", "23", "0"}, new String[] {"drive", "M1.0;M1.1;M1.2;M1.3", "0", "5;6;9", "1"});
        plc.setByte(M, 0, 0, 0x02); // M0.1 on, M0.2 off
        // MB20 = 0xC8 = 200 must show as -56, so type 2 reads a signed byte; MW22 = 0xFFFE shows
        // 65534 for type 3 and -2 for type 5; MD24 = 0x00010000 shows 65536.
        plc.setByte(M, 0, 20, 0xC8);
        plc.setByte(M, 0, 22, 0xFF);
        plc.setByte(M, 0, 23, 0xFE);
        plc.setByte(M, 0, 24, 0x00);
        plc.setByte(M, 0, 25, 0x01);
        plc.setByte(M, 0, 26, 0x00);
        plc.setByte(M, 0, 27, 0x00);
        plc.setByte(0x84, 3, 4, 0x40); // 2.5f
        plc.setByte(0x84, 3, 5, 0x20);
        // With M1.0 set the drive row selects its second icon, 6, which the wait below looks for.
        plc.setByte(M, 0, 1, 0x01); // drive runs
        S7_PLC_HMI main = connect();
        // The wait ends only when the drive row shows icon 6 and the real row shows 2.5, so the
        // values asserted below have been read.
        await(() -> main.listio.get(7).getonlinestatus() == 6 && "2.5".equals(main.listio.get(6).getyvalue()));
        // M0.1 is on and M0.2 off, so the seeded bit rows report status 1 and 0.
        assertEquals(1, main.listio.get(0).getonlinestatus());
        assertEquals(0, main.listio.get(1).getonlinestatus());
        String[] shown = {"-56", "65534", "-2", "65536", "2.5"};
        ListView list = main.findViewById(R.id.io_listiomain);
        layout(list);
        assertEquals(View.VISIBLE, list.getVisibility());
        for (int i = 0; i < shown.length; i++) {
            assertEquals(shown[i], ((TextView) list.getChildAt(i + 2).findViewById(R.id.list_row_down_text)).getText().toString());
        }
        // Status 1 is drawn with the green button image.
        assertEquals(R.drawable.btn_green, StartTest.drawableId(list.getChildAt(0).findViewById(R.id.imagestatus)));

        main.findViewById(R.id.Btnconnection).performClick();
        await(() -> button(main).equals("Connect"));
        assertEquals(-1, main.listio.get(0).getonlinestatus());
    }

    @Test
    public void refusedConnectAsksToTryAgain() throws Exception {
        // Binding port 0 takes a free port; closing the socket at once leaves a port where nothing
        // listens, so the app's connect is refused.
        int closed;
        try (ServerSocket free = new ServerSocket(0)) {
            closed = free.getLocalPort();
        }
        prepare(closed);
        S7_PLC_HMI main = launch(S7_PLC_HMI.class);
        main.findViewById(R.id.Btnconnection).performClick();
        // Instead of Disconnect the connect button shows the retry text.
        await(() -> button(main).equals("Problem to Connect - Try Again"));
    }

    @Test
    public void rowCommandsReachThePlc() throws Exception {
        prepare(port, new String[] {"word", "MW10", "3", "23", "0"}, new String[] {"real", "MD12", "7", "23", "0"},
                new String[] {"drive", "M1.0;M1.1;M1.2;M1.3", "0", "5;6;9", "1"},
                new String[] {"drive2", "M2.0;M2.1;M2.2;M2.3;M2.4;M2.5", "0", "5;7;8;9", "3"},
                new String[] {"valve", "M3.0;M3.1;M3.2;M3.3;M3.4", "0", "13;14;15", "7"},
                new String[] {"local", "M4.0;M4.1;M4.2;M4.3;M4.4", "0", "5;6;9;10", "2"},
                new String[] {"dumper", "M5.0;M5.1;M5.2;M5.3", "0", "13;14;15", "5"});
        // Bits 4 to 7 of MB0 are set so the test can show that bit writes to M0.2 leave them
        // alone.
        plc.setByte(M, 0, 0, 0xF0);
        S7_PLC_HMI main = connect();

        // Position 1 is the seeded M0.2 row: its third button, On, turns 0xF0 into 0xF4, and its
        // first button turns it back to 0xF0.
        Dialog bit = tap(main, 1);
        assertEquals("On", ((Button) bit.findViewById(R.id.dialogbutton3)).getText().toString());
        bit.findViewById(R.id.dialogbutton3).performClick();
        await(() -> plc.getByte(M, 0, 0) == 0xF4); // M0.2 set, the other bits kept
        tap(main, 1).findViewById(R.id.dialogbutton1).performClick();
        await(() -> plc.getByte(M, 0, 0) == 0xF0);

        // 1234 = 0x04D2 lands big-endian in MB10 and MB11, and the next poll reads it back into
        // the row's value.
        assertTrue(enter(main, 2, "1234"));
        await(() -> plc.getByte(M, 0, 10) == 0x04 && plc.getByte(M, 0, 11) == 0xD2);
        await(() -> "1234".equals(main.listio.get(2).getyvalue()));
        // 2.5f has the bits 0x40200000, so MB12 and MB13 become 0x40 and 0x20.
        assertTrue(enter(main, 3, "2.5"));
        await(() -> plc.getByte(M, 0, 12) == 0x40 && plc.getByte(M, 0, 13) == 0x20);

        // The drive row at position 4 uses M1: Run leaves MB1 at 0x08 (M1.3) and Stop at 0x04
        // (M1.2).
        tap(main, 4).findViewById(R.id.dialogbutton3).performClick(); // Run
        await(() -> plc.getByte(M, 0, 1) == 0x08);
        tap(main, 4).findViewById(R.id.dialogbutton1).performClick(); // Stop
        await(() -> plc.getByte(M, 0, 1) == 0x04);
        // The drive2 row at position 5 shows a second button; Left leaves MB2 at 0x10 (M2.4) and
        // Right at 0x20 (M2.5).
        Dialog drive2 = tap(main, 5);
        assertEquals(View.VISIBLE, drive2.findViewById(R.id.dialogbutton2).getVisibility());
        drive2.findViewById(R.id.dialogbutton2).performClick(); // Left
        await(() -> plc.getByte(M, 0, 2) == 0x10);
        tap(main, 5).findViewById(R.id.dialogbutton3).performClick(); // Right
        await(() -> plc.getByte(M, 0, 2) == 0x20);
        // The valve at position 6 labels its third button Open, which leaves MB3 at 0x10, that is
        // M3.4.
        Dialog valve = tap(main, 6);
        assertEquals("Open", ((Button) valve.findViewById(R.id.dialogbutton3)).getText().toString());
        valve.findViewById(R.id.dialogbutton3).performClick();
        await(() -> plc.getByte(M, 0, 3) == 0x10);
        tap(main, 8).findViewById(R.id.dialogbutton1).performClick(); // Close
        await(() -> plc.getByte(M, 0, 5) == 0x04); // M5.2, the slot that the editor labels:
        assertEquals("Address command close", ConfigTest.text(ConfigTest.editor(9), R.id.tiosettings_address2));

        // local mode off: the dialog refuses, and a command left on the row writes nothing
        Dialog local = tap(main, 7);
        assertEquals("Local mode is not active", ((TextView) local.findViewById(R.id.dialogtext)).getText().toString());
        assertEquals(View.INVISIBLE, local.findViewById(R.id.dialogbutton3).getVisibility());
        // A command put directly on the row: the driver clears activecommand but, with local mode
        // off, writes nothing; the 300 ms pause gives any write time to reach the server before
        // MB4 is checked.
        IO row = main.listio.get(7);
        row.setcommand("0;1;0");
        row.setactivecommand(1);
        await(() -> row.getactivecommand() == 0);
        Thread.sleep(300);
        assertEquals(0, plc.getByte(M, 0, 4));
        // Disconnects before stopPlc stops the server.
        main.findViewById(R.id.Btnconnection).performClick();
    }

    @Test
    public void valuesOutsideTheTypeRangeAreRefused() throws Exception {
        prepare(port, new String[] {"byte", "MB20", "2", "23", "0"}, new String[] {"word", "MW22", "3", "23", "0"},
                new String[] {"dint", "MD24", "4", "23", "0"}, new String[] {"int", "MW28", "5", "23", "0"},
                new String[] {"long", "MD30", "6", "23", "0"}, new String[] {"real", "MD34", "7", "23", "0"});
        S7_PLC_HMI main = connect();
        // Each case holds a value at the edge of the type's range and one just past it or not a
        // number: code 2 spans -128 to 127, 3 spans 0 to 65535, 4 and 5 the signed 32- and 16-bit
        // ranges, 6 takes 2147483647 but not 3000000000, and 7 takes -0.5 but not text.
        String[][] cases = { // position, accepted, refused
                {"2", "-128", "128"}, {"3", "65535", "-1"}, {"4", "-2147483648", "2147483648"},
                {"5", "32767", "-32769"}, {"6", "2147483647", "3000000000"}, {"7", "-0.5", "abc"}};
        for (String[] c : cases) {
            int position = Integer.parseInt(c[0]);
            assertTrue(c[1], enter(main, position, c[1]));
            // Cleared so that the toast checked below is the one raised by the refused value.
            ShadowToast.reset();
            assertFalse(c[2], enter(main, position, c[2]));
            assertEquals("Wrong value", ShadowToast.getTextOfLatestToast());
            // A refused value leaves its dialog open, so it is closed before the next case opens
            // another.
            ShadowDialog.getLatestDialog().dismiss();
        }
        ShadowToast.reset();
        // An empty entry is refused with the same toast.
        assertFalse(enter(main, 2, ""));
        assertEquals("Wrong value", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.Btnconnection).performClick();
    }

    /** A driver joined to the stand-in by hand, so that commio runs one pass at a time. */
    S7Driver driver() throws Exception {
        // Its di and dc fields are set by hand below; TCPConnection gets rack 0 and slot 2, and
        // connectPLC returns 0 only when both the COTP connect and the S7 setup were acknowledged.
        S7Driver driver = new S7Driver(null, null, null, "127.0.0.1", "0", "2", String.valueOf(port), null, RuntimeEnvironment.getApplication());
        Socket socket = new Socket("127.0.0.1", port);
        driver.di = new PLCinterface(socket.getOutputStream(), socket.getInputStream(), "IF1", 0, 4);
        driver.dc = new TCPConnection(driver.di, 0, 2);
        assertEquals(0, driver.dc.connectPLC());
        return driver;
    }

    static IO io(int action, String address, String icon) {
        // Only the action code, address list and icon list vary; all other constructor values are
        // the same for every call.
        return new IO(1, "x", address, 0, "", "", "0", "0", "", "", icon, "1", 0, 0, 1, action, 0, 0, 0, 0);
    }

    /** Status icon of the row after one pass with the byte M5 set to bits. */
    int status(S7Driver driver, IO row, int bits) {
        // Only MB5 changes here; the M6 addresses in the rows stay 0 throughout.
        plc.setByte(M, 0, 5, bits);
        driver.commio(row);
        return row.getonlinestatus();
    }

    @Test
    public void statusBitsSelectEachActionsIcon() throws Exception {
        S7Driver driver = driver();
        // bits: 1 first status, 2 second status, 4 third (error or local), 8 fourth (local)
        IO drive = io(1, "M5.0;M5.1;M6.0;M6.1", "10;11;12");
        // Drive, action 1: no bit gives the first icon 10, M5.0 gives 11, M5.1 gives 12, and with
        // both set M5.1 wins, so 12.
        assertArrayEquals(new int[] {10, 11, 12, 12}, new int[] {status(driver, drive, 0), status(driver, drive, 1), status(driver, drive, 2), status(driver, drive, 3)});
        IO driveLocal = io(2, "M5.0;M5.1;M5.2;M6.0;M6.1", "10;11;12;13");
        // Action 2: M5.2 alone gives the fourth icon 13, with M5.0 it gives 11 and with M5.1 gives
        // 12, and the row's local flag ends at 1.
        assertArrayEquals(new int[] {10, 13, 11, 12}, new int[] {status(driver, driveLocal, 0), status(driver, driveLocal, 4), status(driver, driveLocal, 5), status(driver, driveLocal, 6)});
        assertEquals(1, driveLocal.getlocalactive());
        IO drive2 = io(3, "M5.0;M5.1;M5.2;M6.0;M6.1;M6.2", "10;11;12;13");
        // Action 3: M5.0 with M5.1 (bits 3) and M5.2 alone (bits 4) both give the fourth icon 13.
        assertArrayEquals(new int[] {10, 11, 12, 13, 13}, new int[] {status(driver, drive2, 0), status(driver, drive2, 1), status(driver, drive2, 2), status(driver, drive2, 3), status(driver, drive2, 4)});
        IO drive2Local = io(4, "M5.0;M5.1;M5.2;M5.3;M6.0;M6.1;M6.2", "10;11;12;13;14");
        // Action 4: M5.3 alone (8) gives the fifth icon 14, M5.3 with M5.0 (9) gives 11, M5.1
        // gives 12 and M5.2 gives 13.
        assertArrayEquals(new int[] {10, 14, 11, 12, 13}, new int[] {status(driver, drive2Local, 0), status(driver, drive2Local, 8), status(driver, drive2Local, 9), status(driver, drive2Local, 2), status(driver, drive2Local, 4)});
        IO dumper = io(5, "M5.0;M5.1;M6.0;M6.1", "10;11;12");
        assertArrayEquals(new int[] {10, 11, 12}, new int[] {status(driver, dumper, 0), status(driver, dumper, 1), status(driver, dumper, 2)});
        IO valve = io(7, "M5.0;M5.1;M5.2;M6.0;M6.1", "10;11;12");
        IO valveLocal = io(8, "M5.0;M5.1;M5.2;M5.3;M6.0;M6.1", "10;11;12;13");
        // Both valve kinds map M5.0, M5.1 and M5.2 to the first three icons; the action 8 valve
        // shows 13 when M5.3 and M5.0 are both set.
        int[] valves = {status(driver, valve, 1), status(driver, valve, 2), status(driver, valve, 4), status(driver, valveLocal, 1), status(driver, valveLocal, 2), status(driver, valveLocal, 9)};
        assertArrayEquals(new int[] {10, 11, 12, 10, 11, 13}, valves);
    }

    @Test
    public void theDriverRejectsAddressTextAndKeepsOtherBits() throws Exception {
        S7Driver driver = driver();
        // An unknown area letter, a bit above 7, a missing size letter, an unknown DB size letter,
        // a DB without offset and a lone letter: each read returns 0 where a good read returns 1,
        // and each write returns 0.
        for (String wrong : new String[] {"Z1", "M0.9", "M4", "DB1.DBQ0", "DB1", "X"}) {
            assertEquals(wrong, 0, driver.prepareRead(wrong));
            assertEquals(wrong, 0, driver.prepareWrite(wrong, new byte[] {1}, true));
        }
        // Lower case and a space inside the address are accepted.
        assertEquals(1, driver.prepareRead("db 2.dbx3.1"));
        plc.setByte(0x84, 2, 3, 0xA5);
        // Bit writes change one bit of the byte: setting bit 1 of 0xA5 gives 0xA7, then clearing
        // bit 7 gives 0x27.
        assertEquals(0, driver.prepareWrite("DB2.DBX3.1", null, true));
        assertEquals(0xA7, plc.getByte(0x84, 2, 3));
        assertEquals(0, driver.prepareWrite("DB2.DBX3.7", null, false));
        assertEquals(0x27, plc.getByte(0x84, 2, 3));
        // QB1 is written, read back, and its byte taken from the connection's read buffer.
        assertEquals(0, driver.prepareWrite("QB1", new byte[] {0x42}, false));
        assertEquals(1, driver.prepareRead("qb1"));
        assertEquals(0x42, driver.dc.getBYTE());
        // The server refuses offset 65535, and the error makes the read return 0.
        assertEquals("a read that the PLC refuses", 0, driver.prepareRead("DB2.DBW65535"));
    }

    static byte[] exchange(Socket socket, byte[] frame) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(frame);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] reply = new byte[4];
        in.readFully(reply);
        // Bytes 2 and 3 of the TPKT header hold the whole frame length big-endian, header
        // included, so only the remaining bytes are read after it.
        byte[] whole = new byte[(reply[2] & 0xFF) << 8 | (reply[3] & 0xFF)];
        System.arraycopy(reply, 0, whole, 0, 4);
        in.readFully(whole, 4, whole.length - 4);
        return whole;
    }

    @Test
    public void s7MessageFramesAreAnsweredByThePlc() throws Exception {
        S7Message message = new S7Message();
        plc.setByte(0x84, 5, 10, 0x12);
        plc.setByte(0x84, 5, 11, 0x34);
        plc.setByte(0x81, 0, 4, 0x99);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            byte[] open1 = message.open1(300, 0, 2);
            // Byte 18 of the connection request is rack*0x20+slot: rack 0, slot 2 gives 0x02, and
            // below rack 1, slot 3 gives 0x23.
            assertEquals(0x02, open1[18]);
            // 0xD0 at byte 5 is the COTP connection confirm.
            assertEquals(0xD0, exchange(socket, open1)[5] & 0xFF);
            byte[] setup = exchange(socket, message.open2());
            // The setup reply is an S7 ack-data, type 3 at byte 8, for the setup function 0xF0 at
            // byte 19.
            assertEquals(3, setup[8]);
            assertEquals(0xF0, setup[19] & 0xFF);
            byte[] word = exchange(socket, message.Read("db5.dbw 10"));
            // A successful read item has return code 0xFF at byte 21 and its data from byte 25.
            assertEquals(0xFF, word[21] & 0xFF);
            assertArrayEquals(new byte[] {0x12, 0x34}, new byte[] {word[25], word[26]});
            byte[] input = exchange(socket, message.Read("IB4"));
            assertEquals((byte) 0x99, input[25]);
        }
        assertEquals(0x23, message.open1(400, 1, 3)[18]);
        // Malformed addresses give no frame at all.
        for (String wrong : new String[] {"X1", "M0.1", "DB5.DBQ1", "DB5", "M", "Q1.8"}) {
            assertNull(wrong, message.Read(wrong));
        }
    }
}
