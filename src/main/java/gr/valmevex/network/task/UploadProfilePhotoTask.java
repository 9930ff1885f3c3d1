/*
 * Uploads an image, given by a content Uri, as a multipart form and yields the profile-photo URL
 * the server returns. createRequest resolves the Uri to a File and looks up its MIME type through
 * the content resolver. It then sends the file under the form field photo, next to a fixed text
 * description. processResponse fails on 401 with TokenExpiredException, on other non-2xx codes,
 * and on a missing body, missing data or an empty URL.
 */
package gr.valmevex.network.task;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

import gr.valmevex.ApiTask;
import gr.valmevex.api.PhotoResponse;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.network.NetworkManager;
import gr.valmevex.utils.FileUtils;

import java.io.File;

public class UploadProfilePhotoTask extends ApiTask<PhotoResponse, String> {
    /**
     * Used in createRequest for both the file lookup and the content resolver.
     */
    private Context context;
    private String token;
    private Uri imageUri;

    public UploadProfilePhotoTask(Context context, String token, Uri imageUri) {
        this.context = context;
        this.token = token;
        this.imageUri = imageUri;
    }

    @Override
    protected void processResponse(Response<PhotoResponse> response) {
        if (!response.isSuccessful()) {
            // 401 becomes TokenExpiredException. Other non-2xx codes fail with their number.
            if (response.code() == 401) {
                failTask(new TokenExpiredException());
            } else {
                failTask("Received unexpected Status Code [" + response.code() + "].");
            }
        } else {
            PhotoResponse apiResponse = response.body();
            if (apiResponse == null) {
                failTask("Response body is empty or corrupt.");
            } else {
                PhotoResponse.PhotoData data = apiResponse.getData();
                if (data == null) {
                    failTask("Response data is empty or corrupt.");
                } else {
                    String photoUrl = data.getProfilePhoto();
                    // A null URL and an empty URL both fail, so a successful result is always a
                    // non-empty string.
                    if (TextUtils.isEmpty(photoUrl)) {
                        failTask("Response data is empty or corrupt.");
                    } else {
                        setResult(photoUrl);
                    }
                }
            }
        }
    }

    @Override
    protected Call<PhotoResponse> createRequest() {
        File file = FileUtils.getFileFromUri(context, imageUri);

        // The media type comes from the content resolver; a Uri with unknown type, such as a
        // camera file, is sent without one.
        String type = context.getContentResolver().getType(imageUri);
        RequestBody requestFile = RequestBody.create(type != null ? MediaType.parse(type) : null, file);

        // The part is sent as form field photo, with the File's own name as the filename, e.g.
        // filename="IMG_1.jpg".
        MultipartBody.Part body = MultipartBody.Part.createFormData("photo", file.getName(), requestFile);
        // The description is a plain text part typed with MultipartBody.FORM.
        RequestBody description = RequestBody.create(
                MultipartBody.FORM, "User profile photo");

        return NetworkManager.getInstance().getCustomerApi().uploadProfilePhoto(
                "Bearer " + token, description, body);
    }
}
