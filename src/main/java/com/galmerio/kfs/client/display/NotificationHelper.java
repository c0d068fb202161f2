package com.galmerio.kfs.client.display;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galmerio.kfs.R;
import com.galmerio.kfs.client.model2.ErrorCode;
import com.galmerio.kfs.client.model2.NotificationType2;
import com.galmerio.kfs.client.model2.PageCountItem;
import com.galmerio.kfs.client.model2.PageCountItem2;
import com.galmerio.kfs.client.model2.Severity;
import com.galmerio.kfs.client.model2.TonerColor;
import com.galmerio.kfs.client.model.NotificationInfo;
import com.galmerio.kfs.client.model.NotificationItem;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.util.AppPreferences;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Class that handles the Notification List related models
 */
public class NotificationHelper {

    /**
     * One shared instance, created lazily on the first getInstance call.
     */
    private static NotificationHelper instance;

    public static NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * Static, but assigned only in the constructor. saveNotifications and loadNotifications need
     * an instance to have been built first.
     */
    private static Gson gson;

    public NotificationHelper() {
        gson = new Gson();
    }

    /**
     * Saves the Notification list
     * @param context
     * @param notificationList
     */
    public void saveNotifications(Context context, List<NotificationItem> notificationList) {
        String notifications = gson.toJson(notificationList);
        AppPreferences.setKfsCurrentNotificationList(context, notifications);
    }

    /**
     * Retrieves the Notification List
     * @param context
     * @return
     */
    public List<NotificationItem> loadNotifications(Context context) {
        String notifications = AppPreferences.getKfsCurrentNotificationList(context);
        // The anonymous TypeToken subclass keeps the element type, so Gson builds NotificationItem
        // objects rather than generic maps.
        Type listType = new TypeToken<List<NotificationItem>>() {}.getType();
        // Gives null when no list has been stored.
        return gson.fromJson(notifications, listType);
    }

    /**
     * Retrieves the Priority icon based on the {@link NotificationItem#priority}
     * @param priority
     * @return
     */
    public static int getPriorityIcon(int priority) {
        Severity severity = Severity.fromCode(priority);
        // A code that maps to no severity, and the other known severities, get the neutral icon.
        switch (severity != null ? severity : Severity.NONE) {
            case LOW:
                return R.drawable.ic_notif_priority_green_24dp;
            case MEDIUM:
                return R.drawable.ic_notif_priority_blue_24dp;
            case HIGH:
                return R.drawable.ic_notif_priority_red_24dp;
            default:
                return R.drawable.ic_notif_priority_24dp;
        }
    }

    /**
     * Retrieves the Notification list item title based on the {@link NotificationItem#type}
     * @param context
     * @param notification
     * @return
     */
    public static String getNotificationTitle(Context context, NotificationItem notification) {
        // getType() must not be null. The code itself may map to no known type, which the check
        // below handles.
        NotificationType2 notificationType = NotificationType2.fromCode(notification.getType().getNotificationType());
        String notificationName = "", notificationDetail = "";
        // An unknown type leaves both parts empty, so the title becomes "".
        if (notificationType != null) {
            notificationName = getNotificationTypeName(context, notificationType);
            switch (notificationType) {
                case EVENT:
                    ErrorCode errorEvent = ErrorCode.fromCode(notification.getType().getErrorSubType());
                    notificationDetail = getEventName(context, errorEvent);
                    break;
                case TONER_LEVEL_ALERT:
                    TonerColor tonerEvent = TonerColor.fromCode(notification.getType().getTonerSubType());
                    notificationDetail = getTonerColorName(context, tonerEvent);
                    break;
                case PAGE_COUNT:
                    PageCountItem pageCountEvent = PageCountItem.fromName(notification.getType().getCountSubType());
                    notificationDetail = getPageCountName(context, pageCountEvent);
            }
        }
        // For example, name "A" with detail "B" gives "A [B]". Detail alone gives "B", and name
        // alone gives "A".
        return joinTitleParts(context, notificationName, notificationDetail);
    }

    /**
     * Retrieves the type name of the {@link NotificationItem#type} of type {@link NotificationType2}
     * @param context
     * @param notificationType type of notification
     * @return notification name
     */
    public static String getNotificationTypeName(Context context, NotificationType2 notificationType) {
        if (notificationType != null) {
            return context.getString(notificationType.getStringResId());
        }
        return "";
    }

