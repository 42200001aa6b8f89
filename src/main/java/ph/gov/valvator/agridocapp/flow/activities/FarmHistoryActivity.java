/*
 * Shows a farm's past cropping on a satellite map and in a crop list, filtered by a season and a
 * year picked from two cards. onCreate loads the farm from the id in the launching Intent, starts
 * the filters at the last deactivated crop, and collects the crops and their area polygons;
 * onMapReady then draws the farm outline in white and each crop area in its crop's color. Choosing
 * a season or year in a dialog reloads mCrops and redraws through updateMap. Selecting a crop in
 * the list or tapping its area puts a colored marker with an info window at the area's center, and
 * selecting the same crop again or tapping that window opens the crop's history screen.
 */
package ph.gov.valvator.agridocapp.flow.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.CropFragment;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;
import ph.gov.valvator.agridocapp.utils.MapUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FarmHistoryActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnPolygonClickListener,
        OnMapReadyCallback,
        CropFragment.OnListFragmentInteractionListener {

    private ActionBar mActionbar;
    private CardView mSeasonCard;
    private CardView mYearCard;
    private CropFragment mCropFragment;

    /**
     * Loaded once in onCreate; every season, year and crop query goes through it.
     */
    private Farm mFarm;
    private GoogleMap mMap;
    /**
     * Crops shown for the current season and year; mPolygons is always rebuilt from this list.
     */
    private List<Crop> mCrops;
    /**
     * Area of each crop in mCrops that has one, in mCrops order; searched by polygon taps and list
     * selections.
     */
    private List<Polygon> mPolygons;
    /**
     * Farm outline; stays null when the farm has no area, which makes the camera fall back to the
     * national bounds.
     */
    private List<Coordinate> mCoordinates;
    /**
     * The single info marker; showPolyInfo replaces it and onMapClick removes it.
     */
    private Marker mMarker;
    /**
     * Crop whose marker is showing; a second selection of this same crop opens its history
     * instead.
     */
    private Crop mSelectedCrop;
    /**
     * Map card size, set once by the layout listener in onCreate and used for the bounds camera in
     * onMapReady; zero until that layout has run.
     */
    private int mapViewHeight;
    private int mapViewWidth;

    private AlertDialog mRadioDialog;

    /**
     * Skips crops without an area. If mCrops is null the exception is caught and mPolygons is left
     * as an empty list, so callers can still loop over it.
     */
    private void getPolygons() {
        mPolygons = new ArrayList<>();

        try {
            for (Crop crop : mCrops) {
                if (crop.area != null) mPolygons.add(crop.area);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    private void setTitle(String farmName, String season, String year) {
        // The season is followed by the season label inside the parentheses and the year comes
        // after a comma.
        mActionbar.setTitle(String.format("%s (%s %s, %s)", farmName, season, getString(R.string.label_season), year));
    }

    /**
     * The season on the card is pre-checked; indexOf gives -1 when it is not in the list, which
     * leaves no item checked. The dialog is kept in mRadioDialog so the click handler can dismiss
     * it after reloading crops for the card's year and the chosen season, resetting the list
     * selection and redrawing.
     */
    private void showSeasonDialog() {
        final List<String> seasons = mFarm.previousSeasons();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.label_season));
        builder.setSingleChoiceItems(seasons.toArray(new CharSequence[seasons.size()]), seasons.indexOf(getSeason()), (dialog, item) -> {
            setSeason(seasons.get(item));
            mCrops = mFarm.getCrops(Integer.parseInt(getYear()), seasons.get(item));
            mCropFragment.update(mCrops);
            mCropFragment.clear();
            updateMap();
            mRadioDialog.dismiss();
        });

        mRadioDialog = builder.create();
        mRadioDialog.show();
    }

    private void showYearDialog() {
        // Each year string is parsed with Integer.parseInt on click, so each entry must be a whole
        // number.
        final List<String> years = mFarm.previousYears();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.label_year));
        builder.setSingleChoiceItems(years.toArray(new CharSequence[years.size()]), years.indexOf(getYear()), (dialog, item) -> {
            int selectedYear = Integer.parseInt(years.get(item));
            setYear(selectedYear);
            mCrops = mFarm.getCrops(selectedYear, getSeason());
            mCropFragment.update(mCrops);
            mCropFragment.clear();
            updateMap();
            mRadioDialog.dismiss();
        });

        mRadioDialog = builder.create();
        mRadioDialog.show();
    }

    /**
     * Redraws the map for the current mCrops. clear() removes every shape and marker, so the farm
     * outline and crop polygons are added again. The outline is drawn whenever the farm has one.
     */
    private void updateMap() {
        mMap.clear();
        getPolygons();

        if (mCoordinates != null) {
            mMap.addPolygon(MapUtils.makePolygon(mCoordinates, Color.WHITE, false));
            // Centers on the outline at zoom 15 first; onMapLoaded then animates to a view that
            // fits the outline.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapUtils.getPolyCenter(mCoordinates), 15f));
            mMap.setOnMapLoadedCallback(this);
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(MapUtils.PH_BOUNDS, 3));
        }

        for (Polygon polygon : mPolygons) {
            Crop crop = polygon.cropAorN();
            // Clickable so taps reach onPolygonClick.
            mMap.addPolygon(MapUtils.makePolygon(polygon.coordinates(), crop.color, true)).setClickable(true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy fonts apply to views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public Farm getFarm() {
        return mFarm;
    }

    public String getSeason() {
        // The card text is the only store of the current season; setSeason writes it and the
        // dialogs read it back.
        return ((TextView) mSeasonCard.findViewById(R.id.text_season)).getText().toString();
    }

    public String getYear() {
        return ((TextView) mYearCard.findViewById(R.id.text_year)).getText().toString();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        // Routes taps on the two filter cards to their dialogs; any other view is ignored.
        switch (view.getId()) {
            case R.id.card_season:
                showSeasonDialog();
                break;

            case R.id.card_year:
                showYearDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // The farm is looked up from the TAG_FARM extra before any view setup, since everything
        // below reads it.
        mFarm = Farm.get(extras.getLong(getString(R.string.TAG_FARM)));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farm_history);

        mSeasonCard = findViewById(R.id.card_season);
        mSeasonCard.setOnClickListener(this);
        mYearCard = findViewById(R.id.card_year);
        mYearCard.setOnClickListener(this);

        // The latest deactivated crop sets the starting season and year. With none, the farm has
        // no history, so a dialog that cannot be cancelled offers only OK, which finishes the
        // activity, and nothing else is set up.
        Crop crop = mFarm.lastDeactivatedCrop();

        if (crop == null) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.prompt_no_history))
                    .setCancelable(false)
                    .setPositiveButton(R.string.action_ok, (dialog, which) -> finish())
                    .create()
                    .show();
        } else {
            setSeason(crop.season);
            setYear(crop.year);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            mActionbar = getSupportActionBar();

            if (mActionbar != null) {
                mActionbar.setDisplayHomeAsUpEnabled(true);

                setTitle(mFarm.name, getSeason(), getYear());
            }

            final CardView mapCard = findViewById(R.id.card_map);

            //noinspection deprecation
            mapCard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mapCard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mapCard.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    mapViewHeight = mapCard.getHeight();
                    mapViewWidth = mapCard.getWidth();
                }
            });

            mCropFragment = (CropFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentCrop);
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(this);

            // The first list comes from previousCropping rather than a season and year query.
            mCrops = mFarm.previousCropping();

            // When the farm has no area, mCoordinates stays null and mPolygons is never built,
            // which is why onMapReady and onListFragmentInteraction check mPolygons for null.
            try {
                mCoordinates = mFarm.area.coordinates();
                getPolygons();
            } catch (NullPointerException npe) {
                // For farm with no associated polygon
            }
        }
    }

    @Override
    public void onInfoWindowClick(Marker markerInfo) {
        onListFragmentInteraction(mSelectedCrop);
    }

    @Override
    public void onListFragmentInteraction(Crop crop) {
        if (crop.equals(mSelectedCrop)) {
            Intent i = new Intent(FarmHistoryActivity.this, CropHistoryViewActivity.class);
            i.putExtra(getString(R.string.TAG_CROP), crop.getId());
            startActivity(i);
        } else {
            mSelectedCrop = crop;
            Polygon polygon = null;

            if (mPolygons != null && !mPolygons.isEmpty())
                for (Polygon p : mPolygons)
                    for (Crop c : p.crops())
                        if (c.equals(crop))
                            polygon = p;

            if (polygon != null) {
                showPolyInfo(polygon);
            }
        }
    }

    @Override
    public void onListFragmentLongClick(Crop crop, View view) {

    }

    @Override
    public void onMapClick(LatLng latLng) {
        if (mMarker != null) {
            mMarker.remove();
            mMarker = null;

            mCropFragment.clear();
            mSelectedCrop = null;
        }
    }

    @Override
    public void onMapLoaded() {
        mMap.animateCamera(MapUtils.moveToViewable(mCoordinates));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Hybrid shows satellite imagery with labels. With an outline the camera centers on it;
        // without one it fits the national bounds using the measured card size.
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        if (mCoordinates != null) {
            mMap.addPolygon(MapUtils.makePolygon(mCoordinates, Color.WHITE, false));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapUtils.getPolyCenter(mCoordinates), 15f));
            mMap.setOnMapLoadedCallback(this);
        } else {
            try {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(MapUtils.PH_BOUNDS,
                        mapViewWidth, mapViewHeight, 3));
            } catch (IllegalStateException ise) {
                // Map view not yet measured
            }
        }

        if (mPolygons != null && mPolygons.size() > 0) {
            for (Polygon polygon : mPolygons) {
                List<Coordinate> coordinates = polygon.coordinates();

                // Areas with no coordinates are not drawn.
                if (coordinates.size() > 0) {
                    mMap.addPolygon(MapUtils.makePolygon(coordinates, polygon.cropAorN().color, true)).setClickable(true);
                }
            }
        }

        // Listeners are registered after drawing, once mMap is set.
        mMap.setOnPolygonClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnInfoWindowClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPolygonClick(com.google.android.gms.maps.model.Polygon poly) {
        Polygon polygon = null;

        for (Polygon p : mPolygons) {
            if (MapUtils.polyMatch(p, poly)) {
                polygon = p;
            }
        }

        assert polygon != null;
        for (Crop crop : polygon.crops()) {
            if (mCrops.contains(crop)) mSelectedCrop = crop;
        }

        showPolyInfo(polygon);

        mCropFragment.select(mSelectedCrop);
    }

    /**
     * Writes the card text that getSeason reads back.
     */
    public void setSeason(String season) {
        ((TextView) mSeasonCard.findViewById(R.id.text_season)).setText(season);
    }

    /**
     * Stores the year as text, which getYear returns and the dialogs parse.
     */
    public void setYear(int year) {
        ((TextView) mYearCard.findViewById(R.id.text_year)).setText(String.valueOf(year));
    }

    /**
     * Title and snippet come from mSelectedCrop rather than from the polygon, so callers set
     * mSelectedCrop before calling. The icon is a 2 by 2 pixel filled circle in the crop's color.
     */
    public void showPolyInfo(Polygon polygon) {
        LatLng center = MapUtils.getPolyCenter(polygon.coordinates());

        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.setBounds(2, 2, 2, 2);
        shapeDrawable.setIntrinsicHeight(2);
        shapeDrawable.setIntrinsicWidth(2);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapeDrawable.getPaint().setColor(polygon.cropAorN().color);

        Canvas canvas = new Canvas();
        Bitmap shape = Bitmap.createBitmap(shapeDrawable.getIntrinsicWidth(), shapeDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(shape);
        // Bounds are set to the bitmap's full 2 by 2 area before drawing onto it.
        shapeDrawable.setBounds(0, 0, shapeDrawable.getIntrinsicWidth(), shapeDrawable.getIntrinsicHeight());
        shapeDrawable.draw(canvas);

        // Only one marker is kept at a time.
        if (mMarker != null) mMarker.remove();

        mMarker = mMap.addMarker(new MarkerOptions().position(center)
                .title(mSelectedCrop.name)
                .snippet(mSelectedCrop.getSeedSelection().getVariety())
                .icon(BitmapDescriptorFactory.fromBitmap(shape)));

        // The info window opens at once so its tap can lead to the crop's history.
        mMarker.showInfoWindow();
    }
}
