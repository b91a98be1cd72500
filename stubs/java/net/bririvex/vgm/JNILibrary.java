/*
 * Stand-in for the native 3D engine behind net.bririvex.vgm.JNILibrary (its native library is not
 * in the tree). It reads the stub mesh format of stubs/MESH-FORMAT.md, keeps the loaded scene and
 * the state the app sets (layer visibilities, view mode, projection, camera) so that the app and
 * the tests can read it back, and hands a VGX model to the AR scene sink through the sink's
 * callbacks, found by name as native code finds them through JNI. It draws no model: its GL
 * calls only clear the view.
 */
package net.bririvex.vgm;

import android.opengl.GLES20;
import android.util.Log;

import net.bririvex.ar.vgx.SceneFormScene;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Each load parses the mesh text into a fresh Model and then replaces the static scene with it,
 * picking the file's first camera or, failing that, one framing all vertices; a parse failure is
 * logged and the part read so far still becomes the scene. loadVGXToSceneForm parses into its own
 * Model and leaves the static state untouched, stopping before any sink call when reading fails.
 * Layer visibilities, view mode, projection and camera persist across loads until release clears
 * them, and isObjectVisible combines those visibilities with the loaded scene's layer lists.
 */
public final class JNILibrary
{
    private static final String TAG = "JNILibrary";
    private static final String VGX_MESH_ENTRY = "model.mesh";
    /** Degrees the view turns for a full joystick deflection. */
    private static final double JOYSTICK_STEP_DEGREES = 2.0;

    /** The visibility values the app sends (DesignLayerData.VGMVisibility numbers). */
    public static final int VISIBILITY_VISIBLE = 0;
    public static final int VISIBILITY_INVISIBLE = 3;

    /** A camera: eye, up vector and centre, field of view (degrees) and projection number. */
    public static final class Camera
    {
        public final double[] eye;
        public final double[] up;
        public final double[] center;
        public final double fov;
        public final int projection;

        Camera(double[] eye, double[] up, double[] center, double fov, int projection)
        {
            this.eye = eye;
            this.up = up;
            this.center = center;
            this.fov = fov;
            this.projection = projection;
        }
    }

    private static final class Material
    {
        final int id;
        final float[] color;
        final String texture;

        Material(int id, float[] color, String texture)
        {
            this.id = id;
            this.color = color;
            this.texture = texture;
        }
    }

    private static final class Part
    {
        final Material material;
        final List<int[]> faces = new ArrayList<>();

        Part(Material material)
        {
            this.material = material;
        }
    }

    private static final class Light
    {
        String type;
        float[] color;
        double[] position;
        float[] direction = {0f, 0f, -1f};
        float[] cutoffs = {30f, 45f};
    }

    private static final class SceneObject
    {
        final String id;
        final List<float[]> vertices = new ArrayList<>();
        final List<float[]> normals = new ArrayList<>();
        final List<float[]> uvs = new ArrayList<>();
        final List<Part> parts = new ArrayList<>();
        final List<float[]> instances = new ArrayList<>();
        final List<Light> lights = new ArrayList<>();

        SceneObject(String id)
        {
            this.id = id;
        }

        int faceCount()
        {
            int n = 0;
            for (Part p : parts)
                n += p.faces.size();
            return n;
        }
    }

    private static final class Model
    {
        final Map<Integer, Material> materials = new HashMap<>();
        final Map<String, SceneObject> objects = new LinkedHashMap<>();
        final List<Light> lights = new ArrayList<>();
        final Map<Long, List<String>> layers = new LinkedHashMap<>();
        final Map<Long, String> layerNames = new LinkedHashMap<>();
        final List<String> cameraNames = new ArrayList<>();
        final List<Camera> cameras = new ArrayList<>();
        File baseDir;
    }

    // ---- engine state -------------------------------------------------------------------------

    private static Model sModel;
    private static Camera sCamera;
    private static int sViewMode;
    private static int sProjection;
    private static final Map<Long, Integer> sLayerVisibilities = new HashMap<>();

    private JNILibrary()
    {
    }

    // ---- loading ------------------------------------------------------------------------------

