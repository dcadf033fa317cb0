/*
 * Registers itself with AppConnector and carries out the requests that need an activity: speech
 * recognition, screen recording and permission handling. Screen recording works as a retry loop.
 * startScreenRecord calls tryScreenRecord, which asks for one missing step at a time (microphone,
 * storage, capture consent) and sets m_bTryScreenRecord; the matching result callback clears the
 * flag and calls startScreenRecord again. Recorder events arrive through ScreenRecordListener and
 * become success or error replies for the RecordingStart and RecordingStop actions.
 */
package com.elmevik.androidconnector;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class MainActivity extends FirbaseCustomActivity implements
		ScreenRecordListener {

	/**
	 * Request codes; code 0 is also in use, for AppConnector's generic permission request.
	 */
	static final int PERMISSIONS_REQUEST_RECORDING = 1;
	static final int REQUEST_CODE_SCREEN_CAPTURE = 2;
	static final int REQUEST_CODE_PERMISSION_SETTING = 3;

	ScreenRecorder screenRecorder;
	int m_iAudioSource = MediaRecorder.AudioSource.MIC;
	RecognitionListener m_voiceListener = null;
	SpeechRecognizer m_recognizer = null;
	String outputFilePath;
	boolean m_bTryScreenRecord = false;
	Intent m_voiceIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Init runs before super.onCreate, so the connector already holds this activity during the
		// superclass's setup.
		AppConnector.getInstance().Init(this);
		super.onCreate(savedInstanceState);

		// One recognition intent is built here, for Korean (ko-KR), and reused by every
		// startVoiceInput.
		m_voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		m_voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
				this.getPackageName());
		m_voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");

		CreateVoiceListener();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The recognizer exists only between onResume and onPause. While the activity is paused it
		// is null, so startVoiceInput and stopVoiceInput do nothing. The listener created in
		// onCreate is reattached to each new recognizer.
		if (m_recognizer == null) {
			Log.d("voice", "create recognizer");
			m_recognizer = SpeechRecognizer.createSpeechRecognizer(this);
			m_recognizer.setRecognitionListener(m_voiceListener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (m_recognizer != null) {
			m_recognizer.destroy();
			m_recognizer = null;
		}
	}

	void CreateVoiceListener() {
		if (m_voiceListener == null) {
			Log.d("voice", "CreateVoiceListener");
			m_voiceListener = new VoiceInputListener();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles consent for screen capture. On RESULT_OK the projection is set and
		// startScreenRecord retries, now passing the consent step; results not started by
		// tryScreenRecord are ignored.
		if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
			if (resultCode == RESULT_OK && m_bTryScreenRecord) {
				m_bTryScreenRecord = false;
				screenRecorder.initMediaProjection(resultCode, data);
				startScreenRecord(m_iAudioSource);
			} else if (m_bTryScreenRecord) {
				// A refused consent ends the attempt as a cancel.
				m_bTryScreenRecord = false;
				onRecordCancel();
			}
		}
		else if(requestCode == REQUEST_CODE_PERMISSION_SETTING)
		{
			// The reply only signals that the settings screen closed; it says nothing about which
			// permissions changed.
			AppConnector.getInstance().sendSuccess(AppStringKey.Action.PermissionSettingOpen, null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Answer to AppConnector.PermissionRequestProcess, which asks for one permission, so only
		// grantResults[0] is checked.
		case 0: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppConnector.getInstance().sendSuccess(AppStringKey.Action.PermissionRequest, null);
			} else {
				// permission denied
				AppConnector.getInstance().sendError(AppStringKey.Action.PermissionRequest, null);
			}
			return;
		}

		// Worked trace with neither permission granted: the microphone request returns here and
		// startScreenRecord runs again. tryScreenRecord then requests storage, that answer also
		// returns here, and the third pass starts the consent activity.
		case PERMISSIONS_REQUEST_RECORDING: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (m_bTryScreenRecord) {
					m_bTryScreenRecord = false;
					startScreenRecord(m_iAudioSource);
				}
				else //녹화가 아닐때 처리
					AppConnector.getInstance().sendSuccess(AppStringKey.Action.PermissionRequest, null);
			} else {
				// permission denied
				if (m_bTryScreenRecord) {
					// Access denied during a record attempt ends the attempt with an error.
					m_bTryScreenRecord = false;
					onRecordFailedToStart();
				}
				else //녹화가 아닐때 처리
				{
					AppConnector.getInstance().sendError(AppStringKey.Action.PermissionRequest, null);
				}
			}
			return;
		}
		}
	}

	/**
	 * Builds a new recorder sized to the display in pixels at 30 frames per second, writing
	 * fileName into the public Movies directory. outputFilePath is kept for the media scan in
	 * stopScreenRecord.
	 */
	public void initScreenRecorder(String fileName) {

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		outputFilePath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
				+ File.separator + fileName;
		screenRecorder = new ScreenRecorder.Builder().setActivity(this)
				.setDisplayHeight(size.y).setDisplayWidth(size.x)
				.setFrameRate(30).setEncodingBitRate(0)
				.setOutputFilePath(outputFilePath).build();
	}

	public void startVoiceInput() {
		if (m_recognizer != null) {
			Log.d("voice", "startListening");
			m_recognizer.startListening(m_voiceIntent);
		}
	}

	public void stopVoiceInput() {
		if (m_recognizer != null) {
			m_recognizer.stopListening();
		}
	}

	/**
	 * Stores the audio source so permission and consent callbacks can retry with it. Does nothing
	 * when no recorder exists or one is already recording.
	 */
	public void startScreenRecord(int iAudioSource) {
		m_bStartRecord = true;
		m_iAudioSource = iAudioSource;

		// Initialization and checking of required conditions

		if (screenRecorder != null && !screenRecorder.isRecording()){
			if(tryScreenRecord()){
				screenRecorder.startShareScreen(0, iAudioSource);
			}
		}
	}

	// 녹화 준비가 되면 true. 아니면 필요한 권한 획득을 시도한다.
	boolean tryScreenRecord() {
		// True only with a recorder, both permissions and a media projection. Otherwise it starts
		// the first missing step, marks the attempt and returns false, and that step's callback
		// resumes the attempt.
		boolean bRecord = screenRecorder != null;
		if (bRecord) {
			int permissionMicrophone = ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO);
			int permissionWriteStorage = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (permissionMicrophone != PackageManager.PERMISSION_GRANTED) {
				// 필요한 권한을 얻지 못했음. 다시 얻어오는 작업. 콜백에서 다시 부른다.
				m_bTryScreenRecord = true;
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.RECORD_AUDIO },
								PERMISSIONS_REQUEST_RECORDING);
				return false;
			}

			else if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
				// 필요한 권한을 얻지 못했음. 다시 얻어오는 작업. 콜백에서 다시 부른다.
				m_bTryScreenRecord = true;
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE  },
								PERMISSIONS_REQUEST_RECORDING);
				return false;
			}
			else {
				if (!screenRecorder.isMediaProjectionSet()) {
					m_bTryScreenRecord = true;

					startActivityForResult(
							screenRecorder.createScreenCaptureIntent(),
							REQUEST_CODE_SCREEN_CAPTURE);
					return false;
				}
			}
		}
		return bRecord;
	}

	public void stopScreenRecord() {
		m_bStartRecord = false;
		if (screenRecorder != null && screenRecorder.isRecording()) {
			screenRecorder.finishShareScreen();
			this.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
							.parse("file://" + outputFilePath)));
		}
	}

	/**
	 * Unlike stopScreenRecord, sends no media scan broadcast.
	 */
	void cancelScreenRecord() {
		m_bStartRecord = false;
		if (screenRecorder != null && screenRecorder.isRecording()) {
			screenRecorder.cancelShareScreen();
		}
	}

	/**
	 * Each callback maps a recorder event to a reply. Failure to start, a cancel and failure to
	 * cancel all answer RecordingStart with an error; failure to stop answers RecordingStop.
	 */
	@Override
	public void recordFeatureNotAvailable() {
		AppConnector.getInstance().sendError(AppStringKey.Action.RecordingStart, null);
	}

	@Override
	public void onRecordStart() {
		AppConnector.getInstance().sendSuccess(AppStringKey.Action.RecordingStart, null);
	}

	@Override
	public void onRecordFailedToStart() {
		m_bStartRecord = false;
		AppConnector.getInstance().sendError(AppStringKey.Action.RecordingStart, null);
	}

	@Override
	public void onRecordStop() {
		m_bStartRecord = false;
		// A direct, unchunked OnEvent notice goes out before the regular RecordingStop reply.
		UnityPlayer.UnitySendMessage("ServiceManager", "OnEvent", "StopRecord");

		AppConnector.getInstance().sendSuccess(AppStringKey.Action.RecordingStop, null);
	}

	@Override
	public void onRecordFailedToStop() {
		m_bStartRecord = false;
		AppConnector.getInstance().sendError(AppStringKey.Action.RecordingStop, null);
	}

	@Override
	public void onRecordCancel() {
		m_bStartRecord = false;
		AppConnector.getInstance().sendError(AppStringKey.Action.RecordingStart, null);
	}

	@Override
	public void onRecordFailedToCancel() {
		m_bStartRecord = false;
		AppConnector.getInstance().sendError(AppStringKey.Action.RecordingStart, null);
	}

	public void GoPermissionSetting(){
		Intent i = new Intent();
		i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Opens this app's details page in the system settings. The return arrives as
		// REQUEST_CODE_PERMISSION_SETTING.
		i.setData(Uri.parse("package:" + this.getPackageName()));
		// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
		// the recents list.
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivityForResult(i, REQUEST_CODE_PERMISSION_SETTING);
	}
     /**
      * Entry point that takes a JSON request string and hands it to AppConnector.execute.
      */
     public void PlayAppConnector(String params)
     {
         try {
			AppConnector.getInstance().execute(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
