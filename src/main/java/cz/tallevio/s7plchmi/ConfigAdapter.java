package cz.tallevio.s7plchmi;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.tallevio.s7plchmi.ownimage.OwnImageInfo;
import cz.tallevio.s7plchmi.ownimage.OwnImageUtility;

import java.util.Collections;
import java.util.List;

/**
 * Adapter that builds one row per IO entry for the configuration list, showing its label, action
 * name and icon.
 */
public class ConfigAdapter extends ArrayAdapter<IO> {
    private Context context;
    private int resource;
    private LayoutInflater inflater;
    private List<OwnImageInfo> imagesInfo;
    String tag = "S7Driver";
    Ilist ilist = new Ilist();

    private Iconlist ikonastring = new Iconlist();


    public ConfigAdapter(Context context, int resource, List<IO> data) {
        super(context, resource, data);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context=context;
        updateImage();

    }

    /**
     * Reloads the user's own images and sorts them, so list position maps an icon number to an
     * image; call it again after images change.
     */
    public void updateImage(){
        OwnImageUtility ownImageUtility = new OwnImageUtility(context);
        imagesInfo = ownImageUtility.getHmiListImageInfo();
        Collections.sort(imagesInfo);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        // A fresh row is inflated on every call and convertView is never reused.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(resource, null);
        IO tag = getItem(position);




        TextView iconView = layout.findViewById(R.id.list_row_center_text);
        iconView.setVisibility(View.INVISIBLE);

        TextView iconView2 = layout.findViewById(R.id.list_row_value);
        iconView2.setVisibility(View.INVISIBLE);

        TextView iconView3 = layout.findViewById(R.id.list_row_ionamela);
        iconView3.setVisibility(View.INVISIBLE);

        TextView label = layout.findViewById(R.id.list_row_up_text);
        label.setText(tag.getlabel());

        TextView description = layout.findViewById(R.id.list_row_down_text);
        // Any action code outside 0 to 8 leaves this "hidden" text in place.
        description.setText(context.getString(R.string.hidden));

        // action codes as defined in Ilist
        if (tag.getaction() == 0) description.setText(context.getString(R.string.readandwrite));

        if (tag.getaction() == 1) description.setText(context.getString(R.string.drive));

        if (tag.getaction() == 2) description.setText(context.getString(R.string.drivelocal));

        if (tag.getaction() == 3) description.setText(context.getString(R.string.drive2));
        if (tag.getaction() == 4) description.setText(context.getString(R.string.drive2local));
        if (tag.getaction() == 5) description.setText(context.getString(R.string.dumper));
        if (tag.getaction() == 6) description.setText(context.getString(R.string.dumperlocal));
        if (tag.getaction() == 7) description.setText(context.getString(R.string.valve));
        if (tag.getaction() == 8) description.setText(context.getString(R.string.valvelocal));


        TextView ic1 = layout.findViewById(R.id.list_row_statusy);
        ic1.setVisibility(View.GONE);

        ImageView image1 = layout.findViewById(R.id.imagestatus);
        // The icon field is either a bare number or a number followed by ";" and more fields; only
        // the first number is used, and non-numeric text throws NumberFormatException.
        String s1 = tag.geticon();
        int i1 = s1.indexOf(";");
        int cisloikony;
        // A ";" at index 0 falls to the else branch, where parsing the whole string fails.
        if (i1 > 0) {
            String[] status = s1.split(";");
            cisloikony = Integer.valueOf(status[0]);
        } else {
            cisloikony = Integer.valueOf(s1);
        }

        // icon numbers from 48 up refer to the user's own images
        if(cisloikony>=48){
            Log.d(this.tag,"imagenumber "+cisloikony);
            int a = 0;
            // Icon 48 is the first sorted image, 49 the second, and so on; with three images, 50
            // picks the third and 51 leaves the view without an image.
            for(OwnImageInfo ownImageInfo : imagesInfo){
                Log.d(this.tag,"OwnImageInfo "+ownImageInfo.getName());
                if(48+a == cisloikony){
                    image1.setImageBitmap(ownImageInfo.getBitmap());
                    break;
                }
                a++;
            }

        }else{
            // Below 48 the number is turned into a drawable name and resolved at runtime; an
            // unknown name gives id 0 and getDrawable then throws.
            String nazevikony = ikonastring.pathicon(cisloikony);
            int masterResourceId = this.context.getResources().getIdentifier(nazevikony, null, this.context.getPackageName());
            image1.setImageDrawable(this.context.getResources().getDrawable(masterResourceId));
        }


        view = layout;

        return view;
    }
    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position serves as the id.
        return position;
    }


}
