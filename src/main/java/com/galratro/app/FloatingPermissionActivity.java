/*
 * A see-through activity the floating service opens for what only an activity can ask: extra "mode"
 * "mic_for_voice" asks for RECORD_AUDIO and, when granted, has the service start live voice;
 * "screen_share" asks for screen capture and hands the grant (result code and data) to the service.
 * It finishes once the answer is in.
 */
package com.galratro.app;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;

import app.activityresult.ActivityResult;
import app.activityresult.ActivityResultHandler;
import app.activityresult.ContractActivityResultLauncher;

import base.LifecycleHook;

public final class FloatingPermissionActivity extends LifecycleHook implements ActivityResultHandler {
    public final ContractActivityResultLauncher micLauncher = registerForResult(new ActivityResultContracts(2), this);
    public final ContractActivityResultLauncher captureLauncher = registerForResult(new ActivityResultContracts(3), this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("screen_share".equals(getIntent().getStringExtra("mode"))) {
            captureLauncher.launch(getSystemService(MediaProjectionManager.class).createScreenCaptureIntent());
        } else {
            micLauncher.launch("android.permission.RECORD_AUDIO");
        }
    }

    /** The answer of either launcher: the microphone's Boolean or the screen capture's ActivityResult. */
    @Override
    public void onActivityResult(Object result) {
        Intent intent = new Intent(this, ArtinFloatingService.class);
        if (result instanceof ActivityResult capture && capture.resultCode == RESULT_OK && capture.data != null) {
            startService(intent.setAction(ArtinFloatingService.ACTION_SCREEN_SHARE)
                    .putExtra("result_code", capture.resultCode).putExtra("data", capture.data));
        } else if (Boolean.TRUE.equals(result)) {
            startService(intent.setAction(ArtinFloatingService.ACTION_LIVE_VOICE));
        }
        finish();
    }
}
