/*
 * Shows the stack trace of a Throwable passed in the throwable extra and lets the user mail it.
 * onCreate renders the trace into a text view and wires a button that sends the trace with a
 * subject built from the app name and version, then closes. When there is no throwable, or its
 * trace cannot be rendered, the activity finishes straight away.
 */
package com.quavinia.touchlock.lite;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavinia.touchlock.lite.base.BaseAppCompatActivity;
import com.quavinia.touchlock.lite.widget.toolbar.DefaultToolbarConfig;
import com.quavinia.touchlock.lite.widget.toolbar.ToolbarLayout;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionReportActivity extends BaseAppCompatActivity {
    private String stackTrace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exception_report);
        ToolbarLayout.attach(this, (ViewGroup) findViewById(R.id.toolbar_container), new DefaultToolbarConfig());

        final Throwable t = (Throwable) getIntent().getSerializableExtra("throwable");
        if (t != null) {
            try {
                // printStackTrace writes into a StringWriter so the whole trace, including any
                // causes, becomes one string. If this fails, stackTrace stays null.
                final StringWriter stringWriter = new StringWriter();
                final PrintWriter printWriter = new PrintWriter(stringWriter);
                t.printStackTrace(printWriter);
                stackTrace = stringWriter.toString();
                printWriter.close();
            } catch (Throwable ignored) {
            }
        }

        // Catches both null and empty text, so the view and button below only get a non-empty
        // trace.
        if (TextUtils.isEmpty(stackTrace)) {
            finish();
            return;
        }

        final TextView details = findViewById(R.id.details);
        if (details != null) {
            details.setText(stackTrace);
        }

        final Button button = findViewById(R.id.button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The subject is the app name, a space, the version name, the version number
                    // in parentheses, then CRASH REPORT. The body is the trace, and the screen
                    // closes once the mail request is made.
                    TouchLockCommons.sendMail(ExceptionReportActivity.this, getString(R.string.app_name) + " " + TouchLockCommons.getVersionName() + "(" + TouchLockCommons.getVersionNumber() + ") CRASH REPORT", stackTrace);
                    finish();
                }
            });
        }
    }
}
