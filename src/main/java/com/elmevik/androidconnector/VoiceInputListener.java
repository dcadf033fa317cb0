/*
 * Receives Android speech recognizer callbacks, logs each one, and forwards three of them to
 * AppConnector under the same "VoiceInputStart" name. Readiness goes out as a success with no
 * payload, the recognized text as a success with a "voice" field, and failures as an error with a
 * "code" field; the other callbacks only log.
 */
package com.elmevik.androidconnector;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceInputListener implements RecognitionListener {
    @Override
    public void onRmsChanged(float rmsdB) {
        Log.d("voice", "onRmsChanged");
    }

    @Override
    public void onResults(Bundle results) {
        Log.d("voice", "onResults");
        // Only the first candidate is sent, and an empty list sends nothing.
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        if(matches.size() > 0){
            JSONObject result = new JSONObject();
            try {
                result.put("voice", matches.get(0));
                AppConnector.getInstance().sendSuccessJson("VoiceInputStart", result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d("voice", "onReadyForSpeech");
        // The null payload is what tells this event apart from the result message that shares its
        // name.
        AppConnector.getInstance().sendSuccessJson("VoiceInputStart", null);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.d("voice", "onPartialResults");
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.d("voice", "onEvent");
    }

    @Override
    public void onError(int error) {
        Log.d("voice", "onError : " + error);
        // error is one of the SpeechRecognizer ERROR_ codes and is passed on as a number for the
        // receiver to interpret.
        JSONObject result = new JSONObject();
        try {
            result.put("code", error);
            AppConnector.getInstance().sendErrorJson("VoiceInputStart", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEndOfSpeech() {
        Log.d("voice", "onEndOfSpeech");
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.d("voice", "onBufferReceived");
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d("voice", "onBeginningOfSpeech");
    }
}
