/*
 * Edits one IO record of the HMI. The record is read from the database by the id passed in the
 * intent and shown in a form whose visible rows depend on the record's action code and IO type; it
 * is written back only when the save menu item is chosen. Addresses are picked in the Ioaddress
 * screen and come back through onActivityResult under request codes 3 and 10 to 16. Icons are
 * chosen from spinners whose positions index 48 built-in drawables followed by the user's own
 * images. The shared io object holds every edit until save, and setobjects, hideobjects,
 * defaultaddress and defaulticon all read or change it. Importing an own image picks it from the
 * gallery, saves two scaled PNG copies on a background task, then restarts this activity so every
 * spinner is rebuilt with the new entry.
 */
package cz.tallevio.s7plchmi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cz.tallevio.s7plchmi.ownimage.OwnImageInfo;
import cz.tallevio.s7plchmi.ownimage.OwnImageUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the edited IO only in memory. The database is read when the record is loaded and written
 * only by menu_save, so leaving with back or up discards changes. An image import restarts the
 * screen, which reloads the record from the database.
 */
public class Iosettings extends AppCompatActivity {

    /**
     * Request code for the gallery pick. It must differ from the address request codes 3 and 10 to
     * 16, because onActivityResult tells the replies apart only by this number.
     */
    private final static  int NEW_IMAGE_ID=789;
    /**
     * Built at field initialisation with this activity as its context. It is opened and closed
     * around each use: once when loading in nastavhodnoty and once when saving.
     */
    databaze db = new databaze(this);
    Ilist ilist = new Ilist();
    /**
     * Database id of the IO being edited, taken from the "dbioid" intent extra; Bundle.getInt
     * returns 0 when the key is absent.
     */
    int dbdioid=0;

    Button button_iosettings_address, button_iosettings_address0, button_iosettings_address1, button_iosettings_address2, button_iosettings_address3, button_iosettings_address4,
            button_iosettings_address5, button_iosettings_address6,button_add_own_image;
    Spinner spinner_iosettings_icon, spinner_iosettings_icon0, spinner_iosettings_icon1, spinner_iosettings_icon2, spinner_iosettings_icon3, spinner_iosettings_icon4,spinner_iosettings_action,
    spinner_iosettings_icon5, spinner_iosettings_icon6;

    TextView tiosettings_iolabel, tiosettings_address, tiosettings_address0, tiosettings_address1, tiosettings_address2, tiosettings_address3,
            tiosettings_address4, tiosettings_address5, tiosettings_address6,tiosettings_writeconstant,tiosettings_action,
    tiosettings_icon,tiosettings_icon0,tiosettings_icon1,tiosettings_icon2,tiosettings_icon3,tiosettings_icon4,tiosettings_icon5,tiosettings_icon6;

    EditText iosettingsiolabel, iosettingshmimodex,iosettingshmimodey,iosettingswriteconstant;
    /**
     * Skip flag for the action spinner listener: while it is 1, the next selection event is
     * ignored and the flag drops to 0. It starts at 1 so the event fired for the stored action,
     * set in nastavhodnoty, does not reset the stored address and icons.
     */
    int initseq =1;

    static String tag = "S7Driver";
    /**
     * Record being edited, assigned in nastavhodnoty. Every click listener, result handler and
     * menu handler dereferences it, so it must be loaded before any of them can run.
     */
    private IO io;
    private Iconlist ikonastring = new Iconlist();

    final Context context = this;
    private Dialog dialog;
    private int resourceImg = R.drawable.btn_grey;
    /**
     * Thumbnail size in pixels for imported images: 96 high by 76 wide, unless updateImage finds
     * the btn_grey drawable backed by a bitmap and copies that bitmap's size.
     */
    private int sizeHeight = 96;
    private int sizeWidth = 76;
    /**
     * Labels shown by the icon spinners, one per position. updateImage replaces this with an array
     * of 48 plus the own-image count, and SpinnerAdapter reads this field directly whenever it
     * draws a row.
     */
    String[] imagestrings = new String[48];
    /**
     * Built-in icons in spinner order: position n of an icon spinner shows images[n] with label
     * imagestrings[n], and the position number is what gets stored in the record's icon string.
     * Reordering or inserting entries changes which picture every saved icon index means. The 48
     * entries must stay in step with the 48 labels built in updateImage and with the literal 48
     * used in the adapter.
     */
    Integer[] images = {R.drawable.btn_grey, R.drawable.btn_green, R.drawable.btn_blue, R.drawable.btn_red, R.drawable.btn_yel,
            R.drawable.m_grey, R.drawable.m_green, R.drawable.m_green_l, R.drawable.m_green_r, R.drawable.m_red, R.drawable.m_yel, R.drawable.m_yel_l, R.drawable.m_yel_r,
            R.drawable.valveh_grey, R.drawable.valveh_green, R.drawable.valveh_red, R.drawable.valveh_yel, R.drawable.valvev_grey,
            R.drawable.valvev_green, R.drawable.valvev_red, R.drawable.valvev_yel,
            R.drawable.btn_radio_off, R.drawable.btn_radio_on, R.drawable.analog,
            R.drawable.teplomer, R.drawable.cooling_blue, R.drawable.cooling_green, R.drawable.cooling_grey, R.drawable.cooling_red,
            R.drawable.heating_green, R.drawable.heating_grey, R.drawable.heating_red, R.drawable.io_green, R.drawable.io_grey,
            R.drawable.io_red, R.drawable.lock_green, R.drawable.lock_grey, R.drawable.lock_red, R.drawable.open_green,
            R.drawable.open_grey, R.drawable.open_red, R.drawable.temp_blue, R.drawable.temp_green, R.drawable.temp_grey,
            R.drawable.temp_red, R.drawable.ventilator_green, R.drawable.ventilator_grey, R.drawable.ventilator_red};

    /**
     * Own images from OwnImageUtility, sorted by their natural order; entry k is shown at spinner
     * position 48 + k.
     */
    List<OwnImageInfo> imagesInfo;
    /**
     * Total number of icon choices, built-in plus own images.
     */
    int maxImage = 0;

