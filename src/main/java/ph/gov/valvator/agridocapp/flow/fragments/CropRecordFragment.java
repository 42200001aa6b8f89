/*
 * Shows the record screen for one crop: a grid of action buttons, summary and notes buttons, and a
 * map of the farm. Every button click goes to the host's OnFragmentClickListener, and the grid
 * buttons carry their drawable id as the view tag. If the crop has an area, the MapView gets its
 * lifecycle calls and onMapReady draws the farm outline, the other active crops' plots as
 * clickable polygons, and this crop's plot with a marker. Tapping another plot opens
 * RecordActivity for that crop. Without an area the map is hidden, and an edit-plot button asks
 * RecordActivity to edit the crop.
 */
package ph.gov.valvator.agridocapp.flow.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.activities.RecordActivity;
import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.utils.MapUtils;

public class CropRecordFragment extends Fragment implements View.OnClickListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnPolygonClickListener, OnMapReadyCallback {

    private static final String ARG_CROP = "crop";
    private OnFragmentClickListener mListener;
    private GridLayout gridLayout;
    private Crop mCrop;
    private Farm mFarm;

    private GoogleMap mMap;
    private MapView mMapView;
    private Polygon mPolygon;
    private List<ph.gov.valvator.agridocapp.sources.db.models.Polygon> mPolygons;

    private int mapViewHeight;
    private int mapViewWidth;
    private List<Coordinate> mCoordinates;

