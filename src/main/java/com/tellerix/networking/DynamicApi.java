/*
 * Holds one static events ApiService that updateEndpoint must create before reportEvent can return
 * a call.
 */
package com.tellerix.networking;

import com.tellerix.model.ApiResponse;
import com.tellerix.model.ApiService;
import com.tellerix.model.Empty;
import com.tellerix.networking.requests.ReportEventRequest;

import retrofit2.Call;

/**
 * API wrapper class for event sending
 */
public class DynamicApi {

    private static boolean shouldLog;

    private static ApiService SERVICE;

    public static Call<ApiResponse<Empty>> reportEvent(ReportEventRequest data) {
        // Returns null while no service exists or logging is off, so callers must check before
        // enqueueing.
        if (SERVICE == null || !shouldLog) {
            return null;
        }
        return SERVICE.reportEvent(data);
    }

    public static ApiService updateEndpoint(String eventsEndpoint, boolean shouldLog) {
        DynamicApi.shouldLog = shouldLog;
        // Each call replaces the previous service.
        SERVICE = Common.getRetrofitBuilder(eventsEndpoint)
                .build().create(ApiService.class);
        return SERVICE;
    }

}
