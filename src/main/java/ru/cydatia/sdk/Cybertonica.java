/*
 * Public entry point of the SDK, a process-wide singleton that passes each call on to the shared
 * core or to static configuration. Configuration setters store values in SdkConfig or ExtraFields,
 * and start hands the token to the core once and returns the session id. Captcha requests and
 * verifications run on the core's background executor and reach their callbacks only through
 * core.postCallback. Setters that take required values throw InvalidConfigurationException on
 * null.
 */
package ru.cydatia.sdk;

import android.app.Activity;
import android.app.Application;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.cydatia.sdk.exc.CybertonicaInitializationException;
import ru.cydatia.sdk.exc.InvalidConfigurationException;

public class Cybertonica {
    /**
     * Created eagerly when the class loads, so every getInstance call returns this one object,
     * bound to the core singleton.
     */
    private static final Cybertonica instance = new Cybertonica();
    private final CybertonicaCore core;

    private Cybertonica() {
        this.core = CybertonicaCore.getInstance();
    }

    public static Cybertonica getInstance() {
        return instance;
    }

    public String start(String token) throws CybertonicaInitializationException {
        if (token == null) throw new InvalidConfigurationException("team", null);
        // A repeated start returns the current session id without calling the core again, so a
        // different token passed later is ignored.
        if (isStarted()) return getSessionId();
        // The tracer section brackets only the core start; if core.start throws, endSection is not
        // reached.
        StartupTracer.getInstance().beginSection("start");
        core.start(token);
        StartupTracer.getInstance().endSection("start");
        return getSessionId();
    }

    public String start(String token, String serverUrl) throws CybertonicaInitializationException {
        if (token == null) throw new InvalidConfigurationException("team", null);
        if (serverUrl == null) throw new InvalidConfigurationException("proxyUrl", null);
        // The server URL is stored before start(token) checks whether the SDK is already running,
        // so the URL is overwritten even on a repeated call.
        SdkConfig.setProperty(ConfigurationKey.SERVER_BASE_URL, serverUrl);
        return start(token);
    }

    public String start(String token, String serverUrl, String userId) throws CybertonicaInitializationException {
        if (token == null) throw new InvalidConfigurationException("team", null);
        if (serverUrl == null) throw new InvalidConfigurationException("proxyUrl", null);
        // The user id is stored before delegating, and a null user id is passed through unchecked.
        setUserId(userId);
        return start(token, serverUrl);
    }

    public boolean isStarted() {
        return core.isStarted();
    }

    public String getSessionId() {
        return SdkConfig.getSessionId();
    }

    public String getLatestEncryptedAlerts() {
        return core.getLatestEncryptedAlerts();
    }

    public void getCaptcha(final CaptchaCallback captchaCallback) {
        // The request runs on a background thread, and each outcome, including an exception, is
        // handed to the callback through core.postCallback.
        core.runInBackground(() -> {
            try {
                final CaptchaResult result = CaptchaApi.requestCaptcha("v1");
                if (result.isThrottled()) {
                    // A throttled result carries only the delay; reading its id or bitmap would
                    // throw.
                    core.postCallback(() -> captchaCallback.onThrottled(result.getDelaySec().intValue()));
                } else {
                    core.postCallback(() -> captchaCallback.onCaptcha(result.getCaptchaId(), result.getBitmap()));
                }
            } catch (Exception e) {
                core.postCallback(() -> captchaCallback.onError(e));
            }
        });
    }

    /**
     * Same flow as getCaptcha; only the version string "v2" passed to the request differs.
     */
    public void getCaptchaV2(final CaptchaCallback captchaCallback) {
        core.runInBackground(() -> {
            try {
                final CaptchaResult result = CaptchaApi.requestCaptcha("v2");
                if (result.isThrottled()) {
                    core.postCallback(() -> captchaCallback.onThrottled(result.getDelaySec().intValue()));
                } else {
                    core.postCallback(() -> captchaCallback.onCaptcha(result.getCaptchaId(), result.getBitmap()));
                }
            } catch (Exception e) {
                core.postCallback(() -> captchaCallback.onError(e));
            }
        });
    }

    public void verifyCaptcha(final String captchaId,
                              final String captchaAnswer,
                              final VerificationCallback verificationCallback) {
        core.runInBackground(() -> {
            try {
                final String verifyToken = CaptchaApi.verifyCaptcha(captchaId, captchaAnswer);
                core.postCallback(() -> verificationCallback.onSuccess(verifyToken));
            } catch (Exception e) {
                core.postCallback(() -> verificationCallback.onError(e));
            }
        });
    }

    public void verifyCaptchaV2(final String captchaId,
                                final Collection<Pair<Integer, Integer>> captchaAnswer,
                                final VerificationCallback verificationCallback) {
        core.runInBackground(() -> {
            try {
                final String verifyToken = CaptchaApi.verifyCaptchaV2(captchaId, captchaAnswer);
                core.postCallback(() -> verificationCallback.onSuccess(verifyToken));
            } catch (Exception e) {
                core.postCallback(() -> verificationCallback.onError(e));
            }
        });
    }

