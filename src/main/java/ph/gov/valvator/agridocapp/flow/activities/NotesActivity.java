package ph.gov.valvator.agridocapp.flow.activities;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ph.gov.valvator.agridocapp.R;
import ph.gov.valvator.agridocapp.flow.fragments.NoteFragment;
import ph.gov.valvator.agridocapp.flow.viewmodels.NotesActivityViewModel;
import ph.gov.valvator.agridocapp.sources.db.models.Image;
import ph.gov.valvator.agridocapp.sources.db.models.Note;
import ph.gov.valvator.agridocapp.utils.ImagePicker;
import ph.gov.valvator.agridocapp.utils.NetworkUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * A crop's notes: a form for the selected (or a new) note with its pictures, above the note list.
 */
public class NotesActivity extends AppCompatActivity
        implements View.OnClickListener, NoteFragment.OnListFragmentInteractionListener {

    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_VIEW_IMAGES = 2;

    private NotesActivityViewModel viewModel;
    private EditText mTitle, mContent;
    private Spinner mRecord;
    private LinearLayout mImages;
    /**
     * Pictures of the selected note, and those picked on the form (already in files) that are
     * linked to the note when it is saved.
     */
    private ArrayList<Image> mSaved = new ArrayList<>();
    private List<Image> mPending = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialised before the layout, whose NoteFragment observes the notes.
        viewModel = ViewModelProviders.of(this).get(NotesActivityViewModel.class);
        viewModel.init(getIntent().getExtras().getLong(getString(R.string.TAG_CROP)));
        setContentView(R.layout.activity_notes);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_notes);
        getSupportActionBar().setSubtitle(viewModel.getCrop().getValue().getName());

        mTitle = findViewById(R.id.edit_note_title);
        mContent = findViewById(R.id.edit_note_content);
        mRecord = findViewById(R.id.spinner_note_record);
        mImages = findViewById(R.id.layout_note_images);

        // Position 0 is "none" (record -1); the others are the crop_record_activities indexes.
        List<String> records = new ArrayList<>();
        records.add(getString(R.string.label_no_record));
        records.addAll(Arrays.asList(getResources().getStringArray(R.array.crop_record_activities)));
        mRecord.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, records));

        findViewById(R.id.btn_add_image).setOnClickListener(this);
        findViewById(R.id.btn_new_note).setOnClickListener(this);
        findViewById(R.id.btn_save_note).setOnClickListener(this);

        viewModel.getNote().observe(this, note -> {
            mTitle.setText(note == null ? "" : note.title);
            mContent.setText(note == null ? "" : note.content);
            mRecord.setSelection(note == null ? 0 : note.record + 1);
            mPending.clear();
            showImages();
        });
        viewModel.onFirestoreError().observe(this, e -> Toast.makeText(this, "Failed to sync", Toast.LENGTH_SHORT).show());
    }

    private void showImages() {
        Note note = viewModel.getNote().getValue();
        mSaved = note == null || note.getId() == null ? new ArrayList<>() : new ArrayList<>(note.getImages());
        mImages.removeAllViews();
        for (int i = 0; i < mSaved.size(); i++) {
            int index = i;
            addThumbnail(mSaved.get(i)).setOnClickListener(v -> startActivityForResult(new Intent(this, ImageViewActivity.class)
                    .putParcelableArrayListExtra("images", mSaved)
                    .putExtra("imageIndex", index), REQUEST_VIEW_IMAGES));
        }
        for (Image image : mPending) {
            addThumbnail(image);
        }
    }

    private View addThumbnail(Image image) {
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        SimpleDraweeView view = new SimpleDraweeView(this);
        view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        view.setImageURI(image.getImageUri().contains("http") ? Uri.parse(image.getImageUri()) : Uri.fromFile(new File(image.getImageUri())));
        mImages.addView(view);
        return view;
    }

    private void saveNote() {
        Note note = viewModel.getNote().getValue();
        String title = mTitle.getText().toString();
        String content = mContent.getText().toString();
        int record = mRecord.getSelectedItemPosition() - 1;
        List<Image> images = new ArrayList<>(mPending);
        boolean hasImage = !images.isEmpty() || !mSaved.isEmpty();
        boolean stored = note != null && note.getId() != null;

        // saveNote builds its own note when none is selected, so a new note of pictures only is
        // selected first to carry hasImage.
        if (note == null && content.isEmpty() && hasImage) {
            note = new Note();
            viewModel.selectNote(note);
        }
        if (note != null) {
            note.hasImage = hasImage;
        }
        // A stored note gets its new pictures before saveNote, which then passes them on for
        // upload; a new one gets them once it is saved.
        if (stored) {
            linkImages(note, images);
        }

        viewModel.saveNote(title, content, record, NetworkUtils.isNetworkAvailable(this));
        // saveNote stops listening and leaves the restart to its caller.
        viewModel.startListen();

        note = viewModel.getNote().getValue();
        Map<String, String> errors = note.getErrors();
        mContent.setError(errors == null ? null : errors.get("content"));
        if (errors != null && !errors.isEmpty()) {
            return;
        }
        if (!stored) {
            linkImages(note, images);
            showImages();
        }
    }

    private void linkImages(Note note, List<Image> images) {
        for (Image image : images) {
            image.note = note;
            image.save();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_image:
                startActivityForResult(ImagePicker.getPickImageIntent(this), REQUEST_PICK_IMAGE);
                break;
            case R.id.btn_new_note:
                viewModel.selectNote(null);
                break;
            case R.id.btn_save_note:
                saveNote();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            Image image = new Image();
            try {
                // The file is written now: its name comes from the pick time, so each picture
                // gets its own file.
                if (image.setImage(this, MediaStore.Images.Media.getBitmap(getContentResolver(),
                        ImagePicker.getUriFromResult(this, resultCode, data)))) {
                    mPending.add(image);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            showImages();
        } else if (requestCode == REQUEST_VIEW_IMAGES && resultCode == RESULT_OK) {
            showImages();
        }
    }

    @Override
    public void onListFragmentInteraction(Note item) {
        viewModel.selectNote(item);
    }

    @Override
    public void onListFragmentLongClick(Note item, View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.prompt_delete_note)
                .setPositiveButton(R.string.action_yes, (dialog, which) -> {
                    boolean online = NetworkUtils.isNetworkAvailable(this);
                    if (item.equals(viewModel.getNote().getValue())) {
                        viewModel.deleteSelected(online);
                    } else {
                        viewModel.deleteNote(item, online);
                    }
                })
                .setNegativeButton(R.string.action_no, null)
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        viewModel.startListen();
    }

    @Override
    protected void onStop() {
        super.onStop();
        viewModel.stopListen();
    }
}
