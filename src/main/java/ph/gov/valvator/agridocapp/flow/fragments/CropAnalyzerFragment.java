/*
 * Shows one crop's growth: its age against the expected maximum, a progress bar split into
 * vegetative, reproductive and ripening segments, an image carousel of growth stages, and a list
 * of recommendations. The crop is loaded by id in onCreate and the views are bound in
 * onCreateView. Progress, carousel and recommendation list are all rebuilt in onResume, so every
 * return to the screen refreshes them. The host must implement OnFragmentClickListener, which
 * receives view clicks and, for a tapped recommendation, the value stored under its key.
 */
package ph.gov.valvator.agridocapp.flow.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.synnapps.carouselview.CarouselView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.utils.MyTextUtils;

public class CropAnalyzerFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key for the crop id; only the id travels in the arguments, and onCreate reloads the
     * Crop from it.
     */
    private static final String ARG_CROP = "crop";

    private TextView mAgeText, mMaxAgeText;
    private ProgressBar mAgeProgress;
    private CarouselView mCarousel;
    private OnFragmentClickListener mListener;
    private LinearLayout mStageMain;
    private View mStage1, mStage2, mStage3;
    private TextView mTextVegetative, mTextReproductive, mTextRipening;
    private ListView mRecommendationList;
    private ArrayAdapter<Spanned> mRecommAdapter;
    /**
     * Keys are the displayed texts and values are what a tap sends to the listener; the
     * LinkedHashMap's insertion order keeps list positions aligned with keySet order, which the
     * click handler relies on.
     */
    private LinkedHashMap<String, String> recommendations;
    /**
     * Parses each string as HTML through MyTextUtils so the adapter shows formatted text, keeping
     * the input order.
     */
    private List<Spanned> convertToSpanned(List<String> list){
        List<Spanned> spanned = new ArrayList<>();
        for(String i: list){
            spanned.add(MyTextUtils.fromHtml(i));
        }
        return spanned;
    }
    /**
     * Current crop age
     */
    public long mCropAge;

    /**
     * Maximum age of crop depending on maturity of the selected variety, 0 if unknown.
     */
    private int maxAge;

    /**
     * Current selected crop
     */
    private Crop mCrop;

    public CropAnalyzerFragment() {
        // Required empty public constructor
    }


    public static CropAnalyzerFragment newInstance(Crop crop) {
        CropAnalyzerFragment fragment = new CropAnalyzerFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_CROP, crop.getId());
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reads the maximum age from the variety's seed data entry picked by planting + 1; a null
     * anywhere in that chain leaves maxAge at 0. The bar is rotated 180 degrees and given maxAge -
     * age as progress, so the fill covers the remaining days from the far end. For example, maxAge
     * 120 and age 30 give progress 90 with 30 units left unfilled.
     */
    private void setProgress(){


        try {
            maxAge = mCrop.getSeedSelection().variety.seedData(mCrop.getSeedSelection().planting + 1).days;
        }
        catch (NullPointerException e){
            maxAge = 0;
        }
        mMaxAgeText.setText(String.format("/%d %s", maxAge, getUnit()));
        mAgeProgress.setMax(maxAge);
        mAgeProgress.setProgress(maxAge - (int)mCropAge);
        mAgeProgress.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.progressbar_stages));

        Crop.GrowthStage stages = new Crop.GrowthStage(mCrop);

        mAgeProgress.setRotation(180);
        // With the weight sum equal to maxAge, each stage weight below is a day count, so segment
        // widths are proportional to days; e.g. with maxAge 120 and vegetativeEnd 58 the first
        // segment gets weight 60, half the row.
        mStageMain.setWeightSum(maxAge);

        TableRow.LayoutParams s1p = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, stages.vegetativeEnd + 2);
        TableRow.LayoutParams s2p = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, stages.reproductiveEnd - stages.reproductiveStart);
        TableRow.LayoutParams s3p = new TableRow.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, maxAge - stages.ripeningStart);

        mStage1.setLayoutParams(s1p);
        mStage2.setLayoutParams(s2p);
        mStage3.setLayoutParams(s3p);

        // The captions reuse the segment params so each label lines up under its segment.
        mTextVegetative.setLayoutParams(s1p);
        mTextReproductive.setLayoutParams(s2p);
        mTextRipening.setLayoutParams(s3p);
    }

    /**
     * Each carousel page loads its image through getImageUri and scales it CENTER_INSIDE. The 11
     * pages match positions 0 to 10 in getImageUri, and the carousel opens on the index returned
     * by GrowthStage.getCurrentStage.
     */
    private void setupStageView(){
        Crop.GrowthStage stages = new Crop.GrowthStage(mCrop);

        mCarousel.setImageListener((position, imageView) -> {
            imageView.setImageURI(getImageUri(position));
            GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
        });

        mCarousel.setPageCount(11);
        mCarousel.setCurrentItem(stages.getCurrentStage());
    }

    public Uri getImageUri(int position) {
        String imageName;
        switch (position) {
            case 0:
                imageName = "germination.png";
                break;
            case 1:
                imageName = "sowing.png";
                break;
            case 2:
                imageName = "seedling.png";
                break;
            case 3:
                imageName = "tillering.png";
                break;
            case 4:
                imageName = "stem_elongation.png";
                break;
            case 5:
                imageName = "panicle_initiation.png";
                break;
            case 6:
                imageName = "booting.png";
                break;
            case 7:
                imageName = "flowering.png";
                break;
            case 8:
                imageName = "ripening1.png";
                break;
            case 9:
                imageName = "ripening2.png";
                break;
            case 10:
                imageName = "harvesting.png";
                break;
            default:
                imageName = "germination.png";
        }

        return Uri.parse("asset:///img/" + imageName);
    }

    public String getUnit(){
        // A planting value of 0 selects the unit_dat label and any other value selects unit_das.
        return getString(mCrop.getSeedSelection().planting == 0 ? R.string.unit_dat : R.string.unit_das);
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
    public void onClick(View view) {
        if (mListener != null) mListener.onFragmentClick(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crop.get loads the crop by the id that newInstance stored.
        if (getArguments() != null) mCrop = Crop.get(getArguments().getLong(ARG_CROP));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The age is read once, at view creation; it feeds mAgeText here and the progress bar in
        // setProgress.
        if (mCrop != null)
            mCropAge = mCrop.getAge();

        View view = inflater.inflate(R.layout.fragment_crop_analyzer, container, false);

        mAgeText = (TextView) view.findViewById(R.id.text_crop_age);
        mMaxAgeText = (TextView) view.findViewById(R.id.text_max_age);
        mAgeProgress = (ProgressBar) view.findViewById(R.id.progress_crop_age);
        mRecommendationList = (ListView) view.findViewById(R.id.list_recommendations);

        mStageMain = (LinearLayout) view.findViewById(R.id.progress_crop_age_main);
        mStage1 = view.findViewById(R.id.stages1);
        mStage2 = view.findViewById(R.id.stages2);
        mStage3 = view.findViewById(R.id.stages3);
        mTextVegetative = (TextView) view.findViewById(R.id.text_vegetative);
        mTextReproductive = (TextView) view.findViewById(R.id.text_reproductive);
        mTextRipening = (TextView) view.findViewById(R.id.text_ripening);

        mCarousel = (CarouselView) view.findViewById(R.id.img_stage_carousel);

        mAgeText.setText(String.valueOf(mCropAge));
        TextView info = (TextView) view.findViewById(R.id.text_empty_message);
        info.setText(getString(R.string.message_empty_alerts));
        // The ListView shows layout_empty_list in place of the list while the adapter has no
        // items.
        mRecommendationList.setEmptyView(view.findViewById(R.id.layout_empty_list));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        setProgress();
        setupStageView();
        // Reloading the map and building a new adapter from its key order keeps displayed
        // positions and the click lookup below in step.
        recommendations = mCrop.getRecommendations();
        mRecommAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, convertToSpanned(new ArrayList<>(recommendations.keySet())));
        mRecommendationList.setAdapter(mRecommAdapter);
        mRecommendationList.setOnItemClickListener((parent, view, position, id) -> {
            if (mListener != null)
                mListener.onFragmentListClick(recommendations.get(recommendations.keySet().toArray()[position]));
        });

    }

    /**
     * onFragmentClick receives the clicked view; onFragmentListClick receives the value of the
     * tapped recommendation.
     */
    public interface OnFragmentClickListener {
        void onFragmentClick(View view);

        void onFragmentListClick(String item);
    }
}
