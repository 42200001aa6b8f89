/*
 * Lets the user fill in a farm's name, type, size and address and outline its boundary on a Google
 * map by placing markers, then hands the form to AddFarmActivityViewModel for saving. The markers
 * kept in points drive the drawn polygon: long clicks, the locate-me button, deletes and drags all
 * end in updatePolygon, which also writes the polygon's area into the size field. The view model's
 * farm LiveData fills the form when an existing farm id arrives in the intent. Its coordinates
 * LiveData, observed only once the map is ready, replaces the markers with the stored boundary. A
 * GoogleApiClient supplies the last known location and location-settings checks, and a
 * TextAddressTask looks up an address for a new marker while the address field is empty.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.goka.parkedtextview.ParkedTextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.WorkaroundMapFragment;
import ph.gov.valvator.agridocapp.flow.viewmodels.AddFarmActivityViewModel;
import ph.gov.valvator.agridocapp.flow.views.widgets.ColoredSnackbar;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.utils.MapUtils;
import ph.gov.valvator.agridocapp.utils.MyTextUtils;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddFarmActivity extends DoneActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {

    private ImageButton mButtonReset, mButtonMark, mButtonDelete;
    private GoogleMap mMap;
    /**
     * Rebuilt from scratch on each updatePolygon call and set to null by the reset dialog.
     */
    private PolygonOptions polygonOptions;
    /**
     * Boundary currently drawn on the map; saveRecord saves its vertices, so null means the farm
     * is saved without coordinates.
     */
    private Polygon polygon;
    /**
     * Currently selected marker, shown red while the others are green; the delete button removes
     * this one.
     */
    private Marker lastMarkerClicked;
    private Location location;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Markers in the order they were placed, which is also the vertex order of the polygon; the
     * reset dialog sets it to null and onMapLongClick recreates it.
     */
    private List<Marker> points;
    private TextAddressTask mAddrTask;
    private EditText mEditTextFarmName, mEditTextFarmAddress;
    private ParkedTextView mEditTextFarmSize;
    private RadioGroup mRadioGroup;
    private Switch mMapSwitch;
    private CardView mCardMap;
    private ScrollView mScrollView;
    private AddFarmActivityViewModel viewModel;
    /**
     * Last non-empty stored boundary, kept so onMapLoaded can frame the camera on it.
     */
    private List<Coordinate> mCoordinates;

    /**
     * Shown by onClick when a map button is pressed before onMapReady has set mMap.
     */
    private void noMap() {
        Snackbar sB = Snackbar.make(findViewById(R.id.parent_layout), getString(R.string.prompt_no_map), Snackbar.LENGTH_SHORT);
        ColoredSnackbar.dangerSnackbar(sB, this);
        sB.show();
    }

    /**
     * The old polygon is removed first so redraws never stack outlines. With zero or one marker no
     * polygon is drawn, polygon stays null and the size field keeps its last value; with three
     * markers, for example, a triangle is drawn and its area is written to the size field.
     */
    private void updatePolygon() {
        if (polygon != null) {
            polygon.remove();
            polygon = null;
        }
        polygonOptions = new PolygonOptions();
        polygonOptions.strokeColor(Color.RED);
        polygonOptions.strokeWidth(3);
        polygonOptions.fillColor(MapUtils.POLYGON_FILL_COLOR);
        if (points != null && points.size() > 1) {
            polygonOptions.addAll(MapUtils.markersToPoints(points));
            polygon = mMap.addPolygon(polygonOptions);
            mEditTextFarmSize.setTypedText(MapUtils.polygonToArea(polygon));
        }
    }

    /**
     * Turns loading on before saving; the farm observer in onCreate uses that flag to know a save
     * was in progress, turns it off and shows the success dialog.
     */
    @Override
    protected boolean saveRecord() {
        viewModel.setLoading(true);

        // Stores the checked button's position among the group's children; with nothing checked
        // the id is -1, findViewById finds no view and indexOfChild returns -1, giving "-1".
        String type = String.valueOf(mRadioGroup.indexOfChild(findViewById(mRadioGroup.getCheckedRadioButtonId())));
        String name = mEditTextFarmName.getText().toString();
        // An empty size field saves 0.00; any other text is parsed as a double.
        double size = mEditTextFarmSize.getTypedText().matches("")
                ? 0.00 : Double.valueOf(mEditTextFarmSize.getTypedText());
        String address = mEditTextFarmAddress.getText().toString();

        // Cleared first so a farm saved without a polygon does not carry coordinates from an
        // earlier state.
        viewModel.setCoordinates(null);
        if (polygon != null) {
            viewModel.setCoordinates(
                    MapUtils.latLngsToCoordinates(polygon.getPoints()));
        }
        viewModel.saveFarm(name, type, size, address,
                NetworkUtils.isNetworkAvailable(this));

        // The result carries the id read from the view model's current farm value.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(getString(R.string.TAG_FARM), viewModel.getFarm().getValue().getId());
        setResult(Activity.RESULT_OK, resultIntent);

        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 14 is the request code onClick passes to startResolutionForResult; once the user
        // accepts the settings change, the last location is fetched and placed as if the user had
        // long-pressed there.
        if (resultCode == Activity.RESULT_OK && requestCode == 14) {
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (location != null) {
                onMapLongClick(new LatLng(location.getLatitude(), location.getLongitude()));
            }
        } else {
            // Other results, including a cancelled settings dialog, go to the parent class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Each map button returns after handling once the map is ready; a break falls out of the
        // switch only when mMap is null, which leads to noMap. Any other view, such as the size
        // field, hits the default branch and is ignored.
        switch (v.getId()) {
            case R.id.button_farm_reset:
                if (mMap != null) {
                    // The reset asks for confirmation before anything is cleared.
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mMap != null) {
                                        // clear removes every marker and polygon from the map,
                                        // then the fields that point at them are reset so later
                                        // calls do not touch removed objects.
                                        mMap.clear();
                                        if (polygon != null) {
                                            polygon.remove();
                                            polygon = null;
                                        }
                                        polygonOptions = null;
                                        // Left null rather than emptied; onMapLongClick creates a
                                        // new list for the next marker.
                                        points = null;
                                        lastMarkerClicked = null;
                                        mEditTextFarmSize.setTypedText("0.0");
                                        mEditTextFarmAddress.setText("");
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.action_no, null)
                            .setMessage(getString(R.string.prompt_clear_markers))
                            .create();
                    alertDialog.show();
                    return;
                }
                break;
            case R.id.button_marker_delete:
                if (mMap != null) {
                    // Without a selected marker the button does nothing; otherwise the marker
                    // leaves both the map and the list before the outline is redrawn.
                    if (lastMarkerClicked != null) {
                        lastMarkerClicked.remove();
                        points.remove(lastMarkerClicked);
                        lastMarkerClicked = null;
                        updatePolygon();
                    }
                    return;
                }
                break;
            case R.id.button_marker_here:
                if (mMap != null) {
                    // Without location permission only a toast is shown.
                    if (MapUtils.isPermissionGranted(this)) {
                        // This high-accuracy request (10 s interval, 5 s fastest) is used only to
                        // ask whether device settings allow such updates; setAlwaysShow makes the
                        // system dialog appear when a change is needed.
                        LocationRequest mLocationRequest = new LocationRequest();
                        mLocationRequest.setInterval(10000);
                        mLocationRequest.setFastestInterval(5000);
                        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                .addLocationRequest(mLocationRequest)
                                .setAlwaysShow(true);
                        PendingResult<LocationSettingsResult> result =
                                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
                        if (result != null) {
                            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                                @Override
                                public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                                    final com.google.android.gms.common.api.Status status = locationSettingsResult.getStatus();
                                    // Status codes other than these three are ignored.
                                    switch (status.getStatusCode()) {
                                        case LocationSettingsStatusCodes.SUCCESS:
                                            // Settings already satisfy the request, so the last
                                            // known fix is placed as a marker through
                                            // onMapLongClick; no fix yet gives a toast instead.
                                            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                            if (location != null) {
                                                onMapLongClick(new LatLng(location.getLatitude(), location.getLongitude()));
                                            } else {
                                                Toast.makeText(AddFarmActivity.this, getString(R.string.error_location_not_available), Toast.LENGTH_SHORT).show();
                                            }
                                            break;
                                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                            try {
                                                if (status.hasResolution()) {
                                                    // Shows the system dialog to change settings; its
                                                    // answer comes back through onActivityResult with
                                                    // the same code 14.
                                                    status.startResolutionForResult(AddFarmActivity.this, 14);
                                                }
                                            } catch (IntentSender.SendIntentException e) {
                                                // If the resolution dialog cannot be sent, this
                                                // MapUtils helper is used instead.
                                                MapUtils.requestGpsOnIfDisabled(AddFarmActivity.this);
                                            }
                                            break;
                                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                            // The settings cannot be changed from here, so the
                                            // user is only told the feature is unavailable.
                                            AlertDialog alertDialog = new AlertDialog.Builder(AddFarmActivity.this)
                                                    .setMessage(getString(R.string.error_feature_not_available))
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                                    .create();
                                            alertDialog.show();
                                            break;
                                    }
                                }
                            });
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.prompt_access_location), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                break;
            default:
                return;
        }
        noMap();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this activity and initialised before any of its LiveData is
        // observed below.
        viewModel = ViewModelProviders.of(this).get(AddFarmActivityViewModel.class);
        viewModel.init();

        // The form layout is inflated into the container view rather than set as the content view.
        getLayoutInflater().inflate(R.layout.content_add_farm, container);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_close_clear_cancel);

        mButtonReset = findViewById(R.id.button_farm_reset);
        mButtonMark = findViewById(R.id.button_marker_here);
        mButtonDelete = findViewById(R.id.button_marker_delete);
        mEditTextFarmName = findViewById(R.id.editText_farm_name);
        mEditTextFarmSize = findViewById(R.id.editText_farm_size);
        mEditTextFarmAddress = findViewById(R.id.editText_farm_address);
        mRadioGroup = findViewById(R.id.radio_type);
        mMapSwitch = findViewById(R.id.switch_map);
        mCardMap = findViewById(R.id.card_map);
        mScrollView = findViewById(R.id.add_farm_scrollView);
        // The switch shows or hides the map card; on small screens the scroll to the bottom is
        // posted so it runs after the newly visible card is laid out, bringing the map into view.
        mMapSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mCardMap.setVisibility(View.VISIBLE);
                if (getString(R.string.screen_size).equals("sw320dp")) {
                    mScrollView.post(() -> mScrollView.scrollTo(0, mScrollView.getBottom()));
                }
            } else {
                mCardMap.setVisibility(View.GONE);
            }
        });

        if (getString(R.string.screen_size).equals("sw320dp")) {
            // Small screens stack the farm type buttons vertically.
            mRadioGroup.setOrientation(LinearLayout.VERTICAL);
        }

        // Starts in the PENDING state; onMapLongClick replaces it only after it has finished.
        mAddrTask = new TextAddressTask();

        mButtonReset.setOnClickListener(this);
        mButtonMark.setOnClickListener(this);
        mButtonDelete.setOnClickListener(this);
        mEditTextFarmSize.setOnClickListener(this);

        // Small screens host the map inside a scroll view and need the touch-aware fragment
        SupportMapFragment mapFragment = getString(R.string.screen_size).equals("sw320dp")
                ? (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_draw_map)
                : (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_draw_map);
        // onMapReady is called back later; until then mMap is null and the map buttons show noMap.
        mapFragment.getMapAsync(this);

        points = new ArrayList<>();

        // Drives the progress bar from the view model's loading flag.
        viewModel.getLoading().observe(this, isLoading -> {
            findViewById(R.id.progress_bar).setVisibility(isLoading ? View.VISIBLE : View.GONE);
        });
        viewModel.getFarm().observe(this, farm -> {

            assert farm != null;

            // Validation errors from the farm are shown on both the name and the address inputs.
            if (farm.getErrors() != null) {
                MyTextUtils.showError((TextInputLayout) findViewById(R.id.input_text_layout_name),
                        farm.getErrors());
                MyTextUtils.showError((TextInputLayout) findViewById(R.id.input_text_layout_address),
                        farm.getErrors());
            }

            // The success dialog appears only when a save is in progress (loading true) and the
            // farm has no errors; loading a farm from the intent leaves loading off, so no dialog
            // appears then.
            if (viewModel.getLoading().getValue()) {
                viewModel.setLoading(false);

                if (farm.getErrors() == null || farm.getErrors().isEmpty()) {
                    new AlertDialog.Builder(this)
                            .setMessage("Farm added successfully")
                            .setPositiveButton(R.string.action_ok, (dialog, which) -> {
                                dialog.dismiss();
                            })
                            .create()
                            .show();
                }
            }

            // The form switches to edit mode whenever a farm arrives, including right after a new
            // farm is saved.
            setTitle(R.string.action_edit_farm);

            // No type checked is stored as "-1", which has no button.
            View typeButton = mRadioGroup.getChildAt(Integer.valueOf(farm.type));
            // For example, a stored type of "1" checks the second radio button.
            mRadioGroup.check(typeButton != null ? typeButton.getId() : View.NO_ID);
            mEditTextFarmName.setText(farm.name);
            mEditTextFarmAddress.setText(farm.address);
            mEditTextFarmSize.setText(String.valueOf(farm.size));
        });

        // When an existing farm id is passed, the view model loads it and the farm observer above
        // fills the form; the observers are registered first so that value is not missed.
        if (getIntent().hasExtra(getString(R.string.TAG_FARM))) {
            viewModel.setFarm(getIntent().getExtras()
                    .getLong(getString(R.string.TAG_FARM)));
        }

        if (mGoogleApiClient == null) {
            // enableAutoManage ties connecting and disconnecting the client to this activity's
            // lifecycle, using client id 0.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, 0, this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }

        // The "openMap" extra turns the map switch on after a one-second delay, which in turn
        // shows the map card through the switch listener.
        if (getIntent().hasExtra("openMap")) {
            new Handler().postDelayed(() -> {
                if (!mMapSwitch.isChecked()) {
                    mMapSwitch.setChecked(true);
                }
            }, 1000);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A single tap only recenters the camera; markers are added by long click.
        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    @Override
    public void onMapLoaded() {
        try {
            // Frames the PH_BOUNDS area with 3 px padding, then animates to the stored boundary if
            // one arrived. newLatLngBounds throws IllegalStateException when the map view has no
            // size yet, and that case is ignored so the tutorial below still runs.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(MapUtils.PH_BOUNDS, 3));
            if (mCoordinates != null && !mCoordinates.isEmpty()) {
                mMap.animateCamera(MapUtils.moveToViewable(mCoordinates));
            }
        } catch (IllegalStateException ignored) {
        }

        SharedPreferences prefs = getSharedPreferences(getString(R.string.preference_first_use_key), MODE_PRIVATE);
        // The tutorial over the map and its three buttons shows until a sequence is finished; the
        // flag is cleared only in onSequenceFinish, so a cancelled tutorial appears again on the
        // next load.
        if (prefs.getBoolean(getString(R.string.preference_first_use_add_farm_key), true)) {
            new TapTargetSequence(this)
                    .targets(
                            TapTarget.forView(findViewById(R.id.fragment_draw_map),
                                    getString(R.string.message_taptarget_draw_map),
                                    getString(R.string.message_taptarget_draw_map_sub))
                                    .transparentTarget(true),
                            TapTarget.forView(findViewById(R.id.button_marker_here),
                                    getString(R.string.message_taptarget_marker_here),
                                    getString(R.string.message_taptarget_marker_here_sub))
                                    .outerCircleColor(R.color.darkGreen)
                                    .transparentTarget(true),
                            TapTarget.forView(findViewById(R.id.button_marker_delete),
                                    getString(R.string.message_taptarget_marker_delete),
                                    getString(R.string.message_taptarget_marker_delete_sub))
                                    .outerCircleColor(R.color.darkRed)
                                    .transparentTarget(true),
                            TapTarget.forView(findViewById(R.id.button_farm_reset),
                                    getString(R.string.message_taptarget_reset),
                                    getString(R.string.message_taptarget_reset_sub))
                                    .outerCircleColor(R.color.darkBlue)
                                    .transparentTarget(true))
                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceFinish() {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(getString(R.string.preference_first_use_add_farm_key), false);
                            editor.apply();
                        }

                        @Override public void onSequenceStep(TapTarget tapTarget, boolean b) {}
                        @Override public void onSequenceCanceled(TapTarget tapTarget) {}
                    }).start();
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // points may be null after the reset dialog.
        if (points == null) {
            points = new ArrayList<>();
        }
        // Green marks an unselected marker; red marks the selected one. A new marker becomes the
        // selection.
        if (lastMarkerClicked != null) {
            lastMarkerClicked.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        }
        // The new marker becomes the selection, so the delete button removes the most recent
        // marker unless another one is clicked.
        lastMarkerClicked = MapUtils.addMarkerToMap(latLng, mMap);
        points.add(lastMarkerClicked);
        updatePolygon();

        // The address lookup starts only while the address field is empty and no lookup is
        // running. For example, the first long click runs the initial task, and later clicks after
        // an address is filled in start no lookup.
        if (mEditTextFarmAddress.getText().toString().isEmpty() && mAddrTask.getStatus() != AsyncTask.Status.RUNNING) {
            Snackbar sB = Snackbar.make(container, getString(R.string.prompt_try_get_address), Snackbar.LENGTH_SHORT);
            ColoredSnackbar.infoSnackbar(sB, this);
            sB.show();
            // An AsyncTask can only run once
            if (mAddrTask.getStatus() == AsyncTask.Status.FINISHED) {
                mAddrTask = new TextAddressTask();
            }
            mAddrTask.execute(latLng);
        }
    }

    /**
     * Map listeners are attached here, so no map event reaches this activity before mMap is set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.setOnMapClickListener(this);
        mMap.setOnMapLongClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMarkerDragListener(this);
        mMap.setOnMapLoadedCallback(this);

        if (getString(R.string.screen_size).equals("sw320dp")) {
            WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_draw_map);
            // On small screens, touching the map stops the scroll view from taking over the
            // gesture, so the map can be panned inside it.
            mapFragment.setListener(() -> mScrollView.requestDisallowInterceptTouchEvent(true));
        }

        // Observed only here so that mMap is non-null when a stored boundary is drawn. Null or
        // empty lists are ignored; otherwise the map switch is turned on, current markers and
        // outline are removed, the boundary is drawn white, and new markers are built from its
        // vertices so they can be edited.
        viewModel.getCoordinates().observe(this, coordinates -> {
            if (coordinates == null || coordinates.isEmpty())
                return;

            mCoordinates = coordinates;

            mMapSwitch.setChecked(true);

            if (polygon != null) {
                polygon.remove();
            }
            if (points != null && !points.isEmpty()) {
                for (Marker marker: points) {
                    marker.remove();
                }
            }
            lastMarkerClicked = null;
            polygon = mMap.addPolygon(MapUtils.makePolygon(coordinates, Color.WHITE, false));
            points = MapUtils.pointsToMarkers(polygon, mMap);
        });

        // The my-location layer is enabled only with permission; onRequestPermissionsResult
        // enables it later if permission is granted then.
        if (MapUtils.isPermissionGranted(this)) {
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Selecting a marker turns it red and the previous selection green. Returning true consumes
     * the click, so the map does not run its default marker behaviour of centering the camera and
     * opening an info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        if (lastMarkerClicked != null && !lastMarkerClicked.equals(marker)) {
            lastMarkerClicked.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        }
        lastMarkerClicked = marker;
        return true;
    }

    /**
     * Redraws the outline on every drag step so the shape and the size field follow the marker
     * being moved.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        updatePolygon();
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Resets the marker's rotation once the drag ends.
        marker.setRotation(0);
    }

    /**
     * Starting a drag also selects the marker, the same way a click does.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
        if (lastMarkerClicked != null && !lastMarkerClicked.equals(marker)) {
            lastMarkerClicked.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        }
        lastMarkerClicked = marker;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant for request code 1 turns on the my-location layer; other codes go to the parent
        // class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    // Looks up a text address for a map position and fills in the address field
    private class TextAddressTask extends AsyncTask<LatLng, Void, String> {

        @Override
        protected String doInBackground(LatLng... latLng) {
            return findAddress(latLng);
        }

        protected String findAddress(LatLng... latLng) {
            // Only the first position passed to execute is looked up; onMapLongClick always passes
            // exactly one.
            return MapUtils.getTextAddress(AddFarmActivity.this, latLng[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            showAddressResult(result);
        }

        protected void showAddressResult(String addr) {
            super.onPostExecute(addr);
            // A non-empty result fills the address field and shows a success snackbar; null or
            // empty results show a not-found snackbar and leave the field as it is.
            if (addr != null && !addr.isEmpty()) {
                mEditTextFarmAddress.setText(addr);
                Snackbar sB = Snackbar.make(container, getString(R.string.prompt_address_found), Snackbar.LENGTH_SHORT);
                ColoredSnackbar.successSnackbar(sB, AddFarmActivity.this);
                sB.show();
            } else {
                Snackbar sB = Snackbar.make(container, getString(R.string.prompt_address_not_found), Snackbar.LENGTH_SHORT);
                ColoredSnackbar.dangerSnackbar(sB, AddFarmActivity.this);
                sB.show();
            }
        }
    }
}
