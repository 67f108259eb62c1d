/*
 * An activity that settles on one trip in onCreate, hosts a finger-drawn pad, and on save turns
 * the pad into a private PNG before marking the trip signed and starting a background upload. The
 * trip id is fixed once in onCreate and reused by save for the file name, so signing the same trip
 * again overwrites its file. SignaturePad keeps a single Path that touch events extend, onDraw
 * paints, getBitmap replays onto a new white bitmap and clear empties. SignatureFilter matches the
 * same prefix and suffix that save builds names from, so the two constants must stay in step.
 */
package com.norradex.chofer.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.db.ClientOkDbHelper;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.SignatureHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * The client signs on screen. Save stores the signature as "sign_<tripId>.png" in the files dir,
 * marks the trip signed (ClientOkDbHelper.signTrip) and sends it (SignatureHelper.sendSignature,
 * which reads the trip id back from the name); ConfirmClientActivity shows the signed state on
 * resume. The trip: the one waiting for a signature with the extra open_to_sign, else the open one.
 */
public class SignatureActivity extends AppCompatActivity {
    private static final String TAG = "SignatureActivity";

    /**
     * Package-private so save and SignatureFilter share one naming rule.
     */
    static final String SIGN_PREFIX = "sign_";
    static final String SIGN_SUFFIX = ".png";

    /**
     * Set in onCreate before any button listener exists, so save always sees the chosen trip's id.
     */
    private long mTripId;
    private SignaturePad mSignaturePad;

    /**
     * Accepts the stored signature files (ProblemsActivity's sign_send lists them to resend).
     */
    public static class SignatureFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Case-sensitive test on the whole name: "sign_42.png" is accepted, while
            // "sign_42.png.tmp" and "Sign_42.png" are not.
            return name.startsWith(SIGN_PREFIX) && name.endsWith(SIGN_SUFFIX);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        // A missing extra reads as false, so a plain launch signs the open trip.
        boolean openToSign = getIntent().getBooleanExtra("open_to_sign", false);
        TripsDbHelper tripsDbHelper = new TripsDbHelper(this);
        TripItem tripItem = openToSign ? tripsDbHelper.getToSign() : tripsDbHelper.getOpen();
        // With no trip the activity closes before the pad and button listeners are set up, so save
        // can never run with an unset id.
        if (tripItem == null) {
            LogHelper.getInstance(this).logError(TAG, "onCreate", "no trip to sign, openToSign: " + openToSign);
            finish();
            return;
        }
        mTripId = tripItem.getTripId();
        LogHelper.getInstance(this).logInfo(TAG, "onCreate", "tripId: " + mTripId);

        // The pad is built in code and stretched to fill the layout's container.
        mSignaturePad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signaturePad)).addView(mSignaturePad,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.clearButton).setOnClickListener(v -> mSignaturePad.clear());
        findViewById(R.id.saveButton).setOnClickListener(v -> save());
    }

    private void save() {
        // Nothing is written and the screen stays open when no stroke has been drawn since the
        // last clear.
        if (mSignaturePad.isEmpty()) {
            Toast.makeText(this, R.string.signature_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: trip 42 gives "sign_42.png".
        final String fileName = SIGN_PREFIX + mTripId + SIGN_SUFFIX;
        // try-with-resources closes the stream even when compress fails, and MODE_PRIVATE replaces
        // any earlier file for the same trip.
        try (FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality value 100 has no effect.
            mSignaturePad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogHelper.getInstance(this).logError(TAG, "save", e);
            Toast.makeText(this, R.string.signature_save_error, Toast.LENGTH_LONG).show();
            return;
        }
        LogHelper.getInstance(this).logInfo(TAG, "save", fileName);

        // The trip is marked signed only after the file exists, so the upload started next has a
        // file to read.
        new ClientOkDbHelper(this).signTrip(mTripId, true);
        // Sent off the UI thread, as ProblemsActivity's sign_send does.
        new Thread(() -> SignatureHelper.sendSignature(SignatureActivity.this, fileName)).start();
        // The activity closes at once; the upload thread keeps running on its own.
        finish();
    }

    /**
     * A white pad that draws the finger's strokes.
     */
    static class SignaturePad extends View {
        /**
         * Holds every stroke since the last clear; each finger-down starts a new subpath in it.
         */
        private final Path mPath = new Path();
        private final Paint mPaint = new Paint();

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            mPaint.setAntiAlias(true);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // Round joins and caps with a 6-pixel width keep strokes smooth at corners and ends.
            mPaint.setStrokeWidth(6f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Any other action, such as cancel or a second pointer, returns false and draws
            // nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Finger-up adds a final segment so the last touched point is part of the
                    // stroke.
                    mPath.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            // Asks for a redraw so the stroke appears while the finger moves.
            invalidate();
            // Returning true for finger-down is what keeps the following move and up events coming
            // to this view.
            return true;
        }

        boolean isEmpty() {
            return mPath.isEmpty();
        }

        void clear() {
            // Empties the path, so isEmpty is true again and save refuses until a new stroke.
            mPath.reset();
            invalidate();
        }

        Bitmap getBitmap() {
            // Math.max keeps both sides at least 1, since a bitmap cannot be 0 wide or high; a
            // view not yet laid out gives a 1x1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB_8888 bitmap starts transparent and the view's background is not part of
            // it, so white is painted first.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(mPath, mPaint);
            return bitmap;
        }
    }
}