    /**
     * Retrieves the name of the Event of type {@link NotificationItem#type}
     * @param context
     * @param notificationEvent
     * @return
     */
    public static String getEventName(Context context, ErrorCode notificationEvent) {
        if (notificationEvent != null) {
            return context.getString(notificationEvent.getMessageResourceId());
        }
        return "";
    }

    /**
     * Retrieves the name of the Event of type {@link NotificationItem#type}
     * @param context
     * @param notificationEvent
     * @return
     */
    public static String getTonerColorName(Context context, TonerColor notificationEvent) {
        // A null colour, or a constant not listed below, yields "".
        if (notificationEvent != null) {
            switch (notificationEvent) {
                case BLACK:
                    return context.getString(R.string.COLOR_BLACK);
                case CYAN:
                    return context.getString(R.string.COLOR_CYAN);
                case MAGENTA:
                    return context.getString(R.string.COLOR_MAGENTA);
                case YELLOW:
                    return context.getString(R.string.COLOR_YELLOW);
                default:
            }
        }
        return "";
    }

    /**
     * Retrieves the name of the Event of type {@link NotificationItem#type}
     * @param context
     * @param pageCountEvent
     * @return
     */
    public static String getPageCountName(Context context, PageCountItem pageCountEvent) {
        if (pageCountEvent != null) {
            // PageCountItem.fromName may return null for an unmatched name; that case gives "".
            return context.getString(pageCountEvent.getPageCountItemId().getStringResId());
        }
        return "";
    }

    /**
     * Aggregates and reformats the title of the notification list
     * @param context
     * @param mainTitle
     * @param subTitle
     * @return
     */
    public static String joinTitleParts(Context context, String mainTitle, String subTitle) {
        // Both arguments must be non-null. Only empty strings count as missing.
        if (!mainTitle.isEmpty() && !subTitle.isEmpty()) {
            return String.format("%s [%s]", mainTitle, subTitle);
        } else if (!mainTitle.isEmpty() && subTitle.isEmpty()) {
            return mainTitle;
        } else if (mainTitle.isEmpty() && !subTitle.isEmpty()) {
            return subTitle;
        }
        return "";
    }

    /**
     * Retrieves the Notification list item icon drawable based on the {@link NotificationItem#type}
     * @param notification
     * @param context
     * @return
     */
    public static Drawable getNotificationIcon(NotificationItem notification, Context context) {
        // A type code that maps to no known constant falls back to the event icon.
        NotificationType2 notificationType = NotificationType2.fromCode(notification.getType().getNotificationType());
        Drawable notificationDrawable;
        switch (notificationType != null ? notificationType : NotificationType2.EVENT) {
            case TONER_LEVEL_ALERT:
                notificationDrawable = ContextCompat.getDrawable(context, R.drawable
                        .ic_notiftoner_black_24dp);
                break;
            case PAGE_COUNT:
                notificationDrawable = ContextCompat.getDrawable(context, R.drawable
                        .ic_notifpagecount_black_24dp);
                break;
            // EVENT and any other known type share the event icon.
            default:
                notificationDrawable = ContextCompat.getDrawable(context, R.drawable
                        .ic_notifevent_black_24dp);
        }
        // SRC_IN keeps the icon's alpha shape and replaces its colour with white.
        notificationDrawable
                .setColorFilter(ContextCompat.getColor(context, R.color.white),
                        PorterDuff.Mode.SRC_IN);
        return notificationDrawable;
    }

    /**
     * Retrieves the title of the Notification based on the {@link NotificationType2}
     * @param context
     * @param notificationInfo type of notification
     * @return notification name
     */
    public static String getNotificationTypeTitle(Context context, NotificationInfo notificationInfo) {
        // An unknown type code yields "".
        NotificationType2 notificationType = NotificationType2.fromCode(notificationInfo.getNotificationType());
        if (notificationType != null) {
            return getNotificationTypeName(context, notificationType);
        }
        return "";
    }

    /**
     * Retrieves the title of the Notification Detail based on the {@link NotificationType2}
     * @param context
     * @param notificationInfo that holds notification info
     * @return notification name
     */
    public static String getNotificationDetail(Context context, NotificationInfo notificationInfo) {
        // Unlike getNotificationTitle, this returns only the detail part, without the type name.
        NotificationType2 notificationType = NotificationType2.fromCode(notificationInfo.getNotificationType());
        String notificationDetail = "";
        if (notificationType != null) {
            switch (notificationType) {
                case EVENT:
                    // Each branch reads a different event object. The one matching the type must
                    // be non-null.
                    ErrorCode error = ErrorCode.fromCode(notificationInfo.getErrorEvent().getEvent());
                    notificationDetail = getEventName(context, error);
                    break;
                case TONER_LEVEL_ALERT:
                    TonerColor tonerAlert = TonerColor.fromCode(notificationInfo.getTonerLevelEvent().getTonerColor());
                    notificationDetail = getTonerColorName(context, tonerAlert);
                    break;
                case PAGE_COUNT:
                    PageCountItem pageCountAlert = PageCountItem.fromName(notificationInfo.getPageCountEvent().getMeter());
                    notificationDetail = getPageCountName(context, pageCountAlert);
                    break;
            }
        }
        return notificationDetail;
    }

