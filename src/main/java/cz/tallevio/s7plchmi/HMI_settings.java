/*
 * Runs the screen-layout editor: each resume reads the orientation and the IO list from databaze
 * and installs a fresh HMI_settings_Canvas. Menu items change the background, the label flag and
 * the orientation, and each change is stored in databaze. Picking a background stores its Uri and
 * deletes the old private copy. SaveImg then copies the picked image into imageDir in the
 * background and redraws. HMI_runtime_Canvas reads that private copy first, falling back to the
 * Uri.
 */
package cz.tallevio.s7plchmi;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class HMI_settings extends AppCompatActivity {

    /**
     * Created with the activity before onCreate; every use below is bracketed by open and close.
     */
    databaze db=new databaze(this);


    HMI_settings_Canvas drawView;

    final int RESULT_LOAD_IMG=1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hmisettings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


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

        db.open();
        String screenmode = db.getscreenmode();
        db.close();

        // Only "por" gives portrait; any other stored string gives landscape.
        if (screenmode.equals("por")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        //***
        db.open();
        IO[] iosums=db.readIOlist();
        db.close();
        // The canvas is rebuilt on each resume so it holds the current list, and it replaces the
        // layout set in onCreate.
        drawView = new HMI_settings_Canvas(this,iosums);
        drawView.setBackgroundColor(Color.WHITE);
        setContentView(drawView);
        Toast.makeText(getApplicationContext(), getString(R.string.text1), Toast.LENGTH_LONG).show();
        Toast.makeText(getApplicationContext(), getString(R.string.text2), Toast.LENGTH_LONG).show();

    }

    @Override
    public void onPause() {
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
     * Writes the bitmap as PNG to imageDir under the given name, replacing any file already there;
     * the quality value has no effect for PNG.
     */
    private String saveToInternalStorage(Bitmap bitmapImage, String imagedel){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,imagedel);

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(mypath);

            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return directory.getAbsolutePath();
    }


    /**
     * Decodes the picked image on the calling thread, which is the SaveImg worker; on IOException
     * nothing is written.
     */
    private void saveImage(Uri obrazekuri, String nazev){
        Bitmap b;
        try {
            b = MediaStore.Images.Media.getBitmap(getContentResolver(), obrazekuri);
            saveToInternalStorage(b,nazev);

        } catch (IOException e) {
            e.printStackTrace();
        }



    }

    /**
     * Removing the private copy makes the runtime canvas fall back to the stored Uri.
     */
    private void deleteImgage( String jmenoobrazku){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,jmenoobrazku);

                if (mypath.exists()){
                    mypath.delete();
                }
        }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        //byla vyplnena activita

        switch(requestCode) {

            case 0:
                    if (resultCode == RESULT_OK) {
                        Uri selectedImage = imageReturnedIntent.getData();

                    }
                break;
            // The background picker's reply.
            case RESULT_LOAD_IMG:

                // The Uri is stored and the old copy deleted before the background copy starts, so
                // redraws in between use the new Uri rather than the previous private copy.
                if (resultCode == RESULT_OK) {
                    Uri selectedImage = imageReturnedIntent.getData();

                    db.open();

                    db.setscreenimage(selectedImage);
                    String jmenoobrazku=db.getImageName();
                    db.close();
                    deleteImgage(jmenoobrazku);

                    // Redraw now uses the Uri directly; SaveImg redraws again once the private
                    // copy exists. A screen recreated while the picker was open gets its canvas
                    // only in onResume, which comes after this.
                    if (drawView != null) drawView.invalidate();

                    // The name is captured now, so the copy lands under the name read right after
                    // the Uri was stored.
                    new SaveImg(selectedImage, jmenoobrazku).execute("");

                }
                break;
        }


    }


    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.hmisettings, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.smenu_addbackground:
                // The gallery reply comes back to onActivityResult under RESULT_LOAD_IMG.
                Intent passImage = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(passImage, RESULT_LOAD_IMG);
                return true;
            case R.id.smenu_deletebackground:
                // Clears the stored image, removes its private copy and redraws without a
                // background.
                db.open();
                db.deletescreenimage();
                String jmenoobrazku=db.getImageName();
                db.close();
                deleteImgage(jmenoobrazku);

                drawView.invalidate();
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.setmenu_help:
               Intent intent1=new Intent(this,HELP.class);
               startActivity(intent1);
                return true;
            case R.id.smenu_rotate:
                // Toggles the mode: a stored "por" switches to landscape and saves "lan", while
                // anything else switches to portrait and saves "por".
                String s="por";
                db.open();
                String screenmode=db.getscreenmode();
                db.close();
                if (screenmode.equals("por")){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    s="lan";
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                //uloz
                db.open();
                db.setscreenmode(s);
                db.close();

                return true;
            case R.id.smenu_addlabel:
                // HMI_runtime_Canvas draws labels only while this flag is "1".
                db.open();
                db.setscreenlabel("1");
                db.close();
                drawView.invalidate();
                return true;
            case R.id.smenu_deletelabel:
                db.open();
                db.setscreenlabel("0");
                db.close();
                drawView.invalidate();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Runs saveImage off the UI thread; onPostExecute runs on the UI thread, where invalidating
     * drawView is allowed.
     */
    private class SaveImg extends AsyncTask<String, Void, String> {

        private String imageName;
        private Uri selectedImage;

        public SaveImg (Uri selectedImage,String imageName){
            this.selectedImage=selectedImage;
            this.imageName=imageName;
        }
        @Override
        protected String doInBackground(String... arg0) {

            saveImage(selectedImage,imageName);

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            drawView.invalidate();
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}
    }
}
