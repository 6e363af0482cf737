/*
 * Checks what RestAPI hands to its ResponseListener when it talks to the stub server. call()
 * builds a RestAPI bound to a fresh Rec, lets the lambda issue one request, and pumps the looper
 * until a response or an error has been recorded. ok() adds that no error came and casts the
 * response for the typed helpers (register, news, events, messages, unread). The DEV and OTHER
 * device tokens separate per-device server state, and Subscriber catches the register-device
 * events RestAPI posts on the EventBus.
 */
package ru.ralrovik.app.api;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import de.greenrobot.event.EventBus;
import ru.ralrovik.app.AppTestSupport;
import ru.ralrovik.app.api.Entity.GetMessagesResponse;
import ru.ralrovik.app.api.Entity.GetReadResponse;
import ru.ralrovik.app.api.Entity.GetUnreadResponse;
import ru.ralrovik.app.api.Entity.MessageEntity;
import ru.ralrovik.app.api.Entity.News;
import ru.ralrovik.app.api.Entity.NewsListResponse;
import ru.ralrovik.app.api.Entity.PhoneRegisterResponse;
import ru.ralrovik.app.api.Entity.PostMessageResponse;
import ru.ralrovik.app.api.Entity.RegistrationResponse;
import ru.ralrovik.app.api.Entity.SignInResponse;
import ru.ralrovik.app.api.Entity.YaEvent;
import ru.ralrovik.app.api.Entity.YaEventListResponse;
import ru.ralrovik.app.events.TryToRegisterDevice;
import stubserver.NewsServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's RestAPI against the stub server: what reaches its ResponseListener. */
@RunWith(RobolectricTestRunner.class)
public class RestAPITest extends AppTestSupport {
    /**
     * Two device tokens; unread counts and own messages are kept per token, as readingAnAnswer...
     * and aPostWithAFile... show.
     */
    private static final String DEV = "dev-a", OTHER = "dev-b";

    @Test
    public void newsPagesGoBackByTheSmallestNid() {
        register(DEV);
        // lastUpdate "0" with no nid asks for the newest page, which must be full.
        List<News> first = news(DEV, "0", null);
        assertEquals(NewsServer.PAGE_SIZE, first.size());
        int smallest = Integer.MAX_VALUE;
        // The smallest nid of the first page is the cursor for the next page.
        for (News n : first) smallest = Math.min(smallest, n.getNidAsInt());
        List<News> second = news(DEV, null, String.valueOf(smallest));
        assertFalse(second.isEmpty());
        for (News n : second) assertTrue(n.getNid(), n.getNidAsInt() < smallest);
        // If the first page ended at nid 75, the second must begin at 74: nothing between the
        // pages is lost.
        assertEquals(smallest - 1, (int) second.get(0).getNidAsInt()); // none skipped
    }

    @Test
    public void archiveGivesPastEventsNewestFirstPagedByLastDate() {
        register(DEV);
        // ISO-8601 text sorts in time order, so pubdates are compared with now as plain strings.
        String now = LocalDateTime.now().toString();
        // With archive null, every event returned must lie after now.
        for (YaEvent e : events(null, null)) assertTrue(e.getPubdate(), e.getPubdate().compareTo(now) > 0);
        // archive "1" asks for past events.
        List<YaEvent> first = events("1", null);
        assertTrue(first.size() >= NewsServer.PAGE_SIZE);
        assertNewestFirstBefore(first, now);
        // as the archive list asks for its next page: by the date of the last item shown
        String lastDate = first.get(first.size() - 1).getPubdate().substring(0, 10);
        List<YaEvent> second = events("1", lastDate);
        assertFalse(second.isEmpty());
        // An item on the cut day would compare greater than the bare date, being longer with the
        // same prefix, so the page must start before that day.
        assertNewestFirstBefore(second, lastDate);
    }

