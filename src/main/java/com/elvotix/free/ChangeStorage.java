/*
 * Lets the user pick which writable storage location holds the app's hidden files, then moves them
 * there. onCreate gathers the storage locations, drops the ones that cannot be written, and closes
 * the screen if fewer than two are left. It fills up to four rows with free space, marks the
 * current location, and makes every other row tappable; a tap stores that location in addStorage.
 * The confirm button asks for confirmation, then runs a worker thread that copies the data,
 * rewrites the encrypted config with the new path, updates the application, deletes the old
 * folders and reports back on the UI thread through the shared dg dialog.
 */
package com.elvotix.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotix.free.utils.ConfigUtils;
import com.elvotix.free.utils.FileBasic;

import java.io.File;
import java.util.ArrayList;

public class ChangeStorage extends Activity {


    /**
     * Created once in onCreate from the bundled font asset and applied to the nine row labels.
     */
    protected Typeface typeface;
    /**
     * Writable storage locations after filtering in onCreate; indexes 0 to 3 map to the four rows
     * on screen, and click handlers read them later by fixed index.
     */
    private ArrayList<Storage> pathes;
    /**
     * Location chosen by the last row tap; it stays null until a row is tapped, and the confirm
     * button refuses to go on while it is null. The worker thread reads it too.
     */
    private File addStorage = null;
    /**
     * Progress dialog created in the OK handler on the UI thread; every outcome of the worker
     * thread dismisses it through runOnUiThread.
     */
    private ProgressDialog dg;

