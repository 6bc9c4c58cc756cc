/*
 * Builds the rows of a configuration list of IO items, showing each item's label, a text for its
 * action code and an icon picked from its icon string. Built-in icons are found by name as
 * drawable resources through Iconlist, while icon numbers of 48 and above pick one of the user's
 * own images. Those images are loaded and sorted by updateImage, first from the constructor, and
 * every later getView call reads that sorted list. Each row's id is its position.
 */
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

public class ConfigAdapter extends ArrayAdapter<IO> {
    private Context context;
    private int resource;
    private LayoutInflater inflater;
    /**
     * Kept sorted so that the image at index i stands for icon number 48+i; any change to its
     * order shifts which own image each row shows.
     */
    private List<OwnImageInfo> imagesInfo;
    String tag = "S7Driver";
    Ilist ilist = new Ilist();

    private Iconlist ikonastring = new Iconlist();


    public ConfigAdapter(Context context, int resource, List<IO> data) {
        super(context, resource, data);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context=context;
        // Runs after context is assigned, because updateImage builds its OwnImageUtility from
        // this.context.
        updateImage();

    }

    /**
     * Can be called again to reload and re-sort the own images, and rows drawn after that use the
     * new order.
     */
    public void updateImage(){
        OwnImageUtility ownImageUtility = new OwnImageUtility(context);
        imagesInfo = ownImageUtility.getHmiListImageInfo();
        Collections.sort(imagesInfo);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is not reused.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(resource, null);
        IO item = getItem(position);




        TextView centerText = layout.findViewById(R.id.list_row_center_text);
        centerText.setVisibility(View.INVISIBLE);

        TextView valueText = layout.findViewById(R.id.list_row_value);
        valueText.setVisibility(View.INVISIBLE);

        TextView ionameText = layout.findViewById(R.id.list_row_ionamela);
        ionameText.setVisibility(View.INVISIBLE);

        TextView label = layout.findViewById(R.id.list_row_up_text);
        label.setText(item.getlabel());

        TextView description = layout.findViewById(R.id.list_row_down_text);
        // Stays as the description for any action code outside 0 to 8.
        description.setText(context.getString(R.string.hidden));

        // action codes as defined in Ilist
        if (item.getaction() == 0) description.setText(context.getString(R.string.readandwrite));

        if (item.getaction() == 1) description.setText(context.getString(R.string.drive));

        if (item.getaction() == 2) description.setText(context.getString(R.string.drivelocal));

        if (item.getaction() == 3) description.setText(context.getString(R.string.drive2));
        if (item.getaction() == 4) description.setText(context.getString(R.string.drive2local));
        if (item.getaction() == 5) description.setText(context.getString(R.string.dumper));
        if (item.getaction() == 6) description.setText(context.getString(R.string.dumperlocal));
        if (item.getaction() == 7) description.setText(context.getString(R.string.valve));
        if (item.getaction() == 8) description.setText(context.getString(R.string.valvelocal));


        TextView statusText = layout.findViewById(R.id.list_row_statusy);
        statusText.setVisibility(View.GONE);

        ImageView image1 = layout.findViewById(R.id.imagestatus);
        String icons = item.geticon();
        // Only the number before the first ';' picks the image, so "12;5" gives 12, and a string
        // without ';' is parsed whole.
        int separator = icons.indexOf(";");
        int cisloikony;
        if (separator > 0) {
            String[] iconparts = icons.split(";");
            cisloikony = Integer.valueOf(iconparts[0]);
        } else {
            cisloikony = Integer.valueOf(icons);
        }

        // icon numbers from 48 up refer to the user's own images
        if(cisloikony>=48){
            Log.d(tag,"imagenumber "+cisloikony);
            int a = 0;
            for(OwnImageInfo ownImageInfo : imagesInfo){
                Log.d(tag,"OwnImageInfo "+ownImageInfo.getName());
                // Walks the sorted images until 48+a equals the icon number, so icon 50 takes the
                // third image; if no image matches, the ImageView keeps what the layout gave it.
                if(48+a == cisloikony){
                    image1.setImageBitmap(ownImageInfo.getBitmap());
                    break;
                }
                a++;
            }

        }else{
            String nazevikony = ikonastring.pathicon(cisloikony);
            // Turns the name from Iconlist into a resource id in this app's package; getIdentifier
            // gives 0 when no such resource exists.
            int masterResourceId = this.context.getResources().getIdentifier(nazevikony, null, this.context.getPackageName());
            image1.setImageDrawable(this.context.getResources().getDrawable(masterResourceId));
        }


        return layout;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }


}
