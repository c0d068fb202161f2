/*
 * Delivers the Retrofit response carrying a TaskListResponse to onTaskListResponse, or an error
 * string to onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.TaskListResponse;

public interface TaskListCallback {

    void onTaskListResponse(retrofit2.Response<TaskListResponse> result);

    void onFailure(String error);

}
