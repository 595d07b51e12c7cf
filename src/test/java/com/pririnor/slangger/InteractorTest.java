/*
 * Robolectric tests of ConversationInteractor, MessageInteractor and UserInteractor on local
 * storage alone, with no activity built. The helpers store users whose name is their id and
 * messages from ana. Each message save and each conversation save in the ordering test is preceded
 * by a 2 ms sleep, so every record is later than the one before it and time-based orderings are
 * strict. Each test seeds records and reads them back to check list order, paging, unread counts,
 * how localIds are assigned, and that a Conversation held by a caller sees later changes made
 * through other instances.
 */
package com.pririnor.slangger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pririnor.slangger.entities.Conversation;
import com.pririnor.slangger.entities.Message;
import com.pririnor.slangger.entities.User;
import com.pririnor.slangger.interactors.ConversationInteractor;
import com.pririnor.slangger.interactors.MessageInteractor;
import com.pririnor.slangger.interactors.UserInteractor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the interactors' comments give, on which the home, conversation and contacts screens rest.
 */
public class InteractorTest extends AppTest {

    /**
     * Sound id stored with every test message; no test here reads it back.
     */
    private static final String SI = "DjGFL2esT4";

    private static User user(String pId, String pPhone) {
        // Stores a friend whose name equals its id, so user("ana", ...) is named ana, with an
        // empty image URL.
        return UserInteractor.saveUser(app(), UserInteractor.createLocalUser(pId, pId, pPhone, "", false, true), false);
    }

    private static ArrayList<User> users(User... pUsers) {
        return new ArrayList<>(Arrays.asList(pUsers));
    }

    private static void message(String pId, String pConversationId, boolean pRead) throws InterruptedException {
        Thread.sleep(2);
        // localId 0 makes saveMessage assign a new localId (the paging test shows it follows the
        // largest stored one); the sender is always ana and the status is sent.
        MessageInteractor.saveMessage(app(), 0, pId, pConversationId, "ana", SI, pRead, Message.STATUS_SENT);
    }

    @Test
    public void conversationsComeNewestFirstAfterThePlaceholderAndFriendsAreFound() throws Exception {
        User ana = user("ana", "+50681111111");
        ConversationInteractor.saveConversation(app(), "c-ana", users(ana), "", null, false);
        Thread.sleep(2);
        ConversationInteractor.saveConversation(app(), "c-bob", users(user("bob", "+50682222222")), "", null, false);
        Thread.sleep(2);
        ConversationInteractor.saveConversation(app(), "g", users(ana, user("carl", "+50683333333")), "Group", null, true);
        // The only message goes to c-ana, which puts it ahead of c-bob even though c-bob was saved
        // later.
        message("m1", "c-ana", true);

        ArrayList<Conversation> conversations = ConversationInteractor.getConversations(app());
        // Three entries: the add-friend placeholder and the two friend chats; the group g is not
        // among them.
        assertEquals(3, conversations.size());
        assertTrue(conversations.get(0).getAddFriend());
        assertEquals("c-ana", conversations.get(1).getId());
        assertEquals("c-bob", conversations.get(2).getId());
        // Group lists also start with a placeholder, so the first real group is at index 1.
        assertEquals("g", ConversationInteractor.getGroupConversations(app()).get(1).getId());

        // A phone given without its +506 prefix, 81111111, still matches the stored +50681111111.
        assertTrue(UserInteractor.isFriend(app(), UserInteractor.createLocalUser("", "Ana", "81111111", "", false, true)));
        // carl is stored only as a group member, so even his exact phone does not make him a
        // friend.
        assertFalse(UserInteractor.isFriend(app(), UserInteractor.createLocalUser("", "Carl", "+50683333333", "", false, true)));
        // ana is in both c-ana and the group g, yet one conversation is returned.
        assertEquals(1, UserInteractor.getUserConversations(app(), "ana").size());
    }

