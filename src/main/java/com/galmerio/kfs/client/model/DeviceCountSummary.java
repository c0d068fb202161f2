/*
 * Gson-mapped device count summary holding eighteen int counters: six categories (total, managed,
 * unmanaged, suspended, pending, not migrated), each in three scopes marked by the suffixes
 * Direct, WithChildGroup and WithoutDelGroup. Each field has only a getter, so the object is read
 * as parsed. A key missing from the JSON reads as 0, which cannot be told apart from a real zero
 * count.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * デバイス数サマリ.
 */
public class DeviceCountSummary {

    /** 装置総数(直下) */
    @SerializedName("totalDirect")
    private int totalDirect;

    /** 装置総数(子グルーブ含む) */
    @SerializedName("totalWithChildGroup")
    private int totalWithChildGroup;

    /** 装置総数(裏グループを除く) */
    @SerializedName("totalWithoutDelGroup")
    private int totalWithoutDelGroup;

    /** 管理状態、正常数(直下) */
    @SerializedName("managedDirect")
    private int managedDirect;

    /** 管理状態、正常数(子グルーブ含む) */
    @SerializedName("managedWithChildGroup")
    private int managedWithChildGroup;

    /** 管理状態、正常数(裏グループを除く) */
    @SerializedName("managedWithoutDelGroup")
    private int managedWithoutDelGroup;

    /** 管理状態、未管理数(直下) */
    @SerializedName("unmanagedDirect")
    private int unmanagedDirect;

    /** 管理状態、未管理数(子グルーブ含む) */
    @SerializedName("unmanagedWithChildGroup")
    private int unmanagedWithChildGroup;

    /** 管理状態、未管理数(裏グループを除く) */
    @SerializedName("unmanagedWithoutDelGroup")
    private int unmanagedWithoutDelGroup;

    /** 状態、管理対象外数(直下) */
    @SerializedName("suspendedDirect")
    private int suspendedDirect;

    /** 管理状態、管理対象外数(子グルーブ含む) */
    @SerializedName("suspendedWithChildGroup")
    private int suspendedWithChildGroup;

    /** 管理状態、管理対象外数(裏グループを除く) */
    @SerializedName("suspendedWithoutDelGroup")
    private int suspendedWithoutDelGroup;

    /** 管理状態、認証待ち（監視）数(直下) */
    @SerializedName("pendingDirect")
    private int pendingDirect;

    /** 管理状態、認証待ち（監視）数(子グルーブ含む) */
    @SerializedName("pendingWithChildGroup")
    private int pendingWithChildGroup;

    /** 管理状態、認証待ち（監視）数(裏グループを除く) */
    @SerializedName("pendingWithoutDelGroup")
    private int pendingWithoutDelGroup;

    /** 管理状態、未移行数(直下) */
    @SerializedName("notMigratedDirect")
    private int notMigratedDirect;

    /** 管理状態、未移行数(子グルーブ含む) */
    @SerializedName("notMigratedWithChildGroup")
    private int notMigratedWithChildGroup;

    /** 管理状態、未移行数(裏グループを除く) */
    @SerializedName("notMigratedWithoutDelGroup")
    private int notMigratedWithoutDelGroup;

    /**
     * The total getters come first; this class never checks that a total equals the sum of its
     * state counts, so callers should not assume it does.
     */
    public int getTotalDirect() {
        return totalDirect;
    }

    public int getTotalWithChildGroup() {
        return totalWithChildGroup;
    }

    public int getTotalWithoutDelGroup() {
        return totalWithoutDelGroup;
    }

    /**
     * Managed counts in the three scopes; each getter returns its own parsed field with no
     * arithmetic across scopes.
     */
    public int getManagedDirect() {
        return managedDirect;
    }

    public int getManagedWithChildGroup() {
        return managedWithChildGroup;
    }

    public int getManagedWithoutDelGroup() {
        return managedWithoutDelGroup;
    }

    /**
     * Unmanaged counts follow the same three-scope pattern, read straight from the unmanaged keys.
     */
    public int getUnmanagedDirect() {
        return unmanagedDirect;
    }

    public int getUnmanagedWithChildGroup() {
        return unmanagedWithChildGroup;
    }

    public int getUnmanagedWithoutDelGroup() {
        return unmanagedWithoutDelGroup;
    }

    public int getSuspendedDirect() {
        return suspendedDirect;
    }

    public int getSuspendedWithChildGroup() {
        return suspendedWithChildGroup;
    }

    public int getSuspendedWithoutDelGroup() {
        return suspendedWithoutDelGroup;
    }

    /**
     * Pending counts, again one parsed field per scope and 0 when the key is missing.
     */
    public int getPendingDirect() {
        return pendingDirect;
    }

    public int getPendingWithChildGroup() {
        return pendingWithChildGroup;
    }

    public int getPendingWithoutDelGroup() {
        return pendingWithoutDelGroup;
    }

    /**
     * Not-migrated counts close the set; adding a new category means one field and one getter for
     * each of the three scopes.
     */
    public int getNotMigratedDirect() {
        return notMigratedDirect;
    }

    public int getNotMigratedWithChildGroup() {
        return notMigratedWithChildGroup;
    }

    public int getNotMigratedWithoutDelGroup() {
        return notMigratedWithoutDelGroup;
    }
}