    /**
     * Rebuilds the icon label list and the own-image list, then measures the built-in button
     * bitmap to get the thumbnail size used when importing. It also resets initseq to 1, so the
     * first action spinner event after a rebuild is ignored just as on first load. It is called
     * from onCreate before the adapters exist, and again after an import finishes.
     */
    private void updateImage(){
        OwnImageUtility oiu = new OwnImageUtility(this);
        imagesInfo = oiu.getHmiListImageInfo();
        maxImage = imagesInfo.size();
        maxImage += 48;
        Collections.sort(imagesInfo);
        // Sized for the 48 built-in labels plus one per own image. With 3 own images the array has
        // 51 slots, and indices 48 to 50 are the own ones.
        imagestrings = new String[48+imagesInfo.size()];
        int g=0;
        //initseq korekce
        initseq = 1;

        // Labels are filled in exactly the order of the images array, so the index g here is the
        // same spinner position the drawable has there.
        imagestrings[g] = getString(R.string.btngrey); g++;
        imagestrings[g] = getString(R.string.btngreen); g++;
        imagestrings[g] = getString(R.string.btnblue); g++;
        imagestrings[g] = getString(R.string.btnred); g++;
        imagestrings[g] = getString(R.string.btnyel); g++;

        imagestrings[g] = getString(R.string.Mgrey); g++;
        imagestrings[g] = getString(R.string.Mgreen); g++;
        imagestrings[g] = getString(R.string.Mgreen_L); g++;
        imagestrings[g] = getString(R.string.Mgreen_R); g++;

        imagestrings[g] = getString(R.string.Mred); g++;
        imagestrings[g] = getString(R.string.Myel); g++;
        imagestrings[g] = getString(R.string.MyelL); g++;
        imagestrings[g] = getString(R.string.MyelR); g++;

        imagestrings[g] = getString(R.string.valveHgrey); g++;
        imagestrings[g] = getString(R.string.valveHgreen); g++;
        imagestrings[g] = getString(R.string.valveHred); g++;
        imagestrings[g] = getString(R.string.valveHyel); g++;

        imagestrings[g] = getString(R.string.valveVgrey); g++;
        imagestrings[g] = getString(R.string.valveVgreen); g++;
        imagestrings[g] = getString(R.string.valveVred); g++;
        imagestrings[g] = getString(R.string.valveVyel); g++;

        imagestrings[g] = getString(R.string.iconnameoff); g++;
        imagestrings[g] = getString(R.string.iconnameon); g++;
        imagestrings[g] = getString(R.string.iconnameanalog); g++;

        imagestrings[g] = getString(R.string.iconnametemp); g++;
        imagestrings[g] = getString(R.string.cooling_blue); g++;
        imagestrings[g] = getString(R.string.cooling_green); g++;
        imagestrings[g] = getString(R.string.cooling_grey); g++;
        imagestrings[g] = getString(R.string.cooling_red); g++;
        imagestrings[g] = getString(R.string.heating_green); g++;
        imagestrings[g] = getString(R.string.heating_grey); g++;
        imagestrings[g] = getString(R.string.heating_red); g++;
        imagestrings[g] = getString(R.string.io_green); g++;
        imagestrings[g] = getString(R.string.io_grey); g++;
        imagestrings[g] = getString(R.string.io_red); g++;
        imagestrings[g] = getString(R.string.lock_green); g++;
        imagestrings[g] = getString(R.string.lock_grey); g++;
        imagestrings[g] = getString(R.string.lock_red); g++;
        imagestrings[g] = getString(R.string.open_green); g++;
        imagestrings[g] = getString(R.string.open_grey); g++;
        imagestrings[g] = getString(R.string.open_red); g++;
        imagestrings[g] = getString(R.string.temp_blue); g++;
        imagestrings[g] = getString(R.string.temp_green); g++;
        imagestrings[g] = getString(R.string.temp_grey); g++;
        imagestrings[g] = getString(R.string.temp_red); g++;
        imagestrings[g] = getString(R.string.ventilator_green); g++;
        imagestrings[g] = getString(R.string.ventilator_grey); g++;
        imagestrings[g] = getString(R.string.ventilator_red); g++;

        // Every own image gets the same label, so in the spinner they differ only by their
        // picture.
        for(OwnImageInfo info : imagesInfo){
            imagestrings[g] = getString(R.string.own_image);
            g++;
        }

        // take the list icon size from the built-in drawable
        String resName = "drawable/btn_grey";
        // Looks up btn_grey by name in this package; it is the same drawable as images[0], the
        // first built-in icon.
        int resID = context.getResources().getIdentifier(resName, null, context.getPackageName());
        Resources res = context.getResources();
        Drawable drawable = res.getDrawable(resID);
        // For a state-list drawable, getCurrent returns the drawable of its current state, so the
        // size is read from the picture actually shown.
        Drawable current = drawable.getCurrent();
        // Only a bitmap drawable has pixel dimensions to copy; any other kind leaves the 76 by 96
        // defaults in place.
        if (current instanceof BitmapDrawable)
        {
            Bitmap imgbitmap = ((BitmapDrawable) current).getBitmap();
            sizeHeight = imgbitmap.getHeight();
            sizeWidth = imgbitmap.getWidth();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iosettings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before the adapters below are built: they receive imagestrings and would
        // otherwise hold the initial 48 null slots with no own images.
        updateImage();

        Bundle extras = getIntent().getExtras();
        // Read before nastavhodnoty, which uses this id to load the record.
        dbdioid = extras.getInt("dbioid");
        Log.d(tag, "Iosettings dbid "+  dbdioid);

        // Every view has to be bound before hideobjects and nastavhodnoty run below, because both
        // touch all of these fields.
        tiosettings_iolabel = (TextView) findViewById(R.id.tiosettings_iolabel);
        iosettingsiolabel = (EditText) findViewById(R.id.iosettingsiolabel);
        tiosettings_address = (TextView) findViewById(R.id.tiosettings_address);
        button_iosettings_address = (Button) findViewById(R.id.button_iosettings_address);
        tiosettings_address0 = (TextView) findViewById(R.id.tiosettings_address0);
        button_iosettings_address0 = (Button) findViewById(R.id.button_iosettings_address0);
        tiosettings_address1 = (TextView) findViewById(R.id.tiosettings_address1);
        button_iosettings_address1 = (Button) findViewById(R.id.button_iosettings_address1);
        tiosettings_address2 = (TextView) findViewById(R.id.tiosettings_address2);
        button_iosettings_address2 = (Button) findViewById(R.id.button_iosettings_address2);
        tiosettings_address3 = (TextView) findViewById(R.id.tiosettings_address3);
        button_iosettings_address3 = (Button) findViewById(R.id.button_iosettings_address3);
        tiosettings_address4 = (TextView) findViewById(R.id.tiosettings_address4);
        button_iosettings_address4 = (Button) findViewById(R.id.button_iosettings_address4);
        tiosettings_address5 = (TextView) findViewById(R.id.tiosettings_address5);
        button_iosettings_address5 = (Button) findViewById(R.id.button_iosettings_address5);
        tiosettings_address6 = (TextView) findViewById(R.id.tiosettings_address6);
        button_iosettings_address6 = (Button) findViewById(R.id.button_iosettings_address6);

        tiosettings_action = (TextView) findViewById(R.id.tiosettings_action);
        spinner_iosettings_action = (Spinner) findViewById(R.id.spinner_iosettings_action);

        tiosettings_writeconstant = (TextView) findViewById(R.id.tiosettings_writeconstant);
        iosettingswriteconstant = (EditText) findViewById(R.id.iosettingswriteconstant);

        tiosettings_icon = (TextView) findViewById(R.id.tiosettings_icon);
        spinner_iosettings_icon = (Spinner) findViewById(R.id.button_iosettings_icon);
        tiosettings_icon0 = (TextView) findViewById(R.id.tiosettings_icon0);
        spinner_iosettings_icon0 = (Spinner) findViewById(R.id.button_iosettings_icon0);
        tiosettings_icon1 = (TextView) findViewById(R.id.tiosettings_icon1);
        spinner_iosettings_icon1 = (Spinner) findViewById(R.id.button_iosettings_icon1);
        tiosettings_icon2 = (TextView) findViewById(R.id.tiosettings_icon2);
        spinner_iosettings_icon2 = (Spinner) findViewById(R.id.button_iosettings_icon2);
        tiosettings_icon3 = (TextView) findViewById(R.id.tiosettings_icon3);
        spinner_iosettings_icon3 = (Spinner) findViewById(R.id.button_iosettings_icon3);
        tiosettings_icon4 = (TextView) findViewById(R.id.tiosettings_icon4);
        spinner_iosettings_icon4 = (Spinner) findViewById(R.id.button_iosettings_icon4);
        tiosettings_icon5 = (TextView) findViewById(R.id.tiosettings_icon5);
        spinner_iosettings_icon5 = (Spinner) findViewById(R.id.button_iosettings_icon5);
        tiosettings_icon6 = (TextView) findViewById(R.id.tiosettings_icon6);
        spinner_iosettings_icon6 = (Spinner) findViewById(R.id.button_iosettings_icon6);

        iosettingshmimodex = (EditText) findViewById(R.id.iosettingshmimodex);
        iosettingshmimodey = (EditText) findViewById(R.id.iosettingshmimodey);
        button_add_own_image = (Button) findViewById(R.id.button_add_own_image);

        // Adapters
        spinner_iosettings_icon.setAdapter(new SpinnerAdapter(this, R.layout.spinner, imagestrings));
        // Each icon spinner gets its own adapter over the same label array. All eight therefore
        // offer the identical list, and a position means the same picture in every spinner.
        spinner_iosettings_icon0.setAdapter(new SpinnerAdapter(this, R.layout.spinner, imagestrings));
        spinner_iosettings_icon1.setAdapter(new SpinnerAdapter(this, R.layout.spinner, imagestrings));
        spinner_iosettings_icon2.setAdapter(new SpinnerAdapter(this, R.layout.spinner, imagestrings));
        spinner_iosettings_icon3.setAdapter(new SpinnerAdapter(this, R.layout.spinner, imagestrings));
        spinner_iosettings_icon4.setAdapter(new SpinnerAdapter(this, R.layout.spinner, imagestrings));
        spinner_iosettings_icon5.setAdapter(new SpinnerAdapter(this, R.layout.spinner, imagestrings));
        spinner_iosettings_icon6.setAdapter(new SpinnerAdapter(this, R.layout.spinner, imagestrings));

        // List order defines the action codes, because the spinner position is stored as the
        // action. Position 0 is read and write, and 1 to 8 are the drive, drive2, dumper and valve
        // entries, each followed by its local form. Inserting an item would shift the meaning of
        // every stored action.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.readandwrite));
        list.add(getString(R.string.drive));
        list.add(getString(R.string.drivelocal));
        list.add(getString(R.string.drive2));
        list.add(getString(R.string.drive2local));
        list.add(getString(R.string.dumper));
        list.add(getString(R.string.dumperlocal));
        list.add(getString(R.string.valve));
        list.add(getString(R.string.valvelocal));

        // Uses the platform's plain spinner layouts, unlike the icon spinners, which draw their
        // rows through SpinnerAdapter.
        ArrayAdapter<String> spinneraction = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
        spinneraction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_iosettings_action.setAdapter(spinneraction);

        // Hides all optional rows first; nastavhodnoty then loads io and makes visible only the
        // rows its action needs.
        hideobjects();

        nastavhodnoty();

        // Registered after nastavhodnoty has set the stored selection. The event for that
        // selection is still delivered later, and initseq absorbs it.
        spinner_iosettings_action.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Runs only for a real user change. Example: stored action 0 and the user picks 1,
                // so temp is 0 and position is 1. defaultaddress then writes the seven-slot
                // default address before io.setaction stores the new action.
                if(initseq == 0){
                    int temp = io.getaction();
                    Log.d(tag, temp+"temp"+position);
                    // Must see the old action, so it comes before io.setaction. setobjects then
                    // draws the rows for the new action, and defaulticon afterwards overwrites the
                    // icon selections setobjects parsed, giving each action its default pictures.
                    defaultaddress(temp,position);
                    io.setaction(position);
                    hideobjects();
                    setobjects();
                    defaulticon();
                    Log.d(tag, "defaulttemp");
                }
                // Clearing the flag here means the first event after load, or after updateImage,
                // only clears the flag and changes nothing else.
                initseq = 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });

