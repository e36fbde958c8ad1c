/*
 * Runs the camera inspect screen: it extends CaptureReaderFragment, sends each non-null reader
 * result to InspectViewModel.process, and draws the view model's state on top of the camera frame.
 * That state is a header card with title, subtitle, progress and a data list, plus a button bar
 * for reset, signal sight and torch. LiveData from the view model drives the header, list, button
 * bar, vibration and navigation. The signalSight flow feeds a coroutine pipeline that rotates each
 * point, drops points outside visibleRect, maps them through sparklesTransform and emits particles
 * on particle_view. signalSightRotation and sparklesTransform are written in
 * setUpSignalSightScaling and read by that pipeline. onCreateView must run before the pipeline
 * starts, because it builds the particle bitmaps, and the view model must exist before
 * collectSignalSight is called.
 */
package com.talbemex.Verifier.inspect

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.accessibility.AccessibilityEvent
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.addCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager

import com.talbemex.Verifier.BuildConfig
import com.talbemex.Verifier.ButtonBarActionDelegateImpl
import com.talbemex.Verifier.ButtonBarEvent
import com.talbemex.Verifier.R
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.Verifier.detailcommon.DetailItemAdapter
import com.talbemex.Verifier.detailcommon.TextAttributeViewBinder
import com.talbemex.Verifier.scancommon.CaptureReaderFragment
import com.talbemex.Verifier.scancommon.InspectSessionStateDelegate
import com.talbemex.Verifier.scancommon.SignalSight
import com.talbemex.Verifier.scancommon.SignalSightDelegateImpl
import com.talbemex.Verifier.scancommon.VerifyRepository
import com.talbemex.Verifier.util.ButtonBar
import com.talbemex.Verifier.util.EventObserver
import com.talbemex.Verifier.util.FileUtils
import com.talbemex.Verifier.util.YuvHelper
import com.talbemex.Verifier.util.popUpToPreviousBackStackEntry
import com.talbemex.Verifier.util.rotate
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.BaseReader
import com.talbemex.dms.readers.DataDictionary
import com.talbemex.dms.readers.ImageFrame
import com.talbemex.dms.readers.ReaderResult
import com.talbemex.matchlogic.Match

