/*
 * Shows the connection report as selectable, scrollable text, with buttons to rebuild it, copy it,
 * save a crash log as a document, or close. The report is built in onCreate and again on Refresh,
 * and Copy puts the most recent build on the clipboard. Saving has two steps: the click builds the
 * crash text and opens the system document picker, and onActivityResult writes that text to the
 * chosen document.
 */
package com.mirivia.growtopia.gtps;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

public final class ConnectionReportActivity extends Activity {
    /**
     * Request code that ties the picker result in onActivityResult to the save button.
     */
    private static final int SAVE_CRASH = 41;
    private String report;
    /**
     * Crash text built when Save was pressed; null if the activity was recreated before the result
     * came back, in which case onActivityResult rebuilds it.
     */
    private String crashExport;
    @Override protected void onCreate(Bundle state) {
        BootstrapActivity.applyTheme(this);
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels with the display density, e.g. 40 px at density 2.5.
        int pad = (int)(16 * getResources().getDisplayMetrics().density); root.setPadding(pad, pad, pad, pad);
        final ScrollView scroll = new ScrollView(this);
        final TextView text = new TextView(this); text.setTextSize(14); text.setTextIsSelectable(true);
        scroll.addView(text); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Built before the buttons exist, so Copy always has text.
        report = ConnectionReport.report(this); text.setText(report);
        Button refresh = new Button(this); refresh.setText("Refresh report"); root.addView(refresh);
        refresh.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            report = ConnectionReport.report(ConnectionReportActivity.this); text.setText(report);
        }});
        Button copy = new Button(this); copy.setText("Copy connection report"); root.addView(copy);
        copy.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            clip.setPrimaryClip(ClipData.newPlainText("GTPS connection report", report));
            Toast.makeText(ConnectionReportActivity.this, "Report copied", Toast.LENGTH_SHORT).show();
        }});
        Button save = new Button(this); save.setText("Save crash log"); root.addView(save);
        save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            crashExport = StartupDiagnostics.device(ConnectionReportActivity.this)
                + "\n\n" + CrashHistory.report(ConnectionReportActivity.this);
            // CATEGORY_OPENABLE asks for a document that can be opened as a stream, and
            // EXTRA_TITLE only suggests the file name.
            Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain");
            request.putExtra(Intent.EXTRA_TITLE, "Growtopia-GTPS-crash-log.txt");
            // Without a document picker the user is told to copy the report instead.
            try { startActivityForResult(request, SAVE_CRASH); }
            catch (ActivityNotFoundException e) {
                Toast.makeText(ConnectionReportActivity.this,
                    "Document picker unavailable; copy the report instead", Toast.LENGTH_LONG).show();
            }
        }});
        Button close = new Button(this); close.setText("Close"); root.addView(close);
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });
        setContentView(root);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, a cancelled picker, and results without a URI.
        if (request != SAVE_CRASH || result != RESULT_OK || data == null || data.getData() == null) return;
        try (OutputStream out =
                 getContentResolver().openOutputStream(data.getData(), "wt")) {
            // A null stream is turned into an exception so it shows the same failure toast.
            if (out == null) throw new IOException();
            String saved = crashExport != null ? crashExport
                : StartupDiagnostics.device(this) + "\n\n" + CrashHistory.report(this);
            // Written as UTF-8 bytes.
            out.write(saved.getBytes("UTF-8")); out.flush();
            Toast.makeText(this, "Crash log saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Could not save crash log", Toast.LENGTH_LONG).show();
        }
    }
}
