/*
 * Reads a QR code from a photo. The scan button asks the camera app for a picture with request
 * code REQUEST_IMAGE_CAPTURE. onActivityResult passes the returned bitmap to decodeQrCode, which
 * runs the ZXing QR reader on its pixels. It then shows the decoded text or a not-found message.
 */
package com.galnofen.khuranatravels;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Takes a picture with the camera app and shows the text of the QR code found in it.
 */
public class QrCodeActivity extends Activity {
    /**
     * Matches a result in onActivityResult to the capture started by ScanClickListener.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    TextView titleView, resultView;
    ImageButton backButton;
    Button scanButton;

    /**
     * Returns the text of the QR code in the picture, or null when it holds none.
     */
    public String decodeQrCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Holds one ARGB int per pixel, filled row by row with a stride equal to the bitmap's
        // width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // HybridBinarizer turns luminance into black and white using local thresholds, which copes
        // with uneven lighting in photos.
        BinaryBitmap binaryBitmap = new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER makes the reader spend more time searching, favouring accuracy over speed.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(binaryBitmap, hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled capture or a missing result leaves the previous text in place.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null) {
            // With no output location given to the camera app, the picture comes back as a small
            // bitmap in the "data" extra.
            Bitmap picture = (Bitmap) data.getParcelableExtra("data");
            String text = picture == null ? null : decodeQrCode(picture);
            if (text == null) {
                resultView.setText(R.string.qr_not_found);
            } else {
                resultView.setText(text);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        try {
            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        titleView = (TextView) findViewById(R.id.txtTitle_Base);
        titleView.setText(R.string.menu_qr_code);
        backButton = (ImageButton) findViewById(R.id.ib_menuButton);
        backButton.setImageResource(R.drawable.ic_action_back);
        backButton.setOnClickListener(new BackClickListener(this));
        resultView = (TextView) findViewById(R.id.tv_qrResult);
        scanButton = (Button) findViewById(R.id.btn_scanQr);
        scanButton.setOnClickListener(new ScanClickListener(this));
    }

    public class ScanClickListener implements View.OnClickListener {
        public ScanClickListener(QrCodeActivity activity) {
        }

        @Override
        public void onClick(View v) {
            // Starts the capture from the enclosing activity, so its result arrives in
            // onActivityResult.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
        }
    }
}
