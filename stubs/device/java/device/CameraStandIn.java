/*
 * Stand-in for the phone's camera (android.hardware.Camera, API v1) under Robolectric: Robolectric's
 * ShadowCamera keeps the camera's state (parameters, preview, release); this adds what a sensor does
 * when a picture is taken, a JPEG frame of the picture size the app set. The frame is a plain
 * picture (a sky and floor gradient with the time it was taken), nothing the app reads back.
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
import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    @RealObject
    private Camera camera;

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