    /**
     * Adapter for Kotlin callers: copies each kotlin.Pair into an Android Pair in list order, then
     * calls the Collection overload. The copy runs on the calling thread, so a null list throws
     * before any background work starts.
     */
    public void verifyCaptchaV2(final String captchaId,
                                final List<kotlin.Pair<Integer, Integer>> captchaAnswer,
                                final VerificationCallback verificationCallback) {
        Collection<Pair<Integer, Integer>> kotlinToJava = new ArrayList<>();

        for (kotlin.Pair<Integer, Integer> kotlinPair : captchaAnswer) {
            Pair<Integer, Integer> javaPair = Pair.create(kotlinPair.component1(), kotlinPair.component2());
            kotlinToJava.add(javaPair);
        }
        verifyCaptchaV2(captchaId, kotlinToJava, verificationCallback);
    }

    public boolean isPaused() {
        return core.isPaused();
    }

    public void pause() {
        core.pause();
    }

    public void resume() {
        core.resume();
    }

    public Cybertonica subscribe(EventListener listener) {
        core.subscribe(listener);
        return this;
    }

    public void setApplicationContext(Application applicationContext) {
        // Only the first call initializes; once the core holds a context, later calls return
        // before lifecycle callbacks could be registered a second time.
        if (CybertonicaCore.getInstance().getContext() != null) return;

        // The core receives the application-level context taken from the passed object, not the
        // object itself.
        CybertonicaCore.initialize(applicationContext.getApplicationContext());
        applicationContext.registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
    }

    public void setActivityContext(Activity activity) {
        ActivityTracker.getInstance().setActivity(activity);
    }

    public Cybertonica setEventId(String namespace, String code) {
        if (namespace == null) throw new InvalidConfigurationException("channel", null);
        if (code == null) throw new InvalidConfigurationException("extid", null);
        SdkConfig.setEventId(new EventIdentifier(namespace, code));
        return this;
    }

    public void setExtraField(String key, String value) {
        // Unlike the other setters, a null key raises CybertonicaInitializationException; a null
        // value is passed on unchecked.
        if (key == null) throw new CybertonicaInitializationException("key is null!");
        ExtraFields.getInstance().put(key, value);
    }

    public Cybertonica setProperty(ConfigurationKey key, String value) throws InvalidConfigurationException {
        // The key's toString names the rejected setting in the exception.
        if (value == null) throw new InvalidConfigurationException(key.toString(), null);
        SdkConfig.setProperty(key, value);
        return this;
    }

    public String getProperty(ConfigurationKey key) {
        return SdkConfig.getProperty(key);
    }

    public Cybertonica setProxyUrl(String serverUrl) {
        if (serverUrl == null) throw new InvalidConfigurationException("proxyUrl", null);
        SdkConfig.setProperty(ConfigurationKey.SERVER_BASE_URL, serverUrl);
        return this;
    }

    public Cybertonica setUserId(String externalUserId) {
        SdkConfig.setUserId(externalUserId);
        return this;
    }

    public Cybertonica disableDataGathering(Type type) {
        // INSTALLED_APPS can be disabled only in builds that contain the InstalledAppsInfo class;
        // its absence is found by reflection and reported as an initialization error.
        if (type == Type.INSTALLED_APPS) {
            try {
                Class.forName("ru.cydatia.sdk.InstalledAppsInfo");
            } catch (ClassNotFoundException e) {
                throw new CybertonicaInitializationException("This version of Cybertonica SDK doesn't " +
                        "support INSTALLED_APPS feature, please use another build.");
            }
        }
        SdkConfig.disableDataGathering(type);
        return this;
    }

    public String getSdkVersion() {
        return "4.11.5-ts";
    }

    public boolean forceSendTracking() {
        // Returns false without sending when the SDK is not started or the core refuses; true
        // means the send was requested, not that it finished.
        if (!isStarted() || !core.canForceSend()) return false;
        core.forceSend(SendType.TRACKING);
        return true;
    }

    public boolean forceSendFingerprint() {
        if (!isStarted() || !core.canForceSend()) return false;
        core.forceSend(SendType.FINGERPRINT);
        return true;
    }

    @Deprecated
    public String getApplicationId() {
        // Throws until an application id has been stored in the configuration.
        if (SdkConfig.getApplicationId() == null) throw new RuntimeException("applicationId is not ready yet");
        return SdkConfig.getApplicationId();
    }

    @Deprecated
    public String getDeviceId() {
        return DeviceIdUtils.getDeviceId(CybertonicaCore.getInstance().getContext());
    }

    public String getUserId() {
        return SdkConfig.getUserId();
    }

    public String getTeam() {
        // A missing team is reported as the SDK not being started.
        if (SdkConfig.getTeam() == null) throw new RuntimeException("Cybertonica SDK not started!");
        return SdkConfig.getTeam();
    }

    public enum Type {
        BATTERY,
        OS,
        TOUCH_EVENT,
        NETWORK,
        MOTION,
        CYBERTONICA_INFO,
        DEVICE,
        DISPLAY_INFO,
        BLUETOOTH,
        CYBERTONICA_INNER,
        CPU,
        DEVICE_SETTINGS,
        INSTALLED_APPS,
        SIGNALS
    }
}
