/*
 * Robolectric tests of the messages screen, from the unread prompt through reading, replying and
 * writing new messages with pictures. Each test starts the app and answers or skips the prompt
 * that MainActivity starts for a result. It then works through the drawer, the list and the form,
 * and checks outcomes both on screen and by asking the server directly with the device token. Row
 * kinds are read from row background colours, and the send button's state from the drawable
 * resource its icon was created from. Picture picking is driven by feeding results back to the
 * activity for the chooser it started. Gallery answers MediaStore queries from a static path that
 * the test sets before each pick.
 */
package ru.ralrovik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ralrovik.app.adapter.FeedListAdapter;
import ru.ralrovik.app.adapter.MessagesAdapter;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.HTTPHelper;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.api.Entity.MessageEntity;
import ru.ralrovik.app.fragments.FeedBackFragment;
import ru.ralrovik.app.fragments.MessageResponseFragment;
import ru.ralrovik.app.fragments.MessagesListFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppTestSupport {

    @Test
    public void answerIsReadAndRepliedFromTheMessagesList() {
        MainActivity main = launchApp().get();
        // three unread answers: the app asks whether to open them; "later" keeps the news
        Intent ask = unreadDialog(main);
        // Builds the prompt from the very intent the app started, as the system would.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        dialog.findViewById(R.id.cancel_button).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
        // Hands the cancel result back to MainActivity, as if the prompt had returned it.
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        loopFor(200);
        // "Later" must leave the current screen in place rather than open the messages list.
        assertFalse(current(main) instanceof MessagesListFragment);

        // The drawer item's title carries the unread count in parentheses.
        assertEquals("Сообщения (3)", drawerItem3(main));
        openDrawerItem(main, R.id.navigation_item_3);
        ListView list = rows(main, 5);
        // Five rows alternate: answers 0, 2 and 4 are unread, and rows 1 and 3 are own messages.
        assertEquals("unread own unread own unread", kinds(main, list));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        loopUntil(() -> current(main) instanceof MessageResponseFragment);
        WebView body = main.findViewById(R.id.messageBody);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Ремонт продлится до конца месяца"));
        // The message body loads with both JavaScript and file access turned off.
        assertFalse(body.getSettings().getJavaScriptEnabled() || body.getSettings().getAllowFileAccess());
        // Opening an answer marks it read on the server, so its unread count falls from 3 to 2.
        loopUntil(() -> onServer("get_unread").contains("\"answers\":2"));

        main.findViewById(R.id.replyButton).performClick();
        loopUntil(() -> current(main) instanceof FeedBackFragment);
        EditText theme = main.findViewById(R.id.themeET);
        assertEquals("Ответ редакции: мост на Заречной", theme.getText().toString());
        // without a theme the server names the message after the one its mid answers
        theme.setText("");
        ((EditText) main.findViewById(R.id.messageET)).setText("Спасибо!");
        main.onOptionsItemSelected(new RoboMenuItem(MainActivity.SEND_MENU_ID));
        // Accepting the thank-you dialog returns to the message page.
        thanks(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loopUntil(() -> current(main) instanceof MessageResponseFragment);

        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // After the reply there are six rows. The new own message is on top, followed by the
        // answer just read, then the four rows as before: own read own unread own unread.
        list = rows(main, 6);
        assertEquals("own read own unread own unread", kinds(main, list));
        // The theme was cleared, so the server titled the reply "Re: " plus the answered message's
        // title.
        assertEquals("Re: Ответ редакции: мост на Заречной", ((TextView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.messageTitle)).getText().toString());
        // Only one of the three answers was read, so the title now shows 2.
        loopUntil(() -> "Сообщения (2)".equals(drawerItem3(main)));
    }

    @Test
    public void askOpensTheListAndReadingEveryAnswerClearsTheCountWithoutAskingAgain() {
        MainActivity main = launchApp().get();
        Intent ask = unreadDialog(main);
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        // OK opens the messages list directly, with no drawer step.
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
        ListView list = rows(main, 5);

        // Positions 4, 2 and 0 are the unread answers. Position 1 is an own message, so opening it
        // must leave it "own". Back returns to the list each time, and the loop waits for the five
        // rows again.
        for (int pos : new int[]{4, 2, 1, 0}) {
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
            loopUntil(() -> current(main) instanceof MessageResponseFragment);
            main.onBackPressed();
            list = rows(main, 5);
        }
        assertEquals("read own read own read", kinds(main, list));
        // a message of a type that the app does not know is shown as a plain one
        ((MessagesAdapter) list.getAdapter()).append(new ArrayList<>(List.of(RestAPI.getObjectFromJSON(
                "{\"mid\":\"900\",\"type\":3,\"pubdate\":\"1700000000\"}", MessageEntity.class))));
        // The appended row of unknown type 3 gets the same background as own messages.
        assertEquals("read own read own read own", kinds(main, list));
        loopUntil(() -> onServer("get_unread").contains("\"answers\":0"));
        loopUntil(() -> "Сообщения".equals(drawerItem3(main)));
        // Drains every activity started for a result. None may carry the prompt's request code, so
        // once the count is cleared the app does not ask again.
        for (IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertTrue(r.requestCode != 2481);
        }
    }

    @Test
    public void sendStaysDisabledUntilTheFormHasAThemeOrAText() {
        MainActivity main = openNewMessageForm();
        assertEquals(R.drawable.ic_send_disabled, sendIcon(main));
        // Sending the empty form must post nothing. loopFor gives any request time to reach the
        // server before the count below.
        main.onOptionsItemSelected(new RoboMenuItem(MainActivity.SEND_MENU_ID));
        loopFor(500);
        // Splitting on "mid" leaves one more piece than there are matches. For example,
        // a\"mid\"b\"mid\"c gives 3 pieces, so 2 messages. Five means nothing was added.
        assertEquals(5, onServer("get_answers_list").split("\"mid\"").length - 1);
        assertTrue(current(main) instanceof FeedBackFragment);

        EditText theme = main.findViewById(R.id.themeET), text = main.findViewById(R.id.messageET);
        theme.setText("Тема");
        assertEquals(R.drawable.ic_send, sendIcon(main));
        theme.setText("");
        assertEquals(R.drawable.ic_send_disabled, sendIcon(main));
        text.setText("Текст");
        assertEquals(R.drawable.ic_send, sendIcon(main));
    }

    @Test
    public void pictureFromCameraOrGalleryIsShownChangedDeletedAndUploaded() throws Exception {
        MainActivity main = openNewMessageForm();
        // the phone's chooser
        ResolveInfo system = new ResolveInfo();
        system.activityInfo = new ActivityInfo();
        system.activityInfo.applicationInfo = new ApplicationInfo();
        system.activityInfo.packageName = system.activityInfo.applicationInfo.packageName = "android";
        system.activityInfo.name = "com.android.internal.app.ChooserActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), system);
        View container = main.findViewById(R.id.imageContainer);

        // the camera gives a bitmap under "data"
        Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera path returns the bitmap under "data". The width of 40 shows the form displays
        // that same bitmap.
        pick(main, () -> main.onOptionsItemSelected(new RoboMenuItem(MainActivity.ADD_PHOTO_MENU_ID)),
                new Intent().putExtra("data", shot));
        assertEquals(View.VISIBLE, container.getVisibility());
        ImageView image = main.findViewById(R.id.image);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(R.drawable.ic_send, sendIcon(main));
        // While a picture is attached, the add-photo item is removed from the toolbar.
        assertEquals(null, main.getToolBar().getMenu().findItem(MainActivity.ADD_PHOTO_MENU_ID));
        main.findViewById(R.id.feed_view_img).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Viewing the picture opens a file on disk. A nonzero length shows the bitmap was written
        // out.
        assertTrue(new File(view.getData().getPath()).length() > 0);

        // changed for a gallery item: a MediaStore row
        File picked = new File(main.getCacheDir(), "gallery.png");
        // These bytes are compared byte for byte with what the server stored once the picture is
        // uploaded.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5};
        Files.write(picked.toPath(), png);
        // Gallery.query reads this static path, so it must be set before the pick.
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        pick(main, () -> confirm(main, R.id.feed_change_img),
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        main.findViewById(R.id.feed_view_img).performClick();
        // Viewing now opens the gallery file itself, because the DATA column gave its path.
        assertEquals(picked.getPath(), shadowOf(main).getNextStartedActivity().getData().getPath());

        // Deleting hides the picture. The form then has no theme, text or picture, so send is
        // disabled again.
        confirm(main, R.id.feed_delete_img);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(R.drawable.ic_send_disabled, sendIcon(main));

        // a gallery row without a file attaches nothing
        Gallery.path = null;
        pick(main, () -> main.onOptionsItemSelected(new RoboMenuItem(MainActivity.ADD_PHOTO_MENU_ID)),
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals(View.GONE, container.getVisibility());

        // A file URI is used as is, without going through a provider.
        pick(main, () -> main.onOptionsItemSelected(new RoboMenuItem(MainActivity.ADD_PHOTO_MENU_ID)),
                new Intent().setData(Uri.fromFile(picked)));
        main.onOptionsItemSelected(new RoboMenuItem(MainActivity.SEND_MENU_ID));
        thanks(main);
        // After sending, the send item is no longer in the toolbar.
        assertEquals(null, main.getToolBar().getMenu().findItem(MainActivity.SEND_MENU_ID));
        // The first mid in the answers list is taken as the message just posted.
        Matcher mid = Pattern.compile("\"mid\":\"(\\d+)\"").matcher(onServer("get_answers_list"));
        assertTrue(mid.find());
        assertArrayEquals(png, server.getPostedPicture(mid.group(1)));
        // findFirst().get() throws if no ProgressDialog was ever shown, so the upload must have
        // shown one.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        // The upload reported progress and the dialog was dismissed afterwards.
        assertTrue(progress.getProgress() > 0 && !progress.isShowing());
    }

    /** The phone's MediaStore: every image is the one file at path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so it is shared by every Gallery instance and every test in the JVM. Each test
         * sets it before a pick.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection and selection: any query yields one row with the single DATA
         * column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The unread prompt is consumed but never answered. The list must show its five rows before
     * the floating button opens the new-message form.
     */
    private static MainActivity openNewMessageForm() {
        MainActivity main = launchApp().get();
        unreadDialog(main);
        openDrawerItem(main, R.id.navigation_item_3);
        rows(main, 5);
        main.findViewById(R.id.fab).performClick();
        loopUntil(() -> current(main) instanceof FeedBackFragment);
        return main;
    }

    /** Opens the picture chooser by the action and answers it with the result. */
    private static void pick(MainActivity main, Runnable action, Intent result) {
        action.run();
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // 500 is the request code the form's chooser must use, which ties this result to the
        // picture request.
        assertEquals(500, next.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, next.intent.getAction());
        // Passing the same intent routes the result to the activity with the request code it was
        // started with.
        shadowOf(main).receiveResult(next.intent, Activity.RESULT_OK, result);
        loopFor(100);
    }

    /** Taps the button and answers its dialog with the positive button. */
    private static void confirm(MainActivity main, int button) {
        main.findViewById(button).performClick();
        // The first wait lets the dialog show. The second lets the confirmed action take effect.
        loopFor(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        loopFor(100);
    }

    /**
     * Waits until the latest alert dialog carries the thank-you text and returns it, so a caller
     * can press its buttons.
     */
    private static AlertDialog thanks(MainActivity main) {
        String text = main.getString(R.string.thanks_for_message_we_will_response_soon);
        loopUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int sendIcon(MainActivity main) {
        loopFor(100);
        // loopFor lets the toolbar menu refresh first. getCreatedFromResId gives the drawable
        // resource the icon came from, so it compares directly with R.drawable ids.
        return shadowOf(main.getToolBar().getMenu().findItem(MainActivity.SEND_MENU_ID).getIcon()).getCreatedFromResId();
    }

    /**
     * Queries the server directly, bypassing the UI. The device token scopes the answer to this
     * device.
     */
    private String onServer(String action) {
        return HTTPHelper.GET(server.getApiUrl() + "?action=" + action + "&device_token="
                + AuthSession.getInstance().getDeviceToken());
    }

    private static Intent unreadDialog(MainActivity main) {
        // A one-element array lets the lambda store the match. Other activities started for a
        // result are discarded until the DialogActivity appears.
        IntentForResult[] next = new IntentForResult[1];
        loopUntil(() -> (next[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && DialogActivity.class.getName().equals(next[0].intent.getComponent().getClassName()));
        // 2481 is the request code the unread prompt is started with. The test that clears every
        // answer checks that no later start uses it.
        assertEquals(2481, next[0].requestCode);
        return next[0].intent;
    }

    private static NavigationView navView(MainActivity main) {
        return main.findViewById(R.id.navigation_view);
    }

    /** Opens the drawer by the toolbar's home as the user does and reads the messages item. */
    private static String drawerItem3(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawers();
        loopFor(100);
        // Closing the drawers first means the home press opens the drawer rather than finding it
        // already open.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        return navView(main).getMenu().findItem(R.id.navigation_item_3).getTitle().toString();
    }

    private static ListView rows(MainActivity main, int count) {
        ListView[] list = new ListView[1];
        // Requiring both getCount and getFeedCount to equal count means no row beyond the feed
        // items, such as a loading row, is shown.
        loopUntil(() -> current(main) instanceof MessagesListFragment && (list[0] = list(main)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getCount() == count
                && ((FeedListAdapter<?>) list[0].getAdapter()).getFeedCount() == count);
        return list[0];
    }

    /** Each row's kind by its background: an unread or read answer, or an own message. */
    private static String kinds(MainActivity main, ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row. Its background must be a
            // ColorDrawable, or the cast throws.
            int color = ((ColorDrawable) list.getAdapter().getView(i, null, list).getBackground()).getColor();
            // The unread colour maps to "unread", row_answer_background to "own", and any other
            // colour to "read".
            out.append(i > 0 ? " " : "").append(color == main.getColor(R.color.row_unread_background) ? "unread"
                    : color == main.getColor(R.color.row_answer_background) ? "own" : "read");
        }
        return out.toString();
    }
}
