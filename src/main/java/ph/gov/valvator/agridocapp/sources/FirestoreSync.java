/*
 * Keeps a local ActiveAndroid database of farms, crops, crop records, notes and the user profile
 * in step with Cloud Firestore and Firebase Storage. The add, remove and saveUser methods write
 * under farms/{farm}/crops/{crop}, in the records, notes and coordinates subcollections. When
 * forceSync is false and the document already has a remote id, they only queue the document path
 * in FirestoreSyncRecord. The on* handlers copy remote snapshots into local models, and several
 * skip any document whose path is queued. sync() pushes every local farm and then replays that
 * queue, comparing each remote document's "timestamp" with the queued request time to choose push
 * or pull. One shared instance from getInstance() holds the error listener, and the static
 * recentAdd flag is shared by the record methods.
 */
package ph.gov.valvator.agridocapp.sources;

import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.Model;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ph.gov.valvator.agridocapp.sources.db.models.Coordinate;
import ph.gov.valvator.agridocapp.sources.db.models.Crop;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecord;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordHarvest;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordMulti;
import ph.gov.valvator.agridocapp.sources.db.models.CropRecordSeed;
import ph.gov.valvator.agridocapp.sources.db.models.Farm;
import ph.gov.valvator.agridocapp.sources.db.models.FirestoreSyncRecord;
import ph.gov.valvator.agridocapp.sources.db.models.Image;
import ph.gov.valvator.agridocapp.sources.db.models.Note;
import ph.gov.valvator.agridocapp.sources.db.models.Polygon;
import ph.gov.valvator.agridocapp.sources.db.models.Seed;
import ph.gov.valvator.agridocapp.sources.db.models.User;

/**
 * All remote work finishes in Firebase callbacks. Every method returns before its writes land, and
 * results reach callers only through local saves and the optional listener.
 */
public class FirestoreSync {
    /**
     * Created on the first getInstance() call, so every caller shares the same listener field.
     */
    private static FirestoreSync instance;
    /**
     * Set true inside the transaction functions of addCropRecord and addCropRecordMulti and
     * cleared in their completion listeners. While it is true, onRecordAdded and
     * onRecordMultiAdded ignore every incoming document, not only the one being written.
     */
    private static boolean recentAdd;

    /**
     * Receives Firestore failures. When it is null, errors are dropped silently because every call
     * site checks for null first.
     */
    private OnEventListener listener;

    /**
     * Upserts the queue entry keyed by the full document path, so each path has one entry and the
     * latest action wins. Example: queuing MODIFY for farms/f1 after a DELETE for farms/f1 turns
     * that entry into a MODIFY with a fresh request time.
     */
    private void addToFSR(String documentReference, int databaseAction) {
        FirestoreSyncRecord record = FirestoreSyncRecord.get(documentReference);
        if (record == null) {
            record = new FirestoreSyncRecord();
        } else {
            // The request time is refreshed so that sync() compares the remote "timestamp" against
            // the latest local change, not the first one.
            record.requestTimestamp = new Date(System.currentTimeMillis());
        }

        record.doucumentReference = documentReference;
        record.databaseAction = databaseAction;
        record.saveSyncRecord();
    }

    /**
     * True while a change made offline to this document waits in the queue. The remote copy must
     * not overwrite it before sync() sends it.
     */
    private boolean isQueued(DocumentSnapshot documentSnapshot) {
        // The lookup uses the full path, such as farms/f1/crops/c2, so the same id under another
        // parent does not match.
        return FirestoreSyncRecord.get(documentSnapshot.getReference().getPath()) != null;
    }

    /**
     * Lazy creation with no locking; callers are expected to reach it from one thread.
     */
    public static FirestoreSync getInstance() {
        if (instance == null) {
            instance = new FirestoreSync();
        }
        return instance;
    }

    /**
     * Builds a new local Polygon from docRef/coordinates and makes it the area of the model, then
     * adds one Coordinate per remote document in position order. The model must be a Farm or a
     * Crop, because anything that is not a Farm is cast to Crop. Callers detach and delete any old
     * polygon first; this method only adds.
     */
    private void retrieveCoordinates(final DocumentReference docRef, final Model model, final Date timeStamp) {
        // For each farm/crop, we'll get all the sub-collection "coordinates" docs
        // that contain the vertices or coordinate points
        // these are ordered by position, then save them to our local polygon model
        docRef.collection("coordinates").orderBy("position").get()
            .addOnCompleteListener(task -> {
                if(!task.isSuccessful()) {
                    if(listener != null) listener.onError(task.getException());
                    return;
                }

                Log.d("ADD COORDS SIZE", docRef.getPath() + " - " + String.valueOf(task.getResult().size()));

                // An empty coordinates collection leaves the model's area as it was and creates no
                // polygon.
                if (task.getResult().getDocuments().size() <= 0) {
                    return;
                }

                Polygon localPolygon = new Polygon();
                // Stamping the polygon with the remote coordSaved makes the later comparisons see
                // the two as equal. onFarmModified and onCropAdded then skip refetching, and
                // addFarm and addCrop do not re-upload, because they upload only when coordSaved
                // is before createdAt.
                localPolygon.createdAt = timeStamp; // added to match remote
                // The polygon is stored before it is linked to the model and the coordinates, so
                // both refer to a saved row.
                localPolygon.save();

                if (model instanceof Farm) {
                    Farm farm = (Farm) model;
                    farm.area = localPolygon;
                } else {
                    Crop crop = (Crop) model;
                    crop.area = localPolygon;
                }
                // Saving the model persists the new area link; the coordinates are attached
                // afterwards.
                model.save();

                // for each document in coordinate, save to local polygon
                for (DocumentSnapshot coords : task.getResult().getDocuments()) {
                    // The remote document is read as the local Coordinate class only to take
                    // latitude and longitude. A fresh row is built and tied to the polygon.
                    // Position is not stored locally, so the order comes from the insertion order
                    // of the ordered query.
                    Coordinate coordinate = coords.toObject(Coordinate.class);
                    Coordinate localCoordinate = new Coordinate();
                    localCoordinate.latitude = coordinate.latitude;
                    localCoordinate.longitude = coordinate.longitude;
                    localCoordinate.polygon = localPolygon;
                    localCoordinate.save();

                }
            });
    }

    /**
     * Replaces the remote vertex list of a farm or crop in three steps: read and delete the old
     * coordinate documents, write the new ones in a transaction, then stamp the parent's
     * coordSaved with polygon.createdAt. pendSave says whether the parent already existed before
     * this push; only then is a failed transaction queued as MODIFY.
     */
    private void saveCoordinates(final DocumentReference docRef, final Polygon polygon, final boolean pendSave) {
        //we check if there are any coordinates we need to remove in the first place (likely an update)
        docRef.collection("coordinates").get()
                .addOnCompleteListener(oldCoordsTask -> {
                    if(!oldCoordsTask.isSuccessful()) {
                        if(listener != null) listener.onError(oldCoordsTask.getException());
                        return;
                    }

                    Log.d("SAVE COORDINATES", "got old coordinates");

                    List<DocumentSnapshot> snapshots = oldCoordsTask.getResult().getDocuments();
                    // The deletes are issued one by one without waiting for them, before the
                    // transaction starts.
                    if (snapshots.size() > 0) {
                        //we gotta remove the old coordinates
                        for (DocumentSnapshot snapshot: snapshots) {
                            snapshot.getReference().delete();
                        }
                    }

                    Log.d("SAVE COORDINATES", "deleted old coordinates");

                    //do this within a transaction so all pushes would happen or none at all
                    FirebaseFirestore.getInstance().runTransaction(transaction -> {
                        Log.d("SAVE COORDINATES", "save new coordinates to " + docRef.getPath());

                        // for each local coordinate of the polygon, save a remote coordinate
                        List<Coordinate> coordinates = polygon.coordinates();
                        if (coordinates != null) {
                            Log.d("SAVE COORDINATES", "Size: " + coordinates.size());

                            //NOTE: we always start from 1, not 0
                            int position = 1;
                            for(Coordinate localCoord : coordinates) {
                                ph.gov.valvator.agridocapp.sources.db.models.pojos.Coordinate remoteCoord = new ph.gov.valvator.agridocapp.sources.db.models.pojos.Coordinate();
                                // Positions run 1 to n in the local list order. Example: a
                                // triangle gets positions 1, 2 and 3, and retrieveCoordinates
                                // sorts on this field.
                                remoteCoord.position = position;
                                remoteCoord.latitude = localCoord.latitude;
                                remoteCoord.longitude = localCoord.longitude;

                                Log.d("SAVE COORDINATES", "coords: " + localCoord.longitude + "/" + localCoord.latitude + "at position: " + remoteCoord.position);

                                // Each vertex gets a fresh auto-id document, so the position field
                                // alone carries the order.
                                transaction.set(docRef.collection("coordinates").document(), remoteCoord);

                                position += 1;
                            }
                        }

                        return null;
                    }).addOnCompleteListener(task -> {
                        // On failure coordSaved is not touched, so the remote stamp stays older
                        // than the local polygon.
                        if (!task.isSuccessful()) {
                            if(listener != null) listener.onError(task.getException());

                            if (pendSave) addToFSR(docRef.getPath(), FirestoreSyncRecord.MODIFY);
                            return;
                        }

                        Log.d("SAVE COORDINATES", "Update coordSaved to: " + polygon.createdAt);

                        // coordSaved is the value compared against area.createdAt by addFarm,
                        // addCrop, onFarmModified and onCropAdded.
                        docRef.update(
                                "coordSaved", polygon.createdAt
                        ).addOnCompleteListener(taskDone -> {
                            // If this stamp fails, the remote coordSaved stays older than the
                            // polygon's createdAt, and the next push of the parent sends the
                            // coordinates again.
                            if (!taskDone.isSuccessful()) return;

                            Log.d("SAVE COORDINATES", "save new coordinates successful.");
                        });
                    });
                });
    }

