/*
 * A screen for changing the password, using a custom on-screen Keyboard while the system soft
 * keyboard stays hidden. The Keyboard types into whichever of the three fields last gained focus.
 * nextClick checks that the new password has at least four characters and matches its
 * confirmation, and that the MD5 of the current-password field equals the application's stored
 * hash. It then sends the new password on a background thread. On "ok", the UI thread stores the
 * new hash in the main config, rewrites the additional config, notifies DBEngine and updates
 * MyApplication's real password; any other outcome shows an error.
 */
package com.elvotix.free;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotix.free.utils.ConfigUtils;
import com.elvotix.free.utils.CryptBasic;
import com.elvotix.free.utils.ScreenUtils;

/**
 * This activity changes the current password
 */
public class ChangePassword extends LoginRequireActivity implements PinIfc {

    ProgressDialog dg;
    /**
     * Custom keypad drawn into the pin container; its target field is switched by the focus
     * listeners below.
     */
    private Keyboard key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_password);

        // the keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Starts out typing into editText4, the current-password field, with its size taken from a
        // third of the screen.
        key = new Keyboard(this, this, (ViewGroup) findViewById(R.id.pin), (EditText)findViewById(R.id.editText4), ScreenUtils.getOneThird(this));

        ((TextView)findViewById(R.id.TextView01)).setTypeface(typeface);

        ((EditText)findViewById(R.id.editText1)).setTypeface(typeface);
        ((EditText)findViewById(R.id.editText2)).setTypeface(typeface);
        ((EditText)findViewById(R.id.editText4)).setTypeface(typeface);

        ((EditText)findViewById(R.id.editText1)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                    key.setEditText((EditText)findViewById(R.id.editText1));

            }
        });

        ((EditText)findViewById(R.id.editText2)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                    key.setEditText((EditText)findViewById(R.id.editText2));

            }
        });

        ((EditText)findViewById(R.id.editText4)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                    key.setEditText((EditText)findViewById(R.id.editText4));

            }
        });

        ((LinearLayout)findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();

            }
        });

        ((ImageView)findViewById(R.id.imageView2)).setOnClickListener(new View.OnClickListener() {
            // Both images submit through nextClick.
            @Override
            public void onClick(View view) {

                nextClick();

            }
        });

        ((ImageView)findViewById(R.id.imageView3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                nextClick();

            }
        });

    }

    @Override
    public void nextClick(){

        // pas1 is the new password, pas2 its confirmation and pas3 the current password, which is
        // checked by hash.
        final String pas1 = ((EditText)findViewById(R.id.editText1)).getText().toString();
        String pas2 = ((EditText)findViewById(R.id.editText2)).getText().toString();
        final String pas3 = ((EditText)findViewById(R.id.editText4)).getText().toString();

        // The checks run in order and only the first failure is reported: "abc" with a different
        // confirmation gets only the length message.
        if(pas1.length()<4)
            Toast.makeText(this, getResources().getString(R.string.passcant) , Toast.LENGTH_LONG).show();
        else if(!pas1.equals(pas2))
            Toast.makeText(this, getResources().getString(R.string.passdontm) , Toast.LENGTH_LONG).show();
        else if(!CryptBasic.MD5(pas3).equals(((MyApplication)getApplication()).getPassHash()))
            Toast.makeText(this, getResources().getString(R.string.incpass) , Toast.LENGTH_LONG).show();
        else {

            dg = ProgressDialog.show(this, "", getResources().getString(R.string.sending));
            dg.show();

            Thread t1 = new Thread(){

                public void run(){

                    try {

                        final HTTPClient http = new HTTPClient();
                        // A null reply means error and "ok" means success; any other string is
                        // also treated as an error.
                        final String res = http.updatePassword(ConfigUtils.getDeviceId(ChangePassword.this), pas1);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dg.dismiss();

                                if(res==null){

                                    Toast.makeText(ChangePassword.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();

                                }else{

                                    if(res.equals("ok")){

                                        // Re-reads the decrypted main config and swaps in the new
                                        // hash; DBEngine is told only if the encrypted write
                                        // succeeds.
                                        PersistData pd = PersistData.fromJSON(ConfigUtils.readConfigAndDecrypt(ChangePassword.this));
                                        pd.passhash = CryptBasic.MD5(pas1);
                                        if(ConfigUtils.writeConfigAndEncrypt(ChangePassword.this, pd.toJSON()))
                                            DBEngine.getInstance(ChangePassword.this).mainConfigChanged();

                                        // Passes getUserPass() and the new password to
                                        // writeAddConfigAndEncrypt; DBEngine is notified whatever
                                        // that call returns.
                                        ConfigUtils.writeAddConfigAndEncrypt(ChangePassword.this, ((MyApplication)getApplication()).getUserPass(), pas1);
                                        DBEngine.getInstance(ChangePassword.this).addConfigChanged();

                                        ((MyApplication)getApplication()).setRealPass(pas1);

                                        Toast.makeText(ChangePassword.this, getResources().getString(R.string.passchanged), Toast.LENGTH_LONG).show();

                                    }else{

                                        Toast.makeText(ChangePassword.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();

                                    }

                                    // Any non-null reply closes the screen, whereas a null reply
                                    // leaves it open after the error toast.
                                    finish();

                                }

                            }
                        });

                    } catch (Exception e) {

                        // An exception from the request or the config update shows the generic
                        // error and closes the screen.
                        e.printStackTrace();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dg.dismiss();

                                Toast.makeText(ChangePassword.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();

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
