package cz.tallevio.s7plchmi;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the launcher activity S7_PLC_HMI on its host, Robolectric, and prints what the screen shows: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        S7_PLC_HMI main = StartTest.launch(S7_PLC_HMI.class);
        ListView list = main.findViewById(R.id.io_listiomain);
        StartTest.layout(list);
        System.out.println("== " + main.getTitle() + " ==");
        System.out.println("[" + ((Button) main.findViewById(R.id.Btnconnection)).getText() + "]");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.list_row_center_text);
            System.out.println("row " + (i + 1) + ": " + label.getText());
        }
    }
}
