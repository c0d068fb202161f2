/*
 * Delivers the Retrofit response carrying a GroupsResponse to onGroupsResponse, or an error string
 * to onError.
 */
package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.GroupsResponse;

public interface GroupsListener {

    void onGroupsResponse(retrofit2.Response<GroupsResponse> result);

    void onError(String error);

}
