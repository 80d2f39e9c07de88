/*
 * Routes many unrelated callbacks through one class: kind picks the branch and target holds the
 * object that branch casts and uses. invoke, accept, construct and get switch on kind, while the
 * other overrides ignore kind and cast target straight to the type they need, so a Dispatcher must
 * be built with a target matching the interface it is called through, or the cast throws
 * ClassCastException. The callbacks cover player listener events and metrics, subtitle sample
 * collection, codec scoring, renderer list building, sample-time conversion, key-event replies,
 * reflective instance creation and a method channel handler that sends keep-alive service intents
 * and drives call audio on the activity.
 */
package app.call

import analytics.EventTime
import analytics.MetricsListener
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Vibrator
import android.util.Log
import audio.PluginRenderer
import audio.RendererPlugin
import codec.CodecInfo
import codec.CodecSelector
import codec.ScoreProvider
import com.talrabex.mobile.luna_family.FamilyKeepAliveService
import com.talrabex.mobile.luna_family.MainActivity
import compat.Api26Compat
import core.AudioAttributes
import core.Format
import core.KeyEventResponder
import core.MediaMetadata
import core.PlaybackError
import core.PlayerListener
import core.Tracks
import cues.CueGroup
import encoding.CueEncoder
import functions.Transform
import functions.ValueSupplier
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import mapping.MappedValue
import mapping.ValueMapper
import org.json.JSONException
import org.json.JSONObject
import player.ComponentListener
import player.DecoderCounters
import player.PlayerComponent
import player.Renderer
import player.RendererFactory
import reflection.ReflectionHelpers
import renderers.BaseRendererFactory
import seeking.StreamMetadata
import seeking.TimeConverter
import source.LoadEventInfo
import source.MediaLoadData
import subtitles.CueOutput
import text.CueSample
import text.SubtitleExtractor
import text.TimedCues
import util.ListenerEvent
import util.Numbers
import util.ValueConsumer
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.Arrays

/**
 * One class serving many callbacks; [kind] selects the behaviour and [target] holds its state.
 */
