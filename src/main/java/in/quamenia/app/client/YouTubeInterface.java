/*
 * Declares the Retrofit service for the app's HTTP calls: each method maps to one endpoint and
 * returns a Call that runs only when the caller executes or enqueues it. The YouTube Data API
 * reads take every query parameter from the passed map, so the caller must add all of them. The
 * app-server methods send multipart parts or form fields instead. Relative paths resolve against
 * the Retrofit base URL, and the absolute URLs on the event methods override it.
 */
package in.quamenia.app.client;

import in.quamenia.app.dto.EventDTO;
import in.quamenia.app.dto.FcmResponse;
import in.quamenia.app.dto.ServerResponse;
import in.quamenia.app.dto.models.Comments;
import in.quamenia.app.dto.models.Playlists;
import in.quamenia.app.dto.models.StreamVideo;
import in.quamenia.app.dto.models.UserVideos;
import in.quamenia.app.dto.models.Video;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

public interface YouTubeInterface {

    @GET("youtube/v3/playlists")
    Call<Playlists> getPlaylists(@QueryMap Map<String, String> params);

    @GET("youtube/v3/playlistItems")
    Call<Playlists> getPlaylistItems(@QueryMap Map<String, String> params);

    @GET("youtube/v3/commentThreads")
    Call<Comments> getComments(@QueryMap Map<String, String> params);

    @GET("youtube/v3/videos")
    Call<Video> getVideo(@QueryMap Map<String, String> params);

    /**
     * Three methods share this search endpoint and differ only in the type the response body is
     * parsed into, so the caller's parameters decide which results come back.
     */
    @GET("youtube/v3/search")
    Call<UserVideos> getVideos(@QueryMap Map<String, String> params);

    @GET("youtube/v3/search")
    Call<UserVideos> getSearchedVideos(@QueryMap Map<String, String> params);

    @GET("youtube/v3/search")
    Call<StreamVideo> getLiveVideo(@QueryMap Map<String, String> params);

    /**
     * Unnamed parts must be MultipartBody.Part values that carry their own name; the named parts
     * send the file names, description and user id as separate text fields.
     */
    @Multipart
    @POST("uploadUserVideos.php")
    Call<ServerResponse> uploadFile(@Part MultipartBody.Part file, @Part("file") RequestBody filename, @Part MultipartBody.Part image, @Part("image") RequestBody imageFilename, @Part("description") RequestBody description, @Part("user_id") RequestBody uid);
    @Multipart
    @POST("uploadUserImages.php")
    Call<ServerResponse> uploadImageFile(@Part MultipartBody.Part file, @Part("image") RequestBody filename, @Part("description") RequestBody description, @Part("user_id") RequestBody uid);

    @FormUrlEncoded
    @POST("updateFirebaseId.php")
    Call<FcmResponse> updateFcmId(@Field("user_id") String uid, @Field("fcm_id") String fcmId);


    /**
     * Limit and offset page through the posts and are sent as form fields in string form.
     */
    @FormUrlEncoded
    @POST("http://test.tvchannel.example/admin/cgi-bin/webservices/getEnvExcellanceAwardsPosts.php")
    Call<List<EventDTO>> getAward(@Field("limit") String limit, @Field("offset") String offset);

    @FormUrlEncoded
    @POST("http://test.tvchannel.example/admin/cgi-bin/webservices/getKhelUtsavPosts.php")
    Call<List<EventDTO>> getKhelutsav(@Field("limit") String limit, @Field("offset") String offset);
    @FormUrlEncoded
    @POST("http://test.tvchannel.example/admin/cgi-bin/webservices/getGarbaQueenPosts.php")
    Call<List<EventDTO>> getGarba(@Field("limit") String limit, @Field("offset") String offset);

    @POST("http://test.tvchannel.example/admin/cgi-bin/webservices/getEvents.php")
    Call<List<EventDTO>> getEvents();


    @Multipart
    @POST("logErrors.php")

    Call<ServerResponse> sendErrors(@Part("error") RequestBody error);
}
