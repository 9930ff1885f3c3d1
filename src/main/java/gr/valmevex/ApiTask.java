package gr.valmevex;

/*
 * Represents an asynchronous action that executes a request and processes its response.
 */
public abstract class ApiTask<RB, R> extends LockedTask<R> {

	// Methods
	@Override
	protected final void onExecute() {
		// Create request
		retrofit2.Call<RB> request = this.createRequest();

		// Validate
		if (request == null) {
			// A null request fails the task before any call is made.
			this.failTask("createRequest() returned NULL.");
			return;
		}

		// Any exception, including a null response or one thrown by processResponse, becomes a
		// failure with the original exception as cause.
		try {
			// Execute request
			retrofit2.Response<RB> response = request.execute();

			// Check response
			if (response == null)
				throw new IllegalStateException("Response was found to be NULL.");

			// Process
			this.processResponse(response);
		} catch (Exception e) {
			this.failTask("Executing request failed.", e);
		}
	}

	/*
	 * This method should be used to process the response received for this action.
	 */
	protected abstract void processResponse(retrofit2.Response<RB> response);

	/*
	 * This method should be used to create the request specific for this action.
	 */
	protected abstract retrofit2.Call<RB> createRequest();
}
