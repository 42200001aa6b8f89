/*
 * Shows one farm's screen: a hybrid Google Map with the farm outline and a colored area for each
 * active crop, beside a CropFragment list of those crops, with menu actions to edit, delete, share
 * or view the farm's history. The farm id arrives in the launching intent. onCreate loads the farm
 * and requests the map, and onMapReady draws the shapes through getPolygons. While the activity is
 * started, a Firestore listener on the farm's active crops passes changes to FirestoreSync and
 * then redraws both the list and the map. Selection is shared state: mSelectedCrop, the
 * info-window marker and the fragment's highlight are set together from a polygon tap or a list
 * tap, and a map tap clears them together. mPolygons and mMapPolygons are parallel lists whose
 * indexes must stay aligned through drawing and crop deletion, and owner checks against the
 * signed-in Firebase user gate adding, editing, deleting and sharing.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.CropFragment;
import ph.gov.valvator.agridocapp.sources.FirestoreSync;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.utils.MapUtils;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

/**
 * Receives callbacks from the map (readiness, taps, info-window taps), the FAB and the crop list
 * fragment; drawer, drawerItemTargets, selectedItemId and contentArea are inherited from
 * NavDrawerActivity.
 */
public class CropActivity extends NavDrawerActivity
        implements View.OnClickListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnPolygonClickListener, OnMapReadyCallback,
        CropFragment.OnListFragmentInteractionListener {

    /**
     * Farm loaded in onCreate from the intent's TAG_FARM id; most handlers read its owner and
     * remoteId.
     */
    private Farm mFarm;
    private SupportMapFragment mapFragment;
    /**
     * Map polygons drawn for crop areas, index-aligned with mPolygons, with null where an area has
     * no coordinates. It is created in onMapReady, so getPolygons must not run before that.
     */
    private List<Polygon> mMapPolygons;
    /**
     * Outline of the farm itself, filled once by getPolygons and left null when the farm has no
     * area, which also skips every camera move that fits the farm.
     */
    private List<Coordinate> mCoordinates;
    /**
     * Crop currently selected on the map or in the list, or null; selecting the same crop a second
     * time opens its records.
     */
    private Crop mSelectedCrop;
    private CropFragment mCropFragment;
    private GoogleMap mMap;
    /**
     * Map card size in pixels, measured once by the layout listener in onCreate; both stay 0 until
     * that layout pass has run.
     */
    private int mapViewHeight;
    private int mapViewWidth;
    private FirebaseUser fUser;
    /**
     * Single marker showing the selected crop's info window; replaced on each selection and
     * removed on a map tap.
     */
    private Marker mMarker;
    /**
     * Firestore listener on the farm's active crops, set in onStart and removed in onStop; null
     * while not listening.
     */
    private ListenerRegistration mRegistration;
    /**
     * Crop areas of the farm's active crops, rebuilt from scratch by every getPolygons call.
     */
    private List<ph.gov.valvator.agridocapp.sources.db.models.Polygon> mPolygons;

    /**
     * Rebuilds mPolygons and draws the farm outline and each crop area on mMap, appending to
     * mMapPolygons. Nothing here removes old shapes, so a redraw must clear the map and
     * mMapPolygons first, as the listener in onStart does.
     */
    private void getPolygons() {
        mPolygons = new ArrayList<>();
        try {
            if (mCoordinates == null) {
                // Throws NullPointerException when the farm has no area, and the catch below turns
                // that into the no-coordinates view.
                mCoordinates = mFarm.area.coordinates();

            }
            for (Crop crop : mFarm.activeCrops()) {
                // Crops without an area are skipped, so they get no entry in either list.
                if (crop.area == null) { continue; }
                mPolygons.add(crop.area);
            }
        } catch (NullPointerException e) {
            // Reached when a lookup in the try hits null, such as a missing farm area. The map is
            // hidden, and a button that opens the farm editor with the openMap extra is shown
            // instead. mPolygons keeps whatever was added before the failure, possibly nothing.
            findViewById(R.id.container_no_coords).setVisibility(View.VISIBLE);
            mapFragment.getView().setVisibility(View.GONE);

            Button btn_edit_farm = (Button) findViewById(R.id.btn_edit_farm);
            btn_edit_farm.setOnClickListener(view -> editFarm(true));

        }

        // The outline is drawn in white. The camera fit needs the measured card size, so it is
        // skipped while either dimension is still 0.
        if (mCoordinates != null) {
            mMap.addPolygon(MapUtils.makePolygon(mCoordinates, Color.WHITE, false));
            if ((mapViewHeight != 0) && (mapViewWidth != 0)) {
                mMap.moveCamera(MapUtils.moveToViewable(mCoordinates, mapViewWidth, mapViewHeight));
            }
        }

        if (mPolygons.size() > 0) {
            for (ph.gov.valvator.agridocapp.sources.db.models.Polygon polygon : mPolygons) {
                List<Coordinate> coordinates = polygon.coordinates();
                // Crop areas with no coordinates are kept in mPolygons but not drawn, with null in
                // mMapPolygons so that both lists keep the same indexes. Drawn ones are made
                // clickable so that onPolygonClick fires for them.
                if (coordinates.size() > 0) {
                    // Each area is filled with its crop's color, the same color showPolyInfo uses
                    // for the marker.
                    Polygon p = mMap.addPolygon(MapUtils.makePolygon(coordinates, polygon.crop().color, true));
                    p.setClickable(true);
                    mMapPolygons.add(p);
                } else {
                    mMapPolygons.add(null);
                }
            }
        }
    }

    /**
     * Adds the given user id to the remote farm's shared map inside a Firestore transaction, so
     * the read and the write of that map happen as one step and a concurrent grant is not
     * overwritten. An existing entry for the same id gets the new time. The outcome is reported
     * only as a toast.
     */
    private void share(String user) {
        final DocumentReference farmRef = FirebaseFirestore.getInstance().collection("farms").document(mFarm.remoteId);
        FirebaseFirestore.getInstance().runTransaction(transaction -> {
            // A missing document maps to null and throws at getShared, which fails the transaction
            // and shows the "Farm not shared" toast.
            ph.gov.valvator.agridocapp.sources.db.models.pojos.Farm remoteFarm =
                    transaction
                            .get(farmRef)
                            .toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.Farm.class);

            Map<String, Long> sharedUsers = remoteFarm.getShared();

            // A farm that was never shared has no map yet, so a new one is started.
            if (sharedUsers == null) {
                sharedUsers = new HashMap<>();
            }

            sharedUsers.put(user, System.currentTimeMillis()); // Store user as key, timestamp as value.

            // The whole map replaces the shared field; for example, {a: t1} plus user b becomes
            // {a: t1, b: now}.
            transaction.update(farmRef, "shared", sharedUsers);

            // Success
            return null;
        }).addOnFailureListener(e -> Toast.makeText(this, "Farm not shared", Toast.LENGTH_SHORT).show()
        ).addOnSuccessListener(aVoid -> Toast.makeText(this, "Farm shared", Toast.LENGTH_SHORT).show());
    }

    /**
     * Receives the error reported to the crops listener in onStart; after it returns, the listener
     * skips the change loop and the redraw for that event.
     */
    protected void onSnapshotError(FirebaseFirestoreException e) {

    }

    /**
     * Deletes a crop after the user types the farm's name, which must equal crop.farm.name
     * exactly, case included. The delete runs on a background thread, and the drawer, the map
     * lists and the selection are then patched on the UI thread.
     */
    public void deleteWithDialog(Crop crop) {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = getResources().getDimensionPixelOffset(R.dimen.activity_inner_margin);
        lparams.setMargins(margin, 0, margin, 0);
        final EditText nameInput = new EditText(this);
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        final TextInputLayout container = new TextInputLayout(this);
        container.setLayoutParams(lparams);
        container.addView(nameInput);
        content.addView(container);

        // The buttons are built with null listeners, and the positive one is rewired in onShow.
        // This is because the builder's own button handling would close the dialog even when the
        // typed name does not match.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.prompt_delete_crop)
                .setView(content)
                .setPositiveButton(R.string.action_done, null)
                .setNegativeButton(R.string.action_cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is showing, which is why the
                // wiring happens in the show listener.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = crop.farm.name;
                        if (nameInput.getText().toString().equals(name)) {
                            // Raw AsyncTask whose typed work lives in the helper methods; the
                            // overridden doInBackground and onPostExecute only cast and forward to
                            // them.
                            AsyncTask task = new AsyncTask() {

                                // Runs off the UI thread inside one ActiveAndroid transaction, so
                                // the local changes are kept only if every step, including the
                                // remote removal request, returns without throwing.
                                protected Boolean deleteCropInBackground(Void... params) {
                                    ActiveAndroid.beginTransaction();
                                    try {
                                        List<Crop> children = crop.getChildCrops();
                                        // When a top-level crop with children is deleted, its
                                        // first child becomes the new top-level crop and the rest
                                        // are re-parented to it. For example, children [A, B, C]
                                        // give A.parent = null, B.parent = A and C.parent = A. A
                                        // crop that has a parent is deleted without touching any
                                        // other crop.
                                        if (crop.parent == null && children.size() >= 1) {
                                            Crop heir = children.get(0);

                                            // The heir now has no parent, they are a parent
                                            heir.parent = null;
                                            heir.save();
                                            // Removing the heir from the list keeps the loop below
                                            // from making it its own parent.
                                            children.remove(0);
                                            for (Crop c : children) {
                                                c.parent = heir;
                                                c.save();
                                            }
                                        }
                                        crop.delete();
                                        // The remote removal is requested only once the local
                                        // delete went through. The third argument tells
                                        // FirestoreSync whether a network connection is available
                                        // right now.
                                        FirestoreSync.getInstance().removeCrop(crop.remoteId, crop.farm.remoteId, NetworkUtils.isNetworkAvailable(CropActivity.this));
                                        ActiveAndroid.setTransactionSuccessful();
                                        return true;
                                    } catch (Exception e) {
                                        return false;
                                    } finally {
                                        ActiveAndroid.endTransaction();
                                    }
                                }

                                // Runs on the UI thread with the background result. On success it
                                // shows "<crop name> <deleted prompt>." and removes the crop's
                                // traces from the drawer, the map lists and the selection.
                                protected void onDeleteCropFinished(Boolean success) {
                                    if (success) {
                                        Toast.makeText(CropActivity.this, String.format("%s %s.", crop.name, getResources().getString(R.string.prompt_deleted)), Toast.LENGTH_SHORT).show();

                                        // drawerItemTargets maps drawer item ids to objects, and
                                        // the reverse lookup finds the crop's item. A crop with no
                                        // item, or a failure while removing it, is ignored.
                                        Long cropTarget = (Long) getKeyFromValue(drawerItemTargets, crop);
                                        if (cropTarget != null) {
                                            try {
                                                drawer.removeItem(cropTarget);
                                                drawerItemTargets.remove(cropTarget);
                                            } catch (NullPointerException e) {
                                            }
                                        }


                                        // Getting the corresponding Polygon in mPolygons
                                        if (!mPolygons.isEmpty()) {
                                            // The crop's area is found by equality in mPolygons,
                                            // and the same index is removed from mMapPolygons so
                                            // that the two lists stay aligned. A crop without an
                                            // area is not found, because null areas never enter
                                            // mPolygons.
                                            int index = mPolygons.indexOf(crop.area);
                                            if (index >= 0) {
                                                mPolygons.remove(index);

                                                // Removing the Google Map Polygon, if it was drawn
                                                if (mMapPolygons.get(index) != null) mMapPolygons.get(index).remove();
                                                mMapPolygons.remove(index);
                                            }
                                        }

                                        // Any map click position works; it clears the marker, the
                                        // list highlight and mSelectedCrop when the deleted crop
                                        // was the selected one.
                                        if (mSelectedCrop != null && mSelectedCrop.equals(crop)) {
                                            onMapClick(new LatLng(0, 0));
                                        }
                                        // The plot's polygon is already off the map, so only the
                                        // list is refreshed.
                                        mCropFragment.update();
                                    } else {
                                        Toast.makeText(CropActivity.this, R.string.error_delete_failed, Toast.LENGTH_SHORT).show();
                                    }
                                    super.onPostExecute(success);
                                }

                                // Wrapper
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    return deleteCropInBackground((Void[]) params);
                                }

                                // Wrapper
                                @Override
                                protected void onPostExecute(Object result) {
                                    onDeleteCropFinished((Boolean) result);
                                }

                                @Override
                                protected void onPreExecute() {
                                    // Closes the confirmation dialog as soon as the task starts,
                                    // before the background work begins.
                                    dialog.dismiss();
                                    super.onPreExecute();
                                }
                            };
                            // The task takes no arguments, and the background helper ignores its
                            // params.
                            task.execute((Void[]) null);
                        } else {
                            // Not matched
                            container.setError(getString(R.string.error_farm_name_not_match));
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Same confirmation flow as the crop delete, but typing the farm's name deletes the whole farm
     * and leaves this screen for the farm list. A blocking progress dialog is shown while the
     * delete runs.
     */
    public void deleteWithDialog(Farm farm) {
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = getResources().getDimensionPixelOffset(R.dimen.activity_inner_margin);
        lparams.setMargins(margin, 0, margin, 0);
        final EditText nameInput = new EditText(this);
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        final TextInputLayout container = new TextInputLayout(this);
        container.setLayoutParams(lparams);
        container.addView(nameInput);
        content.addView(container);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.prompt_delete_farm)
                .setView(content)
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
                        String name = farm.name;
                        if (nameInput.getText().toString().equals(name)) {
                            AsyncTask task = new AsyncTask() {
                                // Created in onPreExecute, so it exists by the time
                                // onDeleteFinished dismisses it.
                                private ProgressDialog progressDialog;

                                protected Boolean deleteFarmInBackground(Void... params) {
                                    ActiveAndroid.beginTransaction();
                                    try {
                                        // The remote removal is requested before the local delete.
                                        // If either throws, the local transaction is rolled back
                                        // and the failure toast is shown.
                                        FirestoreSync.getInstance().removeFarm(farm.remoteId, NetworkUtils.isNetworkAvailable(CropActivity.this));
                                        farm.delete();
                                        ActiveAndroid.setTransactionSuccessful();
                                        return true;
                                    } catch (Exception e) {
                                        return false;
                                    } finally {
                                        ActiveAndroid.endTransaction();
                                    }
                                }

                                protected void onDeleteFinished(Boolean success) {
                                    if (success) {
                                        progressDialog.dismiss();
                                        Toast.makeText(CropActivity.this, String.format("%s %s.", name, getResources().getString(R.string.prompt_deleted)), Toast.LENGTH_SHORT).show();
                                        // The farm no longer exists, so this activity opens
                                        // FarmActivity and finishes rather than staying on a
                                        // deleted farm.
                                        Intent intent = new Intent(CropActivity.this, FarmActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        progressDialog.dismiss();
                                        Toast.makeText(CropActivity.this, R.string.error_delete_failed, Toast.LENGTH_SHORT).show();
                                    }
                                    super.onPostExecute(success);
                                }

                                // Wrapper
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    return deleteFarmInBackground((Void[]) params);
                                }

                                // Wrapper
                                @Override
                                protected void onPostExecute(Object result) {
                                    onDeleteFinished((Boolean) result);
                                }

                                @Override
                                protected void onPreExecute() {
                                    dialog.dismiss();
                                    progressDialog = new ProgressDialog(CropActivity.this);
                                    progressDialog.setMessage("Deleting..");
                                    progressDialog.setIndeterminate(false);
                                    // Not cancelable, so the user cannot back out while the delete
                                    // is in progress.
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    super.onPreExecute();
                                }
                            };
                            task.execute((Void[]) null);
                        } else {
                            // Not matched
                            container.setError(getString(R.string.error_farm_name_not_match));
                        }
                    }
                });
            }
        });
        dialog.show();

    }

    /**
     * Opens AddFarmActivity for this farm with request code 4, adding the openMap extra only when
     * the flag is true. The flag is unboxed, so it must not be null.
     */
    public void editFarm(Boolean openMap) {
        Intent intent = new Intent(this, AddFarmActivity.class);
        if (openMap) {
            intent.putExtra("openMap", true);
        }
        intent.putExtra(getString(R.string.TAG_FARM), mFarm.getId());

        startActivityForResult(intent, 4);
    }

    /**
     * Returns the farm loaded in onCreate.
     */
    public Farm getFarm() {
        return mFarm;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A scan shares the farm; a saved farm or plot (RESULT_OK) reloads the screen.
        // A null content means nothing was scanned, and no share is made then.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(
                    requestCode, resultCode, intent);
            if (scanResult != null) {
                // Handle scan intent
                String userid = scanResult.getContents();
                if (userid != null) {
                    share(userid);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
            // Covers request 4 from editFarm and request 44 from the FAB and the crop popup.
            // recreate rebuilds the screen with the same intent, so the farm is reloaded from its
            // id and the map is redrawn.
            if (resultCode == RESULT_OK) recreate();
        }
    }

    @Override
    public void onBackPressed() {
        // Plays the slide-right pair, the reverse of the slide-left transition set in onCreate.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                // Adding is blocked only when a user is signed in, the farm has an owner and that
                // owner is someone else; a signed-out user, or any user on an ownerless farm, may
                // add crops.
                if (fUser != null) {
                    if (mFarm.owner != null) {
                        if (!mFarm.owner.equals(fUser.getUid())) {
                            // Not allowed to modify farm
                            return;
                        }
                    }
                }
                Intent intent = new Intent(this, AddCropActivity.class);
                intent.putExtra(getString(R.string.TAG_FARM), mFarm.getId());
                // Request code 44 makes onActivityResult recreate the screen when the crop is
                // saved with RESULT_OK.
                startActivityForResult(intent, 44);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching intent must carry the farm id under TAG_FARM. The farm is loaded before
        // super.onCreate runs.
        mFarm = Farm.get(getIntent().getExtras().getLong(getString(R.string.TAG_FARM)));
        super.onCreate(savedInstanceState);
        fUser = FirebaseAuth.getInstance().getCurrentUser();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        // The crop layout is inflated into contentArea from the parent class.
        getLayoutInflater().inflate(R.layout.content_crop, contentArea);

        final CardView cardView = (CardView) findViewById(R.id.card_map);
        ViewTreeObserver vto = cardView.getViewTreeObserver();
        if (vto.isAlive()) {
            // Records the map card's size after its first layout pass and then unregisters itself,
            // so the size is taken only once. onMapReady and getPolygons use it to fit the camera
            // to pixel bounds.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists only from API 16; older versions offer
                    // only removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        cardView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    mapViewHeight = cardView.getHeight();
                    mapViewWidth = cardView.getWidth();

                    Log.d("GLOBAL LAYOUT", "GLOBAL LAYOUT FUNC CALLED");
                }

            });
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> onBackPressed());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(mFarm.name);
        }

        // The farm must have an entry in drawerItemTargets, because the Long result is unboxed
        // into a long; its drawer item is then marked as selected.
        long selectedTarget = (Long) getKeyFromValue(drawerItemTargets, mFarm);
        drawer.setSelection(selectedTarget, false);
        selectedItemId = selectedTarget;

        // Initialize the fragment
        mCropFragment = (CropFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentCrop);

        // Retrieving google map instance
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        // The map arrives later through onMapReady, which does the drawing.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.modification, menu);
        return true;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The info window belongs to the selected crop's marker, so passing that crop takes the
        // second-selection path and opens its records.
        onListFragmentInteraction(mSelectedCrop);
    }

    @Override
    public void onListFragmentInteraction(Crop crop) {
        // Selecting a crop for the first time sets the selection and shows its marker; selecting
        // the crop that is already selected opens RecordActivity for it with backOnBack set. The
        // crop must not be null, because equals is called on it.
        if (crop.equals(mSelectedCrop)) {
            Intent intent = new Intent(this, RecordActivity.class);
            intent.putExtra(getString(R.string.TAG_CROP), crop.getId());
            intent.putExtra("backOnBack", true);
            startActivity(intent);
        } else {
            mSelectedCrop = crop;

            ph.gov.valvator.agridocapp.sources.db.models.Polygon selectedPolygon = null;
            // There is no break, so if several areas belong to the crop, the last one wins. A crop
            // with no area stays selected but gets no marker.
            for (ph.gov.valvator.agridocapp.sources.db.models.Polygon polygon : mPolygons) {
                if (polygon != null) {
                    Crop c = polygon.crop();
                    if (c != null) {
                        if (c.equals(mSelectedCrop)) {
                            selectedPolygon = polygon;
                        }
                    }
                }
            }

            if (selectedPolygon != null) {
                showPolyInfo(selectedPolygon);
            }
        }
    }

    @Override
    public void onListFragmentLongClick(Crop crop, View view) {
        // Null crops are ignored, and the same owner rule as the FAB decides whether the
        // Edit/Delete popup appears.
        if (crop == null) return;
        if (fUser != null) {
            if (mFarm.owner != null) {
                if (!mFarm.owner.equals(fUser.getUid())) {
                    // Not allowed to modify crop
                    return;
                }
            }
        }

        PopupMenu popup = new PopupMenu(this, view);

        popup.getMenu().add(getResources().getString(R.string.action_edit));
        popup.getMenu().add(getResources().getString(R.string.action_delete));
        // Items are told apart by title. The edit title opens AddCropActivity for this crop with
        // request 44, and any other item starts the typed-name delete.
        popup.setOnMenuItemClickListener(item -> {
            if (item.getTitle().equals(getResources().getString(R.string.action_edit))) {
                Intent intent = new Intent(CropActivity.this, AddCropActivity.class);
                intent.putExtra(getString(R.string.TAG_CROP), crop.getId());
                intent.putExtra(getString(R.string.TAG_FARM), mFarm.getId());
                startActivityForResult(intent, 44);
            } else {
                deleteWithDialog(crop);
            }
            return false;
        });
        popup.show();
    }


    @Override
    public void onMapClick(LatLng latLng) {
        // Acts only while a marker is shown; then the marker, the list highlight and mSelectedCrop
        // are all cleared. The tapped position is never read, which is why the delete code can
        // pass (0, 0).
        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;
            mCropFragment.clear();
            mSelectedCrop = null;
        }
    }

    @Override
    public void onMapLoaded() {
        // Animates to fit the farm outline with the one-argument MapUtils helper, which needs no
        // card size; a farm with no area is left as it is.
        if (mCoordinates != null) {
            mMap.animateCamera(MapUtils.moveToViewable(mCoordinates));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Prepares mMapPolygons before getPolygons appends to it, starts on PH_BOUNDS with 3
        // pixels of padding in the measured card size, then draws the areas and registers the tap
        // listeners.
        mMap = googleMap;
        mMapPolygons = new ArrayList<>();

        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        try {
            // newLatLngBounds with an explicit width and height throws IllegalStateException when
            // the map cannot apply those bounds; the handler then restarts this activity for the
            // same farm.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(MapUtils.PH_BOUNDS, mapViewWidth, mapViewHeight, 3));
        } catch (IllegalStateException e) {
            // Map could not be laid out; restart the activity for this farm
            Intent intent = new Intent(this, CropActivity.class);
            intent.putExtra(getString(R.string.TAG_FARM), mFarm.getId());
            startActivity(intent);
            finish();
        }

        getPolygons();

        mMap.setOnPolygonClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Edit opens the farm editor without the map extra, delete starts the typed-name farm
        // delete, and history opens FarmHistoryActivity for this farm.
        if (id == R.id.action_edit) {
            editFarm(false);
        } else if (id == R.id.action_share) {
            // Sharing needs a signed-in user. The owner gets a dialog to grant or revoke access,
            // and any other user is told who shared the farm; a farm with no owner does nothing
            // here.
            if (fUser != null) {
                if (mFarm.owner != null) {
                    if (mFarm.owner.equals(fUser.getUid())) {
                        TextView shared = new TextView(this);
                        shared.setText("Shared to:");

                        LinearLayout shares = new LinearLayout(this);
                        shares.setOrientation(LinearLayout.VERTICAL);
                        shares.setPadding(16, 0, 16, 0);

                        // The dialog body scrolls and holds, in order, the scanner button, an "or"
                        // label, the id field, the grant button and then the shared-users list,
                        // all added near the end of this branch.
                        ScrollView scrollView = new ScrollView(this);
                        LinearLayout content = new LinearLayout(scrollView.getContext());
                        scrollView.addView(content);
                        AlertDialog share_dialog = new AlertDialog.Builder(this)
                                .setTitle("Share farm")
                                .setView(scrollView)
                                .setPositiveButton(R.string.action_done, (dialogInterface, i) -> dialogInterface.dismiss())
                                .create();

                        // Reads the remote farm once. The shared list is filled after the dialog
                        // is already showing, one row as each user lookup returns, so rows can
                        // appear in any order.
                        FirebaseFirestore.getInstance().collection("farms").document(mFarm.remoteId)
                                .get()
                                .addOnSuccessListener(documentSnapshot -> {
                                    ph.gov.valvator.agridocapp.sources.db.models.pojos.Farm remoteFarm =
                                            documentSnapshot
                                                    .toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.Farm.class);
                                    Map<String, Long> sharedUsers = remoteFarm.getShared();

                                    if (sharedUsers != null) {
                                        // The "Shared to:" heading is added only when the farm has
                                        // a shared map.
                                        shares.addView(shared);
                                        // Retrieve
                                        for (String userId : sharedUsers.keySet()) {
                                            // For each shared, get name from user collection
                                            FirebaseFirestore.getInstance().collection("users").document(userId)
                                                    .get()
                                                    .addOnSuccessListener(userSnapshot -> {
                                                        // Wrap it to add padding in every element
                                                        RelativeLayout element = new RelativeLayout(this);
                                                        element.setPadding(16, 0, 16, 0);

                                                        String name;
                                                        // A user whose document has no name field is listed
                                                        // as Unknown; the same fallback names the owner in
                                                        // the non-owner branch below.
                                                        if (userSnapshot.contains("name")) {
                                                            name = userSnapshot.getString("name");
                                                        } else {
                                                            name = "Unknown";
                                                        }
                                                        TextView textView = new TextView(this);
                                                        textView.setText(name);
                                                        textView.setTextAppearance(android.R.style.TextAppearance_Medium);

                                                        element.addView(textView); // Add to Relative Layout; wrapper
                                                        // addView gave the text view default RelativeLayout
                                                        // params, so they can be cast and given a rule. The
                                                        // name is centered vertically, and the button is
                                                        // aligned to the right.
                                                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                                                        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                                                        textView.setLayoutParams(lp);


                                                        Button revoke = new Button(this);
                                                        revoke.setText("Revoke access");
                                                        element.addView(revoke);
                                                        lp = (RelativeLayout.LayoutParams) revoke.getLayoutParams();
                                                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                                        revoke.setLayoutParams(lp);

                                                        // Revoke access
                                                        revoke.setOnClickListener(v -> {
                                                            // Remove from list data
                                                            sharedUsers.remove(userId);

                                                            // Update new list data
                                                            final DocumentReference farmRef = FirebaseFirestore.getInstance().collection("farms").document(mFarm.remoteId);
                                                            // The id has already been removed from the map
                                                            // fetched by the farm read, and that whole map is
                                                            // written back as the shared field; every row built
                                                            // from the same read shares this map. On success the
                                                            // dialog closes, so reopening it shows the new list.
                                                            FirebaseFirestore.getInstance().runTransaction(transaction -> {
                                                                transaction.update(farmRef, "shared", sharedUsers);

                                                                return null;
                                                            }).addOnSuccessListener(aVoid -> {
                                                                Toast.makeText(CropActivity.this, "Access revoked.", Toast.LENGTH_SHORT).show();
                                                                share_dialog.dismiss();
                                                            })
                                                                    .addOnFailureListener(e -> {
                                                                        Toast.makeText(CropActivity.this, "Revoke failed, check your internet connection", Toast.LENGTH_SHORT).show();
                                                                        e.printStackTrace();
                                                                    });
                                                        });
                                                        // Each row is appended once its user document
                                                        // arrives.
                                                        shares.addView(element);
                                                    });
                                        }
                                    }
                                })
                                .addOnFailureListener(e -> {
                                    // A failed farm read leaves the dialog with only the grant
                                    // controls.
                                    Toast.makeText(this, "Failed to retrieve share data. Please check your internet connection", Toast.LENGTH_SHORT).show();
                                });
                        final EditText input = new EditText(this);
                        input.setGravity(Gravity.LEFT);
                        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        input.setHint("User Id");

                        Button btn_scanner = new Button(this);
                        Button btn_share = new Button(this);
                        btn_scanner.setText("Scan QR Code");
                        btn_scanner.setOnClickListener(v -> {
                            // The scan result comes back through onActivityResult with
                            // IntentIntegrator's request code, which shares the farm with the
                            // scanned id; the dialog closes right away.
                            new IntentIntegrator(this).initiateScan();
                            share_dialog.dismiss();
                        });

                        btn_share.setText("Grant access");
                        btn_share.setOnClickListener(v -> {
                            // The field's text is shared as typed, without trimming, and the
                            // dialog closes before the transaction finishes, whose outcome shows
                            // as a toast.
                            share(input.getText().toString());
                            share_dialog.dismiss();
                        });

                        TextView or = new TextView(this);
                        or.setText("or input their ID");
                        or.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        content.setOrientation(LinearLayout.VERTICAL);
                        content.setPadding(16, 0, 16, 0);
                        content.addView(btn_scanner);

                        content.addView(or);
                        content.addView(input);
                        content.addView(btn_share);
                        content.addView(shares);
                        share_dialog.show();
                    } else {
                        // Farm shared by another user; show who shared it
                        FirebaseFirestore.getInstance().collection("users").document(mFarm.owner)
                                .get()
                                .addOnSuccessListener(documentSnapshot -> {
                                    String name;
                                    if (documentSnapshot.contains("name")) {
                                        name = documentSnapshot.getString("name");
                                    } else {
                                        name = "Unknown";
                                    }
                                    new AlertDialog.Builder(this)
                                            .setTitle("Share farm")
                                            .setMessage("This farm is shared to you by: " + name)
                                            .setPositiveButton(R.string.action_ok, (dialogInterface, i) -> dialogInterface.dismiss())
                                            .create()
                                            .show();
                                });
                    }
                }


            }
        } else if (id == R.id.action_delete) {
            deleteWithDialog(mFarm);
        } else if (id == R.id.action_history) {
            Intent intent = new Intent(this, FarmHistoryActivity.class);
            intent.putExtra(getString(R.string.TAG_FARM), mFarm.getId());
            startActivity(intent);
        }

        // Every branch also passes the item on to the parent handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
        // Finds the stored crop area whose shape matches the tapped map polygon. A tapped polygon
        // must match an entry, because the result is dereferenced without a null check. The marker
        // and the list highlight then follow that area's crop.
        ph.gov.valvator.agridocapp.sources.db.models.Polygon selectedPolygon = null;
        for (ph.gov.valvator.agridocapp.sources.db.models.Polygon p : mPolygons) {
            if (MapUtils.polyMatch(p, polygon)) {
                selectedPolygon = p;
            }
        }

        mSelectedCrop = selectedPolygon.crop();
        if (mSelectedCrop != null) {
            showPolyInfo(selectedPolygon);
        }

        // The fragment is told about the selection even when the area has no crop, in which case
        // it receives null.
        mCropFragment.select(mSelectedCrop);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared. The titles are reset to the farm wording, and for a
        // signed-in user who is not the owner, edit and delete are disabled and share shows the
        // shared icon.
        MenuItem share = menu.findItem(R.id.action_share);
        MenuItem edit = menu.findItem(R.id.action_edit);
        MenuItem delete = menu.findItem(R.id.action_delete);

        // Reset if modified
        edit.setTitle(R.string.text_edit_farm);
        delete.setTitle(R.string.text_delete_farm);

        // The current user is read again here rather than taken from the field captured in
        // onCreate; signed-out users never see share.
        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        if (fUser != null) {
            if (mFarm.owner != null) {
                if (!mFarm.owner.equals(fUser.getUid())) {
                    edit.setEnabled(false);
                    delete.setEnabled(false);
                    share.setIcon(R.drawable.ic_action_shared);
                }
            }
        }

        if (fUser == null) {
            share.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers only once per start, and only for farms that have a remote id; local-only
        // farms get no live updates.
        if (mRegistration == null && mFarm.remoteId != null) {
            // The query covers crops whose active field equals 1. On the first event every
            // matching document arrives as ADDED, so the local data is brought in line with the
            // remote set before the redraw.
            mRegistration = FirebaseFirestore.getInstance().collection("farms").document(mFarm.remoteId).collection("crops").whereEqualTo("active", 1).addSnapshotListener((documentSnapshots, e) -> {
                if (e != null) {
                    onSnapshotError(e);
                    return;
                }

                // Check for new records
                for (DocumentChange dc : documentSnapshots.getDocumentChanges()) {
                    // Added and modified documents go through the same FirestoreSync path, while
                    // removed ones pass the whole change.
                    switch (dc.getType()) {
                        case ADDED:
                        case MODIFIED:
                            FirestoreSync.getInstance().onCropAdded(dc.getDocument());
                            break;
                        case REMOVED:
                            FirestoreSync.getInstance().onCropRemoved(dc);
                            break;
                    }
                }

                mCropFragment.update();

                // clear() also removes the farm outline and the marker, so getPolygons redraws
                // everything on the next line. Before the map is ready, onMapReady draws them.
                if (mMap != null) {
                    mMap.clear();
                    mMapPolygons.clear();
                    getPolygons();
                }

                if (mSelectedCrop != null) {
                    // The selection is replayed after the redraw. Clearing mSelectedCrop first
                    // makes onListFragmentInteraction take its select branch and redraw the
                    // marker, instead of opening RecordActivity.
                    Crop backup = mSelectedCrop;
                    mSelectedCrop = null;
                    onListFragmentInteraction(backup);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops live updates while the screen is hidden; setting the field to null lets the next
        // onStart register again.
        if (mRegistration != null) {
            mRegistration.remove();
            mRegistration = null;
        }
    }

    /**
     * Puts a marker at the area's center in the crop's color, titled with the selected crop's name
     * and with its variety as snippet, and opens its info window. Any earlier marker is removed,
     * and nothing happens before the map is ready.
     */
    public void showPolyInfo(ph.gov.valvator.agridocapp.sources.db.models.Polygon polygon) {
        if (mMap != null) {
            LatLng loc = MapUtils.getPolyCenter(polygon.coordinates());

            // Getting shape
            ShapeDrawable pin = new ShapeDrawable(new OvalShape());
            // The icon is a 2 by 2 pixel oval drawn into its own bitmap; the bounds are set again
            // to (0, 0, 2, 2) before drawing so that the shape fills that bitmap.
            pin.setBounds(2, 2, 2, 2);
            pin.setIntrinsicHeight(2);
            pin.setIntrinsicWidth(2);
            pin.getPaint().setStyle(Paint.Style.FILL);
            pin.getPaint().setColor(polygon.crop().color);

            Canvas canvas = new Canvas();
            Bitmap pinBmp = Bitmap.createBitmap(pin.getIntrinsicWidth(), pin.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(pinBmp);
            pin.setBounds(0, 0, pin.getIntrinsicWidth(), pin.getIntrinsicHeight());
            pin.draw(canvas);

            if (mMarker != null) {
                mMarker.remove();
            }

            // Without a selected crop the old marker is removed, but no new one is added.
            if (mSelectedCrop != null) {
                mMarker = mMap.addMarker(new MarkerOptions().position(loc).title(mSelectedCrop.name).snippet(mSelectedCrop.variety()).icon(BitmapDescriptorFactory.fromBitmap(pinBmp)));
                mMarker.showInfoWindow();
            }
        }
    }
}
