/*
 * Runs the verify screen on top of a camera reader fragment: each reader result goes to a view
 * model, whose LiveData streams drive a result card (title, subtitle, progress bar, type/value
 * cells), a red cross image, vibration and navigation to history. Signal sight points from the
 * view model are rotated, kept only inside the visible camera region, mapped into view coordinates
 * through sparklesTransform and drawn as colored particle bursts. The view model and its
 * repository are built in onViewCreated after the views are cached and before the observers
 * register. The card's bottom margin is set once its first layout is known. Location consent is
 * asked through a dialog and a shared activity view model, and location updates follow the fine
 * location permission across resume and pause.
 */
package com.talbemex.Verifier.verify

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.Log
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.work.WorkManager
import com.talbemex.Verifier.BuildConfig
import com.talbemex.Verifier.ButtonBarActionDelegateImpl
import com.talbemex.Verifier.ButtonBarEvent
import com.talbemex.Verifier.R
import com.talbemex.Verifier.data.db.VerifyDb
import com.talbemex.Verifier.data.sharedprefs.SharedPrefsStorage
import com.talbemex.Verifier.scancommon.CaptureReaderFragment
import com.talbemex.Verifier.scancommon.SignalSight
import com.talbemex.Verifier.scancommon.SignalSightDelegateImpl
import com.talbemex.Verifier.scancommon.VerifyRepository
import com.talbemex.Verifier.scancommon.VerifySessionStateDelegate
import com.talbemex.Verifier.util.ButtonBar
import com.talbemex.Verifier.util.ConsentViewModel
import com.talbemex.Verifier.util.EventObserver
import com.talbemex.Verifier.util.FileUtils
import com.talbemex.Verifier.util.YuvHelper
import com.talbemex.Verifier.util.fadeIn
import com.talbemex.Verifier.util.fadeOut
import com.talbemex.Verifier.util.hasPermission
import com.talbemex.Verifier.util.requestPermissionWithRationale
import com.talbemex.Verifier.util.rotate
import com.talbemex.dms.payload.Payload
import com.talbemex.dms.readers.BaseReader
import com.talbemex.dms.readers.DataDictionary
import com.talbemex.dms.readers.ImageFrame
import com.talbemex.dms.readers.ReaderResult
import com.talbemex.matchlogic.Match.MatchColor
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

/**
 * Request code passed with the fine location permission request in getShareLocationConsent.
 */
private const val LOCATION_PERMISSION_REQ = 1
/**
 * Bundle keys for the card state written in onSaveInstanceState and read back in
 * onViewStateRestored.
 */
private const val CARD_INITIAL_HEIGHT = "CARD_ADDITIONAL_HEIGHT"
private const val CARD_VISIBILITY = "CARD_VISIBILITY"

class VerifyFragment : CaptureReaderFragment() {

  private lateinit var buttonBar: ButtonBar
  private var card: CardView? = null
  private lateinit var codeValueRoot: LinearLayout
  /**
   * Number of children the card root has from the layout itself; code type/value cells start at
   * this index.
   */
  private var initialCardViewCount: Int = 0
  private lateinit var titleView: TextView
  private lateinit var subtitleView: TextView
  private lateinit var progressBar: ProgressBar
  private lateinit var noMatchImage: ImageView
  /**
   * Kept so a later card update with zero progress can cancel a running progress animation.
   */
  private var animator: ObjectAnimator? = null
  private lateinit var particleView: FrameLayout
  /**
   * Degrees by which signal sight points are rotated before they are checked against the visible
   * region; set in setUpSignalSightScaling.
   */
  internal var signalSightRotation: Int = 0
  /**
   * Held as a field so onStop can dismiss the consent dialog if it is still showing.
   */
  var dialog: AlertDialog? = null
  private val shareLocationConsentViewModel: ConsentViewModel by activityViewModels()
  private var verifyViewModel: VerifyViewModel? = null
  private var vibrator: Vibrator? = null
  /**
   * Fade and progress animation length in milliseconds, read in onCreateView.
   */
  private var animationDuration: Int = 0

