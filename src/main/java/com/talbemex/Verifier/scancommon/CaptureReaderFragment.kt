/*
 * Hosts a camera preview that decodes barcodes and leaves result handling to subclasses through
 * the abstract onReaderResult. Once the view exists, the fragment requests camera permission. If
 * the permission is already held, it builds a CameraHelper and then a VideoCaptureReader that uses
 * that helper; otherwise onRequestPermissionsResult either starts the same setup or shows the
 * no-camera layout. Camera callbacks record the rotation and preview size, and
 * onVisibleRegionChanged turns the helper's normalized visible region into pixel coordinates in
 * visibleRect.
 */
package com.talbemex.Verifier.scancommon

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.talbemex.Verifier.R
import com.talbemex.Verifier.util.hasPermission
import com.talbemex.Verifier.util.openAppSettings
import com.talbemex.Verifier.util.requestPermissionWithRationale
import com.talbemex.capture.camera.CameraHelper
import com.talbemex.capture.camera.CameraNotifyListener
import com.talbemex.capture.camera.CameraRegionListener
import com.talbemex.capture.camera.CameraSurfaceView
import com.talbemex.dms.readers.BaseReader
import com.talbemex.dms.readers.BaseReader.ImageSymbology.Image_1D_DataBar
import com.talbemex.dms.readers.BaseReader.ImageSymbology.Image_1D_EAN13
import com.talbemex.dms.readers.BaseReader.ImageSymbology.Image_1D_EAN8
import com.talbemex.dms.readers.BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14
import com.talbemex.dms.readers.BaseReader.ImageSymbology.Image_1D_UPCA
import com.talbemex.dms.readers.BaseReader.ImageSymbology.Image_1D_UPCE
import com.talbemex.dms.readers.BaseReader.ImageSymbology.Image_Talbemex
import com.talbemex.dms.readers.BaseReader.ReaderError
import com.talbemex.dms.readers.BaseReader.ResultType
import com.talbemex.dms.readers.Manager
import com.talbemex.dms.readers.ReaderOptions
import com.talbemex.dms.readers.ReaderResult
import com.talbemex.dms.readers.ResultListener
import com.talbemex.dms.readers.image.VideoCaptureReader