    /**
     * Retrieves the Notification list item icon drawable based on the {@link NotificationType2}
     * @param notificationInfo
     * @param context
     * @return
     */
    public static Drawable getNotificationIconAlt(NotificationInfo notificationInfo, Context context) {
        NotificationType2 notificationType = NotificationType2.fromCode(notificationInfo.getNotificationType());
        Drawable notificationDrawable;
        // A type that maps to no known constant falls back to the event icon.
        switch (notificationType != null ? notificationType : NotificationType2.EVENT) {
            case TONER_LEVEL_ALERT:
                notificationDrawable = ContextCompat.getDrawable(context, R.drawable
                        .ic_notiftoner_black_24dp);
                break;
            case PAGE_COUNT:
                notificationDrawable = ContextCompat.getDrawable(context, R.drawable
                        .ic_notifpagecount_black_24dp);
                break;
            default:
                notificationDrawable = ContextCompat.getDrawable(context, R.drawable
                        .ic_notifevent_black_24dp);
        }
        // Same icons as getNotificationIcon but tinted primary dark, for use on a light
        // background.
        notificationDrawable
                .setColorFilter(ContextCompat.getColor(context, R.color.primary_dark),
                        PorterDuff.Mode.SRC_IN);
        return notificationDrawable;
    }

    /**
     * Retrieves the error message based on the {@link ResponseStatus#code}
     * @param context
     * @param responseStatus
     * @return
     */
    public static String getErrorMessage(Context context, ResponseStatus responseStatus) {
        int responseCode = responseStatus.getCode();
        String errorMessage;
        // Only these five HTTP codes get specific text. Every other code, including success codes,
        // falls to the generic message.
        if (responseCode == 400) {
            errorMessage = context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_400);
        } else if (responseCode == 401) {
            errorMessage = context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_401);
        } else if (responseCode == 403) {
            errorMessage = context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_403);
        } else if (responseCode == 404) {
            errorMessage = context.getString(R.string.LIST_NOTIFICATION_ERROR_RESPONSE_MESSAGE_404);
        } else if (responseCode == 500) {
            errorMessage = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        } else {
            errorMessage = context.getString(R.string.HTTP_STATUS_CODE_701);
        }
        return errorMessage;
    }

    /**
     * Retrieves the filtered name of {@link NotificationItem#type} based on the {@link NotificationType2}
     * @param context
     * @param notification
     * @return
     */
    public static String getNotificationDetailTitle(Context context, NotificationItem notification) {
        NotificationType2 notificationType = NotificationType2.fromCode(notification.getType().getNotificationType());
        if (notificationType != null) {
            switch (notificationType) {
                case EVENT:
                    ErrorCode errorEvent = ErrorCode.fromCode(notification.getType().getErrorSubType());
                    return getEventName(context, errorEvent);
                case TONER_LEVEL_ALERT:
                    TonerColor tonerEvent = TonerColor.fromCode(notification.getType().getTonerSubType());
                    return getTonerColorName(context, tonerEvent);
                case PAGE_COUNT:
                    PageCountItem pageCountEvent = PageCountItem.fromName(notification.getType().getCountSubType());
                    return getPageCountName(context, pageCountEvent);
            }
        }
        // Returned for an unknown type and for known types that have no branch above.
        return "";
    }

    /**
     * Retrieves the matching {@link PageCountItem2} name, or the "none" label if no name matches
     * @param context
     * @param name
     * @return
     */
    public static String matchNotificationName(Context context, String name) {
        // The comparison uses labels resolved in the current locale, so a name saved under another
        // locale matches nothing.
        PageCountItem2[] pageCountItems =PageCountItem2.values();
        for (PageCountItem2 pageCountItem : pageCountItems) {
            String notificationName = context.getString(pageCountItem.getStringResId());
            if (notificationName.equals(name)) {
                return context.getString(pageCountItem.getStringResId());
            }
        }
        // Returned when no label equals the name, including when the name is null.
        return context.getString(R.string.NONE);
    }
}