  // set on first layout or restored from saved state
  private var initialCardHeight: Int = 0

  /**
   * Set to true once setUpSignalSightScaling has had a visible region to build the transform from.
   */
  private var signalSightConfigured: Boolean = false

  /**
   * Maps a rotated camera-space point to particle view coordinates: translate by the visible
   * region's top-left, then scale to the frame size.
   */
  internal var sparklesTransform = Matrix()
  /**
   * Display rotation in degrees (0, 90, 180 or 270), from the display's quarter-turn index times
   * 90.
   */
  private var displayRotation = 0
  private val uiHandler = Handler(Looper.getMainLooper())

  private val cardCellTopMargin: Int by lazy {
    resources.getDimensionPixelSize(R.dimen.camera_card_cell_margin)
  }

  /**
   * Particle bitmaps keyed by MatchColor ordinal, filled in onCreateView and read for each signal
   * sight point.
   */
  internal val particlesForMatchColor = SparseArray<Bitmap>(3)
  private val verifyRed by lazy { resources.getColor(R.color.error, requireContext().theme) }
  private val verifyGreen by lazy { resources.getColor(R.color.verifyGreen, requireContext().theme) }
  private val verifyOrange by lazy { resources.getColor(R.color.verifyOrange, requireContext().theme) }

  /**
   * Draws a 128 by 128 oval in the given color into a new bitmap. The SRC_IN filter paints the
   * shape in that color, and alpha 60 of 255 leaves it about one quarter opaque so overlapping
   * bursts stay soft.
   */
  private fun createParticleWithColor(color: Int): Bitmap {
    val shapeDrawable = ShapeDrawable(OvalShape())
    shapeDrawable.paint.color = color

    shapeDrawable.setBounds(0, 0, 128, 128)

    val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    shapeDrawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    shapeDrawable.setBounds(0, 0, canvas.width, canvas.height)
    shapeDrawable.alpha = 60
    shapeDrawable.draw(canvas)
    return bitmap
  }

  /**
   * Builds the particle bitmaps, vibrator and animation duration first, then inflates the verify
   * layout into the base class frameLayout and returns that frame as the fragment's root.
   */
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    super.onCreateView(inflater, container, savedInstanceState)

    // Map explicit colors to match result.matchColor ordinal values.
    particlesForMatchColor.put(MatchColor.Green.ordinal, createParticleWithColor(verifyGreen))
    // The lazy color properties need a context, which is attached by the time onCreateView runs.
    particlesForMatchColor.put(MatchColor.Red.ordinal, createParticleWithColor(verifyRed))
    particlesForMatchColor.put(MatchColor.Orange.ordinal, createParticleWithColor(verifyOrange))

    vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    // Animation duration for fading views in and out.
    animationDuration = resources.getInteger(android.R.integer.config_shortAnimTime)

