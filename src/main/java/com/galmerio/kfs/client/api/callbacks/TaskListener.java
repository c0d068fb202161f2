/*
 * Receives the Retrofit response carrying a single TaskResponse through onSuccess, or an error
 * string through onFailure.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.TaskResponse;

public interface TaskListener {

    void onSuccess(retrofit2.Response<TaskResponse> result);

    void onFailure(String error);

}
