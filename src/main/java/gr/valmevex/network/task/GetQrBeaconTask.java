/*
 * Looks up the beacons registered for a scanned QR code and turns each one into a ProfileData. The
 * resulting list has the type that CheckInTask accepts.
 */
package gr.valmevex.network.task;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.BeaconsResponse;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.ProfileData;
import gr.valmevex.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class GetQrBeaconTask extends ApiTask<BeaconsResponse, List<ProfileData>> {
    private String token;
    private String qrCode;

    public GetQrBeaconTask(String token, String qrCode) {
        this.token = token;
        this.qrCode = qrCode;
    }

    @Override
    protected void processResponse(Response<BeaconsResponse> response) {
        // 401 becomes TokenExpiredException. Other non-2xx codes fail with the number in the
        // message.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else {
                failTask("Received unexpected Status Code [" + response.code() + "].");
            }
        } else {
            BeaconsResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                BeaconsResponse.BeaconList beaconList = apiResponse.getData();
                if (beaconList == null) {
                    failTask("Response body is empty or corrupt.");
                } else {
                    // The list is created without a preset capacity. A null beacons list would
                    // throw in the loop below instead of reaching failTask.
                    List<ProfileData> beacons = new ArrayList<>();

                    for (BeaconsResponse.Beacon beacon : beaconList.getBeacons()) {
                        // Key, major and minor are copied from the response. The fourth argument
                        // is always 0.0 here and does not come from the server.
                        beacons.add(new ProfileData(beacon.getKey(), beacon.getMajor(), beacon.getMinor(), 0.0));
                    }

                    setResult(beacons);
                }
            }
        }
    }

    @Override
    protected Call<BeaconsResponse> createRequest() {
        // The QR code is placed in the URL path, e.g. stores/qr-beacons/ABC123.
        return NetworkManager.getInstance().getStoreApi().getQrBeacon(
                "Bearer " + token, qrCode);
    }
}
