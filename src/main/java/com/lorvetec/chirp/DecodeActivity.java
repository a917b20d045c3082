/*
 * Records microphone audio on a background task and runs each block through a GoertzelFilter. The
 * stronger of two magnitudes is fed into a ChirpDetector. Progress comes back on the UI thread
 * through onProgress, which starts a one-minute timeout once progress passes 0.04 and, at 100,
 * builds a Reading from the detector's bytes. A faulty reading shows the failure view; a good one
 * is saved through ChirpApplication and reveals the button that opens ReportActivity. The shared
 * decoding flag tells the timeout whether a decode is still running; onPause cancels the task and
 * the timeout, and onResume restarts the task unless a result is already shown. A recording that
 * fails before a chirp has started shows the failure view at once.
 */
package com.lorvetec.chirp;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.lorvetec.audiolink.ei_us.R;
import com.lorvetec.chirp.decoder.ChirpDetector;
import com.lorvetec.chirp.decoder.GoertzelFilter;
import com.lorvetec.chirp.reading.Reading;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

/**
 * Asynchronously records audio and proceses it using the ChirpDetector. Shows
 * a progress bar and a visualization of the audio signal while decoding.
 * If decoding is successful it sends the result to the ReportActivity for 
 * display.
 *
 */
public class DecodeActivity extends AppCompatActivity {
    DecodeTask recordTask;
    private SignalView signalView;
    private HoloCircularProgressBar progressBar;
    Animation bottomUpAnim;
    private long messageId;
    /**
     * Set when progress first passes the start threshold and cleared on completion or timeout; it
     * keeps the timeout from being posted twice and tells the timeout whether decoding finished
     * first.
     */
    private boolean decoding = false;
    /**
     * Created with the activity on the main thread, so timeoutTask runs on the UI thread alongside
     * onProgress and the two never race on decoding.
     */
    private final Handler handler = new Handler();
    
    /**
     * If decoding has not completed before timeout cancel the task and display
     * failure.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing if onProgress already reached 100 and cleared the flag before the
            // minute ran out.
            if (decoding) {
                decoding = false;
                if (recordTask != null) {
                    recordTask.cancel(true);
                }
                showFailure();
            }
        }
    };
    
    /**
     * Called by decoder when a message has been decoded.
     *
     * @param reading
     */
    private void onMessageDecoded(Reading reading) {
        // The returned row id is kept so onViewEvents can pass it to ReportActivity.
        messageId = ((ChirpApplication) getApplication()).saveMessage(reading);
        // Child 2 of both animators is the success state; this class uses 1 for decoding and 3 for
        // failure.
        showProgressChild(2);
        showStatusChild(2);
        showAnimatedView(R.id.viewEventsButton);
    }

    private void showStatusChild(int statusChild) {
        ViewAnimator statusAnim = (ViewAnimator) findViewById(R.id.statusMessage);
        statusAnim.setDisplayedChild(statusChild);
    }

    private void showProgressChild(int child) {
        ViewAnimator anim = (ViewAnimator) findViewById(R.id.progress_slot);
        anim.setDisplayedChild(child);
    }

    private void showAnimatedView(int viewId){
        View view = findViewById(viewId);
        view.startAnimation(bottomUpAnim);
        view.setVisibility(View.VISIBLE);
    }

    private void showFailure() {
        findViewById(R.id.exclamation_mark).setVisibility(View.VISIBLE);

        showStatusChild(3);
        showProgressChild(3);
        showAnimatedView(R.id.tryAgainButton);
    }


