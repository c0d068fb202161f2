package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * レスポンスAPIステータス.
 */
public class ResponseStatus {

	/**
	 * The code defaults to 0 when the JSON omits it.
	 */
	@SerializedName("code")
    private int code;
	
	/**
	 * A message resource key sent by the server; null when absent.
	 */
	@SerializedName("messageResource")
    private String messageResource;

	/**
	 * コードを取得する
	 * 
	 * @return code コード
	 */
    public int getCode() {
        return code;
    }

    /**
     * コードを設定する
     *
     * @param code コード
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * メッセージリソースを取得する
     * 
     * @return messageResource メッセージリソース
     */
    public String getMessageResource() {
        return messageResource;
    }

    /**
     * メッセージリソースを設定する
     * 
     * @param messageResource メッセージリソース
     */
    public void setMessageResource(String messageResource) {
        this.messageResource = messageResource;
    }

}