    /** Loads a VWG scene: its materials file (may be null or empty) and its scene file. */
    public static synchronized void loadScene(String scenePath, String materialsPath)
    {
        Model model = new Model();
        try
        {
            if (materialsPath != null)
                parseFile(new File(materialsPath), model);
            if (scenePath != null)
                parseFile(new File(scenePath), model);
            else
                Log.w(TAG, "loadScene: no scene file");
        }
        catch (IOException | RuntimeException e)
        {
            Log.e(TAG, "loadScene: cannot read " + scenePath, e);
        }
        setModel(model);
    }

    /** Loads a VGX model: a zip holding model.mesh, or a bare mesh file. */
    public static synchronized void loadVGXFile(String path)
    {
        Model model = new Model();
        try
        {
            readVGX(path, model);
        }
        catch (IOException | RuntimeException e)
        {
            Log.e(TAG, "loadVGXFile: cannot read " + path, e);
        }
        setModel(model);
    }

    private static void setModel(Model model)
    {
        sModel = model;
        sCamera = initialCamera(model);
    }

    /**
     * Reads a VGX model and hands it to the sink (the AR scene), object by object: beginObject,
     * meshPart per material part, instances, light per light, endObject. Lights outside any object
     * come last, each as an object of its own.
     */
    public static void loadVGXToSceneForm(String path, SceneFormScene sink)
    {
        Model model = new Model();
        try
        {
            readVGX(path, model);
        }
        catch (IOException | RuntimeException e)
        {
            Log.e(TAG, "loadVGXToSceneForm: cannot read " + path, e);
            return;
        }

        for (SceneObject object : model.objects.values())
            emitObject(sink, model, object);

        int i = 0;
        for (Light light : model.lights)
        {
            SceneObject holder = new SceneObject("light-" + (++i));
            holder.lights.add(light);
            emitObject(sink, model, holder);
        }
    }

    private static void emitObject(SceneFormScene sink, Model model, SceneObject object)
    {
        sink.beginObject(object.id);
        for (Part part : object.parts)
            emitPart(sink, model, object, part);

        List<float[]> transforms = object.instances.isEmpty() ? Arrays.asList(identity()) : object.instances;
        float[] all = new float[transforms.size() * 16];
        for (int i = 0; i < transforms.size(); ++i)
            System.arraycopy(transforms.get(i), 0, all, i * 16, 16);
        sink.instances(all);

        for (Light light : object.lights)
        {
            float[] color = {light.color[0], light.color[1], light.color[2], 1f};
            sink.light(light.type, true, false, color, light.cutoffs.clone(), light.direction.clone(),
                light.position.clone(), "eNone", transforms.get(0).clone());
        }
        sink.endObject();
    }

    /**
     * Hands one part on with its own vertex arrays and 0-based indices into them. Without normals
     * in the file every face gets its own three corners carrying the face normal.
     */
    private static void emitPart(SceneFormScene sink, Model model, SceneObject object, Part part)
    {
        boolean hasNormals = !object.normals.isEmpty() && object.normals.size() == object.vertices.size();
        boolean hasUVs = !object.uvs.isEmpty() && object.uvs.size() == object.vertices.size();
        List<Integer> corners = new ArrayList<>();
        Map<Integer, Integer> remap = new HashMap<>();
        int[] indices = new int[part.faces.size() * 3];
        int k = 0;
        for (int[] face : part.faces)
        {
            for (int v : face)
            {
                Integer index = hasNormals ? remap.get(v) : null;
                if (index == null)
                {
                    index = corners.size();
                    corners.add(v);
                    if (hasNormals)
                        remap.put(v, index);
                }
                indices[k++] = index;
            }
        }

        float[] positions = new float[corners.size() * 3];
        float[] normals = new float[corners.size() * 3];
        float[] uvs = hasUVs ? new float[corners.size() * 2] : new float[0];
        for (int i = 0; i < corners.size(); ++i)
        {
            int v = corners.get(i);
            System.arraycopy(object.vertices.get(v), 0, positions, i * 3, 3);
            float[] n = hasNormals ? object.normals.get(v) : faceNormal(object, part.faces.get(i / 3));
            System.arraycopy(n, 0, normals, i * 3, 3);
            if (hasUVs)
                System.arraycopy(object.uvs.get(v), 0, uvs, i * 2, 2);
        }

        Material m = part.material;
        String texture = m.texture == null ? "" : resolve(model, m.texture);
        sink.meshPart(positions, normals, indices, uvs, m.color.clone(), texture, m.id, true, true, false);
    }

