/*
 * Hosts the settings screen as a preference fragment, tints the status and action bars with the
 * theme color, and moves the APK files when the backup folder changes. A new folder comes either
 * from FolderPickerFragment through onFolderSelected, or from the system folder-tree picker
 * through the fragment's onActivityResult. Both paths store the new directory and then call
 * moveApps. MoveAppsTask copies each APK into the new place, through the stored tree URI when
 * there is one on Lollipop and above or as plain files otherwise. It deletes each source after its
 * copy and shows progress. At the end it either lists the failures or starts a backup into the new
 * folder and updates the static folder preference's summary.
 */
package us.renmeto.appbackup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import us.lanlelin.ColorChooserFragment;
import us.lanlelin.FolderPickerFragment;
import us.lanlelin.backup.ThemeSettingsFragment;
import us.lanlelin.prefs.AppPreferences;
import us.lanlelin.prefs.DeviceHelper;

public class SettingsActivity extends AppCompatActivity implements FolderPickerFragment.FolderSelectedListener {


    /**
     * Built again on each applyThemeColor call on KitKat and above.
     */
    private SystemBarTintManager tintManager;
    ActionBar actionBar;
    /**
     * Created in the task's onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A preference that does not parse leaves 0, which selects the light theme. Any other
        // number selects the dark theme.
        int baseTheme = 0;
        try {
             baseTheme = Integer.parseInt(AppPreferences.getBaseTheme());
        }catch (NumberFormatException e){

        }
        if(baseTheme==0){
            // The theme is set before super.onCreate and setContentView so the layout is inflated
            // with it.
            setTheme(R.style.AppTheme_Orange_Light);
        } else {
            setTheme(R.style.AppTheme_Orange);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // The ad is loaded only when the "proversion" flag is false; otherwise adView stays null.
        if(!AppPreferences.getBooleanPreference("proversion",false)){
            adView = (AdView) findViewById(R.id.ad);

            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad

            adView.loadAd(adRequest);
        }

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Must follow getSupportActionBar, because applyThemeColor sets the action bar's
        // background.
        applyThemeColor(AppPreferences.getThemeColor(this));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new SettingsFragment())
                .commit();
    }


    
    /**
     * On a pick, it stores the position and color, updates the shared MainActivity.themeColor,
     * retints the bars, and gives the dialog library's positive, neutral and negative buttons the
     * color. It then broadcasts "theme_color_changed" with the color in the "color" extra.
     */
    public final void showColorPicker() {
        Theme theme = MainActivity.isDarkTheme() ? Theme.DARK : Theme.LIGHT;

        ColorChooserFragment colorDialog = new ColorChooserFragment();
        colorDialog.showChooser(this 
                , AppPreferences.getThemeColorPosition(), new ColorChooserFragment.ColorSelectedListener() {
                    @Override
                    public void onColorSelected(int position, int color) {
                        MainActivity.themeColor = color;
                        AppPreferences.setThemeColorPosition(position);
                        AppPreferences.setThemeColor(color);
                        applyThemeColor(color);
                        ThemeSingleton.get().positiveColor = ColorStateList.valueOf(color);
                        ThemeSingleton.get().neutralColor = ColorStateList.valueOf(color);
                        ThemeSingleton.get().negativeColor = ColorStateList.valueOf(color);
                        sendBroadcast(new Intent("theme_color_changed").putExtra("color", color));
                    }
                }, theme);

    }
    
    /**
     * Has the same body as showColorPicker. It reads and writes the same theme-color preferences
     * and sends the same broadcast.
     */
    public final void showAccentColorPicker() {
        Theme theme = MainActivity.isDarkTheme() ? Theme.DARK : Theme.LIGHT;

        ColorChooserFragment colorDialog = new ColorChooserFragment();
        colorDialog.showChooser(this 
                , AppPreferences.getThemeColorPosition(), new ColorChooserFragment.ColorSelectedListener() {
                    @Override
                    public void onColorSelected(int position, int color) {
                        MainActivity.themeColor = color;
                        AppPreferences.setThemeColorPosition(position);
                        AppPreferences.setThemeColor(color);
                        applyThemeColor(color);
                        ThemeSingleton.get().positiveColor = ColorStateList.valueOf(color);
                        ThemeSingleton.get().neutralColor = ColorStateList.valueOf(color);
                        ThemeSingleton.get().negativeColor = ColorStateList.valueOf(color);
                        sendBroadcast(new Intent("theme_color_changed").putExtra("color", color));
                    }
                }, theme);

    }

