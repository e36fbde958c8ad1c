/*
 * Picks one Camera2 device and answers sizing, rotation and capability questions about it.
 * loadCameras builds one CameraInfo per camera id from CameraManager. startWithSurface then calls
 * configureSurfaces, which fills each CameraInfo's capability fields and stores in selectedIndex
 * the first back-facing camera with a FULL, LIMITED or LEVEL_3 hardware level that can output to
 * the given surface. The query methods look up the selected camera and return null, 0, false or a
 * default while nothing is selected. reset clears the list, the cached manager and the selection,
 * so the next loadCameras reads the cameras again.
 */
package com.talbemex.capture.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import com.talbemex.capture.camera.blacklist.CameraApiOverride;
import com.talbemex.dms.internal.SdkInitProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class CameraSelector {
    private static final String TAG = "com.talbemex.capture.camera.CameraSelector";

    private final List<CameraInfo> cameras = new ArrayList<>();
    private int currentOrientation = 0;
    /**
     * Index into cameras of the chosen device, where -1 means none; configureSurfaces sets it and
     * reset clears it.
     */
    private int selectedIndex = -1;
    /**
     * Fetched lazily by loadCameras from the app context and kept until reset.
     */
    private CameraManager cameraManager = null;
    /**
     * Maps the Surface.ROTATION_* constants to degrees for getDisplayRotation and
     * getImageRotation; SparseIntArray.get returns 0 for any other key.
     */
    private final SparseIntArray rotationDegrees = new SparseIntArray();
    /**
     * Output format that getPreviewSize searches for the closest size.
     */
    private int imageFormat;

    CameraSelector(int format) {
        rotationDegrees.append(Surface.ROTATION_0, 0);
        rotationDegrees.append(Surface.ROTATION_90, 90);
        rotationDegrees.append(Surface.ROTATION_180, 180);
        rotationDegrees.append(Surface.ROTATION_270, 270);
        imageFormat = format;
    }

    static class SizeAreaComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Both areas are widened to long so that width times height can't overflow int, and
            // Long.signum turns the difference into -1, 0 or 1; for example, 1920x1080 against
            // 1280x720 gives signum(2073600 - 921600) = 1.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Caches one camera's characteristics and the values derived from them. The constructor reads
     * the hardware level and sensitivity. The flash, edge, orientation, facing and surface fields
     * stay at their defaults until readCapabilities fills them, which it does only for
     * hardware-supported cameras.
     */
    static class CameraInfo {
        private final String cameraId;
        private CameraCharacteristics characteristics;
        private int hardwareLevel;
        private int sensorOrientation;
        private boolean flashAvailable;
        private boolean edgeModesAvailable;
        /**
         * iso is derived from this range in the constructor and raised by updateSensitivity; it
         * stays null when the camera reports no range.
         */
        private Range<Integer> sensitivityRange;
        private Integer iso;
        private int lensFacing;
        private boolean surfaceSupported;

        CameraInfo(CameraManager cameraManager, String id) {
            cameraId = id;
            try {
                characteristics = cameraManager.getCameraCharacteristics(id);
                // A missing hardware-level key defaults to LEGACY, which isHardwareSupported
                // rejects.
                hardwareLevel = getInt(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
                sensitivityRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                if (sensitivityRange != null) {
                    // A positive threshold is a percentage of the sensor's top sensitivity: with
                    // an upper bound of 3200 and a threshold of 50, iso becomes 3200 * 50 / 100 =
                    // 1600, and the int cast truncates any fraction.
                    if (Camera2Wrapper.sensitivityThreshold > 0) {
                        iso = (int) (sensitivityRange.getUpper().floatValue() * (float) Camera2Wrapper.sensitivityThreshold / 100.0f);
                    } else {
                        iso = sensitivityRange.getUpper();
                    }
                }
            } catch (CameraAccessException e) {
                // Without characteristics the camera counts as LEGACY, so it is never selected.
                hardwareLevel = CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                e.printStackTrace();
            }
        }

        /**
         * Returns the largest RAW_SENSOR output by area, or null when there is no stream
         * configuration map or it has no RAW_SENSOR output.
         */
        Size getLargestSize() {
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map != null) {
                Size[] sizes = map.getOutputSizes(ImageFormat.RAW_SENSOR);
                if (sizes == null) {
                    return null;
                }
                // Chooses by area alone, whatever the aspect ratio.
                return Collections.max(Arrays.asList(sizes), new SizeAreaComparator());
            }

            return null;
        }

        int getLensFacing() {
            return lensFacing;
        }

        int getSensorOrientationValue() {
            return sensorOrientation;
        }

        int getMaxSensitivity() {
            return sensitivityRange.getUpper();
        }

        boolean hasSensitivityRange() {
            return sensitivityRange != null;
        }

        boolean isHardwareSupported() {
            // FULL and LIMITED always qualify, and LEVEL_3 is checked only from Android N on,
            // where that constant exists; LEGACY and any other level do not qualify.
            boolean isSupported = hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL
                                  || hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isSupported |= hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3;
            }
            return isSupported;
        }

        boolean hasEdgeModes() {
            return edgeModesAvailable;
        }

        boolean isFrontFacing() {
            return lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
        }

        boolean isBackFacing() {
            return lensFacing == CameraCharacteristics.LENS_FACING_BACK;
        }

        boolean isSurfaceSupported() {
            return surfaceSupported;
        }

        boolean hasFlash() {
            return flashAvailable;
        }

        /**
         * The fields of a camera that isn't hardware-supported keep their defaults (false, 0,
         * false); configureSurfaces checks isHardwareSupported before it reads them.
         */
        static void readCapabilities(CameraInfo info, Surface surface) {
            if (info.isHardwareSupported()) {
                StreamConfigurationMap streamConfigMap = info.characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                info.flashAvailable = info.getBoolean(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
                // True when the EDGE_AVAILABLE_EDGE_MODES list contains EDGE_MODE_OFF.
                info.edgeModesAvailable = info.hasValue(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, CameraCharacteristics.EDGE_MODE_OFF);
                Integer sensorOrientation = info.characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (sensorOrientation != null) {
                    info.sensorOrientation = sensorOrientation;
                } else {
                    info.sensorOrientation = 0;
                }

                Integer facing = info.characteristics.get(CameraCharacteristics.LENS_FACING);
                info.lensFacing = facing != null ? facing : 0;

                try {
                    // Needs a stream map, a non-null surface and the map's confirmation; if any
                    // one is missing the result is false.
                    info.surfaceSupported = streamConfigMap != null && surface != null && streamConfigMap.isOutputSupportedFor(surface);
                } catch (UnsupportedOperationException exc) {
                    Log.i(TAG, "Device does not implement isOutputSupportedFor()");
                    // A missing implementation counts as an unsupported output surface
                    info.surfaceSupported = false;
                }
            }
        }

        /**
         * Linear search of an int[] characteristic; null characteristics, a missing key or any
         * exception while reading all yield false.
         */
        private boolean hasValue(CameraCharacteristics.Key<int[]> key, int value) {
            boolean exists = false;
            if (characteristics != null) {
                try {
                    int[] values = characteristics.get(key);
                    if (values != null) {
                        for (Integer i : values) {
                            if (i != null) {
                                if (i == value) {
                                    exists = true;
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception exc) {
                    // treated as not available
                }
            }
            return exists;
        }

        /**
         * Returns the output size whose pixel count is nearest the desired one, ignoring aspect
         * ratio. For a 1920x1080 target (2,073,600 px), 1280x720 differs by 1,152,000 and
         * 2560x1440 by 1,612,800, so 1280x720 wins. The strict comparison lets ties keep the
         * earlier size. An empty size list or a missing stream map gives null.
         */
        Size findClosestSize(Point desiredSize, int format) {
            StreamConfigurationMap streamConfigMap;
            Size bestSize = null;

            streamConfigMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streamConfigMap != null) {
                Size[] sizes = streamConfigMap.getOutputSizes(format);
                Size targetSize = new Size(desiredSize.x, desiredSize.y);

                if (sizes.length == 0) {
                    return bestSize;
                }

                bestSize = sizes[0];
                if (sizes.length != 1) {
                    int bestDelta = Integer.MAX_VALUE;
                    int delta;
                    for (Size size : sizes) {
                        delta = Math.abs((size.getWidth() * size.getHeight()) - (targetSize.getWidth() * targetSize.getHeight()));
                        if (bestDelta > delta) {
                            bestDelta = delta;
                            bestSize = size;
                        }
                    }
                }
            }
            return bestSize;
        }

        String getId() {
            return cameraId;
        }

        void updateSensitivity(int newIso) {
            // Raises iso only when the new value exceeds it by more than 200: starting from 800, a
            // request of 1000 is ignored and 1001 is taken. Lower values never replace it, and a
            // camera without a sensitivity range keeps null.
            if (iso != null && (iso + 200 < newIso)) {
                iso = newIso;
            }
        }

        /**
         * Returns defaultVal when the characteristics couldn't be read or the key is absent;
         * getBoolean below follows the same rule.
         */
        private int getInt(CameraCharacteristics.Key<Integer> key, int defaultVal) {
            int value = defaultVal;

            if (characteristics != null) {
                Integer valObj = characteristics.get(key);
                value = valObj != null ? valObj : defaultVal;
            }
            return value;
        }

        private boolean getBoolean(CameraCharacteristics.Key<Boolean> key,
                                          boolean defaultVal) {
            boolean value = defaultVal;

            if (characteristics != null) {
                // resolve the field
                Boolean valObj = characteristics.get(key);
                value = valObj != null ? valObj : defaultVal;
            }
            return value;
        }

        Object getCharacteristic(CameraCharacteristics.Key key) {
            Object result = null;

            if (characteristics != null) {
                result = characteristics.get(key);
            }
            return result;
        }
    }

    /* Reads the capabilities of all cameras and selects the first supported back-facing one; throws if it can't output to the surface */
    private CameraHelper.CameraError configureSurfaces(Surface surface) {
        try {
            for (CameraInfo cameraInfo : cameras) {
                CameraInfo.readCapabilities(cameraInfo, surface);
            }
            for (int i = 0; i < cameras.size(); i++) {
                CameraInfo camera = cameras.get(i);
                // Only the first back-facing camera with a supported hardware level is considered.
                // It is selected if it can output to the surface; otherwise the scan stops with an
                // exception, even if a later camera could output to it.
                if (camera.isHardwareSupported() && camera.isBackFacing()) {
                    if (camera.isSurfaceSupported()) {
                        selectedIndex = i;
                        break;
                    } else {
                        throw new UnsupportedOperationException();
                    }
                }
            }
        } catch (Exception e) {
            // UnsupportedOperationException is passed on for startWithSurface to handle, and any
            // other failure while reading capabilities becomes Error_Access_Exception.
            if (e instanceof UnsupportedOperationException) throw e;
            return CameraHelper.CameraError.Error_Access_Exception;
        }

        // None is also returned when no camera matched; selectedIndex then keeps whatever value it
        // had before.
        return CameraHelper.CameraError.None;
    }

    private CameraInfo getSelectedCamera() {
        // Returns null while nothing is selected or when the index lies outside the list.
        return (selectedIndex != -1 && selectedIndex < cameras.size()) ? cameras.get(selectedIndex) : null;
    }

    Size getPreviewSize(Point surfaceSize) {
        Size dimens = null;

        CameraInfo selectedCamera = getSelectedCamera();
        if (selectedCamera != null) {
            // Searches the sizes of the format given to the constructor.
            dimens = selectedCamera.findClosestSize(surfaceSize, imageFormat);
        }
        return dimens;
    }

    int getDisplayRotation() {
        WindowManager wm = (WindowManager) SdkInitProvider.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        CameraInfo selectedCamera = getSelectedCamera();
        int rotate = 0;

        if (wm != null && selectedCamera != null) {
            // For example, ROTATION_90 gives 90. A front camera keeps 90, while any other facing
            // turns it into (360 - 90) % 360 = 270. ROTATION_0 stays 0 for both.
            rotate = rotationDegrees.get(wm.getDefaultDisplay().getRotation());
            if (selectedCamera.getLensFacing() == CameraCharacteristics.LENS_FACING_FRONT) {
                rotate = (360 + rotate) % 360;
            } else {
                rotate = (360 - rotate) % 360;
            }
        }
        return rotate;
    }

    int getSensorOrientation() {
        int value = 0;

        if (selectedIndex != -1 && selectedIndex < cameras.size()) {
            value = cameras.get(selectedIndex).getSensorOrientationValue();
        }
        // The value is also kept in currentOrientation, and it is 0 when nothing is selected.
        currentOrientation = value;
        return value;
    }

    String getCameraId() {
        String id = null;

        CameraInfo selectedCamera = getSelectedCamera();
        if (selectedCamera != null) {
            id = selectedCamera.getId();
        }
        return id;
    }

    Size getPictureSize() {
        Size size = null;

        CameraInfo selectedCamera = getSelectedCamera();
        if (selectedCamera != null) {
            size = selectedCamera.getLargestSize();
        }

        return size;
        //Can return null if no camera is selected or it has no stream configuration map or RAW output.
    }

    boolean hasEdgeModes() {
        boolean result = false;

        CameraInfo selectedCamera = getSelectedCamera();
        if (selectedCamera != null) {
            result = cameras.get(selectedIndex).hasEdgeModes();
        }
        return result;
    }

    boolean hasFlash() {
        boolean hasFlash = false;

        CameraInfo selectedCamera = getSelectedCamera();
        if (selectedCamera != null) {
            hasFlash = selectedCamera.hasFlash();
        }
        return hasFlash;
    }

    boolean loadCameras() {
        boolean isCameraLoaded = false;

        if (cameraManager == null) {
            cameraManager = (CameraManager) SdkInitProvider.getAppContext().getSystemService(Context.CAMERA_SERVICE);
        }
        if (cameraManager != null) {
            try {
                // The id list is read only while the list is empty, so repeated calls reuse the
                // cached CameraInfo objects until reset clears them.
                if(cameras.isEmpty()) {
                    for (String id : cameraManager.getCameraIdList()) {
                        cameras.add(new CameraInfo(cameraManager, id));
                    }
                }
                // Succeeds when at least one camera has a FULL, LIMITED or LEVEL_3 hardware level;
                // configureSurfaces decides later which camera is used.
                for (CameraInfo cameraInfo : cameras) {
                    if (cameraInfo.isHardwareSupported()) {
                        isCameraLoaded = true;
                        break;
                    }
                }
            } catch (CameraAccessException e) {
                //no-op
            } catch (IllegalArgumentException exc) {
                //no-op
            }
        } else {
            // Without a camera service, the error goes to the wrapper singleton if one exists, and
            // false is returned.
            Camera2Wrapper camera2Wrapper = Camera2Wrapper.get();
            if (camera2Wrapper != null) {
                camera2Wrapper.onError(null, CameraHelper.CameraError.Error_Camera_Not_Available);
            }
        }

        return isCameraLoaded;
    }

    Object getCharacteristic(CameraCharacteristics.Key key) {
        Object result = null;
        CameraInfo selectedCamera = getSelectedCamera();
        if (selectedCamera != null) {
            result = selectedCamera.getCharacteristic(key);
        }
        return result;
    }

    /**
     * Returns true only when a camera loaded and configureSurfaces selected one. When
     * configureSurfaces reports an error and a wrapper exists, the wrapper is told and false is
     * returned. Without a wrapper, the result falls back to whether selectedIndex is set.
     */
    boolean startWithSurface(Surface surface) {
        if(loadCameras()) {
            try {
                CameraHelper.CameraError verified = configureSurfaces(surface);
                if (CameraHelper.CameraError.None != verified) {
                    Camera2Wrapper instance = Camera2Wrapper.get();
                    if (instance != null) {
                        instance.onError(null, verified);
                        return false;
                    }
                }
                return selectedIndex != -1;
            } catch (UnsupportedOperationException exc) {
                // The camera can't output to this surface: force the old camera API and restart the app
                CameraApiOverride.getInstance().setForceCamera1(true);
                // The package's launch intent, with FLAG_ACTIVITY_CLEAR_TOP, starts the app again.
                // The current process is then killed, so nothing after this runs in it.
                Intent intent = SdkInitProvider.getAppContext().getPackageManager().getLaunchIntentForPackage( SdkInitProvider.getAppContext().getPackageName() );
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SdkInitProvider.getAppContext().startActivity(intent);
                Process.killProcess(Process.myPid());
            }
        }
        return false;
    }

    void setSensitivity(int newIso) {
        CameraInfo info = getSelectedCamera();

        if (info != null) {
            info.updateSensitivity(newIso);
        }
    }

    /**
     * Drops every cached camera and the selection, so the next loadCameras queries CameraManager
     * again.
     */
    public void reset() {
        selectedIndex = -1;
        cameraManager = null;
        currentOrientation = 0;
        cameras.clear();
    }

    boolean isSensitivityAllowed(int newIso) {
        if (Camera2Wrapper.sensitivityThreshold > 0) {
            // Reject values at or above the sensor's maximum sensitivity
            CameraInfo info = getSelectedCamera();
            if (info == null || !info.hasSensitivityRange()) return true;
            // For example, with a maximum of 3200, 3199 passes and 3200 is rejected; with no
            // selected camera or no range, any value is allowed.
            return newIso < info.getMaxSensitivity();
        } else {
            return true;
        }
    }

    /**
     * Adds the degrees of surfaceRotation to the sensor orientation, or subtracts them for a front
     * camera, then brings the result into 0..359. A back sensor at 90 with ROTATION_90 gives 180,
     * and a front sensor at 270 gives (270 - 90 + 360) % 360 = 180. With no selected camera the
     * result is 0.
     */
    int getImageRotation(int surfaceRotation) {
        CameraInfo selectedCamera = getSelectedCamera();
        int rotation = 0;
        int degrees = 0;

        if (selectedCamera != null) {
            rotation = selectedCamera.getSensorOrientationValue();
            degrees = rotationDegrees.get(surfaceRotation);
            if (selectedCamera.isFrontFacing()) degrees *= -1;
        }
        rotation = (rotation + degrees + 360) % 360;
        return rotation;
    }
}
