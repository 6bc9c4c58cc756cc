/*
 * Runs the HMI screen: on each resume it reads the screen orientation and the IO list from the
 * databaze helper and draws them in a new HMI_runtime_Canvas. The connect menu item starts an
 * S7Driver thread with the first stored PLC's settings. Local broadcasts with the action
 * "cz.tallevio.s7plchmi.HMI_RUNTIME" drive the screen: number "0" sets the title, which the connect
 * item also reads as the connection state, and number "1" opens the action dialog for one IO
 * index. That dialog writes a command string or a typed value into the chosen IO and sets its
 * active-command flag. Every menu path that leaves the screen calls prepareforexit on the driver
 * first.
 */
package cz.tallevio.s7plchmi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.tallevio.s7plchmi.ownimage.OwnImageInfo;
import cz.tallevio.s7plchmi.ownimage.OwnImageUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HMI_runtime extends AppCompatActivity
{
    public final static String TAG = "HMI_runtime";

    /**
     * Rebuilt by every init call and handed to each new S7Driver, so a driver draws into whichever
     * canvas was current when it was created.
     */
    HMI_runtime_Canvas drawView;
    /**
     * Opened and closed around each read in this class and never left open between methods.
     */
    databaze db = new databaze(this);

    EditText edittext;
    EditText diagplcname;
    /**
     * Null until the first connect, which is why every exit path checks it before calling
     * prepareforexit.
     */
    S7Driver s7driver;
    IO ioinfo;
    /**
     * IO rows from the last init; stays null when readIOlist returns null, and the canvas receives
     * that same value.
     */
    IO[] iosum;
    /**
     * Holds the last dialog built by dialogaction or onCreateDialog; menu items dismiss it before
     * switching screens.
     */
    Dialog dialog;
    Dialog dialog2;
    ArrayList<IO> listio = new ArrayList<IO>();
    Ilist ilist = new Ilist();
    /**
     * Set by dialogaction from the IO's action: 1 for two-button layouts, 2 for the three-button
     * stop/left/right layout, -1 when no button command applies. The click listeners read it to
     * choose the command string.
     */
    int typeofcommand = -1;
    /**
     * Index into the canvas's IO array, written by the broadcast receiver just before it calls
     * dialogaction.
     */
    int iosumindex = 0;
    String[] choiceplclabel;
    String[] choiceplcid;
    String plccid = "0";
    String plclabel = "z";

    /**
     * Own images, sorted once in onCreate; setimage maps icon numbers from 48 upward onto this
     * order, so the order must stay stable.
     */
    private List<OwnImageInfo> imagesInfo;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hmiruntime);
        // Must be set before updateImage, because OwnImageUtility and the later setimage calls
        // both take their resources from it.
        contextForDialog = this;
        updateImage();
    }
        private void updateImage(){
        OwnImageUtility imageUtility = new OwnImageUtility(contextForDialog);
        imagesInfo = imageUtility.getHmiListImageInfo();
        Collections.sort(imagesInfo);
    }
    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    /**
     * Called from onResume, onActivityResult and the PLC choice dialog. Each call reads the
     * orientation and the IO list again and replaces the content view with a new canvas, so a
     * driver that is already running keeps the old canvas.
     */
    private void init()//Nastaveni parametru pri spusteni.
    {
        db.open();
        String screenmode=db.getscreenmode();
        db.close();
        // Any stored value other than "por" gives landscape.
        if(screenmode.equals("por"))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        db.open();
        // listio gets these rows appended on every call and is never cleared here.
        iosum = db.readIOlist();
        if (iosum != null) {
            for (int j = 0; j < iosum.length; j++) {
                listio.add(iosum[j]);
            }
        }
        db.close();
        drawView = new HMI_runtime_Canvas(this, iosum);
        drawView.setBackgroundColor(Color.WHITE);
        setContentView(drawView);

    }//Konec metody init.

    @Override
    public void onResume()//Nastaveni pri navratu do aktivity.
    {
        super.onResume();
        // Registered before init and unregistered in onPause, so broadcasts reach this activity
        // only while it is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("cz.tallevio.s7plchmi.HMI_RUNTIME"));
        init();
    }//Konec metody onResume.

    @Override
    public void onPause()
    {
        // Stops the driver before the activity loses focus. Resetting the title below means the
        // next press of the connect item starts a new runtime instead of disconnecting.
        if(s7driver!=null)
        {
            s7driver.prepareforexit();
        }
        super.onPause();
        Log.i(TAG, "onPause()");
        setTitle("S7 PLC HMI");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.hmiruntime, menu);
        return true;
    }//Konec metody onCreateOptionsMenu

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)//Nastaveni pri navratu do aktivity.
    {
        super.onActivityResult (requestCode, resultCode, data);
        // Runs on return from any started activity, including Iosumlist (request 50). The activity
        // then restarts with its own intent so that onCreate runs again and the image list is
        // reloaded; the init call only refreshes the view until finish takes effect.
        init();
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }//Konec metody onActivityResult.

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId())
        {
            // Each menu branch stops the driver before leaving, so its thread does not keep
            // communicating in the background.
            case R.id.hmimenu_set:
            {
                if(s7driver!=null)
                {
                    s7driver.prepareforexit();
                }

                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }

                Intent intent = new Intent(HMI_runtime.this, HMI_settings.class);
                HMI_runtime.this.startActivity(intent);

                return true;
            }

            case R.id.hmimenu_help:
            {
                if(s7driver!=null)
                {
                    s7driver.prepareforexit();
                }

                Intent intent = new Intent(HMI_runtime.this, HELP.class);
                HMI_runtime.this.startActivity(intent);

                return true;
            }

            case R.id.hmimenu_settings:
            {
                if(s7driver!=null)
                {
                    s7driver.prepareforexit();
                }

                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }
                Intent intent = new Intent(this, Iosumlist.class);
                // Request code 50 brings control back through onActivityResult, which rebuilds
                // this screen from the edited IO list.
                startActivityForResult(intent, 50);

                return true;
            }

            case R.id.runmenu_buy:
            {
                if(s7driver!=null)
                {
                    s7driver.prepareforexit();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cz.tallevio.s7plchmi_profi"));
                startActivity(intent);

                return true;
            }

            case R.id.menu_listviewmenu://vrátit se do normal mód
            {
                if(s7driver!=null)
                {
                    s7driver.prepareforexit();
                }
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }

                // commit writes synchronously, so S7_PLC_HMI, started just below, already reads
                // "normalmode".
                SharedPreferences settingss = getSharedPreferences("S7PLCHMImode", Context.MODE_PRIVATE);
                SharedPreferences.Editor editordp = settingss.edit();
                editordp.putString("S7PLCHMImode", "normalmode");
                editordp.commit();

                Intent normalmode = new Intent(this, S7_PLC_HMI.class);
                startActivity(normalmode);

                finish();

                return true;
            }
            case R.id.menu_runtimeconnect:
            {

                // Runtime permission checks exist only from API 23 onward; on older devices the
                // permissions are granted at install time.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                {
                    if(contextForDialog.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED && contextForDialog.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(contextForDialog, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
                    {
                        String[] perm={Manifest.permission.INTERNET};
                        ActivityCompat.requestPermissions((Activity)contextForDialog, perm, 0);
                    }
                }

                // The title equals the connected string only after a number "0" broadcast set it,
                // so here it means a driver is running and this press disconnects; any other title
                // starts the runtime.
                if(getTitle().equals(getString(R.string.pripojeno)))
                {
                    if(s7driver!=null)
                    {
                        s7driver.prepareforexit();
                    }
                }
                else
                {
                    runtime();//Runtime aplikace.
                }
                return true;
            }//Konec case.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads only the first PLC row, taking IP, port, rack and slot from cursor columns 3 to 6. An
     * empty table or a null column keeps the default string for that field. A new S7Driver is
     * built on every call with the current drawView.
     */
    private void runtime()//Metoda ktera bezi pri kliknuti na runtime v hlavnim menu.
    {
        Log.i(TAG, "S7 driver oziva....");
        db.open();
        Cursor c = db.readPLC();
        int IP_index;
        int PORT_index;
        int RACK_index;
        int SLOT_index;

        String IP = "192.168.0.0";
        String PORT = "102";
        String RACK = "2";
        String SLOT = "0";

        if (c.moveToFirst())
        {
            IP_index = 3;
            PORT_index = 4;
            RACK_index = 5;
            SLOT_index = 6;

            if (c.getString(IP_index) != null)
            {
                IP = c.getString(IP_index);
            }
            if (c.getString(PORT_index) != null)
            {
                PORT = c.getString(PORT_index);
            }
            if (c.getString(RACK_index) != null)
            {
                RACK = c.getString(RACK_index);
            }
            if (c.getString(SLOT_index) != null)
            {
                SLOT = c.getString(SLOT_index);
            }
        }
        c.close();
        db.close();
        s7driver = new S7Driver(drawView, IP, RACK, SLOT, PORT,getBaseContext());//Vytvoreni tridy S7Driver
        // A freshly built Thread is always in state NEW, so start runs exactly once per driver; a
        // second start on the same thread would throw IllegalThreadStateException.
        if(s7driver.getState()==Thread.State.NEW)
        {
            s7driver.start();//Start threadu pro komunikaci S7.
        }
    }//Konec metody runtime.

    /**
     * Example: "42" gives true; "4.2" and "3000000000" (beyond int range) give false; null gives
     * false because Integer.valueOf throws NumberFormatException for it.
     */
    public static boolean testisNumeric(String str)
    {
        try
        {
            Integer.valueOf(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    //Otevreni dialogoveho okna pro hmi aplikaci.

    public void dialogaction()
    {
        // Reads the static IO array of HMI_runtime_Canvas, not this activity's iosum field, at the
        // index set by the receiver. The layout depends on the action: action 0 with iotype 1, and
        // actions 1, 5 and 7, give two buttons; action 0 with any other iotype gives a value
        // field; action 3 gives three buttons; actions 2, 4, 6 and 8 show their buttons only when
        // local mode is active.
        ioinfo = HMI_runtime_Canvas.iosum[iosumindex];
        // Reset so that the mode of a previous dialog cannot carry over to an IO whose action sets
        // none.
        typeofcommand = -1;

        dialog = new Dialog(HMI_runtime.this);
        dialog.setContentView(R.layout.dialog_action);
        dialog.setTitle("Title...");

        final TextView text = (TextView) dialog.findViewById(R.id.dialogtext);

        edittext = (EditText) dialog.findViewById(R.id.dialogeditText1);
        edittext.setVisibility(View.GONE);

        final Button btn1 = (Button) dialog.findViewById(R.id.dialogbutton1);
        final Button btn2 = (Button) dialog.findViewById(R.id.dialogbutton2);
        final Button btn3 = (Button) dialog.findViewById(R.id.dialogbutton3);
        btn2.setVisibility(View.INVISIBLE);

        final Button buttonok = (Button) dialog.findViewById(R.id.dialogbuttonok);
        buttonok.setVisibility(View.GONE);

        // Room for up to ten icon numbers; slots with no number stay -1.
        int[] iconnum = new int[10];
        for (int i = 0; i < iconnum.length; i++)
        {
            iconnum[i] = -1;
        }
        // Example: "3;7;9" fills iconnum with 3, 7, 9; "5" sets only iconnum[0]. Because the test
        // is indexOf > 0, a string starting with ';' takes the single-icon branch.
        if (ioinfo.geticon().indexOf(";") > 0)//Vice ikon oddelenych strednikem.
        {
            String[] icon = ioinfo.geticon().split(";");
            for (int i = 0; i < icon.length; i++)
            {
                iconnum[i] = Integer.valueOf(icon[i]);
            }
        }
        else//Jedina ikona.
        {
            iconnum[0] = Integer.valueOf(ioinfo.geticon());
        }
        // In the two-button layouts btn1 always carries the first icon and label and btn3 the
        // second; the listeners below rely on that placement.
        if (ioinfo.getaction() == 0 && ioinfo.getiotype() == 1)
        {
            btn1.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[0]), null, null);//ikona pro off.
            btn3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[1]), null, null);//ikona pro on.
            btn1.setText(getString(R.string.dialog_Off));//Text "Off".
            btn3.setText(getString(R.string.dialog_On));//Text "On".
            typeofcommand = 1;
        }

        if (ioinfo.getaction() == 0 && ioinfo.getiotype() != 1)//Pokud se nastavuje analogova promna tak se zobrazi dialog pro nastaveni analogove promene.
        {
            edittext.setVisibility(View.VISIBLE);
            btn1.setVisibility(View.INVISIBLE);
            btn2.setVisibility(View.INVISIBLE);
            btn3.setVisibility(View.INVISIBLE);
            buttonok.setVisibility(View.VISIBLE);
            text.setVisibility(View.VISIBLE);
            text.setText(getString(R.string.dialog_SetValue));
            // Only iotype 7 allows a decimal point; every other type gets a signed integer keypad.
            if (ioinfo.getiotype() != 7)
            {
                edittext.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
            else
            {
                edittext.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
        }

        if (ioinfo.getaction() == 1)
        {
            btn1.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[0]), null, null);//ikona pro stop
            btn3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[1]), null, null);//ikona pro Run.
            btn1.setText(getString(R.string.dialog_Stop));//Text "Stop".
            btn3.setText(getString(R.string.dialog_Run));//Text "Run".
            typeofcommand = 1;
        }
        if (ioinfo.getaction() == 2)
        {
            // When local mode is off, only the message stays visible, typeofcommand stays -1, and
            // the back button is the only way out.
            if (ioinfo.getlocalactive() == 1)
            {
                btn1.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[0]), null, null);//ikona pro stop
                btn3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[1]), null, null);//ikona pro Run.
                btn1.setText(getString(R.string.dialog_Stop));//Text "Stop".
                btn3.setText(getString(R.string.dialog_Run));//Text "Run".
                typeofcommand = 1;
            }
            else
            {
                text.setText(getString(R.string.dialog_Localmodeisnotactive));
                text.setVisibility(View.VISIBLE);
                btn1.setVisibility(View.INVISIBLE);
                btn3.setVisibility(View.INVISIBLE);
            }
        }
        // The three-button layout uses iconnum[0..2] in the order stop, left, right, and shows
        // btn2 in the middle.
        if (ioinfo.getaction() == 3)
        {
            btn1.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[0]), null, null);//ikona pro stop
            btn2.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[1]), null, null);//ikona pro Left
            btn3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[2]), null, null);//ikona pro Right.
            btn1.setText(getString(R.string.dialog_Stop));//Text "Stop".
            btn2.setText(getString(R.string.dialog_Left));//Text "Left".
            btn3.setText(getString(R.string.dialog_Right));//Text "Right".
            btn2.setVisibility(View.VISIBLE);
            typeofcommand = 2;
        }
        if (ioinfo.getaction() == 4)
        {
            if (ioinfo.getlocalactive() == 1)
            {
                btn1.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[0]), null, null);//ikona pro stop
                btn2.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[1]), null, null);//ikona pro Left
                btn3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[2]), null, null);//ikona pro Right.
                btn1.setText(getString(R.string.dialog_Stop));//Text "Stop".
                btn2.setText(getString(R.string.dialog_Left));//Text "Left".
                btn3.setText(getString(R.string.dialog_Right));//Text "Right".
                btn2.setVisibility(View.VISIBLE);
                typeofcommand = 2;
            }
            else
            {
                text.setText(getString(R.string.dialog_Localmodeisnotactive));
                text.setVisibility(View.VISIBLE);
                btn1.setVisibility(View.INVISIBLE);
                btn3.setVisibility(View.INVISIBLE);
            }
        }
        if (ioinfo.getaction() == 5)
        {
            btn1.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[0]), null, null);//ikona pro Close
            btn3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[1]), null, null);//ikona pro Open.
            btn1.setText(getString(R.string.dialog_Close));//Text "Close".
            btn3.setText(getString(R.string.dialog_Open));//Text "Open".
            typeofcommand = 1;
        }
        if (ioinfo.getaction() == 6)
        {
            if (ioinfo.getlocalactive() == 1)
            {
                btn1.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[0]), null, null);//ikona pro Close
                btn3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[1]), null, null);//ikona pro Open.
                btn1.setText(getString(R.string.dialog_Close));//Text "Close".
                btn3.setText(getString(R.string.dialog_Open));//Text "Open".
                typeofcommand = 1;
            }
            else
            {
                text.setText(getString(R.string.dialog_Localmodeisnotactive));
                text.setVisibility(View.VISIBLE);
                btn1.setVisibility(View.INVISIBLE);
                btn3.setVisibility(View.INVISIBLE);
            }
        }
        if (ioinfo.getaction() == 7)
        {
            btn1.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[0]), null, null);//ikona pro Close
            btn3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[1]), null, null);//ikona pro Open.
            btn1.setText(getString(R.string.dialog_Close));//Text "Close".
            btn3.setText(getString(R.string.dialog_Open));//Text "Open".
            typeofcommand = 1;
        }
        if (ioinfo.getaction() == 8)
        {
            if (ioinfo.getlocalactive() == 1)
            {
                btn1.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[0]), null, null);//ikona pro Close
                btn3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(iconnum[1]), null, null);//ikona pro Open.
                btn1.setText(getString(R.string.dialog_Close));//Text "Close".
                btn3.setText(getString(R.string.dialog_Open));//Text "Open".
                typeofcommand = 1;
            }
            else
            {
                text.setText(getString(R.string.dialog_Localmodeisnotactive));
                text.setVisibility(View.VISIBLE);
                btn1.setVisibility(View.INVISIBLE);
                btn3.setVisibility(View.INVISIBLE);
            }
        }
        dialog.setTitle(ioinfo.getlabel());

        // btn1 sends "1;0;0" in both modes, so its first-flag command is the same whether the
        // layout has two or three buttons.
        btn1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (typeofcommand == 1)
                {
                    ioinfo.setcommand("1;0;0");
                    ioinfo.setactivecommand(1);
                }
                if (typeofcommand == 2)
                {
                    ioinfo.setcommand("1;0;0");
                    ioinfo.setactivecommand(1);
                }
                dialog.dismiss();
            }
        });
        // btn3 sends "0;1;0" in the two-button layout but "0;0;1" in the three-button layout, so
        // the right-hand button always sets the last flag of its layout.
        btn3.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (typeofcommand == 1)
                {
                    ioinfo.setcommand("0;1;0");
                    ioinfo.setactivecommand(1);
                }
                if (typeofcommand == 2)
                {
                    ioinfo.setcommand("0;0;1");
                    ioinfo.setactivecommand(1);
                }
                dialog.dismiss();
            }
        });
        // btn2 is shown only in the three-button layout, where it sends "0;1;0", the middle flag.
        // When typeofcommand is -1 every button only dismisses the dialog.
        btn2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (typeofcommand == 1)
                {
                    ioinfo.setcommand("0;0;1");
                    ioinfo.setactivecommand(1);
                }
                if (typeofcommand == 2)
                {
                    ioinfo.setcommand("0;1;0");
                    ioinfo.setactivecommand(1);
                }
                dialog.dismiss();
            }
        });
        final Button button = (Button) dialog.findViewById(R.id.dialogbuttonback);

        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        // Parses the text by iotype: 2 accepts -128..127, 3 accepts 0..65535, 5 accepts
        // -32768..32767, 4 accepts any int, 6 a long in the int range and 7 a float. Example:
        // iotype 3 with "70000" leaves oki false and shows the toast; iotype 7 with "2.5" stores
        // 2.5 and the dialog closes.
        buttonok.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                int i = 0;
                int pom_com = 0;
                long pom_coml=0;
                float pom_comf=0;

                boolean oki = false;
                try
                {
                    if (ioinfo.getiotype() == 2)
                    {
                        i = Integer.valueOf(String.valueOf(edittext.getText()));
                        if (i >= -128 && i <= 127)//Kontroly ze se zadalo cislo ve spravnem rozsahu
                        {
                            pom_com = i;
                            oki = true;

                        }
                    }
                    if (ioinfo.getiotype() == 3)
                    {
                        i = Integer.valueOf(String.valueOf(edittext.getText()));
                        if (i >= 0 && i <= 65535)//Kontroly ze se zadalo cislo ve spravnem rozsahu
                        {
                            pom_com = i;
                            oki = true;

                        }
                    }
                    if (ioinfo.getiotype() == 5)
                    {
                        i = Integer.valueOf(String.valueOf(edittext.getText()));
                        if (i >= -32768 && i <= 32767)//Kontroly ze se zadalo cislo ve spravnem rozsahu
                        {
                            pom_com = i;
                            oki = true;

                        }
                    }
                    if (ioinfo.getiotype() == 4)
                    {
                        pom_com = Integer.valueOf(String.valueOf(edittext.getText()));
                        oki = true;
                    }
                    if (ioinfo.getiotype() == 6)
                    {
                        pom_coml = Long.valueOf(String.valueOf(edittext.getText()));
                        oki = pom_coml >= Integer.MIN_VALUE && pom_coml <= Integer.MAX_VALUE;
                    }
                    if (ioinfo.getiotype() == 7)
                    {
                        pom_comf = Float.valueOf(String.valueOf(edittext.getText()));
                        oki=true;
                    }

                    // All three setters run, so the two fields this iotype does not use are
                    // overwritten with 0.
                    if (oki)
                    {
                        ioinfo.setycomm(pom_com);//Ulozi zadanou hodnotu.
                        ioinfo.setycomml(pom_coml);
                        ioinfo.setycommf(pom_comf);
                        ioinfo.setactivecommand(1);
                        dialog.dismiss();
                    }
                    else
                    {
                        Toast.makeText(getBaseContext(), "Wrong value", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e)
                {
                    Log.i("tag", "S7 driver - exception.....");
                    Toast.makeText(getBaseContext(), "Wrong value", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    /**
     * Numbers below 48 resolve, by resource name through Iconlist, to built-in drawables. 48 and
     * above index the sorted own images: 50 gives the third entry. A number past the end of the
     * list falls back to the fixed built-in index 21.
     */
    private Drawable setimage(int imagenumber)
    {
        if (imagenumber <48)
        {
            Iconlist il = new Iconlist();
            String pathicon = il.pathicon(imagenumber);
            int resID = contextForDialog.getResources().getIdentifier(pathicon, null, contextForDialog.getPackageName());
            return contextForDialog.getResources().getDrawable(resID);
        }else {
            Log.d("HMI_runtime", "imagenumber " + imagenumber);
            int counterimage = 0;
            for (OwnImageInfo image : imagesInfo) {
                Log.d("HMI_runtime", "OwnImageInfo " + image.getName());
                if ((48 + counterimage) == imagenumber) {
                    return new BitmapDrawable(getResources(), image.getBitmap());
                }
                counterimage++;
            }
            Iconlist il = new Iconlist();
            String pathicon = il.pathicon(21);
            int resID = contextForDialog.getResources().getIdentifier(pathicon, null, contextForDialog.getPackageName());
            return contextForDialog.getResources().getDrawable(resID);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) //Metoda pro dialog připojení k PLC.
    {
        // Placeholder entries; onPrepareDialog replaces the adapter with the stored PLC labels
        // before the dialog is shown.
        CharSequence[] items = {"aa", "vb"};
        switch (id)
        {
            case 0:
                dialog = new AlertDialog.Builder(HMI_runtime.this).setTitle("Choice PLC").setSingleChoiceItems(items, 1, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // Choosing any entry reloads the screen through init and closes the list;
                        // the choice itself is not stored here.
                        init();
                        dialog.cancel();
                    }
                })

                        .create();
                return dialog;

            default:
                return null;
        }
    }//Konec onCreateDialog

    /**
     * Runs before every showing of dialog 0, so the PLC list is read fresh from the database each
     * time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)//Metoda která vytvoří dialog pro výběr PLC ke které se připojíme.
    {
        super.onPrepareDialog(id, dialog);
        List<String> listofchoice = new ArrayList<String>();
        int IDPLC_index;
        int LABELPLC_index;

        db.open();
        Cursor c = db.readPLC();

        if (c.moveToFirst())
        {
            LABELPLC_index = 1;
            IDPLC_index = 2;
            choiceplclabel = new String[c.getCount()];
            choiceplcid = new String[c.getCount()];
            int pocitac = 0;
            do
            {
                // A null label becomes an empty string, so the adapter gets a blank row instead of
                // a null.
                if (c.getString(LABELPLC_index) != null)
                {
                    choiceplclabel[pocitac] = c.getString(LABELPLC_index);
                }
                else
                {
                    choiceplclabel[pocitac] = "";
                }
                choiceplcid[pocitac] = c.getString(IDPLC_index);
                pocitac++;

            }
            while (c.moveToNext());
        }
        c.close();
        db.close();
        for (int pocitacc = 0; pocitacc < choiceplclabel.length; pocitacc++)
        {
            listofchoice.add(choiceplclabel[pocitacc]);//Přidání jména do listu
        }
        AlertDialog alert = (AlertDialog) dialog;
        switch (id)
        {
            case 0:
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, listofchoice);
                alert.getListView().setAdapter(adapter);
                // Checks the first row, overriding the initial choice of 1 that onCreateDialog
                // gave the builder.
                alert.getListView().setItemChecked(0, true);
            default:

        }//Konec switch
    }//Konec onPrepareDialog.

    private Context contextForDialog=null;

    /**
     * LocalBroadcastManager delivers on the main thread, so this receiver can set the title and
     * open dialogs directly, even when the broadcast was sent from the driver's thread.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()//Broadcast receiver pro komunikaci mezi vlakenni.
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message = intent.getStringExtra("message");
            String number = intent.getStringExtra("number");
            Log.d("receiver", "Got message: " + message);
            if(number.equals("0"))
            {
                setTitle(message);
            }
            if (number.equals("1"))
            {
                // The message must hold the IO index as a decimal string; parseInt throws on
                // anything else.
                iosumindex=Integer.parseInt(message);
                dialogaction();
            }
        }
    };
}
