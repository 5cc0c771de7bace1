package unity.swanob2.com.mobilemedia;

/**
 * Gets the picked media paths from PickMedia. The engine implements it and hands it in.
 */
public interface MMMediaReceiver
{
	void OnMediaReceived(String path);

	/**
	 * Paths joined by '>', or "" when cancelled.
	 */
	void OnMultipleMediaReceived(String paths);
}
