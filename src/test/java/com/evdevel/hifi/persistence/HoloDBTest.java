/*
 * Exercises the SQLite DAOs of the persistence package directly on Robolectric's application
 * context. Each test writes model objects built from JSON strings or constructors, then reads them
 * back through the getters the screens use. The home-feed test follows the feed through repeated
 * updateMessageList calls to check that queued like, block, report, vote and delete actions
 * survive a rebuild and a fresh server copy. The comments test covers pending rows being replaced
 * by server copies. Later tests cover sent messages, contacts, discovered stores, server settings,
 * notification ids and ClearDB.
 */
package com.evdevel.hifi.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evdevel.hifi.model.Comments;
import com.evdevel.hifi.model.Contact;
import com.evdevel.hifi.model.CreateMessage;
import com.evdevel.hifi.model.DiscoversInterests;
import com.evdevel.hifi.model.MessageForYou;
import com.evdevel.hifi.model.Profile;
import com.evdevel.hifi.model.ProfilePublic;
import com.evdevel.hifi.model.ProfileSettings;
import com.evdevel.hifi.util.NotificationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Each DAO writes through HoloDB's schema and reads back what the app reads. */
@RunWith(RobolectricTestRunner.class)
public class HoloDBTest {

    /**
     * Robolectric creates a new application for each test, so each test starts on its own database
     * files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static String hifi(String msgId, String sender, String interest) {
        // Builds one feed item whose post id is "p" plus msgId, so m1's post id is pm1. Its
        // vote_count of 5 and comments_count of 1 are the server values that the local updates
        // below must outrank.
        return "{\"msg_id\":\"" + msgId + "\",\"like_count\":\"2\",\"comments_count\":\"1\",\"vote_count\":\"5\","
                + "\"vote_status\":\"0\",\"is_reported\":\"false\",\"received\":\"r\",\"created\":\"c\",\"like\":\"0\","
                + "\"type\":\"public\",\"hifi\":{\"message\":\"hello " + msgId + "\",\"lat\":\"1\",\"attachment\":\"\","
                + "\"lng\":\"2\",\"post_id\":\"p" + msgId + "\",\"location\":\"here\",\"sender\":" + sender
                + ",\"interest\":" + interest + "}}";
    }

    private static String home(String... hifis) {
        // Wraps the items in the reply envelope that jsonToNewList reads, as a single page.
        return "{\"status\":true,\"data\":{\"pages\":\"1\",\"hifis\":[" + String.join(",", hifis) + "]}}";
    }

    @Test
    public void homeFeedKeepsItsColumnsThroughTheRebuildAndQueuesOfflineActions() {
        MessagesForYouDAO dao = new MessagesForYouDAO(context);
        String sender = "{\"avatar\":\"a\",\"blocked\":\"false\",\"name\":\"Ann\",\"version\":\"1\",\"digits_id\":\"d\",\"userid\":\"u1\"}";
        String store = "{\"avatar\":\"s\",\"store_name\":\"Shop\",\"interest_name\":\"Food\",\"coupon\":\"C10\",\"barcode_image\":\"b.png\"}";
        // m1 has a user sender and no interest. m2 is a store message whose coupon, barcode and
        // interest name are checked after the rebuild.
        dao.updateMessageList(MessageForYou.jsonToNewList(context, home(hifi("m1", sender, "\"\""), hifi("m2", "\"\"", store)), null));

        // Each update below queues one local action the server has not yet been told of. The
        // getNotSync, getBlocked and getVote reads check those queues.
        dao.updateLike("m1", "1");
        dao.updateLikeStatus("m1", "WAITING");
        dao.updateBlockedStatus("u1", "false", "BLOCK");
        dao.updateReportStatus("m2", "REPORT");
        dao.updateVoteStatus("m2", "1", "6", "1");
        dao.updateCommentCount("3", "m2");
        dao.updateDeleteStatus("m1");

        MessageForYou liked = dao.getNotSyncLikeList().get(0);
        assertEquals("pm1", liked.getmPostID());
        assertEquals("1", liked.getmLike());
        MessageForYou blocked = dao.getBlockedList().get(0);
        assertEquals("u1", blocked.getmUsersID());
        assertEquals("BLOCK", blocked.getmBlock());
        assertEquals(Collections.singletonList("m2"), dao.getNotSyncReportList());
        assertEquals("1", dao.getNotSyncVoteList("1").get(0).getmState());
        assertEquals(Collections.singletonList("m1"), dao.getNotSyncDeleteList());

        // A push adds a message: HOME is rebuilt through HOMETEMP, and the actions not yet sent
        // stay queued, the delete too.
        dao.updateMessageList(MessageForYou.jsonToNewList(context, home(hifi("m3", sender, "\"\"")), null));
        // The push holds only m3, yet m2 is still listed after it while m1 is not, because m1's
        // delete is still queued.
        List<MessageForYou> feed = dao.getMessageList();
        assertEquals(2, feed.size());
        assertEquals("m3", feed.get(0).getmMsgID());
        MessageForYou deal = feed.get(1);
        assertEquals("m2", deal.getmMsgID());
        assertEquals("C10", deal.getmCoupon());
        assertEquals("b.png", deal.getmBarCode());
        assertEquals("Food", deal.getmInterestName());
        // 6 and 3 are the values set locally by updateVoteStatus and updateCommentCount, not the 5
        // and 1 the server item carried.
        assertEquals("6", deal.getmCount());
        assertEquals("3", deal.getmCommentsCount());
        assertEquals(Collections.singletonList("m1"), dao.getNotSyncDeleteList());
        assertEquals("1", dao.getNotSyncLikeList().get(0).getmLike());
        assertEquals("BLOCK", dao.getBlockedList().get(0).getmBlock());
        assertEquals(Collections.singletonList("m2"), dao.getNotSyncReportList());
        assertEquals("1", dao.getNotSyncVoteList("1").get(0).getmState());

        // The server's copies of those messages leave the queued rows as they are.
        dao.updateMessageList(MessageForYou.jsonToNewList(context, home(hifi("m1", sender, "\"\""), hifi("m2", "\"\"", store)), null));
        // m1 stays hidden even though the server lists it again, and m2's vote count stays at the
        // local 6 rather than the server's 5.
        assertEquals(2, dao.getMessageList().size());
        assertEquals(Collections.singletonList("m1"), dao.getNotSyncDeleteList());
        assertEquals("6", dao.getVote("m2").getmCount());
        assertEquals(Collections.singletonList("m2"), dao.getNotSyncReportList());
    }

    private static String comment(String id, String userName) {
        // Every comment belongs to post p1, and its user's fullname Full is what getMainList
        // returns as getmFullName.
        return "{\"id\":\"" + id + "\",\"comments_message\":\"text " + id + "\",\"post_id\":\"p1\","
                + "\"created_at\":\"2017-05-01T10:00:00.000Z\",\"user\":{\"avatar\":\"a\",\"last_seen\":\"l\","
                + "\"username\":\"" + userName + "\",\"userid\":\"u\",\"id\":\"7\",\"digitsid\":\"d\","
                + "\"updated_at\":\"t\",\"fullname\":\"Full\",\"version\":\"1\"}}";
    }

    @Test
    public void serverCommentsAreCopiedInNextToThePendingOne() {
        CommentsDAO dao = new CommentsDAO(context);
        // A comment written on the device for the same post p1, waiting for upload.
        Comments pending = Comments.createComments(context, "mine", "p1");
        dao.createComment(pending);

        String page = "{\"status\":true,\"data\":{\"owner\":\"false\",\"pages\":\"1\",\"curr_list\":{\"comments\":["
                + comment("c1", "bob") + "," + comment("c2", "bob") + "]}}}";
        // Copies the server's two comments in; the pending row stays and is still reported by
        // getUploadPendingList.
        dao.createReceiverComments(Comments.jsonToTopList(context, page, "1"));

        List<Comments> shown = dao.getMainList("p1", "1");
        assertEquals(Arrays.asList("c1", "c2"), Arrays.asList(shown.get(0).getmCommentsID(), shown.get(1).getmCommentsID()));
        assertEquals("Full", shown.get(0).getmFullName());
        assertEquals(pending.getmCommentsID(), dao.getUploadPendingList().get(0).getmCommentsID());
        // The commenters copied in also feed autocompletion: a query of "me" returns bob.
        assertEquals("bob", dao.getAutoCompleteList("me").get(0).getmUserName());

        // Once posted, the server's copy replaces the pending row.
        dao.updateComment(Comments.jsonToComments("{\"data\":" + comment("c3", "me") + "}"), pending.getmCommentsID());
        assertTrue(dao.getUploadPendingList().isEmpty());

        // A later page is copied in beside the rows an earlier copy brought back.
        dao.createReceiverComments(Comments.jsonToTopList(context, page.replace("c1", "c4"), "1"));
        assertEquals(3, dao.getMainList("p1", "1").size());

        // Comments written on the device never share an id.
        Set<String> ids = new HashSet<>();
        // Two hundred comments made back to back must give two hundred distinct ids, counted
        // through a HashSet.
        for (int i = 0; i < 200; i++) {
            ids.add(Comments.createComments(context, "c" + i, "p1").getmCommentsID());
        }
        assertEquals(200, ids.size());
    }

    @Test
    public void sentMessagesGoThroughTheTempTablesWithTheirReceivers() {
        ProfileMessageDAO dao = new ProfileMessageDAO(context);
        // The stored getters read these values back: "true" as getmPublic, "4" as getmCount, "1"
        // as getmState, along with the one receiver's name.
        Profile sent = new Profile("4", "1", "red", "true", "p1", "1", "2", "here", "tag", "c", "post", "att", "to",
                "map", Collections.singletonList(new Profile("Bea", "2", "b.png", "r")),
                "e", "a", "1", "d", "Ann", "u1", "555", "true");
        // The steps mirror a rebuild: the main table is cleared only after the temp rows exist,
        // and the temp table is emptied once they are copied.
        dao.clearTempTable();
        dao.createProfileTemp(sent);
        dao.clearTable();
        dao.createProfile(dao.getProfileTempList());
        dao.clearTempTable();

        Profile stored = dao.getProfileList().get(0);
        assertEquals("true", stored.getmPublic());
        assertEquals("4", stored.getmCount());
        assertEquals("1", stored.getmState());
        assertEquals("Bea", stored.getmListViewReceiverItems().get(0).getmReceiverName());
        assertEquals("p1", dao.checkPostID("p1"));

        // A queued delete hides p1 from getProfileList and lists it in getDeleteMessageList until
        // deleteMessage removes the row.
        dao.updateDeleteStatus("p1");
        assertTrue(dao.getProfileList().isEmpty());
        assertEquals(Collections.singletonList("p1"), dao.getDeleteMessageList());
        dao.deleteMessage("p1");
        assertTrue(dao.getDeleteMessageList().isEmpty());

        ProfilePublicMessageDAO publicDao = new ProfilePublicMessageDAO(context);
        publicDao.createProfileTemp(new ProfilePublic("9", "-1", "red", "true", "p2", "1", "2", "here", "tag", "c",
                "post", "att", "to", "map", Collections.singletonList(new ProfilePublic("Cid", "2", "c.png", "r")),
                "e", "a", "1", "d", "Ann", "u1", "555", "true"));
        // loadMoreProfileList takes one temp row and stores it with its receiver, read back as
        // count 9 with one receiver name.
        publicDao.loadMoreProfileList(publicDao.getProfileTempList().get(0));
        ProfilePublic storedPublic = publicDao.getProfileList().get(0);
        assertEquals("9", storedPublic.getmCount());
        assertEquals("Cid", storedPublic.getmListViewReceiverItems().get(0).getmReceiverName());
    }

    @Test
    public void joinedContactsAreReadBackInColumnOrder() {
        PhoneContactsDAO dao = new PhoneContactsDAO(context);
        dao.insertContacts(new Contact("1", "Ann", "u1", "555", "a.png", "d1", "JOINED"));
        // Both contacts are JOINED. Asking with u0 leaves out the contact whose user id is u0, so
        // only the other one comes back.
        dao.insertContacts(new Contact("1", "Me", "u0", "556", "m.png", "d0", "JOINED"));

        List<Contact> friends = dao.getContacts("u0");
        assertEquals(1, friends.size());
        Contact ann = friends.get(0);
        // Every getter is compared with the constructor argument in the same place, so two swapped
        // columns would fail the test.
        assertEquals(Arrays.asList("1", "Ann", "u1", "555", "a.png", "d1", "JOINED"), Arrays.asList(ann.getmVersion(),
                ann.getmName(), ann.getmUsrID(), ann.getmPhoneNumber(), ann.getmAvatar(), ann.getmDigitsID(), ann.getmListType()));
    }

    @Test
    public void discoveredInterestsAndStoresAreStoredPerInterest() {
        // Two interests, and one store filed under i1.
        String discover = "{\"status\":true,\"data\":{\"interest\":[{\"id\":\"i1\",\"name\":\"Food\"},{\"id\":\"i2\",\"name\":\"Shoes\"}],"
                + "\"store\":[{\"id\":\"s1\",\"business\":\"b\",\"latitude\":\"1\",\"brand_interest\":\"Brand\",\"name\":\"Shop\","
                + "\"interest\":[{\"id\":\"i1\",\"name\":\"Food\"}],\"image\":\"s.png\",\"longitude\":\"2\",\"followed\":\"1\","
                + "\"version\":\"3\",\"description\":\"desc\",\"address\":\"street\"}]}}";
        DiscoverStoreDAO dao = new DiscoverStoreDAO(context);
        dao.createInterest(DiscoversInterests.jsonToInterest(discover));
        dao.createStore(DiscoversInterests.jsonToStore(discover));

        assertEquals(2, dao.getInterest().size());
        assertEquals("i1", dao.getInterestID("Food"));
        assertEquals("Shoes", dao.getInterestName("i2"));
        // An interest with no store gives an empty list, not null.
        assertTrue(dao.getStoreDetails("i2").isEmpty());
        DiscoversInterests shop = dao.getStoreDetails("i1").get(0);
        assertEquals("s1", shop.getmStoreID());
        assertEquals("street", shop.getmAddress());
        assertEquals("1", shop.getmFollowed());
        assertEquals(1, dao.getStore().size());
    }

    @Test
    public void aServerSettingFlagIsUpdatedInPlace() {
        ServerSettingsDAO dao = new ServerSettingsDAO(context);
        dao.createSettings(new ProfileSettings("1", "public messages", "true"));
        // checkID returns the id when a row has it and null otherwise.
        assertEquals("1", dao.checkID("1"));
        assertNull(dao.checkID("2"));

        // updateFlag rewrites the flag of the existing row with that id.
        dao.updateFlag("1", "false");
        assertEquals("false", dao.getFlag("1"));
    }

    @Test
    public void notificationIdsOfAPostAreForgottenOnceCleared() {
        NotificationDAO dao = new NotificationDAO(context);
        // Two ids for p1 and one for p2, read back per post in insert order.
        dao.createNotificationID("p1", "11");
        dao.createNotificationID("p1", "12");
        dao.createNotificationID("p2", "13");
        assertEquals(Arrays.asList("11", "12"), dao.getUniqueID("p1"));

        // Clearing p1's notifications goes through NotificationHelper and removes only p1's ids
        // from NotificationDAO.
        NotificationHelper.clearNotification(context, "p1");
        assertTrue(dao.getUniqueID("p1").isEmpty());
        assertEquals(Collections.singletonList("13"), dao.getUniqueID("p2"));
    }

    @Test
    public void clearDBEmptiesTheTables() {
        CreateMessageDAO draft = new CreateMessageDAO(context);
        // insertId makes the draft row that updatePost and getPost address by
        // CreateMessage.MESSAGE_ID.
        draft.insertId();
        draft.updatePost(new CreateMessage("say"), CreateMessage.MESSAGE_ID);
        assertEquals("say", draft.getPost(CreateMessage.MESSAGE_ID).getmSaySomething());
        new PhoneContactsDAO(context).insertContacts(new Contact("1", "Ann", "u1", "555", "a", "d1", "JOINED"));
        new NotificationDAO(context).createNotificationID("p1", "11");

        new ClearDB(context).clear();

        // After clear, getPost still returns a draft object, but with no text; contacts and
        // notification ids come back empty.
        assertNull(draft.getPost(CreateMessage.MESSAGE_ID).getmSaySomething());
        assertTrue(new PhoneContactsDAO(context).getContacts("u0").isEmpty());
        assertTrue(new NotificationDAO(context).getUniqueID("p1").isEmpty());
    }
}
