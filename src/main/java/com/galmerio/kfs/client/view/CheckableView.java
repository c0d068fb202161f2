/*
 * Declares a profile-style view contract: first name, last name, email and description each have a
 * setter and a getter, and a checked flag has both as well. It also has full-name and role setters
 * that have no getters, progress show and hide calls, and a saved callback.
 */
package com.galmerio.kfs.client.view;

public interface CheckableView {

    void showMessage(String value);

    void setChecked(boolean checked);

    void setFullName(String value);

    void setUserRole(String value);

    void setFirstName(String value);

    void setLastName(String value);

    void showProgress();

    void setEmail(String value);

    void hideProgress();

    void setDescription(String value);

    void onProfileSaved();

    /**
     * Implementations hold this state, since an interface keeps no fields of its own.
     */
    boolean isChecked();

    String getFirstName();

    String getLastName();

    String getEmail();

    String getDescription();
}
