// Stand-in for the instance id result (Firebase), which no registry serves.
package com.google.firebase.iid;

public class InstanceIdResult {
}