    /**
     * Pushes one crop under its farm. The farm is taken from the argument or, when that is null,
     * from crop.farm, and it must already have a remote id. A crop that already has a remote id is
     * only queued unless forceSync is set. Otherwise a transaction checks that the farm exists,
     * writes the crop and decides whether the polygon needs uploading. On success the crop is
     * saved locally, and with updateSubDocs every subdocument that has no remote id yet is pushed.
     */
    public void addCrop(final Crop crop, final Farm farm, final boolean updateSubDocs, final boolean forceSync) {
        Farm refFarm;
        if (farm == null) {
            refFarm = crop.farm;
        } else {
            refFarm = farm;
        }

        // A farm that was never pushed has no id to build the crop path from, so nothing is
        // written and the crop gets no remote id.
        if (refFarm.remoteId == null) return;
        final DocumentReference farmDocRef = FirebaseFirestore.getInstance().collection("farms").document(refFarm.remoteId);

        DocumentReference docRef;
        boolean exists;
        if(!TextUtils.isEmpty(crop.remoteId)) {
            docRef = farmDocRef.collection("crops").document(crop.remoteId);
            exists = true;
        } else {
            // document() creates the id on the device, so it is known before any network call.
            docRef = farmDocRef.collection("crops").document();
            // The new id lives in memory until crop.save() runs after a successful transaction.
            crop.remoteId = docRef.getId();
            exists = false;
        }

        if(exists && !forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.MODIFY);
            return;
        }

        final DocumentReference finalDocRef = docRef;
        final boolean finalExistence = exists;
        // A holder object is needed because the lambda can only capture effectively final
        // variables. Firestore may re-run a transaction function, and this one only ever sets the
        // flag to true.
        final AtomicBoolean updateCoordinates = new AtomicBoolean(false);

