/*
 * Declares the Retrofit endpoints for login, salt lookup, EULA acceptance, sync download and
 * upload, and file upload. Every call returns the raw ResponseBody and leaves parsing to the
 * caller.
 */
package com.velvivo.io;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

interface VelviVoApi {

    /**
     * Sent as multipart form fields; the account argument goes out under the part name company_id.
     */
    @Multipart
    @POST("login")
    Call<ResponseBody> login(
        @Part("username") String username,
        @Part("password") String password,
        @Part("company_id") String account,
        @Part("password_hashed") String password_hashed

    );

    @GET("login_salt")
    Call<ResponseBody> salt();

    @GET("accept_eula")
    Call<ResponseBody> postEula();

    /**
     * Every argument is a named multipart part, and array parts carry names ending in [].
     */
    @Multipart
    @POST("get_synchronize")
    Call<ResponseBody> getSynchronize(
        @Part("actions") int actions,
        @Part("categories[]") int[] categories,
        @Part("images") int images,
        @Part("properties[]") int[] properties,
        @Part("severities[]") int[] severities,
        @Part("getTypes") int getTypes,
        @Part("getAudits") int getAudits,
        @Part("getDetails") int getDetails,
        @Part("getEvents") int getEvents,
        @Part("getActions") int getActions,
        @Part("getFurtherDetails") int getFurtherDetails,
        @Part("getAccidentForm") int getAccidentForm,
        @Part("modules[]") int[] modules,
        @Part("actionModules[]") int[] actionModules
    );

    /**
     * Sends the request body as given, with no form encoding.
     */
    @POST("post_synchronize")
    Call<ResponseBody> postSynchronize(@Body RequestBody source);

    /**
     * The part supplies its own name and headers, so the annotation names none.
     */
    @Multipart
    @POST("post_file")
    Call<ResponseBody> postFile(
        @Part MultipartBody.Part sourceFile
    );
}
