/*
 * Builds an in-memory scene from a parse run by native code and hands it to Sceneform through a
 * systems coordinator. During the parse, beginObject, meshPart, instances, light and endObject
 * build one VGXObject at a time and sort it into the mesh list or the light list. When parsing
 * finishes, onSceneLoaded compares the total transform count with a fixed limit and either builds
 * the model or asks the listener for user action. Building registers geometry, lights and textures
 * or colours with the coordinator, marks mirrored objects, then creates renderables asynchronously
 * and passes the result to the listener.
 */
package net.bririvex.ar.vgx;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.bririvex.ar.ecs.SystemsCoordinator;
import net.bririvex.ar.vgx.data.VGXLight;
import net.bririvex.ar.vgx.data.VGXMaterial;
import net.bririvex.ar.vgx.data.VGXMesh;
import net.bririvex.ar.vgx.data.VGXObject;
import net.bririvex.vgm.JNILibrary;
import net.bririvex.vgm.scene.Scene;

public class SceneFormScene extends Scene {

    /**
     * Limit on the sum of transforms across all parsed objects; it is also the cap used when
     * trimming for a reduced load.
     */
    private final int RECOMMENDED_MAX_INSTANCES_COUNT = 1000;

    /**
     * Holds only objects that have at least one mesh; endObject puts mesh-less objects that have
     * lights in fLights and drops objects with neither.
     */
    private ArrayList<VGXObject> fObjects;
    private ArrayList<VGXObject> fLights;
    /**
     * Non-null only between beginObject and endObject, so meshPart, instances or light arriving
     * outside that window throw a NullPointerException.
     */
    private VGXObject fCurrentVGXObject = null;
    /**
     * Counts every transform passed to instances, including those of light-only objects and of
     * objects that endObject later drops.
     */
    private int fTotalInstancesCount = 0;

    private SystemsCoordinator fSystemsCoordinator;
    private BuildRenderablePipelineListener fBuiltListener;
    /**
     * Material id to material; the first textured meshPart for an id fixes its entry.
     */
    private HashMap<Integer, VGXMaterial> fVGXMaterials;

    public SceneFormScene(final String inFilePath,
                          final BuildRenderablePipelineListener inDefinitionBuiltListener,
                          SystemsCoordinator systemsCoordinator, String tempFolderPath) {
        super(inFilePath, tempFolderPath);
        fSystemsCoordinator = systemsCoordinator;
        fObjects = new ArrayList<>();
        fLights  = new ArrayList<>();
        fBuiltListener = inDefinitionBuiltListener;
        fVGXMaterials = new HashMap<Integer, VGXMaterial>();
    }

    /**
     * The implementation is written in native code.
     */
    @Override
    public void loadScene() {
        JNILibrary.loadVGXToSceneForm(super.getFilePath(), this);
    }

    public void onSceneLoaded(Context context){
        // A total of exactly 1000 still builds the full model; only 1001 or more goes to the
        // listener.
        if (fTotalInstancesCount <= RECOMMENDED_MAX_INSTANCES_COUNT) {
            loadModelInSceneform(context);
        } else {
            fBuiltListener.onUserActionNeededTooManyObjects(this);}
    }

    @Override
    public boolean extract() {
        return false;
    }

    public void loadModelInSceneform(Context context){
        // Registration runs before the mirror-symmetry query, which asks the coordinator about the
        // same object ids.
        registerObjectsInECS();
        registerLightsInECS();
        registerDecorationInECS();
        markObjectsWithMirrorSymmetry();

        RenderableCreator renderableCreator = new RenderableCreator(context);
        // A failure is only printed, so the listener gets no callback when renderable creation
        // fails.
        renderableCreator.createRenderablesFromVgxObjects(fObjects, fVGXMaterials)
                .subscribe(fBuiltListener::onAllRenderablesBuiltFromVGX, Throwable::printStackTrace);
    }

    public void loadReducedModelInSceneform(Context context) {
        // Trimming happens before registration, so dropped objects never reach the coordinator.
        takeObjectsWithMaxNumberOfInstances();
        loadModelInSceneform(context);
    }

