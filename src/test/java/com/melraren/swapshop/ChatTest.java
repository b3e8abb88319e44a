/*
 * Drives the chat between a buyer and a seller through Robolectric. The person at the device uses
 * the real screens through clicks and waits. The other person's actions are saved straight to the
 * server with seedUser, seedChat and seedMessage, and pushes are handed to PushBroadcastReceiver
 * by push(). Each check reads either the widgets or the server objects, fetched or queried again
 * after the app has acted. The sounds counter and forgetScreens let one test act as two devices in
 * turn. seedUser leaves the new user signed in, so each test logs the device's own person in
 * before starting the app.
 */
package com.melraren.swapshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melraren.swapshop.fragments.ChatFragment;
import com.melraren.swapshop.fragments.InboxFragment;
import com.melraren.swapshop.fragments.ShopFragment;
import com.melraren.swapshop.push.PushBroadcastReceiver;
import com.melraren.swapshop.utils.Constants;
import com.melraren.swapshop.utils.Preference;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Contacting a seller, the inbox, the chat and the pushes between two people. The person at the
 * device goes through the app; what the other did on their own device is seeded through the Parse
 * SDK, and the pushes (the server refuses clients' pushes) reach the receiver as the system's do.
 */
public class ChatTest extends AppTestCase {

    /**
     * JUnit builds a new instance for each test, so this count starts at zero every test; it goes
     * up once for each media source the shadow player is asked about, which the tests read as a
     * notification sound having been loaded.
     */
    private final AtomicInteger sounds = new AtomicInteger();

    @Before
    public void newDevice() throws Exception {
        // Nulls the broadcast manager left by the previous test, so screens from that test cannot
        // receive this test's broadcasts.
        forgetScreens();
        // Registers MediaScanner as the MediaStore provider, so media store calls made while
        // sending photos have a provider to reach under Robolectric.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.incrementAndGet();
            // Reports a 100 ms duration and no preparation delay, so any player the app prepares
            // becomes ready at once.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    @Test
    public void buyerContactsSellerWhoSeesTheChatMarkedInTheInbox() throws Exception {
        // The good and the buyer use the same coordinates, so the good is expected as the first
        // row of the buyer's shop list.
        double[] p = randomPlace();
        ParseUser seller = seedUser(uniqueName("Ann"));
        ParseFile pic = seller.getParseFile("user_pic");
        seedGood("Bike", null, null, new ParseGeoPoint(p[0], p[1]), pic, pic, seller.getString("user_name"),
                seller.getObjectId());
        // seedUser left the seller signed in; logging out lets signIn create the buyer as a
        // separate new user.
        ParseUser.logOut();
        String buyerName = uniqueName("Bob");
        MainActivity main = signIn(buyerName, p[0], p[1], true);
        ParseUser buyer = currentUser();

        shopChatIcon(main).performClick();
        SweetAlertDialog ask = waitForDialog(app.getString(R.string.hey_));
        // The dialog body is the contact_ string, then the seller's name, then ask_, joined with
        // no spaces.
        assertEquals(app.getString(R.string.contact_) + seller.getString("user_name")
                + app.getString(R.string.ask_), ask.getContentText());
        confirm(ask);
        // Confirming saves the chat and moves to the inbox; waiting for one row also waits for
        // that save to show.
        ListView inbox = waitForRows(main, InboxFragment.class, R.id.inbox_list_view, 1);
        assertTitle(main, "Inbox");
        String sellerName = seller.getString("user_name");
        assertEquals(singletonList(sellerName), rows(inbox));
        // The buyer is brand new, so the first chat created by the buyer is the one the app just
        // saved.
        ParseObject chat = ParseQuery.getQuery("Chats")
                .whereEqualTo("chat_creator", buyer.getObjectId()).getFirst();
        buyer.fetch();
        assertEquals(singletonList(seller.getObjectId()), buyer.getList("user_chats"));
        String greeting = app.getString(R.string.hello_start_message);
        // The app also saved a first message, the greeting, sent as the buyer; messages() renders
        // each message as "text|sender id".
        assertEquals(singletonList(greeting + "|" + buyer.getObjectId()), messages(chat));

        // A seller already contacted: the chat opens, no second chat
        openMenu(main, R.id.dashboard_text, ShopFragment.class);
        // The same icon now leads straight to ChatFragment with the one greeting row, and the
        // Chats count below must stay at 1.
        shopChatIcon(main).performClick();
        ListView chatList = waitForRows(main, ChatFragment.class, R.id.chat_list, 1);
        assertTitle(main, sellerName);
        assertEquals(singletonList(greeting), rows(chatList));
        assertEquals(1, ParseQuery.getQuery("Chats").whereEqualTo("chat_creator", buyer.getObjectId()).count());

        // The seller's device, with the inbox open, gets the contact push that the app sends
        MainActivity sellerMain = startAs(seller, p);
        // startAs dropped the buyer's screens, so only the seller's activity now reacts to local
        // broadcasts.
        openMenu(sellerMain, R.id.chat_text, InboxFragment.class);
        ListView sellerInbox = waitForRows(sellerMain, InboxFragment.class, R.id.inbox_list_view, 1);
        assertEquals(singletonList(buyerName), rows(sellerInbox));
        // mark() reads the unread marker of the inbox's first row; before any push it is GONE.
        assertEquals(View.GONE, mark(sellerInbox));
        // The add_chat key makes this a new-contact push rather than a plain message; push() idles
        // 500 ms afterwards so the receiver's work can run.
        push(message(chat, buyer, greeting).put("add_chat", buyer.getObjectId()));
        // Both the row's marker and the main screen's income icon must turn visible before the
        // check passes.
        waitFor("the new-message mark", () -> mark(sellerInbox) == View.VISIBLE
                && sellerMain.findViewById(R.id.ic_income_main).getVisibility() == View.VISIBLE);
        // The notification text is hey_, then the buyer's name, then got_new_contact.
        assertEquals(app.getString(R.string.hey_) + buyerName + app.getString(R.string.got_new_contact),
                lastNotification());
        // A value above zero shows that a sound was loaded for the push.
        assertTrue(sounds.get() > 0);
        seller.fetch();
        chat.fetch();
        assertEquals(singletonList(buyer.getObjectId()), seller.getList("user_chats"));
        // The receiver's handling adds the buyer to the seller's chats and puts the chat in
        // user_income; the chat also records the seller as income_id and the greeting as
        // income_body.
        assertEquals(singletonList(chat.getObjectId()), seller.getList("user_income"));
        assertEquals(asList(seller.getObjectId(), greeting),
                asList(chat.getString("income_id"), chat.getString("income_body")));

        // A tap opens the chat and clears the marks
        firstRow(sellerInbox).performClick();
        // Opening the chat from the inbox shows the same single greeting row that the buyer saw.
        chatList = waitForRows(sellerMain, ChatFragment.class, R.id.chat_list, 1);
        assertTitle(sellerMain, buyerName);
        assertEquals(singletonList(greeting), rows(chatList));
        waitFor("the marks to clear", () -> sellerMain.findViewById(R.id.ic_income_main).getVisibility() == View.GONE);
        seller.fetch();
        chat.fetch();
        // Opening the chat empties user_income and sets income_id to an empty string, which is
        // what clears the marks.
        assertEquals(asList(), seller.getList("user_income"));
        assertEquals("", chat.getString("income_id"));
    }

    @Test
    public void aNewContactShowsUpInAnInboxThatWasEmpty() throws Exception {
        ParseUser buyer = seedUser(uniqueName("Bob"));
        ParseUser seller = seedUser(uniqueName("Ann"));
        MainActivity main = startAs(seller, randomPlace());
        openMenu(main, R.id.chat_text, InboxFragment.class);
        // With no chats the inbox shows its empty view instead of the list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.inbox_empty).getVisibility());

        ParseObject chat = seedChat(buyer, seller);
        // The chat exists on the server before the push, so the inbox can load it when the
        // add_chat push arrives.
        push(message(chat, buyer, "Hi").put("add_chat", buyer.getObjectId()));
        ListView inbox = waitForRows(main, InboxFragment.class, R.id.inbox_list_view, 1);
        assertEquals(singletonList(buyer.getString("user_name")), rows(inbox));
        assertEquals(View.VISIBLE, inbox.getVisibility());
        // Once a row arrives, the list turns visible and the empty view is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.inbox_empty).getVisibility());
    }

    @Test
    public void chatLoadsOlderPagesAndSendsTextsAndPhotos() throws Exception {
        double[] p = randomPlace();
        ParseUser seller = seedUser(uniqueName("Ann"));
        ParseUser buyer = seedUser(uniqueName("Bob"));
        ParseObject chat = seedChat(buyer, seller);
        // Odd numbers are from the buyer and even ones from the seller; each is saved on its own,
        // so createdAt follows i from m1 to m52.
        for (int i = 1; i <= 52; i++) seedMessage(chat, i % 2 == 0 ? seller : buyer, "m" + i).save();

        MainActivity main = startAs(buyer, p);
        openMenu(main, R.id.chat_text, InboxFragment.class);
        firstRow(waitForRows(main, InboxFragment.class, R.id.inbox_list_view, 1)).performClick();
        // Fifty-two rows need both pages: the last 50 messages come first, and the two older ones
        // are added when the list asks for more.
        ListView list = waitForRows(main, ChatFragment.class, R.id.chat_list, 52);
        assertTitle(main, seller.getString("user_name"));
        // The chat header shows the other person's picture.
        assertEquals(View.VISIBLE, main.findViewById(R.id.user_chat_image).getVisibility());
        // The last 50, oldest first, with the older page put in front (the list asks for it as it opens)
        List<String> shown = new ArrayList<>();
        // m1 to m52 in order; the two older messages must sit in front of the first page, not
        // after it.
        for (int i = 1; i <= 52; i++) shown.add("m" + i);
        assertEquals(shown, rows(list));

        EditText field = (EditText) main.findViewById(R.id.chat_new_message_text);
        // This send happens while the field is still empty and must add no row; the count waited
        // for below is 53, only one more than the 52 seeded.
        main.findViewById(R.id.send).performClick();
        field.setText("Still for sale?");
        main.findViewById(R.id.send).performClick();
        shown.add("Still for sale?");
        waitFor("the text row", () -> list.getAdapter().getCount() == 53);
        // Read before the push, so the check after it proves that this one push loaded a sound.
        int before = sounds.get();
        // With no add_chat key, this push is a plain message that is added to the open chat.
        push(message(chat, seller, "Yes"));
        shown.add("Yes");
        waitFor("the pushed row", () -> list.getAdapter().getCount() == 54);
        assertTrue(sounds.get() > before);
        // The first photo is taken with the camera and the second comes from the gallery; both
        // show as the buyer's own photo rows.
        sendPhoto(main, true);
        sendPhoto(main, false);
        shown.add("<my photo>");
        shown.add("<my photo>");
        waitFor("the photo rows", () -> list.getAdapter().getCount() == 56);
        // An empty text with a photo_data URL is drawn as the other person's photo row.
        push(message(chat, seller, "").put("photo_data", seller.getParseFile("user_pic").getUrl()));
        shown.add("<photo>");
        waitFor("the pushed photo row", () -> list.getAdapter().getCount() == 57);
        assertEquals(shown, rows(list));
        List<String> saved = messages(chat);
        // 52 seeded, plus the text and the two photos the app saved; "Yes" and the pushed photo
        // reached the device only as pushes and were never saved by this test.
        assertEquals(55, saved.size());
        String me = "|" + buyer.getObjectId();
        // Indexes 52 to 54 are the three the app saved, in send order; messages() shows photo
        // messages as "<photo>" whatever their text.
        assertEquals(asList("Still for sale?" + me, "<photo>" + me, "<photo>" + me), saved.subList(52, 55));

        // Once the session has ended, an older page, a text and a photo each fail with an error,
        // and nothing unsaved is shown.
        endSession();
        // Scrolling to the top makes the list ask for an older page, and that request now fails
        // with the dam_ dialog.
        list.setSelection(0);
        confirm(waitForDialog(app.getString(R.string.dam_)));
        field.setText("Hello?");
        main.findViewById(R.id.send).performClick();
        confirm(waitForDialog(app.getString(R.string.dam_)));
        sendPhoto(main, false);
        confirm(waitForDialog(app.getString(R.string.dam_)));
        // After the three failures the rows match those shown before the session ended.
        assertEquals(shown, rows(list));
    }

    @Test
    public void pushesInTheBackgroundNotifyAndTheStartShowsTheMarks() throws Exception {
        ParseUser seller = seedUser(uniqueName("Ann"));
        ParseUser buyer = seedUser(uniqueName("Bob"));
        ParseObject chat = seedChat(buyer, seller);
        // No activity is started, so these pushes are handled with no screen open.
        ParseUser.logIn(seller.getUsername(), "pw");

        // A push that has only an alert becomes a notification whose text is that alert.
        push(new JSONObject().put("alert", "New goods near you"));
        assertEquals("New goods near you", lastNotification());
        push(message(chat, buyer, "Hello?"));
        // A chat message push is notified as the sender's name followed by wrote_an_message.
        assertEquals(buyer.getString("user_name") + app.getString(R.string.wrote_an_message), lastNotification());
        // The receiver updates the seller on the server in the background, so this polls with a
        // fresh fetch until the chat id appears.
        waitFor("the chat marked", () -> seller.fetch().getList("user_income").contains(chat.getObjectId()));
        chat.fetch();
        assertEquals(asList(seller.getObjectId(), "Hello?"),
                asList(chat.getString("income_id"), chat.getString("income_body")));

        // Marks saved while the app was closed must show on both income icons when the app starts.
        MainActivity main = startAs(seller, randomPlace());
        waitFor("the new-message icons", () -> main.findViewById(R.id.ic_income_main).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.ic_income_chat).getVisibility() == View.VISIBLE);
    }

    // <<<<<<<<<<<<<<< helpers >>>>>>>>>>>>>>>

    /** The chat that the buyer's app saves on contacting the seller. */
    private static ParseObject seedChat(ParseUser buyer, ParseUser seller) throws Exception {
        // The buyer is the creator and the seller the receiver; each side's name and picture are
        // copied onto the chat, so either inbox can show the other person without another user
        // query.
        ParseObject chat = new ParseObject("Chats");
        chat.put("chat_creator", buyer.getObjectId());
        chat.put("chat_receiver", seller.getObjectId());
        chat.put("chat_cname", buyer.getString("user_name"));
        chat.put("chat_rname", seller.getString("user_name"));
        chat.put("chat_cphoto", buyer.getParseFile("user_pic"));
        chat.put("chat_rphoto", seller.getParseFile("user_pic"));
        chat.save();
        return chat;
    }

    private static ParseObject seedMessage(ParseObject chat, ParseUser from, String text) {
        // Returned unsaved, so the caller can save the messages one at a time in the order it
        // needs; message_id holds the sender's object id.
        ParseObject message = new ParseObject("Messages");
        message.put("message_content", text);
        message.put("message_id", from.getObjectId());
        message.put("chat_id", chat.getObjectId());
        return message;
    }

    /** Signs a person up through the Parse SDK, as their own device did; they stay signed in. */
    private static ParseUser seedUser(String name) throws Exception {
        // Each user gets a freshly saved 64 by 64 picture and empty chat and income lists; signUp
        // leaves this user signed in.
        ParseFile pic = savePicture("pic.jpg", 64, 64);
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("pw");
        user.put("user_name", name);
        user.put("user_pic", pic);
        user.put("user_chats", new ArrayList<String>());
        user.put("user_income", new ArrayList<String>());
        user.signUp();
        return user;
    }

    /** Starts the app on the seeded person's own device, where they are signed in. */
    private MainActivity startAs(ParseUser user, double[] p) throws Exception {
        // Screens are dropped before the login and start, and the tutorial flag is set, so the app
        // opens on the shop without the tutorial.
        forgetScreens();
        ParseUser.logIn(user.getUsername(), "pw");
        Preference.saveUserTutorial(true);
        MainActivity main = (MainActivity) startApp(p[0], p[1]);
        waitForScreen(main, ShopFragment.class);
        return main;
    }

    /** Ends the current user's session on the server, as one that expired; the app keeps its token. */
    private void endSession() throws Exception {
        // POSTs to the server's logout endpoint with the app id, client key and the current
        // session token, and expects 200; the SDK's cached user keeps that token, so the app's
        // later requests carry a token the server no longer accepts.
        HttpURLConnection logout = (HttpURLConnection) new URL(app.getString(R.string.parse_server_url)
                + "logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", Constants.PARSE_APP_ID);
        logout.setRequestProperty("X-Parse-Client-Key", Constants.PARSE_CLIENT_KEY);
        logout.setRequestProperty("X-Parse-Session-Token", currentUser().getSessionToken());
        assertEquals(200, logout.getResponseCode());
    }

    /** Drops the screens' broadcast receivers: a new device has only its own app's screens. */
    private static void forgetScreens() throws Exception {
        // The manager is held in the static mInstance field; setting it to null through reflection
        // makes the next getInstance build a new manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The push that a chat message sends. */
    private static JSONObject message(ParseObject chat, ParseUser from, String text) throws Exception {
        // The keys mirror the Messages fields, plus the sender's display name, which the
        // notification text uses.
        return new JSONObject().put("chat_id", chat.getObjectId()).put("message_content", text)
                .put("message_id", from.getObjectId()).put("userpush_name", from.getString("user_name"));
    }

    /** Delivers a Parse push to the receiver the way the system does. */
    private void push(JSONObject data) {
        // The action and extra key are the ones a Parse push broadcast uses, with the JSON passed
        // as a string; the 500 ms idle lets the receiver's async work finish before the caller
        // checks.
        new PushBroadcastReceiver().onReceive(app, new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", data.toString()));
        idle(500);
    }

    /** Sends a photo as the user does: camera or gallery, then the crop; each app answers. */
    private void sendPhoto(MainActivity main, boolean camera) throws Exception {
        // In the choose dialog, confirming picks the camera and cancelling picks the gallery; the
        // photo result and then the crop result are then answered.
        main.findViewById(R.id.photo).performClick();
        SweetAlertDialog choose = waitForDialog(app.getString(R.string.choose_your_way));
        if (camera) confirm(choose); else cancel(choose);
        answerPhoto(main, camera);
        answerCrop(main);
    }

    private static int mark(ListView inbox) {
        // Builds a new view for row 0 from the adapter instead of reading the on-screen child, so
        // the result follows the adapter's data even before the list is laid out again.
        return inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.inbox_income).getVisibility();
    }

    private String lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Returns null when nothing was posted; otherwise the EXTRA_TEXT of the most recent
        // notification.
        return all.isEmpty() ? null : all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The chat's messages on the server, oldest first, as "text|sender". */
    private static List<String> messages(ParseObject chat) throws Exception {
        List<String> out = new ArrayList<>();
        // Sorted by createdAt, so the order is the order of saving.
        for (ParseObject m : ParseQuery.getQuery("Messages").whereEqualTo("chat_id", chat.getObjectId())
                .addAscendingOrder("createdAt").find()) {
            out.add((m.getParseFile("photo_data") != null ? "<photo>" : m.getString("message_content"))
                    + "|" + m.getString("message_id"));
        }
        return out;
    }

    private static View shopChatIcon(MainActivity main) {
        // Waits for the shop list to have a row, then returns that row's chat icon.
        return firstRow(waitForRows(main, ShopFragment.class, R.id.shop_list_view, 1)).findViewById(R.id.shop_chat);
    }

    private static View firstRow(ListView list) {
        // A child count above zero means the list has laid out at least one row.
        waitFor("the first row", () -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private static ListView waitForRows(MainActivity main, Class<?> fragment, int list, int count) {
        // The wait passes only when the given fragment is on screen, its list is shown, and the
        // adapter exists and holds at least count rows.
        waitFor("the list", () -> fragment.isInstance(shown(main)) && main.findViewById(list).isShown()
                && ((ListView) main.findViewById(list)).getAdapter() != null
                && ((ListView) main.findViewById(list)).getAdapter().getCount() >= count);
        return (ListView) main.findViewById(list);
    }

    /** The texts of every row that the list's adapter shows, one string a row. */
    private static List<String> rows(ListView list) {
        // Each row is built fresh from the adapter, so rows scrolled off screen are still read.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View mine = row.findViewById(R.id.mine_layout);
            View other = row.findViewById(R.id.nine_layout);
            // A visible mine_layout is the user's own photo and a visible nine_layout is the other
            // person's; otherwise the row's texts are joined with "|".
            out.add(mine != null && mine.getVisibility() == View.VISIBLE ? "<my photo>"
                    : other != null && other.getVisibility() == View.VISIBLE ? "<photo>"
                    : String.join("|", texts(row)));
        }
        return out;
    }
}