    /**
     * Called by decoder whenever it has progress it can report back.
     * Updates the progress bar to the reported value and starts counting 
     * down until timeout.
     * If the reported value is 100% it sends it on for further processing. 
     * @param pr
     */
    void onProgress(float pr) {
        // Ignores updates still queued after onPause has cleared the task.
        if (recordTask == null)
            return;
        progressBar.setProgress(pr);
        

        // Progress above 0.04 counts as the start of a chirp, and the flag makes this run once per
        // decode: updates of 0.05 and then 0.3 post the timeout only on 0.05.
        if (pr > 0.04f && !decoding) {
            // Start the timeout 
            decoding = true;
            showProgressChild(1);
            showStatusChild(1);

            handler.postDelayed(timeoutTask, 60000);// 1 min
        }
        // Only a progress of exactly 100 completes the decode. The task is cancelled first so no
        // more audio is read, then the detector's bytes become a Reading stamped with the current
        // time.
        if (pr == 100) {
            decoding = false;
            recordTask.cancel(true);
            Reading reading = Reading.create(System.currentTimeMillis(),recordTask.getResult());
            if (reading.hasAnyFault())
                showFailure();
            else {
                onMessageDecoded(reading);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        signalView = (SignalView) findViewById(R.id.iw);
        progressBar = (HoloCircularProgressBar) findViewById(R.id.progress);
        bottomUpAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_up);

        // Both literals are equal, so this branch always runs and the custom prompt always
        // replaces the layout's text.
        if ("ei_us".equals("ei_us")) {
            // ei_us has custom prompt
            TextView prompt = (TextView) findViewById(R.id.prompt);
            prompt.setText(R.string.press_test_button_4_times);
        }
    }

    @Override
    protected void onPause() {
        // Cancelling ends the recording loop at its next isCancelled check. Clearing the field
        // makes onProgress ignore any update already queued; the new recording on resume gets a
        // timeout of its own.
        if (recordTask != null) {
            recordTask.cancel(true);
            recordTask = null;
        }
        handler.removeCallbacks(timeoutTask);
        decoding = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        View viewEvents = findViewById(R.id.viewEventsButton);
        // A visible events button means a message was already decoded, so returning to the screen
        // does not start a new recording.
        if (viewEvents.getVisibility() != View.VISIBLE) {
            recordTask = new DecodeTask();
            recordTask.execute();
        }
    }


    /**
     * Records audio and feeds it to the decoder.
     */
    public class DecodeTask extends AsyncTask<Void, Float, Void> {

        private final double frequencyFactor = 0.0025;
        private final GoertzelFilter filter = new GoertzelFilter(110, frequencyFactor);
        private final ChirpDetector decoder = new ChirpDetector();
        /**
         * progress is written on the background thread and read in updateProgress on the UI
         * thread; lastProgress lets only changed values reach onProgress.
         */
        private float progress = 0;
        private float lastProgress = 0;
        
        public int[] getResult() {
            return decoder.getBytes();
        }

        /**
         * Record and decode in the background until the task is cancelled.
         */
        protected Void recordAndDecode(Void... params) {
            AudioRecord recorder = null;
            try {
                // The minimum buffer size for 44.1 kHz stereo 16-bit PCM sizes the recorder's
                // internal buffer; the reads below use their own 220-short array.
                int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                recorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, 44100, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

                // Stereo samples interleave the two channels, so each read of 220 shorts holds 110
                // frames.
                short[] buffer = new short[220];

                recorder.startRecording();
                while (!isCancelled()) {

                    int read = recorder.read(buffer, 0, buffer.length);

                    // A short read leaves the loop by throwing; the catch below logs it and
                    // releases the recorder, and onPostExecute shows the failure.
                    if (read != 220) {
                        throw new RuntimeException("Recorded less than <signalSize> samples:" + read);
                    }

                    // The larger of the two filter magnitudes becomes this block's single value,
                    // used both by the detector and by the signal display.
                    float sample = Math.max(filter.evenMagnitude(buffer), filter.oddMagnitude(buffer));

                    decoder.addSample(sample);
                    progress = decoder.getProgress();

                    // The sample travels as the progress value, while decode progress reaches the
                    // UI through the progress field.
                    publishProgress(sample);
                }
                recorder.stop();
                recorder.release();

            } catch (Throwable t) {
                Log.e("Chirp", "Recording Failed", t);
                if (recorder != null) recorder.release();
            }
            return null;
        }


        protected void updateProgress(Float... values) {
            // Many samples share one progress value, so only a change is passed on. Because
            // progress is read when this runs, it may be newer than the sample it arrives with.
            if (progress != lastProgress) {
                lastProgress = progress;
                onProgress(progress);
            }

            float sample = values[0];
            signalView.drawSample(sample);
        }

        @Override
        protected Void doInBackground(Void... submitParams) {
            return recordAndDecode(submitParams);
        }

        @Override
        protected void onProgressUpdate(Float... values) {
            updateProgress(values);

        }

        /**
         * Only a failed recording ends the task without a cancel. Once a chirp has started, the
         * timeout shows the failure.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (!decoding)
                showFailure();
        }

    }

    /**
     * Finishing and launching a fresh instance resets all views, and onResume of the new instance
     * starts a new DecodeTask.
     */
    public void onTryAgain(View view) {
        finish();
        Intent intent = new Intent(this, DecodeActivity.class);
        startActivity(intent);
    }


    /**
     * Open the ReportActivity to display the details of the message.
     *
     * @param view
     */
    public void onViewEvents(View view) {
        // autofill_pi is forwarded only when this activity was itself started with it.
        finish();
        Intent intent = new Intent(this, ReportActivity.class);
        intent.putExtra("message_id", messageId);
        intent.putExtra("first_view", true);

        if(getIntent().hasExtra("autofill_pi")) {
            intent.putExtra("autofill_pi", "yes");
        }

        startActivity(intent);
    }


}
