/*
 * Shows a two-row list through ShareAdapter and, when a row is tapped, hands the invite text to
 * another app that the user picks. onCreate calls Utils.updateLocaleResources before
 * setContentView, so the layout and the row labels are loaded after it. It then fills the list and
 * registers the activity itself as the click listener. onItemClick turns the tapped position into
 * an ACTION_SENDTO intent wrapped in a chooser.
 */
package com.tallevio.clouditalia.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallevio.clouditalia.R;
import com.tallevio.clouditalia.adapters.ShareAdapter;
import com.tallevio.clouditalia.commons.Utils;

/**
 * Tell a friend: row 0 sends the invite by SMS, row 1 by e-mail.
 */
public class ShareActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.updateLocaleResources(this);
        setContentView(R.layout.activity_share);

        ListView lvShare = findViewById(R.id.lvShare);

        // The order matters: onItemClick maps position 0 to SMS and position 1 to e-mail.
        String[] items = {getResources().getString(R.string.share_sms), getResources().getString(R.string.share_email)};
        ShareAdapter adapter = new ShareAdapter(items);
        lvShare.setAdapter(adapter);
        lvShare.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions other than 0 and 1 match no case, so they do nothing.
        switch (position) {
            case 0:
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:")); // only SMS apps should handle this
                // The sms_body extra carries the invite text to SMS apps that read it.
                intent.putExtra("sms_body", getResources().getString(R.string.share_testo));

                startActivity(Intent.createChooser(intent, "Send SMS"));

                break;

            case 1:
                // Reuses the intent variable declared in case 0, which stays in scope across the
                // whole switch block, so it is assigned here rather than declared again.
                intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_oggetto));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_testo));

                startActivity(Intent.createChooser(intent, "Send email"));

                break;
        }
    }
}
