/*
 * Shows IO records read from databaze as a list. Tapping a row opens Iosettings for that record's
 * id, and a button opens Plcsettings. listio backs the adapter, and initlist refills it from the
 * database when the screen is built. When Iosettings returns RESULT_OK, or request code 5761
 * returns with any result, the activity finishes and relaunches itself with its own intent so the
 * list is rebuilt. Up reports RESULT_OK to whatever started this screen.
 */
package cz.tallevio.s7plchmi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class Iosumlist extends AppCompatActivity {

    /**
     * ArrayAdapter keeps this list as its backing list. Clearing it in initlist therefore empties
     * the adapter too, and the click handler can index it by row position.
     */
    List<IO> listio = new ArrayList<IO>();
    ConfigAdapter adapter;
    private ListView listViewIO;
    static String tag = "S7Driver";
    databaze db = new databaze(this);
    Ilist ilist = new Ilist();
    Button btnplcconfig, btnadd;
    Button dtndelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iolistsum);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        runfirstime();

        // The adapter must exist before initlist runs, because initlist adds records through it.
        adapter = new ConfigAdapter(Iosumlist.this, R.layout.list_row, listio);
        listViewIO = (ListView) findViewById(R.id.io_listio1);
        listViewIO.setAdapter(adapter);
        listViewIO.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                IO io = listio.get(i);
                Intent openIntent = new Intent(Iosumlist.this, Iosettings.class);
                Bundle iobundle = new Bundle();
                iobundle.putInt("dbioid", io.getid());
                openIntent.putExtras(iobundle);
                // Request code 5 is matched in onActivityResult to reload after an edit.
                Iosumlist.this.startActivityForResult(openIntent, 5);
            }
        });
        initlist();



        btnplcconfig = (Button) findViewById(R.id.Btnplcconfigiolist);
        btnplcconfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openIntent = new Intent(Iosumlist.this, Plcsettings.class);
                // Request code 6 has no case in onActivityResult, so nothing reloads when
                // Plcsettings returns.
                Iosumlist.this.startActivityForResult(openIntent, 6);
            }
        });

    }

    /**
     * Opens the database, copies each record from readIOlist into the adapter, then closes it
     * again; a null result leaves the list empty.
     */
    private void initlist(){

        listio.clear();
        db.open();

        IO[] ioarray = db.readIOlist();

        if (ioarray != null) {

            for (int i = 0; i < ioarray.length; i++) {
                adapter.add(ioarray[i]);
            }
        }

        db.close();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {

            case (5) :
                if (resultCode == RESULT_OK) {
                    initlist();
                    // Finishing and restarting with the same intent rebuilds the screen through
                    // onCreate, which reads the list again.
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
                break;

            case (5761) :
                {
                    initlist();
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);

                }
                    break;
        }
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        if (id == android.R.id.home) {
            // The caller gets RESULT_OK with no extras, whether or not anything was edited.
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
            return true;
        } else if (id == R.id.menu_view) {
            Intent plcActivity = new Intent(this, HMI_settings.class);
            startActivity(plcActivity);

            return true;
        } else if (id == R.id.menu_help) {
            Intent helpActivity = new Intent(this, HELP.class);
            startActivity(helpActivity);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void runfirstime() {

    }
}