        // Single-address button for action 0. It sends the stored address and IO type to Ioaddress
        // and asks for a reply under code 3, which is also passed as the "iosetadress" extra.
        button_iosettings_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(tag, io.getaddress() +"button_iosettings_address3 " +io.getiotype());
                Intent i = new Intent(Iosettings.this, Ioaddress.class);
                i.putExtra("ioaddress", io.getaddress());
                i.putExtra("iotype", io.getiotype());
                i.putExtra("iosetadress", 3);
                startActivityForResult(i,3);
            }
        });

        // Slot buttons 0 to 6 send their own current text, not io's address, with codes 10 to 16,
        // so each reply is written back into the same slot.
        button_iosettings_address0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Iosettings.this, Ioaddress.class);
                // getText returns a CharSequence, so the extra is stored as a CharSequence rather
                // than a String.
                i.putExtra("ioaddress", button_iosettings_address0.getText());
                i.putExtra("iotype", io.getiotype());
                i.putExtra("iosetadress", 10);
                startActivityForResult(i,10);
            }
        });

        button_iosettings_address1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Iosettings.this, Ioaddress.class);
                i.putExtra("ioaddress", button_iosettings_address1.getText());
                i.putExtra("iotype", io.getiotype());
                i.putExtra("iosetadress", 11);
                startActivityForResult(i,11);
            }
        });

        button_iosettings_address2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Iosettings.this, Ioaddress.class);
                i.putExtra("ioaddress", button_iosettings_address2.getText());
                i.putExtra("iotype", io.getiotype());
                i.putExtra("iosetadress", 12);
                startActivityForResult(i,12);
            }
        });

        button_iosettings_address3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Iosettings.this, Ioaddress.class);
                i.putExtra("ioaddress", button_iosettings_address3.getText());
                i.putExtra("iotype", io.getiotype());
                i.putExtra("iosetadress", 13);
                startActivityForResult(i,13);
            }
        });

        button_iosettings_address4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Iosettings.this, Ioaddress.class);
                i.putExtra("ioaddress", button_iosettings_address4.getText());
                i.putExtra("iotype", io.getiotype());
                i.putExtra("iosetadress", 14);
                startActivityForResult(i,14);
            }
        });

        button_iosettings_address5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Iosettings.this, Ioaddress.class);
                i.putExtra("ioaddress", button_iosettings_address5.getText());
                i.putExtra("iotype", io.getiotype());
                i.putExtra("iosetadress", 15);
                startActivityForResult(i,15);
            }
        });

        button_iosettings_address6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Iosettings.this, Ioaddress.class);
                i.putExtra("ioaddress", button_iosettings_address6.getText());
                i.putExtra("iotype", io.getiotype());
                i.putExtra("iosetadress", 16);
                startActivityForResult(i,16);
            }
        });

        // Starts the gallery pick that leads to an own image being imported.
        button_add_own_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSelectImage();
            }
        });
    }

    /**
     * Opens the system picker for images in shared storage; the reply arrives in onActivityResult
     * under NEW_IMAGE_ID.
     */
    private void startSelectImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // On API 23 and later it asks for write-storage permission when the checks report it as
        // not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
        }
        // The picker starts straight after the permission request is posted; it does not wait for
        // the user's answer.
        startActivityForResult(photoPickerIntent, NEW_IMAGE_ID);
    }

    /*
     * Receives the chosen ioaddress from the Ioaddress screen and the image picked from the gallery
     */

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code says which screen replied. Any result other than RESULT_OK, including a
        // cancelled pick, leaves io and the views as they were.
        switch(requestCode) {
            case (NEW_IMAGE_ID) : {
                if (resultCode == Activity.RESULT_OK) {
                    // URI of the picked image, handed to the background task to be decoded.
                    Uri selectedImage = data.getData();
                    OwnImageUtility oiu = new OwnImageUtility(this);
                    // The new image number comes from OwnImageUtility. saveImage records it
                    // through saveNewName only after both files have been written.
                    String new_img_index = String.valueOf(oiu.getNewName());
                    // Decoding, scaling and file writing run on the AsyncTask; doInBackground does
                    // not read the "" argument.
                    new SaveImg(selectedImage, new_img_index).execute("");
                }
                break;
            }case (3) : {
                if (resultCode == Activity.RESULT_OK) {
                    // The button shows the address at once; io gets the same string on the next
                    // line, and only io is saved.
                    button_iosettings_address.setText(data.getExtras().getString("ioaddress"));
                    io.setaddress(data.getExtras().getString("ioaddress"));
                    io.setiotype(data.getExtras().getInt("iotype"));
                    Log.d(tag, io.getaddress() +"onActivityResult3 " + io.getiotype());
                    // setobjects also rewrites the coordinate fields from io, so unsaved
                    // coordinate edits are replaced by the stored values.
                    setobjects();
                }
                break;
            }case (10) : {
                if (resultCode == Activity.RESULT_OK) {
                    button_iosettings_address0.setText(data.getExtras().getString("ioaddress"));
                    Log.d(tag, io.getaddress() +"onActivityResult10 " + io.getiotype());
                    // The log above prints the address before this rebuild, so it shows the old
                    // value.
                    io.setaddress(button_iosettings_address0.getText()+";"+button_iosettings_address1.getText()+";"
                            +button_iosettings_address2.getText()+";"+button_iosettings_address3.getText()
                            +";"+button_iosettings_address4.getText()+";"+button_iosettings_address5.getText()
                            +";"+button_iosettings_address6.getText());
                }
                break;
            }
            // Slot 1 reply. The same seven-field join keeps every slot at a fixed index, so
            // setobjects can split the string back into the same buttons.
            case (11) : {
                if (resultCode == Activity.RESULT_OK) {
                    button_iosettings_address1.setText(data.getExtras().getString("ioaddress"));
                    Log.d(tag, io.getaddress() +"onActivityResult11 " + io.getiotype());
                    io.setaddress(button_iosettings_address0.getText()+";"+button_iosettings_address1.getText()+";"
                            +button_iosettings_address2.getText()+";"+button_iosettings_address3.getText()
                            +";"+button_iosettings_address4.getText()+";"+button_iosettings_address5.getText()
                            +";"+button_iosettings_address6.getText());
                }
                break;
            }
            // Slot 2 reply, built the same way as slot 0.
            case (12) : {
                if (resultCode == Activity.RESULT_OK) {
                    button_iosettings_address2.setText(data.getExtras().getString("ioaddress"));
                    Log.d(tag, io.getaddress() +"onActivityResult12 " + io.getiotype());
                    io.setaddress(button_iosettings_address0.getText()+";"+button_iosettings_address1.getText()+";"
                            +button_iosettings_address2.getText()+";"+button_iosettings_address3.getText()
                            +";"+button_iosettings_address4.getText()+";"+button_iosettings_address5.getText()
                            +";"+button_iosettings_address6.getText());
                }
                break;
            }
            // Slot 3 reply. This is also the last slot the four-slot drive and dumper layouts
            // show.
            case (13) : {
                if (resultCode == Activity.RESULT_OK) {
                    button_iosettings_address3.setText(data.getExtras().getString("ioaddress"));
                    Log.d(tag, io.getaddress() +"onActivityResult13 " + io.getiotype());
                    io.setaddress(button_iosettings_address0.getText()+";"+button_iosettings_address1.getText()+";"
                            +button_iosettings_address2.getText()+";"+button_iosettings_address3.getText()
                            +";"+button_iosettings_address4.getText()+";"+button_iosettings_address5.getText()
                            +";"+button_iosettings_address6.getText());
                }
                break;
            }
            // Slot 4 reply, used by the actions with five or more addresses.
            case (14) : {
                if (resultCode == Activity.RESULT_OK) {
                    button_iosettings_address4.setText(data.getExtras().getString("ioaddress"));
                    Log.d(tag, io.getaddress() +"onActivityResult14 " + io.getiotype());
                    io.setaddress(button_iosettings_address0.getText()+";"+button_iosettings_address1.getText()+";"
                            +button_iosettings_address2.getText()+";"+button_iosettings_address3.getText()
                            +";"+button_iosettings_address4.getText()+";"+button_iosettings_address5.getText()
                            +";"+button_iosettings_address6.getText());
                }
                break;
            }
            // Slot 5 reply, used by the drive2, drive2 local and valve local layouts.
            case (15) : {
                if (resultCode == Activity.RESULT_OK) {
                    button_iosettings_address5.setText(data.getExtras().getString("ioaddress"));
                    Log.d(tag, io.getaddress() +"onActivityResult15 " + io.getiotype());
                    io.setaddress(button_iosettings_address0.getText()+";"+button_iosettings_address1.getText()+";"
                            +button_iosettings_address2.getText()+";"+button_iosettings_address3.getText()
                            +";"+button_iosettings_address4.getText()+";"+button_iosettings_address5.getText()
                            +";"+button_iosettings_address6.getText());
                }
                break;
            }
            // Slot 6 reply; only the drive2 local layout shows this slot.
            case (16) : {
                if (resultCode == Activity.RESULT_OK) {
                    button_iosettings_address6.setText(data.getExtras().getString("ioaddress"));
                    Log.d(tag, io.getaddress() +"onActivityResult16 " + io.getiotype());
                    io.setaddress(button_iosettings_address0.getText()+";"+button_iosettings_address1.getText()+";"
                            +button_iosettings_address2.getText()+";"+button_iosettings_address3.getText()
                            +";"+button_iosettings_address4.getText()+";"+button_iosettings_address5.getText()
                            +";"+button_iosettings_address6.getText());
                }
                break;
            }
        }
    }

    /*
     * fce pro nastaveni viditelnosti objektu dle ioaddress
     * action: 0 read/write, 1 drive, 2 drive local, 3 drive2, 4 drive2 local,
     * 5 dumper, 6 dumper local, 7 valve, 8 valve local; iotype 1 is a bool io
     */

    private void setobjects(){
        // Starts from everything hidden, so each branch only has to switch its own rows on. At
        // most one branch matches, because each tests a different action and action 0 is split by
        // IO type.
        hideobjects();
        // Coordinates are refreshed from io on every call, including after an address reply.
        iosettingshmimodex.setText(String.valueOf(io.getsouradnice_x()));
        iosettingshmimodey.setText(String.valueOf(io.getsouradnice_y()));

       // Bool IO under action 0 shows two icon spinners, icon0 and icon1, plus the single address
       // button.
       if(io.getaction() == 0 && io.getiotype() == 1) {
            Log.d(tag, "Iobool "+ dbdioid);
            tiosettings_icon0.setVisibility(View.VISIBLE);
            spinner_iosettings_icon0.setVisibility(View.VISIBLE);
            tiosettings_icon1.setVisibility(View.VISIBLE);
            spinner_iosettings_icon1.setVisibility(View.VISIBLE);
            tiosettings_address.setVisibility(View.VISIBLE);
            button_iosettings_address.setVisibility(View.VISIBLE);
            //icon
            String geticon = io.geticon();
            Integer numbericon;
            Integer numbericon1;
            Log.i(tag,"geticon"+io.geticon());
            // A separator at index 0 does not count, and a string without a separator falls back
            // to the defaults below. Integer.valueOf throws NumberFormatException on a part that
            // is not an integer.
            if (geticon.indexOf(";") > 0) {
                String[] splitiduser = geticon.split(";");
                numbericon = Integer.valueOf(splitiduser[0]);
                numbericon1 = Integer.valueOf(splitiduser[1]);
            }else{
                // Falls back to images[21] and images[22], btn_radio_off and btn_radio_on.
                // Example: a record whose type has just become bool while its icon is still "23"
                // shows these two.
                numbericon = Integer.valueOf(21);
                numbericon1 = Integer.valueOf(22);
            }
            Log.i(tag,numbericon+"geticon;"+numbericon1);
            spinner_iosettings_icon0.setSelection(numbericon);
            spinner_iosettings_icon1.setSelection(numbericon1);
            button_iosettings_address.setText(io.getaddress());
        }

       // Any other IO type under action 0 uses one icon spinner. Only the first part of a
       // multi-part icon string is used, so a "0;1" left over from the bool layout selects
       // position 0.
       if(io.getaction() == 0 && io.getiotype() != 1) {
            String geticon = io.geticon();
            Integer imagenumber;
            if (geticon.indexOf(";") > 0) {
                String[] splitiduser = geticon.split(";");
                imagenumber = Integer.valueOf(splitiduser[0]);
            }else{
                // A plain number such as "23" is used whole as the spinner position.
                imagenumber = Integer.valueOf(geticon);
            }
            Log.d(tag, geticon+"imagenumber "+ imagenumber);
            tiosettings_icon.setVisibility(View.VISIBLE);
            spinner_iosettings_icon.setVisibility(View.VISIBLE);
            tiosettings_address.setVisibility(View.VISIBLE);
            button_iosettings_address.setVisibility(View.VISIBLE);
            spinner_iosettings_icon.setSelection(imagenumber);
            button_iosettings_address.setText(io.getaddress());
        }

        // Drive: four address slots and three icons. Row labels are rewritten for each action
        // because the same slot views serve different meanings.
        if(io.getaction() == 1) {
            tiosettings_icon0.setText(getString(R.string.iconstop));
            tiosettings_icon1.setText(getString(R.string.iconrun));
            tiosettings_icon2.setText(getString(R.string.iconerror));
            tiosettings_address0.setText(getString(R.string.addressstatusrun));
            tiosettings_address1.setText(getString(R.string.addressstatuserror));
            tiosettings_address2.setText(getString(R.string.addresscommandstop));
            tiosettings_address3.setText(getString(R.string.addresscommandrun));
            tiosettings_icon0.setVisibility(View.VISIBLE);
            spinner_iosettings_icon0.setVisibility(View.VISIBLE);
            tiosettings_icon1.setVisibility(View.VISIBLE);
            spinner_iosettings_icon1.setVisibility(View.VISIBLE);
            tiosettings_icon2.setVisibility(View.VISIBLE);
            spinner_iosettings_icon2.setVisibility(View.VISIBLE);
            tiosettings_address0.setVisibility(View.VISIBLE);
            button_iosettings_address0.setVisibility(View.VISIBLE);
            tiosettings_address1.setVisibility(View.VISIBLE);
            button_iosettings_address1.setVisibility(View.VISIBLE);
            tiosettings_address2.setVisibility(View.VISIBLE);
            button_iosettings_address2.setVisibility(View.VISIBLE);
            tiosettings_address3.setVisibility(View.VISIBLE);
            button_iosettings_address3.setVisibility(View.VISIBLE);

            String getaddress = io.getaddress();
            // At least four fields are expected here. An address built by defaultaddress or by the
            // slot replies has seven, so indexes 0 to 3 exist. Without a semicolon the buttons
            // keep their current text.
            if (getaddress.indexOf(";") > 0) {
                String[] processingaddress = getaddress.split(";");
                button_iosettings_address0.setText(processingaddress[0]);
                button_iosettings_address1.setText(processingaddress[1]);
                button_iosettings_address2.setText(processingaddress[2]);
                button_iosettings_address3.setText(processingaddress[3]);
            }

            String geticon = io.geticon();
            // Icon indices are stored in spinner order. A save writes seven parts and
            // defaultaddress eight zeros, so the first three parts are present.
            if (geticon.indexOf(";") > 0) {
                String[] splitiduser = geticon.split(";");
                spinner_iosettings_icon0.setSelection(Integer.valueOf(splitiduser[0]));
                spinner_iosettings_icon1.setSelection(Integer.valueOf(splitiduser[1]));
                spinner_iosettings_icon2.setSelection(Integer.valueOf(splitiduser[2]));
            }
        }

       // Drive with local: adds a local status address and a fourth icon, which moves the command
       // addresses down to slots 3 and 4.
       if(io.getaction() == 2) {
            tiosettings_icon0.setText(getString(R.string.iconstop));
            tiosettings_icon1.setText(getString(R.string.iconrun));
            tiosettings_icon2.setText(getString(R.string.iconerror));
            tiosettings_icon3.setText(getString(R.string.iconlocal));
            tiosettings_address0.setText(getString(R.string.addressstatusrun));
            tiosettings_address1.setText(getString(R.string.addressstatuserror));
            tiosettings_address2.setText(getString(R.string.addressstatuslocal));
            tiosettings_address3.setText(getString(R.string.addresscommandstop));
            tiosettings_address4.setText(getString(R.string.addresscommandrun));
            tiosettings_icon0.setVisibility(View.VISIBLE);
            spinner_iosettings_icon0.setVisibility(View.VISIBLE);
            tiosettings_icon1.setVisibility(View.VISIBLE);
            spinner_iosettings_icon1.setVisibility(View.VISIBLE);
            tiosettings_icon2.setVisibility(View.VISIBLE);
            spinner_iosettings_icon2.setVisibility(View.VISIBLE);
            tiosettings_icon3.setVisibility(View.VISIBLE);
            spinner_iosettings_icon3.setVisibility(View.VISIBLE);
            tiosettings_address0.setVisibility(View.VISIBLE);
            button_iosettings_address0.setVisibility(View.VISIBLE);
            tiosettings_address1.setVisibility(View.VISIBLE);
            button_iosettings_address1.setVisibility(View.VISIBLE);
            tiosettings_address2.setVisibility(View.VISIBLE);
            button_iosettings_address2.setVisibility(View.VISIBLE);
            tiosettings_address3.setVisibility(View.VISIBLE);
            button_iosettings_address3.setVisibility(View.VISIBLE);
            tiosettings_address4.setVisibility(View.VISIBLE);
            button_iosettings_address4.setVisibility(View.VISIBLE);

            String getaddress = io.getaddress();
            if (getaddress.indexOf(";") > 0) {
                String[] processingaddress = getaddress.split(";");
                button_iosettings_address0.setText(processingaddress[0]);
                button_iosettings_address1.setText(processingaddress[1]);
                button_iosettings_address2.setText(processingaddress[2]);
                button_iosettings_address3.setText(processingaddress[3]);
                button_iosettings_address4.setText(processingaddress[4]);
            }

            String geticon = io.geticon();
            if (geticon.indexOf(";") > 0) {
                String[] splitiduser = geticon.split(";");
                spinner_iosettings_icon0.setSelection(Integer.valueOf(splitiduser[0]));
                spinner_iosettings_icon1.setSelection(Integer.valueOf(splitiduser[1]));
                spinner_iosettings_icon2.setSelection(Integer.valueOf(splitiduser[2]));
                spinner_iosettings_icon3.setSelection(Integer.valueOf(splitiduser[3]));
            }
        }

       // Drive2: run left and run right each have their own status and command address, giving six
       // slots and four icons.
       if(io.getaction() == 3) {
            tiosettings_icon0.setText(getString(R.string.iconstop));
            tiosettings_icon1.setText(getString(R.string.iconrunleft));
            tiosettings_icon2.setText(getString(R.string.iconrunright));
            tiosettings_icon3.setText(getString(R.string.iconerror));
            tiosettings_address0.setText(getString(R.string.addresstatussrunleft));
            tiosettings_address1.setText(getString(R.string.addressstatusrunright));
            tiosettings_address2.setText(getString(R.string.addressstatuserror));
            tiosettings_address3.setText(getString(R.string.addresscommandstop));
            tiosettings_address4.setText(getString(R.string.addresscommandrunleft));
            tiosettings_address5.setText(getString(R.string.addresscommandrunright));
            tiosettings_icon0.setVisibility(View.VISIBLE);
            spinner_iosettings_icon0.setVisibility(View.VISIBLE);
            tiosettings_icon1.setVisibility(View.VISIBLE);
            spinner_iosettings_icon1.setVisibility(View.VISIBLE);
            tiosettings_icon2.setVisibility(View.VISIBLE);
            spinner_iosettings_icon2.setVisibility(View.VISIBLE);
            tiosettings_icon3.setVisibility(View.VISIBLE);
            spinner_iosettings_icon3.setVisibility(View.VISIBLE);
            tiosettings_address0.setVisibility(View.VISIBLE);
            button_iosettings_address0.setVisibility(View.VISIBLE);
            tiosettings_address1.setVisibility(View.VISIBLE);
            button_iosettings_address1.setVisibility(View.VISIBLE);
            tiosettings_address2.setVisibility(View.VISIBLE);
            button_iosettings_address2.setVisibility(View.VISIBLE);
            tiosettings_address3.setVisibility(View.VISIBLE);
            button_iosettings_address3.setVisibility(View.VISIBLE);
            tiosettings_address4.setVisibility(View.VISIBLE);
            button_iosettings_address4.setVisibility(View.VISIBLE);
            tiosettings_address5.setVisibility(View.VISIBLE);
            button_iosettings_address5.setVisibility(View.VISIBLE);

            String getaddress = io.getaddress();
            if (getaddress.indexOf(";") > 0) {
                String[] processingaddress = getaddress.split(";");
                button_iosettings_address0.setText(processingaddress[0]);
                button_iosettings_address1.setText(processingaddress[1]);
                button_iosettings_address2.setText(processingaddress[2]);
                button_iosettings_address3.setText(processingaddress[3]);
                button_iosettings_address4.setText(processingaddress[4]);
                button_iosettings_address5.setText(processingaddress[5]);
            }

            String geticon = io.geticon();
            if (geticon.indexOf(";") > 0) {
                String[] splitiduser = geticon.split(";");
                spinner_iosettings_icon0.setSelection(Integer.valueOf(splitiduser[0]));
                spinner_iosettings_icon1.setSelection(Integer.valueOf(splitiduser[1]));
                spinner_iosettings_icon2.setSelection(Integer.valueOf(splitiduser[2]));
                spinner_iosettings_icon3.setSelection(Integer.valueOf(splitiduser[3]));
            }
        }

       // Drive2 with local uses all seven slots and five icons, the most of any action.
       if(io.getaction() == 4) {
            tiosettings_icon0.setText(getString(R.string.iconstop));
            tiosettings_icon1.setText(getString(R.string.iconrunleft));
            tiosettings_icon2.setText(getString(R.string.iconrunright));
            tiosettings_icon3.setText(getString(R.string.iconerror));
            tiosettings_icon4.setText(getString(R.string.iconlocal));
            tiosettings_address0.setText(getString(R.string.addresstatussrunleft));
            tiosettings_address1.setText(getString(R.string.addressstatusrunright));
            tiosettings_address2.setText(getString(R.string.addressstatuserror));
            tiosettings_address3.setText(getString(R.string.addressstatuslocal));
            tiosettings_address4.setText(getString(R.string.addresscommandstop));
            tiosettings_address5.setText(getString(R.string.addresscommandrunleft));
            tiosettings_address6.setText(getString(R.string.addresscommandrunright));
            tiosettings_icon0.setVisibility(View.VISIBLE);
            spinner_iosettings_icon0.setVisibility(View.VISIBLE);
            tiosettings_icon1.setVisibility(View.VISIBLE);
            spinner_iosettings_icon1.setVisibility(View.VISIBLE);
            tiosettings_icon2.setVisibility(View.VISIBLE);
            spinner_iosettings_icon2.setVisibility(View.VISIBLE);
            tiosettings_icon3.setVisibility(View.VISIBLE);
            spinner_iosettings_icon3.setVisibility(View.VISIBLE);
            tiosettings_icon4.setVisibility(View.VISIBLE);
            spinner_iosettings_icon4.setVisibility(View.VISIBLE);
            tiosettings_address0.setVisibility(View.VISIBLE);
            button_iosettings_address0.setVisibility(View.VISIBLE);
            tiosettings_address1.setVisibility(View.VISIBLE);
            button_iosettings_address1.setVisibility(View.VISIBLE);
            tiosettings_address2.setVisibility(View.VISIBLE);
            button_iosettings_address2.setVisibility(View.VISIBLE);
            tiosettings_address3.setVisibility(View.VISIBLE);
            button_iosettings_address3.setVisibility(View.VISIBLE);
            tiosettings_address4.setVisibility(View.VISIBLE);
            button_iosettings_address4.setVisibility(View.VISIBLE);
            tiosettings_address5.setVisibility(View.VISIBLE);
            button_iosettings_address5.setVisibility(View.VISIBLE);
            tiosettings_address6.setVisibility(View.VISIBLE);
            button_iosettings_address6.setVisibility(View.VISIBLE);

            String getaddress = io.getaddress();
            if (getaddress.indexOf(";") > 0) {
                String[] processingaddress = getaddress.split(";");
                button_iosettings_address0.setText(processingaddress[0]);
                button_iosettings_address1.setText(processingaddress[1]);
                button_iosettings_address2.setText(processingaddress[2]);
                button_iosettings_address3.setText(processingaddress[3]);
                button_iosettings_address4.setText(processingaddress[4]);
                button_iosettings_address5.setText(processingaddress[5]);
                button_iosettings_address6.setText(processingaddress[6]);
            }

            String geticon = io.geticon();
            if (geticon.indexOf(";") > 0) {
                String[] splitiduser = geticon.split(";");
                spinner_iosettings_icon0.setSelection(Integer.valueOf(splitiduser[0]));
                spinner_iosettings_icon1.setSelection(Integer.valueOf(splitiduser[1]));
                spinner_iosettings_icon2.setSelection(Integer.valueOf(splitiduser[2]));
                spinner_iosettings_icon3.setSelection(Integer.valueOf(splitiduser[3]));
                spinner_iosettings_icon4.setSelection(Integer.valueOf(splitiduser[4]));
            }
        }

       // Dumper: four slots and three icons, with status open, status error, then the close and
       // open commands.
       if(io.getaction() == 5) {
            tiosettings_icon0.setText(getString(R.string.iconclose));
            tiosettings_icon1.setText(getString(R.string.iconopen));
            tiosettings_icon2.setText(getString(R.string.iconerror));
            tiosettings_address0.setText(getString(R.string.addressstatusopen));
            tiosettings_address1.setText(getString(R.string.addressstatuserror));
            tiosettings_address2.setText(getString(R.string.addresscommandclose));
            tiosettings_address3.setText(getString(R.string.addresscommandopen));
            tiosettings_icon0.setVisibility(View.VISIBLE);
            spinner_iosettings_icon0.setVisibility(View.VISIBLE);
            tiosettings_icon1.setVisibility(View.VISIBLE);
            spinner_iosettings_icon1.setVisibility(View.VISIBLE);
            tiosettings_icon2.setVisibility(View.VISIBLE);
            spinner_iosettings_icon2.setVisibility(View.VISIBLE);
            tiosettings_address0.setVisibility(View.VISIBLE);
            button_iosettings_address0.setVisibility(View.VISIBLE);
            tiosettings_address1.setVisibility(View.VISIBLE);
            button_iosettings_address1.setVisibility(View.VISIBLE);
            tiosettings_address2.setVisibility(View.VISIBLE);
            button_iosettings_address2.setVisibility(View.VISIBLE);
            tiosettings_address3.setVisibility(View.VISIBLE);
            button_iosettings_address3.setVisibility(View.VISIBLE);

            String getaddress = io.getaddress();
            if (getaddress.indexOf(";") > 0) {
                String[] processingaddress = getaddress.split(";");
                button_iosettings_address0.setText(processingaddress[0]);
                button_iosettings_address1.setText(processingaddress[1]);
                button_iosettings_address2.setText(processingaddress[2]);
                button_iosettings_address3.setText(processingaddress[3]);
            }

            String geticon = io.geticon();
            if (geticon.indexOf(";") > 0) {
                String[] splitiduser = geticon.split(";");
                spinner_iosettings_icon0.setSelection(Integer.valueOf(splitiduser[0]));
                spinner_iosettings_icon1.setSelection(Integer.valueOf(splitiduser[1]));
                spinner_iosettings_icon2.setSelection(Integer.valueOf(splitiduser[2]));
            }
        }

       // Dumper with local: the local status takes slot 2, which moves the commands to slots 3 and
       // 4.
       if(io.getaction() == 6) {
            tiosettings_icon0.setText(getString(R.string.iconclose));
            tiosettings_icon1.setText(getString(R.string.iconopen));
            tiosettings_icon2.setText(getString(R.string.iconerror));
            tiosettings_icon3.setText(getString(R.string.iconlocal));
            tiosettings_address0.setText(getString(R.string.addressstatusopen));
            tiosettings_address1.setText(getString(R.string.addressstatuserror));
            tiosettings_address2.setText(getString(R.string.addressstatuslocal));
            tiosettings_address3.setText(getString(R.string.addresscommandclose));
            tiosettings_address4.setText(getString(R.string.addresscommandopen));
            tiosettings_icon0.setVisibility(View.VISIBLE);
            spinner_iosettings_icon0.setVisibility(View.VISIBLE);
            tiosettings_icon1.setVisibility(View.VISIBLE);
            spinner_iosettings_icon1.setVisibility(View.VISIBLE);
            tiosettings_icon2.setVisibility(View.VISIBLE);
            spinner_iosettings_icon2.setVisibility(View.VISIBLE);
            tiosettings_icon3.setVisibility(View.VISIBLE);
            spinner_iosettings_icon3.setVisibility(View.VISIBLE);
            tiosettings_address0.setVisibility(View.VISIBLE);
            button_iosettings_address0.setVisibility(View.VISIBLE);
            tiosettings_address1.setVisibility(View.VISIBLE);
            button_iosettings_address1.setVisibility(View.VISIBLE);
            tiosettings_address2.setVisibility(View.VISIBLE);
            button_iosettings_address2.setVisibility(View.VISIBLE);
            tiosettings_address3.setVisibility(View.VISIBLE);
            button_iosettings_address3.setVisibility(View.VISIBLE);
            tiosettings_address4.setVisibility(View.VISIBLE);
            button_iosettings_address4.setVisibility(View.VISIBLE);

            String getaddress = io.getaddress();
            if (getaddress.indexOf(";") > 0) {
                String[] processingaddress = getaddress.split(";");
                button_iosettings_address0.setText(processingaddress[0]);
                button_iosettings_address1.setText(processingaddress[1]);
                button_iosettings_address2.setText(processingaddress[2]);
                button_iosettings_address3.setText(processingaddress[3]);
                button_iosettings_address4.setText(processingaddress[4]);
            }

            String geticon = io.geticon();
            if (geticon.indexOf(";") > 0) {
                String[] splitiduser = geticon.split(";");
                spinner_iosettings_icon0.setSelection(Integer.valueOf(splitiduser[0]));
                spinner_iosettings_icon1.setSelection(Integer.valueOf(splitiduser[1]));
                spinner_iosettings_icon2.setSelection(Integer.valueOf(splitiduser[2]));
                spinner_iosettings_icon3.setSelection(Integer.valueOf(splitiduser[3]));
            }
        }

       // Valve: like the dumper but with separate close and open status addresses, giving five
       // slots and three icons.
       if(io.getaction() == 7) {
            tiosettings_icon0.setText(getString(R.string.iconclose));
            tiosettings_icon1.setText(getString(R.string.iconopen));
            tiosettings_icon2.setText(getString(R.string.iconerror));
            tiosettings_address0.setText(getString(R.string.addressstatusclose));
            tiosettings_address1.setText(getString(R.string.addressstatusopen));
            tiosettings_address2.setText(getString(R.string.addressstatuserror));
            tiosettings_address3.setText(getString(R.string.addresscommandclose));
            tiosettings_address4.setText(getString(R.string.addresscommandopen));
            tiosettings_icon0.setVisibility(View.VISIBLE);
            spinner_iosettings_icon0.setVisibility(View.VISIBLE);
            tiosettings_icon1.setVisibility(View.VISIBLE);
            spinner_iosettings_icon1.setVisibility(View.VISIBLE);
            tiosettings_icon2.setVisibility(View.VISIBLE);
            spinner_iosettings_icon2.setVisibility(View.VISIBLE);
            tiosettings_address0.setVisibility(View.VISIBLE);
            button_iosettings_address0.setVisibility(View.VISIBLE);
            tiosettings_address1.setVisibility(View.VISIBLE);
            button_iosettings_address1.setVisibility(View.VISIBLE);
            tiosettings_address2.setVisibility(View.VISIBLE);
            button_iosettings_address2.setVisibility(View.VISIBLE);
            tiosettings_address3.setVisibility(View.VISIBLE);
            button_iosettings_address3.setVisibility(View.VISIBLE);
            tiosettings_address4.setVisibility(View.VISIBLE);
            button_iosettings_address4.setVisibility(View.VISIBLE);

            String getaddress = io.getaddress();
            if (getaddress.indexOf(";") > 0) {
                String[] processingaddress = getaddress.split(";");
                button_iosettings_address0.setText(processingaddress[0]);
                button_iosettings_address1.setText(processingaddress[1]);
                button_iosettings_address2.setText(processingaddress[2]);
                button_iosettings_address3.setText(processingaddress[3]);
                button_iosettings_address4.setText(processingaddress[4]);
            }

            String geticon = io.geticon();
            if (geticon.indexOf(";") > 0) {
                String[] splitiduser = geticon.split(";");
                spinner_iosettings_icon0.setSelection(Integer.valueOf(splitiduser[0]));
                spinner_iosettings_icon1.setSelection(Integer.valueOf(splitiduser[1]));
                spinner_iosettings_icon2.setSelection(Integer.valueOf(splitiduser[2]));
            }
        }

       // Valve with local: six slots and four icons, with the local status in slot 3.
       if(io.getaction() == 8) {
            tiosettings_icon0.setText(getString(R.string.iconclose));
            tiosettings_icon1.setText(getString(R.string.iconopen));
            tiosettings_icon2.setText(getString(R.string.iconerror));
            tiosettings_icon3.setText(getString(R.string.iconlocal));
            tiosettings_address0.setText(getString(R.string.addressstatusclose));
            tiosettings_address1.setText(getString(R.string.addressstatusopen));
            tiosettings_address2.setText(getString(R.string.addressstatuserror));
            tiosettings_address3.setText(getString(R.string.addressstatuslocal));
            tiosettings_address4.setText(getString(R.string.addresscommandclose));
            tiosettings_address5.setText(getString(R.string.addresscommandopen));
            tiosettings_icon0.setVisibility(View.VISIBLE);
            spinner_iosettings_icon0.setVisibility(View.VISIBLE);
            tiosettings_icon1.setVisibility(View.VISIBLE);
            spinner_iosettings_icon1.setVisibility(View.VISIBLE);
            tiosettings_icon2.setVisibility(View.VISIBLE);
            spinner_iosettings_icon2.setVisibility(View.VISIBLE);
            tiosettings_icon3.setVisibility(View.VISIBLE);
            spinner_iosettings_icon3.setVisibility(View.VISIBLE);
            tiosettings_address0.setVisibility(View.VISIBLE);
            button_iosettings_address0.setVisibility(View.VISIBLE);
            tiosettings_address1.setVisibility(View.VISIBLE);
            button_iosettings_address1.setVisibility(View.VISIBLE);
            tiosettings_address2.setVisibility(View.VISIBLE);
            button_iosettings_address2.setVisibility(View.VISIBLE);
            tiosettings_address3.setVisibility(View.VISIBLE);
            button_iosettings_address3.setVisibility(View.VISIBLE);
            tiosettings_address4.setVisibility(View.VISIBLE);
            button_iosettings_address4.setVisibility(View.VISIBLE);
            tiosettings_address5.setVisibility(View.VISIBLE);
            button_iosettings_address5.setVisibility(View.VISIBLE);

            String getaddress = io.getaddress();
            if (getaddress.indexOf(";") > 0) {
                String[] processingaddress = getaddress.split(";");
                button_iosettings_address0.setText(processingaddress[0]);
                button_iosettings_address1.setText(processingaddress[1]);
                button_iosettings_address2.setText(processingaddress[2]);
                button_iosettings_address3.setText(processingaddress[3]);
                button_iosettings_address4.setText(processingaddress[4]);
                button_iosettings_address5.setText(processingaddress[5]);
            }

            String geticon = io.geticon();
            if (geticon.indexOf(";") > 0) {
                String[] splitiduser = geticon.split(";");
                spinner_iosettings_icon0.setSelection(Integer.valueOf(splitiduser[0]));
                spinner_iosettings_icon1.setSelection(Integer.valueOf(splitiduser[1]));
                spinner_iosettings_icon2.setSelection(Integer.valueOf(splitiduser[2]));
                spinner_iosettings_icon3.setSelection(Integer.valueOf(splitiduser[3]));
            }
        }
    }

    /*
     * fce pro nastaveni defaultních adres dle action a io postgroup
     */

    private void defaultaddress(int temp,int position){
       // Resets address, icon and IO type when the action moves between the single-address action
       // 0 and the multi-address actions 1 to 8; temp is the old action and position the new one.
       // A change between two multi-address actions matches neither branch and keeps the stored
       // address.
       if(position == 0) {
           if (temp == 1 || temp == 2 || temp == 3 || temp == 4
                   || temp == 5 || temp == 6 || temp == 7 || temp == 8){
               // Back on action 0 the record becomes a bool IO with one address and the two-part
               // icon string "0;1".
               io.setaddress("M0.0");
               io.seticon("0;1");
               Log.d(tag, "m0.0");
               io.setiotype(1);
           }
       }if(temp == 0) {
           // Moving from action 0 to any multi-address action gives one default address per slot
           // button, seven in all, and IO type 0.
           if (position == 1 || position == 2 || position == 3 || position == 4
                   || position == 5 || position == 6 || position == 7 || position == 8){
               io.setaddress("M0.0;M0.0;M0.0;M0.0;M0.0;M0.0;M0.0");
               // Eight zero indices; setobjects reads at most five of them, and defaulticon
               // replaces the shown selections right after.
               io.seticon("0;0;0;0;0;0;0;0");
               Log.d(tag, "m0000000000000000000");
               io.setiotype(0);
           }
       }
    }
    /**
     * Sets the default pictures for the current action by spinner position; it runs after an
     * action change so the new rows start with matching icons. Positions index images: 0 and 1 are
     * btn_grey and btn_green, 5, 6, 9 and 10 are m_grey, m_green, m_red and m_yel.
     */
    private void defaulticon(){
       if(io.getaction() == 0 && io.getiotype() == 1) {
            spinner_iosettings_icon0.setSelection(0);
            spinner_iosettings_icon1.setSelection(1);
        }
       if(io.getaction() == 0 && io.getiotype() != 1) {
            // Position 23 is the analog icon.
            spinner_iosettings_icon.setSelection(23);
        }
       // Drive defaults: m_grey for stop, m_green for run and m_red for error, following the row
       // labels setobjects gives.
       if(io.getaction() == 1) {
            spinner_iosettings_icon0.setSelection(5);
            spinner_iosettings_icon1.setSelection(6);
            spinner_iosettings_icon2.setSelection(9);
        }
       if(io.getaction() == 2) {
            spinner_iosettings_icon0.setSelection(5);
            spinner_iosettings_icon1.setSelection(6);
            spinner_iosettings_icon2.setSelection(9);
            spinner_iosettings_icon3.setSelection(10);
        }
       // Drive2 uses positions 7 and 8, m_green_l and m_green_r, for the two run directions.
       if(io.getaction() == 3) {
            spinner_iosettings_icon0.setSelection(5);
            spinner_iosettings_icon1.setSelection(7);
            spinner_iosettings_icon2.setSelection(8);
            spinner_iosettings_icon3.setSelection(9);
        }
       if(io.getaction() == 4) {
            spinner_iosettings_icon0.setSelection(5);
            spinner_iosettings_icon1.setSelection(7);
            spinner_iosettings_icon2.setSelection(8);
            spinner_iosettings_icon3.setSelection(9);
            spinner_iosettings_icon4.setSelection(10);
        }
       // Dumper and valve defaults use positions 13 to 16, the horizontal valve pictures
       // valveh_grey, valveh_green, valveh_red and valveh_yel.
       if(io.getaction() == 5) {
            spinner_iosettings_icon0.setSelection(13);
            spinner_iosettings_icon1.setSelection(14);
            spinner_iosettings_icon2.setSelection(15);
        }
       if(io.getaction() == 6) {
            spinner_iosettings_icon0.setSelection(13);
            spinner_iosettings_icon1.setSelection(14);
            spinner_iosettings_icon2.setSelection(15);
            spinner_iosettings_icon3.setSelection(16);
        }
       if(io.getaction() == 7) {
            spinner_iosettings_icon0.setSelection(13);
            spinner_iosettings_icon1.setSelection(14);
            spinner_iosettings_icon2.setSelection(15);
        }
       if(io.getaction() == 8) {
            spinner_iosettings_icon0.setSelection(13);
            spinner_iosettings_icon1.setSelection(14);
            spinner_iosettings_icon2.setSelection(15);
            spinner_iosettings_icon3.setSelection(16);
         }
    }

    /**
     * Sets every optional row to GONE so it takes no layout space; the label, coordinate fields
     * and action spinner are never hidden. It is called before each redraw, so rows from a
     * previous action never stay visible.
     */
    private void hideobjects(){
        tiosettings_address.setVisibility(View.GONE);button_iosettings_address.setVisibility(View.GONE);
        tiosettings_address0.setVisibility(View.GONE);button_iosettings_address0.setVisibility(View.GONE);
        tiosettings_address1.setVisibility(View.GONE);button_iosettings_address1.setVisibility(View.GONE);
        tiosettings_address2.setVisibility(View.GONE);tiosettings_address3.setVisibility(View.GONE);
        tiosettings_address4.setVisibility(View.GONE);tiosettings_address5.setVisibility(View.GONE);
        tiosettings_address6.setVisibility(View.GONE);
        button_iosettings_address2.setVisibility(View.GONE);button_iosettings_address3.setVisibility(View.GONE);
        button_iosettings_address4.setVisibility(View.GONE);button_iosettings_address5.setVisibility(View.GONE);
        button_iosettings_address6.setVisibility(View.GONE);
        tiosettings_writeconstant.setVisibility(View.GONE);
        iosettingswriteconstant.setVisibility(View.GONE);
        tiosettings_icon.setVisibility(View.GONE);
        spinner_iosettings_icon.setVisibility(View.GONE);
        tiosettings_icon0.setVisibility(View.GONE);
        spinner_iosettings_icon0.setVisibility(View.GONE);
        tiosettings_icon1.setVisibility(View.GONE);
        spinner_iosettings_icon1.setVisibility(View.GONE);
        tiosettings_icon2.setVisibility(View.GONE);
        spinner_iosettings_icon2.setVisibility(View.GONE);
        tiosettings_icon3.setVisibility(View.GONE);
        tiosettings_icon4.setVisibility(View.GONE);
        tiosettings_icon5.setVisibility(View.GONE);
        tiosettings_icon6.setVisibility(View.GONE);
        spinner_iosettings_icon3.setVisibility(View.GONE);
        spinner_iosettings_icon4.setVisibility(View.GONE);
        spinner_iosettings_icon5.setVisibility(View.GONE);
        spinner_iosettings_icon6.setVisibility(View.GONE);
    }

    /**
     * Loads io from the database, fills the fields that do not depend on the action, then lets
     * setobjects draw the action-specific rows.
     */
    private void nastavhodnoty() {
        // Load the IO record from the database
        db.open();
        // The id is passed as a string; the returned object becomes the single io that all later
        // edits change.
        io = db.readIOio(String.valueOf(dbdioid));
        db.close();
        iosettingsiolabel.setText(io.getlabel());
        // Selecting the stored action here fires the spinner listener later; initseq absorbs that
        // event, so the stored address is not reset on open.
        spinner_iosettings_action.setSelection(io.getaction());
        // The write constant is filled but kept hidden. Its text is still copied back into the IO
        // default on save.
        iosettingswriteconstant.setText(String.valueOf(io.getiodefault()));
        tiosettings_writeconstant.setVisibility(View.GONE);
        iosettingswriteconstant.setVisibility(View.GONE);
        setobjects();
    }

    private void showDialog() {
        dialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Closes the dialog if one is showing, so it is not left attached to a window that is going
     * away.
     */
    @Override
    public void onPause() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The plcsettings menu supplies the save and help items handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.plcsettings, menu);
        return true;
    }

    /**
     * Up goes back without saving; save writes io and the position row and returns RESULT_OK; help
     * opens the HELP screen. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id){
            // Uses the normal back path, so no result is set and nothing is written.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }case R.id.menu_save:{
                // Label and write constant are copied from their fields only here; no listener
                // tracks them while typing.
                io.setlabel(String.valueOf(iosettingsiolabel.getText()));
                io.setiodefault(String.valueOf(iosettingswriteconstant.getText()));

                // Builds the icon string from spinner positions in the layout setobjects parses:
                // "a;b" for a bool IO under action 0, a single number for other action 0 types,
                // and all seven spinners otherwise.
                if(io.getaction() == 0 && io.getiotype() == 1) {
                    io.seticon(spinner_iosettings_icon0.getSelectedItemPosition() + ";" + spinner_iosettings_icon1.getSelectedItemPosition());
                    Log.i(tag,"saveiconb" + io.geticon());
                }else if(io.getaction() == 0 && io.getiotype() != 1) {
                    io.seticon(String.valueOf(spinner_iosettings_icon.getSelectedItemPosition()));
                    Log.i(tag,"saveicon" + io.geticon());
                }else{
                    // Hidden spinners contribute their current positions too. Example: a drive
                    // with icons 5, 6 and 9 and icon3 to icon6 at position 0 gives
                    // "5;6;9;0;0;0;0".
                    io.seticon(spinner_iosettings_icon0.getSelectedItemPosition() + ";" + spinner_iosettings_icon1.getSelectedItemPosition()+ ";"
                            + spinner_iosettings_icon2.getSelectedItemPosition()+ ";" + spinner_iosettings_icon3.getSelectedItemPosition()+ ";"
                            + spinner_iosettings_icon4.getSelectedItemPosition()+ ";" + spinner_iosettings_icon5.getSelectedItemPosition()+ ";"
                            + spinner_iosettings_icon6.getSelectedItemPosition()
                            );
                    Log.i(tag,"saveiconelse" + io.geticon());
                }

                // A coordinate that fails to parse is saved as 0; the other keeps its value.
                int editx =0;
                int edity =0;
                try {
                    editx = Integer.parseInt(iosettingshmimodex.getText().toString());
                } catch (NumberFormatException nfe) {
                    // a coordinate that is not a number stays 0
                }
                try {
                    edity = Integer.parseInt(iosettingshmimodey.getText().toString());
                } catch (NumberFormatException nfe) {
                    // a coordinate that is not a number stays 0
                }
                // Values over 2000 are reset to 0; negative values pass through unchanged.
                if(editx > 2000) editx = 0;
                if(edity > 2000) edity = 0;
                // Example: x "150" and y "2500" give "150;0;1;1.0". Math.round of an int returns
                // the same whole number, and the last two fields are always 1 and 1.0.
                String position = String.valueOf(Math.round(editx)) + ";" + String.valueOf(Math.round(edity))+ ";1;1.0";

                //Update values in database
                db.open();
                // The position row and the IO row are updated in one open database session, both
                // keyed by io's id.
                db.updateposition(String.valueOf(io.getid()),position);

                // Address, IO type and action come from io, which the address replies and the
                // action listener have already updated; icon1 is passed through as loaded.
                db.updateIO(String.valueOf(io.getid()), io.getlabel(), io.getaddress(), String.valueOf(io.getiotype()), String.valueOf(io.getgroup())
                        , io.getiotime(), io.getiodefault(), io.geticon(),io.geticon1(), String.valueOf(io.getplcid()),String.valueOf(io.getaction()));
                db.close();

                // An empty intent with RESULT_OK lets the caller tell a save from a back press,
                // which leaves the default cancelled result.
                Intent i = new Intent();
                setResult(Activity.RESULT_OK, i);
                finish();

                return true;
            }case R.id.menu_help: {
                // Opens the help screen on top of this one; the edit state stays in memory.
                Intent starter = new Intent(this, HELP.class);
                startActivity(starter);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws each spinner row as a picture plus a label, taking both from the activity's
     * imagestrings, images and imagesInfo.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {

        public SpinnerAdapter(Context context, int textViewResourceId,
                              String[] objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * The closed spinner and its dropdown use the same row builder, so the selected item looks
         * like its list entry.
         */
        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }
        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }
        /**
         * A fresh row is inflated from R.layout.spinner on every call; convertView is not reused.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater ivFinder = getLayoutInflater();
            View mySpinner = ivFinder.inflate(R.layout.spinner, parent, false);
            TextView ivText = (TextView) mySpinner.findViewById(R.id.spinnertext);
            // Reads the outer imagestrings field rather than the array the adapter was built with.
            ivText.setText(String.valueOf(imagestrings[position]));
            ImageView Icon = (ImageView) mySpinner.findViewById(R.id.spinnericon);
            // Positions from 48 up are own images. The loop stops at the entry whose counter plus
            // 48 equals the position, so position 49 shows the second sorted own image; a position
            // past the list leaves the picture empty.
            if(position >= 48) {
                int f=0;
                for(OwnImageInfo info : imagesInfo){
                    if(f+48 == position){
                        Icon.setImageBitmap(info.getBitmap());
                        break;
                    }
                    f++;
                }
            }else {
                // Below 48, the built-in drawable at the same index is shown.
                Icon.setImageResource(images[position]);
            }
            return mySpinner;
        }
    }

    /**
     * Returns the own-image list from a new OwnImageUtility.
     */
    private ArrayList<OwnImageInfo> getDataSet() {
        OwnImageUtility oiu = new OwnImageUtility(this);
        return oiu.getHmiOwnImageInfo();
    }

    /**
     * Runs the import off the UI thread, then reloads the screen. It must be executed from the UI
     * thread, where onPostExecute also runs.
     */
    private class SaveImg extends AsyncTask<String, Void, String> {
        private Uri selectedImage;
        private String imageName;
        public SaveImg(Uri selectedImage, String imageName){
            this.selectedImage = selectedImage;
            this.imageName = imageName;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... params) {
            // Does the decoding, scaling and both file writes. Failures are caught and printed
            // inside saveImage, so onPostExecute runs either way.
            saveImage(selectedImage, imageName);
            return "Executed";
        }

        /**
         * updateImage refreshes the lists, then the activity restarts with the same intent. The
         * same dbioid is reloaded from the database, fresh adapters include the new image, and
         * unsaved edits on this screen are lost.
         */
        @Override
        protected void onPostExecute(String result) {
            // refresh new view info
            updateImage();
            // refresh activity
            Intent intent = getIntent();
            // finish before startActivity replaces this instance with a new one rather than
            // stacking a second copy.
            finish();
            startActivity(intent);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Decodes the picked image, writes a large copy to the hmi folder and a thumbnail to the list
     * folder, both named by new_img_index, then records the index.
     */
    private void saveImage(Uri selectedImage, String new_img_index){
        try {
            //uri from gallery
            Bitmap getBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

            //change image size
            int pictureHieghtBig = 500;
            int pictureWidthBig = 500;

            // Each side is capped at 500 separately, so the aspect ratio can change: a 1000 by 300
            // picture becomes 500 by 300, while a 400 by 300 one keeps its size.
            if(getBitmap.getHeight() < 500)
                pictureHieghtBig = getBitmap.getHeight();
            if(getBitmap.getWidth() < 500)
                pictureWidthBig = getBitmap.getWidth();

            // The final true asks for filtering, which smooths the result when scaling down.
            Bitmap bitmapBig = Bitmap.createScaledBitmap(getBitmap, pictureWidthBig, pictureHieghtBig, true);
            saveToInternalStorage(bitmapBig,"hmi", new_img_index);

            // The thumbnail is forced to the btn_grey size, 76 by 96 by default, whatever the
            // shape of the source.
            Bitmap bitmapList = Bitmap.createScaledBitmap(getBitmap, sizeWidth, sizeHeight, true);
            saveToInternalStorage(bitmapList,"list", new_img_index);

            //remember the new image name
            OwnImageUtility oiu = new OwnImageUtility(this);
            // Runs after both save calls, which catch their own errors. An IOException while
            // decoding the source skips this step along with the saves.
            oiu.saveNewName(Integer.valueOf(new_img_index));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap as PNG into a private app directory named after folder, replacing any file
     * with the same name, and returns the directory path.
     */
    private String saveToInternalStorage(Bitmap bitmapImage, String folder, String new_img_index){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // getDir creates the directory when it does not exist; MODE_PRIVATE keeps it readable by
        // this app only.
        File directory = cw.getDir(folder, Context.MODE_PRIVATE);
        File mypath=new File(directory, new_img_index);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, so it is released even when compress throws.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Returns the directory path, not the path of the file written.
        return directory.getAbsolutePath();

    }
}