    /**
     * Runs from onMapReady once mMap is set. mPolygons is kept for onPolygonClick to map a tapped
     * shape back to its crop. A crop with no area still adds a null entry to mPolygons, but that
     * entry is skipped when drawing.
     */
    private void getPolygons() {
        if (mFarm.area != null) {
            PolygonOptions farmOptions = MapUtils.makePolygon(mFarm.area.coordinates(), -1, false);
            mMap.addPolygon(farmOptions);

            mPolygons = new ArrayList<>();
            for (Crop crop : mFarm.activeCrops()) {
                // The current crop is left out here so it is drawn separately below, in its own
                // colour with a marker, and is not made clickable.
                if(mCrop != null && mCrop.equals(crop))
                    continue;
                mPolygons.add(crop.area);
            }

            if (mPolygons != null) {
                for (ph.gov.valvator.agridocapp.sources.db.models.Polygon polygon : mPolygons) {
                    if (polygon != null && polygon.coordinates().size() > 0) {
                        // Only these other-crop polygons are set clickable, so onPolygonClick
                        // fires only for them.
                        mMap.addPolygon(MapUtils.makePolygon(polygon.coordinates(), polygon.crop().color, true)).setClickable(true);
                    }
                }
            }
            if (mCrop != null && mCrop.area != null) {
                mCoordinates = mCrop.area.coordinates();

                // An empty coordinate list draws nothing, but it still sets mCoordinates, so the
                // camera code below runs with it.
                if (mCoordinates.size() > 0) {
                    mPolygon = mMap.addPolygon(MapUtils.makePolygon(mCoordinates, mCrop.color, true));
                    mMap.addMarker(new MarkerOptions()
                            .position(MapUtils.getPolyCenter(mCoordinates))
                            .title(getString(R.string.label_this_crop))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
                }
            }

            // mCoordinates is set only when the crop has an area. The camera first jumps to the
            // plot centre at zoom 15, and the registered onMapLoaded callback then animates to
            // MapUtils.moveToViewable.
            if (mCoordinates != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapUtils.getPolyCenter(mCoordinates), 15f));
                mMap.setOnMapLoadedCallback(this);
            }

        }
        else{
            try{
                // Fits the camera to PH_BOUNDS with 3 pixels of padding, using the map card size
                // captured by the layout listener in onCreateView. The Maps API throws
                // IllegalStateException when the bounds cannot be applied; the catch leaves the
                // default camera.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(MapUtils.PH_BOUNDS, mapViewWidth, mapViewHeight, 3));

            }
            catch (IllegalStateException e){
                // map not laid out yet; camera stays at its default position
            }
        }
    }

    /**
     * Only the crop id is stored; onCreate reloads the crop and takes its farm from crop.farm.
     */
    public static CropRecordFragment newInstance(Crop crop) {
        CropRecordFragment fragment = new CropRecordFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_CROP, crop.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentClickListener) {
            mListener = (OnFragmentClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) mListener.onFragmentClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCrop = Crop.get(getArguments().getLong(ARG_CROP));
            // mFarm stays null when the crop is not found.
            if (mCrop != null)
                mFarm = mCrop.farm;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop_record, container, false);
        gridLayout = (GridLayout) view.findViewById(R.id.layout_grid_actions);

        int res;
        SimpleDraweeView current;
        // Every grid child is cast to SimpleDraweeView. Each gets the drawable for its id, and
        // unknown ids get 0. The res-scheme URI lets the drawee load that drawable. The tag
        // carries the same id so the click listener can tell which action was pressed.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            current = (SimpleDraweeView) gridLayout.getChildAt(i);
            switch (current.getId()) {
                case R.id.btn_land_prep:
                    res = R.drawable.ic_land_prep;
                    break;
                case R.id.btn_seed_selection:
                    res = R.drawable.ic_seeds;
                    break;
                case R.id.btn_irrigation:
                    res = R.drawable.ic_irrigation;
                    break;
                case R.id.btn_nutrient_man:
                    res = R.drawable.ic_nutrient_mgt;
                    break;
                case R.id.btn_pest_disease_mgt:
                    res = R.drawable.ic_pest_mgt;
                    break;
                case R.id.btn_harvest_mgt:
                    res = R.drawable.ic_harvest_mgt;
                    break;
                case R.id.btn_crop_est:
                    res = R.drawable.ic_crop_est;
                    break;
                case R.id.btn_harvest:
                    res = R.drawable.ic_harvest;
                    break;
                default:
                    res = 0;
            }

            Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(res)).build();
            current.setImageURI(uri);
            current.setTag(res);
            current.setOnClickListener(this);
        }

        final ImageView summary = (ImageView) view.findViewById(R.id.btn_summary);
        final ImageView notesAll = (ImageView) view.findViewById(R.id.btn_notes_all);
        final CardView map = (CardView) view.findViewById(R.id.card_map);

        // Removes itself on the first layout pass, so mapViewWidth and mapViewHeight hold the
        // card's first measured size. API 16 and later use removeOnGlobalLayoutListener; older
        // versions use the deprecated removeGlobalOnLayoutListener.
        map.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    map.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    //noinspection deprecation
                    map.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                mapViewHeight = map.getHeight();
                mapViewWidth = map.getWidth();
            }
        });

        mMapView = (MapView) view.findViewById(R.id.mapview_crop);

        // Whether the crop has an area decides if the MapView is created. The lifecycle overrides
        // below forward calls only while the MapView is visible, so a hidden MapView that never
        // got onCreate never gets the others either.
        if (mCrop.area != null) {
            mMapView.onCreate(savedInstanceState);
            mMapView.getMapAsync(this);
        } else {
            mMapView.setVisibility(View.GONE);
            view.findViewById(R.id.container_no_coords).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_edit_plot).setOnClickListener(v -> {


                // The cast to RecordActivity is inside the try; any failure shows a toast that
                // points the user to the screen menu instead.
                try {
                    ((RecordActivity) getActivity()).editCrop(true);
                }
                catch (Exception e){
                    Toast.makeText(getContext(), "Event failed. You can also edit the plot by accessing the menu on top right of the screen.", Toast.LENGTH_LONG).show();
                }

            });
        }

        summary.setOnClickListener(this);
        notesAll.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        // Turns off the my-location layer, clears all overlays and drops the map references before
        // destroying the MapView.
        super.onDestroy();
        if (mMap != null) {
            mMap.setMyLocationEnabled(false);
            mMap.clear();
        }

        if (mPolygon != null) {
            mPolygon.remove();
            mPolygon = null;
        }

        mMap = null;

        if (mMapView.getVisibility() == View.VISIBLE) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView.getVisibility() == View.VISIBLE) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onMapLoaded() {
        // Registered in getPolygons only after mCoordinates has been set, so here it holds this
        // crop's plot.
        mMap.animateCamera(MapUtils.moveToViewable(mCoordinates));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Sets a hybrid map without the my-location button or indoor maps, routes polygon taps to
        // this fragment, then draws the shapes.
        mMap = googleMap;

        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.setIndoorEnabled(false);
        mMap.setOnPolygonClickListener(this);

        getPolygons();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView.getVisibility() == View.VISIBLE) {
            mMapView.onPause();
        }
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
        // Scans every stored polygon with MapUtils.polyMatch; if several match, the last one wins.
        // RecordActivity is started with that crop's id under the TAG_CROP key and backOnBack set
        // to true.
        ph.gov.valvator.agridocapp.sources.db.models.Polygon p = null;
        for (ph.gov.valvator.agridocapp.sources.db.models.Polygon currentP : mPolygons) {
            if (MapUtils.polyMatch(currentP, polygon))
                p = currentP;
        }

        Intent i = new Intent(getActivity(), RecordActivity.class);
        i.putExtra(getString(R.string.TAG_CROP), p.crop().getId());
        i.putExtra("backOnBack", true);
        startActivity(i);


    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView.getVisibility() == View.VISIBLE) {
            mMapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView.getVisibility() == View.VISIBLE) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    public interface OnFragmentClickListener {
        void onFragmentClick(View view);
    }

}