    /**
     * Keeps a prefix of fObjects in order and stops at the first object that pushes the running
     * sum past the limit. For transform counts 600, 300, 200, 50 the sums are 600, 900, 1100, so
     * only the first two stay and the 50 is dropped as well. fTotalInstancesCount and the light
     * list are not changed.
     */
    private void takeObjectsWithMaxNumberOfInstances() {
        ArrayList<VGXObject> objectsWithinAllowedInstancesCount = new ArrayList<>();
        int currentInstancesCount = 0;

        for (VGXObject object : fObjects) {

            int numberOfInstances = object.getTransforms().size();
            currentInstancesCount += numberOfInstances;

            if (currentInstancesCount > RECOMMENDED_MAX_INSTANCES_COUNT) {
                break;
            }

            objectsWithinAllowedInstancesCount.add(object);
        }

        fObjects = objectsWithinAllowedInstancesCount;
    }

    private void markObjectsWithMirrorSymmetry() {
        for(VGXObject object : fObjects) {
            boolean hasMirrorSymmetry = fSystemsCoordinator.isMirrorSymmetryPresentForObject(object.getObjectId());
            if (hasMirrorSymmetry) {
                // The flag is only ever set here, never cleared.
                object.setHasFlippedInstances(true);
            }
        }
    }

    /**
     * Callback method called from native code.
     */
    public void beginObject(String objectId) {
        fCurrentVGXObject = new VGXObject(objectId);
    }

    /**
     * Callback method called from native code.
     */
    public void meshPart(final float[]   inPositions,
                         final float[]   inNormals,
                         final int[]     inIndices,
                         final float[]   inUVs,
                         final float[]   inColor,
                         final String    inTexturePath,
                         final int       inMaterialId,
                         final boolean   inRepeatS,
                         final boolean   inRepeatT,
                         final boolean   inIsMasked)
    {
        // Positions are x, y, z triples; a length such as 10 drops the whole part, including its
        // material.
        if( inPositions.length % 3 != 0 ) {
            Log.i("SFS", "vertices size !%= 3, skipping!");
            return;
        }
        // An empty positions array adds no mesh but can still register a material below.
        if(inPositions.length != 0) {
            // Shifts this part's indices past those of earlier parts in the same object, so they
            // point at this part's vertices in the object's combined vertex list.
            final int offset                                = findStartingIndexForCurrentMesh();
            final List<VGXMesh> currentVGXobjectMeshes      = fCurrentVGXObject.getMeshes();
            final VGXMesh newMesh                           = new VGXMesh()
                .addVertices(inPositions)
                .addNormals(inNormals)
                .setMasked(inIsMasked)
                .addUVs(inUVs)
                .addIndices(inIndices, offset)
                .addColor(inColor)
                .setMaterialID(inMaterialId);
            currentVGXobjectMeshes.add(newMesh);
        }

        // Id 0 never becomes a material key, so meshes with id 0 always get a plain colour.
        if(inMaterialId != 0) {
            final boolean isNotAMaterial         = !fVGXMaterials.containsKey(inMaterialId);

            // An id first seen without a texture path stays unregistered until a later part
            // supplies one; meshes whose id never gets a material are registered with colour only.
            if (isNotAMaterial && !inTexturePath.isEmpty()) {
                final VGXMaterial VGXMaterial = new VGXMaterial(Uri.parse(inTexturePath), inRepeatS, inRepeatT);
                fVGXMaterials.put(inMaterialId, VGXMaterial);
            }
        }
    }

    /**
     * Callback method called from native code.
     */
    public void instances(final float[] inTransforms) {
        // Each 16 floats form one matrix; integer division ignores any remainder, so 40 floats
        // give 2 transforms and the last 8 are skipped.
        for (int i = 0; i < inTransforms.length / 16; ++i) {
            float[] transform = new float[16];
            for (int j = 0; j < 16; ++j) {
                transform[j] = inTransforms[(i * 16) + j];
            }
            fCurrentVGXObject.getTransforms().add(transform);
            fTotalInstancesCount += 1;
        }
    }

