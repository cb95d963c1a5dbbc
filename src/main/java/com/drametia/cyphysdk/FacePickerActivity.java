/*
 * Lets the user take or pick a photo, frame it by touch, then has two cloud calls check the
 * cropped face before handing it back to the caller by local broadcast. onCreate reads host, token
 * and expiry from the starting intent and registers two local receivers. The camera and gallery
 * results arrive in onActivityResult, which loads a rotated bitmap into selectedImage and fits it
 * to imageView. confirm crops and base64-encodes that bitmap and builds two tasks: nextBlock posts
 * to detectFace and, when it passes, runs checkBlock, which posts to recogFace and on success
 * broadcasts the image and finishes. When the token is missing or close to expiry, confirm asks
 * for one, and gotTokenReceiver starts nextBlock later; errorMessage is set by each task's
 * background work and is read and cleared in its onPostExecute.
 */
package com.drametia.cyphysdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacePickerActivity extends AppCompatActivity {

    /** Request code on taking a photo */
    private static final int CAMERA_REQUEST = 1888;
    /** Request code on picking a photo */
    private static final int PICK_IMAGE = 1999;
    /** Request code on picking a photo */
    private static final int GET_CONTENT = 2000;
    /** image URI to process */
    private Uri imageUri;
    /** Photo image manager class to handle image */
    private PhotoManager photoManager;
    /** Permission manager class to check OS permissions */
    private PermissionManager permissionManager;
    /** imageView : subject view */
    private ImageView imageView;
    /** imageFrame : icon view */
    private ImageView imageFrame;
    /** current image */
    private Bitmap selectedImage;
    /** CYPHY Cloud host and port */
    public String host = null;
    /** JWT Token to use Cyphy Cloud */
    public String token = null;
    /** JWT Token expire */
    public Date tokenExpire = null;
    /** Set this when Cyphy Cloud returns error */
    private String errorMessage = null;
    /** Camera icon */
    private Button btnCamera;
    /** Gallery icon */
    private Button btnGallery;
    /** Confirm button */
    private Button btnOk;
    /** Cancel button */
    private Button btnCancel;
    /** wait animation instance*/
    final CyphyWaitView waitView = new CyphyWaitView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_picker);

        photoManager = new PhotoManager(this);
        imageView = (ImageView) findViewById(R.id.photo);
        // MATRIX scale type draws the image through the view's image matrix instead of fitting it,
        // which lets the touch handling below scale and move it.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(photoManager); // This is for Scale and Move action
        imageFrame = (ImageView) findViewById(R.id.imageView);

        btnCamera = (Button) findViewById(R.id.btn_camera);
        btnCamera.setOnClickListener(v -> takePhoto());

        btnGallery = (Button) findViewById(R.id.btn_gallery);
        btnGallery.setOnClickListener(v -> pickPhoto());

        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(v -> confirm());


        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> cancelClose());

        permissionManager = new PermissionManager(this);
        // Permissions are requested once here; takePhoto and pickPhoto only test hasPermission and
        // show a dialog when it is missing.
        permissionManager.checkPermission();

        //// retain params
        Intent callerIntent = getIntent();
        // Each of these is null when the caller did not pass it; a null token or expiry makes
        // confirm ask for a token before uploading.
        host = callerIntent.getStringExtra("host");
        token = callerIntent.getStringExtra("token");
        tokenExpire = (Date)callerIntent.getSerializableExtra("tokenExpire");

        // "CyphyGotToken" supplies a fresh token and resumes a waiting upload, and "CyphyError"
        // shows a message from the host app; both are unregistered in onDestroy on the same
        // application context.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(gotTokenReceiver,new IntentFilter("CyphyGotToken"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(gotCyphyError,new IntentFilter("CyphyError"));
    }

    /** prevent button bouncing */
    private void disableButton() {
        btnCancel.setEnabled(false);
        btnGallery.setEnabled(false);
        btnCamera.setEnabled(false);
        btnOk.setEnabled(false);
        // Every 2000 ms the check below runs again: while waitView is showing it calls
        // disableButton, which schedules the next check, so buttons return only after the wait
        // view closes. For a 5 s request, the checks at 2 s and 4 s find it showing and the one at
        // 6 s re-enables all four.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (waitView.isShowing()) {
                    disableButton();
                } else {
                    btnCancel.setEnabled(true);
                    btnGallery.setEnabled(true);
                    btnCamera.setEnabled(true);
                    btnOk.setEnabled(true);
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters on the same application context the receivers were registered on in
        // onCreate.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(gotTokenReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(gotCyphyError);
    }

    /**
     * Take photo on camera
     */
    private void takePhoto() {
        disableButton();
        // Without permission only the dialog is shown; the buttons still come back after the 2 s
        // check.
        if (permissionManager.hasPermission()) {
            ContentValues values = new ContentValues();
            // The camera writes the full-size photo to this new MediaStore entry; the entry is
            // deleted again once the bitmap has been loaded, or when the user backs out.
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera saves the full image at imageUri, so onActivityResult
            // reads the photo from there rather than from the returned intent.
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intentCamera, CAMERA_REQUEST);
        } else {
            CyphyDialogView customDialogView = new CyphyDialogView("このアプリにカメラとストレージの権限を付与してください");
            customDialogView.show(getSupportFragmentManager(), "1");
        }
    }

    /**
     * Pick photo on gallery
     */
    private void pickPhoto() {
        disableButton();
        if (permissionManager.hasPermission()) {
            final String[] mimetypes = { "image/jpeg", "image/png" }; // Types of files
            final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            try {
                // If no chooser can be started the error is only logged and the buttons return
                // after 2 s.
                startActivityForResult(Intent.createChooser(galleryIntent, "Select a image"), GET_CONTENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            CyphyDialogView customDialogView = new CyphyDialogView("このアプリにカメラとストレージの権限を付与してください");
            customDialogView.show(getSupportFragmentManager(), "1");
        }

    }

    /**
     * Confirm taken photo
     */
    private void confirm() {
        disableButton();
        Bitmap faceImage;
        // With no loaded photo, or when cropping throws, a dialog is shown and nothing is sent.
        if (selectedImage != null) {
            try {
                // selectedImage keeps the uncropped bitmap, so a confirm again crops it anew and a
                // failed check shows it again; faceImage holds the cropped result that is uploaded.
                // Cropping uses the current scale and move state of imageView set by touches
                // through photoManager.
                faceImage = photoManager.scaleImage(selectedImage, imageView);
            } catch (Exception e) {
                e.printStackTrace();
                CyphyDialogView customDialogView = new CyphyDialogView("画像の切り取りに失敗しました。お手数ですが、一旦キャンセルして、やりなおしてください。");
                customDialogView.show(getSupportFragmentManager(), "1");
                return;
            }
        } else {
            CyphyDialogView customDialogView = new CyphyDialogView("顔写真を撮影してください");
            customDialogView.show(getSupportFragmentManager(), "1");
            return;
        }

        // The same base64 string is the request body for both checks and the image broadcast on
        // success.
        String base64Image = PhotoManager.getEncodedString(faceImage);
        JSONObject requestMessage = new JSONObject();
        try {
            // The request body has the shape {"data":{"image":"<base64>"}}.
            JSONObject params = new JSONObject();
            params.put("image", base64Image);
            requestMessage.put("data", params);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        // check image by detect face
        nextBlock = new CyphyHttpRequestTask(requestMessage.toString()) {

            @Override
            protected void onPreExecute() {
                // The wait view shown here keeps disableButton from turning the buttons back on
                // until onPostExecute closes it.
                waitView.show(FacePickerActivity.this);
            }
            @Override
            protected void doInBackground() {
                try {
                    URL url = new URL("https://"+ host + "/api/v1/cloud/detectFace");
                    HttpURLConnection con = (HttpURLConnection)url.openConnection();
                    con.setConnectTimeout(20000);
                    con.setReadTimeout(20000);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Authorization", token);
                    con.setRequestProperty("Content-Type", "application/json");
                    try {
                        con.setDoOutput(true);
                        // A chunk length of 0 selects the default chunk size, so the body is
                        // streamed without a known Content-Length.
                        con.setChunkedStreamingMode(0);
                        OutputStream os = new BufferedOutputStream(con.getOutputStream());
                        OutputStreamWriter osw = new OutputStreamWriter(os);
                        // The writer has no explicit charset, so the platform default encoding is
                        // used for the JSON text.
                        osw.write(postData);
                        osw.flush();
                        osw.close();

                        InputStream is = new BufferedInputStream(con.getInputStream());
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();

                        String line = null;
                        // readLine drops line breaks, which leaves the joined JSON text parseable.
                        while((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        try {
                            JSONObject obj = new JSONObject(sb.toString());

                            // A status other than 0 is reported as a server error; only status 0
                            // goes on to inspect the faces array.
                            if(obj.getInt("status") == 0) {
                                JSONObject data=obj.getJSONObject("data");
                                JSONArray faces= data.getJSONArray("faces");
                                // Exactly one face must be found; zero and more than one each get
                                // their own message.
                                if(faces.length() == 0){
                                    errorMessage = "画像から顔が検出されませんでした";
                                }else if(faces.length() > 1){
                                    errorMessage = "画像から複数の顔が検出されました";
                                }else{
                                    JSONObject result=faces.getJSONObject(0);
                                    double pitch = result.getDouble("pitch");
                                    double roll = result.getDouble("roll");
                                    double yaw = result.getDouble("yaw");
                                    int posx0 = result.getInt("posx0");
                                    int posx1 = result.getInt("posx1");
                                    int glasses = result.getInt("glasses");
                                    int respirator = result.getInt("respirator");

                                    System.out.println("pitch:"+pitch+" roll:"+roll+" yaw:"+yaw+" posx0:"+posx0+" posx0:"+posx1);

                                    // The checks run in order and only the first failure sets
                                    // errorMessage: angle, then face width, then mask, then
                                    // sunglasses. For pitch 12, roll 4, yaw -11 the angle check
                                    // fails because yaw is below -10, and width is never checked.
                                    // If all pass, errorMessage stays null.
                                    if(pitch > 15. || pitch < -15. ||
                                            roll > 10. || roll < -10. ||
                                            yaw > 10. || yaw < -10. ){
                                        errorMessage = "顔の角度が適切ではありません。別の写真を選択してください。";
                                    }else if(posx1 - posx0 < 320){
                                        errorMessage = "顔のエリアが狭いです。拡大するか別の写真を選択してください。";
                                    }else if(respirator != 0){
                                        errorMessage = "マスクを着用した顔写真は登録できません。";
                                    }else if(glasses == 2){
                                        errorMessage = "サングラスを着用した顔写真は登録できません。";
                                    }
                                }
                            } else {
                                errorMessage = "申し訳ございません。サーバーエラーです。";
                                System.out.println("detectFace status=" + obj.getInt("status"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = "申し訳ございません。サーバーエラーです。";
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        errorMessage = "通信できませんした";
                    } finally {
                        con.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "通信できませんした";
                }
            }

            @Override
            protected void onPostExecute() {
                // On failure both tasks are replaced by no-argument tasks, so a later token
                // broadcast cannot rerun this upload, and the image is refitted so the user can
                // frame it again. On success the recogFace check starts. Either way errorMessage
                // is cleared for the next run.
                waitView.close();
                if (errorMessage != null) {
                    System.out.println("Error on detectFace: "+errorMessage);
                    nextBlock = new CyphyHttpRequestTask();
                    checkBlock = new CyphyHttpRequestTask();
                    CyphyDialogView customDialogView = new CyphyDialogView(errorMessage);
                    customDialogView.show(getSupportFragmentManager(), "1");
                    photoManager.resetImageToFit(selectedImage, imageView);
                } else {
                    checkBlock.execute();
                }

                errorMessage = null;
            }
        };

        // check image by detect recogFace
        checkBlock = new CyphyHttpRequestTask(requestMessage.toString()) {

            @Override
            protected void onPreExecute() {
                waitView.show(FacePickerActivity.this);
            }

            @Override
            protected void doInBackground() {
                try {
                    // Same request body and headers as detectFace; only the endpoint and response
                    // handling differ.
                    URL url = new URL("https://"+ host + "/api/v1/cloud/recogFace");
                    HttpURLConnection con = (HttpURLConnection)url.openConnection();
                    con.setConnectTimeout(20000);
                    con.setReadTimeout(20000);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Authorization", token);
                    con.setRequestProperty("Content-Type", "application/json");
                    try {
                        con.setDoOutput(true);
                        con.setChunkedStreamingMode(0);
                        OutputStream os = new BufferedOutputStream(con.getOutputStream());
                        OutputStreamWriter osw = new OutputStreamWriter(os);
                        osw.write(postData);
                        osw.flush();
                        osw.close();

                        InputStream is = new BufferedInputStream(con.getInputStream());
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        StringBuilder sb = new StringBuilder();

                        String line = null;
                        while((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        try {
                            JSONObject obj = new JSONObject(sb.toString());

                            if(obj.getInt("status") == 0) {
                                JSONObject data=obj.getJSONObject("data");
                                JSONObject recogFace = data.getJSONObject("recogFace");
                                String foundCyphyId = recogFace.getString("cyphyId");
                                // A non-empty cyphyId means the face matches an existing
                                // registration and is rejected; an empty one passes, while a
                                // missing recogFace or cyphyId throws and is reported as a server
                                // error.
                                if(!foundCyphyId.isEmpty()){
                                    errorMessage ="この顔写真は、別の端末から登録されています。";
                                }
                            } else {
                                errorMessage = "申し訳ございません。サーバーエラーです。";
                                System.out.println("recogFace status="+obj.getInt("status"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = "申し訳ございません。サーバーエラーです。";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "通信できませんした";
                    } finally {
                        con.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "通信できませんした";
                }
            }

            @Override
            protected void onPostExecute() {
                waitView.close();
                if (errorMessage != null) {
                    System.out.println("Error on recogFace: "+errorMessage);
                    nextBlock = new CyphyHttpRequestTask();
                    checkBlock = new CyphyHttpRequestTask();
                    CyphyDialogView customDialogView = new CyphyDialogView(errorMessage);
                    customDialogView.show(getSupportFragmentManager(), "1");
                    photoManager.resetImageToFit(selectedImage, imageView);
                } else {
                    // Success: both tasks are replaced, the result broadcast carries status 0, the
                    // base64 image and an empty errorString, and the activity closes.
                    nextBlock = new CyphyHttpRequestTask();
                    checkBlock = new CyphyHttpRequestTask();
                    Intent intent = new Intent("CyphySelectedFaceImage");
                    intent.putExtra("status", 0);
                    intent.putExtra("image", base64Image);
                    intent.putExtra("errorString", "");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    finish();
                }
                errorMessage = null;
            }
        };

        // An error left by gotCyphyError is cleared so the checks below start without it.
        errorMessage = null;
        // For an expiry 45 s ahead the difference is 45000 ms, below 60000, so tokenExpire becomes
        // null and a new token is requested below.
        if (tokenExpire != null) {
            if ((tokenExpire.getTime() - ((new Date()).getTime())) < 60000) { // 60*1000(msec)
                tokenExpire = null;
            }
        }
        if (token == null || tokenExpire == null) {
            // The host app is expected to answer on "CyphyGotToken"; gotTokenReceiver then runs
            // nextBlock, so the upload resumes without another tap.
            Intent intent = new Intent("CyphyGetToken");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);}
        else{
            nextBlock.execute();
        }
    }

    /**
     * Assigned by confirm and replaced after a check finishes or on cancel; they are null only
     * before the first confirm.
     */
    private CyphyHttpRequestTask nextBlock = null;
    private CyphyHttpRequestTask checkBlock = null;

    /** BroadcastReceiver notify when a token was acquired from Cyphy Cloud */
    private BroadcastReceiver gotTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            token = intent.getStringExtra("token");
            // The expiry is read from the "expire" extra here, not from "tokenExpire" as in the
            // starting intent.
            tokenExpire = (Date)intent.getSerializableExtra("expire");

            // Runs whatever nextBlock currently holds, which is the pending detectFace check when
            // confirm asked for the token.
            if (nextBlock != null) nextBlock.execute();
        }
    };

    /**
     * Cancel
     */
    private void cancelClose() {
        disableButton();
        // The pending tasks are replaced so a token arriving after cancel cannot start an upload.
        nextBlock = new CyphyHttpRequestTask();
        checkBlock = new CyphyHttpRequestTask();
        Intent intent = new Intent("CyphySelectedFaceImage");
        // Status -1 with an empty image and errorString tells the caller that no face was chosen.
        intent.putExtra("status", -1);
        intent.putExtra("image", "");
        intent.putExtra("errorString", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Override function to process image file
     * Resize the given image for display
     *
     * @param requestCode request code
     * @param resultCode result code
     * @param data image file data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code is RESULT_OK only if the user selects an Image
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            try {
                System.out.println("imageUri:"+imageUri.toString());
                selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                InputStream iStream = getContentResolver().openInputStream(imageUri);
                selectedImage = photoManager.rotateImage(iStream, selectedImage);
                iStream.close();

                photoManager.resetImageToFit(selectedImage, imageView);
                getContentResolver().delete(imageUri,null,null);
                Resources res = getResources();
                // The frame overlay switches to the face_edit drawable once an image is shown.
                imageFrame.setImageDrawable(res.getDrawable(R.drawable.face_edit));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == CAMERA_REQUEST && imageUri != null) {
            // Backed out of the camera: its empty entry is deleted.
            getContentResolver().delete(imageUri,null,null);
        }

        // Reads a file path from the DATA column of the picked entry and decodes that file; the
        // fit and overlay change are posted to run 100 ms later.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            // Declared locally, so the imageUri field set by takePhoto is left unchanged.
            final Uri imageUri = data.getData();
            System.out.println("picked " + imageUri.toString());

            //--Get image path from media database

            final String[] imageProjection = {MediaStore.Images.Media.DATA};
            if (imageUri != null) {

                final Cursor cursor = getContentResolver().query(imageUri, imageProjection, null, null, null);

                if (cursor != null) {

                    // Only the first row of the cursor is read.
                    cursor.moveToFirst();

                    selectedImage = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex(imageProjection[0])));
                    cursor.close();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            photoManager.resetImageToFit(selectedImage, imageView);
                            Resources res = getResources();
                            imageFrame.setImageDrawable(res.getDrawable(R.drawable.face_edit));
                        }
                    }, 100);

                }
            }
        }

        // Loads and rotates the picked image the same way as the camera branch, but the source Uri
        // belongs to the provider and is not deleted; only IOException is caught here.
        if (requestCode == GET_CONTENT && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            final Uri imageUri = data.getData();
            try {
                selectedImage = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                InputStream iStream = getContentResolver().openInputStream(imageUri);
                selectedImage = photoManager.rotateImage(iStream, selectedImage);
                iStream.close();

                Handler handler = new Handler();
                // The fit and overlay change are posted to run 100 ms later instead of running at
                // once.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        photoManager.resetImageToFit(selectedImage, imageView);
                        Resources res = getResources();
                        imageFrame.setImageDrawable(res.getDrawable(R.drawable.face_edit));
                    }
                }, 100);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Shows any error the host app broadcasts; the message also stays in errorMessage until a
     * running check's onPostExecute or the next confirm clears it.
     */
    private BroadcastReceiver gotCyphyError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            errorMessage = intent.getStringExtra("message");
            // The dialog is shown whatever check is running, and the message stays in errorMessage
            // until cleared.
            CyphyDialogView customDialogView =new CyphyDialogView(errorMessage);
            customDialogView.show(getSupportFragmentManager(), "1");
        }
    };


}
