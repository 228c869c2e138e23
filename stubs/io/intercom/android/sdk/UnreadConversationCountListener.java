/* Stand-in for Intercom's UnreadConversationCountListener (not served here): told the new
   unread conversation count. */
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int count);
}
