// Stand-in for the Firestore SDK's internal interface of DocumentFields: a marker without methods.
package com.google.firebase.firestore.e;

public interface zzb {
}
