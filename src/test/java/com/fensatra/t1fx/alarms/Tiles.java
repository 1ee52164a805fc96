package com.fensatra.t1fx.alarms;

import android.view.View;
import android.widget.TextView;

import com.fensatra.t1fx.R;

import start.AppDriver;

/** The report page's alarm tiles and their badges. */
class Tiles {
    /** The badge count the tile shows, "" when it shows none. */
    static String badge(AppDriver app, String text) {
        View tile = app.findText(text);
        while (tile.findViewById(R.id.number) == null) {
            tile = (View) tile.getParent();
        }
        TextView number = tile.findViewById(R.id.number);
        return number.isShown() ? number.getText().toString() : "";
    }

    /** The report page of the main screen. */
    static void openReports(AppDriver app) {
        app.clickId("menu_reportform");
        app.step("wait 1500");
    }
}
