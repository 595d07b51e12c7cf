package com.pririnor.slangger.presenters;

import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.User;

/**
 * Formats conversations for display.
 */
public class ConversationPresenter {

    private static final String NAMES_SEPARATOR = ", ";

    /**
     * The group's name, or the friend's name for a friend chat, whose only user is the friend.
     */
    public static String getConversationName(Conversation pConversation) {
        return pConversation.isGroup() ? pConversation.getName() : pConversation.getUsers().get(0).getName();
    }

    /**
     * The friend's phone for a friend chat, or the names of the group's members other than
     * pUserId, separated by commas.
     */
    public static String getConversationSubDetail(Conversation pConversation, String pUserId) {
        if (!pConversation.isGroup()) {
            return pConversation.getUsers().get(0).getPhone();
        }
        final StringBuilder names = new StringBuilder();
        final int numUsers = pConversation.getUsers().size();
        for (int numUser = 0; numUser < numUsers; numUser++) {
            final User user = pConversation.getUsers().get(numUser);
            if (!user.getId().equals(pUserId)) {
                if (names.length() > 0) {
                    names.append(NAMES_SEPARATOR);
                }
                names.append(user.getName());
            }
        }
        return names.toString();
    }
}
