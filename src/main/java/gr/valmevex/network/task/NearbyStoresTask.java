/*
 * Lists one page of nearby stores and maps each row into a PlaceRecord. With a Location, the
 * request carries its latitude and longitude and no sort. Without one, the coordinates are left
 * out and the list is sorted by -points. The radius is fixed at 30 in both cases.
 */
package gr.valmevex.network.task;

import android.location.Location;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.StoresResponse;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.PlaceRecord;
import gr.valmevex.network.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class NearbyStoresTask extends ApiTask<StoresResponse, List<PlaceRecord>> {
    private String token;
    private int page;
    private int pageSize;
    private Location location;

    /**
     * Builds a request with no location, which falls back to the points sort.
     */
    public NearbyStoresTask(String token, int page, int pageSize) {
        this(token, page, pageSize, null);
    }

    public NearbyStoresTask(String token, int page, int pageSize, Location location) {
        this.token = token;
        this.page = page;
        this.pageSize = pageSize;
        this.location = location;
    }

    @Override
    protected void processResponse(Response<StoresResponse> response) {
        // 401 becomes TokenExpiredException. Other non-2xx codes fail with their number in the
        // message.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else {
                failTask("Received unexpected Status Code [" + response.code() + "].");
            }
        } else {
            StoresResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                StoresResponse.StoreList storeList = apiResponse.getData();
                // Null data fails with the same message as a null body.
                if (storeList == null) {
                    failTask("Response body is empty or corrupt.");
                } else {
                    // The list is sized to the row count. Null rows throw here instead of reaching
                    // failTask, and empty rows yield an empty list.
                    List<PlaceRecord> stores = new ArrayList<>(storeList.getRows().size());

                    for (StoresResponse.Store store : storeList.getRows()) {
                        // Copies twelve values per store. Their order must match the parameter
                        // order of the PlaceRecord constructor.
                        stores.add(new PlaceRecord(
                                store.getId(),
                                store.getStoreCode(),
                                store.getStoreName(),
                                store.getStoreType(),
                                store.getLocation(),
                                store.getAddress(),
                                store.getContactNumber(),
                                store.getStoreLogo(),
                                store.getDistance(),
                                store.getLatitude(),
                                store.getLongitude(),
                                store.getPoints()));
                    }

                    setResult(stores);
                }
            }
        }
    }

    @Override
    protected Call<StoresResponse> createRequest() {
        // Retrofit drops the null coordinates and the null sort. For page 1 and size 20 the query
        // is therefore either page=1&page_size=20&latitude=37.9&longitude=23.7&radius=30 or
        // page=1&page_size=20&radius=30&sort=-points.
        return NetworkManager.getInstance().getStoreApi().getNearbyStores(
                "Bearer " + token, page, pageSize,
                location != null ? location.getLatitude() : null,
                location != null ? location.getLongitude() : null,
                30,
                (location != null) ? null : "-points");
    }
}