    val view = inflater.inflate(R.layout.fragment_verify, container, false)
    frameLayout.addView(view)
    return frameLayout
  }

  /**
   * Order matters here: card must be set before resetCardHeight, which returns early without it,
   * and buttonBar must be set before the view model is assigned as its action. Observers are
   * registered last because they dereference the view model and the cached views.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // cache view references
    buttonBar = view.findViewById(R.id.button_bar)
    card = view.findViewById<CardView>(R.id.card).also {
      it.setOnClickListener { verifyViewModel?.showSessionDetails() }
    }

    // The view may be laid out before onViewCreated. If so, configure the card now.
    if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested()) {
      // Already laid out, so heights are real and the margin can be computed now.
      resetCardHeight(view)
    } else {
      // If the view has not yet been laid out, add a {@link View.OnLayoutChangeListener}
      // to perform setup when layout completes.
      view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
          v: View,
          left: Int,
          top: Int,
          right: Int,
          bottom: Int,
          oldLeft: Int,
          oldTop: Int,
          oldRight: Int,
          oldBottom: Int
        ) {
          // The listener removes itself so the margin is computed only for the first layout, not
          // on every later resize.
          view.removeOnLayoutChangeListener(this)
          resetCardHeight(view)
        }
      })
    }

    // Only espresso builds get the extra input field and button used to inject payloads.
    if (BuildConfig.BUILD_TYPE == "espresso") {
      createTestUi(view)
    }

    codeValueRoot = view.findViewById<LinearLayout>(R.id.card_root).also { root ->
      // lay the cells out horizontally in landscape, cache the child count
      if (root.resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
        root.orientation = LinearLayout.HORIZONTAL
      }
      // Counted before any cells are added, so it holds only the layout's own children.
      initialCardViewCount = root.childCount
    }

    particleView = view.findViewById(R.id.particle_view)
    progressBar = view.findViewById(R.id.card_progress)
    titleView = view.findViewById(R.id.card_title)
    subtitleView = view.findViewById(R.id.card_subtitle)

    noMatchImage = view.findViewById<ImageView>(R.id.no_match_image).also {
      val drawable = XDrawable().apply {
        paint.color = verifyRed
        // 204 of 255 is 80 percent opacity for the red cross.
        alpha = 204
      }
      it.setImageDrawable(drawable)
    }

    val display = requireActivity().windowManager.defaultDisplay
    // Example: a display rotation index of 1 gives 90 degrees.
    displayRotation = display.rotation * 90

    // One repository instance is shared by the session state delegate and the view model so both
    // work on the same data.
    val repository = VerifyRepository(
        workManager = WorkManager.getInstance(requireContext()),
        locationManager = VerifyLocationManager(requireContext()),
        sharedPrefs = SharedPrefsStorage.getInstance(requireContext()),
        verifyDao = VerifyDb.getDatabase(requireContext()).verifyDao()
    )

    verifyViewModel = ViewModelProvider(
        this,
        VerifyViewModelFactory(
            verifySessionStateDelegate = VerifySessionStateDelegate(
                yuvHelper = YuvHelper(requireContext()),
                fileUtils = FileUtils(requireContext().filesDir),
                verifyRepository = repository
            ),
            signalSightDelegate = SignalSightDelegateImpl(),
            buttonBarActionDelegate = ButtonBarActionDelegateImpl(),
            verifyRepository = repository
        )
    ).get(VerifyViewModel::class.java).also {
      // The view model receives the button bar's actions; their outcomes come back through
      // buttonBarEvents.
      buttonBar.action = it
    }
    registerObservers()
  }

  /**
   * Adds a text field and a submit button to the root; submitting wraps the typed text in a
   * Payload and feeds it through onReaderResult as if the camera reader had decoded it.
   */
  private fun createTestUi(view: View) {
    val cameraLayout = view as? ViewGroup
    cameraLayout?.let {
      val payloadEditText = EditText(activity).apply {
        id = R.id.espressoInputPayload
      }

      val payloadSubmit = Button(activity).apply {
        id = R.id.espressoSubmitPayload
        setOnClickListener {
          val payload = Payload(payloadEditText.text.toString())
          onReaderResult(object : ReaderResult {
            override fun getFrameNumber(): Int = 0

            override fun getImageFrame(): ImageFrame? = null

            override fun getSymbologiesProcessed(): Int = 0

            override fun getPayloads(): List<Payload> = listOf(payload)

            override fun getImageSize(): Point = Point()

            // Reports the same single payload as getPayloads, so the injected payload counts as
            // new on every submit.
            override fun getNewPayloads(): List<Payload> = payloads

            override fun getMetadata(payload: Payload): List<DataDictionary>? = null

            override fun getMetadataForAllPayloads(): Map<Payload, List<DataDictionary>> =
                emptyMap()
          }, BaseReader.ResultType.Image)
        }
      }

      it.addView(payloadEditText, 10, 10)
      it.addView(payloadSubmit, 10, 10)
    }
  }

  /**
   * Connects every view model stream to the views for the view lifecycle, so observers stop when
   * the view is destroyed and register again when it is recreated.
   */
  private fun registerObservers() {
    // Only a false value forces the card back into view; a true value leaves it as it is.
    verifyViewModel?.canDismissCard?.observe(viewLifecycleOwner) { dismiss ->
      if (!dismiss) {
        showView(card)
      }
    }

    verifyViewModel?.currentCardSession?.observe(viewLifecycleOwner) { session ->
      if (session.shouldShowTheRedX) {
        showView(noMatchImage)
      } else {
        noMatchImage.visibility = View.GONE
      }

      updateCard(session)
    }

    verifyViewModel?.buttonBarEvents?.observe(viewLifecycleOwner) { buttonEvent ->
      when (buttonEvent) {
        is ButtonBarEvent.ResetClick -> {
          // getContentIfNotHandled lets a reset run once per click even if LiveData redelivers the
          // same event, for example after the view is recreated. It clears the reader cache,
          // resets the session and turns signal sight off.
          if (buttonEvent.resetEvent.getContentIfNotHandled() != null) {
            captureReader?.clearCache()
            verifyViewModel?.reset()
            setSignalSight(false)
          }
        }
        is ButtonBarEvent.SignalSightClick -> {
          verifyViewModel?.toggleSignalSight()
          buttonBar.isSignalSightOn = buttonEvent.isSignalSightOn
          if (buttonEvent.isSignalSightOn) {
            // The card is faded out only when the session allows dismissal; turning signal sight
            // off always brings the card back.
            if (verifyViewModel?.getCanDismissCardValue() == true) {
              hideView(card)
            }
          } else {
            showView(card)
          }
          setSignalSight(buttonEvent.isSignalSightOn)
        }
        is ButtonBarEvent.TorchClick -> {
          buttonBar.isTorchOn = buttonEvent.isTorchOn
          cameraHelper?.setTorch(buttonEvent.isTorchOn)
        }
      }
    }

    // Vibrates for 250 milliseconds once per event.
    verifyViewModel?.vibrationEvent?.observe(viewLifecycleOwner,
        EventObserver { vibrator?.vibrate(250) })

    verifyViewModel?.cardClickEvent?.observe(viewLifecycleOwner, EventObserver { session ->
      val bundle = Bundle()
      bundle.putString("session", session)
      // The session string is passed to the history screen under the "session" key.
      findNavController().navigate(R.id.action_verify_to_history_fragment, bundle)
    })

    // Location consent
    shareLocationConsentViewModel.consentEvent.observe(viewLifecycleOwner,
        EventObserver {
          verifyViewModel?.setShareLocationConsent(it)
          // Runs the consent check again right after the choice is stored, so accepting can lead
          // straight to the permission request.
          getShareLocationConsent()
        })

    collectSignalSight()
  }

  private fun showView(view: View?) {
    view?.fadeIn(animationDuration.toLong())
  }

  private fun hideView(view: View?) {
    view?.fadeOut(animationDuration.toLong())
  }

  private fun setSignalSight(isChecked: Boolean) {
    // Writes "1" or "0" to the reader option entry, then hands the whole options object back to
    // the reader so the change takes effect.
    readerOptions.setValue("OptionEntry11", if (isChecked) "1" else "0")
    captureReader?.setReaderOptions(this.readerOptions)
  }

  /**
   * Asks only while fine location is not granted. PENDING shows the consent dialog, GRANTED goes
   * to the system permission request, and DENIED asks nothing.
   */
  private fun getShareLocationConsent() {
    val context = requireContext()
    // only ask for share location consent if fine location hasn't already been granted
    if (context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
      return
    }

    verifyViewModel?.getShareLocationConsent()?.let { consent ->
      when (consent) {
        ShareLocationConsent.PENDING -> {
          dialog = AlertDialog.Builder(requireContext())
              .setMessage(
                  R.string.share_location_consent_message
              )
              .setOnCancelListener {
                // Dismissing the dialog without choosing counts as a denial.
                shareLocationConsentViewModel.deny()
              }
              .setPositiveButton(getString(R.string.consent_dialog_accept)) { _, _ ->
                shareLocationConsentViewModel.accept()
              }
              .setNegativeButton(getString(R.string.consent_dialog_deny)) { _, _ ->
                shareLocationConsentViewModel.deny()
              }
              .create()
          dialog?.show()
        }
        ShareLocationConsent.GRANTED -> {
          requestPermissionWithRationale(
              permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
              requestCode = LOCATION_PERMISSION_REQ
          ) {
            // nothing to do with the result here
          }
        }
        ShareLocationConsent.DENIED -> {
          // do nothing, don't ask again
        }
      }
    }
  }

  /**
   * Collects signal sight results for the view's lifetime. Rotation, filtering, coordinate mapping
   * and particle system creation run on Dispatchers.Default, and each burst is emitted on the main
   * thread. Any error is logged and ends the collection.
   */
  private fun collectSignalSight() {
    viewLifecycleOwner.lifecycleScope.launch {
      verifyViewModel?.signalSight
          ?.map { result -> SignalSight(result.color, result.point.rotate(signalSightRotation)) }
          ?.filter { spark ->
            visibleRect?.contains(spark.point.x, spark.point.y) == true
          }
          ?.map { spark ->
            val point = floatArrayOf(spark.point.x.toFloat(), spark.point.y.toFloat())
            // Selects the bitmap whose color matches the result's MatchColor.
            val particleBitmap = particlesForMatchColor.get(spark.color.ordinal)
            // Example: a visible region whose left is 100, top is 0 and size is 800 by 600, inside
            // a 1600 by 1200 frame, maps point (500, 300) to (400, 300) and then to (800, 600).
            sparklesTransform.mapPoints(point)
            val dest = Point(point[0].toInt(), point[1].toInt())

            // Each kept point gets its own system of up to 10 particles living 650 milliseconds,
            // added to the particle view.
            val particleSystem = ParticleSystem(
                requireActivity(),
                /* maxParticles */ 10,
                /* bitmap */ particleBitmap,
                /* timeToLive */ 650,
                /* parentViewId */ R.id.particle_view
            )
                .setSpeedRange(0.15f, 0.0f)
                .setInitialRotationRange(89, 359)
                .setRotationSpeedRange(90.0f, 180.0f)
                .setFadeOut(300, AccelerateInterpolator())
                .addModifier(ScaleModifier(0.5f, 1f, 0, 250))

            Pair(first = particleSystem, second = dest)
          }
          ?.flowOn(Dispatchers.Default)
          ?.onEach { pair ->
            val dest = pair.second
            // Emits from the mapped point at 80 particles per second for 250 milliseconds.
            pair.first.emit(dest.x, dest.y, 80, 250)
          }
          ?.catch { Log.d(TAG, "Error processing signal sight ${it.message}") }
          ?.flowOn(Dispatchers.Main)
          ?.collect()
    }
  }

  /**
   * Sets up the appearance of the card view based on [verifySession].
   */
  private fun updateCard(verifySession: VerifyCardSession) {
    // cardHeader destructures into string resource ids for title and subtitle, a progress value
    // and an optional color resource.
    val (title, subtitle, progress, progressBarColor) = verifySession.cardHeader

    // update title / subtitle
    titleView.text = getString(title)
    subtitleView.text = getString(subtitle)

    // setup progress bar based on progress
    if (progress > 0) {
      // Animates from the bar's current progress to the new value instead of jumping to it.
      animator = ObjectAnimator.ofInt(
        progressBar,
        "progress",
        progressBar.progress,
        progress
      ).apply {
        duration = animationDuration.toLong()
        start()
      }
    } else {
      // Cancelled first so a running animation cannot overwrite the reset to zero.
      animator?.cancel()
      progressBar.progress = 0
    }

    // A color resource tints the progress drawable; without one, any earlier tint is cleared.
    progressBarColor?.let {
      progressBar.progressDrawable?.colorFilter =
        PorterDuffColorFilter(resources.getColor(it, requireContext().theme), PorterDuff.Mode.SRC_IN)
    } ?: progressBar.progressDrawable?.clearColorFilter()

    // show code type and value card cells
    addCodeTypeAndValues(verifySession.data)

    // announce the card update for accessibility
    card?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)

    // enable or disable the reset button based on isResetEnabled
    buttonBar.isResetEnabled = verifySession.isResetEnabled
    // The card opens session details only while reset is enabled.
    card?.isClickable = buttonBar.isResetEnabled

    // enable / disable signal sight button based on isReadyForSignalSight
    buttonBar.isSignalSightEnabled = verifySession.isReadyForSignalSight
    if (buttonBar.isSignalSightEnabled) {
      card?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }
  }

  /**
   * Hide/show/create/populate the next child view of the card based on what's in [cardItems].
   */
  private fun addCodeTypeAndValues(cardItems: List<CodeTypeAndValue>) {
    // Hide all cards beginning with the one immediately following the last initialized item.
    for (i in initialCardViewCount + cardItems.size until codeValueRoot.childCount) {
      codeValueRoot.getChildAt(i).visibility = View.GONE
    }

    // Initialize each item in cardItems, using existing views or creating new views as needed.
    cardItems.forEachIndexed { itemIndex, cardItem ->
      val cellLayout = (codeValueRoot.getChildAt(initialCardViewCount + itemIndex) as? LinearLayout) ?: run {
        // cell was not created prior, create and add it.
        createCell(itemIndex).also { codeValueRoot.addView(it) }
      }

      cellLayout.visibility = View.VISIBLE
      // populate the type and value if the parent cell exists
      cellLayout.findViewWithTag<TextView>("typeView-$itemIndex")?.apply {
        text = cardItem.type
      }
      cellLayout.findViewWithTag<TextView>("valueView-$itemIndex")?.apply {
        text = cardItem.value
      }
      // Gives screen readers the type and value together as one description.
      cellLayout.contentDescription = "${cardItem.type} ${cardItem.value}"
    }
  }

  /**
   * Create a "cell" for use in the code type / code value root linear layout.
   */
  private fun createCell(itemIndex: Int) =
      LinearLayout(context).apply {
        val landscapeTextGravity = Gravity.CENTER
        val baseTextGravity = Gravity.START
        val textGravity =
          if (resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
            landscapeTextGravity
          } else {
            baseTextGravity
          }
        TextView(context).apply {
          setTextAppearance(R.style.TextAppearance_MaterialComponents_Caption)
          tag = "typeView-$itemIndex"
          gravity = textGravity
        }.also {
          this.addView(it)
        }

        TextView(context).apply {
          setTextAppearance(R.style.TextAppearance_MaterialComponents_Body2)
          typeface = Typeface.MONOSPACE
          tag = "valueView-$itemIndex"
          gravity = textGravity
        }.also {
          this.addView(it)
        }

        // Starts hidden; addCodeTypeAndValues makes it visible when it fills the cell.
        visibility = View.GONE
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
          1f
        ).apply {
          topMargin = cardCellTopMargin
        }
      }

  /**
   * Location updates start only while fine location is granted; without the permission, stored
   * locations are deleted.
   */
  override fun onResume() {
    super.onResume()

    // do not try to get location if fine location not allowed
    val context = requireContext()
    if (context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION).not()) {
      verifyViewModel?.deleteLocations()
    } else {
      verifyViewModel?.startLocationUpdates()
    }
  }

  override fun onPause() {
    // Removes any particle views still on screen so no bursts carry over past the pause.
    particleView.removeAllViews()
    verifyViewModel?.stopLocationUpdates()
    super.onPause()
  }

  override fun onStop() {
    dialog?.dismiss()
    super.onStop()
  }

  /**
   * Saves the card's visibility, or VISIBLE when there is no card, together with the measured card
   * height.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    outState.putInt(
        CARD_VISIBILITY,
        card?.visibility ?: View.VISIBLE
    )
    outState.putInt(CARD_INITIAL_HEIGHT, initialCardHeight)
    super.onSaveInstanceState(outState)
  }

  /**
   * When resetCardHeight runs after this, a positive restored height is kept instead of being
   * measured again.
   */
  override fun onViewStateRestored(savedInstanceState: Bundle?) {
    savedInstanceState?.let { bundle ->
      card?.visibility = bundle.getInt(CARD_VISIBILITY)

      initialCardHeight = bundle.getInt(CARD_INITIAL_HEIGHT)
    }

    super.onViewStateRestored(savedInstanceState)
  }

  /** Called when the visible region changes. */
  override fun onVisibleRegionChanged() {
    super.onVisibleRegionChanged()
    setUpSignalSightScaling()
  }

  private fun setUpSignalSightScaling() {
    // Kotlin's % keeps the sign, so the result ranges from -359 to 359; for example, camera 90 and
    // display 270 give -180.
    verifyViewModel?.bitmapRotation = (cameraRotation - displayRotation) % 360
    // Without a visible region the rotation and transform keep their previous values.
    visibleRect?.let {
      signalSightRotation = getSignalSightRotation(displayRotation)

      // Example: a 1600 pixel wide frame over an 800 pixel wide region gives an x scale of 2.
      val xScale = frameLayout.width.toFloat() / it.width()
      val yScale = frameLayout.height.toFloat() / it.height()

      sparklesTransform.setTranslate(-it.left.toFloat(), -it.top.toFloat())
      sparklesTransform.postScale(xScale, yScale)

      signalSightConfigured = true
    }
  }

  /**
   * Example: camera 270 and display 90 give 630 % 360 = 270; camera 90 and display 0 give 0.
   */
  private fun getSignalSightRotation(displayRotation: Int) =
    (cameraRotation + displayRotation + 270) % 360

  /**
   * Resets the initial card height and updates the card's bottom margin
   * based on the available parent / card height.
   */
  private fun resetCardHeight(view: View) {
    val containerHeight = view.height * 0
    val card = card ?: return

    // Keep a previously measured or restored height, otherwise use the card's current height.
    initialCardHeight = if (initialCardHeight > 0) {
      initialCardHeight
    } else {
      card.height
    }

    if (containerHeight + initialCardHeight < view.height) {
      // Bottom margin of a quarter of the parent height minus the card height,
      // but never less than the card's current bottom margin.
      val newMargin = ((view.height / 4) - initialCardHeight).let {
        if (it < ((card.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)) {
          (card.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        } else {
          it
        }
      }
      val layoutParams = card.layoutParams as ConstraintLayout.LayoutParams

      layoutParams.setMargins(
          /* left = */layoutParams.leftMargin,
          /* top = */layoutParams.topMargin,
          /* right = */layoutParams.rightMargin,
          /* bottom = */newMargin
      )
      card.layoutParams = layoutParams
    }
  }

  /**
   * Posts to the main looper so the consent dialog and the torch button are updated on the UI
   * thread, whichever thread calls this.
   */
  override fun onCameraAvailable() {
    super.onCameraAvailable()
    uiHandler.post {
      getShareLocationConsent()
      buttonBar.isTorchVisible = cameraHelper?.isTorchSupported() ?: false
    }
  }

  /**
   * Passes each non-null result to the view model; a null result or a missing view model leaves
   * the session unchanged.
   */
  override fun onReaderResult(readerResult: ReaderResult?, resultType: BaseReader.ResultType?) {
    verifyViewModel?.let {
      readerResult ?: return
      it.process(readerResult)
    }
  }

  companion object {
    /**
     * Log tag used when signal sight processing fails.
     */
    @JvmStatic val TAG: String = VerifyFragment::class.java.name
  }
}
