/*
 * Stand-in for the device's camera: Robolectric has none, and androidx.camera:camera-testing is not
 * served. It is not a camera. Installed through CameraX's own configuration
 * (ProcessCameraProvider.configureInstance(CameraStandIn.config())), it offers one front camera,
 * so that the screens' CameraX calls run as written:
 * - its frames are made from an image file given to show(): the picture is scaled to 640x480 and
 *   streamed about 30 times a second as YUV_420_888 (its luma, with flat chroma) to ImageAnalysis,
 *   each frame carrying an android.media.Image;
 * - a still capture request gives ImageCapture a JPEG of the current frame, which CameraX then
 *   writes to the requested file.
 * Frames reach the use cases through the ImageReaderProxyProvider option of CameraX's use case
 * configuration; preview surfaces are accepted and never drawn.
 */
package com.dorvozo.stub

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.Image
import android.util.Pair
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.CameraXConfig
import androidx.camera.core.DynamicRange
import androidx.camera.core.ExposureState
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageReaderProxyProvider
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.core.concurrent.CameraCoordinator
import androidx.camera.core.impl.AttachedSurfaceInfo
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.Observable
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.futures.Futures
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object CameraStandIn {
    const val WIDTH = 640
    const val HEIGHT = 480
    private const val CAMERA_ID = "1"

    @Volatile private var frame: Frame? = null
    private val streams = CopyOnWriteArrayList<Reader>()
    private val stills = CopyOnWriteArrayList<Reader>()

    /** The camera sees this picture from now on; null leaves it dark with no frames. */
    fun show(image: InputStream?) {
        frame = image?.use { Frame(BitmapFactory.decodeStream(it)) }
    }

    fun config(): CameraXConfig = CameraXConfig.Builder()
        .setCameraFactoryProvider { _, _, _ -> Factory(Camera()) }
        .setDeviceSurfaceManagerProvider { _, _, _ -> SurfaceManager }
        .setUseCaseConfigFactoryProvider { ConfigFactory }
        .build()

    private class Frame(picture: Bitmap) {
        val bitmap: Bitmap = Bitmap.createScaledBitmap(picture, WIDTH, HEIGHT, true)
        val luma = ByteArray(WIDTH * HEIGHT)
        val jpeg: ByteArray by lazy {
            ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        }

        init {
            val pixels = IntArray(WIDTH * HEIGHT)
            bitmap.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
            for (i in pixels.indices) {
                val p = pixels[i]
                luma[i] = ((((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000).toByte()
            }
        }
    }

    private class Plane(private val data: ByteBuffer, private val rowStride: Int) :
        ImageProxy.PlaneProxy, Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = data.duplicate()
    }

    /** One frame as CameraX's ImageProxy, carrying the android.media.Image it is read from. */
    private class FrameImage(
        private val imageFormat: Int,
        private val framePlanes: Array<Plane>,
        private val time: Long,
        private val onClose: () -> Unit
    ) : ImageProxy {
        private var crop = Rect(0, 0, WIDTH, HEIGHT)
        private var closed = false
        private val info = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = time
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }
        private val media: Image = object : Image() {
            override fun getFormat(): Int = imageFormat
            override fun getWidth(): Int = WIDTH
            override fun getHeight(): Int = HEIGHT
            override fun getTimestamp(): Long = time
            override fun getTransform(): Int = 0
            override fun getScalingMode(): Int = 0
            override fun getPlanes(): Array<Image.Plane> = arrayOf(*framePlanes)
            override fun close() { this@FrameImage.close() }
        }

        override fun getFormat(): Int = imageFormat
        override fun getWidth(): Int = WIDTH
        override fun getHeight(): Int = HEIGHT
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(*framePlanes)
        override fun getCropRect() = Rect(crop)
        override fun setCropRect(rect: Rect?) { crop = rect?.let(::Rect) ?: Rect(0, 0, WIDTH, HEIGHT) }
        override fun getImageInfo(): ImageInfo = info
        override fun getImage(): Image = media
        override fun close() {
            synchronized(this) { if (closed) return; closed = true }
            onClose()
        }

        companion object {
            fun yuv(frame: Frame, time: Long, onClose: () -> Unit): FrameImage {
                val chroma = ByteBuffer.wrap(ByteArray(WIDTH * HEIGHT / 4) { 128.toByte() })
                return FrameImage(
                    ImageFormat.YUV_420_888,
                    arrayOf(Plane(ByteBuffer.wrap(frame.luma), WIDTH), Plane(chroma, WIDTH / 2), Plane(chroma, WIDTH / 2)),
                    time,
                    onClose
                )
            }

            fun jpeg(frame: Frame, time: Long, onClose: () -> Unit) =
                FrameImage(ImageFormat.JPEG, arrayOf(Plane(ByteBuffer.wrap(frame.jpeg), 0)), time, onClose)
        }
    }

    /** An image queue of at most maxImages unreleased images, as an ImageReader keeps. */
    private class Reader(
        private val width: Int,
        private val height: Int,
        private val format: Int,
        private val maxImages: Int
    ) : ImageReaderProxy {
        private val queue = ArrayDeque<FrameImage>()
        private var acquired = 0
        private var listener: Pair<ImageReaderProxy.OnImageAvailableListener, Executor>? = null
        private val output by lazy { Surface(SurfaceTexture(false)) }
        var closed = false
            private set

        fun offer(frame: Frame) {
            val target = synchronized(this) {
                val current = listener
                // The unreleased-image limit is applied when a frame arrives: a frame beyond
                // maxImages, or one arriving while no listener is set, is silently dropped.
                // Android's ImageReader.acquireNextImage instead throws IllegalStateException once
                // maxImages images are already held.
                if (closed || current == null || queue.size + acquired >= maxImages) return
                val time = System.nanoTime()
                val done = { synchronized(this) { acquired-- }; Unit }
                queue.addLast(if (format == ImageFormat.JPEG) FrameImage.jpeg(frame, time, done) else FrameImage.yuv(frame, time, done))
                current
            }
            target.second.execute { target.first.onImageAvailable(this) }
        }

        @Synchronized override fun acquireLatestImage(): ImageProxy? {
            while (queue.size > 1) queue.removeFirst()
            return acquireNextImage()
        }

        @Synchronized override fun acquireNextImage(): ImageProxy? =
            queue.removeFirstOrNull()?.also { acquired++ }

        @Synchronized override fun close() {
            closed = true
            queue.clear()
            streams.remove(this)
            stills.remove(this)
        }

        override fun getHeight() = height
        override fun getWidth() = width
        override fun getImageFormat() = format
        override fun getMaxImages() = maxImages
        override fun getSurface(): Surface = output

        @Synchronized override fun setOnImageAvailableListener(
            listener: ImageReaderProxy.OnImageAvailableListener,
            executor: Executor
        ) {
            this.listener = Pair(listener, executor)
        }

        @Synchronized override fun clearOnImageAvailableListener() {
            listener = null
        }
    }

    private fun provider(into: MutableList<Reader>) = ImageReaderProxyProvider { width, height, format, maxImages, _ ->
        Reader(width, height, format, maxImages).also { into += it }
    }

    private object ConfigFactory : UseCaseConfigFactory {
        override fun getConfig(captureType: UseCaseConfigFactory.CaptureType, captureMode: Int): Config {
            val config = MutableOptionsBundle.create()
            config.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.defaultEmptySessionConfig())
            config.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, CaptureConfig.defaultEmptyCaptureConfig())
            // These unpackers do nothing, so session and capture options set on a use case never
            // reach the camera. CameraX's Camera2 config factory supplies unpackers that copy
            // those options into the capture session.
            config.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, SessionConfig.OptionUnpacker { _, _, _ -> })
            config.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, CaptureConfig.OptionUnpacker { _, _ -> })
            when (captureType) {
                UseCaseConfigFactory.CaptureType.IMAGE_ANALYSIS ->
                    config.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, provider(streams))
                UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE ->
                    config.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, provider(stills))
                else -> {}
            }
            return OptionsBundle.from(config)
        }
    }

    private object SurfaceManager : CameraDeviceSurfaceManager {
        /**
         * Every stream is classed as VGA whatever size is asked, and each suggested spec is just
         * the first supported size. The Camera2 surface manager instead checks sizes against the
         * device's supported stream combinations and can reject them.
         */
        override fun transformSurfaceConfig(cameraMode: Int, cameraId: String, imageFormat: Int, size: Size): SurfaceConfig =
            SurfaceConfig.create(SurfaceConfig.getConfigType(imageFormat), SurfaceConfig.ConfigSize.VGA)

        override fun getSuggestedStreamSpecs(
            cameraMode: Int,
            cameraId: String,
            existingSurfaces: List<AttachedSurfaceInfo>,
            newUseCaseConfigsSupportedSizeMap: Map<UseCaseConfig<*>, List<Size>>
        ): Pair<Map<UseCaseConfig<*>, StreamSpec>, Map<AttachedSurfaceInfo, StreamSpec>> = Pair(
            newUseCaseConfigsSupportedSizeMap.mapValues { (_, sizes) ->
                StreamSpec.builder(sizes.firstOrNull() ?: Size(WIDTH, HEIGHT)).build()
            },
            existingSurfaces.associateWith { StreamSpec.builder(it.size).build() }
        )
    }

    private class Factory(private val camera: Camera) : CameraFactory {
        override fun getCamera(cameraId: String): CameraInternal = camera
        override fun getAvailableCameraIds(): Set<String> = setOf(CAMERA_ID)
        override fun getCameraCoordinator(): CameraCoordinator = Coordinator
        override fun getCameraManager(): Any? = null
    }

    private object Coordinator : CameraCoordinator {
        override fun getConcurrentCameraSelectors(): List<List<CameraSelector>> = emptyList()
        override fun getActiveConcurrentCameraInfos(): List<CameraInfo> = emptyList()
        override fun setActiveConcurrentCameraInfos(cameraInfos: List<CameraInfo>) {}
        override fun getPairedConcurrentCameraId(cameraId: String): String? = null
        override fun getCameraOperatingMode() = CameraCoordinator.CAMERA_OPERATING_MODE_SINGLE
        override fun setCameraOperatingMode(cameraOperatingMode: Int) {}
        override fun addListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun removeListener(listener: CameraCoordinator.ConcurrentCameraModeListener) {}
        override fun shutdown() {}
    }

    /** The front camera: streams the current frame while open, captures it on request. */
    private class Camera : CameraInternal {
        private val state = LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.CLOSED) }
        private var streaming: ScheduledExecutorService? = null

        private val control = object : CameraControlInternal by CameraControlInternal.DEFAULT_EMPTY_INSTANCE {
            override fun getSensorRect() = Rect(0, 0, WIDTH, HEIGHT)
            override fun getInteropConfig(): Config = OptionsBundle.emptyBundle()
            override fun getSessionConfig(): SessionConfig = SessionConfig.defaultEmptySessionConfig()

            override fun submitStillCaptureRequests(
                captureConfigs: List<CaptureConfig>,
                captureMode: Int,
                flashType: Int
            ): ListenableFuture<List<Void?>> {
                val current = frame
                    ?: return Futures.immediateFailedFuture(IllegalStateException("The camera sees nothing"))
                // captureMode, flashType and the content of each config are ignored: every config
                // only offers the current frame to the newest open still reader. The future
                // succeeds at once even when no reader takes the frame, whereas a real camera
                // completes it only after the capture.
                captureConfigs.forEach { _ -> stills.lastOrNull { !it.closed }?.offer(current) }
                return Futures.immediateFuture(captureConfigs.map { null })
            }
        }

        private val info = object : CameraInfoInternal {
            override fun getCameraId() = CAMERA_ID
            override fun getLensFacing() = CameraSelector.LENS_FACING_FRONT
            override fun getSensorRotationDegrees() = 0
            override fun getSensorRotationDegrees(relativeRotation: Int) = 0
            override fun hasFlashUnit() = false
            // Torch state is fixed at 0, and the zoom and camera-state LiveData are never given a
            // value. A real camera's CameraInfo keeps all three up to date.
            override fun getTorchState(): LiveData<Int> = MutableLiveData(0)
            override fun getZoomState(): LiveData<ZoomState> = MutableLiveData()
            override fun getExposureState(): ExposureState = object : ExposureState {
                override fun getExposureCompensationIndex() = 0
                override fun getExposureCompensationRange() = Range(0, 0)
                override fun getExposureCompensationStep() = Rational(0, 1)
                override fun isExposureCompensationSupported() = false
            }
            override fun getCameraState(): LiveData<CameraState> = MutableLiveData()
            override fun getImplementationType() = CameraInfo.IMPLEMENTATION_TYPE_FAKE
            override fun getCameraSelector(): CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA
            override fun addSessionCaptureCallback(executor: Executor, callback: CameraCaptureCallback) {}
            override fun removeSessionCaptureCallback(callback: CameraCaptureCallback) {}
            override fun getCameraQuirks() = Quirks(emptyList())
            override fun getEncoderProfilesProvider(): EncoderProfilesProvider = EncoderProfilesProvider.EMPTY
            override fun getTimebase() = Timebase.UPTIME
            override fun getSupportedResolutions(format: Int) = listOf(Size(WIDTH, HEIGHT))
            override fun getSupportedHighResolutions(format: Int) = emptyList<Size>()
            override fun getSupportedDynamicRanges() = setOf(DynamicRange.SDR)
        }

        @Synchronized override fun open() {
            if (streaming != null) return
            state.postValue(CameraInternal.State.OPEN)
            streaming = Executors.newSingleThreadScheduledExecutor().also {
                // Every 33 ms the current frame goes to all open analysis readers, whether or not
                // their use case is active. onUseCaseActive, onUseCaseInactive and detachUseCases
                // below change nothing, unlike a real camera, which stops streaming to detached
                // use cases.
                it.scheduleAtFixedRate({ frame?.let { f -> streams.forEach { r -> r.offer(f) } } }, 0, 33, TimeUnit.MILLISECONDS)
            }
        }

        @Synchronized override fun close() {
            streaming?.shutdownNow()
            streaming = null
            state.postValue(CameraInternal.State.CLOSED)
        }

        override fun release(): ListenableFuture<Void> {
            close()
            return Futures.immediateFuture(null)
        }

        override fun getCameraState(): Observable<CameraInternal.State> = state
        override fun attachUseCases(useCases: Collection<UseCase>) = open()
        override fun detachUseCases(useCases: Collection<UseCase>) {}
        override fun getCameraControlInternal(): CameraControlInternal = control
        override fun getCameraInfoInternal(): CameraInfoInternal = info
        override fun onUseCaseActive(useCase: UseCase) {}
        override fun onUseCaseInactive(useCase: UseCase) {}
        override fun onUseCaseUpdated(useCase: UseCase) {}
        override fun onUseCaseReset(useCase: UseCase) {}
    }
}
