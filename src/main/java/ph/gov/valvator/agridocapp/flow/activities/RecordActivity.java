/*
 * Shows one crop record as a pager. The first page is the record, and a second analyzer page
 * appears once a seed variety is recorded. Clicks from the fragments' buttons and lists are routed
 * to step activities, PDFs or external apps. The crop is loaded in onCreate from the id in the
 * intent and held in mCrop, which the menu, back and result handlers read, so onCreate must run
 * first. Step activities that report back re-enter through onActivityResult, which rebuilds the
 * adapter or reloads the second page, and the options menu offers edit, typed-confirmation delete,
 * calendar, history and the analyzer, gated by farm ownership.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.SharedElementCallback;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.mikepenz.materialdrawer.holder.StringHolder;

import java.util.ArrayList;
import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.CropAnalyzerFragment;
import ph.gov.valvator.agridocapp.flow.fragments.CropRecordFragment;
import ph.gov.valvator.agridocapp.flow.views.widgets.ColoredSnackbar;
import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

/**
 * Crop Record Activity
 */
public class RecordActivity extends NavDrawerActivity
        implements CropAnalyzerFragment.OnFragmentClickListener, CropRecordFragment.OnFragmentClickListener {

    /**
     * Id for the history item added at runtime in onCreateOptionsMenu; onOptionsItemSelected
     * compares it with the ids from the menu resource.
     */
    private static final int MENU_ITEM_HISTORY = 44;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private ViewPager mViewPager;
    private ActionBar mActionBar;
    private Crop mCrop;
    private AlertDialog mRadioDialog;
    /**
     * When true, back only finishes this activity instead of starting CropActivity; it is set by
     * the "backOnBack" extra or when the analyzer page is opened directly.
     */
    private boolean backOnBack=false;

    /**
     * A seed selection result rebuilds the whole pager, while a REQUEST_CROP_EST result only
     * reloads the second page.
     */
    private static final int REQUEST_SEED_SELECTION = 4444;
    private static final int REQUEST_CROP_EST = 44444;

    public RecordActivity() {

    }

    /**
     * Starts a step activity with a shared-element transition from the tapped button, passing the
     * crop id and the button's tag as the "image" extra, which RecordTransitionActivity reads as a
     * drawable id, so the view's tag must hold an Integer. Seed selection, crop establishment and
     * harvest management are started for a result; harvest management uses REQUEST_CROP_EST, so
     * returning from it also reloads the second page. Other steps return nothing here, and below
     * Jelly Bean the transition bundle is dropped.
     */
    @SuppressLint("RestrictedApi")
    private void callRecordActivity(View view, Class cls) {
        Intent intent = new Intent(RecordActivity.this, cls);
        intent.putExtra(getString(R.string.TAG_CROP), mCrop.getId());
        intent.putExtra("image", (int) view.getTag());
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(RecordActivity.this, view, "icon");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (cls.equals(SeedSelectionActivity.class)) {
                startActivityForResult(intent, REQUEST_SEED_SELECTION, options.toBundle());
            } else if (cls.equals(CropEstablishmentActivity.class)) {
                startActivityForResult(intent, REQUEST_CROP_EST, options.toBundle());
            } else if (cls.equals(HarvestManagementActivity.class)) {
                startActivityForResult(intent, REQUEST_CROP_EST, options.toBundle());
            } else {
                startActivity(intent, options.toBundle());
            }
        } else {
            if (cls.equals(SeedSelectionActivity.class)) {
                startActivityForResult(intent, REQUEST_SEED_SELECTION);
            } else if (cls.equals(CropEstablishmentActivity.class)) {
                startActivityForResult(intent,REQUEST_CROP_EST);
            } else if (cls.equals(HarvestManagementActivity.class)) {
                startActivityForResult(intent,REQUEST_CROP_EST);
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * Lists the plot's crop history in a single-choice dialog with the current crop preselected;
     * indexOf gives -1 when mCrop is not in the list, which leaves nothing checked. Choosing an
     * entry opens CropHistoryViewActivity for that crop and closes the dialog through
     * mRadioDialog, which is assigned before show so the listener can reach it.
     */
    private void showHistoryDialog() {
        List<Crop> history = mCrop.getHistory();
        List<String> names = new ArrayList<>();
        for (Crop crop: history) {
            names.add(crop.toString());
        }
        final CharSequence[] items = names.toArray(new CharSequence[names.size()]);

        // create a radio list dialog of the plot's history
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordActivity.this);
        builder.setTitle("Plot History");
        builder.setSingleChoiceItems(items,
                history.indexOf(mCrop),
                (dialogInterface, which) -> {
                    Intent intent = new Intent(RecordActivity.this, CropHistoryViewActivity.class);
                    intent.putExtra(getString(R.string.TAG_CROP), history.get(which).getId());
                    startActivity(intent);
                    mRadioDialog.dismiss();
                });
        // create alert dialog
        mRadioDialog = builder.create();
        mRadioDialog.show();
    }

    /**
     * Opens PdfActivity for the given document.
     * @param fileName name of the PDF in the assets' pdf folder
     */
    protected void openPdf(String fileName) {
        Intent i = new Intent(RecordActivity.this, PdfActivity.class);
        i.putExtra("det", fileName);
        // The whole content area is the shared element, under the transition name "card_parent".
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, contentArea, "card_parent");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startActivity(i, options.toBundle());
        } else {
            startActivity(i);
        }
    }

    /**
     * Asks the user to type the plot's farm name before deleting the crop. The positive button's
     * listener is replaced in onShow, so a mismatch shows an error and keeps the dialog open
     * rather than the default dismiss-on-click. On a match the deletion runs in a background task
     * inside one database transaction, and the result is handled back on the UI thread.
     */
    public void deleteWithDialog(final Crop crop) {
        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = getResources().getDimensionPixelOffset(R.dimen.activity_inner_margin);
        lay.setMargins(margin,0,margin,0);

        final EditText text = new EditText(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextInputLayout textInputLayout = new TextInputLayout(RecordActivity.this);
        textInputLayout.setLayoutParams(lay);
        textInputLayout.addView(text);
        layout.addView(textInputLayout);

        final AlertDialog dialog = new AlertDialog.Builder(RecordActivity.this)
                .setMessage(R.string.prompt_delete_crop)
                .setView(layout)
                .setPositiveButton(R.string.action_done, null)
                .setNegativeButton(R.string.action_cancel, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The comparison is exact and case-sensitive, so "north plot" does not
                        // match "North Plot".
                        final String plotName = crop.farm.name;
                        String nameInput = text.getText().toString();
                        if (nameInput.equals(plotName)) {
                            new AsyncTask<Void , Void, Boolean>() {

                                ProgressDialog progressDialog;

                                @Override
                                protected void onPreExecute() {
                                    dialog.dismiss();
                                    progressDialog = new ProgressDialog(RecordActivity.this);
                                    progressDialog.setMessage("Deleting..");
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    super.onPreExecute();
                                }

                                @Override
                                protected Boolean doInBackground(Void... voids) {
                                    // All local changes below commit together; an exception skips
                                    // setTransactionSuccessful, so endTransaction in finally rolls
                                    // them back and the task reports false.
                                    ActiveAndroid.beginTransaction();
                                    try {
                                        List<Crop> childrenList = crop.getChildCrops();

                                        // no parent, at least 1 children
                                        if (crop.parent == null && childrenList.size() >= 1) {
                                            // find first child to be designated as new parent
                                            Crop newParent = childrenList.get(0);
                                            // For a root crop with children, the first child
                                            // becomes the new root and the rest are moved under
                                            // it, so the chain survives the delete; for example,
                                            // root A with children B, C and D leaves B as root
                                            // with C and D under it.
                                            newParent.parent = null;
                                            newParent.save();
                                            childrenList.remove(0);
                                            // assign other children to new parent
                                            for (Crop child : childrenList) {
                                                child.parent = newParent;
                                                child.save();
                                            }
                                        }

                                        //delete operation
                                        crop.delete();
                                        // Removes the remote copy as well, telling the sync layer
                                        // whether a network is available; an exception thrown here
                                        // also rolls back the local changes.
                                        FirestoreSync.getInstance().removeCrop(crop.remoteId, crop.farm.remoteId, NetworkUtils.isNetworkAvailable(RecordActivity.this));
                                        ActiveAndroid.setTransactionSuccessful();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        return false;
                                    } finally {
                                        ActiveAndroid.endTransaction();
                                    }
                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    onDeleteResult(result);
                                    super.onPostExecute(result);
                                }

                                // On success shows a toast, reopens CropActivity for the crop's
                                // farm and finishes every activity in this task's affinity, since
                                // the deleted crop can no longer be shown; on failure only a toast
                                // appears and this screen stays.
                                protected void onDeleteResult(Boolean result) {
                                    progressDialog.dismiss();
                                        if (result) {
                                            Toast.makeText(RecordActivity.this, String.format("%s %s.", crop.name, RecordActivity.this.getResources().getString(R.string.prompt_deleted)), Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent(RecordActivity.this, CropActivity.class);
                                            //tell the activity to load farm from database
                                            intent.putExtra(RecordActivity.this.getString(R.string.TAG_FARM), crop.farm.getId());
                                            RecordActivity.this.startActivity(intent);
                                            ActivityCompat.finishAffinity(RecordActivity.this);
                                        } else {
                                            Toast.makeText(RecordActivity.this, R.string.error_delete_failed, Toast.LENGTH_SHORT).show();
                                        }
                                }


                            }.execute();
                        } else {
                            // The error shows under the input and the dialog stays open for
                            // another try.
                            textInputLayout.setError(getString(R.string.error_farm_name_not_match));
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Opens AddCropActivity for the current crop, optionally asking it to open the map; request
     * code 44 matches no case in onActivityResult, so its result goes to the superclass.
     */
    public void editCrop(Boolean openMap){
        Intent intent = new Intent(RecordActivity.this, AddCropActivity.class);
        if (openMap) {
            intent.putExtra("openMap", true);
        }
        intent.putExtra(getString(R.string.TAG_CROP), mCrop.getId());
        startActivityForResult(intent, 44);
    }

    /**
     * A seed selection result reloads the crop from the returned id. Only when its variety equals
     * the current one does it rename the drawer entry and rebuild the pager, so the page count
     * follows the seed variety. REQUEST_CROP_EST results reload the second page whatever the
     * result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case (REQUEST_SEED_SELECTION):
                if (resultCode == RESULT_OK) {
                    Bundle extras = intent.getExtras();
                    Crop updatedCrop = Crop.get(extras.getLong(getString(R.string.TAG_CROP)));

                    if (mCrop != null && mCrop.variety().equals(updatedCrop.variety())) {
                        mCrop = updatedCrop;
                        drawer.updateName(selectedItemId, new StringHolder(mCrop.variety()));
                        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), (mCrop != null && mCrop.getSeedSelection().variety != null));
                        mViewPager.setAdapter(sectionsPagerAdapter);
                    }
                }
                break;

            case (REQUEST_CROP_EST):
                try {
                    // detach and re-attach the second page so it reloads
                    getSupportFragmentManager().beginTransaction().detach(getSupportFragmentManager().findFragmentByTag("android:switcher:" +mViewPager.getId() + ":1")).commitNowAllowingStateLoss();
                    getSupportFragmentManager().beginTransaction().attach(getSupportFragmentManager().findFragmentByTag("android:switcher:" +mViewPager.getId() + ":1")).commitAllowingStateLoss();
                } catch (Exception e) {
                    // page not available, nothing to reload
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * On the analyzer page, back returns to the record page first. Otherwise, unless backOnBack is
     * set, CropActivity for the crop's farm is started in a new cleared task before finishing, so
     * back always leads there rather than to whatever was below.
     */
    @Override
    public void onBackPressed() {
        if(mViewPager.getCurrentItem() == 1) {
            mViewPager.setCurrentItem(0);
            return;
        }

        if(!backOnBack) {
            Intent intent = new Intent(RecordActivity.this, CropActivity.class);
            intent.putExtra(getString(R.string.TAG_FARM), mCrop.farm.getId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_record, contentArea);

        // The intent must carry the crop id under TAG_CROP; every later handler reads mCrop.
        mCrop = Crop.get(getIntent().getExtras().getLong(getString(R.string.TAG_CROP)));
        backOnBack = getIntent().hasExtra("backOnBack");

        // The second page exists only when the crop has a seed selection with a variety; otherwise
        // the adapter reports one page.
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), (mCrop != null && mCrop.getSeedSelection() != null && mCrop.getSeedSelection().variety != null));

        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(sectionsPagerAdapter);

        // An "analyzer" flag opens the analyzer page directly and makes back just finish,
        // returning to the screen that opened it.
        if (getIntent().getExtras().getBoolean("analyzer", false)) {
            mViewPager.setCurrentItem(1);
            backOnBack = true;
        }

        mActionBar = getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        // A color of zero means none was set, so the bar falls back to gray.
        if (mCrop.color!=0){
            ColorDrawable colorDrawable = new ColorDrawable(mCrop.color);
            mActionBar.setBackgroundDrawable(colorDrawable);
        } else {
            ColorDrawable colorDrawable = new ColorDrawable(Color.GRAY);
            mActionBar.setBackgroundDrawable(colorDrawable);
        }

        ((FloatingActionButton)findViewById(R.id.fab)).hide();

        try {
            // Finds the drawer entry whose target is this crop and selects it without firing its
            // listener. A NullPointerException here is taken as no matching entry, so the
            // selection is cleared and selectedItemId becomes -1, the id the seed selection result
            // later uses to rename the entry.
            long key = (long) getKeyFromValue(drawerItemTargets, mCrop);
            drawer.setSelection(key, false);
            selectedItemId = key;
        } catch (NullPointerException e) {
            drawer.setSelection(-1, false);
            selectedItemId = -1L;
        }

        // Forces any SimpleDraweeView among the shared elements to be visible when an exit or
        // return transition starts.
        setExitSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots);
                for (View v : sharedElements) {
                    if (v instanceof SimpleDraweeView) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.active_modification, menu);
        // History is offered only for crops that have a parent crop.
        if (mCrop.parent != null) {
            menu.add(0, MENU_ITEM_HISTORY, 0, getString(R.string.label_history));
        }
        return true;
    }

    /**
     * Maps a record-page button to its step activity. Summary and notes open directly, without a
     * transition or a result, while the other steps go through callRecordActivity; unknown ids do
     * nothing.
     */
    @Override
    public void onFragmentClick(View view) {
        Intent intent = null;
        Class cls = null;

        switch (view.getId()){
            case R.id.btn_land_prep:
                cls = LandPreparationActivity.class;
                break;
            case R.id.btn_seed_selection:
                cls = SeedSelectionActivity.class;
                break;
            case R.id.btn_crop_est:
                cls = CropEstablishmentActivity.class;
                break;
            case R.id.btn_nutrient_man:
                cls = FertilizerActivity.class;
                break;
            case R.id.btn_irrigation:
                cls = IrrigationActivity.class;
                break;
            case R.id.btn_pest_disease_mgt:
                cls = PestDiseaseActivity.class;
                break;
            case R.id.btn_harvest_mgt:
                cls = HarvestManagementActivity.class;
                break;
            case R.id.btn_harvest:
                cls = HarvestActivity.class;
                break;
            case R.id.btn_summary:
                intent = new Intent(RecordActivity.this, CropRecordActivity.class);
                intent.putExtra(getString(R.string.TAG_CROP), mCrop.getId());
                startActivity(intent);
                break;
            case R.id.btn_notes_all:
                intent = new Intent(RecordActivity.this, NotesActivity.class);
                intent.putExtra(getString(R.string.TAG_CROP), mCrop.getId());
                startActivity(intent);
                break;

            default:
                break;
        }
        if (cls != null) {
            callRecordActivity(view, cls);
        }
    }

    @Override
    public void onFragmentListClick(final String str) {
        Snackbar sb = null;
        // "rcm" and "moet" offer external apps through a snackbar, an empty string does nothing,
        // and any other value is opened as a PDF file name.
        if (str.equals("rcm")) {
            sb = Snackbar.make(parentLayout, "RCM is an external Web App. Do you want to open the Web App?", Snackbar.LENGTH_LONG).setAction("Open", view -> openAppOrLink("", getString(R.string.link_rcm_url)));
        } else if (str.equals("moet")) {
            sb = Snackbar.make(parentLayout, "MOET is an external app. Do you want to open the app? If the app is not installed, the download link would be opened instead.", Snackbar.LENGTH_LONG).setAction("Open", view -> openAppOrLink(getString(R.string.moet_package_name), getString(R.string.link_moet_url)));
        } else if (str.equals("")) {
            // nothing to open
        } else {
            openPdf(str);
        }

        // Only the two external-app choices build a snackbar, and it is styled as a warning before
        // it is shown.
        if (sb != null) {
            ColoredSnackbar.warningSnackbar(sb, this);
            sb.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == MENU_ITEM_HISTORY){
            // After the dialog is shown, the call continues to the superclass handler at the end.
            showHistoryDialog();
        } else if (id == R.id.action_edit) {
            editCrop(false);
            return true;
        } else if (id == R.id.action_delete) {
            deleteWithDialog(mCrop);
            return true;

        } else if (id == R.id.action_menu_calendar) {

            Intent i = new Intent(RecordActivity.this, CalendarActivity.class).putExtra("crop", mCrop.getId());
            // The crop's color is passed only when the crop has an area set.
            if(mCrop.area != null){
                i.putExtra("color", mCrop.color);
            }
            startActivity(i);
            return true;

        } else if (id == R.id.action_menu_insight) {
            // The analyzer needs a seed variety, which matches the adapter's page count; without
            // one an error dialog appears instead of switching pages.
            if (mCrop != null && (mCrop.getSeedSelection() == null || mCrop.getSeedSelection().variety == null)) {
                new AlertDialog.Builder(RecordActivity.this)
                        .setTitle(R.string.error_analyzer_not_available)
                        .setPositiveButton(R.string.action_ok, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        }).show();
            } else {
                mViewPager.setCurrentItem(1);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Relabels edit and delete for plots and disables both when a signed-in user is not the farm's
     * owner; with no user or no recorded owner, both stay enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem editMenuItem = menu.findItem(R.id.action_edit);
        MenuItem deleteMenuItem = menu.findItem(R.id.action_delete);


        editMenuItem.setTitle(R.string.text_edit_plot);
        deleteMenuItem.setTitle(R.string.text_delete_plot);


        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            if (mCrop.farm.owner != null) {
                if (!mCrop.farm.owner.equals(firebaseUser.getUid())){
                    editMenuItem.setEnabled(false);
                    deleteMenuItem.setEnabled(false);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is the crop's name and the subtitle its string form, set on every start.
        mActionBar.setTitle(mCrop.getName());
        mActionBar.setSubtitle(mCrop.toString());
    }

    /**
     * Tries to launch the installed app for packageName; if that throws any exception, it opens
     * url in a viewer instead. Each path logs an analytics content view naming what was opened.
     */
    public void openAppOrLink(String packageName, String url) {
        Intent intent;
        try {
            intent = getPackageManager().getLaunchIntentForPackage(packageName);
            startActivity(intent);
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(packageName)
                    .putContentId(packageName)
                    .putContentType("App Intent Open"));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            Answers.getInstance().logContentView(new ContentViewEvent()
                    .putContentName(url)
                    .putContentId(url)
                    .putContentType("Open Link"));
        }
    }

    /**
     * Position 0 is the crop record and 1 the analyzer, both built for mCrop; hasSeedSelection
     * limits the count to one page when there is no seed variety.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        boolean hasSeedSelection;

        public SectionsPagerAdapter(FragmentManager fm, Boolean hasSeed) {
            super(fm);
            hasSeedSelection = hasSeed;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return CropRecordFragment.newInstance(mCrop);
                case 1:
                    return CropAnalyzerFragment.newInstance(mCrop);
            }
            return null;
        }
        @Override
        public int getItemPosition(Object object){
            // Marks every page as changed, so on a data change the pager recreates pages instead
            // of reusing them.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            if (!hasSeedSelection) {
                return 1;
            }
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Crop Record";
                case 1:
                    return "Crop Analyzer";
            }
            return null;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            // The isResumed check skips calls made while the analyzer fragment is not yet resumed,
            // so only a visible analyzer is logged.
            if (object instanceof CropAnalyzerFragment && ((CropAnalyzerFragment) object).isResumed()) {
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName("Rice Crop Insights")
                        .putContentType("View Rice Crop Insights"));
            }
        }
    }
}