    /**
     * Callback method called from native code.
     */
    public void endObject() {
        // An object with both meshes and lights goes to fObjects only, so registerLightsInECS
        // never sees its lights.
        if (fCurrentVGXObject.getMeshes().size() > 0) {
            fObjects.add(fCurrentVGXObject);
        } else {
            if (fCurrentVGXObject.getLights().size() > 0) {
                fLights.add(fCurrentVGXObject);
            }
        }
        fCurrentVGXObject = null;
    }

    /**
     * Builds a light from the given values and attaches it to fCurrentVGXObject, so it has to come
     * between beginObject and endObject.
     */
    public void light(String  lightType,
                      boolean isActive,
                      boolean castShadows,
                      float[] color,
                      float[] spotCutoffs,
                      float[] spotDirection,
                      double[] position,
                      String attenuation,
                      float[] transforms) {
        VGXLight light = new VGXLight.Builder()
            .lightType(lightType)
            .isActive(isActive)
            .castShadows(castShadows)
            .color(color)
            .spotCutoffs(spotCutoffs)
            .spotDirection(spotDirection)
            .position(position)
            .attenuation(attenuation)
            .transforms(transforms)
            .build();
        fCurrentVGXObject.getLights().add(light);
    }

    private void registerDecorationInECS() {
        for (VGXObject VGXObject : fObjects) {
            String objectId = VGXObject.getObjectId();

            // The mesh's position within its object is the part index passed to the coordinator.
            for (int i = 0; i < VGXObject.getMeshes().size(); i++) {
                VGXMesh mesh = VGXObject.getMeshes().get(i);
                if (fVGXMaterials.containsKey(mesh.getMaterialId())) {
                    VGXMaterial material = fVGXMaterials.get(mesh.getMaterialId());
                    fSystemsCoordinator.registerDefaultTexture(objectId,
                        i,
                        material.getFRepeatS(),
                        material.getFRepeatT(),
                        material.getFTextureLoc(),
                        mesh.getColor()
                    );
                } else {
                    fSystemsCoordinator.registerColor(objectId, i, mesh.getColor());
                }
            }
        }
    }

    private void registerObjectsInECS() {
        for(VGXObject object : fObjects) {
            String objectId = object.getObjectId();
            fSystemsCoordinator.registerPositions(objectId, object.getTransforms());
            if(object.getMeshes().size() > 0) {
                fSystemsCoordinator.registerRawGeometry(objectId, object.getMeshes());
            }
        }
    }

    private void registerLightsInECS(){
        for(VGXObject light : fLights) {
            String objectId = light.getObjectId();
            // Light objects also get their transforms registered as positions.
            fSystemsCoordinator.registerPositions(objectId, light.getTransforms());
            if(light.getLights().size() > 0) {
                fSystemsCoordinator.registerLights(objectId, light.getLights());
            }
        }
    }

    /**
     * Returns one past the highest index among meshes already on the current object, or 0 when
     * there are none. With maximum indices 3 and 7 it returns 8; if every maximum is 0 it also
     * returns 0.
     */
    private int findStartingIndexForCurrentMesh() {
        final List<VGXMesh> meshes = fCurrentVGXObject.getMeshes();
        int offset          = 0;
        for(VGXMesh mesh : meshes) {
            int maxIndex = mesh.maxIndex();
            if (offset < maxIndex) {
                offset = maxIndex;
            }
        }
        return offset == 0 ? 0 : offset + 1;
    }

    /**
     * Logs light parameters; spotDirection needs at least 3 elements and position at least 4, or
     * an ArrayIndexOutOfBoundsException is thrown.
     */
    private void printRawLight(String  lightType,
                               boolean isActive,
                               boolean castShadows,
                               float[] color,
                               float[] spotCutoffs,
                               float[] spotDirection,
                               double[] position,
                               String attenuation,
                               float[] transforms){
        Log.d("tag1", "The light is here - lightType: " + lightType + ", isActive: " + isActive + ", castShadows: " + castShadows);
        Log.d("tag1", "Array of spotDirection with length " +
            spotDirection.length +
            ": x = " +
            spotDirection[0] +
            ", y =  " +
            spotDirection[1] +
            ", z = " +
            spotDirection[2]);
        Log.d("tag1", "Array of position with length " +
            position.length +
            ": x = " +
            position[0] +
            ", y = " +
            position[1]
            + ", z = " +
            position[2] + ", w = " + position[3]);
    }
}
