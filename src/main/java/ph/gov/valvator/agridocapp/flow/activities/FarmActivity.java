/*
 * Shows the signed-in farmer's profile and farm list, and lets the farmer edit the profile in a
 * full-screen dialog and edit or delete farms. Between onStart and onStop it keeps two Firestore
 * snapshot listeners on the "farms" collection: one for farms the user owns and one for farms
 * shared with the user. Each batch of changes from either listener goes to FirestoreSync and is
 * followed by a view-model refresh. An avatar is chosen in steps: a storage permission check, the
 * picker result, then the crop result, which is kept in mSelectedImage until the profile is saved.
 * A non-null mAvatarButton is read as a sign that the profile dialog has been built.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.FarmFragment;
import ph.gov.valvator.agridocapp.flow.viewmodels.FarmActivityViewModel;
import ph.gov.valvator.agridocapp.flow.views.widgets.CalendarButton;
import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.User;
import ph.gov.valvator.agridocapp.utils.DateHelper;
import ph.gov.valvator.agridocapp.utils.ImagePicker;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

/**
 * Serves as the click listener for the floating button and the farmer section, as the snapshot
 * listener for both farm queries, and as the callback for taps and long presses in the farm list.
 */
public class FarmActivity extends NavDrawerActivity implements
        View.OnClickListener,
        EventListener<QuerySnapshot>,
        FarmFragment.OnListFragmentInteractionListener {

    /**
     * mAvatarButton is set each time the profile dialog is built and cleared only by that dialog's
     * close button; onStart and onActivityResult test it for null.
     */
    private SimpleDraweeView mFarmerPic, mAvatarButton;
    private TextView mFarmerName, mFarmerBirthday, mFarmerGender, mFarmerSpouse, mFarmerChildren;
    private View mFarmerSection;
    private User mUser;
    private FirebaseUser fUser;
    /**
     * Request codes for the two activity-result steps of avatar selection; onActivityResult tells
     * them apart by these values.
     */
    private final int PICK_AVATAR_ID = 444;
    private final int PIC_CROP = 445;
    /**
     * Each registration is null while not listening, so onStart adds a listener only when none is
     * active and onStop removes and nulls both.
     */
    private ListenerRegistration mRegistration, mRegistrationShared;
    /**
     * Cropped avatar image set by the PIC_CROP result and read when the profile is saved, where it
     * becomes the user's stored image.
     */
    private Uri mSelectedImage;
    /**
     * Request code matched in onRequestPermissionsResult for the storage permission asked for by
     * the avatar button.
     */
    private final int MY_PERMISSION_REQUEST_STORAGE = 74;

    FarmActivityViewModel viewModel;

    /**
     * Builds a full-screen profile dialog that cannot be dismissed by back or outside taps, so
     * only its close or save icons end it; fields are prefilled from mUser when one exists.
     */
    private void callUserDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogFullscreen);
        dialog.setContentView(R.layout.dialog_user);
        dialog.setCancelable(false);

        String[] genders = getResources().getStringArray(R.array.user_genders);

        // Defaults the birthday picker to the current date when there is no user or no stored
        // birthdate.
        Calendar cal = Calendar.getInstance();

        if (mUser != null && mUser.birthdate != null) {
            cal = DateHelper.dateToCalendar(mUser.birthdate);
        }

        mAvatarButton = dialog.findViewById(R.id.button_profile_avatar);
        EditText userName = dialog.findViewById(R.id.text_profile_name);
        EditText userSpouse = dialog.findViewById(R.id.text_profile_spouse);
        EditText userChildren = dialog.findViewById(R.id.text_profile_children);
        RadioGroup userGender = dialog.findViewById(R.id.radio_user_gender);
        CalendarButton userBirthday = dialog.findViewById(R.id.button_profile_birthday);

        userBirthday.setText(DateHelper.calToString(cal));

        // Calendar.MONTH is zero-based, so a stored March birthdate passes 2 here.
        userBirthday.setCalDialog(getSupportFragmentManager(), "MM/dd/yyyy", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        ImageView closeButton = dialog.findViewById(R.id.img_dialog_fullscreen_close);
        ImageView saveButton = dialog.findViewById(R.id.img_dialog_fullscreen_save);

        // Relies on the radio group's first two children being the male and female buttons, in the
        // same order as the user_genders array.
        RadioButton genderMale = (RadioButton) userGender.getChildAt(0);
        genderMale.setText(genders[0]);
        RadioButton genderFemale = (RadioButton) userGender.getChildAt(1);
        genderFemale.setText(genders[1]);

        if (mUser != null) {
            userName.setText(mUser.name);
            userSpouse.setText(mUser.spouse);
            userChildren.setText(mUser.children);
            // A gender equal to genders[0] checks the first button; any other value, null
            // included, checks the second.
            userGender.check(mUser.gender != null && mUser.gender.equals(genders[0]) ? genderMale.getId() : genderFemale.getId());

            if (mUser.image != null) {
                // An image value containing "http" is loaded as a remote URL; anything else is
                // treated as a local file whose path comes from getImageUri.
                if (mUser.image.contains("http")) {
                    mAvatarButton.setImageURI(mUser.image);
                } else {
                    mAvatarButton.setImageURI(Uri.fromFile(new File(mUser.getImageUri(this))));
                }
            }
        }

        // The picker starts only when storage permission is already granted; otherwise permission
        // is requested on API 23 and up, and the user must tap again after granting.
        mAvatarButton.setOnClickListener((View v) -> {
            final Intent chooseImageIntent = ImagePicker.getPickImageIntent(FarmActivity.this);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    startActivityForResult(chooseImageIntent, PICK_AVATAR_ID);
                } catch (NullPointerException e) {
                    Toast.makeText(this, "Image picker not available.", Toast.LENGTH_SHORT).show();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSION_REQUEST_STORAGE);
                }
            }
        });

        // Clearing mAvatarButton lets onStart reopen the dialog on the next start if no profile
        // has been saved yet.
        closeButton.setOnClickListener((View v) -> {
            mAvatarButton = null;
            dialog.cancel();
        });

        // Creates a User on the first save, then copies every field from the dialog into it.
        saveButton.setOnClickListener(v -> {
            if (mUser == null) {
                mUser = new User();
            }

            mUser.name = userName.getText().toString();
            mUser.spouse = userSpouse.getText().toString();
            mUser.children = userChildren.getText().toString();
            RadioButton userGenderRb = dialog.findViewById(userGender.getCheckedRadioButtonId());
            // no gender is checked yet for a new user
            if (userGenderRb != null) {
                mUser.gender = userGenderRb.getText().toString();
            }

            Date sDate = new Date();
            sDate.setTime(userBirthday.getCalendar().getTimeInMillis());

            // The birthdate is replaced only when none is stored or the picker reports a change,
            // so an untouched picker keeps the stored value.
            if (mUser.birthdate == null || userBirthday.isChanged()) {
                mUser.birthdate = sDate;
            }

            if (mSelectedImage != null) {
                try {
                    // If the bitmap cannot be read, the IOException is swallowed and the previous
                    // image is kept; the profile is still saved.
                    mUser.setImage(this, MediaStore.Images.Media.getBitmap(this.getContentResolver(), mSelectedImage));
                } catch (IOException ignored) {
                }
            }

            // The profile is saved locally first, then passed to FirestoreSync together with the
            // local image path.
            mUser.save();

            FirestoreSync.getInstance().saveUser(mUser, mUser.getImageUri(this));

            // The new image is written to the same local path, so any cached bitmap for that Uri
            // is evicted; otherwise Fresco would keep showing the old picture.
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            Uri uri = Uri.fromFile(new File(mUser.getImageUri(this)));

            if (imagePipeline.isInBitmapMemoryCache(uri)) {
                imagePipeline.evictFromCache(uri);
            }

            printUser();
            dialog.dismiss();
            Snackbar mySnackbar = Snackbar.make(contentArea, getString(R.string.prompt_saved), Snackbar.LENGTH_SHORT);
            mySnackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.green));
            mySnackbar.show();
        });

        dialog.show();
    }

    /**
     * Copies mUser into the header views and does nothing when there is no user; a null birthdate
     * leaves the birthday text unchanged.
     */
    private void printUser() {
        if (mUser != null) {
            if (mUser.image != null) {
                if (mUser.image.contains("http")) {
                    mFarmerPic.setImageURI(mUser.image);
                } else {
                    mFarmerPic.setImageURI(Uri.fromFile(new File(mUser.getImageUri(this))));
                }
            }

            mFarmerName.setText(mUser.name);
            if (mUser.birthdate != null)
                mFarmerBirthday.setText(DateHelper.calToString(DateHelper.dateToCalendar(mUser.birthdate)));
            mFarmerGender.setText(mUser.gender);
            mFarmerSpouse.setText(mUser.spouse);
            mFarmerChildren.setText(mUser.children);
        }
    }

    /**
     * Called by onEvent with any snapshot listener error; it does nothing here, so errors are
     * dropped.
     */
    @SuppressWarnings("EmptyMethod")
    protected void onSnapshotError(FirebaseFirestoreException e) {
    }

    /**
     * Asks the user to confirm deleting a farm by typing its name exactly, compared with a
     * case-sensitive equals.
     */
    public void deleteWithDialog(Farm farm) {
        LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        int inputMargin = this.getResources().getDimensionPixelOffset(R.dimen.activity_inner_margin);
        inputLayoutParams.setMargins(inputMargin, 0, inputMargin, 0);
        final EditText input = new EditText(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        final TextInputLayout inputLayout = new TextInputLayout(this);
        inputLayout.setLayoutParams(inputLayoutParams);
        inputLayout.addView(input);
        container.addView(inputLayout);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.prompt_delete_farm)
                .setView(container)
                .setPositiveButton(R.string.action_done, null)
                .setNegativeButton(R.string.action_cancel, null)
                .create();


        // The positive button's listener is replaced once the dialog is shown, so a wrong name
        // shows an error and keeps the dialog open instead of closing it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        final String name = farm.name;
                        String entered = input.getText().toString();

                        // deletion is confirmed by typing the farm name
                        if (entered.equals(name)) {
                            (new AsyncTask<Void, Void, Boolean>() {
                                // Created in onPreExecute and dismissed in handleDeleteResult on
                                // both the success and failure paths.
                                ProgressDialog progressDialog;

                                @Override
                                protected Boolean doInBackground(Void... voids) {
                                    // Remote removal and local delete run inside one ActiveAndroid
                                    // transaction; an exception from either leaves it unmarked,
                                    // endTransaction rolls back the local changes, and false is
                                    // returned.
                                    ActiveAndroid.beginTransaction();
                                    boolean success;

                                    try {
                                        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(FarmActivity.this);
                                        FirestoreSync.getInstance().removeFarm(farm.remoteId, isNetworkAvailable);
                                        farm.delete();
                                        ActiveAndroid.setTransactionSuccessful();
                                        success = true;
                                    } catch (Exception e) {
                                        success = false;
                                    } finally {
                                        ActiveAndroid.endTransaction();
                                    }

                                    return success;
                                }

                                // Runs on the UI thread before the background work: the
                                // confirmation dialog closes and a non-cancelable progress dialog
                                // replaces it.
                                protected void onPreExecute() {
                                    dialog.dismiss();
                                    progressDialog = new ProgressDialog(FarmActivity.this);
                                    progressDialog.setMessage("Deleting..");
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    super.onPreExecute();
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    handleDeleteResult(result);
                                    super.onPostExecute(result);
                                }


                                // Runs from onPostExecute on the UI thread; on success it
                                // refreshes the list and removes the farm's drawer entry.
                                void handleDeleteResult(boolean result) {
                                    if (result) {
                                        progressDialog.dismiss();
                                        String msg = String.format("%s %s.", name, getResources().getString(R.string.prompt_deleted));
                                        Toast.makeText(FarmActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        viewModel.refreshFarm();

                                        // Looks up the drawer identifier mapped to this farm, then
                                        // removes both the drawer item and its mapping.
                                        long id = (Long) getKeyFromValue(drawerItemTargets, farm);
                                        drawer.removeItem(id);
                                        drawerItemTargets.remove(id);

                                        // The drawer item with the next identifier is also removed
                                        // when it has no tag; tagged items there are left in
                                        // place.
                                        IDrawerItem item = drawer.getDrawerItem(id + 1);
                                        if (item != null && item.getTag() == null) {
                                            drawer.removeItem(id + 1);
                                        }

                                    } else {
                                        progressDialog.dismiss();
                                        Toast.makeText(FarmActivity.this, R.string.error_delete_failed, Toast.LENGTH_SHORT).show();
                                    }
                                }

                            }).execute();
                        } else {
                            inputLayout.setError(getString(R.string.error_farm_name_not_match));
                        }

                    }
                });
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the avatar steps in order: a picked image is sent to the crop intent, and only
        // the crop result sets mSelectedImage.
        switch (requestCode) {
            case PICK_AVATAR_ID:
                if (resultCode == RESULT_OK) {
                    Uri pickedImage = ImagePicker.getUriFromResult(this, resultCode, data);
                    Intent cropIntent = ImagePicker.getImageCropIntent(pickedImage);
                    startActivityForResult(cropIntent, PIC_CROP);
                }
                break;
            case PIC_CROP:
                if (resultCode == RESULT_OK) {
                    mSelectedImage = ImagePicker.getUriFromCrop();

                    // If the profile dialog was closed while picking, it is rebuilt so the cropped
                    // image can be shown in its avatar button.
                    if (mAvatarButton == null) {
                        callUserDialog();
                    }

                    mAvatarButton.setImageURI(mSelectedImage);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                Intent intent = new Intent(FarmActivity.this, AddFarmActivity.class);
                // Opens the add-farm screen with request code 4; its result reaches the default
                // branch of onActivityResult.
                startActivityForResult(intent, 4);
                break;
            case R.id.sect_farmer:
                callUserDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model must be initialised before onStart, which reads its user to build the
        // Firestore queries.
        viewModel = ViewModelProviders.of(this).get(FarmActivityViewModel.class);
        viewModel.init();
        fUser = FirebaseAuth.getInstance().getCurrentUser();
        mUser = User.getUser();
        // The farm layout is inflated into contentArea from NavDrawerActivity before any view
        // lookups, which would otherwise return null.
        getLayoutInflater().inflate(R.layout.content_farm, contentArea);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        mFarmerPic = findViewById(R.id.image_farmer_pic);
        mFarmerName = findViewById(R.id.text_farmer_name);
        mFarmerBirthday = findViewById(R.id.text_farmer_birthday);
        mFarmerGender = findViewById(R.id.text_farmer_gender);
        mFarmerSpouse = findViewById(R.id.text_farmer_spouse);
        mFarmerChildren = findViewById(R.id.text_farmer_children);
        mFarmerSection = findViewById(R.id.sect_farmer);
        mFarmerSection.setOnClickListener(this);
        // Marks drawer entry 1 as selected without firing its click handler.
        drawer.setSelection(1L, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_record, menu);
        return true;
    }

    /**
     * Dispatches every document change in the batch to FirestoreSync by change type, then
     * refreshes the farm list once; the refreshing flag is cleared on both the error path and the
     * success path.
     */
    @Override
    public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
        if (e != null) {
            onSnapshotError(e);
        } else {
            viewModel.setRefreshing(true);

            for (DocumentChange change : documentSnapshots.getDocumentChanges()) {
                switch (change.getType()) {
                    case ADDED:
                        FirestoreSync.getInstance().onFarmAdded(change);
                        break;
                    case MODIFIED:
                        FirestoreSync.getInstance().onFarmModified(change.getDocument());
                        break;
                    case REMOVED:
                        FirestoreSync.getInstance().onFarmRemoved(change);
                        break;
                }
            }

            viewModel.refreshFarm();
        }
        viewModel.setRefreshing(false);
    }

    /**
     * Opens the crop screen for the tapped farm, passing its local id, and finishes this activity.
     */
    @Override
    public void onListFragmentInteraction(Farm farm) {
        if (farm == null) {
            return;
        }

        Intent intent = new Intent(FarmActivity.this, CropActivity.class);
        intent.putExtra(getString(R.string.TAG_FARM), farm.getId());
        startActivity(intent);
        finish();
    }

    @Override
    public void onListFragmentLongClick(Farm farm, View v) {
        if (farm == null) {
            return;
        }

        // Long-press actions are blocked only for farms whose known owner differs from the
        // signed-in user; a null user or null owner allows them.
        if (fUser != null && farm.owner != null && !farm.owner.equals(fUser.getUid())) {
            return;
        }

        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenu().add(getResources().getString(R.string.action_edit));
        popup.getMenu().add(getResources().getString(R.string.action_delete));
        popup.setOnMenuItemClickListener(item -> {
            // Menu items are matched by title text, so any item other than Edit falls through to
            // delete.
            if (item.getTitle().equals(getResources().getString(R.string.action_edit))) {
                Intent intent = new Intent(FarmActivity.this, AddFarmActivity.class);
                intent.putExtra(getString(R.string.TAG_FARM), farm.getId());
                startActivityForResult(intent, 4);
            } else {
                deleteWithDialog(farm);
            }
            return false;
        });

        popup.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the activity; every other item goes to the superclass, and true is always
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                super.onOptionsItemSelected(item);
                break;
        }

        return true;
    }

    @Override
    public void onRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        // The spinner is hidden after a fixed 2000 ms, whether or not the sync has finished.
        new Handler().postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 2000);
        FirestoreSync.getInstance().sync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // storage permission granted, the image can now be picked
                    Toast.makeText(this, getString(R.string.prompt_can_pick_image), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers a sync-failure toast on every resume, then redraws the profile, which may have
        // changed while the activity was paused.
        FirestoreSync.getInstance().setOnEventListener(e -> Toast.makeText(FarmActivity.this, "Failed to sync to server. Try again later", Toast.LENGTH_SHORT).show());
        printUser();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both queries need the Firebase user from the view model; when there is none, no farm
        // listeners are added.
        if (viewModel.getUser().getValue() != null) {
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            if (mRegistration == null) {
                mRegistration = firestore.collection("farms")
                        .whereEqualTo("owner", viewModel.getUser().getValue().getUid())
                        .addSnapshotListener(this);
            }

            if (mRegistrationShared == null) {
                // Matches farms whose "shared" map has an entry for this user's uid with a value
                // greater than 0.
                mRegistrationShared = firestore.collection("farms")
                        .whereGreaterThan("shared." + viewModel.getUser().getValue().getUid(), 0)
                        .addSnapshotListener(this);
            }
        }

        // The profile dialog is forced on every start until a profile has been saved, unless it is
        // still open (mAvatarButton is set while it is).
        if (mUser == null && mAvatarButton == null) {
            // Until a profile is saved, the dialog is forced on every start, unless mAvatarButton
            // shows it is already built.
            Toast.makeText(this, "Please fill up your profile details", Toast.LENGTH_LONG).show();
            callUserDialog();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Listeners are removed and nulled on stop, so the next onStart adds fresh ones and no
        // updates arrive while the activity is not visible.
        FirestoreSync.getInstance().disconnectListener();

        if (mRegistration != null) {
            mRegistration.remove();
            mRegistration = null;
        }

        if (mRegistrationShared != null) {
            mRegistrationShared.remove();
            mRegistrationShared = null;
        }
    }
}
