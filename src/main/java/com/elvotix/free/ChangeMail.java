/*
 * A screen, behind LoginRequireActivity, for entering a new mail address. The confirm image and
 * the Enter or Done key both call nextClick, and back closes the screen. nextClick checks the
 * address with ConfigUtils.isMailValid, shows a progress dialog and, on a background thread, sends
 * the device id, the address and the application's real password through HTTPClient.addUser. The
 * result is posted to the UI thread, which dismisses the dialog, shows a success or error toast
 * and closes the screen.
 */
package com.elvotix.free;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotix.free.utils.ConfigUtils;

/**
 * This activity changes the user's mail address.
 */
public class ChangeMail extends LoginRequireActivity implements PinIfc {

    /**
     * Created in nextClick and dismissed from the UI-thread runnables on both outcomes.
     */
    ProgressDialog dg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_mail);

        ((TextView)findViewById(R.id.TextView01)).setTypeface(typeface);

        ((TextView)findViewById(R.id.textView6)).setTypeface(typeface);

        ((EditText)findViewById(R.id.editText3)).setTypeface(typeface);

        ((ImageView)findViewById(R.id.imageView3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                nextClick();

            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });

        ((EditText)findViewById(R.id.editText3)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                //-- return key
                if (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId==EditorInfo.IME_ACTION_DONE) {
                    nextClick();
                }
                return false;
            }

        });

    }

    @Override
    public void nextClick(){

        final String mail = ((EditText)findViewById(R.id.editText3)).getText().toString();

        if(!ConfigUtils.isMailValid(mail))
            Toast.makeText(this, getResources().getString(R.string.pleasemail) , Toast.LENGTH_LONG).show();
        else{

            dg = ProgressDialog.show(this, "", getResources().getString(R.string.sending));
            dg.show();

            // The request runs off the UI thread. Completing without an exception counts as
            // success, and addUser's return value is not examined.
            Thread t1 = new Thread(){

                public void run(){

                    try {

                        HTTPClient http = new HTTPClient();
                        http.addUser(ConfigUtils.getDeviceId(ChangeMail.this), mail, ((MyApplication)getApplication()).getRealPass());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dg.dismiss();

                                Toast.makeText(ChangeMail.this, getResources().getString(R.string.mailchanged), Toast.LENGTH_LONG).show();

                                finish();

                            }
                        });

                    } catch (Exception e) {

                        // Any failure, including network errors, leads to the generic error toast,
                        // and the screen closes either way.
                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dg.dismiss();

                                Toast.makeText(ChangeMail.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();

                                finish();

                            }
                        });

                    }

                }

            };

            t1.start();

        }

    }

}
