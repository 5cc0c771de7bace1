package unity.swanob2.com.mobilemedia;

/**
 * Gets the storage permission state (1 granted, 0 denied) from RequestPermission. The engine
 * implements it and hands it in.
 */
public interface MMPermissionReceiver
{
	/**
	 * Called once per request, before the fragment removes itself.
	 */
	void OnPermissionResult(int result);
}
