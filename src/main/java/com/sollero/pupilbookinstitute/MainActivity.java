/*
 * Shows the stored messages as a list and keeps a periodic background job scheduled to fetch new
 * ones. onCreate opens the database, wires the settings button and schedules the job. onResume
 * rebuilds the list from the database each time the screen returns, and onDestroy closes the
 * database. The database handle lives as long as the activity.
 */
package com.sollero.pupilbookinstitute;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private static final int JOB_ID = 1;

    Context ctx = this;
    Button btSettings;
    LinearLayout llMessages;
    DBAdapter myDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btSettings=findViewById(R.id.btSettings);
        llMessages=findViewById(R.id.llMessages);
        myDb = new DBAdapter(this);
        myDb.open();
        btSettings.setOnClickListener(this);
        // The period is 15*60*1000 = 900000 ms. Scheduling again with the same JOB_ID replaces the
        // earlier job, so each launch leaves one pending job rather than adding another.
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, PupilBookService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000)
                .build();
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(jobInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first stops rows being appended twice when the screen resumes, for example
        // after returning from settings.
        llMessages.removeAllViews();
        Reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myDb.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btSettings:
                startActivity(new Intent(ctx, Settings.class));
                break;
        }
    }

    /**
     * Builds one vertical block per message in cursor order, newest id first; an empty table
     * leaves the list empty.
     */
    public void Reload()
    {
        Cursor c = myDb.getAllRowsMessages();
        if (c.moveToFirst()) {
            do {
                LinearLayout layout = new LinearLayout(this);
                LinearLayout.LayoutParams ParamsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ParamsMain.setMargins(0,0,0,12);
                layout.setLayoutParams(ParamsMain);
                layout.setOrientation(LinearLayout.VERTICAL);

                final TextView tvPostOn = new TextView(this);
                // Index 1 is poston and index 3 is message, matching the projection in
                // getAllRowsMessages; numbers at index 2 is not shown.
                tvPostOn.setText(c.getString(1));
                tvPostOn.setTextColor(Color.parseColor("#616161"));
                layout.addView(tvPostOn);

                final TextView tvMessage = new TextView(this);
                tvMessage.setText(c.getString(3));
                tvMessage.setTextSize(18);
                tvMessage.setTypeface(Typeface.DEFAULT_BOLD);
                tvMessage.setTextColor(Color.parseColor("#000000"));
                layout.addView(tvMessage);

                llMessages.addView(layout);
            } while (c.moveToNext());
        }
        c.close();
    }
}
