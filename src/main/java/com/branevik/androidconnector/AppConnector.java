/*
 * Bridges JSON requests from the Unity side to Android work and sends results back as JSON through
 * UnityPlayer.UnitySendMessage. A request string reaches execute, is parsed, and process
 * dispatches on its action field to a handler. The handlers share files, capture the screen, check
 * free space, show a toast, drive recording and voice input through MainActivity, or ask for
 * permissions. Replies carry the same action name and go to the ServiceManager object, with a
 * result field on success or an error field on failure. Init must run before any request, since
 * every handler goes through the stored activity.
 */
package com.branevik.androidconnector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elmevik.androidconnector.AppStringKey;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConnector {
    /**
     * Unity object that receives every reply from the send methods; MainActivity also posts its
     * StopRecord event to this same name as a literal.
     */
    public static final String targetGameObject = "ServiceManager";
    /**
     * Receiving method names for success and error replies; long replies go to these names with 2
     * or 3 appended, as sendMessage describes.
     */
    private static final String targetResponseMethod = "onResonseComplete";
    private static final String targetErrorMethod = "onResonseError";

    /**
     * Created lazily by the first getInstance call; MainActivity.onCreate makes that call and
     * binds itself through Init.
     */
    public static AppConnector instance;
    private MainActivity m_mainActivity;

    public static AppConnector getInstance()
    {
        if(instance==null)
            instance = new AppConnector();
        return instance;
    }

    /**
     * Stores the activity that every handler uses for intents, permissions, recording and the UI
     * thread, so it must run before execute.
     */
    public void Init(MainActivity mainActivity)
    {
        m_mainActivity = mainActivity;
    }

    /**
     * Gallery folder used for recordings and reported by NativeInit; static, and null until
     * CreateMediaRootDir sets it.
     */
    static String m_strGalleryPath;
    public static final String mediaRootPathName = "pororoworld";
    /**
     * Picks the public DCIM folder plus pororoworld, falling back to the external storage root
     * when the DCIM lookup returns null, then creates the folder if it is missing. A failed mkdirs
     * or an exception is only logged, and the path is stored either way.
     */
    void CreateMediaRootDir()
    {
        File standardDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if( standardDir != null ) {
            m_strGalleryPath = standardDir.toString() + File.separator + mediaRootPathName;
        } else {
            m_strGalleryPath = Environment.getExternalStorageDirectory() + File.separator + mediaRootPathName;
        }

        File mediaPathFile = new File( m_strGalleryPath );
        if( mediaPathFile.exists() == false ) {
            try {
                Log.d( "unity", "try create media path" );
                if ( mediaPathFile.mkdirs() ) {
                    Log.d( "unity", "create media path success" );
                } else {
                    Log.d( "unity", "create media path failed" );
                }
            } catch (Exception ex) {
                Log.d( "unity", ex.getMessage() );
            }
        }
    }

    public AppConnector() {}

    /**
     * Parses the query as one JSON object and dispatches it; a parse error, a missing field or any
     * exception from a handler is printed and dropped, so Unity gets no reply for that request.
     */
    public void execute( String query ) {
        try {
            JSONObject messageJson = new JSONObject( query );
            process( m_mainActivity, messageJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Messages of 1000 characters or more are sent in pieces to method + "2", so no piece ends
     * inside a multi-byte character. For example, 2500 characters give two 1000-character pieces
     * and then a 500-character piece. 3000 characters give three full pieces and then an empty
     * call to method + "3". The "3" call is sent only when the length is an exact multiple of 1000.
     */
    public void sendMessage( String targetObject, String method, String param ) {

        char[] messageChars = param.toCharArray();
        if ( messageChars.length >= 1000 ) {
            String targetMethod = method + "2";

            // Number of full 1000-character pieces; 2500 characters give 2, leaving restLength at
            // 500 after the loop.
            int counts = messageChars.length / 1000;

            int offset = 0;
            int restLength = messageChars.length;

            // One buffer is reused for every full piece; each new String copies the buffer, so the
            // next arraycopy does not change a piece already sent.
            char[] partialChars = new char[1000];

            for ( int i=0; i < counts; i++ ) {
                System.arraycopy( messageChars, offset, partialChars,0,1000);
                offset += 1000;
                restLength -= 1000;

                UnityPlayer.UnitySendMessage(targetObject, targetMethod, new String( partialChars ) );
            }

            if ( restLength > 0 ) {
                partialChars = new char[restLength];
                System.arraycopy(messageChars, offset, partialChars, 0, restLength);

                UnityPlayer.UnitySendMessage(targetObject, targetMethod, new String(partialChars));
            } else {
                String targetFinalMethod = method + "3";
                UnityPlayer.UnitySendMessage(targetObject, targetFinalMethod, "");
            }
        } else {
            // Under 1000 characters the message goes whole to the plain method name.
            UnityPlayer.UnitySendMessage(targetObject, method, param);
        }
    }

    /**
     * Builds a reply with the action and, when given, a nested result object, then sends it to the
     * success method; with a null message only the action is sent.
     */
    public void sendSuccessJson(String action, JSONObject jsonMessage )
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put(AppStringKey.action, action);
            if( jsonMessage != null )
                obj.put("result", jsonMessage );
            sendMessage( targetGameObject, targetResponseMethod, obj.toString() );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reply as sendSuccessJson, but result holds plain text.
     */
    public void sendSuccess(String action, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(AppStringKey.action, action);
            if( message != null )
                obj.put("result", message);
            sendMessage( targetGameObject, targetResponseMethod, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Error counterpart of sendSuccessJson: the nested object goes under error and the reply goes
     * to the error method.
     */
    public void sendErrorJson(String action, JSONObject errorDesc)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put(AppStringKey.action, action);
            if( errorDesc != null )
                obj.put("error", errorDesc);
            sendMessage( targetGameObject, targetErrorMethod, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Error reply with plain-text error; a null err sends only the action.
     */
    public void sendError(String action, String err) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(AppStringKey.action, action);
            if( err != null )
                obj.put("error", err);
            sendMessage( targetGameObject, targetErrorMethod, obj.toString() );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the action field; an unknown action is ignored without a reply. getString
     * throws JSONException when a field is missing and parseInt throws NumberFormatException on
     * non-numeric text, and execute catches both. Numeric fields arrive as strings.
     */
    protected void process( Activity act, JSONObject jsonObj) throws Exception {
        String action = jsonObj.getString(AppStringKey.action);
        if (action.equals("NativeInit")) {
            NativeInit();
        }
        else if (action.equals("Login")) {
            String userKey = jsonObj.getString("userKey");
            LoginProcess(userKey);
        } else if( action.equals("SharePicture")) {
            String path = jsonObj.getString("uri");
            SharePicProcess( path );
        } else if( action.equals("ShareMovie")) {
            String path = jsonObj.getString("uri");
            ShareMovieProcess( path );
        } else if( action.equals("RefreshPic")) {
            String path = jsonObj.getString("uri");
            RefreshPicProcess(path);
        } else if( action.equals("FreeSpaceCheck")) {
            FreeSpaceCheckProcess();
        } else if( action.equals("Toast")) {
            String param1 = jsonObj.getString("param1");
            String param2 = jsonObj.getString("param2");

            // param2 is passed straight to Toast.makeText as the duration, so it is expected to be
            // Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
            ToastProcess( param1, Integer.parseInt(param2) );
        } else if( action.equals("ScreenShot")) {
            Log.d("unity", "ScreenShot");
            String param1 = jsonObj.getString("uri");
            Log.d("Native", param1);
            ScreenShotProcess(param1);
        } else if( action.equals("RecordingStart")) {
            Log.d("unity", "RecordingStart");
            String filename = jsonObj.getString("uri");
            // source is an audio source and param1 an orientation; both go through
            // MainActivity.startScreenRecord to the recorder.
            int audio = Integer.parseInt( jsonObj.getString("source"));
            int orient = Integer.parseInt( jsonObj.getString("param1") );

            RecordingStartProcess( filename, audio, orient );
        } else if( action.equals("RecordingStop")) {
            RecordingStopProcess();
        } else if( action.equals("VoiceInputStart")) {
            VoiceInputProcessStart();
        } else if( action.equals("VoiceInputStop")) {
            VoiceInputProcessStop();
        } else if( action.equals("PermissionRequest")) {
            String param1 = jsonObj.getString("param1");
            PermissionRequestProcess( param1 );
        }  else if( action.equals("PermissionRequestAR")) {
            ms_bPermissionCheckArray = true;
            JSONArray param1 = jsonObj.getJSONArray("param1");
            PermissionRequestArrayProcess( param1 );
        } else if( action.equals("PermissionSettingOpen")) {
            PermissionSettingOpenProcess();
        } else if( action.equals("Gallery")) {
            GalleryProcess();
        } else if( action.equals("KillProcess")) {
            // Moves the task to the background and then kills this process, so this action never
            // gets a reply.
            m_mainActivity.moveTaskToBack(true);
            android.os.Process.killProcess( android.os.Process.myPid() );
        }
    }

    public static boolean ms_bPermissionCheckArray = false;

    /**
     * Time in milliseconds at which the last multi-permission request began, set by
     * PermissionRequestArrayProcess.
     */
    public static long ms_lPermissionErrorTimer = 0;

    /**
     * Replies with the gallery path as param1 of a result object; before CreateMediaRootDir has
     * run the path is null, and org.json's put with a null value leaves param1 out.
     */
    public void NativeInit()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put( "param1", m_strGalleryPath );
            sendSuccessJson( "NativeInit", jsonObject );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void LoginProcess(String key) {

    }

    void SharePicProcess( String fname ) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fname));
        sendIntent.setType("image/jpeg");
        m_mainActivity.startActivity( sendIntent );
    }

    /**
     * Same as SharePicProcess but with any video type.
     */
    void ShareMovieProcess( String fname ) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fname));
        sendIntent.setType("video/*");
        m_mainActivity.startActivity( sendIntent );
    }

    /**
     * Renders the window's decor view through its drawing cache and writes it as PNG to fname
     * under the external storage root. The cache is switched off again even when writing fails. An
     * IOException is only logged, and no reply goes to Unity.
     */
    void ScreenShotProcess( String fname ) {
        View v = m_mainActivity.getWindow().getDecorView();
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = v.getDrawingCache();
        FileOutputStream fos = null;

        try {
            File f = new File( Environment.getExternalStorageDirectory(), fname );
            f.createNewFile();
            fos = new FileOutputStream( f );
            // PNG is lossless, so the quality argument 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG,100, fos);
            fos.close();
        } catch (IOException e) {
            Log.d("Native", e.toString());
            e.printStackTrace();
        }
        v.setDrawingCacheEnabled(false);
    }

    /**
     * The limit is 400 * 1024 * 1024 = 419,430,400 bytes on the data partition; both replies carry
     * no payload.
     */
    void FreeSpaceCheckProcess()
    {
        // more than 400 MB free
        if ( GetAvailableInternalMemorySize() > 400L * 1024 * 1024 ) {
            sendSuccess( "FreeSpaceCheck", null);
        } else {
            sendError("FreeSpaceCheck", null );
        }
    }

    /**
     * The toast is posted with runOnUiThread, which runs it at once when already on the UI thread
     * and queues it otherwise.
     */
    void ToastProcess( final String source, final int flag ) {
        m_mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(m_mainActivity.getApplicationContext(),source,flag);
                toast.show();
            }
        });
    }

    /**
     * Builds a fresh recorder that writes filename into the gallery folder, then starts it. With a
     * null gallery path MainActivity falls back to the public Movies folder. The outcome reaches
     * Unity later through the ScreenRecordListener callbacks.
     */
    void RecordingStartProcess( String filename, int audio, int orient ) {
        m_mainActivity.initScreenRecorder(m_strGalleryPath, filename);
        m_mainActivity.startScreenRecord( audio, orient );
    }
    void RecordingStopProcess() {
        m_mainActivity.stopScreenRecord();
    }

    void VoiceInputProcessStart() {
        Log.d("voice", "VoiceInputStart");
        m_mainActivity.startVoiceInput();
    }

    void VoiceInputProcessStop() {
        Log.d("voice", "VoiceInputStop");
        m_mainActivity.stopVoiceInput();
    }

    /**
     * Replies success at once when the permission is already held. Otherwise it requests the
     * permission under code 0, and MainActivity.onRequestPermissionsResult sends the reply. Below
     * API 23 hasPermission returns true, so the request branch only runs on API 23 and later.
     */
    void PermissionRequestProcess( String permission ) {

        if(!hasPermission(permission)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m_mainActivity.requestPermissions(new String[]{permission},
                        0  );
            }
        } else {
            sendSuccess("PermissionRequest", null );
        }
    }

    /**
     * Records the start time and creates the gallery folder. It then copies each permission name
     * into arr, noting whether any is not held. If all are held it replies success. Otherwise it
     * requests the whole list under code 99, and MainActivity reports the result, including the
     * index of the first denied entry.
     */
    void PermissionRequestArrayProcess( JSONArray permission ) {
        ms_lPermissionErrorTimer = System.currentTimeMillis();
        boolean requestFlag = false;
        String arr[] = new String[permission.length()];
        CreateMediaRootDir();

        try {
            for ( int i=0; i < permission.length(); i++ ) {
                String per = permission.getString(i);
                if( hasPermission(per) == false )
                    requestFlag = true;
                arr[i] = per;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ( requestFlag == false ) {
            sendSuccess("PermissionRequestAR", null );
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                m_mainActivity.requestPermissions( arr, 99);
            }
        }
    }

    /**
     * Runtime permission checks start at API 23 (M); below it this returns true without checking.
     */
    boolean hasPermission(String permission)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return m_mainActivity.getApplicationContext().checkCallingOrSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED;
    }

    public android.content.Context getApplicationContext(){
        return m_mainActivity.getApplicationContext();
    }

    void PermissionSettingOpenProcess()
    {
        m_mainActivity.GoPermissionSetting();
    }

    /**
     * Size of the data partition as block count times block size; the int block count is widened
     * to long because blockSize is long.
     */
    private static long GetTotalInternalMemorySize(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSize();
        return stat.getBlockCount() * blockSize;
    }

    private static long GetAvailableInternalMemorySize(){
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSize();
        // For example, 100,000 available blocks of 4096 bytes give 409,600,000 bytes, which is
        // below the 419,430,400-byte limit in FreeSpaceCheckProcess.
        return stat.getAvailableBlocks() * blockSize;
    }


    /**
     * With no file name it broadcasts ACTION_MEDIA_MOUNTED for the whole gallery folder; otherwise
     * it asks the media scanner to index the one file. No reply is sent.
     */
    public void RefreshPicProcess( String filename )
    {
        if (filename == null)
            m_mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + m_strGalleryPath)));
        else
            m_mainActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+filename)));
    }

    void GalleryProcess()
    {
        Log.d("Unity", "call gallery / sdk : " + Build.VERSION.SDK_INT );
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.O ) {
            Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
            intent.setType("vnd.android.cursor.dir/image");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_mainActivity.startActivity(intent);

        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setType("image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_mainActivity.startActivity(intent);
        }
    }

    /**
     * Starts ACTION_QUICK_VIEW for image content; unlike GalleryProcess it sets no
     * FLAG_ACTIVITY_NEW_TASK.
     */
    void GalleryProcess2()
    {
        Log.d( "Unity", "call gallery2");
        Intent intent = new Intent(Intent.ACTION_QUICK_VIEW, Uri.parse(m_strGalleryPath));
        intent.setAction(Intent.ACTION_QUICK_VIEW);
        intent.setType("image/*");
        m_mainActivity.startActivity(intent);
    }
}
