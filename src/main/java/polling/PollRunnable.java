/*
 * Runs on the keep-alive service's poll handler and reads the caregiver token and API URL that the
 * Dart side stored in shared preferences. It fetches the active emergencies, hands the last one to
 * the service as an EmergencyAlert, and then asks the service to poll the inbox. Whatever happens
 * during the fetch, the runnable reposts itself on the service's pollHandler. Polling therefore
 * continues every 15 s until that handler is null or the callbacks are removed.
 */
package polling;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import api.CaregiverApi;

import com.talrabex.mobile.luna_family.FamilyKeepAliveService;

import kotlin.text.StringsKt;

import model.EmergencyAlert;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A poll; {@link #kind} 2 is the keep-alive service's: with a caregiver token and the API's URL
 * stored, it shows the latest active emergency and checks the inbox, then runs again 15 s later.
 */
public final class PollRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public PollRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        FamilyKeepAliveService service = (FamilyKeepAliveService) target;
        try {
            SharedPreferences prefs = service.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String token = prefs.getString("flutter.luna_caregiver_token", null);
            String apiUrl = prefs.getString("flutter.luna_api_url", null);
            // Both values must be non-null and contain a non-whitespace character; otherwise
            // nothing is fetched and only the reschedule happens.
            if (token != null && !StringsKt.isBlank(token) && apiUrl != null && !StringsKt.isBlank(apiUrl)) {
                JSONArray emergencies = CaregiverApi.getJsonArray(apiUrl + "/api/v1/caregiver/emergencies/active", token);
                if (emergencies != null && emergencies.length() > 0) {
                    // Only the last array element is shown, so with three active emergencies only
                    // the third produces an alert.
                    JSONObject latest = emergencies.getJSONObject(emergencies.length() - 1);
                    // Missing keys fall back to an empty session id, the name "Senior" and false.
                    service.showEmergencyAlert(new EmergencyAlert(
                            latest.optString("session_id"),
                            latest.optString("senior_name", "Senior"),
                            latest.optBoolean("requires_response")));
                }
                // The inbox is polled even when the emergency fetch returned null or an empty
                // array.
                service.pollCaregiverInbox(apiUrl, token);
            }
        } catch (Exception e) {
            // Any failure, whether network or JSON, is logged, and the reschedule below still
            // runs.
            Log.w("NovaCareKeepAlive", "Caregiver poll failed", e);
        }
        Handler handler = service.pollHandler;
        if (handler != null) {
            // Removing first keeps at most one pending copy, even when run was also posted from
            // elsewhere.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 15000L);
        }
    }
}
