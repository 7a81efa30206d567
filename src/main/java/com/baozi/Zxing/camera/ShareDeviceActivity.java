/*
 * Reads the serialized device from the "DEVICE" extra and shows its name and MAC. It also renders
 * a 400 by 400 QR code of the MAC, with a fixed prefix, into the image view. The QR bit matrix is
 * copied pixel by pixel into an ARGB array, with set modules black and the rest white, and that
 * array becomes the bitmap. An encoding failure is only logged, which leaves the image empty.
 */
package com.baozi.Zxing.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.Study.BaseActivity;
import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKdoorlock.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows the device of the "DEVICE" extra as a QR code of "HLK-LC01&amp;mac", the text that the
 * device list's scan accepts.
 */
public class ShareDeviceActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_device);
        // The extra must be present, because the next line dereferences the device.
        DeviceInfoCache device = (DeviceInfoCache) getIntent().getSerializableExtra("DEVICE");
        ((TextView) findViewById(R.id.tvName)).setText(device.getName() + "\n" + device.getMac());
        try {
            // The matrix size is read back below rather than assumed to be 400.
            BitMatrix matrix = new QRCodeWriter().encode("HLK-LC01&" + device.getMac(), BarcodeFormat.QR_CODE, 400, 400);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    // Pixels are stored row-major, so pixel (x, y) sits at y * width + x; with
                    // width 400, the point (3, 2) lands at index 803.
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            ((ImageView) findViewById(R.id.ivQrCode)).setImageBitmap(bitmap);
        } catch (WriterException e) {
            Log.e("ShareDeviceActivity", e.toString());
        }
    }
}
