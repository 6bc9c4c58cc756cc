/*
 * Main list screen of the app. On start it may hand off to HMI_runtime based on a saved mode
 * string, and it bumps a launch counter in preferences that periodically shows a purchase dialog.
 * It then loads IO rows from databaze into listio, which MainAdapter shows in the ListView.
 * Tapping a row while the connect button shows the R.string.odpojit text opens a command dialog
 * shaped by the row's action and IO type; its buttons write a command string or a typed value into
 * that IO object and set its active-command flag. The same listio, adapter, list view and button
 * instances are handed to every S7Driver that the connect button starts. Pausing, opening
 * settings, buying or switching mode call prepareforexit on the current driver first.
 */
package cz.tallevio.s7plchmi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cz.tallevio.s7plchmi.ownimage.OwnImageInfo;
import cz.tallevio.s7plchmi.ownimage.OwnImageUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class S7_PLC_HMI extends AppCompatActivity {

    static String tag = "S7Driver";
    MainAdapter adapter;
    S7Driver s7driver;
    /**
     * Shared list instance: the adapter displays it, initlist refills it, and each new S7Driver
     * receives this same object rather than a separate list.
     */
    List<IO> listio = new ArrayList<IO>();
    /**
     * Built at field initialisation with the activity as its argument; every use below brackets
     * its reads or writes with open and close.
     */
    databaze db = new databaze(this);
    Ilist ilist = new Ilist();
    /**
     * Set in onCreate and used by the inner listeners for dialogs, resource lookups and permission
     * requests, where plain this would refer to the anonymous listener.
     */
    private Context contextForDialog = null;
    Dialog dialog;
    Button btncon;
    IntentFilter intentFilter;
    private ListView listViewIO;
    /**
     * Filled and sorted by updateImage; entry k in this order supplies the drawable for icon
     * number 48 + k in setimage.
     */
    private List<OwnImageInfo> imagesInfo;
    Button btnreklama;
    private static S7_PLC_HMI mInstance;
    Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s7_plchmilogo);

        SharedPreferences settingsS7PLCHMImode = getSharedPreferences("S7PLCHMImode", Context.MODE_PRIVATE);
        String modePasw = settingsS7PLCHMImode.getString("S7PLCHMImode", "");

        // The saved mode string "grafic" launches HMI_runtime and finishes this activity, but
        // there is no return, so the rest of onCreate still runs before the activity is torn down.
        if (modePasw.equals("grafic")) {
            Intent i = new Intent(this, HMI_runtime.class);
            startActivity(i);
            finish();
        }

        try {
            // Launch counter kept as a string, with "0" as the default on first run.
            SharedPreferences runtime = getSharedPreferences("S7PLCHMIruntime", Context.MODE_PRIVATE);
            String st = runtime.getString("VALUEruntime", "0");
            if (st != null) {
                // A stored value that is not an integer makes parseInt throw; the catch below only
                // prints a line, and the counter is then not saved.
                int i = Integer.parseInt(st);
                i++;
                // The counter grows by one per onCreate, including recreations. Starting from "0",
                // the fiftieth launch stores 50; the next computes 51, shows the dialog and resets
                // i to 0. The dialog therefore appears once every 51 launches.
                if (i > 50) {
                    Log.d(tag, "dotaz nakup " + i);

                    dialog = new Dialog(S7_PLC_HMI.this);
                    dialog.setContentView(R.layout.dialog_buy);
                    dialog.setTitle("The free version has expired!");
                    Button dialogButtonKeep = (Button) dialog.findViewById(R.id.buydialogbuttonkeep);
                    Button dialogButtonBuy = (Button) dialog.findViewById(R.id.buydialogbuttonbay);
                    dialogButtonKeep.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            dialog.dismiss();}
                    });
                    dialogButtonBuy.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cz.tallevio.s7plchmi_profi"));
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    i=0;
                }
                    // Saved whether or not the dialog showed; commit writes synchronously, so the
                    // new count is on disk before the rest of setup runs.
                    SharedPreferences.Editor editorbuy = runtime.edit();
                    editorbuy.putString("VALUEruntime", String.valueOf(i));
                    editorbuy.commit();
                }
            } catch (Exception e) {
            System.out.println("Could not parse " + e);
        }

        this.contextForDialog = this;
        context = this;

        // Must come after context is assigned above, because updateImage builds OwnImageUtility
        // from that field.
        updateImage();

        //sucitsnie items listu
        adapter = new MainAdapter(this, R.layout.list_row, listio);
        // The adapter is attached while listio is still empty; initlist fills it later in this
        // method.
        listViewIO = (ListView) findViewById(R.id.io_listiomain);
        listViewIO.setAdapter(adapter);

        //kliknutie
        listViewIO.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // These fields live as long as the listener and are reset or reassigned on every
            // click. The button listeners created during a click read them when pressed, so they
            // always act on the most recently tapped row.
            int typeofcommand = -1;
            IO ioinfo;
            EditText edittext;

            // Icon numbers below 48, including the -1 of unused slots, map through
            // Iconlist.pathicon to a resource name resolved with getIdentifier. Numbers of 48 and
            // above pick the own image at index number − 48. If no own image matches, for example
            // 50 when only two images exist at 48 and 49, the method falls back to icon 21.
            private Drawable setimage(int number) {
                if(number<48){
                String strimg = new Iconlist().pathicon(number);
                // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
                // Resources.NotFoundException, which nothing here catches.
                int resID = S7_PLC_HMI.this.contextForDialog.getResources().getIdentifier(strimg , null, contextForDialog.getPackageName());
                Drawable draw = S7_PLC_HMI.this.contextForDialog.getResources().getDrawable(resID);
                return draw;}
                else {
                    Log.d(tag,"imagenumber " + number);
                    int i=0;
                    //vlastni obrazky zacinaji od cisla 48
                    for (OwnImageInfo item : imagesInfo) {
                        Log.d(tag,"OwnImageInfo " + item.getName());
                        // i tracks the position in the sorted imagesInfo, so the match is position
                        // + 48 == number.
                        if((i+48)==number) {
                            BitmapDrawable draw = new BitmapDrawable(getResources(), item.getBitmap());
                            return draw;
                        }
                    i++;
                    }
                }
                String strimg = new Iconlist().pathicon(21);
                int resID = S7_PLC_HMI.this.contextForDialog.getResources().getIdentifier(strimg , null, contextForDialog.getPackageName());
                Drawable draw = S7_PLC_HMI.this.contextForDialog.getResources().getDrawable(resID);
                return draw;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // Rows only react while the connect button's label equals R.string.odpojit; with
                // any other label, a tap does nothing.
                if (btncon.getText().equals(getString(R.string.odpojit))) {
                    typeofcommand = -1;
                    // Stored in the activity field so that onPause and the menu handlers can
                    // dismiss whichever dialog is current.
                    dialog = new Dialog(S7_PLC_HMI.this.contextForDialog);
                    dialog.setContentView(R.layout.dialog_action);
                    dialog.setTitle("Title...");
                    TextView dialogText = (TextView) dialog.findViewById(R.id.dialogtext);
                    edittext = (EditText) dialog.findViewById(R.id.dialogeditText1);
                    // Base layout: the edit text, the middle button and OK start hidden, and each
                    // action branch below reveals only what it uses.
                    edittext.setVisibility(View.GONE);// skryte EditTextu
                    Button dialogButton = (Button)dialog.findViewById(R.id.dialogbutton1);
                    Button dialogButton2 = (Button)dialog.findViewById(R.id.dialogbutton2);
                    Button dialogButton3 = (Button)dialog.findViewById(R.id.dialogbutton3);
                    dialogButton2.setVisibility(View.INVISIBLE);//skryty 2 button
                    Button buttonOk = (Button)dialog.findViewById(R.id.dialogbuttonok);
                    buttonOk.setVisibility(View.GONE);//skryty button Ok

                    // position indexes listio directly, so the list must match what the adapter
                    // displays.
                    ioinfo = listio.get(position);
                    //parserovani cisel ikon
                    int[] intparser = new int[10];
                    for (int i = 0; i < 10; i++) {
                        intparser[i] = -1;
                    }

                    // An icon string such as "3;4;5" becomes {3,4,5,-1,…}. Because the test is
                    // indexOf > 0, a string starting with ';' goes to the else branch, and
                    // Integer.valueOf throws on it. More than 10 parts overflow the array. Neither
                    // exception is caught in this handler.
                    if (ioinfo.geticon().indexOf(";") > 0) {
                        String[] partsicon = ioinfo.geticon().split(";");
                        for (int i = 0; i < partsicon.length; i++) {
                            intparser[i] = Integer.valueOf(partsicon[i]);
                        }
                    } else intparser[0] = Integer.valueOf(ioinfo.geticon());

                    //ON/OFF
                    if (ioinfo.getaction() == 0) {
                        // Action 0 with IO type 1 is a two-state choice: icons 0 and 1 go on the
                        // outer buttons, and typeofcommand is set to 1.
                        if (ioinfo.getiotype() == 1) {
                            dialogButton.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[0]), null,  null);
                            dialogButton3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[1]), null,  null);
                            dialogButton.setText(getString(R.string.dialog_Off));
                            dialogButton3.setText(getString(R.string.dialog_On));
                            typeofcommand = 1;
                        }
                    }

                    //REG.VALUE
                    if (ioinfo.getaction() == 0) {
                        // Action 0 with any other IO type switches to value entry through OK; only
                        // type 7 also allows a decimal point in the keyboard.
                        if (ioinfo.getiotype() != 1) {
                            edittext.setVisibility(View.VISIBLE);
                            dialogButton.setVisibility(View.INVISIBLE);
                            dialogButton2.setVisibility(View.INVISIBLE);
                            dialogButton3.setVisibility(View.INVISIBLE);
                            buttonOk.setVisibility(View.VISIBLE);
                            dialogText.setVisibility(View.VISIBLE);
                            dialogText.setText(getString(R.string.dialog_SetValue));
                            if (ioinfo.getiotype() != 7) {
                                edittext.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            }else
                                edittext.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }
                    }
                    //START-STOP
                    if (ioinfo.getaction() == 1) {
                        // Action 1 is another two-button choice with Stop and Run labels and icons
                        // 0 and 1.
                        dialogButton.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[0]), null,  null);
                        dialogButton3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[1]), null,  null);
                        dialogButton.setText(getString(R.string.dialog_Stop));
                        dialogButton3.setText(getString(R.string.dialog_Run));
                        typeofcommand = 1;
                    }
                    //START-STOP LM
                    if (ioinfo.getaction() == 2) {
                        // Actions 2, 4, 6 and 8 mirror 1, 3, 5 and 7 but only when
                        // getlocalactive() is 1. Otherwise a message replaces the buttons and
                        // typeofcommand stays -1, so any press only closes the dialog.
                        if (ioinfo.getlocalactive() == 1) {
                            dialogButton.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[0]), null,  null);
                            dialogButton3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[1]), null,  null);
                            dialogButton.setText(getString(R.string.dialog_Stop));
                            dialogButton3.setText(getString(R.string.dialog_Run));
                            typeofcommand = 1;
                        } else {
                            dialogText.setText(getString(R.string.dialog_Localmodeisnotactive));
                            dialogText.setVisibility(View.VISIBLE);
                            dialogButton.setVisibility(View.INVISIBLE);
                            dialogButton3.setVisibility(View.INVISIBLE);
                        }
                    }
                    //BIDRI
                    if (ioinfo.getaction() == 3) {
                        // Action 3 is the only three-button layout: icons 0, 1 and 2 fill all
                        // three buttons, the middle one is made visible, and typeofcommand is set
                        // to 2.
                        dialogButton.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[0]), null,  null);
                        dialogButton2.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[1]), null,  null);
                        dialogButton3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[2]), null,  null);
                        dialogButton.setText(getString(R.string.dialog_Stop));
                        dialogButton2.setText(getString(R.string.dialog_Left));
                        dialogButton3.setText(getString(R.string.dialog_Right));
                        dialogButton2.setVisibility(View.VISIBLE);
                        typeofcommand = 2;
                    }
                    //BIDRI LM
                    if (ioinfo.getaction() == 4) {
                        if (ioinfo.getlocalactive() == 1) {
                            dialogButton.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[0]), null,  null);
                            dialogButton2.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[1]), null,  null);
                            dialogButton3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[2]), null,  null);
                            dialogButton.setText(getString(R.string.dialog_Stop));
                            dialogButton2.setText(getString(R.string.dialog_Left));
                            dialogButton3.setText(getString(R.string.dialog_Right));
                            dialogButton2.setVisibility(View.VISIBLE);
                            typeofcommand = 2;
                        } else {
                            dialogText.setText(getString(R.string.dialog_Localmodeisnotactive));
                            dialogText.setVisibility(View.VISIBLE);
                            dialogButton.setVisibility(View.INVISIBLE);
                            dialogButton3.setVisibility(View.INVISIBLE);
                        }
                    }
                    //OPEN CLOSE
                    if (ioinfo.getaction() == 5) {
                        // Actions 5 and 7 build the same two-button Close/Open dialog.
                        dialogButton.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[0]), null,  null);
                        dialogButton3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[1]), null,  null);
                        dialogButton.setText(getString(R.string.dialog_Close));
                        dialogButton3.setText(getString(R.string.dialog_Open));
                        typeofcommand = 1;
                    }
                    //OPEN CLOSE LM
                    if (ioinfo.getaction() == 6) {
                        if (ioinfo.getlocalactive() == 1) {
                            dialogButton.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[0]), null,  null);
                            dialogButton3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[1]), null,  null);
                            dialogButton.setText(getString(R.string.dialog_Close));
                            dialogButton3.setText(getString(R.string.dialog_Open));
                            typeofcommand = 1;
                        } else {
                            dialogText.setText(getString(R.string.dialog_Localmodeisnotactive));
                            dialogText.setVisibility(View.VISIBLE);
                            dialogButton.setVisibility(View.INVISIBLE);
                            dialogButton3.setVisibility(View.INVISIBLE);
                        }
                    }
                    if (ioinfo.getaction() == 7) {
                        dialogButton.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[0]), null,  null);
                        dialogButton3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[1]), null,  null);
                        dialogButton.setText(getString(R.string.dialog_Close));
                        dialogButton3.setText(getString(R.string.dialog_Open));
                        typeofcommand = 1;
                    }
                    if (ioinfo.getaction() == 8) {
                        if (ioinfo.getlocalactive() == 1) {
                            dialogButton.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[0]), null,  null);
                            dialogButton3.setCompoundDrawablesWithIntrinsicBounds(null, setimage(intparser[1]), null,  null);
                            dialogButton.setText(getString(R.string.dialog_Close));
                            dialogButton3.setText(getString(R.string.dialog_Open));
                            typeofcommand = 1;
                        } else {
                            dialogText.setText(getString(R.string.dialog_Localmodeisnotactive));
                            dialogText.setVisibility(View.VISIBLE);
                            dialogButton.setVisibility(View.INVISIBLE);
                            dialogButton3.setVisibility(View.INVISIBLE);
                        }
                    }

                    // The title is set after the branches, replacing the placeholder set earlier.
                    dialog.setTitle(ioinfo.getlabel());

                    // Commands are three ';'-separated flags. The first button sends "1;0;0" in
                    // both modes, and with typeofcommand -1 it only dismisses.
                    dialogButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            if (typeofcommand == 1) {
                                ioinfo.setcommand("1;0;0");
                                ioinfo.setactivecommand(1);
                            }
                            if (typeofcommand == 2) {
                                ioinfo.setcommand("1;0;0");
                                ioinfo.setactivecommand(1);
                            }
                            dialog.dismiss();
                        }
                    });

                    // The right button sets the second flag ("0;1;0") in two-button mode but the
                    // third flag ("0;0;1") in three-button mode, where the middle button takes the
                    // second flag.
                    dialogButton3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            if (typeofcommand == 1) {
                                ioinfo.setcommand("0;1;0");
                                ioinfo.setactivecommand(1);
                            }
                            if (typeofcommand == 2) {
                                ioinfo.setcommand("0;0;1");
                                ioinfo.setactivecommand(1);
                            }

                            dialog.dismiss();
                        }
                    });

                    // Only visible in three-button mode, where it sends "0;1;0", the middle flag.
                    dialogButton2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            if (typeofcommand == 1) {
                                ioinfo.setcommand("0;0;1");
                                ioinfo.setactivecommand(1);
                            }
                            if (typeofcommand == 2) {
                                ioinfo.setcommand("0;1;0");
                                ioinfo.setactivecommand(1);
                            }

                            dialog.dismiss();
                        }
                    });

                    Button dialogButtonBack = (Button) dialog.findViewById(R.id.dialogbuttonback);
                    // if button is clicked, close the custom dialog
                    dialogButtonBack.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    buttonOk.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            // parerr is true when the entered value is accepted; only the branch
                            // matching the row's IO type assigns it.
                            boolean parerr = false;
                            int valuei = 0;
                            long valuel = 0;
                            float valuef = 0;
                            try {
                                // IO type 2 accepts -128 to 127, so "200" parses but is refused
                                // with the toast.
                                if ( ioinfo.getiotype() ==  2) {
                                    valuei = Integer.valueOf(String.valueOf(edittext.getText()));

                                    if (valuei >= -128 && valuei <= 127) {
                                        parerr = true;
                                    } else parerr = false;
                                }
                                if ( ioinfo.getiotype() ==  3) {
                                    valuei = Integer.valueOf(String.valueOf(edittext.getText()));

                                    // IO type 3 accepts 0 to 65535; a negative entry is refused.
                                    if (valuei >= 0 && valuei <= 65535) {
                                        parerr = true;
                                    } else parerr = false;
                                }
                                if ( ioinfo.getiotype() ==  5) {
                                    valuei = Integer.valueOf(String.valueOf(edittext.getText()));

                                    // IO type 5 accepts -32768 to 32767.
                                    if (valuei >= -32768 && valuei <= 32767) {
                                        parerr = true;
                                    } else parerr = false;
                                }
                                // IO type 4 takes any value Integer.valueOf can parse; an
                                // out-of-int-range entry throws and reaches the catch.
                                if ( ioinfo.getiotype() ==  4) {
                                    valuei = Integer.valueOf(String.valueOf(edittext.getText()));
                                    parerr = true;
                                }
                                // IO type 6 parses the text as a long into valuel and accepts
                                // the int range.
                                if ( ioinfo.getiotype() ==  6) {
                                    String strlvalue = String.valueOf(edittext.getText());
                                    valuel = Long.valueOf(strlvalue);

                                    if (valuel >= Integer.MIN_VALUE && valuel <= Integer.MAX_VALUE) {

                                        parerr = true;
                                    } else parerr = false;
                                }
                                // IO type 7 parses a float; text such as "abc" throws and reaches
                                // the catch.
                                if ( ioinfo.getiotype() ==  7) {
                                    valuef = Float.valueOf(String.valueOf(edittext.getText()));
                                    parerr = true;
                                }

                              // All three value setters are called, and the two unused ones
                              // receive 0. Any IO type outside 2–7 leaves parerr false and shows
                              // the toast.
                              if(parerr) {
                                  ioinfo.setycomm(valuei);
                                  ioinfo.setycomml(valuel);
                                  ioinfo.setycommf(valuef);
                                  ioinfo.setactivecommand(1);
                                  dialog.dismiss();
                              }else Toast.makeText(getBaseContext(), "Wrong value", Toast.LENGTH_SHORT).show();

                            } catch (Exception e) {
                                // Empty or unparsable input lands here; the dialog stays open so
                                // the user can retry.
                                Log.i(tag, "S7 driver - exception.....");
                                Toast.makeText(getBaseContext(), "Wrong value", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    // now that the dialog is set up, it's time to show it
                    dialog.show();
                }
            }
        });//end klik

        //nacte list nebo založí list IO
        runfirstime();

        // Runs after runfirstime so that on a first run the two seeded IO rows are already in the
        // database when the list is loaded.
        initlist();

        // The row click handler reads btncon, which is safe because clicks can only arrive after
        // onCreate has assigned it.
        this.btncon = (Button) findViewById(R.id.Btnconnection);
        btncon.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {

                // Runtime permission checks only exist on API 23 and above, so older devices skip
                // the request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (contextForDialog.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
                            && contextForDialog.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(contextForDialog, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                        String[] PERMISSIONS_UR = { Manifest.permission.INTERNET };
                        ActivityCompat.requestPermissions((Activity) contextForDialog, PERMISSIONS_UR, 0);
                    }
                }

                // The first PLC row supplies ip, port, rack and slot from columns 3 to 6; any null
                // column keeps the default set just below.
                db.open();
                Cursor cplc = db.readPLC();
                String ip = "192.168.0.0";
                String port = "102";
                String rack = "2";
                String slot = "0";

                if (cplc.moveToFirst()) {
                    if (cplc.getString(3) != null) ip = cplc.getString(3);
                    if (cplc.getString(4) != null) port = cplc.getString(4);
                    if (cplc.getString(5) != null) rack = cplc.getString(5);
                    if (cplc.getString(6) != null) slot = cplc.getString(6);
                }
                cplc.close();
                db.close();

                // Any running driver is stopped before the label is checked. So when the button
                // shows R.string.odpojit, a click only stops the driver and starts nothing new.
                if(s7driver!=null) s7driver.prepareforexit();

                if (!btncon.getText().equals(getString(R.string.odpojit))){//připojení k PLC

                    // A non-numeric port quietly falls back to "102", but a non-numeric rack or
                    // slot aborts the connection with a toast.
                    if(!testisNumeric(port)) port = "102";
                    if(testisNumeric(rack) && testisNumeric(slot)) {

                        // A fresh driver is built on every connect and gets the shared list,
                        // adapter, list view and button.
                        s7driver = new S7Driver(adapter, listio, listViewIO, ip, rack, slot, port, btncon, getBaseContext());

                        // A newly constructed thread is in state NEW, so start runs once per
                        // driver.
                        if (s7driver.getState() == Thread.State.NEW) {
                            s7driver.start();
                        }

                    }else Toast.makeText(getBaseContext(), "Please check rack and slot", Toast.LENGTH_SHORT).show();}

            }
        });



    }

    /**********************************************************************************************/

    private void updateImage(){
        // Depends on the context field, which is null until onCreate assigns it.
        OwnImageUtility own = new OwnImageUtility(context);
        imagesInfo = own.getHmiListImageInfo();
        Collections.sort(imagesInfo);
    }

    /**
     * True only when Integer.valueOf parses the whole string: "12" gives true, while "", "1.5" and
     * "99999999999" give false. Null also gives false, because parsing null throws
     * NumberFormatException.
     */
    public static boolean testisNumeric(String string) {
        try {
            Integer.valueOf(string);
        } catch (NumberFormatException nfe) {
            return false;
        }return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the request or result code, the list is reloaded and the activity restarts with
        // its own intent, so onCreate runs again and the launch counter advances.
        super.onActivityResult(requestCode, resultCode, data);

        initlist();
        Intent intent = getIntent();
        finish();
        startActivity(intent);

    }

    /**
     * Clears listio, then adds each database row through the adapter; a null array from the
     * database leaves the list empty.
     */
    private void initlist(){
        //load list IO
        listio.clear();
        db.open();
        IO[] ioar = db.readIOlist();
        if(ioar != null) {
            for (int i = 0; i < ioar.length; i++) {
                adapter.add(ioar[i]);
            }
        }
        db.close();
        adapter.notifyDataSetChanged();
    }

    public void toast(Exception ex){
        Toast toast = Toast.makeText(S7_PLC_HMI.this, "Error " + ex.getMessage() , Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_s7_plc_hmi, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the driver and closes any open dialog. onResume does not
        // reconnect, so the user must press the connect button again.
        if(s7driver!=null) s7driver.prepareforexit();
        if(dialog!=null && dialog.isShowing())dialog.dismiss();//zavře dialog
      }

    @Override
    public void onStop() {
        super.onStop();  // Always call the superclass method first
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Counts the IO and PLC rows, seeds two IO rows and one PLC row when their tables are empty,
     * and opens Iosumlist with request code 50 when there were no IO rows. Returning from
     * Iosumlist restarts this activity through onActivityResult.
     */
    public void runfirstime(){
        db.open();
        int number = db.sumIO();
        int plc = db.sumPLC();
        db.close();
        //pokud list neexistuje tak
        if(number == 0){
            db.open();
            //vlozi prvy IOs
            db.createIO("M0.1","M0.1",String.valueOf(1),"0","0","0",String.valueOf(0) + ";" + String.valueOf(1),"1","1",String.valueOf(0));
            db.createIO("M0.2","M0.2",String.valueOf(1),"0","0","0",String.valueOf(0) + ";" + String.valueOf(1),"1","1",String.valueOf(0));
            db.close();
        }
        if(plc == 0){
            db.open();
            //vlozi prve nastavení PLC
            db.createPLC("PLC","1","192.168.0.0","102","2","0",String.valueOf(0));
            db.close();
        }
        // Uses the count taken before seeding, so Iosumlist only opens on the run that created the
        // default IO rows.
        if(number == 0){
            Intent startVYlist = new Intent(this, Iosumlist.class);
            startActivityForResult(startVYlist, 50);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_buy:
                // The driver is stopped before the store page opens, because this screen goes into
                // the background.
                if(s7driver!=null) s7driver.prepareforexit();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cz.tallevio.s7plchmi_profi"));
                startActivity(intent);
                return true;

            case R.id.menu_help:
                Intent helplist = new Intent(this, HELP.class);
                startActivity(helplist);
                return true;

            // Stops the driver and closes the dialog before opening Iosumlist with request code
            // 50; onActivityResult then reloads and restarts this screen.
            case R.id.menu_settings:
                if(s7driver!=null) s7driver.prepareforexit();
                if(dialog!=null && dialog.isShowing())dialog.dismiss();//zavře dialog
                Intent startVYlist = new Intent(this, Iosumlist.class);
                startActivityForResult(startVYlist, 50);
                return true;

            // Saves "grafic" as the mode, so later launches of this activity jump straight to
            // HMI_runtime from onCreate.
            case R.id.menu_viewmain:
                if(s7driver!=null) s7driver.prepareforexit();
                if(dialog!=null && dialog.isShowing())dialog.dismiss();//zavře dialog
                SharedPreferences settingsS7PLCHMImode = getSharedPreferences("S7PLCHMImode", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorS7PLCHMImode = settingsS7PLCHMImode.edit();
                editorS7PLCHMImode.putString("S7PLCHMImode", "grafic");
                editorS7PLCHMImode.commit();
                Intent i = new Intent(this, HMI_runtime.class);
                startActivity(i);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Always returns true and has no other effect.
     */
    public boolean post(){
        return true;
    }

}
