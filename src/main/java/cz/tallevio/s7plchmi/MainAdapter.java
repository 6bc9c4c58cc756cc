/*
 * Turns IO records into list rows. Each row shows the record's label, a value line for some
 * records, and a status icon chosen by getonlinestatus. Icon numbers from 48 up select images
 * found by OwnImageUtility, which are sorted once in the constructor. Lower numbers are resolved
 * as app resources through Iconlist. Call updateImage after those images change, since the
 * numbering follows their sorted order.
 */
package cz.tallevio.s7plchmi;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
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

public class MainAdapter extends ArrayAdapter<IO>
{
    private LayoutInflater inflater;
    private int resource;
    private Context context;
    String tag = "S7Driver";
    Ilist ilist = new Ilist();
    private Iconlist ikonastring = new Iconlist();

    /**
     * Sorted so that the image at index i here is icon number 48 + i in getView.
     */
    private List<OwnImageInfo> imagesInfo; //ulozeni cest do licstu

    public MainAdapter(Context context, int resource, List<IO> objects) {
        super(context, resource, objects);
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        updateImage();

    }
    // Nacitani prilozenych ikonek
    public void updateImage() {
        OwnImageUtility ownImageUtility = new OwnImageUtility(context);
        imagesInfo = ownImageUtility.getHmiListImageInfo();
        Collections.sort(imagesInfo);
    }

    private void textfrombutton(final Context context, View convertView) {
        RelativeLayout newView;
        //inflate UI from XML file
        newView = (RelativeLayout) inflater.inflate(resource, null);


        StateListDrawable states = new StateListDrawable();
        //Set default shape

        states.addState(new int[] {}, newView.getResources().getDrawable(R.drawable.gradient_bg2));

        //Set the new background

        newView.setBackgroundDrawable(states);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RelativeLayout newView;

        //inflate UI from XML file
        newView = (RelativeLayout) inflater.inflate(resource, null);

        IO item = getItem(position);

        TextView top_text = (TextView) newView.findViewById(R.id.list_row_center_text);

        TextView textmena = (TextView) newView.findViewById(R.id.list_row_value);
        textmena.setVisibility(View.INVISIBLE);
        ///Item
        TextView textIOname = (TextView) newView.findViewById(R.id.list_row_ionamela);
        textIOname.setVisibility(View.INVISIBLE);
        //Item end

        //Item
        TextView textupamela = (TextView) newView.findViewById(R.id.list_row_up_text);
        textupamela.setVisibility(View.INVISIBLE);

        top_text.setText(item.getlabel());  // Textview label

        TextView textdownmela = (TextView) newView.findViewById(R.id.list_row_down_text);
        textdownmela.setVisibility(View.INVISIBLE);

        // Action 0 with a type other than 1 switches to a two-line layout: the label above and
        // getyvalue below. All other rows keep only the centred label.
        if (item.getaction() ==  0) {
            if (item.getiotype() != 1)//zobrazení hodnoty
            {
                textupamela.setVisibility(View.VISIBLE);
                textupamela.setText(item.getlabel());   // Textview label
                top_text.setVisibility(View.INVISIBLE);
                textdownmela.setText(item.getyvalue());
                textdownmela.setVisibility(View.VISIBLE);
            }
        }

        TextView textstatus = (TextView) newView.findViewById(R.id.list_row_statusy);
        textstatus.setVisibility(View.GONE);

        ImageView imageView = (ImageView) newView.findViewById(R.id.imagestatus);

        int imageviewid = item.getonlinestatus();

        // Example: status 50 picks the third image in sorted order (i = 2). With fewer images the
        // loop ends without a match, and the image view is left as inflated.
        if (imageviewid >=  48) {
            Log.d(tag, "imagenumber " + imageviewid);
            // own images are numbered from 48 in sorted order
            int i = 0;
            for (OwnImageInfo ownimage : imagesInfo) {
                Log.d(tag, "OwnImageInfo " + ownimage.getName());
                if (48 + i == imageviewid) {
                    imageView.setImageBitmap(ownimage.getBitmap());

                    break;
                }
                i++;

            }
        }else {

            String imagename = ikonastring.pathicon(imageviewid);
            // With a null type, getIdentifier needs a full "type/name" string from pathicon. A
            // name that resolves to nothing gives id 0, and getDrawable throws for id 0.
            imageviewid = context.getResources().getIdentifier(imagename, null, context.getPackageName());
            imageView.setImageDrawable(context.getResources().getDrawable(imageviewid));

        }

        return newView;
    }
    @Override
    public long getItemId(int position)
    {
        // Ids are row positions, so they shift when items are inserted or removed.
        return position;
    }
}
