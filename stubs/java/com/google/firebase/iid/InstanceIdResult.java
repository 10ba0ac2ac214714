// Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid): the app's listener reads
// nothing from it.
package com.google.firebase.iid;

public class InstanceIdResult {
}