    private static String resolve(Model model, String texture)
    {
        File f = new File(texture);
        return (f.isAbsolute() || model.baseDir == null ? f : new File(model.baseDir, texture)).getAbsolutePath();
    }

    private static float[] faceNormal(SceneObject object, int[] face)
    {
        float[] a = object.vertices.get(face[0]);
        float[] b = object.vertices.get(face[1]);
        float[] c = object.vertices.get(face[2]);
        double[] n = cross(new double[]{b[0] - a[0], b[1] - a[1], b[2] - a[2]},
            new double[]{c[0] - a[0], c[1] - a[1], c[2] - a[2]});
        double len = Math.sqrt(dot(n, n));
        if (len == 0)
            return new float[]{0f, 0f, 0f};
        return new float[]{(float) (n[0] / len), (float) (n[1] / len), (float) (n[2] / len)};
    }

    private static void readVGX(String path, Model model) throws IOException
    {
        File file = new File(path);
        model.baseDir = file.getAbsoluteFile().getParentFile();
        if (isZip(file))
        {
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file)))
            {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null)
                {
                    if (VGX_MESH_ENTRY.equals(new File(entry.getName()).getName()))
                    {
                        parse(new InputStreamReader(zip, StandardCharsets.UTF_8), model);
                        return;
                    }
                }
            }
            throw new IOException(path + " holds no " + VGX_MESH_ENTRY);
        }
        parseFile(file, model);
    }

    private static boolean isZip(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            byte[] head = new byte[4];
            return in.read(head) == 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4;
        }
    }

    private static void parseFile(File file, Model model) throws IOException
    {
        if (model.baseDir == null)
            model.baseDir = file.getAbsoluteFile().getParentFile();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
        {
            parse(reader, model);
        }
    }

    private static void parse(Reader reader, Model model) throws IOException
    {
        BufferedReader in = new BufferedReader(reader);
        SceneObject object = null;
        Part part = null;
        String line;
        int lineNo = 0;
        while ((line = in.readLine()) != null)
        {
            ++lineNo;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] t = line.split("\\s+");
            try
            {
                switch (t[0])
                {
                    case "o":
                        object = new SceneObject(t[1]);
                        model.objects.put(object.id, object);
                        part = null;
                        break;
                    case "m":
                    {
                        int id = Integer.parseInt(t[1]);
                        Material material = model.materials.get(id);
                        if (t.length >= 6)
                        {
                            material = new Material(id, floats(t, 2, 4), t.length > 6 ? t[6] : null);
                            model.materials.put(id, material);
                        }
                        else if (material == null)
                        {
                            material = new Material(id, new float[]{0.8f, 0.8f, 0.8f, 1f}, null);
                        }
                        if (object != null)
                        {
                            part = new Part(material);
                            object.parts.add(part);
                        }
                        break;
                    }
                    case "v":
                        need(object, line).vertices.add(floats(t, 1, 3));
                        break;
                    case "vn":
                        need(object, line).normals.add(floats(t, 1, 3));
                        break;
                    case "vt":
                        need(object, line).uvs.add(floats(t, 1, 2));
                        break;
                    case "f":
                    {
                        SceneObject o = need(object, line);
                        int[] face = {Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])};
                        for (int v : face)
                            if (v < 0 || v >= o.vertices.size())
                                throw new IllegalArgumentException("vertex " + v + " not defined");
                        if (part == null)
                        {
                            part = new Part(new Material(0, new float[]{0.8f, 0.8f, 0.8f, 1f}, null));
                            o.parts.add(part);
                        }
                        part.faces.add(face);
                        break;
                    }
                    case "inst":
                        need(object, line).instances.add(floats(t, 1, 16));
                        break;
                    case "light":
                    {
                        Light light = new Light();
                        light.type = lightType(t[1]);
                        light.color = floats(t, 2, 3);
                        float[] p = floats(t, 5, 3);
                        light.position = new double[]{p[0], p[1], p[2], 1.0};
                        if (t.length >= 13)
                        {
                            light.direction = floats(t, 8, 3);
                            light.cutoffs = floats(t, 11, 2);
                        }
                        if (object != null)
                            object.lights.add(light);
                        else
                            model.lights.add(light);
                        break;
                    }
                    case "layer":
                    {
                        long id = Long.parseLong(t[1]);
                        model.layerNames.put(id, t[2]);
                        model.layers.put(id, new ArrayList<>(Arrays.asList(t).subList(3, t.length)));
                        break;
                    }
                    case "camera":
                    {
                        float[] v = floats(t, 2, 7);
                        model.cameraNames.add(t[1]);
                        model.cameras.add(new Camera(new double[]{v[0], v[1], v[2]}, new double[]{0, 0, 1},
                            new double[]{v[3], v[4], v[5]}, v[6], 1));
                        break;
                    }
                    default:
                        Log.w(TAG, "line " + lineNo + ": unknown record " + t[0]);
                }
            }
            catch (RuntimeException e)
            {
                throw new IOException("line " + lineNo + ": " + line + ": " + e.getMessage(), e);
            }
        }
    }

    private static SceneObject need(SceneObject object, String line)
    {
        if (object == null)
            throw new IllegalArgumentException("outside an object");
        return object;
    }

    private static float[] floats(String[] t, int from, int count)
    {
        if (t.length < from + count)
            throw new IllegalArgumentException("expected " + count + " numbers");
        float[] out = new float[count];
        for (int i = 0; i < count; ++i)
            out[i] = Float.parseFloat(t[from + i]);
        return out;
    }

    private static String lightType(String name)
    {
        switch (name)
        {
            case "spot":
                return "eSpot";
            case "directional":
                return "eDirection";
            case "point":
                return "ePoint";
            default:
                throw new IllegalArgumentException("unknown light type " + name);
        }
    }

    // ---- cameras ------------------------------------------------------------------------------

    /** The file's first camera, else a view of the whole model from the front, above. */
    private static Camera initialCamera(Model model)
    {
        if (!model.cameras.isEmpty())
            return model.cameras.get(0);

        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        boolean any = false;
        for (SceneObject o : model.objects.values())
        {
            List<float[]> transforms = o.instances.isEmpty() ? Arrays.asList(identity()) : o.instances;
            for (float[] m : transforms)
            {
                for (float[] v : o.vertices)
                {
                    for (int i = 0; i < 3; ++i)
                    {
                        // column-major: row i of M times (x, y, z, 1)
                        double c = m[i] * v[0] + m[4 + i] * v[1] + m[8 + i] * v[2] + m[12 + i];
                        min[i] = Math.min(min[i], c);
                        max[i] = Math.max(max[i], c);
                    }
                    any = true;
                }
            }
        }
        if (!any)
            return new Camera(new double[]{0, -10, 5}, new double[]{0, 0, 1}, new double[]{0, 0, 0}, 45, 1);

        double[] center = {(min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2};
        double[] size = {max[0] - min[0], max[1] - min[1], max[2] - min[2]};
        double radius = Math.max(Math.sqrt(dot(size, size)) / 2, 1e-3);
        double distance = radius / Math.tan(Math.toRadians(45 / 2.0)) * 1.2;
        double[] eye = {center[0], center[1] - distance * 0.8, center[2] + distance * 0.6};
        return new Camera(eye, new double[]{0, 0, 1}, center, 45, 1);
    }

    public static synchronized void activateCamera(double eyeX, double eyeY, double eyeZ, double upX, double upY, double upZ,
                                                   double centerX, double centerY, double centerZ, double fov, int projection)
    {
        sCamera = new Camera(new double[]{eyeX, eyeY, eyeZ}, new double[]{upX, upY, upZ},
            new double[]{centerX, centerY, centerZ}, fov, projection);
        sProjection = projection;
    }

    public static synchronized void resetCamera()
    {
        if (sModel != null)
            sCamera = initialCamera(sModel);
    }

    /**
     * Turns the view in place: pan about the up vector (positive to the right), tilt about the
     * view's right axis (positive upwards), each by up to JOYSTICK_STEP_DEGREES.
     */
    public static synchronized void moveCamera(double pan, double tilt)
    {
        if (sCamera == null)
            return;
        double[] eye = sCamera.eye;
        double[] up = normalize(sCamera.up);
        double[] dir = sub(sCamera.center, eye);
        dir = rotate(dir, up, -Math.toRadians(pan * JOYSTICK_STEP_DEGREES));
        double[] right = normalize(cross(dir, up));
        dir = rotate(dir, right, Math.toRadians(tilt * JOYSTICK_STEP_DEGREES));
        double[] center = {eye[0] + dir[0], eye[1] + dir[1], eye[2] + dir[2]};
        sCamera = new Camera(eye.clone(), sCamera.up.clone(), center, sCamera.fov, sCamera.projection);
    }

    // ---- view state ---------------------------------------------------------------------------

    public static synchronized void setLayerVisibility(long layerId, int visibility)
    {
        sLayerVisibilities.put(layerId, visibility);
    }

    public static synchronized void setViewMode(int viewMode)
    {
        sViewMode = viewMode;
    }

    public static synchronized void setProjection(int projection)
    {
        sProjection = projection;
    }

    /** Drops the scene and everything set for it. */
    public static synchronized void release()
    {
        sModel = null;
        sCamera = null;
        sViewMode = 0;
        sProjection = 0;
        sLayerVisibilities.clear();
    }

    // ---- drawing ------------------------------------------------------------------------------

    public static void onSurfaceCreated()
    {
        GLES20.glClearColor(0.85f, 0.87f, 0.9f, 1f);
    }

    public static void onSurfaceChanged(int width, int height)
    {
        GLES20.glViewport(0, 0, width, height);
    }

    public static void drawFrame()
    {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }

    // ---- read back ----------------------------------------------------------------------------

    /** True when the loaded scene holds at least one triangle. */
    public static synchronized boolean hasGeometry()
    {
        if (sModel == null)
            return false;
        for (SceneObject o : sModel.objects.values())
            if (o.faceCount() > 0)
                return true;
        return false;
    }

    public static synchronized List<String> getObjectIds()
    {
        return sModel == null ? new ArrayList<>() : new ArrayList<>(sModel.objects.keySet());
    }

    /** An object is drawn unless every layer that holds it is invisible. */
    public static synchronized boolean isObjectVisible(String objectId)
    {
        if (sModel == null || !sModel.objects.containsKey(objectId))
            return false;
        boolean inLayer = false;
        for (Map.Entry<Long, List<String>> layer : sModel.layers.entrySet())
        {
            if (!layer.getValue().contains(objectId))
                continue;
            inLayer = true;
            Integer v = sLayerVisibilities.get(layer.getKey());
            if (v == null || v != VISIBILITY_INVISIBLE)
                return true;
        }
        return !inLayer;
    }

    public static synchronized int getLayerVisibility(long layerId)
    {
        Integer v = sLayerVisibilities.get(layerId);
        return v == null ? VISIBILITY_VISIBLE : v;
    }

    public static synchronized Camera getCamera()
    {
        return sCamera;
    }

    public static synchronized int getViewMode()
    {
        return sViewMode;
    }

    public static synchronized int getProjection()
    {
        return sProjection;
    }

    // ---- math ---------------------------------------------------------------------------------

    private static float[] identity()
    {
        return new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    private static double dot(double[] a, double[] b)
    {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b)
    {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] sub(double[] a, double[] b)
    {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] normalize(double[] a)
    {
        double len = Math.sqrt(dot(a, a));
        return len == 0 ? a.clone() : new double[]{a[0] / len, a[1] / len, a[2] / len};
    }

    /** Rodrigues' rotation of v about the unit axis k by angle radians. */
    private static double[] rotate(double[] v, double[] k, double angle)
    {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double[] kxv = cross(k, v);
        double kv = dot(k, v) * (1 - cos);
        return new double[]{
            v[0] * cos + kxv[0] * sin + k[0] * kv,
            v[1] * cos + kxv[1] * sin + k[1] * kv,
            v[2] * cos + kxv[2] * sin + k[2] * kv};
    }
}
