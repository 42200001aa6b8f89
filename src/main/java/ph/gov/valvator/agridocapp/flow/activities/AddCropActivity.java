/*
 * Lets the user draw a crop plot as a polygon inside a farm's boundary on a Google Map, then save
 * it with a name, crop type, season, year and color through AddCropActivityViewModel. onCreate
 * reads the crop and farm ids from the intent, wires the views and LiveData observers, and
 * requests the map. onMapReady installs the map listeners and redraws saved crop coordinates;
 * onMapLoaded draws the farm outline and the other active plots. Long presses and the mark-here
 * button append markers to the shared points list, drags and deletions change it, and
 * updatePolygon rebuilds the polygon from it each time. Drawing needs mFarmPolygon; without it a
 * snackbar offers to edit the farm, and a successful edit reloads the farm.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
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
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.WorkaroundMapFragment;
import ph.gov.valvator.agridocapp.flow.viewmodels.AddCropActivityViewModel;
import ph.gov.valvator.agridocapp.flow.views.dialogs.ColorChooserDialog;
import ph.gov.valvator.agridocapp.flow.views.widgets.ColoredSnackbar;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.utils.MapUtils;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own listener for the four buttons, the location client and the map; the map
 * callbacks are registered in onMapReady.
 */
public class AddCropActivity extends DoneActivity
        implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMarkerDragListener,
        OnMapReadyCallback {

  /**
   * Holds the crop, farm, coordinates and loading state that the observers in onCreate, onMapReady
   * and onMapLoaded react to.
   */
  private AddCropActivityViewModel viewModel;

  private TextView mFarmName;
  private TextView mFarmAddress;
  private TextView mCropArea;

  private CardView mCardMap;
  private EditText mCropName;

  private Spinner mSpinYear;
  private Spinner mSpinSeason;
  private Spinner mSpinCropType;

  private ImageButton mButtonReset;
  private ImageButton mButtonMark;
  private ImageButton mButtonDelete;
  private AppCompatImageButton mButtonColor;

  private Switch mMapSwitch;

  private ScrollView mScrollView;
  private SupportMapFragment mapFragment;
  private GoogleMap mMap;
  /**
   * Rebuilt from scratch by every updatePolygon call rather than edited in place.
   */
  private PolygonOptions polygonOptions;
  /**
   * The crop polygon currently on the map; it is null while fewer than two markers exist.
   */
  private Polygon polygon;
  /**
   * Farm boundary as options, not a map object, so it is still available for containment checks
   * after mMap.clear().
   */
  private PolygonOptions mFarmPolygon;
  /**
   * Other active plots drawn by onMapLoaded, kept so each new emission can remove the previous
   * set.
   */
  private List<Polygon> mCropPolygons = new ArrayList<>();
  /**
   * Markers in the order they were added; that order is the polygon's vertex order.
   */
  private List<Marker> points;
  /**
   * The selected marker, shown red, which the delete button removes.
   */
  private Marker lastMarkerClicked;
  /**
   * Saved crop coordinates, used by onMapLoaded to frame the camera on the plot.
   */
  private List<Coordinate> mCoordinates;

  private GoogleApiClient mGoogleApiClient;
  private Location location;

  /**
   * Matched in onActivityResult to recognise the return from AddFarmActivity.
   */
  protected final int addFarmRequestCode = 4;
  /**
   * Stays 0 until a saved crop or the color chooser sets it, so a fresh plot starts with a fully
   * transparent stroke.
   */
  private int polyColor;

  /**
   * Kept so that an indefinite snackbar already on screen is dismissed before a new one is shown,
   * instead of stacking.
   */
  private Snackbar mSnackbar;

  /**
   * Shows an indefinite prompt whose action opens AddFarmActivity with the farm id and an openMap
   * flag. The result comes back through onActivityResult. The farm LiveData must already hold a
   * value when the action is tapped, because its id is read then.
   */
  private void createAndShowSnackbar() {
    if (mSnackbar != null && mSnackbar.isShown()) { mSnackbar.dismiss(); }

    mSnackbar = Snackbar
        .make(findViewById(R.id.parent_layout), getString(R.string.prompt_farm_before_crop), Snackbar.LENGTH_INDEFINITE);
    mSnackbar.setAction(getString(R.string.action_edit_farm), (view) -> {
          Intent intent = new Intent(this, AddFarmActivity.class);
          intent.putExtra(getString(R.string.TAG_FARM), viewModel.getFarm().getValue().getId());
          intent.putExtra("openMap", true);
          startActivityForResult(intent, addFarmRequestCode);
        }
    );

    ColoredSnackbar.dangerSnackbar(mSnackbar, this);
    mSnackbar.show();
  }

  /**
   * Shown by the buttons that need the map when they are pressed before onMapReady has set mMap.
   */
  private void noMap() {
    Snackbar snackbar = Snackbar
        .make(findViewById(R.id.parent_layout), getString(R.string.prompt_no_map), Snackbar.LENGTH_SHORT);

    ColoredSnackbar.dangerSnackbar(snackbar, this);
    snackbar.show();
  }

  /**
   * Leaves the text unchanged when there is no polygon, for example while only one marker is on
   * the map.
   */
  private void setArea() {
    if (polygon != null) {
      mCropArea.setText(MapUtils.polygonToArea(polygon) + " " + getString(R.string.unit_area));
    }
  }

  /**
   * Removes the drawn polygon and draws a new one with the current color and markers. mMap must be
   * set. With one marker the old polygon is removed, polygon stays null, and no area is written.
   */
  private void updatePolygon() {
    if (polygon != null) {
      polygon.remove();
      polygon = null;
    }
    polygonOptions = new PolygonOptions();
    polygonOptions.strokeColor(polyColor);
    polygonOptions.strokeWidth(3);

    // Same RGB as the stroke at alpha 80 of 255; for example, polyColor 0xFF4CAF50 gives a fill of
    // argb(80, 76, 175, 80).
    polygonOptions.fillColor(Color.argb(80, Color.red(polyColor), Color.green(polyColor), Color.blue(polyColor)));
    // Two markers already draw a degenerate polygon so the user sees a line; saveRecord requires
    // at least three points.
    if (points != null && points.size() > 1) {
      polygonOptions.addAll(MapUtils.markersToPoints(points));
      polygon = mMap.addPolygon(polygonOptions);
    }

    setArea();
  }

  /**
   * Collects the form values and sends them to the view model. It stops early when the drawn
   * polygon has fewer than three points. It returns false on both paths.
   */
  @Override
  protected boolean saveRecord() {
    viewModel.setLoading(true);

    // An empty name is saved as the localized "unnamed" text.
    String name = mCropName.getText().toString().equals("") ?
        getString(R.string.text_unnamed) :
        mCropName.getText().toString();
    String plantCrop = mSpinCropType.getSelectedItem().toString();
    String season = mSpinSeason.getSelectedItem().toString();
    // Parsing cannot fail on the spinner's own entries, since the year list is built from
    // integers.
    int year = Integer.parseInt(mSpinYear.getSelectedItem().toString());
    int color = polyColor;

    // Coordinates are cleared first and set again only when a valid polygon exists, so a save
    // without a drawing passes none.
    viewModel.setCoordinates(null);

    if (polygon != null) {
      // Two markers produce a drawn polygon with two points, which is rejected here.
      if (polygon.getPoints().size() < 3) {
        Snackbar snackbar = Snackbar.make(
            findViewById(R.id.parent_layout), getString(R.string.prompt_crop_three_or_more_points), Snackbar.LENGTH_SHORT);

        ColoredSnackbar.dangerSnackbar(snackbar, this);
        snackbar.show();
        viewModel.setLoading(false);

        return false;
      }

      viewModel.setCoordinates(MapUtils.latLngsToCoordinates(polygon.getPoints()));
    }

    // Network availability is passed along with the form values so the view model can decide how
    // to store the crop.
    viewModel.saveCrop(name, plantCrop, season, year, color, NetworkUtils.isNetworkAvailable(this));

    Intent intent = new Intent();
    // Reads the crop id right after saveCrop, so getCrop must hold a value at this point.
    intent.putExtra(getString(R.string.TAG_CROP), viewModel.getCrop().getValue().getId());

    setResult(RESULT_OK, intent);

    return false;
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the context so Calligraphy can apply its fonts to this activity's views.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only the add-farm request is handled. Other codes, such as the location-settings resolution
    // started with 14, fall through with no action.
    if (requestCode == addFarmRequestCode) {
      if (resultCode == RESULT_OK) {
        // A successful farm edit reloads the farm so the farm-coordinates observer can draw the
        // new boundary.
        viewModel.reloadFarm();
      } else {
        // Leaving the farm screen without saving brings the prompt back, because drawing is still
        // blocked.
        createAndShowSnackbar();
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Dispatches the reset, delete, mark-here and color buttons by view id.
    switch (v.getId()) {
      case R.id.button_crop_reset:
        if (mMap != null) {
          new AlertDialog.Builder(AddCropActivity.this)
              .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  // clear() removes every overlay, including the farm outline and the other plots.
                  // mFarmPolygon holds options, not a map object, so it survives and the
                  // containment check keeps working while the farm is reloaded.
                  mMap.clear();

                  // Asks for the farm again after clear() so that its observers can redraw what
                  // clear() removed.
                  viewModel.reloadFarm();

                  mCropArea.setText("0.00");

                  if (polygon != null) {
                    polygon.remove();
                    polygon = null;
                  }

                  // Dropping the list is safe because onMapLongClick creates a new one when points
                  // is null.
                  polygonOptions = null;
                  points = null;
                  lastMarkerClicked = null;

                  dialogInterface.dismiss();
                }
              }).setNegativeButton(R.string.action_no, null)
              .setMessage(getString(R.string.prompt_clear_markers))
              .create()
              .show();
        } else {
          noMap();
        }
        break;
      case R.id.button_marker_delete:
        if (mMap != null) {
          // Delete acts only on the selected marker. Afterwards no marker is selected until one is
          // tapped, dragged or added.
          if (lastMarkerClicked != null) {
            lastMarkerClicked.remove();
            points.remove(lastMarkerClicked);
            lastMarkerClicked = null;

            updatePolygon();
          }
        } else {
          noMap();
        }
        break;
      // Checks that high-accuracy location is enabled, then feeds the last known fix through
      // onMapLongClick, so the same farm-boundary check applies as for a long press.
      case R.id.button_marker_here:
        if (mMap != null) {
          if (MapUtils.isPermissionGranted(AddCropActivity.this)) {
            LocationRequest locationRequest = new LocationRequest();
            // The 10 s and 5 s intervals only describe the request passed to the settings check;
            // no updates are requested here.
            locationRequest.setInterval(10000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

            if (result != null) {
              result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                  Status status = locationSettingsResult.getStatus();

                  switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:
                      // getLastLocation can return null when no fix is cached, which is handled by
                      // the toast below.
                      location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                      if (location != null) {
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        onMapLongClick(latLng);
                      } else {
                        Toast.makeText(
                            AddCropActivity.this,
                            getString(R.string.error_location_not_available),
                            Toast.LENGTH_SHORT).show();
                      }

                      break;

                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                      try {
                        if (status.hasResolution()) {
                          // Shows the system dialog to turn location on. After accepting it, the
                          // user presses the button again.
                          status.startResolutionForResult(AddCropActivity.this, 14);
                        }
                      } catch (IntentSender.SendIntentException e) {
                        // Falls back to the app's own GPS prompt when the resolution intent cannot
                        // be sent.
                        MapUtils.requestGpsOnIfDisabled(AddCropActivity.this);
                      }

                      break;

                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                      // Location settings cannot be changed on this device, so the feature is
                      // reported as unavailable.
                      AlertDialog.Builder notAvailableDialogBuilder = new AlertDialog.Builder(AddCropActivity.this)
                          .setMessage(getString(R.string.error_feature_not_available))
                          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                              dialogInterface.dismiss();
                            }
                          });

                      AlertDialog notAvailableDialog = notAvailableDialogBuilder.create();
                      notAvailableDialog.show();
                      break;
                  }
                }
              });
            }
          } else {
            Toast.makeText(
                AddCropActivity.this,
                getString(R.string.prompt_access_location),
                Toast.LENGTH_SHORT).show();
          }
        } else {
          noMap();
        }
        break;
      case R.id.button_poly_color:
        // The chosen color tints the button with MULTIPLY and becomes polyColor before the polygon
        // is redrawn in it.
        ColorChooserDialog colorChooserDialog = new ColorChooserDialog(AddCropActivity.this);
        colorChooserDialog
            .setColorListener(new ColorChooserDialog.ColorListener() {
              @Override
              public void OnColorClick(View v, int color) {
                mButtonColor.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                polyColor = color;

                updatePolygon();
              }
            });
        colorChooserDialog.show();
        break;
    }
  }

  /**
   * The client is auto-managed and used only on demand by the mark-here button, so the connection
   * callbacks have nothing to do.
   */
  @Override
  public void onConnected(@Nullable Bundle bundle) { }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) { }

  @Override
  public void onConnectionSuspended(int i) { }

  /**
   * Builds the form and starts the async map load. The observers registered here fill the form
   * when the view model emits.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Content goes into the container provided by DoneActivity, so views are looked up only after
    // this inflate.
    getLayoutInflater().inflate(R.layout.content_add_crop, container);

    viewModel = ViewModelProviders.of(this).get(AddCropActivityViewModel.class);

    String cropIdTag = getString(R.string.TAG_CROP);
    String farmIdTag = getString(R.string.TAG_FARM);
    // Each id stays null when its extra is absent, and init receives it that way.
    Long cropId = getIntent().hasExtra(cropIdTag) ? getIntent().getExtras().getLong(cropIdTag) : null;
    Long farmId = getIntent().hasExtra(farmIdTag) ? getIntent().getExtras().getLong(farmIdTag) : null;

    viewModel.init(cropId, farmId);

    FloatingActionButton fabDone = findViewById(R.id.fab);
    // The base class's done button is hidden on this screen.
    fabDone.setVisibility(View.GONE);

    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_close_clear_cancel);

    mFarmName = findViewById(R.id.text_farm_name);
    mFarmAddress = findViewById(R.id.text_farm_addr);
    mCropArea = findViewById(R.id.text_area);

    mButtonReset = findViewById(R.id.button_crop_reset);
    mButtonMark = findViewById(R.id.button_marker_here);
    mButtonDelete = findViewById(R.id.button_marker_delete);
    mButtonColor = findViewById(R.id.button_poly_color);
    mMapSwitch = findViewById(R.id.switch_map);
    mScrollView = findViewById(R.id.add_plot_scrollView);

    mButtonReset.setOnClickListener(this);
    mButtonMark.setOnClickListener(this);
    mButtonDelete.setOnClickListener(this);
    mButtonColor.setOnClickListener(this);

    // mCardMap is assigned a few lines below; the listener reads it only when the switch changes,
    // which happens after onCreate returns.
    mMapSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      if (isChecked) {
        mCardMap.setVisibility(View.VISIBLE);

        if (getString(R.string.screen_size).equals("sw320dp")) {
          // Posting waits for layout so that getBottom reflects the newly visible map card before
          // scrolling.
          mScrollView.post(() -> mScrollView.scrollTo(0, mScrollView.getBottom()));
        }

      } else {
        mCardMap.setVisibility(View.GONE);
      }
    });

    mCardMap = findViewById(R.id.card_map);

    // The small-screen layout uses WorkaroundMapFragment, whose touch listener is set in
    // onMapReady so the map can take gestures inside the scroll view.
    if (getString(R.string.screen_size).equals("sw320dp")) {
      mapFragment =
          (WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_draw_map);
    } else {
      mapFragment =
          (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_draw_map);
    }
    mapFragment.getMapAsync(this);

    points = new ArrayList<>();

    mCropName = findViewById(R.id.editText_crop_name);

    mSpinYear = findViewById(R.id.spinner_year);
    mSpinSeason = findViewById(R.id.spinner_season);
    mSpinCropType = findViewById(R.id.spinner_crop_type);

    List<String> years = new ArrayList<>();
    String[] seasons = getResources().getStringArray(R.array.crop_seasons);
    String[] cropTypes = getResources().getStringArray(R.array.crop_types);

    int curYear = Calendar.getInstance().get(Calendar.YEAR);
    // Covers 1960 through three years ahead, so the list has curYear − 1956 entries.
    for (int year = 1960; year <= curYear + 3; year++) {
      years.add(Integer.toString(year));
    }

    ArrayAdapter<String> yearsAdapter = new ArrayAdapter<>(
        this, android.R.layout.simple_spinner_dropdown_item, years);
    ArrayAdapter<String> seasonAdapter = new ArrayAdapter<>(
        this, android.R.layout.simple_spinner_dropdown_item, seasons);
    ArrayAdapter<String> cropTypeAdapter = new ArrayAdapter<>(
        this, android.R.layout.simple_spinner_dropdown_item, cropTypes);

    mSpinYear.setAdapter(yearsAdapter);
    // A new crop defaults to the current year; the crop observer replaces this when editing.
    mSpinYear.setSelection(yearsAdapter.getPosition(String.valueOf(curYear)));

    mSpinSeason.setAdapter(seasonAdapter);
    mSpinCropType.setAdapter(cropTypeAdapter);

    // Fires for an existing crop and again after saving. A true loading flag marks the emission
    // that follows saveRecord, so only that one shows the success dialog.
    viewModel.getCrop().observe(this, crop -> {
      // getLoading must already hold a value here, since it is unboxed.
      if (viewModel.getLoading().getValue()) {
        viewModel.setLoading(false);

        new AlertDialog.Builder(AddCropActivity.this)
            .setMessage("Plot saved successfully.")
            .setPositiveButton(R.string.action_ok, (dialogInterface, i) -> dialogInterface.dismiss()).create().show();
      }

      setTitle(R.string.action_edit_plot);

      mCropName.setText(crop.name == null ? "" : crop.name);
      mSpinYear.setSelection(((ArrayAdapter) mSpinYear.getAdapter()).getPosition(String.valueOf(crop.year)));
      mSpinSeason.setSelection(((ArrayAdapter) mSpinSeason.getAdapter()).getPosition(crop.season));
      mSpinCropType.setSelection(((ArrayAdapter) mSpinCropType.getAdapter()).getPosition(crop.plantCrop));

      // The saved color is applied only when the crop has an area; otherwise polyColor keeps its
      // current value.
      if (crop.area != null) {
        polyColor = crop.color;
        mButtonColor.getBackground().setColorFilter(polyColor, PorterDuff.Mode.MULTIPLY);
      }
    });

    viewModel.getFarm().observe(this, farm -> {
      mFarmName.setText(farm.name);
      mFarmAddress.setText(farm.address);
      // Each farm emission resets the shown area to zero, including the reload after a reset.
      mCropArea.setText("0.00" + " " + getString(R.string.unit_area));
    });

    viewModel.getLoading().observe(this, isLoading -> {
      FrameLayout loadingLayout = findViewById(R.id.progress_bar);
      loadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    });

    // enableAutoManage ties the connection to this activity's lifecycle, so there is no manual
    // connect or disconnect.
    if (mGoogleApiClient == null) {
      mGoogleApiClient = new GoogleApiClient.Builder(this)
          .enableAutoManage(this, 0, this)
          .addApi(LocationServices.API)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .build();
    }

    // Only the presence of openMap is checked, not its value. The switch is turned on after a
    // one-second delay.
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
    // A plain tap only recenters the camera; markers are added with a long press.
    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
  }

  /**
   * Frames the country bounds, then draws the farm and the other plots. These observers are
   * registered here because they use mMap and the loaded map size.
   */
  @Override
  public void onMapLoaded() {
    try {
      // newLatLngBounds throws IllegalStateException when the map has not been laid out yet.
      mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(MapUtils.PH_BOUNDS, 3));
    } catch (IllegalStateException iSE) {
      // camera is left where it is
    }

    setArea();

    // mFarmPolygon is set only here, from the farm boundary. onMapLongClick and onMarkerDrag test
    // every vertex against it, so until it exists drawing only shows the edit-farm prompt.
    viewModel.getFarmCoordinates().observe(this, coordinates -> {
      if (coordinates != null && coordinates.size() > 0) {
        // This is the only assignment of mFarmPolygon. Until it runs, onMapLongClick and
        // onMarkerDrag only show the edit-farm prompt.
        mFarmPolygon = MapUtils.makePolygon(coordinates, Color.WHITE, false);

        mMap.addPolygon(mFarmPolygon);
        mMap.moveCamera(MapUtils.moveToViewable(coordinates));
      } else {
        // A farm without a boundary blocks drawing, so the edit-farm prompt is shown.
        createAndShowSnackbar();
      }
    });
    // every change replaces the active crops' polygons drawn before
    viewModel.getActiveCrops().observe(this, crops -> {
      if (crops != null) {
        for (Polygon drawn : mCropPolygons) { drawn.remove(); }
        mCropPolygons.clear();
        // Inside this loop, polygon is the database model and hides the field of the same name.
        for (ph.gov.valvator.agridocapp.sources.db.models.Polygon polygon : crops) {
          if (polygon != null) {
            List<Coordinate> cropCoords = polygon.coordinates();

            if (cropCoords.size() > 0) {
              // Each other plot is filled in its own crop's color.
              mCropPolygons.add(mMap.addPolygon(MapUtils.makePolygon(cropCoords, polygon.crop().color, true)));
            }
          }
        }

      }
    });

    // mCoordinates is null until the crop-coordinates observer has fired, and the resulting
    // exception leaves the camera on the farm.
    try {
      mMap.moveCamera(MapUtils.moveToViewable(mCoordinates));
      setArea();
    } catch (Exception e) {
      // no crop coordinates to move to yet
    }

    // The color tip is shown on first use. The flag is written only when the target itself is
    // tapped, so dismissing the tip any other way shows it again next time.
    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.preference_first_use_key), MODE_PRIVATE);
    boolean firstTime = sharedPreferences.getBoolean(getString(R.string.preference_first_use_add_crop_key), true);

    if (firstTime) {
      TapTargetView.showFor(this,
              TapTarget.forView(findViewById(R.id.button_poly_color),
                  getString(R.string.message_taptarget_color),
                  getString(R.string.message_taptarget_color_sub))
                  .transparentTarget(true)
                  .outerCircleColor(R.color.grey)
                  .drawShadow(true)
                  .tintTarget(true),
              new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                  super.onTargetClick(view);

                  SharedPreferences.Editor editor = sharedPreferences.edit();
                  editor.putBoolean(getString(R.string.preference_first_use_add_crop_key), false);
                  editor.apply();
                  // Tapping the tip opens the color chooser as if the button had been pressed.
                  onClick(mButtonColor);
                }
              });
    }

  }

  /**
   * Adds a marker only inside the farm boundary, using the geodesic test, and makes it the
   * selected vertex. For example, three long presses inside the farm give a triangle whose area is
   * shown at once.
   */
  @Override
  public void onMapLongClick(LatLng latLng) {
    if (mFarmPolygon != null) {
      if (PolyUtil.containsLocation(latLng, mFarmPolygon.getPoints(), true)) {
        if (points == null) { points = new ArrayList<>(); }

        Marker newMarker = MapUtils.addMarkerToMap(latLng, mMap);

        if (lastMarkerClicked != null) {
          // The previously selected marker goes back to green before the new one takes its place.
          lastMarkerClicked.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
        }

        points.add(newMarker);

        lastMarkerClicked = newMarker;

        updatePolygon();
      } else {
        Toast.makeText(
            AddCropActivity.this,
            getResources().getString(R.string.error_cant_draw),
            Toast.LENGTH_SHORT).show();
      }
    } else {
      createAndShowSnackbar();
    }
  }

  /**
   * Configures the hybrid map and its listeners. It then watches saved crop coordinates so an
   * existing plot is redrawn as an editable polygon.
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

    if (MapUtils.isPermissionGranted(AddCropActivity.this)) {
      // The my-location layer is enabled only when permission is already granted; a later grant is
      // handled in onRequestPermissionsResult.
      mMap.setMyLocationEnabled(true);
    }

    if (getString(R.string.screen_size).equals("sw320dp")) {
      ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_draw_map)).setListener(new WorkaroundMapFragment.OnTouchListener() {
        @Override
        public void onTouch() {
          // Stops the scroll view from intercepting touches, so pans on the map move the map and
          // not the page.
          mScrollView.requestDisallowInterceptTouchEvent(true);
        }
      });
    }

    viewModel.getCropCoordinates().observe(AddCropActivity.this, coordinates -> {
      if (coordinates != null) {
        mCoordinates = coordinates;
        mMapSwitch.setChecked(true);
        lastMarkerClicked = null;

        // The old polygon is removed from the map here; the field is overwritten just below.
        if (polygon != null) { polygon.remove(); }
        if (points != null && !points.isEmpty()) {
          for (Marker marker : points) { marker.remove(); }
        }

        polygon = mMap.addPolygon(MapUtils.makePolygon(coordinates, polyColor, true));
        // Markers are rebuilt from the new polygon's points, so deleting or dragging works on a
        // saved plot as well.
        points = MapUtils.pointsToMarkers(polygon, mMap);
      }
    });
  }

  /**
   * Turns the tapped marker red and the previous selection green. Returning true consumes the tap,
   * so the map's default marker behaviour does not run.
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
   * Runs repeatedly during a drag and rebuilds the polygon while the marker stays inside the farm
   * boundary. Outside it, only a toast appears.
   */
  @Override
  public void onMarkerDrag(Marker marker) {
    if (mFarmPolygon == null) {
      createAndShowSnackbar();
    } else if (PolyUtil.containsLocation(marker.getPosition(), mFarmPolygon.getPoints(), true)) {
      updatePolygon();
    } else {
      Toast.makeText(
          AddCropActivity.this,
          getResources().getString(R.string.error_cant_draw),
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Resets any rotation the marker picked up during the drag.
   */
  @Override
  public void onMarkerDragEnd(Marker marker) { marker.setRotation(0); }

  /**
   * Dragging a marker also selects it, so the delete button then targets the marker that was
   * moved.
   */
  @Override
  public void onMarkerDragStart(Marker marker) {
    marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));

    if (lastMarkerClicked != null && !lastMarkerClicked.equals(marker)) {
      lastMarkerClicked.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
    }

    lastMarkerClicked = marker;
  }

  /**
   * Only request code 1 is handled. When the first result is granted, the map's my-location layer
   * is turned on.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          mMap.setMyLocationEnabled(true);
        }

        break;
    }
  }
}