abstract class CaptureReaderFragment : Fragment(), CameraNotifyListener, CameraRegionListener, ResultListener {

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_capture_reader, container, false).also {
            // The cast throws if the root of fragment_capture_reader is not a FrameLayout.
            frameLayout = it as FrameLayout
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cameraSurfaceView = view.findViewById(R.id.surface_view)
        noCameraLayout = view.findViewById(R.id.no_camera_layout)
        systemSettingsButton = view.findViewById<Button>(R.id.system_settings_button).apply {
            setOnClickListener {
                activity?.let { it.openAppSettings() }
            }
        }

        // The request is always made, but setup here runs only if the permission is already held;
        // otherwise onRequestPermissionsResult starts it.
        getPermissions()
        if (requireContext().hasPermission(Manifest.permission.CAMERA)) {
            initializeCaptureReader()
        }
    }

    @CallSuper
    override fun onDestroyView() {
        // Releases the camera when the view goes away; cameraHelper is not cleared, so the old
        // instance stays referenced.
        cameraHelper?.release()
        super.onDestroyView()
    }

    private fun getPermissions() {
        requestPermissionWithRationale(
            arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQ) {
            AlertDialog
                .Builder(requireContext())
                .setMessage("Access to the camera is required to perform scans.")
                .setPositiveButton("Continue") { _, _ ->
                    requestPermissions(arrayOf(Manifest.permission.CAMERA),
                        CAMERA_PERMISSION_REQ
                    )
                }
                .show()
        }
    }

    /**
     * Builds the helper first because the reader takes it as input. Both register this fragment as
     * their listener, so camera, region and result callbacks all arrive here.
     */
    private fun initializeCaptureReader() {
        // Set by an earlier permission denial; this tells the surface view again that its texture
        // is available before the camera is built.
        if (shouldNudgeSurface) {
            cameraSurfaceView.notifySurfaceTextureAvailable()
        }
        cameraHelper = CameraHelper.Builder()
            .setNotifyListener(this)
            .setRegionListener(this)
            .build()
        captureReader = VideoCaptureReader.Builder()
            .setCameraHelper(cameraHelper)
            .setReaderOptions(readerOptions)
            .setResultListener(this)
            .setSymbologies(symbologyMask)
            .build()
        // Stops onRequestPermissionsResult from building a second helper and reader.
        isPreviewStarted = true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when(requestCode) {
            CAMERA_PERMISSION_REQ -> {
                // Counts as granted only if exactly one result comes back and it is granted;
                // anything else, including an empty array, goes to the denial branch.
                if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    noCameraLayout.visibility = View.GONE
                    if (!isPreviewStarted) {
                        initializeCaptureReader()
                    }
                } else {
                    shouldNudgeSurface = true
                    noCameraLayout.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCameraAvailable() {
        // If no helper exists, falls back to 90, whereas the field starts at 0.
        cameraRotation = cameraHelper?.cameraRotation ?: 90
        // Keeps the previous value, initially 1920x1080, when the helper is missing.
        previewSize = cameraHelper?.resolution ?: previewSize
    }

    /**
     * Scales the normalized region to preview pixels, swapping width and height when the display
     * and camera are a quarter turn apart. The right and bottom edges mirror left and top, so the
     * rectangle is centered. Example: 1920x1080 preview, camera rotation 90, ROTATION_0 gives
     * 1080x1920; left 0.1 and top 0.2 then give Rect(108, 384, 972, 1536).
     */
    override fun onVisibleRegionChanged() {
        visibleRectNormalized = cameraHelper?.rectForVisibleSurface ?: visibleRectNormalized
        val previewDimens = Point()
        val displayRotationRaw = activity?.windowManager?.defaultDisplay?.rotation ?: 0
        val shouldFlipPreview = areDimensionsSwapped(displayRotationRaw)
        previewDimens.x = if (shouldFlipPreview) previewSize.y else previewSize.x
        previewDimens.y = if (shouldFlipPreview) previewSize.x else previewSize.y
        val left = (previewDimens.x * visibleRectNormalized.left)
        val top = (previewDimens.y * visibleRectNormalized.top)
        visibleRect = Rect(left.toInt(), top.toInt(), (previewDimens.x - left).toInt(), (previewDimens.y - top).toInt())
    }

    // displayRotation is one of the Surface.ROTATION_* values
    private fun areDimensionsSwapped(displayRotation: Int): Boolean {
        // Swapping is needed only when display and camera orientations differ by 90 degrees. An
        // unknown display rotation is logged and treated as not swapped.
        var swappedDimensions = false
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 ->
                if (cameraRotation == 90 || cameraRotation == 270)
                    swappedDimensions = true
            Surface.ROTATION_90, Surface.ROTATION_270 ->
                if (cameraRotation == 0 || cameraRotation == 180)
                    swappedDimensions = true
            else -> {
                Log.e(TAG, "Display rotation is invalid: $displayRotation")
            }
        }
        return swappedDimensions
    }

    abstract override fun onReaderResult(readerResult: ReaderResult?, resultType: ResultType?)

    override fun onError(error: ReaderError?, resultType: ResultType?) {
        Log.d(TAG, Manager.getDescriptionForErrorCode(error))
    }

    lateinit var frameLayout: FrameLayout
    var cameraHelper: CameraHelper? = null
    var captureReader: VideoCaptureReader? = null
    /**
     * Passed to the reader only when it is built, so later changes do not reach an existing
     * reader.
     */
    val readerOptions = ReaderOptions().apply {
        setValue("OptionEntry7", "1")
    }
    /**
     * Stays null until the first onVisibleRegionChanged.
     */
    var visibleRect: Rect? = null
    private var visibleRectNormalized = RectF(0f,0f,1f,1f)
    var cameraRotation: Int = 0
    var previewSize = Point(1920, 1080)
    /**
     * Subclasses can override this, but the value must be ready before onViewCreated, where the
     * reader reads it.
     */
    open var symbologyMask = BaseReader.buildSymbologyMask(Image_Talbemex, Image_1D_UPCA, Image_1D_UPCE, Image_1D_EAN13, Image_1D_EAN8, Image_1D_DataBar, Image_1D_ITF_GTIN_14)

    private lateinit var cameraSurfaceView: CameraSurfaceView
    private var isPreviewStarted = false
    private lateinit var noCameraLayout: View
    private lateinit var systemSettingsButton: Button
    private var shouldNudgeSurface = false

    companion object {
        /**
         * The request code that onRequestPermissionsResult matches; any other code is ignored.
         */
        const val CAMERA_PERMISSION_REQ = 2
        private const val TAG = "CaptureReaderFragment"
    }
}
