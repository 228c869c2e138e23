/* Stand-in for Intercom's support messenger (not served here): there is no server, so there are no
   conversations unless a test adds one with addConversation(); opening the list shows a Toast and
   marks every conversation read. */
package io.intercom.android.sdk;

import android.app.ActivityThread;
import android.util.Log;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;

public final class Intercom {
    private static final String TAG = "Intercom";
    private static final Intercom INSTANCE = new Intercom();
    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();
    private int conversations;
    private int unread;

    private Intercom() {
    }

    public static Intercom client() {
        return INSTANCE;
    }

    public void registerUnidentifiedUser() {
        Log.d(TAG, "unidentified user registered");
    }

    public void displayConversationsList() {
        // The real client opens its messenger's conversation screen here instead of showing a
        // Toast.
        String text = conversations == 0 ? "Support conversations: none"
                : "Support conversations: " + conversations + " (" + unread + " unread)";
        Toast.makeText(ActivityThread.currentApplication(), text, Toast.LENGTH_SHORT).show();
        setUnread(0);
    }

    public int getUnreadConversationCount() {
        return unread;
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }

    public void handlePushMessage() {
        Log.d(TAG, "handlePushMessage: no server, nothing to handle");
    }

    /** For tests: a support agent starts a new conversation, which arrives unread. */
    public void addConversation() {
        conversations++;
        setUnread(unread + 1);
    }

    private void setUnread(int count) {
        unread = count;
        for (UnreadConversationCountListener listener : new ArrayList<>(listeners)) {
            listener.onCountUpdate(count);
        }
    }
}
