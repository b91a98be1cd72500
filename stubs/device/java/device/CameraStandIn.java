/*
 * Stand-in for the phone's camera (android.hardware.Camera, API v1) under Robolectric: Robolectric's
 * ShadowCamera keeps the camera's state (parameters, preview, release); this adds what a sensor does
 * when a picture is taken, a JPEG frame of the picture size the app set. The frame is a plain
 * picture (a sky and floor gradient with the time it was taken), nothing the app reads back. A QR code
 * held in front of the camera (showCode, the launcher's `qr`) is one preview frame with the code.
 * Use with @Config(shadows = CameraStandIn.class) and ShadowCamera.addCameraInfo for each camera.
 */
package device;

import android.hardware.Camera;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    @RealObject
    private Camera camera;

    /** The camera whose preview frames the app last asked for. */
    private static Camera previewing;

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        if (callback != null) {
            previewing = camera;
        }
    }

    /** Holds TEXT's QR code in front of the camera: one NV21 preview frame, white, with the code in black. */
    public static void showCode(String text) throws WriterException {
        Camera.Size size = previewing.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 0xFF);
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        int side = Math.min(size.width, size.height) - 40;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    frame[((size.height - side) / 2 + y) * size.width + (size.width - side) / 2 + x] = 0;
                }
            }
        }
        Shadows.shadowOf(previewing).invokePreviewCallback(frame);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            Camera.Size size = getParameters().getPictureSize();
            jpeg.onPictureTaken(frame(size == null ? 640 : size.width, size == null ? 480 : size.height), camera);
        }
    }

    private static byte[] frame(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(140, 180, 225), 0, height / 2f, new Color(220, 230, 240)));
        g.fillRect(0, 0, width, height / 2);
        g.setPaint(new GradientPaint(0, height / 2f, new Color(160, 130, 100), 0, height, new Color(100, 80, 60)));
        g.fillRect(0, height / 2, width, height - height / 2);
        g.setColor(Color.BLACK);
        g.drawString(String.valueOf(System.currentTimeMillis()), 8, height - 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
