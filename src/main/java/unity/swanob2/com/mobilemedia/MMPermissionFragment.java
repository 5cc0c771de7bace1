/*
 * Asks for both external storage permissions as soon as the fragment is created. On any answer it
 * reports MobileMedia.CheckPermission's value instead of grantResults, then removes itself. The
 * reported state is 1 only when both permissions are actually held.
 */
package unity.swanob2.com.mobilemedia;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Asks for storage permission once added, reports the state by the rule of CheckPermission and
 * removes itself.
 */
public class MMPermissionFragment extends Fragment
{
	private static final int PERMISSION_REQUEST = 1;

	private final MMPermissionReceiver receiver;

	public MMPermissionFragment(MMPermissionReceiver receiver)
	{
		this.receiver = receiver;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, PERMISSION_REQUEST);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// grantResults is ignored. The re-check reads the real grant state, which is why tests
		// must grant the permissions on the application for a 1.
		receiver.OnPermissionResult(MobileMedia.CheckPermission(getActivity()));
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
