/*
 * Handles JSON request strings by running the matching Android feature, and answers through
 * UnityPlayer.UnitySendMessage to the object ServiceManager. execute parses the text and process
 * picks a handler by the action key. Handlers that answer call sendSuccess or sendError, which
 * wrap the action and payload in JSON and pass it to sendMessage for chunking. One shared instance
 * holds the activity that most handlers use, so Init must run before the first execute.
 */
package com.elmevik.androidconnector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConnector {
	/**
	 * Null until Init runs; handlers that touch the activity need it set.
	 */
	private MainActivity m_mainActivity;
	public static AppConnector instance = null;

	public static AppConnector getInstance() {
		if (instance == null) {
			instance = new AppConnector();
		}
		return instance;
	}
	
	public void Init(MainActivity activity)
	{
		m_mainActivity = activity;
	}
	
	/**
	 * Any failure is only printed, whether bad JSON, a missing key or a non-numeric number field,
	 * and Unity gets no reply for it.
	 */
	public void execute(String param) {
		try {
			JSONObject json = new JSONObject(param);
			process(m_mainActivity, json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final static String targetGameObject = "ServiceManager";
	private static final String targetResponseMethod = "onResonseComplete";
	private static final String targetErrorMethod = "onResonseError";

	public void sendMessage(String target, String method, String params) {
		char[] paramChars = params.toCharArray();
		// The limit counts characters, so no piece ends inside a multi-byte character.
		int iLimitSize = 1000;

		// 보낼 스트링이 1000 이상이면 메서드 이름에 2를 붙여 나눠서 보냄.
		if (paramChars.length >= iLimitSize) {
			// Chunks go to method + "2". For example, 2500 characters are sent as two 1000-character
			// chunks plus one 500-character chunk. Exactly 2000 characters are sent as two chunks
			// and then an empty message to method + "3".
			String realMethod = method + "2";
			int iSrcSize = paramChars.length;
			char[] sendChars = new char[iLimitSize];
			// Number of full chunks. A 1000-character payload gives 1 here and leaves iSrcSize at
			// 0, so one chunk goes out followed by the empty method + "3" message. A
			// 1500-character payload sends a 500-character remainder instead and no method + "3"
			// message.
			int iCount = paramChars.length / iLimitSize;
			int iStartIndex = 0;
			for (int i = 0; i < iCount; i++) {
				System.arraycopy(paramChars, iStartIndex, sendChars, 0, iLimitSize);
				iStartIndex += iLimitSize;
				iSrcSize -= iLimitSize;
				String strSendString = new String(sendChars);
				UnityPlayer.UnitySendMessage(target, realMethod, strSendString);
			}

			// 나머지 보낸다.
			if (iSrcSize > 0) {
				// The remainder gets an array of exactly its size, so no characters left in the
				// reused full-chunk buffer are sent.
				char[] restChars = new char[iSrcSize];
				System.arraycopy(paramChars, iStartIndex, restChars, 0, iSrcSize);
				String strSendString = new String(restChars);
				UnityPlayer.UnitySendMessage(target, realMethod, strSendString);
			}

			// 모든 데이터를 보냈다고 알린다.
			else {
				String realMethod1 = method + "3";
				UnityPlayer.UnitySendMessage(target, realMethod1, "");
			}
		} else {
			// A payload under 1000 characters goes to the method unchanged.
			UnityPlayer.UnitySendMessage(target, method, params);
		}
	}

	/**
	 * Like sendSuccess, but the result is nested as a JSON object rather than a string; a null
	 * result sends only the action.
	 */
	public void sendSuccessJson(String action, JSONObject result) {
		JSONObject json = new JSONObject();
		try {
			json.put(AppStringKey.action, action);
			if (result != null)
				json.put(AppStringKey.result, result);

			sendMessage(targetGameObject, targetResponseMethod, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replies on the success method as {action, result}. FreeSpaceCheck and permission replies
	 * pass null, which leaves out the result key.
	 */
	public void sendSuccess(String action, String result) {
		JSONObject json = new JSONObject();
		try {
			json.put(AppStringKey.action, action);
			if (result != null)
				json.put(AppStringKey.result, result);

			sendMessage(targetGameObject, targetResponseMethod, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void sendErrorJson(String action, JSONObject result) {
		JSONObject json = new JSONObject();
		try {
			json.put(AppStringKey.action, action);
			if (result != null)
				json.put(AppStringKey.error, result);

			sendMessage(targetGameObject, targetErrorMethod, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replies on the error method; every call in these files passes null, so Unity receives only
	 * the action name.
	 */
	public void sendError(String action, String error) {
		JSONObject json = new JSONObject();
		try {
			json.put(AppStringKey.action, action);
			if (error != null)
				json.put(AppStringKey.error, error);

			sendMessage(targetGameObject, targetErrorMethod, json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the action against each AppStringKey.Action name in turn and reads only that action's
	 * keys. A missing key makes getString throw JSONException, and non-numeric text makes parseInt
	 * throw NumberFormatException; both are caught in execute. An unknown action matches nothing
	 * and gets no reply.
	 */
	protected void process(Activity activity, JSONObject param)
			throws Exception {
		String action = param.getString(AppStringKey.action);

		if (action.equals(AppStringKey.Action.NativeInit)) {
			NativeInit();
		} else if (action.equals(AppStringKey.Action.Login)) {
			String usrKey = param.getString(AppStringKey.userKey);
			LoginProcess(usrKey);
		} else if (action.equals(AppStringKey.Action.SharePicture)) {
			String uri = param.getString(AppStringKey.uri);
			SharePicProcess(uri);
		} else if (action.equals(AppStringKey.Action.ShareMovie)) {
			String uri = param.getString(AppStringKey.uri);
			ShareMovieProcess(uri);
		} else if (action.equals(AppStringKey.Action.FreeSpaceCheck)) {
			FreeSpaceCheckProcess();
		} else if (action.equals(AppStringKey.Action.Toast)) {
			String strString = param.getString(AppStringKey.param1);
			// param2 is the Toast duration as text; Toast.LENGTH_SHORT is 0 and LENGTH_LONG is 1.
			int iLong = Integer.parseInt(param.getString(AppStringKey.param2));

			ToastProcess(strString, iLong);
		}

		else if (action.equals(AppStringKey.Action.ScreenShot)) {
			Log.d("Native", "ScreenShot");
			String uri = param.getString(AppStringKey.uri);
			Log.d("Native", uri);
			ScreenShotProcess(uri);
		}

		else if (action.equals(AppStringKey.Action.RecordingStart)) {
			String uri = param.getString(AppStringKey.uri);
			int iSource = Integer.parseInt(param.getString(AppStringKey.source));

			RecordingStartProcess(uri, iSource);
		}

		else if (action.equals(AppStringKey.Action.RecordingStop)) {
			RecordingStopProcess();
		}

		else if (action.equals(AppStringKey.Action.VoiceInputStart)) {
			VoiceInputProcessStart();
		}
		else if (action.equals(AppStringKey.Action.VoiceInputStop)) {
			VoiceInputProcessStop();
		}
		else if (action.equals(AppStringKey.Action.PermissionRequest)) {
			String permission = param.getString(AppStringKey.param1);

			PermissionRequestProcess(permission);
		}
		else if (action.equals(AppStringKey.Action.PermissionSettingOpen)) {
			PermissionSettingOpenProcess();
		}
	}

	public void NativeInit() {
	}

	void LoginProcess(String strKey){
	}

	/**
	 * Opens the system share flow for one JPEG at uri, passed as EXTRA_STREAM; no reply is sent to
	 * Unity.
	 */
	void SharePicProcess(String uri){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
		sendIntent.setType("image/jpeg");
		m_mainActivity.startActivity(sendIntent);
	}

	void ShareMovieProcess(String uri){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
		sendIntent.setType("video/*");
		m_mainActivity.startActivity(sendIntent);
	}

	/**
	 * Saves the window's decor view, drawn into its drawing cache, as a PNG at uri relative to the
	 * external storage root. An existing file is overwritten, since FileOutputStream truncates it.
	 * The cache is disabled afterwards so the bitmap is released, and no reply goes to Unity
	 * either way.
	 */
	void ScreenShotProcess(String uri){
		View view = m_mainActivity.getWindow().getDecorView();
		view.setDrawingCacheEnabled(true);
		Bitmap screenshot = view.getDrawingCache();
		try {
			File f = new File(Environment.getExternalStorageDirectory(), uri);
			f.createNewFile();
			OutputStream outStream = new FileOutputStream(f);
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
		} catch (IOException e) {
			Log.d("Native", e.toString());
			e.printStackTrace();
		}
		view.setDrawingCacheEnabled(false);
	}

	/**
	 * Succeeds only with more than 400 * 1024 * 1024 = 419,430,400 free bytes on the data
	 * partition; exactly that amount is an error.
	 */
	void FreeSpaceCheckProcess(){
		if(GetAvailableInternalMemorySize() > 400 * 1024 * 1024) {
			sendSuccess(AppStringKey.Action.FreeSpaceCheck, null);
		}
		else
		{
			sendError(AppStringKey.Action.FreeSpaceCheck, null);
		}
	}

	/**
	 * Posts to the UI thread so the toast can be requested from any thread; the parameters are
	 * final so the Runnable can capture them.
	 */
	void ToastProcess(final String strString, final int iLong){
		m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast  = Toast.makeText(m_mainActivity.getApplicationContext(),
						strString, iLong);
				toast.show();
			}
		});
	}

	/**
	 * Order matters, because startScreenRecord does nothing until initScreenRecorder has built a
	 * recorder. The reply comes later through MainActivity's ScreenRecordListener callbacks or its
	 * permission and consent results.
	 */
	void RecordingStartProcess(String fileName, int iAudioSource){
		m_mainActivity.initScreenRecorder(fileName);
		m_mainActivity.startScreenRecord(iAudioSource);
	}

	void RecordingStopProcess(){
		m_mainActivity.stopScreenRecord();
	}

	void VoiceInputProcessStart(){
		Log.d("voice", "VoiceInputStart");
		m_mainActivity.startVoiceInput();
	}

	void VoiceInputProcessStop(){
		Log.d("voice", "VoiceInputStop");
		m_mainActivity.stopVoiceInput();
	}


	/**
	 * A missing permission on API level M or later is requested with code 0 and answered from
	 * MainActivity.onRequestPermissionsResult. A permission already granted gets success at once,
	 * as does any permission below M, where hasPermission returns true without checking.
	 */
	void PermissionRequestProcess(String strPermission){
		Log.d("voice", "VoiceInputStop");
		if(!hasPermission(strPermission))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				m_mainActivity.requestPermissions(new String[]{strPermission}, 0);
			}
		}
		else
		{
			sendSuccess(AppStringKey.Action.PermissionRequest, null);
		}
		m_mainActivity.stopVoiceInput();
	}

	boolean hasPermission(String permissionStr){


		boolean bRet = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final Context context = m_mainActivity.getApplicationContext();
			int res = context.checkCallingOrSelfPermission(permissionStr);
			bRet = (res == PackageManager.PERMISSION_GRANTED);
		}
		return bRet;
	}

	void PermissionSettingOpenProcess(){
		m_mainActivity.GoPermissionSetting();
	}

	private static long GetTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	} // end of GetTotalInternalMemorySize

	/**
	 * Bytes the app may still use on the data partition, computed in long. For example, 100,000
	 * free blocks of 4096 bytes give 409,600,000 bytes, which is below the FreeSpaceCheck limit,
	 * so that check answers with an error.
	 */
	private static long GetAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

}