        FirebaseFirestore.getInstance().runTransaction(transaction -> {
            // Reading the farm inside the transaction means the commit fails if the farm document
            // changes concurrently.
            DocumentSnapshot farmDoc = transaction.get(farmDocRef);
            // Throwing ABORTED fails the task, which reaches the listener, and the crop is not
            // saved locally.
            if (!farmDoc.exists())
                throw new FirebaseFirestoreException("Farm does not exist yet.",
                        FirebaseFirestoreException.Code.ABORTED);

            Timestamp ts = null;
            DocumentSnapshot d = transaction.get(finalDocRef);
            // Upload rules: coordSaved before area.createdAt uploads, a coordSaved field that
            // holds null uploads, and a missing field or a new document uploads whenever an area
            // exists. Example: coordSaved 10:00 with an area created at 10:05 uploads, while an
            // area created at 09:55 is kept as it is.
            if (d.exists() && d.contains("coordSaved")) {
                ts = d.getTimestamp("coordSaved");

                //update coordinates only if the selected is latest, otherwise ignore
                if (crop.area != null && ts != null && ts.toDate().before(crop.area.createdAt))
                    updateCoordinates.set(true);

                // this includes the instance when a polygon is saved NOT remotely
                if (crop.area != null && ts == null)
                    updateCoordinates.set(true);
            } else {
                if (crop.area != null) updateCoordinates.set(true);
            }

            ph.gov.valvator.agridocapp.sources.db.models.pojos.Crop cropRemote = new ph.gov.valvator.agridocapp.sources.db.models.pojos.Crop();
            cropRemote.name = crop.name;
            cropRemote.color = crop.color;
            cropRemote.year = crop.year;
            cropRemote.season = crop.season;
            cropRemote.plantCrop = crop.plantCrop;
            cropRemote.createdAt = crop.createdAt;
            cropRemote.active = crop.active;

            // set() replaces the whole document, so an existing stamp is copied back to survive
            // the overwrite. A new crop starts with null until saveCoordinates stamps it.
            if (finalExistence && ts != null) {
                cropRemote.coordSaved = ts.toDate();
            } else {
                cropRemote.coordSaved = null;
            }

            transaction.set(finalDocRef, cropRemote);
            // The farm document is written back with the data just read, so the farm is both read
            // and written in the same commit.
            transaction.set(farmDocRef, farmDoc.getData());

            return null;
        }).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                if(listener != null) listener.onError(task.getException());
            } else {
                // This save is what persists the remote id assigned before the transaction.
                crop.save();
                if (updateCoordinates.get()) {
                    // finalExistence becomes pendSave, so a failed coordinate upload is queued
                    // only for crops that existed remotely before.
                    saveCoordinates(finalDocRef, crop.area, finalExistence);
                }

                if (!updateSubDocs) return; //this is it then, we don't have subdocuments to update

                //go on with the cascading update
                CropRecordSeed tempSeed = crop.getSeedSelection();
                if (tempSeed != null && tempSeed.remoteId == null) {
                    addCropRecordSeed(tempSeed, true);
                }

                CropRecordHarvest tempHarvest = crop.getHarvest();
                if (tempHarvest != null && tempHarvest.remoteId == null) {
                    addCropRecordHarvest(crop.getHarvest(), true);
                }

                List<CropRecord> cropRecords = crop.getRecord();
                for (CropRecord cropRecord : cropRecords) {
                    if (cropRecord.remoteId == null) {
                        addCropRecord(cropRecord, true);
                    }
                }

                List<CropRecordMulti> cropRecordMultis = crop.getRecordMulti();
                for (CropRecordMulti cropMulti : cropRecordMultis) {
                    if (cropMulti.remoteId == null) {
                        addCropRecordMulti(cropMulti, true);
                    }
                }

                // Each note's images are mapped from image name to image URI. addNote treats a
                // name containing "http" as already uploaded and uses the URI value as a local
                // file path otherwise.
                List<Note> notes = crop.notes();
                for (Note note : notes) {
                    Map<String, String> imageLocations = new HashMap<>();
                    for (Image image : note.getImages()) {
                        imageLocations.put(image.imageName, image.imageUri);
                    }
                    if (note.remoteId == null) {
                        addNote(note, imageLocations,crop, true);
                    }
                }

            }
        });

    }

    /**
     * Pushes a plain crop record to the crop's records subcollection. The analytics event is
     * logged before any check, so it is sent even when nothing is written. Both crop and farm need
     * remote ids, and an existing record is only queued unless forceSync is set.
     */
    public void addCropRecord(final CropRecord record, final boolean forceSync) {
        Answers.getInstance().logCustom(new CustomEvent(record.remoteId != null ? "Edit Record" : "Add Record")
                .putCustomAttribute("MainActivity", String.valueOf(record.recordActivity))
                .putCustomAttribute("Activity", record.activity)
                .putCustomAttribute("Amount", record.amount));

        if (record.crop.remoteId == null || record.crop.farm.remoteId == null) return;

        CollectionReference recordsCollRef = FirebaseFirestore.getInstance().collection("farms")
                .document(record.crop.farm.remoteId).collection("crops")
                .document(record.crop.remoteId).collection("records");

        DocumentReference docRef;
        boolean exists;
        if(record.remoteId == null) {
            docRef = recordsCollRef.document();
            exists = false;
        } else {
            docRef = recordsCollRef.document(record.remoteId);
            exists = true;
        }

        if(exists && !forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.MODIFY);
            return;
        }

        // The remote object is built with the current user, which may be null, and owner fields
        // are set again below only when a user is signed in.
        ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecord recordRemote = new ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecord(FirebaseAuth.getInstance().getCurrentUser());
        recordRemote.recordActivity = record.recordActivity;
        recordRemote.activity = record.activity;
        recordRemote.amount = record.amount;
        recordRemote.date = record.date;

        // set owner details
        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        if(fUser != null) {
            recordRemote.ownerName = fUser.getDisplayName();
            recordRemote.owner = fUser.getUid();
        }

        // The id is set in memory before the write and persisted in the transaction function.
        record.remoteId = docRef.getId();

        // The local record gets the same owner fields, so the local and remote copies agree on
        // ownership.
        if(fUser != null) {
            record.ownerName = fUser.getDisplayName();
            record.owner = fUser.getUid();
        }

        final DocumentReference finalDocRef = docRef;
        final boolean finalExists = exists;
        // A transaction with no reads, used as a plain write; its function also raises recentAdd
        // and saves the record.
        FirebaseFirestore.getInstance().runTransaction(transaction -> {
            transaction.set(finalDocRef, recordRemote);
            recentAdd = true;
            // Saved here, as addFarm does, so a record list reloaded by a listener while the write
            // is in flight keeps the remote id.
            record.save();
            return null;
        }).addOnCompleteListener(task -> {
            // Both branches clear recentAdd, so the guard lasts from the transaction function
            // until its outcome is known, whether success or failure.
            if (!task.isSuccessful()) {
                if(listener != null) listener.onError(task.getException());
                // Only existing records are queued for a retry.
                if (finalExists)
                    addToFSR(finalDocRef.getPath(), FirestoreSyncRecord.MODIFY);
                recentAdd = false;
            } else {
                recentAdd = false;
            }
        });
    }

    /**
     * Pushes the crop's harvest with a plain set() instead of a transaction, under the same
     * records subcollection as other records. The recordActivity code tells it apart from the
     * other record types on that collection.
     */
    public void addCropRecordHarvest(final CropRecordHarvest harvest, final boolean forceSync) {
        Answers.getInstance().logCustom(new CustomEvent(harvest.remoteId != null ? "Edit Record" : "Add Record")
                .putCustomAttribute("MainActivity", String.valueOf(CropRecord.HARVEST))
                .putCustomAttribute("Market Price", harvest.marketPrice)
                .putCustomAttribute("Percentage Share", harvest.percentageShare)
                .putCustomAttribute("Weight Per Cav", harvest.weightPerCavan));

        if (harvest.crop.remoteId == null || harvest.crop.farm.remoteId == null) return;

        CollectionReference recordsCollRef = FirebaseFirestore.getInstance().collection("farms")
                .document(harvest.crop.farm.remoteId).collection("crops")
                .document(harvest.crop.remoteId).collection("records");

        DocumentReference docRef;
        boolean exists;
        if(harvest.remoteId != null) {
            docRef = recordsCollRef.document(harvest.remoteId);
            exists = true;
        } else {
            docRef = recordsCollRef.document();
            exists = false;
        }

        if(exists && !forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.MODIFY);
            return;
        }

        ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordHarvest harvestRemote = new ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordHarvest(FirebaseAuth.getInstance().getCurrentUser());
        // The harvest code matches the dispatch in onCropAdded and sync.
        harvestRemote.recordActivity = CropRecord.HARVEST;
        harvestRemote.percentageShare = harvest.percentageShare;
        harvestRemote.paddyRice = harvest.paddyRice;
        harvestRemote.weightPerCavan = harvest.weightPerCavan;
        harvestRemote.marketPrice = harvest.marketPrice;
        // Gross income is computed locally by getGross() at push time and stored remotely.
        // onRecordHarvestModified does not read it back.
        harvestRemote.grossIncome = harvest.getGross();

        harvest.remoteId = docRef.getId();
        // The id is saved locally before the write is sent, so the local row carries it even if
        // the write later fails.
        harvest.save();

        final boolean finalExists = exists;
        final DocumentReference finalDocRef = docRef;
        // set() overwrites the whole document with the fields prepared above.
        docRef.set(harvestRemote)
            .addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    if(listener != null) listener.onError(task.getException());
                    if (finalExists)
                        addToFSR(finalDocRef.getPath(), FirestoreSyncRecord.MODIFY);
                }
            });
    }

    /**
     * Same flow as addCropRecord, adding weight, price and unit. The analytics "Rate" attribute
     * holds the weight.
     */
    public void addCropRecordMulti(final CropRecordMulti record, final boolean forceSync) {
        Answers.getInstance().logCustom(new CustomEvent(record.remoteId != null ? "Edit Record" : "Add Record")
                .putCustomAttribute("MainActivity", String.valueOf(record.recordActivity))
                .putCustomAttribute("Activity", record.activity)
                .putCustomAttribute("Rate", record.weight)
                .putCustomAttribute("Amount", record.amount));

        if (record.crop.remoteId == null || record.crop.farm.remoteId == null) return;

        CollectionReference recordsCollRef = FirebaseFirestore.getInstance().collection("farms")
                .document(record.crop.farm.remoteId).collection("crops")
                .document(record.crop.remoteId).collection("records");
        if (recordsCollRef == null) return;

        DocumentReference docRef;
        boolean exists;
        if(record.remoteId == null) {
            docRef = recordsCollRef.document();
            exists = false;
        } else {
            docRef = recordsCollRef.document(record.remoteId);
            exists = true;
        }

        if(exists && !forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.MODIFY);
            return;
        }

        ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordMulti recordRemote = new ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordMulti(FirebaseAuth.getInstance().getCurrentUser());
        recordRemote.recordActivity = record.recordActivity;
        recordRemote.activity = record.activity;
        recordRemote.amount = record.amount;
        recordRemote.date = record.date;

        recordRemote.weight = record.weight; // rate is weight
        recordRemote.price = record.price;

        recordRemote.unit = record.unit;

        // user data
        FirebaseUser fUser = FirebaseAuth.getInstance().getCurrentUser();
        if(fUser != null) {
            recordRemote.ownerName = fUser.getDisplayName();
            recordRemote.owner = fUser.getUid();
        }
        // The id is assigned in memory here and stored by record.save() inside the transaction
        // function.
        record.remoteId = docRef.getId();
        if(fUser != null) {
            record.ownerName = fUser.getDisplayName();
            record.owner = fUser.getUid();
        }

        final DocumentReference finalDocRef = docRef;
        final boolean finalExists = exists;

        // As in addCropRecord, recentAdd is raised inside the transaction and cleared in both
        // completion branches.
        FirebaseFirestore.getInstance().runTransaction(transaction -> {
            transaction.set(finalDocRef, recordRemote);
            recentAdd = true;
            record.save();
            return null;
        }).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                if(listener != null) listener.onError(task.getException());
                if (finalExists)
                    addToFSR(finalDocRef.getPath(), FirestoreSyncRecord.MODIFY);
                recentAdd = false;
            } else {
                recentAdd = false;
            }
        });
    }

    /**
     * Pushes the crop's seed selection to the records subcollection with code SEED_SELECTION.
     * Unlike the plain and multi records, the local row is saved only after the write succeeds.
     */
    public void addCropRecordSeed(final CropRecordSeed record, final boolean forceSync) {
        Answers.getInstance().logCustom(new CustomEvent(record.remoteId != null ? "Edit Record" : "Add Record")
                .putCustomAttribute("MainActivity", String.valueOf(CropRecord.SEED_SELECTION))
                .putCustomAttribute("Planting", String.valueOf(record.planting))
                .putCustomAttribute("Weight", record.weight)
                .putCustomAttribute("Amount", record.amount)
                .putCustomAttribute("Source", record.source));

        if (record.crop.remoteId == null || record.crop.farm.remoteId == null) return;

        CollectionReference recordsCollRef = FirebaseFirestore.getInstance().collection("farms")
                .document(record.crop.farm.remoteId).collection("crops")
                .document(record.crop.remoteId).collection("records");

        DocumentReference docRef;
        boolean exists;
        if(record.remoteId != null) {
            docRef = recordsCollRef.document(record.remoteId);
            exists = true;
        } else {
            docRef = recordsCollRef.document();
            exists = false;
        }

        if(exists && !forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.MODIFY);
            return;
        }

        ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordSeed recordRemote = new ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordSeed(FirebaseAuth.getInstance().getCurrentUser());
        recordRemote.recordActivity = CropRecord.SEED_SELECTION;
        recordRemote.name = record.name;

        // The variety is sent as the local Seed row id. onRecordSeedModified resolves it back with
        // Seed.get(), so both devices must hold the same Seed ids.
        if (record.variety != null)
            recordRemote.variety = record.variety.getId();

        recordRemote.source = record.source;
        recordRemote.amount = record.amount;
        recordRemote.weight = record.weight;
        recordRemote.date = record.date;

        recordRemote.planting = record.planting;

        // The id stays in memory until record.save() on success. The null check matters only on
        // the new-record path, since existing records keep their id.
        if (record.remoteId == null)
            record.remoteId = docRef.getId();

        final boolean finalExists = exists;
        final DocumentReference finalDocRef = docRef;
        FirebaseFirestore.getInstance().runTransaction(transaction -> {
            transaction.set(finalDocRef, recordRemote);
            return null;
        }).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                if(listener != null) listener.onError(task.getException());
                if (finalExists)
                    addToFSR(finalDocRef.getPath(), FirestoreSyncRecord.MODIFY);
            } else {
                record.save();
            }
        });
    }

    /**
     * Pushes one farm and needs a signed-in user. Existing farms are only queued unless forceSync
     * is set. A transaction reads the farm document and either creates it in full or updates four
     * fields. After success the polygon is uploaded when it is newer, and with updateSubDocs every
     * local crop is pushed with its subdocuments.
     */
    public void addFarm(final Farm farm, final boolean updateSubDocs, final boolean forceSync) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) return;
        final FirebaseFirestore firestoreInstance = FirebaseFirestore.getInstance();

        DocumentReference docRef;
        boolean exists;
        if(farm.remoteId != null) {
            docRef = firestoreInstance.collection("farms").document(farm.remoteId);
            exists = true;

            Log.d("SAVE FARM", "update old farm");
        } else {
            docRef = firestoreInstance.collection("farms").document();
            Log.d("SAVE FARM", "update new farm");

            exists = false;
        }

        // The log text speaks of a lost connection, but the only test is forceSync.
        if(exists && !forceSync) {
            Log.d("SAVE FARM", "update but no connection.");

            addToFSR(docRef.getPath(), FirestoreSyncRecord.MODIFY);
            return;
        }

        final DocumentReference finalDocRef = docRef;
        final boolean finalExistence = exists;
        final AtomicBoolean updateCoordinates = new AtomicBoolean(false);
        firestoreInstance.runTransaction(transaction -> {
            DocumentSnapshot document = transaction.get(finalDocRef);

            // A farm whose remote id points at a deleted document also takes this path, which
            // recreates the document under the same id.
            if (farm.remoteId == null || !document.exists()) { //creating new
                //PREPARE THE DATA
                ph.gov.valvator.agridocapp.sources.db.models.pojos.Farm farmRemote = new ph.gov.valvator.agridocapp.sources.db.models.pojos.Farm(firebaseUser);
                farmRemote.setName(farm.name);
                farmRemote.setAddress(farm.address);
                farmRemote.setType(farm.type);
                // Size is sent only when the farm has a polygon, so the pojo keeps its default
                // size otherwise.
                if (farm.area != null) {
                    farmRemote.setSize(farm.size);
                }
                // coordSaved starts empty and is stamped only when saveCoordinates succeeds.
                farmRemote.setCoordSaved(null);

                transaction.set(finalDocRef, farmRemote);

                // The local farm is given its id and owner and saved inside the transaction
                // function, before the commit result is known.
                farm.remoteId = finalDocRef.getId();
                farm.owner = farmRemote.getOwner();
                // Saved inside the transaction function, so the local row holds the remote id and
                // owner even before the commit result is known.
                farm.save();

                // Every new farm is flagged, but the completion listener also needs a non-null
                // area before uploading.
                updateCoordinates.set(true);
            } else {
                //check if previous coordinates are less than updatedAt
                if (document.contains("coordSaved")) {
                    Timestamp ts = document.getTimestamp("coordSaved");

                    //update coordinates only if the selected is latest, otherwise ignore
                    if (farm.area != null && ts != null && ts.toDate().before(farm.area.createdAt))
                        updateCoordinates.set(true);

                    // this includes the instance when a polygon is saved NOT remotely
                    if (farm.area != null && ts == null)
                        updateCoordinates.set(true);

                } else if (farm.area != null) {
                    updateCoordinates.set(true);
                }

                // update() changes only these four fields, so owner and coordSaved on the remote
                // document stay as they were, unlike the set() used for new farms.
                transaction.update(finalDocRef, "name", farm.name,
                        "address", farm.address,
                        "type", farm.type,
                        "size", farm.size);
            }

            return null;
        }).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                //show errors
                if(listener != null) listener.onError(task.getException());
            } else {
                Log.d("SAVE FARM", "update farm details success.");

                if (updateCoordinates.get() && farm.area != null) {
                    // finalExistence reflects whether a remote id existed at call time, so even a
                    // recreated farm counts as existing for queueing a failed coordinate upload.
                    saveCoordinates(finalDocRef, farm.area, finalExistence);
                }

                //cascade updating all crops as well
                if (!updateSubDocs) return; //we don't have sub documents to update, we shall end here

                // Every crop is pushed with cascade and forceSync on, so one call sends the whole
                // farm tree.
                List<Crop> tempCrops = farm.crops();
                for (Crop crop : tempCrops) {
                    addCrop(crop, farm, true, true);
                }

                Log.d("SAVE FARM", "cascading sync initiated");
            }
        });
    }

    /**
     * Pushes a note under mainCrop, which defaults to note.crop, and note.crop must be non-null
     * because its farm and id are checked first. Image entries whose key contains "http" are kept
     * as URLs. Other images are uploaded from the file path in the value to {uid}/images/{name}.
     * The note is then written with the URLs known at that moment, and each upload that finishes
     * later appends its URL and rewrites the images field.
     */
    public void addNote(final Note note, final Map<String, String> images, Crop mainCrop,final boolean forceSync) {
        if (mainCrop == null) mainCrop = note.crop;

        if (note.crop.farm.remoteId == null) {
            return;
        }

        if (note.crop.remoteId == null) {
            return;
        }

        if (mainCrop == null || mainCrop.remoteId == null) {
            return;
        }


        // The path uses mainCrop's farm and id, while the guards above also check note.crop, so
        // both must have remote ids.
        final CollectionReference notesCollRef = FirebaseFirestore.getInstance().collection("farms")
                .document(mainCrop.farm.remoteId).collection("crops")
                .document(mainCrop.remoteId).collection("notes");

        //PREPARE THE DATA
        final ph.gov.valvator.agridocapp.sources.db.models.pojos.Note noteRemote = new ph.gov.valvator.agridocapp.sources.db.models.pojos.Note(FirebaseAuth.getInstance().getCurrentUser());

        DocumentReference docRef;
        boolean exists;
        // This one list is shared by the note document and every upload callback, and each
        // callback writes the full list gathered so far.
        final ArrayList<String> imageUrls = new ArrayList<>();
        if(note.remoteId == null) {
            docRef = notesCollRef.document();
            exists = false;
        } else {
            docRef = notesCollRef.document(note.remoteId);
            exists = true;
        }

        if(exists && !forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.MODIFY);
            return;
        }

        final DocumentReference finalDocRef = docRef;
        final boolean finalExists = exists;

        noteRemote.title = note.title;
        noteRemote.content = note.content;
        // createdAt and updatedAt both take savedOn, and onNoteAdded reads savedOn back from
        // updatedAt.
        noteRemote.createdAt = note.savedOn;
        noteRemote.record = note.record;
        noteRemote.updatedAt = note.savedOn;

        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();

        if (images != null) {
            for(String imageName : images.keySet()) {
                // already uploaded
                if(imageName.contains("http")) {
                    imageUrls.add(images.get(imageName));
                    continue;
                }

                // The storage path needs a signed-in user, since getUid() is called on the current
                // user directly.
                StorageReference storageRef = firebaseStorage
                        .getReference().child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                        .child("images").child(imageName);
                try {
                    // A missing local file throws FileNotFoundException, which is ignored, so that
                    // image is skipped without a URL.
                    storageRef.putStream(new FileInputStream(images.get(imageName)))
                            .addOnSuccessListener(taskSnapshot -> taskSnapshot.getMetadata().getReference().getDownloadUrl()
                                    .addOnCompleteListener(taskDownload -> {
                                        imageUrls.add(taskDownload.getResult().toString());

                                        finalDocRef.update(
                                                "images", imageUrls
                                        ).addOnFailureListener(e -> {
                                        });
                                    })).addOnFailureListener(e -> {
                                    });
                } catch (FileNotFoundException e) {
                }
            }

            // At this point only the entries kept as "http" are in the list; the uploads started
            // above add theirs later through update().
            noteRemote.images = imageUrls;
        }

        // A batch holding a single set, committed as one write.
        WriteBatch batch = FirebaseFirestore.getInstance().batch();
        batch.set(finalDocRef, noteRemote);
        batch.commit()
            .addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                if(listener != null) listener.onError(task.getException());
                if (finalExists)
                    addToFSR(finalDocRef.getPath(), FirestoreSyncRecord.MODIFY);
            } else {
                // Only a successful commit stores the generated id on the local note.
                note.remoteId = finalDocRef.getId();
                note.save();
            }
        });
    }

    /**
     * Callbacks still in flight read the field when they run, so errors arriving after this call
     * are dropped.
     */
    public void disconnectListener() {
        listener = null;

        Log.d("FirestoreSync", "listener disconnected.");
    }

    /**
     * Copies the signed-in auth profile into the single local User row, creating the row if none
     * exists. It returns without saving when no one is signed in.
     */
    public void getUserProfile() {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) return;

        // load from the local database if there is a record
        User userLocal = User.getUser();
        if (userLocal == null) userLocal = new User();

        // fall back to the email address when there is no display name
        if (firebaseUser.getPhotoUrl() != null)
            userLocal.image = firebaseUser.getPhotoUrl().toString();
        userLocal.name =
            firebaseUser.getDisplayName() != null && !TextUtils.isEmpty(firebaseUser.getDisplayName())
                ? firebaseUser.getDisplayName()
                : firebaseUser.getEmail();
        userLocal.remoteId = firebaseUser.getUid();

        userLocal.save();
    }

    /**
     * Pulls one crop unless its path is queued. The farm id is the first "farms/(\w+)" match in
     * the path; for example, farms/f1/crops/c2 gives f1. The polygon is replaced only when the
     * remote one is newer. Records are read only when the crop has no local seed selection, and
     * notes are read every time.
     */
    public void onCropAdded(DocumentSnapshot documentSnapshot)  {
        if (isQueued(documentSnapshot)) return;
        ph.gov.valvator.agridocapp.sources.db.models.pojos.Crop remoteCrop = documentSnapshot.toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.Crop.class);

        Pattern pattern = Pattern.compile("farms/(\\w+)");
        Matcher matcher = pattern.matcher(documentSnapshot.getReference().getPath());
        if (!matcher.find()) {
            return;
        }

        // The final choice: a new crop fetches coordinates, and an existing crop fetches them only
        // when coordSaved is set and the local area is missing or older. Example: area 09:00 and
        // coordSaved 10:00 fetches, while area 10:00 and coordSaved 10:00 keeps the area.
        boolean saveCoordinates = true;
        Crop crop = Crop.get(documentSnapshot.getId());
        if (crop == null) {
            crop = new Crop();
            crop.remoteId = documentSnapshot.getId();

            saveCoordinates = true;
        } else {
            if (crop.area == null || remoteCrop.coordSaved == null) {
                saveCoordinates = true;
            } else if (crop.area.createdAt.after(remoteCrop.coordSaved) || crop.area.createdAt.equals(remoteCrop.coordSaved)) {
                saveCoordinates = false;
            }

            // A missing remote stamp overrides the checks above, so an existing crop keeps its
            // polygon.
            if (remoteCrop.coordSaved == null) {
                saveCoordinates = false;
            }

            // The old polygon is detached and the crop saved before the polygon row is deleted, so
            // the crop never points at a removed polygon. Any exception here is ignored.
            try {
                if (saveCoordinates && crop.area != null) {
                    Polygon oldPolygon = crop.area;
                    crop.area = null;
                    crop.save();

                    oldPolygon.delete();
                }
            } catch(Exception e) {
            }
        }

        crop.name = remoteCrop.name;
        crop.active = remoteCrop.active;
        crop.color = remoteCrop.color;
        // The farm is looked up by the id taken from the path and is null when that farm is not
        // stored locally.
        crop.farm = Farm.get(matcher.group(1));
        crop.createdAt = remoteCrop.createdAt;
        crop.plantCrop = remoteCrop.plantCrop;
        crop.season = remoteCrop.season;
        crop.year = remoteCrop.year;
        crop.save();

        //update polygon as well
        if (saveCoordinates) retrieveCoordinates(documentSnapshot.getReference(), crop, remoteCrop.coordSaved);

        // load the records in case they are not present in the local database
        if (crop.getSeedSelection() == null) {
            Crop finalCrop = crop;
            documentSnapshot.getReference().collection("records").get().addOnSuccessListener(snapshot -> {
                boolean seedAdded = false;
                boolean harvestAdded = false;

                if (snapshot.getDocuments().size() > 0) {
                    for(int i = 0; i < snapshot.getDocuments().size(); i++) {
                        Integer[] multiRecords = {CropRecord.FERTILIZER, CropRecord.PEST_DISEASES_MANAGEMENT};

                        DocumentSnapshot record = snapshot.getDocuments().get(i);
                        // Firestore returns integers as Long. The == tests compare numerically
                        // against the int codes, and intValue() is needed because the list holds
                        // Integer values.
                        Long activity = (Long) record.get("recordActivity");

                        // The dispatch matches sync(): seed and harvest are singletons, fertilizer
                        // and pest entries are multi records, and anything else is a plain record.
                        if(activity == CropRecord.SEED_SELECTION) {
                            seedAdded = true;
                            onRecordSeedModified(record);
                        } else if (activity == CropRecord.HARVEST) {
                            harvestAdded = true;
                            onRecordHarvestModified(record);
                        } else if (Arrays.asList(multiRecords).contains(activity.intValue())) {
                            onRecordMultiAdded(record, finalCrop);
                        } else {
                            onRecordAdded(record, finalCrop);
                        }
                    }
                }

                // A crop pulled without remote seed or harvest documents still gets empty local
                // rows. These rows have no remote id, so addCrop's cascade pushes them later.
                if (!seedAdded) {
                    // make sure that there is a seed sub-document in the first place
                    CropRecordSeed seed = new CropRecordSeed();
                    seed.crop = finalCrop;
                    seed.save();
                }

                if (!harvestAdded) {
                    // make sure that there is a harvest sub-document
                    CropRecordHarvest harvest = new CropRecordHarvest();
                    harvest.crop = finalCrop;
                    harvest.save();
                }
            }).addOnFailureListener(e -> {
            });
        }

        Crop finalCrop = crop;  // just for a lambda
        // A failed notes read goes to the listener. Otherwise each note is handed to onNoteAdded
        // with this crop as its parent.
        documentSnapshot.getReference().collection("notes").get().addOnCompleteListener(task -> {
            if(!task.isSuccessful()) {
                if (listener != null) listener.onError(task.getException());
                return;
            }

            for(DocumentSnapshot snapshot : task.getResult().getDocuments()) {
                onNoteAdded(snapshot, finalCrop);
            }
        });
    }

    /**
     * Deletes the local crop with the same id, and does nothing when there is none. There is no
     * queue check here.
     */
    public void onCropRemoved(DocumentChange documentChange) {
        Crop crop = Crop.get(documentChange.getDocument().getId());
        if (crop != null) crop.delete();
    }

    /**
     * Creates a local farm from a remote one, or passes an already known farm to onFarmModified,
     * which applies the queue check. A new farm gets its polygon when coordSaved is set, and then
     * each of its active crops is pulled.
     */
    public void onFarmAdded(DocumentChange documentChange)  {
        ph.gov.valvator.agridocapp.sources.db.models.pojos.Farm remoteFarm = documentChange.getDocument().toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.Farm.class);

        Farm farm = Farm.get(documentChange.getDocument().getId());
        if (farm != null) {
            //let's just say it's modified then
            onFarmModified(documentChange.getDocument());
            return;
        }


        farm = new Farm();
        farm.remoteId = documentChange.getDocument().getId();
        farm.owner = remoteFarm.getOwner();
        farm.ownerName = remoteFarm.getOwnerName();
        farm.name = remoteFarm.getName();
        farm.address = remoteFarm.getAddress();

        farm.size = remoteFarm.getSize();
        farm.type = remoteFarm.getType();
        farm.save();

        if (remoteFarm.getCoordSaved() != null) {
            retrieveCoordinates(documentChange.getDocument().getReference(), farm, remoteFarm.getCoordSaved());
        }

        // Only crops whose active field equals 1 are pulled; the others are not fetched here.
        documentChange.getDocument().getReference().collection("crops").whereEqualTo("active", 1).get().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) return;

            for (DocumentSnapshot remoteCrop : task.getResult().getDocuments()) {
                onCropAdded(remoteCrop); // just pass the snapshot
            }
        });
    }

    /**
     * Overwrites the local farm's name, address, size and type. The farm must already exist
     * locally, because Farm.get()'s result is used without a null check. The polygon is replaced
     * only when the remote coordSaved is set and the local area is missing or older.
     */
    public void onFarmModified(DocumentSnapshot remoteFarmSource) {
        if (isQueued(remoteFarmSource)) return;
        ph.gov.valvator.agridocapp.sources.db.models.pojos.Farm remoteFarm = remoteFarmSource.toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.Farm.class);

        Farm farm = Farm.get(remoteFarmSource.getId());
        farm.name = remoteFarm.getName();
        farm.address = remoteFarm.getAddress();
        farm.size = remoteFarm.getSize();
        farm.type = remoteFarm.getType();
        farm.save();

        //We regard coordinates only with coordSaved flag to prevent
        //unnecessary processing
        if (remoteFarm.getCoordSaved() == null) return;

        //save coordinates only if local is older than remote
        if (farm.area != null && (farm.area.createdAt.after(remoteFarm.getCoordSaved()) || farm.area.createdAt.equals(remoteFarm.getCoordSaved()))) {
            return;
        }

        // Detaching and saving before the delete keeps the farm from referencing a removed
        // polygon.
        if (farm.area != null) {
            Polygon oldPolygon = farm.area;
            farm.area = null;
            farm.save();

            oldPolygon.delete();
        }

        retrieveCoordinates(remoteFarmSource.getReference(), farm, remoteFarm.getCoordSaved());
    }

    public void onFarmRemoved(DocumentChange documentChange) {
        Farm farm = Farm.get(documentChange.getDocument().getId());
        if (farm != null) farm.delete();
    }

    /**
     * Pulls a note unless its path is queued. A known note gets only title, content and savedOn.
     * Record, crop and images are set only when the note is new. mainCrop may be null, as sync()
     * passes, and a new note then has no crop.
     */
    public void onNoteAdded(DocumentSnapshot documentSnapshot, Crop mainCrop) {
        if (isQueued(documentSnapshot)) return;
        boolean newData = false;
        Note note = Note.get(documentSnapshot.getId());
        if (note == null) {
            note = new Note();
            newData = true;
        }

        ph.gov.valvator.agridocapp.sources.db.models.pojos.Note noteRemote = documentSnapshot.toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.Note.class);

        if (newData) {
            note.remoteId = documentSnapshot.getId();
            note.record = noteRemote.record;
            note.crop = mainCrop;
        }

        note.content = noteRemote.content;
        note.title = noteRemote.title;
        note.savedOn = noteRemote.updatedAt;
        note.save();

        // Each remote URL becomes both the URI and the name, so when addCrop pushes this note
        // again the name contains "http" and the image is not re-uploaded.
        if (newData && noteRemote.images != null) {
            for (String image : noteRemote.images) {
                Image img = new Image();
                img.setImageUri(image);
                img.imageName = image;
                img.note = note;
                img.save();
            }
        }

    }

    /**
     * A no-op when the note is not stored locally; its Image rows are not touched here.
     */
    public void onNoteRemoved(DocumentChange documentChange) {
        Note note = Note.get(documentChange.getDocument().getId());
        if (note != null) note.delete();
    }

    /**
     * Ignored entirely while recentAdd is raised. A known id goes to onRecordModified. Otherwise a
     * new local record is built, taking owner fields and recordActivity from the remote document.
     */
    public void onRecordAdded(DocumentSnapshot documentSnapshot, Crop crop)  {
        if (recentAdd) return;

        CropRecord existingRecord = CropRecord.getRecord(documentSnapshot.getId());
        if (existingRecord != null) {
            onRecordModified(documentSnapshot);
        } else {
            ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecord remoteRecord = documentSnapshot.toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecord.class);

            CropRecord record = new CropRecord();
            record.activity = remoteRecord.activity;
            record.amount = remoteRecord.amount;
            record.date = remoteRecord.date;
            record.owner = remoteRecord.owner;
            record.ownerName = remoteRecord.ownerName;
            record.recordActivity = remoteRecord.recordActivity;
            record.remoteId = documentSnapshot.getId();
            record.crop = crop;

            record.save();

            Log.d("FF IMPLEMENTATION", "onDocumentAdded");
        }
    }

    /**
     * Applies a remote harvest. An unknown id is resolved through the crop id in the path; for
     * example, farms/f1/crops/c2/records/r3 gives c2. The crop's existing harvest, such as the
     * placeholder from onCropAdded, is then reused and takes the remote id. The crop must exist
     * locally, since Crop.get()'s result is dereferenced.
     */
    public void onRecordHarvestModified(DocumentSnapshot remoteHarvestSource) {
        if (isQueued(remoteHarvestSource)) return;
        ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordHarvest remoteRecord = remoteHarvestSource.toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordHarvest.class);

        CropRecordHarvest record = CropRecordHarvest.get(remoteHarvestSource.getId());
        if (record == null) {
            // retrieve the crop this is under
            Pattern pattern = Pattern.compile("crops/(\\w+)");
            Matcher matcher = pattern.matcher(remoteHarvestSource.getReference().getPath());
            if (!matcher.find()) {
                return;
            }

            Crop crop = Crop.get(matcher.group(1));
            // Reusing the existing row keeps a single harvest per crop instead of adding a second.
            record = crop.getHarvest();
            if (record == null) {
                // in case the record does not exist
                // we create a new one and hook it to the crop
                record = new CropRecordHarvest();
                record.crop = crop;
            }

            // assumes remote harvest source id is the same as remote id of the harvest
            record.remoteId = remoteHarvestSource.getId();

            // ownership follows the farm
            record.owner = crop.farm.owner;
            record.ownerName = crop.farm.ownerName;
        }

        // These four fields are copied on every pull; grossIncome is not read.
        record.weightPerCavan = remoteRecord.weightPerCavan;
        record.marketPrice = remoteRecord.marketPrice;
        record.paddyRice = remoteRecord.paddyRice;
        record.percentageShare = remoteRecord.percentageShare;

        record.save();

        Log.d("FF IMPLEMENTATION", "onDocumentModified");
    }

    /**
     * Requires the record to exist locally, since CropRecord.getRecord()'s result is used without
     * a null check. Only activity, amount and date are overwritten; recordActivity and owner stay
     * as stored.
     */
    public void onRecordModified(DocumentSnapshot remoteRecordSource) {
        if (isQueued(remoteRecordSource)) return;
        ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecord remoteRecord = remoteRecordSource.toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecord.class);

        CropRecord record = CropRecord.getRecord(remoteRecordSource.getId());
        record.activity = remoteRecord.activity;
        record.amount = remoteRecord.amount;
        record.date = remoteRecord.date;

        record.save();

        Log.d("FF IMPLEMENTATION", "onDocumentModified");
    }

    /**
     * Mirrors onRecordAdded for multi records, also copying price, unit and weight. Like it, every
     * document is ignored while recentAdd is raised.
     */
    public void onRecordMultiAdded(DocumentSnapshot documentSnapshot, Crop crop) {
        if (recentAdd) return;

        CropRecordMulti existingRecord = CropRecordMulti.getRecord(documentSnapshot.getId());

        if (existingRecord != null) {
            onRecordMultiModified(documentSnapshot);
        } else {
            ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordMulti remoteRecord = documentSnapshot.toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordMulti.class);

            CropRecordMulti record = new CropRecordMulti();
            record.activity = remoteRecord.activity;
            record.amount = remoteRecord.amount;
            record.date = remoteRecord.date;
            record.owner = remoteRecord.owner;
            record.ownerName = remoteRecord.ownerName;
            record.recordActivity = remoteRecord.recordActivity;

            record.price = remoteRecord.price;
            record.unit = remoteRecord.unit;
            record.weight = remoteRecord.weight;

            record.remoteId = documentSnapshot.getId();
            record.crop = crop;

            record.save();

            Log.d("FF IMPLEMENTATION", "onDocumentAdded");

        }
    }

    /**
     * Requires a local row with this id. Owner fields and recordActivity are left unchanged.
     */
    public void onRecordMultiModified(DocumentSnapshot remoteRecordSource) {
        if (isQueued(remoteRecordSource)) return;
        ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordMulti remoteRecord = remoteRecordSource.toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordMulti.class);

        CropRecordMulti record = CropRecordMulti.getRecord(remoteRecordSource.getId());

        record.activity = remoteRecord.activity;
        record.amount = remoteRecord.amount;
        record.price = remoteRecord.price;
        record.weight = remoteRecord.weight;
        record.date = remoteRecord.date;
        record.unit = remoteRecord.unit;

        record.save();

        Log.d("FF IMPLEMENTATION", "onDocumentModified");
    }

    /**
     * Multi and plain records share the records collection, so each remove handler looks only in
     * its own local table.
     */
    public void onRecordMultiRemoved(DocumentChange documentChange) {
        CropRecordMulti record = CropRecordMulti.getRecord(documentChange.getDocument().getId());
        if (record != null) record.delete();

        Log.d("FF IMPLEMENTATION", "onDocumentRemoved");
    }

    public void onRecordRemoved(DocumentChange documentChange) {
        CropRecord record = CropRecord.getRecord(documentChange.getDocument().getId());
        if (record != null) record.delete();

        Log.d("FF IMPLEMENTATION", "onDocumentRemoved");
    }

    /**
     * Applies a remote seed selection with the same crop-path lookup and placeholder reuse as
     * onRecordHarvestModified. The variety changes only when Seed.get() finds a local seed, so an
     * unknown id keeps the previous variety.
     */
    public void onRecordSeedModified(DocumentSnapshot remoteRecordSource) {
        if (isQueued(remoteRecordSource)) return;
        ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordSeed remoteRecord = remoteRecordSource.toObject(ph.gov.valvator.agridocapp.sources.db.models.pojos.CropRecordSeed.class);

        CropRecordSeed record = CropRecordSeed.get(remoteRecordSource.getId());
        if (record == null) {
            // retrieve the crop this is under
            Pattern pattern = Pattern.compile("crops/(\\w+)");
            Matcher matcher = pattern.matcher(remoteRecordSource.getReference().getPath());
            if (!matcher.find()) {
                return;
            }

            Crop crop = Crop.get(matcher.group(1));
            record = crop.getSeedSelection();
            if (record == null) {
                // in case the record does not exist
                // we create a new one and hook it to the crop
                record = new CropRecordSeed();
                record.crop = crop;
            }

            // assumes remoteSeed source id is the same as remote id of the seed
            record.remoteId = remoteRecordSource.getId();

            // ownership follows the farm
            record.owner = crop.farm.owner;
            record.ownerName = crop.farm.ownerName;
        }

        Seed seed = Seed.get(remoteRecord.variety);
        if (seed != null) record.variety = seed;

        record.name = remoteRecord.name;
        record.source = remoteRecord.source;

        record.amount = remoteRecord.amount;
        record.weight = remoteRecord.weight;
        record.date = remoteRecord.date;
        record.planting = remoteRecord.planting;

        record.save();
    }

    /**
     * Merges a users document into the single local User row. Only fields present in the snapshot
     * are overwritten, and missing ones keep their local values.
     */
    public void onUserDataAdded(DocumentSnapshot documentSnapshot)  {

        // first retrieve the local-stored version of the data then
        // update it with the data we get from documents
        User localUser = User.getUser();
        if (localUser == null) localUser = new User();

        if (documentSnapshot.contains("name"))
            localUser.name = documentSnapshot.getString("name");
        if (documentSnapshot.contains("gender"))
            localUser.gender = documentSnapshot.getString("gender");
        if (documentSnapshot.contains("birthdate"))
            localUser.birthdate = documentSnapshot.getDate("birthdate");
        if (documentSnapshot.contains("children"))
            localUser.children = documentSnapshot.getString("children");
        if (documentSnapshot.contains("spouse"))
            localUser.spouse = documentSnapshot.getString("spouse");

        localUser.save();
    }

    /**
     * Deletes a crop remotely, or only queues DELETE without forceSync. Firestore does not remove
     * subcollections with their parent, so coordinates, records and notes are listed and deleted
     * one by one, along with the Storage files named by each note's image URLs. These deletes run
     * independently of the crop document delete.
     */
    public void removeCrop(final String cropId, final String farmId, final boolean forceSync) {
        if (farmId == null) return;
        if (cropId == null) return;

        final DocumentReference docRef = FirebaseFirestore.getInstance()
                .collection("farms").document(farmId).collection("crops").document(cropId);

        // Without forceSync the delete is only queued for sync.
        if (!forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.DELETE);
            return;
        }

        // delete coordinates, records, notes and their images under the crop
        docRef.collection("coordinates").get().addOnSuccessListener(snapshot -> {
           for(DocumentSnapshot snap : snapshot.getDocuments()) {
               snap.getReference().delete().addOnFailureListener(e -> {
               });
           }
        });

        docRef.collection("records").get().addOnSuccessListener(snapshot -> {
            for(DocumentSnapshot snap : snapshot.getDocuments()) {
                snap.getReference().delete().addOnFailureListener(e -> {
                });
            }
        });

        docRef.collection("notes").get().addOnSuccessListener(snapshot -> {
            for(DocumentSnapshot snap : snapshot.getDocuments()) {
                if (snap.contains("images")) {
                    for(String imageUrl : (List<String>) snap.get("images")) {
                        FirebaseStorage.getInstance().getReferenceFromUrl(imageUrl).delete().addOnFailureListener(e -> {
                        });
                    }
                }

                snap.getReference().delete();
            }
        });

        // Only a failure of the crop document delete is queued; subcollection failures are
        // ignored.
        docRef.delete().addOnFailureListener(e -> addToFSR(docRef.getPath(), FirestoreSyncRecord.DELETE));
    }

    /**
     * The analytics event is logged before the null checks, so it is sent even when nothing is
     * deleted.
     */
    public void removeCropRecord(final String recordId, final String cropId, final String farmId, final boolean forceSync) {
        Answers.getInstance().logCustom(new CustomEvent("Delete Record"));

        if (recordId == null) return;
        if (cropId == null) return;
        if (farmId == null) return;

        final DocumentReference docRef = FirebaseFirestore.getInstance()
                .collection("farms").document(farmId).collection("crops")
                .document(cropId).collection("records").document(recordId);

        if (!forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.DELETE);
            return;
        }

        docRef.delete().addOnFailureListener(e -> addToFSR(docRef.getPath(), FirestoreSyncRecord.DELETE));
    }

    /**
     * Uses the same records path as removeCropRecord, since both record kinds live in one
     * collection.
     */
    public void removeCropRecordMulti(final String recordId, final String cropId, final String farmId, final boolean forceSync) {
        Answers.getInstance().logCustom(new CustomEvent("Delete Record"));

        if (recordId == null) return;
        if (cropId == null) return;
        if (farmId == null) return;

        final DocumentReference docRef = FirebaseFirestore.getInstance()
                .collection("farms").document(farmId).collection("crops")
                .document(cropId).collection("records").document(recordId);

        if (!forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.DELETE);
            return;
        }

        docRef.delete().addOnFailureListener(e -> addToFSR(docRef.getPath(), FirestoreSyncRecord.DELETE));
    }

    /**
     * With forceSync, the farm's crops are listed and each is removed with its subcollections,
     * while the farm document delete is sent at the same time without waiting for them. A failed
     * farm delete is queued again.
     */
    public void removeFarm(final String farmId, final boolean forceSync) {
        // removes the crops under the farm, then the farm itself
        if (farmId == null) return;

        final DocumentReference docRef = FirebaseFirestore.getInstance()
                .collection("farms").document(farmId);

        if (!forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.DELETE);
            return;
        }

        docRef.collection("crops").get().addOnSuccessListener(snapshot -> {
            for(DocumentSnapshot snap : snapshot.getDocuments()) {
                removeCrop(snap.getId(), farmId, forceSync);
            }
        });

        docRef.delete().addOnFailureListener(e -> addToFSR(docRef.getPath(), FirestoreSyncRecord.DELETE));
    }

    /**
     * Failures are ignored and not queued, and the note's Storage images are left in place.
     */
    public void removeNote(final String noteId, final String cropId, final String farmId, final boolean forceSync) {
        if (noteId == null) return;
        if (cropId == null) return;
        if (farmId == null) return;

        final DocumentReference docRef = FirebaseFirestore.getInstance()
                .collection("farms").document(farmId).collection("crops")
                .document(cropId).collection("notes").document(noteId);

        if (!forceSync) {
            addToFSR(docRef.getPath(), FirestoreSyncRecord.DELETE);
            return;
        }

        docRef.delete().addOnFailureListener(e -> {
        });
    }

    /**
     * Writes five profile fields to users/{uid} with set(), replacing the document and ignoring
     * the result. A local image path is uploaded to {uid}/images/profile.jpg and becomes the auth
     * photo. The display name is updated only inside that same image branch.
     */
    public void saveUser(final User userLocal, String imageFilePath) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) return;

        //PREPARE DATA
        final Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("name", userLocal.name);
        userInfo.put("gender", userLocal.gender);
        userInfo.put("birthdate", userLocal.birthdate);
        userInfo.put("children", userLocal.children);
        userInfo.put("spouse", userLocal.spouse);

        DocumentReference docRef = FirebaseFirestore.getInstance().collection("users").document(firebaseUser.getUid());
        docRef.set(userInfo)
                .addOnSuccessListener(aVoid -> {
                })
                .addOnFailureListener(e -> {
                });

        // An image value containing "http" counts as already remote and is neither uploaded nor
        // used to change the profile.
        if (userLocal.image != null && !userLocal.image.contains("http")) {
            StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(firebaseUser.getUid())
                    .child("images").child("profile.jpg");

            // The builder is shared, so the photo update sent later also carries the new display
            // name when one was set below.
            final UserProfileChangeRequest.Builder profileChangeRequest = new UserProfileChangeRequest.Builder();
            try {
                storageRef.putStream(new FileInputStream(imageFilePath)).addOnSuccessListener(taskSnapshot -> {
                    taskSnapshot.getMetadata().getReference().getDownloadUrl()
                            .addOnCompleteListener(task -> {
                                profileChangeRequest.setPhotoUri(task.getResult());
                                firebaseUser.updateProfile(profileChangeRequest.build()).addOnFailureListener(e -> {
                                });
                            });
                }).addOnFailureListener(e -> {
                });
            } catch (FileNotFoundException e) {
            }

            // userLocal.name must be non-null here, because equals() is called on it.
            if (!userLocal.name.equals(firebaseUser.getDisplayName())) {
                profileChangeRequest.setDisplayName(userLocal.name);
                firebaseUser.updateProfile(profileChangeRequest.build()).addOnFailureListener(e -> {
                });
            }
        }
    }

    /**
     * Replaces any earlier listener; only one receives errors at a time.
     */
    public void setOnEventListener(OnEventListener listener) {
        this.listener = listener;

        Log.d("FirestoreSync", "listener set.");
    }

    /**
     * Calls addFarm for every local farm with cascade on, then replays each queued entry. For each
     * entry the remote document is fetched. A fetch failure goes to the listener and the entry
     * stays queued. A missing document drops the entry. Otherwise the entry is dropped and either
     * the local copy is pushed or the remote copy pulled.
     */
    public void sync() {
        // push all local farms to the remote database, then process
        // the pending sync records
        for(Farm farm : Farm.all()) {
            addFarm(farm, true, true);
        }

        List<FirestoreSyncRecord> records = FirestoreSyncRecord.list();
        if (records != null && records.size() > 0) {
            for (FirestoreSyncRecord record : records) {
                Log.d("documentRefPath", record.doucumentReference);
                // The pattern takes the last two path segments. Example: farms/f1/crops/c2 gives
                // collection "crops" and id "c2". A path that does not match stays queued and is
                // skipped.
                Pattern pattern = Pattern.compile("(\\w+)/(\\w+)$");
                Matcher matcher = pattern.matcher(record.doucumentReference);
                //get last two
                if (matcher.find()) {
                    String collection = matcher.group(1);
                    String documentId = matcher.group(2);
                    Log.d("Matches", collection + "/" + documentId);

                    final DocumentReference docRef = FirebaseFirestore.getInstance().document(record.doucumentReference);
                    docRef.get().addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            if(listener != null) listener.onError(task.getException());
                            return;
                        }

                        // When the remote document is gone, the entry is dropped: a queued delete
                        // has nothing left to remove, and the pushes above send the local copies.
                        if (!task.getResult().exists()) {
                            record.delete();
                            return;
                        } else {
                            // Every queued document must carry a "timestamp" field, since it is
                            // read without a null check.
                            Log.d("FSR date(remote/local)", task.getResult().getTimestamp("timestamp").toDate() + "/" + record.requestTimestamp);
                            // Example: a remote timestamp of 10:00 with a queued request at 10:05
                            // makes remoteOlder true, so the local copy is pushed; a remote
                            // timestamp of 10:10 pulls the remote copy instead.
                            boolean remoteOlder = task.getResult().getTimestamp("timestamp").toDate().before(record.requestTimestamp);

                            // The action is read before the entry is deleted on the next line.
                            boolean delete = record.databaseAction == FirestoreSyncRecord.DELETE;

                            // Every queued entry whose document still exists is dropped here, before
                            // its action is dispatched, so a pulled copy is applied. It does not wait
                            // for the dispatched write to finish.
                            record.delete();

                            switch (collection) {
                                case "farms":
                                    if (delete) {
                                        // forceSync true makes removeFarm delete directly instead
                                        // of queuing again.
                                        removeFarm(documentId, true);
                                        record.delete();
                                    } else {
                                        if (remoteOlder) {
                                            //update remote
                                            Farm farm = Farm.get(documentId);
                                            // Without cascade only the farm itself is pushed; its
                                            // crops were already sent by the loop at the top.
                                            if (farm != null) addFarm(farm, false, true);
                                        } else {
                                            //update local
                                            onFarmModified(task.getResult());
                                        }
                                    }

                                    break;
                                case "crops":
                                    if (delete) {

                                        //we need to get the farm the crop is under
                                        Pattern farmPattern = Pattern.compile("^\\w+/(\\w+)/");
                                        Matcher farmMatcher = farmPattern.matcher(record.doucumentReference);

                                        if (farmMatcher.find()) {
                                            removeCrop(documentId, farmMatcher.group(1), true);
                                            record.delete();
                                        }
                                    } else {
                                        if (remoteOlder) {
                                            Crop crop = Crop.get(documentId);
                                            if (crop != null) addCrop(crop, null, false, true);
                                        } else {
                                            // The entry was deleted above, so the queue check in
                                            // onCropAdded lets this pull through.
                                            onCropAdded(task.getResult());
                                        }
                                    }

                                    break;
                                case "notes":
                                    if (delete) {
                                        // Deletes only the note document; its Storage images are
                                        // not removed on this path.
                                        docRef.delete()
                                                .addOnCompleteListener(task1 -> {
                                                    if (!task1.isSuccessful()) {
                                                        return;
                                                    }

                                                    record.delete();
                                                });
                                    } else {
                                        if (remoteOlder) {
                                            // No image map and no crop are passed, so addNote
                                            // falls back to note.crop and uploads no images.
                                            addNote(Note.get(documentId), null, null, true);
                                        } else {
                                            //update local
                                            onNoteAdded(task.getResult(), null);
                                        }
                                    }

                                    break;
                                case "records":
                                    if (delete) {
                                        docRef.delete()
                                                .addOnCompleteListener(task1 -> {
                                                    if (!task1.isSuccessful()) {
                                                        return;
                                                    }

                                                    record.delete();
                                                });
                                    } else {
                                        // the record type is decided by its recordActivity
                                        int activity = task.getResult().getLong("recordActivity").intValue();
                                        // The type follows the same codes as onCropAdded: fertilizer
                                        // and pest and disease entries are multi records, and any
                                        // other value is a plain record.
                                        switch(activity) {
                                            case CropRecord.FERTILIZER:
                                            case CropRecord.PEST_DISEASES_MANAGEMENT:
                                                if (remoteOlder) {
                                                    addCropRecordMulti(CropRecordMulti.getRecord(documentId), true);
                                                } else {
                                                    onRecordMultiModified(task.getResult());
                                                }
                                                break;
                                            case CropRecord.SEED_SELECTION:
                                                if (remoteOlder) {
                                                    addCropRecordSeed(CropRecordSeed.get(documentId), true);
                                                } else {
                                                    onRecordSeedModified(task.getResult());
                                                }
                                                break;
                                            case CropRecord.HARVEST:
                                                if (remoteOlder) {
                                                    addCropRecordHarvest(CropRecordHarvest.get(documentId), true);
                                                } else {
                                                    onRecordHarvestModified(task.getResult());
                                                }
                                                break;
                                            default:
                                                if (remoteOlder) {
                                                    addCropRecord(CropRecord.getRecord(documentId), true);
                                                } else {
                                                    onRecordModified(task.getResult());
                                                }
                                                break;
                                        }

                                    }
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * One callback for every failed Firestore task in this class, plus the ABORTED error addCrop
     * raises when the farm is missing.
     */
    public interface OnEventListener {
        void onError(Exception ex);
    }
}