class Dispatcher(
    val kind: Int,
    val target: Any?
) : InstanceConstructor, Transform, ValueConsumer, ValueSupplier, ListenerEvent,
    MethodChannel.MethodCallHandler, RendererFactory, ScoreProvider, BasicMessageChannel.Reply<Any>, TimeConverter {

    /**
     * Load-error form: only mediaLoadData is kept, with kind 18, which invoke handles in its else
     * branch by copying the data type into the metrics listener's ioErrorType; the event time,
     * load info, error and cancel flag are dropped.
     */
    constructor(
        eventTime: EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) : this(18, mediaLoadData)

    /**
     * The event time is not stored; target and kind are passed to the primary constructor in its
     * own order.
     */
    constructor(eventTime: EventTime, target: Any?, kind: Int) : this(kind, target)

    /**
     * Fixes kind to 17 and drops both the event time and the time value.
     */
    constructor(eventTime: EventTime, target: Any?, time: Long) : this(17, target)

    /**
     * Delivers one event to a listener; kinds 8 through 13 call a PlayerListener method with
     * target as the payload, while 15 and above update fields on a MetricsListener, and a listener
     * of the other type throws ClassCastException.
     */
    override fun invoke(listener: Any?) {
        when (kind) {
            8 -> {
                val metadata = target as MediaMetadata?
                (listener as PlayerListener).onMetadataChanged(metadata)
            }
            9 -> {
                val attributes = target as AudioAttributes?
                (listener as PlayerListener).onAudioAttributesChanged(attributes)
            }
            10 -> {
                val cueGroup = target as CueGroup?
                (listener as PlayerListener).onCues(cueGroup)
            }
            11 -> {
                // Reads metadata from the component listener's owner when invoke runs, so
                // listeners get the owner's value at dispatch time, not at construction.
                val componentListener = target as ComponentListener
                (listener as PlayerListener).onMetadataChanged(componentListener.owner.metadata)
            }
            12 -> {
                val tracks = target as Tracks?
                (listener as PlayerListener).onTracksChanged(tracks)
            }
            13 -> {
                val cues = target as List<*>?
                (listener as PlayerListener).onCueList(cues)
            }
            15 -> {
                val counters = target as DecoderCounters
                val metrics = listener as MetricsListener
                // Counts are added, not assigned, so each dispatch of the same counters adds them
                // again; droppedBufferCount 3 dispatched twice grows droppedFrames by 6.
                metrics.droppedFrames += counters.droppedBufferCount
                metrics.playedFrames += counters.renderedOutputBufferCount
            }
            16 -> {
                // A null target sets the listener's pending error to null.
                val error = target as PlaybackError?
                (listener as MetricsListener).pendingPlayerError = error
            }
            17 -> {
                listener as MetricsListener
            }
            else -> {
                // Reached for kind 18 from the load-error constructor and for any kind not listed
                // above.
                val mediaLoadData = target as MediaLoadData
                val metrics = listener as MetricsListener
                metrics.ioErrorType = mediaLoadData.dataType
            }
        }
    }

    /**
     * Receives decoded cue batches; kind 3 stores and conditionally writes them into a subtitle
     * extractor, any other kind passes them to a CueOutput.
     */
    override fun accept(value: Any?) {
        when (kind) {
            3 -> {
                val extractor = target as SubtitleExtractor
                val timedCues = value as TimedCues
                // Encodes the cues together with their duration into one sample stamped with the
                // batch start time.
                val sample = CueSample(timedCues.startTimeUs, CueEncoder.encode(timedCues.cues, timedCues.durationUs))
                // Every sample is added to the list whether or not it is written below.
                extractor.samples.add(sample)
                val seekTimeUs = extractor.seekTimeUs
                // -9223372036854775807L marks an unset time
                if (seekTimeUs == -9223372036854775807L || timedCues.startTimeUs >= seekTimeUs) {
                    // Only samples at or after the seek time are written; with seekTimeUs 5000000,
                    // a batch starting at 4000000 is stored but not written, while one starting at
                    // 5000000 is written.
                    extractor.writeSample(sample)
                }
            }
            else -> {
                val output = target as CueOutput
                output.output(value as TimedCues?)
            }
        }
    }

    override fun apply(value: Any?): Any? {
        target as ValueMapper
        return value as MappedValue?
    }

    /**
     * Ranks a codec for the target format: 1 when its MIME type equals the format's sample MIME
     * type or the selector's alternative type and it reports support for the format, otherwise 0.
     */
    override fun score(item: Any?): Int {
        val format = target as Format
        val codecInfo = item as CodecInfo
        val mimeType = codecInfo.mimeType
        if (!mimeType.equals(format.sampleMimeType) && !mimeType.equals(CodecSelector.alternativeMimeType(format))) {
            return 0
        }
        // A MIME match alone still scores 0 when isFormatSupported returns false.
        if (codecInfo.isFormatSupported(format, false)) {
            return 1
        }
        return 0
    }

    /**
     * Builds the default renderer set from the plugin's context and appends a PluginRenderer for
     * the plugin.
     */
    override fun createRenderers(
        handler: Handler,
        videoListener: ComponentListener,
        audioListener: ComponentListener,
        textOutput: ComponentListener,
        metadataOutput: ComponentListener
    ): Array<Renderer> {
        val plugin = target as RendererPlugin
        val renderers = BaseRendererFactory(plugin.context, 12)
            .createRenderers(handler, videoListener, audioListener, textOutput, metadataOutput)
        // copyOf with size + 1 keeps the default renderers in order and leaves one null slot at
        // the end, filled next; with 4 defaults the result has 5 entries and the plugin renderer
        // sits at index 4.
        val extended = Arrays.copyOf(renderers, renderers.size + 1)
        extended[renderers.size] = PluginRenderer(plugin)
        return extended
    }

    override fun timeUsToTarget(timeUs: Long): Long {
        val metadata = target as StreamMetadata
        // Converts microseconds to a sample index as timeUs times sampleRate divided by one
        // million, clamped to 0 through totalSamples minus 1; 2000000 us at 44100 Hz gives 88200,
        // which becomes 49999 if totalSamples is 50000, and negative times give 0. Multiplying
        // before dividing keeps sub-second precision.
        return Numbers.clamp(timeUs * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L)
    }

    /**
     * Handles the reply to a key event sent over a message channel; target is another Dispatcher
     * whose own target is the responder to notify.
     */
    override fun reply(reply: Any?) {
        val outer = target as Dispatcher
        var handled = false
        // A null reply leaves handled false, as does a JSONException from a missing or non-boolean
        // "handled" value; in every such case the responder is told the event was not handled.
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        (outer.target as KeyEventResponder).respond(handled)
    }

    /**
     * Creates an object reflectively: kind 0 calls a no-argument Constructor, and any other kind
     * asks the shared InstanceAllocator for an instance of the target class.
     */
    override fun construct(): Any? {
        when (kind) {
            0 -> {
                val constructor = target as Constructor<*>
                try {
                    return constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionHelpers.describe(constructor) + "' with no args", e
                    )
                } catch (e: InvocationTargetException) {
                    // Wraps the exception's cause rather than the InvocationTargetException
                    // itself, so the error thrown inside the constructor is what callers see as
                    // the cause.
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionHelpers.describe(constructor) + "' with no args",
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    ReflectionHelpers.accessHelper
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
            else -> {
                // Any exception from the allocator is rethrown as a RuntimeException whose message
                // names the type.
                val type = target as Class<*>?
                try {
                    return InstanceAllocator.shared.allocate(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    /**
     * Returns target typed by kind: kind 6 as a PlayerComponent, any other kind as a Dispatcher; a
     * target of another type throws ClassCastException.
     */
    override fun get(): Any? {
        return when (kind) {
            6 -> target as PlayerComponent?
            else -> target as Dispatcher?
        }
    }

    /**
     * Handles method channel calls against the activity in target. Each recognised method replies
     * through result once and returns, so only a null or unknown method name reaches
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        val method = call.method
        if (method != null) {
            when (method) {
                "startKeepAlive" -> {
                    val intent = Intent(activity, FamilyKeepAliveService::class.java)
                    // Android 8.0 (API 26) and above use the foreground-service start; older
                    // versions use a plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Api26Compat.startForegroundService(activity, intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(null)
                    return
                }
                "configureVoiceCallAudio" -> {
                    try {
                        val manager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        // The original mode and speakerphone state are saved only when nothing is
                        // saved yet, so a second configure before reset keeps the values from
                        // before the first call rather than the already-changed ones.
                        if (activity.savedAudioMode == null) {
                            activity.savedAudioMode = manager.mode
                        }
                        if (activity.savedSpeakerphoneOn == null) {
                            activity.savedSpeakerphoneOn = manager.isSpeakerphoneOn
                        }
                        manager.mode = AudioManager.MODE_IN_COMMUNICATION
                        manager.isSpeakerphoneOn = true
                        val maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                        val volume = manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                        // Volume is raised only when the voice stream is at 0 with a positive
                        // maximum, and the old volume is saved only then, so reset restores volume
                        // only if it was changed here.
                        if (maxVolume > 0 && volume <= 0) {
                            activity.savedVoiceCallVolume = volume
                            // 70 percent of the maximum, truncated, with a floor of 1: a maximum
                            // of 7 gives 4, and a maximum of 1 gives 0, which is raised to 1.
                            val targetVolume = (maxVolume * 0.7).toInt()
                            manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, if (targetVolume >= 1) targetVolume else 1, 0)
                        }
                    } catch (e: Exception) {
                    }
                    result.success(null)
                    return
                }
                "playIncomingCallRingtone" -> {
                    // Any ringtone already playing is stopped before a new one starts.
                    activity.stopIncomingCallRingtone()
                    var succeeded = true
                    try {
                        val manager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        activity.prepareToneAudio(manager)
                        // When the system ringtone does not start, falls back to a tone generator
                        // at maximum volume on the music stream, started by running
                        // ringtoneRepeater once.
                        if (!activity.startSystemRingtone()) {
                            activity.ringtoneTone = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
                            activity.ringtoneRepeater.run()
                        }
                        val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                        if (vibrator != null) {
                            activity.ringtoneVibrator = vibrator
                            // Alternating off and on durations in milliseconds, starting with 0 ms
                            // off; the call for older versions passes repeat index 0, which
                            // repeats the pattern from its start until cancelled.
                            val pattern = longArrayOf(0L, 700L, 300L, 700L, 800L)
                            // Vibration failures are caught here on their own, so they neither
                            // fail the ringtone nor skip the timeout below.
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(Api26Compat.createWaveform(pattern))
                                } else {
                                    vibrator.vibrate(pattern, 0)
                                }
                            } catch (e: Exception) {
                            }
                        }
                        // Schedules ringtoneTimeout on the activity's handler 60000 ms later.
                        activity.handler.postDelayed(activity.ringtoneTimeout, 60000L)
                    } catch (e: Exception) {
                        activity.releaseRingtone()
                        activity.ringtoneTone = null
                        succeeded = false
                    }
                    result.success(succeeded)
                    return
                }
                "playOutgoingCallTone" -> {
                    activity.stopOutgoingCallTone()
                    var succeeded = true
                    try {
                        val manager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        activity.prepareToneAudio(manager)
                        // 80 is the tone generator volume on its 0 to 100 scale, below the
                        // MAX_VOLUME used for the incoming ringtone.
                        activity.outgoingTone = ToneGenerator(AudioManager.STREAM_MUSIC, 80)
                        activity.outgoingToneRepeater.run()
                    } catch (e: Exception) {
                        activity.outgoingTone = null
                        succeeded = false
                    }
                    result.success(succeeded)
                    return
                }
                "resetVoiceCallAudio" -> {
                    // Stops the outgoing tone, then restores volume, speakerphone and mode in that
                    // order, each only if a value was saved.
                    activity.stopOutgoingCallTone()
                    try {
                        val manager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                        val volume = activity.savedVoiceCallVolume
                        if (volume != null) {
                            manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume.toInt(), 0)
                        }
                        val speakerphoneOn = activity.savedSpeakerphoneOn
                        if (speakerphoneOn != null) {
                            manager.isSpeakerphoneOn = speakerphoneOn
                        }
                        val mode = activity.savedAudioMode
                        if (mode != null) {
                            manager.mode = mode.toInt()
                        }
                    } catch (e: Exception) {
                    } finally {
                        // The saved values are cleared in finally even if restoring threw, so the
                        // next configure captures the audio state as it is then.
                        activity.savedVoiceCallVolume = null
                        activity.savedSpeakerphoneOn = null
                        activity.savedAudioMode = null
                    }
                    result.success(null)
                    return
                }
                "stopOutgoingCallTone" -> {
                    activity.stopOutgoingCallTone()
                    result.success(null)
                    return
                }
                "stopIncomingCallRingtone" -> {
                    activity.stopIncomingCallRingtone()
                    result.success(null)
                    return
                }
                "triggerPollNow" -> {
                    val intent = Intent(activity, FamilyKeepAliveService::class.java)
                    // Same start path as startKeepAlive, but the intent carries the poll action.
                    intent.setAction("com.talrabex.mobile.luna_family.POLL_NOW")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Api26Compat.startForegroundService(activity, intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(null)
                    return
                }
                "clearIncomingCallAlert" -> {
                    val intent = Intent(activity, FamilyKeepAliveService::class.java)
                    intent.setAction("com.talrabex.mobile.luna_family.CLEAR_INCOMING_CALL")
                    // Sent with startService on every API level, after which the local ringtone is
                    // stopped as well.
                    activity.startService(intent)
                    activity.stopIncomingCallRingtone()
                    result.success(null)
                    return
                }
                "stopKeepAlive" -> {
                    // The keep-alive preferences file is cleared before the stop action is sent.
                    activity.getSharedPreferences("luna_family_keep_alive", Context.MODE_PRIVATE).edit().clear().apply()
                    val intent = Intent(activity, FamilyKeepAliveService::class.java)
                    intent.setAction("com.talrabex.mobile.luna_family.STOP_KEEP_ALIVE")
                    activity.startService(intent)
                    result.success(null)
                    return
                }
                "alertIncomingCall" -> {
                    val sessionId = call.argument<String>("sessionId")
                    // A missing or blank sessionId skips the service start but still replies
                    // success with null; a missing name or mode defaults to "Senior" or "audio".
                    if (sessionId != null && !sessionId.isBlank()) {
                        val seniorName = call.argument<String>("seniorName") ?: "Senior"
                        val callMode = call.argument<String>("callMode") ?: "audio"
                        val intent = Intent(activity, FamilyKeepAliveService::class.java)
                        intent.setAction("com.talrabex.mobile.luna_family.ALERT_INCOMING_CALL")
                        intent.putExtra("luna_session_id", sessionId)
                        intent.putExtra("luna_senior_name", seniorName)
                        intent.putExtra("luna_call_mode", callMode)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Api26Compat.startForegroundService(activity, intent)
                        } else {
                            activity.startService(intent)
                        }
                        result.success(null)
                        return
                    }
                    result.success(null)
                    return
                }
                else -> {
                }
            }
        }
        // Reached only when the method name is null or matches no case.
        result.notImplemented()
    }
}
