/*
 * Base activity providing a permission check that asks for whatever permissions are missing.
 */
package com.veldania.priritor.bases;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {

	/**
	 * Returns true only when every permission is already granted. Otherwise it requests just the
	 * missing ones with request code 0 and returns false, and the answer arrives later in
	 * onRequestPermissionsResult.
	 */
	public boolean permissionCheck2(String[] perms) {
		List<String> missing = new ArrayList<String>();
		for (String perm : perms) {
			if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				missing.add(perm);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
		return false;
	}
}
