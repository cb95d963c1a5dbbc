/*
 * Keeps one face photo and the server person id tied to it in a small JSON file in the app's files
 * directory, and calls a cloud HTTPS API to register, update, delete and read custom data for that
 * person. Each public operation puts its request steps in nextBlock, checkBlock and
 * tokenErrorBlock. It then runs nextBlock at once if the stored token is fresh, or broadcasts a
 * token request. getTokenReceiver fetches a token and broadcasts it back, and gotTokenReceiver
 * stores it and resumes nextBlock. A face image must be loaded first, from the file or the picker
 * broadcast.
 */
package com.drametia.cyphysdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session state here (token, face, id, pending steps, error text) is plain mutable fields with no
 * locking. Starting an operation while another is pending overwrites the earlier one's steps, so
 * run operations one at a time.
 */
public class CyphyAccessManager {
    private String host;
    private Context context;
    /**
     * Sent as-is in the Authorization header. It is set from a getToken reply, copied again from
     * the CyphyGotToken broadcast, and nulled before each fetch.
     */
    private String token;
    /**
     * Null means no usable token. An expiry less than 60 seconds away is nulled before a request,
     * which forces a new fetch.
     */
    private Date tokenExpire;
    /**
     * Image text received from the picker broadcast and stored under "image" in the file, then
     * sent unchanged to recogFace and to addPerson or updatePerson. Null means no face, and
     * loadCustomData and registerFace then fail at once.
     */
    private String faceImage;
    private String appId;
    /**
     * Server person id; null means the face is not registered. Empty strings read from the file or
     * server become null, and request bodies send an empty string in place of null.
     */
    private String cyphyId;
    /**
     * Shared by every task: a failing step sets it and the same step reads it to choose the error
     * path. A value left set would make the next step look failed, which is why steps clear it
     * when done.
     */
    private String errorMessage;
    /**
     * Custom data decoded from the last getCustom reply, or an empty object after a successful
     * delete. It starts null, so loading for an unregistered face before any earlier load reports
     * success with null.
     */
    private JSONObject userMap;
    /**
     * First step of the pending operation. gotTokenReceiver runs it once a token arrives, so it
     * must be assigned before CyphyGetToken is broadcast; finished operations swap in a plain
     * task.
     */
    private CyphyHttpRequestTask nextBlock;
    /**
     * Second step; only registerFace gives it a body, and its first step fills postData before
     * running it.
     */
    private CyphyHttpRequestTask checkBlock;
    /**
     * Run by getTokenReceiver when the token fetch fails, so the pending operation's callback
     * still hears about the failure.
     */
    private CyphyHttpRequestTask tokenErrorBlock;
    
    /**
     * Private so every instance has the host, app id and context that the endpoints, file path and
     * receivers need.
     */
    private CyphyAccessManager() {};
    
