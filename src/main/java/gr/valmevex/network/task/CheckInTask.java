/*
 * Checks in at a store by posting a QR code together with a list of ProfileData beacons,
 * authorized by a bearer token. Failing status codes split three ways. 401 gives
 * TokenExpiredException, 403 gives CheckInException.timeLimitReached(), and every other non-2xx
 * code is passed to CheckInException.fromPixieCode.
 */
package gr.valmevex.network.task;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.PointsResponse;
import gr.valmevex.api.QrCodeRequest;
import gr.valmevex.error.CheckInException;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.ProfileData;
import gr.valmevex.network.NetworkManager;

import java.util.List;

/**
 * Passes the whole PointsResponse to setResult, not just its data.
 */
public class CheckInTask extends ApiTask<PointsResponse, PointsResponse> {
    private String token;
    private String qrCode;
    /**
     * Has the same element type that GetQrBeaconTask yields, so that task's result fits this
     * parameter directly.
     */
    private List<ProfileData> beacons;

    public CheckInTask(String token, String qrCode, List<ProfileData> beacons) {
        this.token = token;
        this.qrCode = qrCode;
        this.beacons = beacons;
    }

    @Override
    protected void processResponse(Response<PointsResponse> response) {
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else if (response.code() == 403) {
                failTask(CheckInException.timeLimitReached());
            } else {
                failTask(CheckInException.fromPixieCode(response.code()));
            }
        } else {
            PointsResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                // A 2xx reply still fails unless both the body and its data are present. A caller
                // that receives the whole response can therefore rely on getData() being non-null.
                if (apiResponse.getData() == null) {
                    failTask("Response body is empty or corrupt.");
                } else {
                    setResult(apiResponse);
                }
            }
        }
    }

    @Override
    protected Call<PointsResponse> createRequest() {
        return NetworkManager.getInstance().getStoreApi().checkIn("Bearer " + token,
                new QrCodeRequest(qrCode, beacons));
    }
}
