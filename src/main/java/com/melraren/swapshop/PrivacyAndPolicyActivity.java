/*
 * Shows the privacy.txt asset, read at create time and parsed as HTML, in a text view, with a
 * close view that finishes the activity.
 */
package com.melraren.swapshop;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.melraren.swapshop.views.PacificTextView;

import java.io.IOException;
import java.io.InputStream;

public class PrivacyAndPolicyActivity extends Activity {

    private PacificTextView mTextView;
    private PacificTextView mClose;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy);

        mTextView = (PacificTextView) findViewById(R.id.privacy_text);
        mClose = (PacificTextView) findViewById(R.id.privacy_close);

        // Html.fromHtml turns the markup in the asset into styled text.
        mTextView.setText(Html.fromHtml(readData()));

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sizes the buffer from available(), reads it in one call and decodes the bytes with the
     * platform's default charset.
     */
    private String readData() {
        String text = "privacy.txt";
        byte[] buffer = null;
        try {
            InputStream is = getAssets().open(text);
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(buffer);
    }
}