    /**
     * The three receivers are registered on the LocalBroadcastManager of the given context and
     * keep this instance reachable through their inner class references. It lives as long as the
     * app, so it keeps the application context rather than the activity it was created from.
     */
    public CyphyAccessManager(String _host, String _appId, Context _context) {
        context = _context.getApplicationContext();
        host = _host;
        appId = _appId;

        // The picker result, the token request and the token reply each arrive as local broadcasts
        // with these action names, so all three receivers must be registered before any operation
        // starts.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                facePickerReceiver,
                new IntentFilter("CyphySelectedFaceImage")
        );
        LocalBroadcastManager.getInstance(context).registerReceiver(
                getTokenReceiver,
                new IntentFilter("CyphyGetToken")
        );
        LocalBroadcastManager.getInstance(context).registerReceiver(
                gotTokenReceiver,
                new IntentFilter("CyphyGotToken")
        );
    }

    /**
     * Reloads face state from cyphy-gate.json and returns the stored image, or null. Both fields
     * are cleared first, so a missing file, bad JSON or empty image leaves no face loaded.
     * Example: {"cyphyId":"","image":"abc"} gives cyphyId null and returns "abc"; {"cyphyId":"7"}
     * keeps cyphyId "7" but returns null with faceImage null.
     */
    public String checkFaceImage() {
        String preferencePath = context.getFilesDir() + "/cyphy-gate.json";

        cyphyId = null;
        faceImage = null;

        File preferencePlist = new File(preferencePath);
        
        if (!preferencePlist.exists()) {
            return null;
        }
        
        try {
            FileInputStream fis = new FileInputStream(preferencePlist);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader reader = new BufferedReader(isr);
            
            StringBuilder data = new StringBuilder();
            String line;
            // JSONObject.toString escapes newlines inside strings, so joining lines without
            // separators keeps the text parseable.
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }
            reader.close();
            
            JSONObject json = new JSONObject(data.toString());
            
            if (json.has("cyphyId")) {
                cyphyId = json.getString("cyphyId");
                if (cyphyId.isEmpty()) {
                    cyphyId = null;
                }
            }
            
            // The image key is required; without it the method reports no face even when an id was
            // read.
            if (json.has("image")) {
                faceImage = json.getString("image");
                if (faceImage.isEmpty()) {
                    faceImage = null;
                    return null;
                }
            } else {
                return null;
            }
            
            if (cyphyId != null) {
                System.out.println("This face photo is registered as " + cyphyId);
            } else {
                System.out.println("This face photo is not registered");
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        return faceImage;
    }
    
    /**
     * Drops any pending operation by replacing all three steps with plain tasks, then opens
     * FacePickerActivity with the host, token and expiry as extras; tokenExpire goes as a
     * Serializable Date and may be null. This returns at once; an image is stored only when a
     * CyphySelectedFaceImage broadcast reaches facePickerReceiver.
     */
    public void selectFaceImage(Activity activity) {
        nextBlock = new CyphyHttpRequestTask();
        checkBlock = new CyphyHttpRequestTask();
        tokenErrorBlock = new CyphyHttpRequestTask();
        
        Intent intent = new Intent(activity, FacePickerActivity.class);
        intent.putExtra("host", host);
        intent.putExtra("token", token);
        intent.putExtra("tokenExpire", tokenExpire);
        activity.startActivity(intent);
    }
    
    /**
     * Fetches the custom data stored with the person and passes it to
     * callback.successBlock(userMap). Only the no-argument errorBlock is used, and it fires at
     * once when no face is loaded.
     */
    public void loadCustomData(final APICallback callback) {
        if (faceImage == null) {
            if (callback != null) {
                callback.errorBlock();
            }
            return;
        }
        
        JSONObject parms = new JSONObject();
        try {
            // An unregistered face still sends the request, with an empty id.
            parms.put("cyphyId", cyphyId==null ? "" : cyphyId);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        
        // STEP2
        nextBlock = new CyphyHttpRequestTask(parms.toString()) {
            @Override
            protected void doInBackground() {
                try {
                    URL endPoint = new URL("https://" + host + "/api/v1/cloud/getCustom");
                    HttpURLConnection http = (HttpURLConnection)endPoint.openConnection();
                    // 20000 ms bounds only connection setup; no read timeout is set, so a stalled
                    // reply can wait indefinitely.
                    http.setConnectTimeout(20000);
                    http.setRequestMethod("POST");
                    http.setRequestProperty("Authorization", token);
                    http.setRequestProperty("Content-Type", "application/json");

                    try {
                        http.setDoOutput(true);
                        // Chunk length 0 selects the default chunk size, so the body streams
                        // without a Content-Length header.
                        http.setChunkedStreamingMode(0);
                        OutputStream os = http.getOutputStream();
                        OutputStream bos = new BufferedOutputStream(os);
                        OutputStreamWriter writer = new OutputStreamWriter(bos);
                        writer.write(postData);
                        writer.flush();
                        writer.close();
                        
                        // getInputStream throws for HTTP error codes such as 401 or 500. That
                        // throw lands in the outer catch and reports a communication error rather
                        // than a server error.
                        InputStream is = new BufferedInputStream(http.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        
                        try {
                            JSONObject resObj = new JSONObject(result.toString());
                            // A non-zero status is an error for a registered face. An unregistered
                            // face has no custom data on the server, so it leaves userMap unchanged
                            // and the callback reports success with it.
                            if (resObj.getInt("status") == 0) {
                                String custom = resObj.getJSONObject("data").getString("custom");
                                // The custom field is Base64 text holding a JSON object, decoded
                                // with the same flag registerFace uses to encode it.
                                byte[] data = Base64.decode(custom, Base64.DEFAULT);
                                try {
                                    JSONObject jsObj = new JSONObject(new String(data));
                                    
                                    userMap = new JSONObject(jsObj.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // An empty but non-null message is enough to take the error
                                    // path below.
                                    errorMessage = "";
                                }
                            } else if (cyphyId != null) {
                                errorMessage = "申し訳ございません。サーバーエラーです。";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = "申し訳ございません。サーバーエラーです。";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "通信できませんした";
                    } finally {
                        http.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "通信できませんした";
                }
                
                // STEP3
                nextBlock = new CyphyHttpRequestTask();
                checkBlock = new CyphyHttpRequestTask();
                
                if (errorMessage != null) {
                    System.out.println("Error on loadCustomData: " + errorMessage);
                    if (callback != null) {
                        callback.errorBlock();
                    }
                } else {
                    if (callback != null) {
                        callback.successBlock(userMap);
                    }
                }
                // Cleared so the next call starts with no error, because errorMessage is shared
                // by every task.
                errorMessage = null;
            }
        };
        
        // Used only if getToken fails; its callback runs from onPostExecute rather than from
        // doInBackground.
        tokenErrorBlock = new CyphyHttpRequestTask() {
            @Override
            protected void onPostExecute() {
                if (callback != null) {
                    callback.errorBlock();
                }
            }
        };
        
        // A token with under 60 seconds left counts as expired. Example: an expiry 30 s away gives
        // 30000 < 60000, so a new token is fetched; 5 minutes away gives 300000 and the token is
        // used; a past expiry gives a negative difference and is refetched.
        if (tokenExpire != null && tokenExpire.getTime()-System.currentTimeMillis()<60000) {
            tokenExpire = null; // 期限切れ
        }
        
        // With a fresh token the request runs now. Otherwise getTokenReceiver fetches one and
        // gotTokenReceiver runs nextBlock afterwards.
        if (token != null && tokenExpire != null) {
            nextBlock.execute();
        } else {
            Intent intent = new Intent("CyphyGetToken");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
    
    /**
     * Registers the loaded face under kanaName with customData in two requests. recogFace first
     * checks whether the server already knows the face, then addPerson or updatePerson stores it,
     * and the resulting id is saved to the file. Errors use errorBlock(String), which fires at
     * once when no face is loaded.
     */
    public void registerFace(final String kanaName, final JSONObject customData, final APICallback callback) {
        if (faceImage == null) {
            if (callback != null) {
                callback.errorBlock("顔写真が未登録です");
            }
            return;
        }
        
        JSONObject parms = new JSONObject();
        try {
            JSONObject dataObj = new JSONObject();
            // recogFace receives only the image, wrapped as data.image.
            dataObj.put("image", faceImage);
            parms.put("data", dataObj);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // STEP2: 顔認証
        nextBlock = new CyphyHttpRequestTask(parms.toString()) {
            @Override
            protected void doInBackground() {
                System.out.println("顔認証を実行します");
                
                try {
                    URL endPoint = new URL("https://" + host + "/api/v1/cloud/recogFace");
                    HttpURLConnection http = (HttpURLConnection)endPoint.openConnection();
                    http.setConnectTimeout(20000);
                    http.setRequestMethod("POST");
                    http.setRequestProperty("Authorization", token);
                    http.setRequestProperty("Content-Type", "application/json");

                    try {
                        http.setDoOutput(true);
                        http.setChunkedStreamingMode(0);
                        OutputStream os = http.getOutputStream();
                        OutputStream bos = new BufferedOutputStream(os);
                        OutputStreamWriter writer = new OutputStreamWriter(bos);
                        writer.write(postData);
                        writer.flush(); // Don't forget to flush!
                        writer.close();
                        
                        InputStream is = new BufferedInputStream(http.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        
                        try {
                            JSONObject resObj = new JSONObject(result.toString());
                            if (resObj.getInt("status") == 0) {
                                JSONObject dataObj = resObj.getJSONObject("data");
                                JSONObject recogObj = dataObj.getJSONObject("recogFace");
                                String getCyphyId = recogObj.getString("cyphyId");
                                // An empty cyphyId from the server clears the local one, which
                                // switches the second step to addPerson; a recognised one is kept,
                                // so that person is updated.
                                if (getCyphyId.isEmpty()) {
                                    cyphyId = null;
                                } else {
                                    cyphyId = getCyphyId;
                                }
                                
                                JSONObject customObj;
                                try {
                                    // Copied through its text so the cyphyId added below leaves
                                    // the caller's object unchanged. A null customData throws
                                    // NullPointerException, which this catch does not take; the
                                    // outer catch turns it into the server-error message.
                                    customObj = new JSONObject(customData.toString());
                                    if (cyphyId != null) {
                                        System.out.println("This face photo is " + cyphyId);
                                        customObj.put("cyphyId", cyphyId);
                                    } else {
                                        System.out.println("顔は登録されていません");
                                        customObj.put("cyphyId", "");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }

                                // Base64.DEFAULT inserts line breaks, and loadCustomData decodes
                                // with the same flag. getBytes uses the platform default charset.
                                String custom = Base64.encodeToString(customObj.toString().getBytes(), Base64.DEFAULT);
                                
                                JSONObject addMap = new JSONObject();
                                try {
                                    // The same kanaName fills both name and kana.
                                    addMap.put("name", kanaName);
                                    addMap.put("kana", kanaName);
                                    addMap.put("custom", custom);
                                    addMap.put("image", faceImage);
                                    // The key is sent only for an update; a new person's body has
                                    // no cyphyId.
                                    if (cyphyId != null) {
                                        addMap.put("cyphyId", cyphyId);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // checkBlock is assigned before nextBlock runs, so setting
                                // postData here hands the body to the second step.
                                checkBlock.postData = addMap.toString();
                            } else {
                                errorMessage = "申し訳ございません。サーバーエラーです。";
                                System.out.println("recogFace status=" + resObj.getInt("status"));
                            }
                        } catch (Exception e) {
                            errorMessage = "申し訳ございません。サーバーエラーです。";
                            e.printStackTrace();
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "通信できませんした";
                    } finally {
                        http.disconnect();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "通信できませんした";
                }
            }
            
            @Override
            protected void onPostExecute() {
                // On failure the second step never runs and all three steps are reset. On success
                // checkBlock runs with the body set above.
                if (errorMessage != null) {
                    System.out.println("Error on recogFace: " + errorMessage);
                    nextBlock = new CyphyHttpRequestTask();
                    checkBlock = new CyphyHttpRequestTask();
                    tokenErrorBlock = new CyphyHttpRequestTask();
                    if (callback != null) {
                        callback.errorBlock(errorMessage);
                    }
                } else {
                    // STEP3: 顔情報登録・更新
                    checkBlock.execute();
                }
                // Clears the shared message once the callback has read it.
                errorMessage = null;
            }
        };
        
        // STEP3: 顔情報登録・更新
        checkBlock = new CyphyHttpRequestTask() {
            @Override
            protected void doInBackground() {
                try {
                    // cyphyId here is the value recogFace left. Example: recogFace returns an
                    // empty id, cyphyId becomes null, and the body goes to addPerson with no
                    // cyphyId key.
                    URL endPoint = new URL("https://" + host + "/api/v1/cloud/" + (cyphyId!=null ? "updatePerson" : "addPerson"));
                    HttpURLConnection http = (HttpURLConnection)endPoint.openConnection();
                    http.setUseCaches(false);
                    http.setConnectTimeout(20000);
                    http.setRequestProperty("Authorization", token);
                    http.setRequestMethod("POST");
                    http.setRequestProperty("Content-Type", "application/json");

                    try {
                        http.setDoOutput(true);
                        http.setChunkedStreamingMode(0);
                        OutputStream os = http.getOutputStream();
                        OutputStream bos = new BufferedOutputStream(os);
                        OutputStreamWriter writer = new OutputStreamWriter(bos);
                        writer.write(postData);
                        writer.flush(); // Don't forget to flush!
                        writer.close();
                        
                        InputStream is = new BufferedInputStream(http.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        
                        try {
                            JSONObject resObj = new JSONObject(result.toString());
                            if (resObj.getInt("status") == 0) {
                                // A reply with data replaces cyphyId with the server's id; without
                                // data the id from recogFace stays.
                                if (resObj.has("data")) {
                                    JSONObject dataObj = resObj.getJSONObject("data");
                                    cyphyId = dataObj.getString("cyphyId");
                                }
                            } else if (cyphyId != null) {
                                errorMessage = "顔情報更新に失敗しました";
                                System.out.println("updatePerson status=" + resObj.getInt("status"));
                            } else {
                                errorMessage = "顔情報登録に失敗しました";
                                System.out.println("addPersons status=" + resObj.getInt("status"));
                            }
                            
                        } catch (Exception e) {
                            errorMessage = "申し訳ございません。サーバーエラーです。";
                            e.printStackTrace();
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "通信できませんした";
                    } finally {
                        http.disconnect();
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = "通信できませんした";
                }
                
                // The file is rewritten only on success, with the new id and the same image, so a
                // later checkFaceImage sees the face as registered.
                if (errorMessage == null) {
                    String preferencePath = context.getFilesDir() + "/cyphy-gate.json";
                    JSONObject jsObj = new JSONObject();
                    try {
                        jsObj.put("cyphyId", cyphyId);
                        jsObj.put("image", faceImage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String data = jsObj.toString();
                    try {
                        File preferencePlist = new File(preferencePath);
                        // FileWriter without the append flag replaces the whole file.
                        FileWriter writer = new FileWriter(preferencePlist);
                        writer.append(data);
                        writer.flush();
                        writer.close();
                        
                        if (callback != null) {
                            callback.successBlock();
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("File Access Error: CyphyAccessManager couldn't write data on ~/Library/Preferences/.");
                        if (callback != null) {
                            callback.errorBlock("端末に保存できませんでした");
                        }
                    }
                } else {
                    // Only the log text depends on cyphyId.
                    if (cyphyId != null) {
                        System.out.println("Error on updatePerson: " + errorMessage);
                    } else {
                        System.out.println("Error on addPerson: " + errorMessage);
                    }
                    if (callback != null) {
                        callback.errorBlock(errorMessage);
                    }
                }
                
                // Reset so a later token broadcast cannot rerun this operation.
                errorMessage = null;
                nextBlock = new CyphyHttpRequestTask();
                checkBlock = new CyphyHttpRequestTask();
                tokenErrorBlock = new CyphyHttpRequestTask();
            }
        };
        
        // Reports a failed token fetch with a fixed message.
        tokenErrorBlock = new CyphyHttpRequestTask() {
            @Override
            protected void onPostExecute() {
                if (callback != null) {
                    callback.errorBlock("通信できませんでした");
                }
            }
        };
        
        // Same 60-second freshness rule as in loadCustomData.
        if (tokenExpire != null && tokenExpire.getTime()-System.currentTimeMillis()<60000) {
            tokenExpire = null; // 期限切れ
        }
        
        if (token != null && tokenExpire != null) {
            nextBlock.execute();
        } else {
            Intent intent = new Intent("CyphyGetToken");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
    
    /**
     * Deletes the person on the server when an id is known, then the local file; with no id it
     * only deletes the file. Local state is cleared only when File.delete returns true. A missing
     * file therefore reports errorBlock even after a successful server delete. All callbacks here
     * use the no-argument forms.
     */
    public void unregisterFace(final APICallback callback) {
        if (cyphyId != null) {
            JSONObject parms = new JSONObject();
            try {
                parms.put("cyphyId", cyphyId);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
    
            // STEP2: 顔情報削除
            nextBlock = new CyphyHttpRequestTask(parms.toString()) {
                @Override
                protected void doInBackground() {
                    try {
                        URL endPoint = new URL("https://" + host + "/api/v1/cloud/deletePerson");
                        HttpURLConnection http = (HttpURLConnection)endPoint.openConnection();
                        http.setUseCaches(false);
                        http.setConnectTimeout(20000);
                        http.setRequestProperty("Authorization", token);
                        http.setRequestMethod("POST");
                        http.setRequestProperty("Content-Type", "application/json");
    
                        try {
                            http.setDoOutput(true);
                            http.setChunkedStreamingMode(0);
                            OutputStream os = http.getOutputStream();
                            OutputStream bos = new BufferedOutputStream(os);
                            OutputStreamWriter writer = new OutputStreamWriter(bos);
                            writer.write(postData);
                            writer.flush(); // Don't forget to flush!
                            writer.close();
                            
                            InputStream is = new BufferedInputStream(http.getInputStream());
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder result = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                            
                            try {
                                JSONObject resObj = new JSONObject(result.toString());
                                // Any non-zero status is a failure; a zero status needs no data.
                                if (resObj.getInt("status") != 0) {
                                    errorMessage = "顔情報削除に失敗しました";
                                    System.out.println("deletePersons status=" + resObj.getInt("status"));
                                }
                            } catch (Exception e) {
                                errorMessage = "申し訳ございません。サーバーエラーです。";
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = "通信できませんした";
                        } finally {
                            http.disconnect();
                        }
    
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "通信できませんした";
                    }
                    
                    if (errorMessage != null) {
                        System.out.println("Error on deletePersons: " + errorMessage);
                        if (callback != null) {
                            callback.errorBlock();
                        }
                    } else {
                        String preferencePath = context.getFilesDir() + "/cyphy-gate.json";
                        File preferencePlist = new File(preferencePath);
                        
                        // delete returns false when the file is absent or cannot be removed. The
                        // face then stays loaded in memory and the caller gets errorBlock.
                        if (preferencePlist.delete()) {
                            userMap = new JSONObject();
                            cyphyId = null;
                            faceImage = null;
                            
                            if (callback != null) {
                                callback.successBlock();
                            }
                        } else {
                            if (callback != null) {
                                callback.errorBlock();
                            }
                        }
                    }
    
                    errorMessage = null;
                    nextBlock = new CyphyHttpRequestTask();
                    checkBlock = new CyphyHttpRequestTask();
                    tokenErrorBlock = new CyphyHttpRequestTask();
                }
            };
    
            tokenErrorBlock = new CyphyHttpRequestTask() {
                @Override
                protected void onPostExecute() {
                    if (callback != null) {
                        callback.errorBlock("通信できませんでした");
                    }
                }
            };
    
            if (tokenExpire != null && tokenExpire.getTime()-System.currentTimeMillis()<60000) {
                tokenExpire = null; // 期限切れ
            }
    
            if (token != null && tokenExpire != null) {
                nextBlock.execute();
            } else {
                Intent intent = new Intent("CyphyGetToken");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        } else {
            // With no server record to delete, only the file and in-memory state are cleared.
            String preferencePath = context.getFilesDir() + "/cyphy-gate.json";
            File preferencePlist = new File(preferencePath);
            
            if (preferencePlist.delete()) {
                userMap = new JSONObject();
                cyphyId = null;
                faceImage = null;
                
                if (callback != null) {
                    callback.successBlock();
                }
            } else {
                if (callback != null) {
                    callback.errorBlock();
                }
            }
        }
        
        
    }
    
    /**
     * Stores a picked face. An intent with status 0 is written to cyphy-gate.json with an empty
     * cyphyId, and faceImage is set only after the write succeeds. An intent without status is
     * ignored, and any other status does nothing.
     */
    private BroadcastReceiver facePickerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("facePickerReceiver");
            if (!intent.hasExtra("status")) {
                System.out.println("Fetal Error: CyphyAccessManager got invalied notification");
                return;
            }
            
            // -1 is returned if status is present but not an int, which also takes the do-nothing
            // path.
            int status = intent.getIntExtra("status", -1);
            if (status == 0) {
                try {
                    // A missing image extra gives null, and JSONObject.put with null removes the
                    // key. The file then holds no image and checkFaceImage later returns null.
                    String imageData = intent.getStringExtra("image");
            
                    JSONObject json = new JSONObject();
                    json.put("cyphyId", "");
                    json.put("image", imageData);
                    String path = context.getFilesDir() + "/cyphy-gate.json";
                    File plist = new File(path);
                    // An existing file blocks the new face, so an old face must be removed with
                    // unregisterFace first; faceImage is left unchanged here.
                    if (plist.exists()) {
                        System.err.println(("Fetal Error: 顔情報削除してから登録してください"));
                        return;
                    }
                    FileWriter writer = new FileWriter(plist);
                    writer.append(json.toString());
                    writer.flush();
                    writer.close();
                    
                    faceImage = imageData;
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    
    /**
     * Fetches a new token on a CyphyGetToken broadcast, sending os, appId and the current id under
     * the key cyphyID. On success it broadcasts CyphyGotToken with the token and expiry. On
     * failure it resets the first two steps, runs tokenErrorBlock and broadcasts CyphyError with
     * the message.
     */
    private BroadcastReceiver getTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            JSONObject parms = new JSONObject();
            try {
                parms.put("os", "android");
                parms.put("appId", appId);
                parms.put("cyphyID", cyphyId==null ? "" : cyphyId);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            
            CyphyHttpRequestTask getTask = new CyphyHttpRequestTask(parms.toString()) {
                @Override
                protected void doInBackground() {
                    try {
                        // The only request sent without an Authorization header.
                        URL endPoint = new URL("https://" + host + "/api/v1/cloud/getToken");
                        HttpURLConnection http = (HttpURLConnection)endPoint.openConnection();
                        http.setConnectTimeout(20000);
                        http.setRequestMethod("POST");
                        http.setRequestProperty("Content-Type", "application/json");
                        
                        try {
                            http.setDoOutput(true);
                            http.setChunkedStreamingMode(0);
                            OutputStream os = http.getOutputStream();
                            OutputStream bos = new BufferedOutputStream(os);
                            OutputStreamWriter writer = new OutputStreamWriter(bos);
                            writer.write(postData);
                            writer.flush(); // Don't forget to flush!
                            writer.close();
                            
                            InputStream is = new BufferedInputStream(http.getInputStream());
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuilder result = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                result.append(line);
                            }
                            
                            try {
                                JSONObject resObj = new JSONObject(result.toString());
                                if (resObj.getInt("status") == 0) {
                                    JSONObject dataObj = resObj.getJSONObject("data");
                                    token = dataObj.getString("token");
                                    // The expiry text must match year-month-day hour:minute:second
                                    // and is read in the device's default time zone, since the
                                    // format sets none.
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    tokenExpire = df.parse(dataObj.getString("expire"));
                                } else {
                                    errorMessage = "申し訳ございません。サーバーエラーです。";
                                    System.out.println("getToken status=" + resObj.getInt("status"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorMessage = "申し訳ございません。サーバーエラーです。";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = "通信できませんした";
                        } finally {
                            http.disconnect();
                        }
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "通信できませんした";
                    }
                    
                    if (errorMessage != null) {
                        nextBlock = new CyphyHttpRequestTask();
                        checkBlock = new CyphyHttpRequestTask();
                        
                        System.out.println("Error on getToken: " + errorMessage);
                        // tokenErrorBlock is whatever the last public operation assigned, so the
                        // failure reaches that operation's callback.
                        tokenErrorBlock.execute();
                        Intent intent = new Intent("CyphyError");
                        intent.putExtra("message", errorMessage);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Intent gotIntent = new Intent("CyphyGotToken");
                        gotIntent.putExtra("token", token);
                        // The Date travels as a Serializable extra, and gotTokenReceiver casts it
                        // back.
                        gotIntent.putExtra("expire", tokenExpire);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(gotIntent);
                    }
                }
            };
            // Cleared before the fetch so a stale token is not used meanwhile. A leftover
            // errorMessage would otherwise mark this fetch as failed.
            token = null;
            tokenExpire = null;
            errorMessage = null;
            getTask.execute();
        }
    };
    
    /**
     * Copies the token and expiry from the broadcast into the fields, then runs nextBlock, which
     * each public operation assigns before broadcasting CyphyGetToken.
     */
    private BroadcastReceiver gotTokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            token = intent.getStringExtra("token");
            tokenExpire = (Date)intent.getSerializableExtra("expire");
            // nextBlock is null only before any operation or picker call has assigned it, since
            // the field starts null.
            if (nextBlock != null) {
                nextBlock.execute();
            }
        }
    };
}
