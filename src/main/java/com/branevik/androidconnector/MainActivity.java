/*
 * Activity that carries out the native work AppConnector hands it: screen recording, Korean speech
 * recognition and opening the app's permission settings page. It binds itself to AppConnector in
 * onCreate and holds a SpeechRecognizer only while resumed. Permission and activity results go
 * back to Unity as replies named after the original action. Recording needs RECORD_AUDIO,
 * WRITE_EXTERNAL_STORAGE and MediaProjection consent; while consent is pending, m_bTryScreenRecord
 * marks the attempt so onActivityResult can resume it. Recorder events arrive through the
 * ScreenRecordListener callbacks, and each ends in a success or error reply.
 */
package com.branevik.androidconnector;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.DisplayMetrics;
import android.util.Log;

import com.elmevik.androidconnector.FirbaseCustomActivity;
import com.elmevik.androidconnector.ScreenRecordListener;
import com.elmevik.androidconnector.VoiceInputListener;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FirbaseCustomActivity implements ScreenRecordListener {

    Intent m_voiceIntent ;
    /**
     * Last audio source and orientation passed to startScreenRecord, kept so an attempt can resume
     * after consent or a permission grant.
     */
    int m_iAudioSource = MediaRecorder.AudioSource.MIC;
    int m_iOrient = 0;

    RecognitionListener m_voiceListener = null;
    SpeechRecognizer m_recognizer = null;

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; AppConnector also
     * requests permissions under 0 and 99.
     */
    static final int PERMISSIONS_REQUEST_RECORDING = 1;
    static final int REQUEST_CODE_SCREEN_CAPTURE = 2;
    static final int REQUEST_CODE_PERMISSION_SETTING = 3;
    /**
     * Rebuilt by each initScreenRecorder call and null until the first RecordingStart.
     */
    ScreenRecorder screenRecorder;
    String outputFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Init runs before super.onCreate, so AppConnector already holds this activity while the
        // parent onCreate runs.
        AppConnector.getInstance().Init(this);
        super.onCreate(savedInstanceState);

        m_voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        m_voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        // Recognition language is fixed to Korean.
        m_voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
        CreateVoiceListener();
    }

    /**
     * The recognizer is created on each resume and destroyed in onPause, so voice input works only
     * while the activity is in the foreground; startVoiceInput does nothing while it is null.
     */
    public void onResume() {
        super.onResume();
        if( m_recognizer == null ) {
            Log.d( "voice", "create recognizer");
            m_recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            m_recognizer.setRecognitionListener(m_voiceListener);
        }
    }

    public void onPause() {
        super.onPause();
        if( m_recognizer != null ) {
            m_recognizer.destroy();
            m_recognizer = null;
        }
    }

    /**
     * Creates the listener once; later calls keep the existing one, which onResume attaches to
     * each new recognizer.
     */
    void CreateVoiceListener() {
        if( m_voiceListener != null )
            return;
        Log.d( "voice", "CreateVoiceListener");
        m_voiceListener = new VoiceInputListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // This is the screen capture consent result. A result other than OK stops the service and
        // is reported to Unity as a cancel.
        if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            Log.d( "Unity", "Call onActivityResult");
            if (resultCode != RESULT_OK) {
                Log.d( "Unity", "Return No OK");
                screenRecorder.initMediaProjection(resultCode, data);
                m_bTryScreenRecord = false;
                onRecordCancel();
                return;
            }

            // Resumes the attempt that tryScreenRecord paused to ask for consent, using the saved
            // source and orientation; with no pending attempt an OK result does nothing more.
            if( m_bTryScreenRecord ) {
                Log.d( "Unity", "Try ScreenRec");
                m_bTryScreenRecord = false;
                screenRecorder.initMediaProjection(resultCode, data);
                startScreenRecord( m_iAudioSource, m_iOrient );
            }
        } else if (requestCode == REQUEST_CODE_PERMISSION_SETTING )
        {
            // The reply carries no grant state; it only reports that the settings page has
            // returned.
            AppConnector.getInstance().sendSuccess("PermissionSettingOpen", null );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 0 comes from AppConnector.PermissionRequestProcess with a single permission, so
        // only the first result is checked.
        if( requestCode == 0 ) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppConnector.getInstance().sendSuccess("PermissionRequest", null );
            } else {
                AppConnector.getInstance().sendError("PermissionRequest", null);
            }
        } else if ( requestCode == PERMISSIONS_REQUEST_RECORDING ) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if( m_bTryScreenRecord ) {
                    m_bTryScreenRecord = false;
                    startScreenRecord( m_iAudioSource, m_iOrient );
                } else {
                    AppConnector.getInstance().sendSuccess("PermissionRequest", null);
                }
            } else {
                if( m_bTryScreenRecord ) {
                    // A permission denied during a record attempt ends the attempt with an error.
                    m_bTryScreenRecord = false;
                    onRecordFailedToStart();
                } else {
                    AppConnector.getInstance().sendError("PermissionRequest", null);

                }
            }
        }
        else if( requestCode == 99 ) {
            if (grantResults.length > 0 ) {

                boolean fail = false;
                for( int i=0; i <grantResults.length; i++)
                {
                    if ( grantResults[i] != PackageManager.PERMISSION_GRANTED )
                        fail = true;
                }

                if( !fail ) {
                    AppConnector.getInstance().CreateMediaRootDir();
                    AppConnector.getInstance().sendSuccess("PermissionRequestAR", null);
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // index of the first denied permission
                        int result = 0;
                        for( int i=0; i < grantResults.length; i++ ) {
                            if ( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
                                result = i;
                                break;
                            }
                        }

                        jsonObject.put("result", result);
                        AppConnector.getInstance().sendErrorJson("PermissionRequestAR", jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Uses the real display size, including system bars, at 30 frames per second and an encoding
     * bit rate of 10 * 1024 * 1024 = 10,485,760. With a null path the file goes into the public
     * Movies folder.
     */
    public void initScreenRecorder( String path, String filename) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        if( path == null )
            outputFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + filename;
        else
            outputFilePath = path + File.separator + filename;

        screenRecorder = new ScreenRecorder.Builder()
                .setActivity(this)
                .setDisplayHeight(metrics.heightPixels)
                .setDisplayWidth(metrics.widthPixels)
                .setFrameRate(30)
                .setEncodingBitRate(10 * 1024 * 1024)
                .setOutputFilePath(outputFilePath)
                .build();
    }

    /**
     * Does nothing while the recognizer is absent, as it is between onPause and onResume.
     */
    public void startVoiceInput() {
        if( m_recognizer != null ) {
            Log.d("voice", "startListening");
            m_recognizer.startListening(m_voiceIntent);
        }
    }
    public void stopVoiceInput() {
        if( m_recognizer != null )
            m_recognizer.stopListening();
    }

    /**
     * Saves the source and orientation first, so an attempt resumed after consent reuses them. It
     * does nothing if no recorder was built or one is already recording. When tryScreenRecord
     * returns false the start waits for consent, or, if a permission is missing, nothing further
     * happens.
     */
    public void startScreenRecord( int audioSource, int screenOrient ) {
        m_bStartRecord = true;
        m_iAudioSource = audioSource;
        m_iOrient = screenOrient;
        Log.d("unity", "StartRec");
        if (screenRecorder != null) {
            if (!screenRecorder.isRecording()) {
                if( tryScreenRecord() ) {
                    Log.d("unity", "Start ShareScreen");
                    screenRecorder.startShareScreen(screenOrient, audioSource);
                }
            }
        }
    }

    boolean m_bTryScreenRecord = false;
    /**
     * Returns true only when the recorder exists, both permissions are held and a MediaProjection
     * is set. Without a projection it asks for screen capture consent under
     * REQUEST_CODE_SCREEN_CAPTURE, marks the attempt pending and returns false; the start then
     * happens in onActivityResult.
     */
    boolean tryScreenRecord() {
        if( screenRecorder == null )
            return false;


        Context context = getApplicationContext();
            if( context.checkCallingOrSelfPermission( Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED ) {
                Log.d("Unity", "RECORD_AUDIO no granted");
                return false;
            }

            if( context.checkCallingOrSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
                Log.d("Unity", "WRITE_EXTERNAL_STORAGE no granted");
                return false;
            }



        if( !screenRecorder.isMediaProjectionSet() ) {

            Log.d("Unity", "No MediaProjectionSet");
            m_bTryScreenRecord = true;
            startActivityForResult(screenRecorder.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE );
            return false;
        }

        return true;
    }

    /**
     * After finishing, the media scanner is asked to index the output file so it shows up in
     * galleries.
     */
    public void stopScreenRecord() {
        m_bStartRecord = false;
        if (screenRecorder != null) {
            if (screenRecorder.isRecording()) {
                screenRecorder.finishShareScreen();

                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+outputFilePath)));
            }
        }
    }
    /**
     * Cancels without asking the media scanner to index anything.
     */
    void cancelScreenRecord() {
        m_bStartRecord = false;
        if (screenRecorder != null) {
            if (screenRecorder.isRecording()) {
                screenRecorder.cancelShareScreen();
            }
        }
    }

    @Override
    public void recordFeatureNotAvailable() {
        AppConnector.getInstance().sendError("RecordingStart", null );
    }

    @Override
    public void onRecordStart() {
        AppConnector.getInstance().sendSuccess("RecordingStart", null );
    }

    /**
     * A failed start, a cancel and a failed cancel all reply as RecordingStart errors, so Unity
     * sees one failure path for starting.
     */
    @Override
    public void onRecordFailedToStart() {
        m_bStartRecord = false;
        AppConnector.getInstance().sendError("RecordingStart", null );
    }

    @Override
    public void onRecordStop() {
        m_bStartRecord = false;

        // Fires a separate StopRecord event on OnEvent before the usual RecordingStop reply.
        UnityPlayer.UnitySendMessage( "ServiceManager", "OnEvent", "StopRecord" );

        AppConnector.getInstance().sendSuccess("RecordingStop", null );
    }

    @Override
    public void onRecordFailedToStop() {
        m_bStartRecord = false;
        AppConnector.getInstance().sendError("RecordingStop", null );
    }

    @Override
    public void onRecordCancel() {
        m_bStartRecord = false;
        AppConnector.getInstance().sendError("RecordingStart", null );
    }

    @Override
    public void onRecordFailedToCancel() {
        m_bStartRecord = false;
        AppConnector.getInstance().sendError( "RecordingStart", null );
    }

    public void GoPermissionSetting() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI opens this app's own details page. Its return arrives as
        // REQUEST_CODE_PERMISSION_SETTING in onActivityResult.
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack once it
        // is left and out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivityForResult(intent, REQUEST_CODE_PERMISSION_SETTING);
    }

    /**
     * Takes a JSON request string and hands it to AppConnector.execute, which parses and
     * dispatches it; any reply goes back through UnitySendMessage.
     */
    public void PlayAppConnector( String param ) {
        try {
            AppConnector.getInstance().execute( param );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