      /* Tints the status bar and the action bar with the theme color */
    public final void applyThemeColor(int themeColor) {

        if (DeviceHelper.isKitKatOrAbove()) {
            tintManager = new SystemBarTintManager(this);

            if (AppPreferences.isTintedStatusBar()) {
                tintManager.setStatusBarTintEnabled(true);
            } else tintManager.setStatusBarTintEnabled(false);

            // Without a solid action bar, the status bar takes the theme's background color. With
            // one, it takes the theme color.
            if (!AppPreferences.isSolidActionBar()) {
                if (MainActivity.isDarkTheme()) {
                    tintManager.setStatusBarTintResource(R.color.background_material_dark);
                } else {
                    tintManager.setStatusBarTintResource(R.color.background_material_light);
                }
            } else {
                tintManager.setStatusBarTintColor(themeColor);
            }

        }

        // This part runs on every version, so actionBar must already be set.
        if (AppPreferences.isSolidActionBar()) {
            actionBar.setBackgroundDrawable(new ColorDrawable(themeColor));
        } else {
            if (MainActivity.isDarkTheme()) {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.black_background));
            } else {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_background));
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed, so it pops nested settings pages before
        // leaving. super still runs afterwards.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // With an empty back stack the activity closes. Popping the last entry returns to the main
        // settings list, so its title is set again.
        int count = getSupportFragmentManager().getBackStackEntryCount();

        if (count == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
            if (count == 1) {
                setTitle(R.string.action_settings);
            }
        }

    }

    @Override
    public final void onFolderSelected(File path) {

        // A missing path becomes "" so the comparison below works. Picking the same folder,
        // ignoring case, does nothing.
        String oldPath = AppPreferences.getBackupDirectory(this);
        if (oldPath == null) oldPath = "";
        if (!oldPath.equalsIgnoreCase(path.getAbsolutePath())) {

            // The new path is stored and the files moved only when the folder is writable.
            // Otherwise an error dialog is shown and the old path is kept.
            if (path.canWrite()) {
                AppPreferences.setBackupDirectory(path.getAbsolutePath(), this);
                moveApps(oldPath, path.getAbsolutePath());
            } else {
                AppBackup.showPathErrorDialog(path.getAbsolutePath(), this);
            }

        }

    }

    protected final void moveApps(String oldPath, String newPath) {
        // On Honeycomb and above the task runs on the shared thread pool. Older versions use
        // execute.
        if (DeviceHelper.isHoneycombOrAbove()) {
            new MoveAppsTask(oldPath, newPath).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new MoveAppsTask(oldPath, newPath).execute();
        }
    }

    private final class MoveAppsTask extends AsyncTask<Void, Integer, Void> {
        String oldPath = "";
        String newPath = "";
        /**
         * Names of files that failed to move, each followed by a newline, shown to the user when
         * failureCount is above zero.
         */
        String failedNames;
        int failureCount;

        public MoveAppsTask(String oldPath, String newPath) {
            this.oldPath = oldPath;
            this.newPath = newPath;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SettingsActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("Please Wait");
            progressDialog.setMessage("Moving Apps");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reset at the start of each run.
            failedNames = "";
            failureCount = 0;
            File oldFolder = new File(oldPath);
            // A missing or unlistable old folder moves nothing and leaves failureCount at 0, so
            // onPostExecute still starts a backup into the new path.
            if (!oldFolder.exists())
                return null;
            File[] files = oldFolder.listFiles();

            if (files == null) return null;
            int total = files.length;
            int count = 0;
            for (File file : Arrays.asList(files)) {
                if (!file.isDirectory()) {

                    // The lowercased name only has to contain ".apk", so for example "App.APK.bak"
                    // is moved too.
                    if (file.getName().toLowerCase().contains(".apk")) {


                        // A stored tree URI on Lollipop and above means the destination is written
                        // through the document provider. Otherwise the plain file path newPath is
                        // used.
                        if (DeviceHelper.isLollipopOrAbove() && AppPreferences.getBackupUri(SettingsActivity.this) != null) {
                            Uri uriTree = AppPreferences.getBackupUri(SettingsActivity.this);

                            String name = file.getName();

                            DocumentFile documentFile = DocumentFile.fromTreeUri(SettingsActivity.this, uriTree);
                            // createFile can return null. The getUri call below then throws a
                            // NullPointerException, which the last catch records as a failure, and
                            // the source is kept.
                            DocumentFile newDocument = documentFile.createFile("application/vnd.android.package-archive", name);

                            try (ParcelFileDescriptor descriptor = SettingsActivity.this
                                        .getContentResolver()
                                        .openFileDescriptor(newDocument.getUri(), "w");
                                    FileInputStream inputStream = new FileInputStream(file);
                                    FileOutputStream fileOutputStream = new FileOutputStream(
                                        descriptor.getFileDescriptor())) {

                                Log.e("new", "app saved as " + file.getName());
                                // copy the apk into the new document
                                FileChannel source = inputStream
                                        .getChannel();
                                FileChannel destination = fileOutputStream
                                        .getChannel();
                                // Copies source.size() bytes starting at position 0 of the new
                                // document.
                                destination.transferFrom(source, 0,
                                        source.size());
                                inputStream.close();
                                fileOutputStream.close();
                                descriptor.close();
                                source.close();
                                destination.close();
                                // The source is deleted only after the copy and every close have
                                // finished. An exception earlier leaves the original in place and
                                // records its name, and the try closes what was opened.
                                file.delete();

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                String s = file.getName();
                                failedNames = failedNames.concat(s);
                                failedNames = failedNames.concat("\n");
                                failureCount++;
                            } catch (IOException e) {
                                e.printStackTrace();
                                String s = file.getName();
                                failedNames = failedNames.concat(s);
                                failedNames = failedNames.concat("\n");
                                failureCount++;
                            } catch (NullPointerException ex) {
                                String s = file.getName();
                                failedNames = failedNames.concat(s);
                                failedNames = failedNames.concat("\n");
                                failureCount++;
                            }
                        } else {
                            File destinationDirectory = new File(newPath);
                            File newFile = new File(destinationDirectory,
                                    file.getName());

                            try {
                                // Missing destination folders are created. If that fails, an
                                // IOException is thrown, the source is kept and the name is
                                // recorded.
                                File parentDir = newFile.getParentFile();
                                if (parentDir != null) {
                                    if (!parentDir.exists()) {
                                        if (!parentDir.mkdirs()) {
                                            throw new IOException("Cannot create dir " + parentDir.getAbsolutePath());
                                        }
                                    }
                                }
                                //copy files; both are closed, on an error too, before the source goes

                                try (FileInputStream inputStream = new FileInputStream(file);
                                     FileOutputStream outputStream = new FileOutputStream(newFile)) {
                                    FileChannel source = inputStream
                                            .getChannel();

                                    FileChannel destination = outputStream
                                            .getChannel();

                                    destination.transferFrom(source, 0,
                                            source.size());
                                }

                                // Reached only after the inner try has closed both streams, so the
                                // source goes only after a complete copy.
                                file.delete();

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                String s = file.getName();
                                failedNames = failedNames.concat(s);
                                failedNames = failedNames.concat("\n");
                                failureCount++;
                            } catch (IOException e) {
                                e.printStackTrace();
                                String s = file.getName();
                                failedNames = failedNames.concat(s);
                                failedNames = failedNames.concat("\n");
                                failureCount++;
                            } catch (NullPointerException ex) {
                                String s = file.getName();
                                failedNames = failedNames.concat(s);
                                failedNames = failedNames.concat("\n");
                                failureCount++;
                            }
                        }
                    }

                    // Counts every non-folder entry, APK or not, while total also counts folders.
                    // With 4 entries of which 1 is a folder, progress ends at 25, 50, 75.
                    count++;
                    publishProgress(count * 100 / total);
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // After a failure the new path stays stored. Only a run with no failures starts the
            // backup and updates the folder summary.
            progressDialog.dismiss();
            if (failureCount > 0) {
                AppBackup.showMoveFailedDialog(failedNames, SettingsActivity.this);
            } else {
                AppBackup.startBackup(newPath, SettingsActivity.this);
                SettingsFragment.scanPathPreference.setSummary(newPath);
            }

        }

        protected void onProgressUpdate(Integer... progress) {
            // Sets the horizontal bar to the percentage sent by publishProgress.
            progressDialog.setProgress(progress[0]);
        }

    }


    /**
     * The main settings list. It handles the schedule change, the suggestion checkbox, the theme
     * page and the backup-folder pickers.
     */
    public static final class SettingsFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        private CheckBoxPreference autoPreference;
        private ListPreference maxPreference;
        private CheckBoxPreference overridePreference;
        private CheckBoxPreference showSystemAppsPreference;
        private CheckBoxPreference suggestPreference;
        private Preference themePreference;
        ListPreference schedulePreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            activity = this.getActivity();
            activity.setTitle(R.string.action_settings);
            PreferenceScreen screen = getPreferenceScreen();

            showSystemAppsPreference = (CheckBoxPreference) screen.findPreference("show_system_apps");
            showSystemAppsPreference.setChecked(showSystemAppsPreference.isChecked());

            schedulePreference = (ListPreference) findPreference("schedule");
            // Whatever the pro flag, the next lines disable the schedule preference and attach
            // this listener to it.
            if(AppPreferences.getBooleanPreference("proversion",false)){
                schedulePreference.setOnPreferenceChangeListener(this);
            }
            schedulePreference.setEnabled(false);
            schedulePreference.setOnPreferenceChangeListener(this);


            maxPreference = (ListPreference) screen.findPreference("max");
            overridePreference = (CheckBoxPreference) screen.findPreference("override");
            autoPreference = (CheckBoxPreference) screen.findPreference("auto");
            autoPreference.setChecked(autoPreference.isChecked());

            // The checkbox mirrors "check_app2sd" in the private "notify" preferences, which
            // defaults to true. onPreferenceClick writes it back.
            boolean suggest = getActivity().getSharedPreferences("notify", Context.MODE_PRIVATE).getBoolean("check_app2sd", true);
            suggestPreference = (CheckBoxPreference) screen.findPreference("suggest");
            suggestPreference.setChecked(suggest);

            // Kept in a static field so MoveAppsTask.onPostExecute can update its summary after a
            // move.
            scanPathPreference = screen.findPreference("scanpath");
            scanPathPreference.setSummary(AppPreferences.getBackupDirectory(activity));
            scanPathPreference.setOnPreferenceClickListener(this);
            suggestPreference.setOnPreferenceClickListener(this);

            themePreference = screen.findPreference("theme");
            themePreference.setOnPreferenceClickListener(this);

           
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean returnValue = true;

            if(preference == schedulePreference){
                // The value arrives as a string. 0 only cancels. 1, 2 and 3 cancel and then
                // schedule every 1, 7 or 30 days. Cancelling first leaves a single schedule. Other
                // numbers change nothing but the value is still accepted.
                int schedule = Integer.valueOf((String) newValue);


                if(schedule==0){
                    Log.e("1","cache 1 day");
                    AppBackup.cancelAutoBackup(activity);
                } else if(schedule==1){
                    Log.e("1","cache 1 day");
                    AppBackup.cancelAutoBackup(activity);
                    AppBackup.scheduleAutoBackup(1, activity);
                } else if(schedule==2){
                    AppBackup.cancelAutoBackup(activity);
                    AppBackup.scheduleAutoBackup(7,activity);
                } else if(schedule==3){
                    AppBackup.cancelAutoBackup(activity);
                    AppBackup.scheduleAutoBackup(30, activity);
                }

            } else {
                // Returning false rejects the change for every preference other than the schedule.
                returnValue = false;
            }


            return returnValue;
        }


        public boolean onPreferenceClick(Preference preference) {
            // Returns true only for the suggestion checkbox. The theme and folder clicks return
            // false.
            boolean returnValue = false;

            if (preference == suggestPreference) {
                boolean isChecked = suggestPreference.isChecked();
                SharedPreferences.Editor prefsPrivateEditor = activity.getSharedPreferences("notify", Context.MODE_PRIVATE).edit();
                prefsPrivateEditor.putBoolean("check_app2sd", isChecked);
                prefsPrivateEditor.commit();
                returnValue = true;
            } else if (preference == themePreference) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new ThemeSettingsFragment())
                        .addToBackStack(null)
                        .commit();
            } else if (preference == scanPathPreference) {
                // Below Lollipop the in-app folder picker reports back through onFolderSelected.
                // On Lollipop and above, where the KitKat check also holds, the system folder-tree
                // picker is started with request code 42.
                if (!DeviceHelper.isLollipopOrAbove()) {
                    FolderPickerFragment folderPickerFragment = new FolderPickerFragment();
                    folderPickerFragment.show(activity.getFragmentManager(), "FOLDER_SELECTOR");
                } else if (DeviceHelper.isKitKatOrAbove()) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 42);
                }

            }



            return returnValue;
        }


        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // 42 matches the request code given to startActivityForResult.
            if (requestCode == 42 && resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();

                // Keeps only the read and write grant bits from the result and makes them
                // persistable, so the tree URI still works after a restart.
                final int takeFlags = data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.getContentResolver().takePersistableUriPermission(uri, takeFlags);

                String fullPath = "";

                System.out.println(fullPath);

                // the part after the colon is the folder below the storage root
                String treeId = uri.getLastPathSegment();
                // For example, "primary:Backups/Apps" gives "Backups/Apps". "primary:" splits into
                // a single part, which gives "".
                String[] treeIdParts = treeId.split(":");
                String folderBelowRoot;
                if (treeIdParts == null || treeIdParts.length == 1) {
                    folderBelowRoot = "";
                } else {
                    folderBelowRoot = treeIdParts[1];
                }
                System.out.println(folderBelowRoot);

                DocumentFile documentTree = DocumentFile.fromTreeUri(activity, uri);

                if (documentTree == null) {
                    Toast.makeText(activity, "Invalid Path Selected", Toast.LENGTH_LONG).show();
                }
                String path = documentTree.getName();

                System.out.println(path);

                String searchLocation;


                // For the external storage provider, the root is the external storage when it holds
                // the first MediaStore file, or else that file's folder. A null or empty cursor
                // leaves "", which gives a full path like "/Backups/Apps".
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    String[] projection = {MediaStore.Files.FileColumns.DATA};
                    Cursor cursor = activity.getContentResolver().query(
                            MediaStore.Files.getContentUri("external"), projection, null,
                            null, null);
                    if (cursor != null) {
                        String rootPath = "";

                        if (cursor.moveToFirst()) {

                            String contentPath = cursor.getString(0);
                            if (contentPath != null) {
                                File cFile = new File(contentPath);
                                String newPath = cFile.getParent();
                                // the file may lie in any folder below the storage's root
                                String storagePath = Environment.getExternalStorageDirectory().getPath();
                                // A file under the external storage directory makes that directory
                                // the root. Otherwise the file's own folder is the root.
                                if (contentPath.startsWith(storagePath + File.separator))
                                    newPath = storagePath;
                                if (newPath != null) {
                                    rootPath = (new File(newPath)).getAbsolutePath();
                                }
                            }

                        }
                        cursor.close();

                        searchLocation = rootPath;
                    } else {
                        searchLocation = "";
                    }
                } else {
                    // Any other provider uses the external storage directory as the root.
                    searchLocation = Environment.getExternalStorageDirectory().toString();
                }

                if (searchLocation == null)
                    searchLocation = Environment.getExternalStorageDirectory().toString();
                // Avoids a doubled separator. "/storage/emulated/0" and "Backups/Apps" join as
                // "/storage/emulated/0/Backups/Apps".
                if (searchLocation.endsWith(File.separator)) {
                    fullPath = searchLocation + folderBelowRoot;
                } else {
                    fullPath = searchLocation + File.separator + folderBelowRoot;
                }

                String oldPath = AppPreferences.getBackupDirectory(activity);
                if (oldPath == null) oldPath = "";


               
                if (fullPath != null) {
                    // A path equal to the stored one, ignoring case, does nothing.
                    if (!fullPath.equalsIgnoreCase(oldPath)) {
                        System.out.println(documentTree.exists() + "" + documentTree.canWrite() + "" + documentTree.isDirectory());
                        // Both the path and the URI are stored only for a writable folder that
                        // exists. Storing the URI makes MoveAppsTask take the document-provider
                        // branch.
                        if (documentTree.exists() && documentTree.canWrite()
                                && documentTree.isDirectory()) {
                            AppPreferences.setBackupDirectory(fullPath, activity);
                            AppPreferences.setBackupUri(uri, activity);

                            ((SettingsActivity) activity).moveApps(oldPath, fullPath);
                        } else {
                            AppBackup.showPathErrorDialog(fullPath, activity);
                        }
                    }
                } else
                    Toast.makeText(activity, "Invalid Path Selected", Toast.LENGTH_LONG).show();

            }
        }



        /**
         * Set in onCreate and used by the click and result handlers.
         */
        Activity activity;
        /**
         * Static so the activity's task can reach it. It holds the preference of the last
         * SettingsFragment created.
         */
        private static Preference scanPathPreference;
    }

    
    /**
     * Assigned only when the pro flag is false.
     */
    private AdView adView;
}
