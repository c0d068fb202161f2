package com.galmerio.kfs.client.api.callbacks;

import com.galmerio.kfs.client.model.FileProgressResponse;

public interface FileProgressListener {

    /**
     * fileId identifies which file this progress result belongs to, so several files can share one
     * listener.
     */
    void onSuccess(c.l<FileProgressResponse> result, String fileId);

    void onFileProgressError(String error);

}
