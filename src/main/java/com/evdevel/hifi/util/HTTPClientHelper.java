package com.evdevel.hifi.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.isseiaoki.simplecropview.util.Utils;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.persistence.SharedPreferenceHelper;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Every request builds a new default client and closes it when done. Failures are turned into a
 * null return (or a sentinel string) rather than an exception, and the response is closed in
 * finally.
 */
public class HTTPClientHelper {

    /**
     * @param url This is the first parameters that is required.
     * @return Returns a response text from the server in a String format.
     */
    public static String getGetResponse(String url) {
        // This is still null if execute throws, which is why finally checks it before closing.
        CloseableHttpResponse response = null;
        String jsonData;
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(url);

            response = httpclient.execute(httpGet);

            HttpEntity entity = response.getEntity();

            // Get the response
            jsonData = EntityUtils.toString(entity);

            //Trim the string to remove spaces at the start and end.
            jsonData = jsonData.trim();

            //Ensure that entity is fully consumed.
            EntityUtils.consume(entity);

        } catch (IOException e) {

            // The finally block still runs after this return and closes the response.
            return null;
        } catch (Exception e) {

            return null;
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Both catch blocks return, so jsonData is always assigned when this line is reached.
        return jsonData;
    }

    /**
     * @param url            This is the first parameters that is required.
     * @param nameValuePairs This is a list of Name Value Pair.
     * @return Returns a response text from the server in a String format.
     */
    public static String getNamePairResponse(String url, List<NameValuePair> nameValuePairs) {
        CloseableHttpResponse response = null;
        String jsonData = null;
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            // No charset is passed to the form entity below, so the library's default encoding is
            // used for the pair values.
            HttpPost httpPost = new HttpPost(url);

            //Add name value pair
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            //Execute
            response = httpclient.execute(httpPost);

            //Get entity
            HttpEntity entity = response.getEntity();

            //Get the response
            jsonData = EntityUtils.toString(entity);

            //Trim the string to remove spaces at the start and end.
            jsonData = jsonData.trim();

            //Ensure that entity is fully consumed.
            EntityUtils.consume(entity);


        } catch (IOException e) {
            // Any failure, including a body that cannot be read, ends in a null return.
            e.printStackTrace();
            jsonData = null;
        } catch (Exception e) {
            e.printStackTrace();
            jsonData = null;
        } finally {
            //If response is not empty, close response
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    // A failure to close is printed and does not change the returned text.
                    e.printStackTrace();
                }
            }
        }

        return jsonData;
    }

    /**
     * @param url           This is the first parameters that is required.
     * @param entityBuilder This is an entity builder.
     * @return Returns a response text from the server in a String format.
     */
    public static String getMultiPartResponse(String url, MultipartEntityBuilder entityBuilder) {


        //Initialize Closeable response
        CloseableHttpResponse response = null;

        String jsonData = null;

        // build() runs inside the try, so a builder failure also leads to null instead of an
        // exception.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

            //Post http client
            HttpPost httpPost = new HttpPost(url);

            //Build entityBuilder, add entityBuilder to post, and execute
            HttpEntity multipart = entityBuilder.build();

            httpPost.setEntity(multipart);

            //Execute http client
            response = httpclient.execute(httpPost);

            //Get the trimmed response
            HttpEntity resEntity = response.getEntity();
            jsonData = EntityUtils.toString(resEntity).trim();

            EntityUtils.consume(resEntity);


        } catch (Exception e) {
            // Any exception, including one from build(), ends in a null return.
            e.printStackTrace();
            jsonData = null;
        } finally {
            try {
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jsonData;
    }

    /**
     * @param url            This is the first parameters that is required.
     * @param nameValuePairs This is a list of Name Value Pair.
     * @return Returns a response text from the server in a String format, "NO_INTERNET" if the host is unknown.
     */
    public static String getNamePairExceptionResponse(String url, List<NameValuePair> nameValuePairs) {
        // Callers must check for the "NO_INTERNET" sentinel before treating the result as JSON.
        CloseableHttpResponse response = null;
        String jsonData = null;
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

            HttpPost httpPost = new HttpPost(url);

            // Add name value pairs and request body to post
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            response = httpclient.execute(httpPost);

            HttpEntity entity = response.getEntity();

            jsonData = EntityUtils.toString(entity);

            jsonData = jsonData.trim();

            EntityUtils.consume(entity);

        } catch (UnknownHostException e) {
            // Only a host lookup failure maps to the sentinel. Timeouts and other errors fall
            // through to null. This catch has to stay before the general one, or the compiler
            // rejects the later one as unreachable.
            jsonData = "NO_INTERNET";
        } catch (Exception ignored) {
            jsonData = null;
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException ignored) {
                }
            }
        }
        return jsonData;
    }

    /**
     * Gets converted bitmap to Byte array using jpeg and quality 80%
     *
     * @param bitmapImage is a bitmap image
     * @return ByteArrayBody
     */
    private static ByteArrayBody getBitmapToByteArrayBody(Bitmap bitmapImage) {
        // The result is null for a null bitmap or a failed compression. Callers then leave out the
        // attachment part.
        ByteArrayBody babAttach = null;
        if (bitmapImage != null) {
            BitmapFactory.Options attachOptions = new BitmapFactory.Options();
            attachOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                //Compresses The Image Before Sending It
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The image is sent as JPEG at quality 80, and JPEG output carries no
                // transparency.
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] imageBytes = baos.toByteArray();
                // Every attachment goes out under the same file name.
                babAttach = new ByteArrayBody(imageBytes, "image.jpg");
            } catch (Exception ignored) {
            }
        }

        return babAttach;
    }

    /**
     * Returns "0" if repeat is null, else repeat
     */
    private static String getRepeat(String repeat) {
        // A missing repeat value is sent as "0", so the "repeat" part is always present, unlike
        // "expiry".
        if (repeat == null) {
            return "0";
        }
        return repeat;
    }

    /**
     * Gets the Multi-part Entity for adding message
     *
     * @param context           is the context of the case
     * @param createMessage     is the object containing the necessary details
     * @param calculatedImgSize is the calculated size used to set the image to bitmap
     * @return MultipartEntityBuilder
     */
    public static MultipartEntityBuilder getMultipartEntity(Context context, CreateMessage createMessage, String calculatedImgSize) throws Exception {
        // The free-text fields (post and location) are encoded as UTF-8. Coordinates, ids and
        // condition use the multipart content type. A null value in any of these fields makes its
        // StringBody constructor throw, and that reaches the caller.
        Charset mChars = Charset.forName("UTF-8");
        StringBody postStringBody = new StringBody(createMessage.getmSaySomething(), mChars);
        StringBody latStringBody = new StringBody(createMessage.getmLat(), ContentType.MULTIPART_FORM_DATA);
        StringBody lngStringBody = new StringBody(createMessage.getmLng(), ContentType.MULTIPART_FORM_DATA);
        StringBody locationStringBody = new StringBody(createMessage.getmAddress(), mChars);
        StringBody usrStringBody = new StringBody(createMessage.getmHfId(), ContentType.MULTIPART_FORM_DATA);
        StringBody conditionStringBody = new StringBody(createMessage.getmCondition(), ContentType.MULTIPART_FORM_DATA);
        // digits_id comes from shared preferences under the key "DIGITSID", not from the message.
        StringBody digitStringBody = new StringBody(SharedPreferenceHelper.getStringText(context, "DIGITSID"), ContentType.MULTIPART_FORM_DATA);
        StringBody repeatStringBody = new StringBody(getRepeat(createMessage.getmRepeat()), ContentType.MULTIPART_FORM_DATA);
        StringBody expiryStringBody = null;

        // Expiry is optional and is only added as a part when a date/time is set.
        if (createMessage.getmDateTime() != null) {
            expiryStringBody = new StringBody(createMessage.getmDateTime(), ContentType.MULTIPART_FORM_DATA);
        }

        //Get the bitmap image
        Bitmap bitmapImage = getImageBitmap(createMessage.getmUri(), calculatedImgSize, context);
        //Attach the bitmap image to a bytearray body
        ByteArrayBody babAttach = getBitmapToByteArrayBody(bitmapImage);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // BROWSER_COMPATIBLE mode keeps per-part headers minimal. The charset given to each
        // StringBody still governs how its text is turned into bytes.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("post", postStringBody);
        builder.addPart("lat", latStringBody);
        builder.addPart("lng", lngStringBody);
        builder.addPart("location", locationStringBody);
        builder.addPart("hf_userids", usrStringBody);
        builder.addPart("condition", conditionStringBody);
        builder.addPart("repeat", repeatStringBody);
        if (expiryStringBody != null) {
            builder.addPart("expiry", expiryStringBody);
        }
        builder.addPart("digits_id", digitStringBody);

        // The attachment is left out when there is no uri or the image could not be decoded or
        // compressed.
        if (babAttach != null) {
            builder.addPart("attachment", babAttach);
        }

        return builder;
    }

    /**
     * Gets the Multi-part Public Entity
     *
     * @param context                      is the context of the case
     * @param createMessage                is the object containing the necessary details
     * @param calculatedImgSize            is the calculated size used to set the image to bitmap
     * @return MultipartEntityBuilder
     */
    public static MultipartEntityBuilder getMultipartEntityPublic(Context context, CreateMessage createMessage, String calculatedImgSize) throws Exception {

        // This public variant sends no hf_userids, repeat or expiry parts. Otherwise it uses the
        // same fields and encodings as getMultipartEntity.
        Charset mChars = Charset.forName("UTF-8");
        StringBody postStringBody = new StringBody(createMessage.getmSaySomething(), mChars);
        StringBody latStringBody = new StringBody(createMessage.getmLat(), ContentType.MULTIPART_FORM_DATA);
        StringBody lngStringBody = new StringBody(createMessage.getmLng(), ContentType.MULTIPART_FORM_DATA);
        StringBody locationStringBody = new StringBody(createMessage.getmAddress(), mChars);
        StringBody conditionStringBody = new StringBody(createMessage.getmCondition(), ContentType.MULTIPART_FORM_DATA);
        StringBody digitStringBody = new StringBody(SharedPreferenceHelper.getStringText(context, "DIGITSID"), ContentType.MULTIPART_FORM_DATA);

        //Get the bitmap image
        Bitmap bitmapImage = getImageBitmap(createMessage.getmUri(), calculatedImgSize, context);

        //Attach the bitmap image to a bytearray body
        ByteArrayBody babAttach = getBitmapToByteArrayBody(bitmapImage);

        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        builder.addPart("condition", conditionStringBody);
        builder.addPart("digits_id", digitStringBody);
        builder.addPart("location", locationStringBody);
        builder.addPart("post", postStringBody);
        builder.addPart("lat", latStringBody);
        builder.addPart("lng", lngStringBody);

        if (babAttach != null) {
            builder.addPart("attachment", babAttach);
        }

        return builder;
    }

    /**
     * Gets the bitmap form the given uri
     * @param uri Is the image uri
     * @param calculatedImgSize Is the size of the image
     * @param context Is the context used to decode the image
     * @return Bitmap
     */
    private static Bitmap getImageBitmap(String uri, String calculatedImgSize, Context context) {
        Bitmap bitmap = null;
        // A null uri skips decoding and yields no attachment.
        if (uri != null) {
            Uri uriLink = Uri.parse(uri);
            int maxSize = Utils.getMaxSize();
            // Integer.valueOf throws on a null or non-numeric size, and that propagates out of the
            // entity builders. The size is capped at the library maximum, so 4000 with a maximum
            // of 2048 requests 2048.
            int requestSize = Math.min(Integer.valueOf(calculatedImgSize), maxSize);
            bitmap = Utils.decodeSampledBitmapFromUri(context, uriLink, requestSize);
        }


        return bitmap;
    }
}