    /**
     * Shown when the tapped location is not permanent; it only informs, since the caller still
     * sets addStorage, and OK just closes it.
     */
    private void showWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.storate_warning_message);
        builder.setTitle(R.string.warning);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dial = builder.create();
        dial.show();
    }

    /**
     * Resets all four row icons to ic_card_p so that only the row tapped next gets ic_card_a; the
     * hidden third and fourth rows are reset as well.
     */
    private void disableAll() {


        ImageView ima;

        ima = (ImageView) findViewById(R.id.imageView2);
        ima.setImageResource(R.drawable.ic_card_p);

        ima = (ImageView) findViewById(R.id.imageView3);
        ima.setImageResource(R.drawable.ic_card_p);

        ima = (ImageView) findViewById(R.id.ImageView02);
        ima.setImageResource(R.drawable.ic_card_p);

        ima = (ImageView) findViewById(R.id.ImageView03);
        ima.setImageResource(R.drawable.ic_card_p);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.registration1);

        typeface = Typeface.createFromAsset(getAssets(), "roboto.ttf");

        final TextView txt1 = (TextView) findViewById(R.id.TextView01);
        final TextView txt2 = (TextView) findViewById(R.id.TextView02);
        final TextView txt3 = (TextView) findViewById(R.id.TextView03);
        final TextView txt4 = (TextView) findViewById(R.id.TextView04);
        final TextView txt5 = (TextView) findViewById(R.id.TextView05);
        final TextView txt6 = (TextView) findViewById(R.id.textView2);
        final TextView txt7 = (TextView) findViewById(R.id.textView3);
        final TextView txt8 = (TextView) findViewById(R.id.textView4);
        final TextView txt9 = (TextView) findViewById(R.id.textView5);

        txt1.setTypeface(typeface);
        txt2.setTypeface(typeface);
        txt3.setTypeface(typeface);
        txt4.setTypeface(typeface);
        txt5.setTypeface(typeface);
        txt6.setTypeface(typeface);
        txt7.setTypeface(typeface);
        txt8.setTypeface(typeface);
        txt9.setTypeface(typeface);

        // Each entry carries a File and an isPermanent flag, both used by the row click handlers.
        pathes = FileBasic.getAllStorageLocations(this);

        Log.w("Current path:", ((MyApplication) getApplication()).getPathToFiles());

        // After a removal, i is stepped back so the element that moved into slot i is checked too;
        // for [A, B, C] with B unwritable, B is removed at i=1, i becomes 0, then 1 again and C is
        // checked.
        for (int i = 0; i < pathes.size(); i++) {
            Log.w("Path " + i + ":", pathes.get(i).file.getAbsolutePath());

            if (!FileBasic.canWriteDir(pathes.get(i).file)) {
                pathes.remove(i);
                i--;
            }
        }

        // With fewer than two writable locations there is nothing to switch to; returning right
        // after finish also keeps the code below from reading indexes 0 and 1 of a short list.
        if (pathes.size() < 2) {
            FileBasic.getAllStorageLocations(this);
            finish();
            return;
        }

        ((TextView) findViewById(R.id.textView4)).setText(getResources()
                .getString(R.string.free_space) + " "
                + FileBasic.calcSpace(pathes.get(0).file.getFreeSpace()));
        ((TextView) findViewById(R.id.textView5)).setText(getResources()
                .getString(R.string.free_space) + " "
                + FileBasic.calcSpace(pathes.get(1).file.getFreeSpace()));

        // The row whose absolute path equals the application's current path is labelled as the
        // current storage and gets no click listener, so it can never be chosen; the match is an
        // exact string comparison.
        if (pathes.get(0).file.getAbsolutePath().equals(((MyApplication) getApplication()).getPathToFiles())) {
            ((TextView) findViewById(R.id.textView2)).setText(getResources().getString(R.string.cstorage));
        } else {
            ImageView img = (ImageView) findViewById(R.id.imageView2);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Icons are reset before this row is highlighted, so any earlier choice loses
                    // its active icon.
                    disableAll();
                    ((ImageView) findViewById(R.id.imageView2))
                            .setImageResource(R.drawable.ic_card_a);

                    // A non-permanent location only triggers the warning; the selection below
                    // still happens.
                    if (!pathes.get(0).isPermanent) {
                        showWarningDialog();
                    }
                    addStorage = pathes.get(0).file;
                }
            });
        }

        // Same handling as the first row, for index 1.
        if (pathes.get(1).file.getAbsolutePath().equals(((MyApplication) getApplication()).getPathToFiles())) {
            ((TextView) findViewById(R.id.textView3)).setText(getResources().getString(R.string.cstorage));
        } else {
            ImageView img = (ImageView) findViewById(R.id.imageView3);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    disableAll();
                    ((ImageView) findViewById(R.id.imageView3))
                            .setImageResource(R.drawable.ic_card_a);
                    if (!pathes.get(1).isPermanent) {
                        showWarningDialog();
                    }
                    addStorage = pathes.get(1).file;
                }
            });
        }


        // The third row is laid out but hidden until a third writable location exists; here
        // TextView03 shows its free space and TextView02 its current-storage label.
        if (pathes.size() > 2) {
            ((LinearLayout) findViewById(R.id.st3)).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.TextView03)).setText(getResources()
                    .getString(R.string.free_space)
                    + " "
                    + FileBasic.calcSpace(pathes.get(2).file.getFreeSpace()));

            if (pathes.get(2).file.getAbsolutePath().equals(((MyApplication) getApplication()).getPathToFiles())) {
                ((TextView) findViewById(R.id.TextView02)).setText(getResources()
                        .getString(R.string.cstorage));
            } else {
                ImageView img = (ImageView) findViewById(R.id.ImageView02);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        disableAll();
                        ((ImageView) findViewById(R.id.ImageView02))
                                .setImageResource(R.drawable.ic_card_a);
                        if (!pathes.get(2).isPermanent) {
                            showWarningDialog();
                        }
                        addStorage = pathes.get(2).file;
                    }
                });
            }
        }

        // Fourth row, shown only for a fourth location; TextView05 takes the free space and
        // TextView04 the current-storage label.
        if (pathes.size() > 3) {
            ((LinearLayout) findViewById(R.id.st4)).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.TextView05)).setText(getResources()
                    .getString(R.string.free_space)
                    + " "
                    + FileBasic.calcSpace(pathes.get(3).file.getFreeSpace()));

            if (pathes.get(3).file.getAbsolutePath().equals(((MyApplication) getApplication()).getPathToFiles())) {
                ((TextView) findViewById(R.id.TextView04)).setText(getResources()
                        .getString(R.string.cstorage));
            } else {
                ImageView img = (ImageView) findViewById(R.id.ImageView03);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        disableAll();
                        ((ImageView) findViewById(R.id.ImageView03))
                                .setImageResource(R.drawable.ic_card_a);
                        if (!pathes.get(3).isPermanent) {
                            showWarningDialog();
                        }
                        addStorage = pathes.get(3).file;
                    }
                });
            }


        }


        // Confirm button: checks a selection, then asks before starting the move.
        ImageView img = (ImageView) findViewById(R.id.ImageView01);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Save settings and finish
                if (addStorage == null) {
                    // Nothing has been tapped yet, so only a hint is shown and no dialog opens.
                    Toast.makeText(ChangeStorage.this, getResources()
                            .getString(R.string.pleasechoose), Toast.LENGTH_LONG)
                            .show();
                } else {

                    // The current location is read from the application at click time, so it names
                    // the folder the data is copied from.
                    final File cStorage = new File(
                            ((MyApplication) getApplication()).getPathToFiles());

                    String message = getResources()
                            .getString(R.string.move_files_to_storage);
                    // The message template holds {CSS} for the current storage's free space and
                    // {NSS} for the target's; each placeholder is replaced with the text from
                    // FileBasic.calcSpace.
                    message = message.replace("{CSS}",
                            FileBasic.calcSpace(cStorage.getFreeSpace()));
                    message = message.replace("{NSS}",
                            FileBasic.calcSpace(addStorage.getFreeSpace()));

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ChangeStorage.this);
                    builder.setMessage(message)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {


                                            // Created on the UI thread before the worker starts,
                                            // so the worker can rely on dg being set when it
                                            // dismisses it.
                                            dg = ProgressDialog.show(ChangeStorage.this,
                                                    "", getResources().getString(
                                                            R.string.changing_storage));
                                            dg.show();


                                            // Copying can take long, so it runs off the UI thread;
                                            // every UI change from inside goes back through
                                            // runOnUiThread.
                                            Thread t1 = new Thread() {
                                                public void run() {

                                                    try {


                                                        // The target gets the same layout as the source: a
                                                        // .hideme folder holding data and cache. The cache
                                                        // folder is created empty and nothing is copied into
                                                        // it.
                                                        File rightPath = new File(addStorage,
                                                                ".hideme");

                                                        File dataPath = new File(rightPath, "data");
                                                        dataPath.mkdirs();

                                                        File cachePath = new File(rightPath,
                                                                "cache");
                                                        cachePath.mkdirs();

                                                        // Copies the current .hideme/data into the new data
                                                        // folder.
                                                        FileBasic.copyDirectory(new File(cStorage,
                                                                        ".hideme/data"),
                                                                dataPath);

                                                        // data_fake is optional; it is copied and later
                                                        // deleted only when it exists in the current
                                                        // storage.
                                                        File currentFakeDataPath = new File(cStorage,
                                                                ".hideme/data_fake");

                                                        if (currentFakeDataPath.exists()) {
                                                            File fakeDataPath = new File(rightPath,
                                                                    "data_fake");
                                                            fakeDataPath.mkdirs();

                                                            FileBasic.copyDirectory(
                                                                    currentFakeDataPath,
                                                                    fakeDataPath);
                                                        }


                                                        // An empty result means the config could not be
                                                        // read, and the else branch reports an error without
                                                        // touching any files.
                                                        String data = ConfigUtils
                                                                .readConfigAndDecrypt(ChangeStorage.this);


                                                        if (!data.equals("")) {
                                                            PersistData pd = PersistData
                                                                    .fromJSON(data);
                                                            // Only pathToFiles changes in the decoded config
                                                            // before it is encrypted and written back.
                                                            pd.pathToFiles = addStorage
                                                                    .getAbsolutePath();

                                                            // The application path changes and the old folders
                                                            // are deleted only after the new config is written,
                                                            // so a failed write leaves the old copy in place
                                                            // while the copied files stay on the target.
                                                            if (ConfigUtils
                                                                    .writeConfigAndEncrypt(
                                                                            ChangeStorage.this,
                                                                            pd.toJSON())) {
                                                                ((MyApplication) getApplication())
                                                                        .setPathToFiles(
                                                                                addStorage
                                                                                        .getAbsolutePath());

                                                                // Old data and cache are removed only after the
                                                                // config already points at the new location.
                                                                FileBasic.delete(new File(
                                                                        cStorage,
                                                                        ".hideme/data"));
                                                                FileBasic.delete(new File(
                                                                        cStorage,
                                                                        ".hideme/cache"));

                                                                if (currentFakeDataPath.exists()) {
                                                                    FileBasic
                                                                            .delete(currentFakeDataPath);
                                                                }

                                                                // Queues the main config file as an added file so
                                                                // the backup service sees the change.
                                                                DBEngine.getInstance(ChangeStorage.this).mainConfigChanged();

                                                                // Keeps the progress dialog on screen one more
                                                                // second before success is reported.
                                                                Thread.sleep(1000);

                                                                // Only the success path finishes the activity; the
                                                                // error paths leave the screen open so another
                                                                // location can be chosen.
                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        dg.dismiss();
                                                                        Toast.makeText(
                                                                                ChangeStorage.this,
                                                                                getResources()
                                                                                        .getString(
                                                                                                R.string.storage_moved),
                                                                                Toast.LENGTH_LONG)
                                                                                .show();
                                                                        finish();
                                                                    }
                                                                });

                                                            } else {
                                                                // Config write failed: the dialog closes with an
                                                                // error and the app keeps its old path.
                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        dg.dismiss();
                                                                        Toast.makeText(
                                                                                ChangeStorage.this,
                                                                                getResources()
                                                                                        .getString(
                                                                                                R.string.someerror),
                                                                                Toast.LENGTH_LONG)
                                                                                .show();
                                                                    }
                                                                });
                                                            }
                                                        } else {
                                                            runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    dg.dismiss();
                                                                    Toast.makeText(
                                                                            ChangeStorage.this,
                                                                            getResources()
                                                                                    .getString(
                                                                                            R.string.someerror),
                                                                            Toast.LENGTH_LONG)
                                                                            .show();
                                                                }
                                                            });
                                                        }
                                                    } catch (Exception e) {
                                                        // Any exception from copying, config parsing or the
                                                        // sleep ends here; files already copied to the
                                                        // target are left as they are.
                                                        e.printStackTrace();
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                dg.dismiss();
                                                                Toast.makeText(ChangeStorage.this,
                                                                        getResources().getString(
                                                                                R.string.someerror),
                                                                        Toast.LENGTH_LONG)
                                                                        .show();
                                                            }
                                                        });


                                                    }

                                                }
                                            };
                                            t1.start();

                                        }
                                    })
                            .setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        // Does nothing; the dialog closes on the button press and
                                        // the chosen row stays selected.
                                        public void onClick(DialogInterface dialog,
                                                            int id) {

                                        }
                                    });
                    builder.create().show();
                }
            }
        });

    }
}