    @Test
    public void signInChecksThePasswordAndRegistrationRefusesATakenEmail() {
        register(DEV);
        Rec reg = call(api -> api.getRegistration(DEV, "ivan@mail.example", "secret", "Иванов", "Иван", "123"));
        assertNull(reg.error);
        assertEquals(0, ((RegistrationResponse) reg.response).getResult().getError().getError_code());
        register(OTHER);
        // The same address with one capital letter still counts as taken.
        assertNotNull(call(api -> api.getRegistration(OTHER, "Ivan@mail.example", "other", null, null, null)).error);

        // A wrong password ends in onError; the right one just below gives error_code 0.
        assertNotNull(call(api -> api.getSignIn(OTHER, RestAPI.AuthTypeEnum.EMAIL_PASSWORD, "ivan@mail.example", "other", null, null)).error);
        Rec in = call(api -> api.getSignIn(OTHER, RestAPI.AuthTypeEnum.EMAIL_PASSWORD, "ivan@mail.example", "secret", null, null));
        assertNull(in.error);
        assertEquals(0, ((SignInResponse) in.response).getResult().getError().getError_code());
        // the answers are not cached under a url that holds the password
        for (String key : RuntimeEnvironment.getApplication().getSharedPreferences("APICash", 0).getAll().keySet()) {
            assertFalse(key, key.contains("secret"));
        }
    }

    @Test
    public void aFailedRequestIsAnsweredFromTheCache() {
        register(DEV);
        List<YaEvent> online = events(null, null);
        server.stop();
        // With the server stopped, the same request must still return the same number of events.
        assertEquals(online.size(), events(null, null).size());
    }

    @Test
    public void readingAnAnswerLowersTheUnreadCountOfThisDeviceOnly() {
        register(DEV);
        register(OTHER);
        int before = unread(DEV);
        assertTrue(before > 0);
        // Both devices start from the same unread count.
        assertEquals(before, unread(OTHER));
        String mid = null;
        // Takes the mid of the last message whose type is 1; the copy into read is needed because
        // the lambda may only capture effectively final values.
        for (MessageEntity m : messages(DEV)) if (m.getType() == 1) mid = m.getMid();
        final String read = mid;
        Rec rec = call(api -> api.getRead(DEV, read));
        assertNull(rec.error);
        assertTrue(rec.response instanceof GetReadResponse);
        assertEquals(before - 1, unread(DEV));
        // Reading on DEV lowers its count by exactly one and leaves OTHER's untouched.
        assertEquals(before, unread(OTHER));
    }