    @Test
    public void messagesArePagedNewestFirstAndCountedUnread() throws Exception {
        ConversationInteractor.saveConversation(app(), "c-ana", users(user("ana", "+50681111111")), "", null, false);
        ConversationInteractor.saveConversation(app(), "c-bob", users(user("bob", "+50682222222")), "", null, false);
        // b0 is saved first and takes localId 1.
        message("b0", "c-bob", false);
        // a0 to a24 take localIds 2 to 26; numMessage < 22 makes a0 to a21 read and a22 to a24
        // unread.
        for (int numMessage = 0; numMessage < 25; numMessage++) {
            message("a" + numMessage, "c-ana", numMessage < 22);
        }

        // Positions 0 to 20 of c-ana, newest first, so a24 leads the page.
        ArrayList<Message> page = MessageInteractor.getMessagesFromTo(app(), "c-ana", 0, 20);
        assertEquals(20, page.size());
        assertEquals("a24", page.get(0).getId());
        // 26 is one for b0 plus twenty-five for a0 to a24.
        assertEquals(26, page.get(0).getLocalId());
        // Positions 20 to 40 hold only the 5 oldest messages, ending with a0.
        ArrayList<Message> rest = MessageInteractor.getMessagesFromTo(app(), "c-ana", 20, 40);
        assertEquals(5, rest.size());
        assertEquals("a0", rest.get(4).getId());
        // Of 25 messages, more lie past position 20 but none past 25.
        assertTrue(MessageInteractor.areMoreMessages(app(), "c-ana", 20));
        assertFalse(MessageInteractor.areMoreMessages(app(), "c-ana", 25));

        assertEquals(3, ConversationInteractor.getUnreadMessagesOfConversation(app(), "c-ana"));
        // Three unread in c-ana plus b0 in c-bob.
        assertEquals(4, ConversationInteractor.getUnreadMessages(app()));
        // localId 26 is a24, so c-ana drops from 3 unread to 2.
        MessageInteractor.setMessageRead(app(), 26, true);
        assertEquals(2, ConversationInteractor.getUnreadMessagesOfConversation(app(), "c-ana"));

        // A stored localId updates its message; a new one follows the largest localId, not the count.
        MessageInteractor.saveMessage(app(), 26, "a24-sent", "c-ana", "ana", SI, true, Message.STATUS_SENT);
        // Saving with localId 26 kept the localId and replaced the id.
        assertEquals("a24-sent", MessageInteractor.getMessage(app(), 26).getId());
        MessageInteractor.deleteMessages(app(), "c-bob");
        // Deleting c-bob's b0 leaves 25 rows with localIds 2 to 26, so the new message gets 27
        // (largest plus one), not 26 (count plus one).
        assertEquals(27, MessageInteractor.saveMessage(app(), 0, "b1", "c-bob", "ana", SI, true, Message.STATUS_SENT).getLocalId());
        // The update at 26 added no row, so c-ana still has exactly 25 messages.
        assertFalse(MessageInteractor.areMoreMessages(app(), "c-ana", 25));
    }

    @Test
    public void groupChangesReachEveryHolderOfTheConversation() {
        User ana = user("ana", "+50681111111");
        user("carl", "+50683333333");
        ConversationInteractor.saveConversation(app(), "g", users(ana, user("bob", "+50682222222")), "Group", "http://127.0.0.1/g.png", true);
        // held is read before any change and is never reloaded; the checks below show what reaches
        // it.
        Conversation held = ConversationInteractor.getConversation(app(), "g");

        // Changes the group through a separately read instance: members ana and carl, a new name,
        // and a null image.
        ConversationInteractor.updateConversation(app(), ConversationInteractor.getConversation(app(), "g"),
                users(UserInteractor.getUser(app(), "ana"), UserInteractor.getUser(app(), "carl")), "Renamed", null);
        // bob is removed through held, whose member list was read before the update.
        ConversationInteractor.removeConversationUser(app(), held, UserInteractor.getUser(app(), "bob"));
        ConversationInteractor.toggleMutedConversation(app(), held);

        // held sees the rename even though it was made through another instance.
        assertEquals("Renamed", held.getName());
        Conversation read = ConversationInteractor.getConversation(app(), "g");
        // Passing a null image to updateConversation kept the stored URL.
        assertEquals("http://127.0.0.1/g.png", read.getImageURL());
        assertEquals(2, read.getUsers().size());
        assertEquals("ana", read.getUsers().get(0).getId());
        // Members come back in the order given to the update, ana then carl.
        assertEquals("carl", read.getUsers().get(1).getId());
        // The mute toggled through held is stored.
        assertTrue(read.getMuted());
    }
}
