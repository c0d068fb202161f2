/*
 * Receives the Retrofit response carrying a TaskListResponse through onSuccess, or an error string
 * through onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.TaskListResponse;

public interface TaskListListener {

    void onSuccess(retrofit2.Response<TaskListResponse> result);

    void onError(String error);

}
