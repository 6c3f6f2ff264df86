/*
 * Shows a terms text read from a locale-specific asset file inside an inflated layout, with a done
 * button that closes the activity. The file name is built from the default locale's language and
 * country. A read failure is only logged, so the text view keeps whatever the layout gives it. The
 * activity then tries to load an action bar class by reflection and move the done button into it.
 * If that class or its methods are missing, the button stays where the layout placed it.
 */
package com.elrador.droid.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrador.api.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class LegalTextActivity extends Activity {
    private static final String TAG = LegalTextActivity.class.getSimpleName();

    private static final String TOS_FILE_PREFIX = "tos/tos.silent.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is built in full, with text loaded and button placed, before setContentView is
        // called at the end.
        View contentView = inflater.inflate(R.layout.intro_tos_view, null);

        TextView legalText = (TextView) contentView.findViewById(R.id.subtitle_text);

        // For a locale with no country, getCountry returns an empty string, and the name becomes
        // "tos/tos.silent.en..txt". An asset that does not exist makes open throw IOException,
        // which the catch below logs.
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // e.g. "tos/tos.silent.en.US.txt"
        String filename = TOS_FILE_PREFIX + language + "." + country + ".txt";

        InputStream is = null;
        try {
            is = getAssets().open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();

            // Reads one character at a time until read returns -1 at end of stream. The reader
            // decodes with the platform default charset, since none is passed.
            while (true) {
                int c = reader.read();
                if (c == -1) {
                    break;
                }
                sb.append((char) c);
            }

            String text = sb.toString();
            legalText.setText(text);

        } catch (IOException e) {
            Log.e(TAG, "error trying to read text file", e);
        } finally {
            // Closes the underlying asset stream, whether reading succeeded or not.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "error trying to close text file", e);
                }
            }
        }

        Button doneButton = (Button) contentView.findViewById(R.id.done_button);
        // Guards against a layout without a done button; the reflection below still receives the
        // null and tries to use it.
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Every failure listed in the catch leaves the layout as inflated, with the done button
        // still in place and no action bar.
        try {
            // Use the platform ActionBar through reflection when it is available
            Class<?> actionBarClass = Class.forName("com.motorola.android.widget.ActionBar");
            Class<?> contextClass = Class.forName("android.content.Context");
            Constructor<?> constructorClass 
                = actionBarClass.getConstructor(contextClass);

            // Instantiate an ActionBar object
            View actionBar = (View) constructorClass.newInstance(this);
            actionBar.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Add the done/close button
            LinearLayout barLayout = (LinearLayout) contentView.findViewById(R.id.action_bar_layout);
            // The button leaves its current parent before it is handed to the action bar, because
            // a view can have only one parent.
            barLayout.removeView(doneButton);
            Method addButton = actionBar.getClass().getMethod("addButton", Button.class);

            // Add the button to the action bar in the right placement
            addButton.invoke(actionBar, doneButton);
            // The action bar joins the bar layout only after the button has been added to it.
            barLayout.addView(actionBar);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                | InvocationTargetException | NoSuchMethodException e) {
            // If anything goes wrong trying to load the ActionBar, don't display the action bar.
        }

        setContentView(contentView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
