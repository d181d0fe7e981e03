/*
 * Lets the user add and remove the mobile numbers stored in DBAdapter, which PupilBookService
 * reads when polling. onCreate opens the database and builds one row per stored number with
 * Reload. Adding a number in onClick and deleting one through its row's button both clear llLayout
 * and call Reload again, so the list follows the table. The database stays open while the activity
 * lives and is closed in onDestroy.
 */
package com.sollero.pupilbookinstitute;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Settings extends AppCompatActivity implements View.OnClickListener {

    Context ctx = this;
    Button btAddMobileNo;
    EditText etMobileNo;
    TextView tvStatus;
    LinearLayout llLayout;
    DBAdapter myDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        btAddMobileNo=findViewById(R.id.btAddMobileNo);
        etMobileNo=findViewById(R.id.etMobileNo);
        tvStatus=findViewById(R.id.tvStatus);
        llLayout=findViewById(R.id.llLayout);
        myDb = new DBAdapter(this);
        myDb.open();
        btAddMobileNo.setOnClickListener(this);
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
            case R.id.btAddMobileNo:
                tvStatus.setVisibility(View.GONE);
                String mobile_no=etMobileNo.getText().toString();
                // Only the length is checked, so any 10 characters are accepted; input of any
                // other length shows an error in tvStatus.
                if (mobile_no.length()==10) {
                    // A count of 0 means the number is not stored yet; any other count refuses it
                    // as a duplicate.
                    if (myDb.getRowMobileNoExists(mobile_no)==0) {
                        myDb.insertRowMobileNo(mobile_no);
                        etMobileNo.setText("");
                        // Reload only appends rows, so the old ones are removed first or every
                        // number would be listed twice.
                        llLayout.removeAllViews();
                        Reload();
                    }
                    else {
                        tvStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText("Mobile No. Already Added!");
                    }
                }
                else {
                    tvStatus.setVisibility(View.VISIBLE);
                    tvStatus.setText("Mobile No. Must Be 10 Digits!");
                }
                break;

        }
    }

    public void Reload()
    {
        Cursor c = myDb.getAllRowsMobileNo();
        if (c.moveToFirst()) {
            do {
                LinearLayout layout = new LinearLayout(this);
                LinearLayout.LayoutParams ParamsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(ParamsMain);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams ParamsButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final Button btDelete = new Button(this);
                // The row's column 0 value, parsed as an int, becomes the button's view id. The
                // delete listener reads that id back as the row to delete, so the column must hold
                // an integer.
                btDelete.setId(Integer.parseInt(c.getString(0)));
                btDelete.setText("Delete");
                btDelete.setOnClickListener(getOnClickDelete(btDelete));
                layout.addView(btDelete,ParamsButton);

                LinearLayout.LayoutParams ParamsTV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ParamsTV.setMargins(0,3,0,0);
                final TextView tvMobileNo = new TextView(this);
                // Column 1 holds the mobile number shown beside the button.
                tvMobileNo.setText(c.getString(1));
                tvMobileNo.setTextSize(20);
                tvMobileNo.setTypeface(Typeface.DEFAULT_BOLD);
                tvMobileNo.setTextColor(Color.parseColor("#000000"));
                layout.addView(tvMobileNo,ParamsTV);

                llLayout.addView(layout);
            } while (c.moveToNext());
        }
        c.close();
    }

    View.OnClickListener getOnClickDelete(final Button btDelete){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read at click time from the button built for this row, which ties each
                // listener to its own row.
                myDb.deleteRowMobileNo(btDelete.getId());
                Toast.makeText(ctx, "Mobile No. Deleted Successfully!", Toast.LENGTH_LONG).show();
                llLayout.removeAllViews();
                Reload();

            }
        };
    }

}
