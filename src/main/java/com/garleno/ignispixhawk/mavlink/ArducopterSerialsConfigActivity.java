/*
 * Shows nine link rows, one per serial port, and each tap opens ArducopterSerialConfigActivity for
 * the port that was tapped. The Intent carries no extras, so the tapped row's index reaches the
 * next screen only through the static ArducopterSerialConfigActivity.parameterIndex, which is set
 * just before startActivity. The render pass reads the same index space back, asking
 * ArducopterSerialConfigActivity for each port's protocol and baud text and writing it into that
 * row's description. onCreate must fill all nine slots of serialRow before render runs, because
 * render touches every slot.
 */
package com.garleno.ignispixhawk.mavlink;

import android.content.Intent;
import android.os.Bundle;

import com.garleno.ignispixhawk.IgnisPixhawkApplication;
import com.garleno.ignispixhawk.R;
import com.garleno.sharedlibrary.PeriodicRenderingActivity;
import com.garleno.sharedlibrary.StaticApp;
import com.garleno.sharedlibrary.expandable_row_list.ExpandableRowListView;
import com.garleno.sharedlibrary.expandable_row_list.LinkRow;
import com.garleno.sharedlibrary.expandable_row_list.LinkRowCallbacks;

public class ArducopterSerialsConfigActivity extends PeriodicRenderingActivity {    
    IgnisPixhawkApplication app = (IgnisPixhawkApplication)StaticApp.getInstance();
    ExpandableRowListView expandableRowListView;
    /**
     * Nine slots, indices 0 to 8; each index is both the value a row's click handler stores in
     * parameterIndex and the argument render passes to the description getters.
     */
    LinkRow[] serialRow = new LinkRow[9];
    /**
     * One builder is reused for every row on every render pass, and setLength(0) empties it first,
     * so no new builder is allocated per row.
     */
    private StringBuilder stringBuilder = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arducopter_serials_config);
        expandableRowListView = (ExpandableRowListView)findViewById(R.id.mavlink_settings);
        // The row label is only display text; the integer written to parameterIndex decides which
        // port is edited. If rows are reordered or relabelled, keep each label paired with its
        // index and its serialRow slot.
        serialRow[0] = expandableRowListView.addLinkRow("Console Serial Settings", new LinkRowCallbacks(){
            @Override
            public void onClick(){
                // This static field must be set before startActivity, because the new screen gets
                // no other hint of which port was chosen.
                ArducopterSerialConfigActivity.parameterIndex = 0;
                Intent intent = new Intent(ArducopterSerialsConfigActivity.this, ArducopterSerialConfigActivity.class);
                startActivity(intent);
            }
        });
        serialRow[1] = expandableRowListView.addLinkRow("Telem 1 Serial Settings", new LinkRowCallbacks(){
            @Override
            public void onClick(){
                ArducopterSerialConfigActivity.parameterIndex = 1;
                Intent intent = new Intent(ArducopterSerialsConfigActivity.this, ArducopterSerialConfigActivity.class);
                startActivity(intent);
            }
        });
        serialRow[2] = expandableRowListView.addLinkRow("Telem 2 Serial Settings", new LinkRowCallbacks(){
            @Override
            public void onClick(){
                ArducopterSerialConfigActivity.parameterIndex = 2;
                Intent intent = new Intent(ArducopterSerialsConfigActivity.this, ArducopterSerialConfigActivity.class);
                startActivity(intent);
            }
        });
        serialRow[3] = expandableRowListView.addLinkRow("GPS Serial Settings", new LinkRowCallbacks(){
            @Override
            public void onClick(){
                ArducopterSerialConfigActivity.parameterIndex = 3;
                Intent intent = new Intent(ArducopterSerialsConfigActivity.this, ArducopterSerialConfigActivity.class);
                startActivity(intent);
            }
        });
        serialRow[4] = expandableRowListView.addLinkRow("Serial 4 Settings", new LinkRowCallbacks(){
            @Override
            public void onClick(){
                ArducopterSerialConfigActivity.parameterIndex = 4;
                Intent intent = new Intent(ArducopterSerialsConfigActivity.this, ArducopterSerialConfigActivity.class);
                startActivity(intent);
            }
        });
        serialRow[5] = expandableRowListView.addLinkRow("Serial 5 Settings", new LinkRowCallbacks(){
            @Override
            public void onClick(){
                ArducopterSerialConfigActivity.parameterIndex = 5;
                Intent intent = new Intent(ArducopterSerialsConfigActivity.this, ArducopterSerialConfigActivity.class);
                startActivity(intent);
            }
        });
        serialRow[6] = expandableRowListView.addLinkRow("Serial 6 Settings", new LinkRowCallbacks(){
            @Override
            public void onClick(){
                ArducopterSerialConfigActivity.parameterIndex = 6;
                Intent intent = new Intent(ArducopterSerialsConfigActivity.this, ArducopterSerialConfigActivity.class);
                startActivity(intent);
            }
        });
        serialRow[7] = expandableRowListView.addLinkRow("Serial 7 Settings", new LinkRowCallbacks(){
            @Override
            public void onClick(){
                ArducopterSerialConfigActivity.parameterIndex = 7;
                Intent intent = new Intent(ArducopterSerialsConfigActivity.this, ArducopterSerialConfigActivity.class);
                startActivity(intent);
            }
        });
        serialRow[8] = expandableRowListView.addLinkRow("Serial 8 Settings", new LinkRowCallbacks(){
            @Override
            public void onClick(){
                ArducopterSerialConfigActivity.parameterIndex = 8;
                Intent intent = new Intent(ArducopterSerialsConfigActivity.this, ArducopterSerialConfigActivity.class);
                startActivity(intent);
            }
        });
    }
    
    /**
     * Rebuilds every row's description from current values. For a port whose getters return
     * "MAVLink2" and "57600", the text is "MAVLink2", four spaces and a tab, "57600", then " baud"
     * followed by four spaces and a tab.
     */
    @Override
    protected void render(){        
        // The loop runs over serialRow.length and dereferences each slot, so a slot left null in
        // onCreate would throw here.
        for (int i = 0; i < serialRow.length; ++i){
            // Clearing the length drops the previous row's text while keeping the builder's
            // buffer.
            stringBuilder.setLength(0);
            stringBuilder.append(ArducopterSerialConfigActivity.getProtocolDescription(i));
            stringBuilder.append("    \t");
            stringBuilder.append(ArducopterSerialConfigActivity.getBaudDescription(i));
            stringBuilder.append(" baud    \t");
            serialRow[i].setDescription(stringBuilder.toString());
        }
    }
}
