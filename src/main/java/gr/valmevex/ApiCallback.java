package gr.valmevex;

/*
 * Interface definition for general success or failure callbacks.
 */
public interface ApiCallback {
	/*
	 * Called on success
	 */
	void onSuccess();
	
	/*
	 * Called on failure
	 */
	void onFailure(Exception exception);
}