import com.plattysoft.leonids.ParticleSystem
import com.plattysoft.leonids.modifiers.ScaleModifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class InspectFragment : CaptureReaderFragment() {

    private lateinit var buttonBar: ButtonBar

    /** Color for match */
    private val verifyGreen by lazy { resources.getColor(R.color.verifyGreen, requireContext().theme) }
    /** Color for errors */
    private val verifyRed by lazy { resources.getColor(R.color.error, requireContext().theme) }

    /** UI handler */
    private val uiHandler = Handler(Looper.getMainLooper())
    /** Vibrator[Vibrator] */
    private var vibrator: Vibrator? = null
    /** Inspect card group - group with all views of this card
     * visibility of card depends of this group */
    private var cardGroup: Group? = null

    /** Animator[Animator] for card group */
    private var cardGroupAnimator: Animator? = null

    /** Rotation, in degrees, of the visible rect corners to match the sensor rotation compared to display */
    internal var signalSightRotation = 0

    /** Overlay header[ViewGroup] */
    private lateinit var overlayHeader: ViewGroup
    /** Data container[RecyclerView] */
    private lateinit var dataList: RecyclerView

    /** Default overlay height[Int] */
    private var initialOverlayHeight: Int = 0

    /** [Animator] duration */
    private var animationDuration: Int = 0

    /** Frame layout for particle view[FrameLayout] */
    private lateinit var particleView: FrameLayout

    /** Maps points of the visible rect onto the frame layout for the sparkles */
    internal val sparklesTransform = Matrix()

    /**
     * Set to true the first time setUpSignalSightScaling finds a non-null visibleRect and fills
     * sparklesTransform.
     */
    private var signalSightConfigured = false

    /** Inspect card header - subtitle[TextView] */
    private lateinit var headerSubtitle: TextView
    /** Inspect card header - progress[ProgressBar] */
    private lateinit var headerProgress: ProgressBar
    /** Inspect card header - title[TextView] */
    private lateinit var headerTitle: TextView

    /**
     * Particle bitmaps keyed by Match.MatchColor ordinal; only Green and Red are put in
     * onCreateView, so a lookup for any other color returns null.
     */
    internal val particlesForMatchColor = SparseArray<Bitmap>(2)

    /** Inspect viewmodel[InspectViewModel] */
    private var inspectViewModel: InspectViewModel? = null

    /** Display rotation in degrees */
    private var displayRotation: Int = 0

    companion object {
        /**
         * Log tag used when the signal sight pipeline reports an error.
         */
        val TAG: String = InspectFragment::class.java.name

        /** Key for card header visibility */
        private const val CARD_VISIBILITY = "CARD_VISIBILITY"
        /** Key for card additional height */
        private const val CARD_INITIAL_HEIGHT = "CARD_ADDITIONAL_HEIGHT"
    }

    /**
     * Builds a 128x128 ARGB bitmap holding an oval in the given color. The SRC_IN filter tints
     * every drawn pixel to that color, and alpha 60 of 255 leaves the oval about 24% opaque. The
     * second setBounds uses the canvas size, which is also 128 by 128.
     */
    @Suppress("ReplaceJavaStaticMethodWithKotlinAnalog")
    private fun createParticleWithColor(color: Int): Bitmap {
        val drawable = ShapeDrawable(OvalShape())
        drawable.paint.color = color
        drawable.setBounds(0, 0, 128, 128)

        val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.alpha = 60
        drawable.draw(canvas)

        return  bitmap
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle, so it only handles back presses while
        // the fragment is at least started.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            popUpToPreviousBackStackEntry(true)
        }
    }

    /**
     * Inflates inspect frame layout
     * */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The result of super is not returned; the inspect layout is added as a child of the
        // inherited frameLayout, and that frameLayout is the view given back.
        super.onCreateView(inflater, container, savedInstanceState)

        // The particles are built here because verifyGreen and verifyRed are lazy and need an
        // attached context through requireContext.
        particlesForMatchColor.put(Match.MatchColor.Green.ordinal, createParticleWithColor(verifyGreen))
        particlesForMatchColor.put(Match.MatchColor.Red.ordinal, createParticleWithColor(verifyRed))

        vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // The platform short animation time is reused as the duration of the header progress
        // animation.
        animationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)
        val inflatedLayout = inflater.inflate(R.layout.fragment_inspect, container, false)
        frameLayout.addView(inflatedLayout)


        // Return the frameLayout
        return frameLayout

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buttonBar = view.findViewById(R.id.button_bar)

        overlayHeader = view.findViewById<ViewGroup>(R.id.header).also {
            it.setOnClickListener {
                inspectViewModel?.showSessionDetails()
            }
        }

        dataList = view.findViewById(R.id.list)
        cardGroup = view.findViewById(R.id.inspect_card_group)

        val orientation = resources.configuration.orientation
        // In landscape the header's top is constrained to the button bar's top instead of its
        // layout default.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            overlayHeader.layoutParams = (overlayHeader.layoutParams as ConstraintLayout.LayoutParams).apply {
                topToTop = R.id.button_bar
            }
        }
        /* Calculate the position where list can be expanded */
        fun calculateListPosition() {
            val bottomPosition = view.height * 0 /*Replace by buttonBar bottom?*/
            // The first non-zero measurement, or the value restored in onViewStateRestored, is
            // kept. Later calls therefore reuse the original list plus header height rather than a
            // list that has already grown.
            initialOverlayHeight = if (initialOverlayHeight > 0) initialOverlayHeight else dataList.height + overlayHeader.height

            if (bottomPosition + initialOverlayHeight < view.height) {
                // The bottom margin aims to put the overlay's top near a quarter of the view
                // height. For example, with view height 2000, overlay 300 and an existing margin
                // of 16, it is max(500 - 300, 16) = 200; if the overlay were 600 it would be
                // max(-100, 16) = 16.
                val bottomMarginHeight =
                    (view.height / 4 - initialOverlayHeight).coerceAtLeast((dataList.layoutParams as? MarginLayoutParams)?.bottomMargin ?: 0)
                dataList.layoutParams = (dataList.layoutParams as ConstraintLayout.LayoutParams)
                    .apply {
                        setMargins(leftMargin, topMargin, rightMargin, bottomMarginHeight)
                    }
            }
        }
        // Sizes are only valid after layout; if a layout is still pending, a one-shot listener
        // runs the calculation once on the next layout and then removes itself.
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            calculateListPosition()
        } else {
            view.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    calculateListPosition()
                }
            })
        }

        // Only the espresso build type gets the extra input field and submit button.
        if(BuildConfig.BUILD_TYPE == "espresso") {
            createTestUi(view)
        }

        val dataAdapter = DetailItemAdapter(TextAttributeViewBinder(R.layout.inspect_scan_data))
        dataList.layoutManager = LinearLayoutManager(requireContext())
        dataList.adapter = dataAdapter
        dataList.addItemDecoration(InspectMarginDecoration(requireContext()))

        particleView = view.findViewById(R.id.particle_view)
        headerTitle = view.findViewById(R.id.card_title)
        headerSubtitle = view.findViewById(R.id.card_subtitle)
        headerProgress = view.findViewById(R.id.card_progress)

        // Display rotation is a constant from 0 to 3; multiplying by 90 gives degrees 0, 90, 180
        // or 270.
        @Suppress("DEPRECATION")
        displayRotation = requireActivity().windowManager.defaultDisplay.rotation * 90

        // One repository instance is shared by the session state delegate and the view model
        // factory.
        val repository = VerifyRepository(
            WorkManager.getInstance(requireContext()),
            null,
            SharedPrefsStorage.getInstance(requireContext()),
            VerifyDb.getDatabase(requireContext()).verifyDao()
        )
        // The view model is scoped to the fragment, so it survives configuration changes; the
        // factory is only used when no instance exists yet.
        inspectViewModel = ViewModelProvider(
            this,
            InspectViewModelFactory(
                InspectSessionStateDelegate(
                    YuvHelper(requireContext()),
                    FileUtils(requireContext().filesDir),
                    repository
                ),
                SignalSightDelegateImpl(),
                ButtonBarActionDelegateImpl(),
                repository
            )
        ).get(InspectViewModel::class.java).also { inspectViewModel ->
            buttonBar.action = inspectViewModel
            inspectViewModel.buttonBarEvents?.observe(viewLifecycleOwner, object : Observer<ButtonBarEvent> {
                override fun onChanged(buttonEvent: ButtonBarEvent) {
                    when (buttonEvent) {
                        is ButtonBarEvent.ResetClick -> {
                            // getContentIfNotHandled yields the reset content once, so a LiveData
                            // redelivery after recreation does not reset again. A reset clears the
                            // reader cache, resets the session, brings the card back and turns the
                            // reader's signal sight option off.
                            buttonEvent.resetEvent.getContentIfNotHandled().takeUnless { it == null }?.let {
                                captureReader?.clearCache()
                                inspectViewModel.reset()
                                showCard()
                                setSignalSight(false)
                            }
                        }
                        is ButtonBarEvent.SignalSightClick -> {
                            // While signal sight is on, the card fades out, leaving the camera and
                            // sparkles visible; the reader option is switched to match.
                            inspectViewModel.toggleSignalSight()
                            buttonBar.isSignalSightOn = buttonEvent.isSignalSightOn
                            if (buttonEvent.isSignalSightOn) {
                                hideCard()
                            } else {
                                showCard()
                            }
                            setSignalSight(buttonEvent.isSignalSightOn)
                        }
                        is ButtonBarEvent.TorchClick -> {
                            buttonBar.isTorchOn = buttonEvent.isTorchOn
                            // cameraHelper may be null before the camera is available, in which
                            // case only the button state changes.
                            cameraHelper?.setTorch(buttonEvent.isTorchOn)
                        }
                    }
                }
            })

            inspectViewModel.vibrationEvent?.observe(viewLifecycleOwner, EventObserver {
                // Vibrates for 250 milliseconds once per event.
                vibrator?.vibrate(250)
            })

            inspectViewModel.cardClickEvent?.observe(viewLifecycleOwner, EventObserver { sessionId ->
                val bundle = Bundle()
                // The session id is passed to the history screen under the key "session".
                bundle.putString("session", sessionId)
                findNavController().navigate(R.id.action_inspect_to_history_fragment, bundle)
            })

            inspectViewModel.currentCardSession?.observe(
                viewLifecycleOwner,
                object : Observer<InspectCardSession> {
                    override fun onChanged(cardSession: InspectCardSession) {
                        // The card header destructures into string resource ids for title and
                        // subtitle plus a progress value. A positive progress animates from the
                        // current value to the new one; zero or below snaps to 0 with no
                        // animation.
                        val (title, subtitle, progress) = cardSession.cardHeader
                        headerTitle.text = getString(title)
                        headerSubtitle.text = getString(subtitle)
                        if (progress > 0) {
                            ObjectAnimator.ofInt(
                                headerProgress,
                                "progress",
                                headerProgress.progress,
                                progress
                            ).also {
                                it.duration = animationDuration.toLong()
                            }.start()
                        } else {
                            headerProgress.progress = 0
                        }

                        with (dataAdapter) {
                            setData(cardSession.data)
                        }

                        with (buttonBar) {
                            isResetEnabled = cardSession.isResetEnabled
                            // The header is clickable, opening session details, only while reset
                            // is enabled. An accessibility focus event is sent on the header
                            // whenever signal sight is enabled.
                            overlayHeader.isClickable = isResetEnabled
                            isSignalSightEnabled = cardSession.isReadyForSignalSight
                            if (isSignalSightEnabled) overlayHeader.sendAccessibilityEvent(
                                AccessibilityEvent.TYPE_VIEW_FOCUSED
                            )
                        }
                    }
                }
            )
        }

        // Started last, after inspectViewModel is assigned; the pipeline reads
        // inspectViewModel?.signalSight once, so starting earlier would collect nothing.
        collectSignalSight()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If cardGroup is null, 0 is stored, which equals View.VISIBLE.
        outState.putInt(CARD_VISIBILITY, cardGroup?.visibility ?: 0)
        // Saving the height lets calculateListPosition reuse the first measurement after
        // recreation.
        outState.putInt(CARD_INITIAL_HEIGHT, initialOverlayHeight)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // Restored before super so the saved values are in place when the view state is
            // rebuilt.
            cardGroup?.visibility = it.getInt(CARD_VISIBILITY)
            initialOverlayHeight = it.getInt(CARD_INITIAL_HEIGHT)
        }
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onVisibleRegionChanged() {
        super.onVisibleRegionChanged()
        // A new visible region changes both the crop offset and the scale, so the sparkle mapping
        // is rebuilt.
        setUpSignalSightScaling()
    }

    private fun setUpSignalSightScaling() {
        // Kotlin's % keeps the sign of the left operand. For example, camera 90 and display 270
        // give -180, while camera 270 and display 90 give 180.
        inspectViewModel?.bitmapRotation = (cameraRotation - displayRotation) % 360

        visibleRect?.let {
            signalSightRotation = getSignalSightRotation(displayRotation)

            val scaleX = frameLayout.width / it.width().toFloat()
            val scaleY = frameLayout.height / it.height().toFloat()

            // The transform first moves the visible rect's top-left to the origin, then scales to
            // frameLayout size. With a visible rect from x=100 to 1180 (width 1080) on a 1080-wide
            // frame, scaleX is 1 and a point at x=640 lands at x=540.
            sparklesTransform.apply {
                setTranslate(-it.left.toFloat(), -it.top.toFloat())
                postScale(scaleX, scaleY)
            }
            signalSightConfigured = true
        }
    }

    /**
     * For example, display 0 with camera 90 gives 360 % 360 = 0, and display 90 with camera 90
     * gives 450 % 360 = 90.
     */
    private fun getSignalSightRotation(displayRotation: Int) =
        (displayRotation + cameraRotation + 270) % 360

    override fun onCameraAvailable() {
        super.onCameraAvailable()
        inspectViewModel?.bitmapRotation = (cameraRotation - displayRotation) % 360
        // The torch button is updated through uiHandler so the button bar is only touched on the
        // main looper.
        uiHandler.post {
            buttonBar.isTorchVisible = cameraHelper?.isTorchSupported ?: false
        }
    }

    override fun onReaderResult(readerResult: ReaderResult?, resultType: BaseReader.ResultType?) {
        // Null results are ignored; resultType is not passed on.
        readerResult?.let { inspectViewModel?.process(it) }
    }

    /**
     * Adds a 10x10-pixel input field and button. The button wraps the typed text in a Payload and
     * feeds it through onReaderResult as an Image result. getNewPayloads returns the payloads
     * property, which is the same one-item list from getPayloads.
     */
    private fun createTestUi(view: View) {
        if (view is ViewGroup) {
            val inputPayload = EditText(activity).apply {id = R.id.espressoInputPayload }
            val submitPayload = Button(activity).apply {
                id = R.id.espressoSubmitPayload
                setOnClickListener {
                    onReaderResult(
                        object : ReaderResult {
                            val payload = Payload(inputPayload.text.toString())
                            override fun getNewPayloads(): List<Payload> {
                                return payloads
                            }

                            override fun getPayloads(): List<Payload> {
                                return listOf(payload)
                            }

                            override fun getMetadata(metadataPayload: Payload): MutableList<DataDictionary>? {
                                return null
                            }

                            override fun getImageFrame(): ImageFrame? {
                                return null
                            }

                            override fun getMetadataForAllPayloads(): Map<Payload, List<DataDictionary>> {
                                return emptyMap()
                            }

                            override fun getFrameNumber(): Int {
                                return 0
                            }

                            override fun getSymbologiesProcessed(): Int {
                                return 0
                            }

                            override fun getImageSize(): Point {
                                return Point(0,0)
                            }

                        },
                        BaseReader.ResultType.Image
                    )
                }
            }
            view.addView(inputPayload, 10, 10)
            view.addView(submitPayload, 10, 10)
        }
    }


    private fun showCard() {
        cardGroup?.let {
            // The views start fully transparent and visible, so the fade-in animates from alpha 0.
            it.alpha = 0f
            it.visibility = View.VISIBLE
        }
        cardAlphaAnimator(1f)?.start()

    }

    private fun hideCard() {
        // When the fade-out ends, the group is set to GONE. If the animator is cancelled, all of
        // its listeners are removed.
        cardAlphaAnimator(0f)?.also {
            it.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    cardGroup?.visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator?) {
                    animation?.removeAllListeners()
                }
            })
        }?.start()
    }

    private fun cardAlphaAnimator(toAlpha: Float): Animator? {
        // Any running card fade is cancelled first, so a show and a hide never animate the same
        // views at once.
        cardGroupAnimator?.cancel()
        return AnimatorSet().also {
            it.playTogether(
                cardGroup?.referencedIds?.map { id ->
                    val referencedView = view?.findViewById<View>(id) ?: return null
                    ObjectAnimator.ofFloat(
                        referencedView,
                        "alpha", referencedView.alpha, toAlpha
                    )
                }
            )
            cardGroupAnimator = it
        }
    }


    private fun setSignalSight(on: Boolean) {
        // The reader option is set to "1" when on and "0" when off, and the options are then
        // pushed to the active reader, if there is one.
        readerOptions.setValue("OptionEntry11", if (on) "1" else "0")
        captureReader?.setReaderOptions(readerOptions)
    }

    private fun collectSignalSight() {
        // Collection runs in the view lifecycle scope, so it stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            inspectViewModel?.signalSight
                ?.map {
                    SignalSight(
                        it.color,
                        it.point.rotate(signalSightRotation)
                    )
                }
                ?.filter { visibleRect?.contains(it.point.x, it.point.y) == true }
                ?.map {
                    // A color other than Green or Red yields a null bitmap here.
                    val bitmap = particlesForMatchColor[it.color.ordinal]
                    // The point is mapped through sparklesTransform from visible-rect coordinates
                    // into frameLayout coordinates before it becomes an integer Point.
                    val point = floatArrayOf(
                        it.point.x.toFloat(),
                        it.point.y.toFloat()
                    )
                        .also { mappedPoint -> sparklesTransform.mapPoints(mappedPoint) }.let { mappedPoint ->
                            Point(mappedPoint[0].toInt(), mappedPoint[1].toInt())
                        }

                    // Each point gets its own particle system of at most 10 particles living 650
                    // ms, attached to particle_view. The mapping and system building above run on
                    // Dispatchers.Default.
                    ParticleSystem(requireActivity(),10, bitmap,650, R.id.particle_view)
                        .setSpeedRange(.15f, 0f)
                        .setInitialRotationRange(89, 359)
                        .setRotationSpeedRange(90f, 180f)
                        .setFadeOut(300, AccelerateInterpolator())
                        .addModifier(ScaleModifier(0.5f, 1f, 0, 250)) to point
                }?.flowOn(Dispatchers.Default)
                ?.onEach {
                    val (particles, point) = it
                    // Emitting runs on the main dispatcher: 80 particles per second for 250 ms
                    // asks for about 20, limited by the 10-particle pool.
                    particles.emit(point.x, point.y, 80, 250)
                }
                ?.catch {
                    // catch logs the error and completes the flow, so no sparkles appear after the
                    // first failure until the view is recreated.
                    Log.d(TAG, "Error processing signal sight ${it.message}")
                }
                ?.flowOn(Dispatchers.Main)
                ?.collect()
        }
    }

}