    @Test
    public void anUnregisteredDeviceIsAskedToRegister() {
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        try {
            Rec rec = call(api -> api.getNewsList("never-registered", "0", null));
            assertNotNull(rec.error);
            // The error text names the unregistered device, and exactly one TryToRegisterDevice
            // event is posted for it.
            assertTrue(rec.error, rec.error.toLowerCase().contains("unregistered device"));
            assertEquals(1, subscriber.posted.size());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    @Test
    public void aPostWithAFileIsStoredAsTheDevicesOwnMessage() throws Exception {
        register(DEV);
        File picture = File.createTempFile("photo", ".png");
        byte[] data = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        // The file contents are kept so the stored picture can be compared byte for byte.
        Files.write(picture.toPath(), data);
        Rec rec = call(api -> api.postMessage(DEV, RestAPI.MessageTypeEnum.HELP.toString(), "a@b.example",
                "Анна", "555", "Яма во дворе", picture, null, null, "Дороги"));
        assertNull(rec.error);
        assertTrue(rec.response instanceof PostMessageResponse);
        MessageEntity mine = null;
        for (MessageEntity m : messages(DEV)) if (m.getTitle().equals("Дороги")) mine = m;
        assertNotNull(mine);
        // The device's own post comes back in its list with type 2.
        assertEquals(2, mine.getType());
        assertArrayEquals(data, server.getPostedPicture(mine.getMid()));
        register(OTHER);
        // OTHER's list must not contain DEV's post.
        for (MessageEntity m : messages(OTHER)) assertFalse(m.getMid().equals(mine.getMid()));
    }

    // ---------------------------------------------------------------- helpers

    /** A listener that keeps what RestAPI hands it, after ResponseListener's own checks. */
    private static class Rec extends ResponseListener {
        Object response;
        String error;

        @Override public void onError(String e) { super.onError(e); error = e; }
        @Override public void onGetNewsList(NewsListResponse r) { super.onGetNewsList(r); response = r; }
        @Override public void onGetEventsList(YaEventListResponse r) { super.onGetEventsList(r); response = r; }
        @Override public void onGetDevRegistered(PhoneRegisterResponse r) { super.onGetDevRegistered(r); response = r; }
        @Override public void onGetSignIn(SignInResponse r) { super.onGetSignIn(r); response = r; }
        @Override public void onGetRegistration(RegistrationResponse r) { super.onGetRegistration(r); response = r; }
        @Override public void onPostMessage(PostMessageResponse r) { super.onPostMessage(r); response = r; }
        @Override public void onGetMessages(GetMessagesResponse r) { super.onGetMessages(r); response = r; }
        @Override public void onGetUnread(GetUnreadResponse r) { super.onGetUnread(r); response = r; }
        @Override public void onGetRead(GetReadResponse r) { super.onGetRead(r); response = r; }
    }

    /**
     * Public with a public onEvent, which greenrobot EventBus finds by that method name when the
     * object is registered.
     */
    public static class Subscriber {
        final List<TryToRegisterDevice> posted = new ArrayList<>();

        public void onEvent(TryToRegisterDevice e) { posted.add(e); }
    }

    /**
     * Waits without a time limit of its own here; a request that never answers is stopped only by
     * loopUntil.
     */
    private static Rec call(Consumer<RestAPI> request) {
        Rec rec = new Rec();
        request.accept(new RestAPI(rec, RuntimeEnvironment.getApplication()));
        loopUntil(() -> rec.response != null || rec.error != null);
        return rec;
    }

    @SuppressWarnings("unchecked")
    private static <T> T ok(Consumer<RestAPI> request) {
        Rec rec = call(request);
        assertNull(rec.error, rec.error);
        return (T) rec.response;
    }

    private static void register(String token) {
        PhoneRegisterResponse r = ok(api -> api.registerPhone(token, 480, 800));
        // A successful registration answers with a resume starting with "REGISTER".
        assertTrue(r.getResult().getResume().startsWith("REGISTER"));
    }

    private static List<News> news(String token, String lastUpdate, String lastNid) {
        NewsListResponse r = ok(api -> api.getNewsList(token, lastUpdate, lastNid));
        return r.getResult().getNews_list();
    }

    private static List<YaEvent> events(String archive, String lastDate) {
        YaEventListResponse r = ok(api -> api.getEventsList(DEV, null, null, archive, lastDate));
        return r.getResult().getActions_list();
    }

    private static List<MessageEntity> messages(String token) {
        GetMessagesResponse r = ok(api -> api.getMessagesList(token));
        return r.getResult().getAnswers_list();
    }

    private static int unread(String token) {
        GetUnreadResponse r = ok(api -> api.getUnread(token, "0", "0", "0"));
        // The number of unread answers for that device, taken from the answers field of the unread
        // list.
        return r.getResult().getUnread_list().getAnswers();
    }

    /**
     * Checks that dates fall strictly, starting below before; two items with the same pubdate
     * fail.
     */
    private static void assertNewestFirstBefore(List<YaEvent> events, String before) {
        String previous = before;
        for (YaEvent e : events) {
            assertTrue(Arrays.asList(e.getPubdate(), previous).toString(), e.getPubdate().compareTo(previous) < 0);
            previous = e.getPubdate();
        }
    }
}
